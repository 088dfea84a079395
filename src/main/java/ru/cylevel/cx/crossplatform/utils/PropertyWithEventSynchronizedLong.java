/*
 * Holds one nullable Long, lets each listener register once, and notifies the listeners with the
 * old and new values whenever set actually changes the value. set, register and unregister share
 * the object's lock, while get and isNull read the field without it.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.util.Vector;

import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;

/**
 * Потокобезопасный контейнер значения Long с событием изменения (аналог
 * ru.cylevel.cx.utils.PropertyWithEventSynchronized без обобщений). При изменении значения
 * вызывается Listener.onPropertyChanged(Long, Long).
 */
public class PropertyWithEventSynchronizedLong {

	public interface Listener {

		void onPropertyChanged(Long oldValue_, Long newValue_);
	}

	/**
	 * @param name_ имя свойства, выводится в журнал при изменении значения
	 */
	public PropertyWithEventSynchronizedLong(String name_, Long initialValue_) {
		_name = name_;
		_value = initialValue_;
		_listeners = new Vector();
	}

	public Long get() {
		return _value;
	}

	/**
	 * @return true, если значение изменилось (сравнение по equals); только тогда вызываются слушатели.
	 */
	public synchronized boolean set(Long value_) {
		Long oldValue = _value;
		// Null-safe comparison by value: when the holder has 5, setting another Long of 5 returns
		// false and notifies no one.
		if (oldValue == null ? value_ == null : oldValue.equals(value_)) {
			return false;
		}
		_value = value_;
		InternalLog.debug(_name, " changed: ", oldValue, " -> ", value_);
		// Listeners run on the caller's thread while the lock is held, so set, register and
		// unregister calls from other threads wait until every listener returns.
		raise(oldValue, value_);
		return true;
	}

	public boolean isNull() {
		return _value == null;
	}

	/**
	 * A listener already present is not added twice, and false is returned.
	 */
	public synchronized boolean register(Listener listener_) {
		if (listener_ == null) {
			throw new CxNullArgumentException("listener_");
		}
		if (_listeners.contains(listener_)) {
			return false;
		}
		_listeners.addElement(listener_);
		return true;
	}

	public synchronized boolean unregister(Listener listener_) {
		if (listener_ == null) {
			throw new CxNullArgumentException("listener_");
		}
		return _listeners.removeElement(listener_);
	}

	protected void raise(Long oldValue_, Long newValue_) {
		// Works on a snapshot, so a listener that registers or unregisters during notification
		// changes only later notifications.
		Object[] listeners = new Object[_listeners.size()];
		_listeners.copyInto(listeners);
		for (int i = 0; i < listeners.length; i++) {
			((Listener) listeners[i]).onPropertyChanged(oldValue_, newValue_);
		}
	}

	private final String _name;
	private Long _value;
	private final Vector _listeners;
}
