/*
 * Callback that receives two typed arguments through perform and returns no result.
 */
package ru.cylevel.cx.utils;

public interface Action2<TParam1, TParam2> {

	void perform(TParam1 param1_, TParam2 param2_);
}
