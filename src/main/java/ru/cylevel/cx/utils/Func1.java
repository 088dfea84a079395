/*
 * Function that maps one TParam1 argument to a TResult through perform.
 */
package ru.cylevel.cx.utils;

public interface Func1<TParam1, TResult> {

	TResult perform(TParam1 param1_);
}
