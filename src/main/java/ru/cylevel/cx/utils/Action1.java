/*
 * Callback that receives one typed argument through perform and returns nothing.
 */
package ru.cylevel.cx.utils;

public interface Action1<TParam1> {

	void perform(TParam1 param1_);
}
