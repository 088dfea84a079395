/*
 * Holds three fixed Russian error texts for failing to enter breakdown state, go on break or go
 * online.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

public class Constants {

	public static final String MESSAGE_ERROR_CAR_GO_BREAKDOWN = "Не удалось перейти в состояние Поломка";
	public static final String MESSAGE_ERROR_CAR_GO_PAUSE = "Не удалось уйти на перерыв";
	public static final String MESSAGE_ERROR_CAR_GO_ONLINE = "Не удалось выйти на линию";
}
