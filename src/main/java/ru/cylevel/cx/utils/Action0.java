/*
 * Callback that takes no arguments and returns nothing, run through perform.
 */
package ru.cylevel.cx.utils;

public interface Action0 {

	void perform();
}
