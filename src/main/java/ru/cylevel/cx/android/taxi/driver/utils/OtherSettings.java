/*
 * Holds the constants for the miscellaneous settings screen: for each option a displayed caption,
 * the storage key under NAME_ and the value used when nothing is stored under DEFAULT_. Entries
 * are matched by their shared suffix, so an option's caption, name and default must be changed
 * together.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

public class OtherSettings {

	public static final String CAPTION_EXPAND_PARKINGS = "Раскрывать группы стоянок";
	public static final String CAPTION_PARKINGS_PER_ROW = "Отображение стоянок";
	public static final String CAPTION_AUTO_HIDE_TABS_FOR_CHAT = "Скрывать вкладки при переходе в Чат";
	public static final String CAPTION_SCREEN_BRIGHTNESS = "Яркость";
	public static final String CAPTION_ORDERS_BACKGROUND_NOTIFY = "В фоне уведомлять о новых заказах";
	public static final String CAPTION_GET_FROM_DISTRIBUTION_CONFIRMATION = "Подтверждение при приеме заказа из распределения";

	public static final String NAME_EXPAND_PARKINGS = "EXPAND_PARKINGS";
	/**
	 * Labels for the parkings-per-row choice, listing one, two and three columns in that order;
	 * DEFAULT_PARKINGS_PER_ROW of 1 selects the single-column layout.
	 */
	public static final String[] MENU_ITEMS_PARKINGS_PER_ROW = {"1 столбец", "2 столбца", "3 столбца"};
	public static final String NAME_PARKINGS_PER_ROW = "PARKINGS_PER_ROW";
	public static final String NAME_AUTO_HIDE_TABS_FOR_CHAT = "AUTO_HIDE_TABS_FOR_CHAT";
	public static final String NAME_SCREEN_BRIGHTNESS = "SCREEN_BRIGHTNESS";
	public static final String NAME_ORDERS_BACKGROUND_NOTIFY = "ORDERS_BACKGROUND_NOTIFY";
	public static final String NAME_GET_FROM_DISTRIBUTION_CONFIRMATION = "GET_FROM_DISTRIBUTION_CONFIRMATION";

	public static final boolean DEFAULT_EXPAND_PARKINGS = false;
	public static final boolean DEFAULT_AUTO_HIDE_TABS_FOR_CHAT = true;
	/**
	 * Unlike the other defaults this one is a double, so brightness is stored and read as a
	 * fractional value.
	 */
	public static final double DEFAULT_SCREEN_BRIGHTNESS = 1;
	public static final int DEFAULT_PARKINGS_PER_ROW = 1;
	public static final boolean DEFAULT_ORDERS_BACKGROUND_NOTIFY = false;
	public static final boolean DEFAULT_GET_FROM_DISTRIBUTION_CONFIRMATION = false;
}
