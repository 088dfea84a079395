/*
 * Function with no arguments that returns a TResult through perform.
 */
package ru.cylevel.cx.utils;

public interface Func0<TResult> {

	TResult perform();
}
