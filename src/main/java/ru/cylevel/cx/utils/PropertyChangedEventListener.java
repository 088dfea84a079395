/*
 * Generic counterpart of PropertyWithEventSynchronizedLong.Listener, given the old and new values.
 */
package ru.cylevel.cx.utils;

public interface PropertyChangedEventListener<T> {

	void onPropertyChanged(T oldValue_, T newValue_);
}
