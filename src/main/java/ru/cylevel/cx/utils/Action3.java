/*
 * Callback that receives three typed arguments through perform and returns no result.
 */
package ru.cylevel.cx.utils;

public interface Action3<TParam1, TParam2, TParam3> {

	void perform(TParam1 param1_, TParam2 param2_, TParam3 param3_);
}
