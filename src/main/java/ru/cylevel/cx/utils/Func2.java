/*
 * Function that maps two typed arguments to a TResult through perform.
 */
package ru.cylevel.cx.utils;

public interface Func2<TParam1, TParam2, TResult> {

	TResult perform(TParam1 param1_, TParam2 param2_);
}
