/*
 * Defines the active-orders sort setting: its stored key, its caption, and its choices, where each
 * ITEMS index equals its NewFirst/OldFirst code.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

public class ActiveOrdersSortMode {
	public static final String SETTING_NAME = "ACTIVE_ORDERS_SORT";
	
	public static final String SETTING_CAPTION = "Порядок отображения заказов (Активные)";
	
	public static final int NewFirst = 0; 
	public static final int OldFirst = 1;
	
	public static final String[] ITEMS = { 
			"Новые выше",
			"Новые ниже"
	};
	
	public static final int SETTING_DEFAULT_VALUE = 0;
}
