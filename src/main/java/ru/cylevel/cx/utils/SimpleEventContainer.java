package ru.cylevel.cx.utils;

import java.util.ArrayList;

import ru.cylevel.cx.exception.CxNullArgumentException;

/**
 * Простейший реализация контейнера событий. Позволяет слушателям регистрироваться, отрегистрироваться, реагировать на
 * событие.
 *
 * @param <TEventArgs>
 *            Тип аргумента события.
 */
public class SimpleEventContainer<TEventArgs> {
	private ArrayList<EventListener1<TEventArgs>> _listeners = new ArrayList<EventListener1<TEventArgs>>();

	public boolean register(EventListener1<TEventArgs> listener_) {
		if (listener_ == null) {
			throw new CxNullArgumentException("listener_");
		}

		synchronized (this) {
			// Duplicates (by equals) are rejected, and false is returned.
			return !_listeners.contains(listener_) ? _listeners.add(listener_) : false;
		}
	}

	public boolean unregister(EventListener1<TEventArgs> listener_) {
		if (listener_ == null) {
			throw new CxNullArgumentException("listener_");
		}

		synchronized (this) {
			return _listeners.remove(listener_);
		}
	}

	public void raise(TEventArgs arg_) {
		// Listeners are called on a copy of the list, so a listener may register or unregister
		// on this container from inside processEvent.
		ArrayList<EventListener1<TEventArgs>> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<EventListener1<TEventArgs>>(_listeners);
		}
		for (EventListener1<TEventArgs> listener : snapshot) {
			listener.processEvent(arg_);
		}
	}

	public boolean hasListeners() {
		return !_listeners.isEmpty();
	}
}
