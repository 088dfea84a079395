/*
 * Listener that is handed one typed event argument through processEvent and returns nothing.
 */
package ru.cylevel.cx.utils;

public interface EventListener1<TEventArgs> {

	void processEvent(TEventArgs arg_);
}
