package ru.cylevel.cx.utils;

import java.util.ArrayList;

import ru.cylevel.cx.exception.CxNullArgumentException;

/**
 * Потокобезопасный элемент-контейнер, включающий событие изменения значения. <p/> CxComparer.isEqualGeneric(T, T)
 * используется для проверки факта изменения значения. При изменении значения данные обновляются и вызывается событие
 * PropertyChangedEventListener<T>.onPropertyChanged(T, T).<p/> void onValueChanged(T, T) можно переопределить для
 * обработки изменения значения.
 */
public class PropertyWithEventSynchronized<T> {

	/**
	 * Создает новый контейнер на основании сохраняемого типа с значением по умолчанию.
	 */
	public PropertyWithEventSynchronized() {
		this(null);
	}

	/**
	 * Создает новый контейнер на основании сохраняемого типа с начальным значением для хранения.
	 */
	public PropertyWithEventSynchronized(T initialValue_) {
		_value = initialValue_;
		_listeners = new ArrayList<PropertyChangedEventListener<T>>();
	}

	/**
	 * Извлекает данные из контейнера.
	 */
	public T get() {
		return _value;
	}

	/**
	 * Устанавливает данные в контейнер.
	 *
	 * @return Признак значения, было ли изменено содержимое контейнера при данной операции.
	 */
	public synchronized boolean set(T value_) {
		boolean result;

		T oldValue = _value;
		// Values that CxComparer.isEqualGeneric finds equal change nothing and raise no event.
		if (CxComparer.isEqualGeneric(oldValue, value_)) {
			result = false;
		} else {
			_value = value_;
			// onValueChanged runs before the listeners. Both run on the setter's thread while the
			// lock is held, so slow listeners hold up other set, register and unregister calls.
			onValueChanged(oldValue, value_);
			raise(oldValue, value_);
			result = true;
		}
		return result;
	}

	/**
	 * Определяет, хранится ли null внутри контейнера.
	 */
	public boolean isNull() {
		return _value == null;
	}

	/**
	 * Определяет, хранится ли не null внутри контейнера.
	 */
	public boolean isNotNull() {
		return _value != null;
	}

	/**
	 * Регистрирует слушателя события изменения значения контейнера.
	 */
	public synchronized boolean register(PropertyChangedEventListener<T> listener_) {
		if (listener_ == null) {
			throw new CxNullArgumentException("listener_");
		}

		// A listener already present (by equals) is not added twice, and false is returned.
		return _listeners.contains(listener_) ? false : _listeners.add(listener_);
	}

	/**
	 * Отрегистрирует слушателя события изменения значения контейнера.
	 */
	public synchronized boolean unregister(PropertyChangedEventListener<T> listener_) {
		if (listener_ == null) {
			throw new CxNullArgumentException("listener_");
		}
		return _listeners.remove(listener_);
	}

	/**
	 * Вызывает обработчики события изменения значения контейнера.
	 */
	protected void raise(T oldValue_, T newValue_) {
		// Listeners are called on a copy of the list, so a listener may register or unregister
		// on this container from inside onPropertyChanged.
		ArrayList<PropertyChangedEventListener<T>> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<PropertyChangedEventListener<T>>(_listeners);
		}
		for (PropertyChangedEventListener<T> listener : snapshot) {
			listener.onPropertyChanged(oldValue_, newValue_);
		}
	}

	/**
	 * Переопределяемый метод для обработки внутреннего события изменения значения контейнера.
	 */
	protected void onValueChanged(T oldValue_, T value_) {
	}

	public boolean hasListeners() {
		return !_listeners.isEmpty();
	}

	private T _value;
	private ArrayList<PropertyChangedEventListener<T>> _listeners;
}
