/*
 * Defines the navigation-app setting: its stored key, its caption, one integer code per choice and
 * the list of captions.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

public class NaviSystems {
	public static final String SETTING_NAME = "PREF_NAVI_SYSTEM";
	
	public static final String SETTING_CAPTION = "Навигация";
	
	public static final String CAPTION_No = "<Отсутствует>";

	public static final String CAPTION_CityGuide = "СитиГИД API";

	public static final String CAPTION_YandexMaps = "Яндекс.Карты";

	public static final String CAPTION_YandexNavi = "Яндекс.Навигатор";

	public static final String CAPTION_GoogleMaps = "Google Maps";

	public static final int No = 0;
	public static final int CityGuide = 1;
	public static final int YandexMaps = 2;
	public static final int YandexNavi = 3;
	public static final int GoogleMaps = 4;

	public static final int SETTING_DEFAULT_VALUE = YandexNavi;
	
	/**
	 * Each caption sits at the index equal to its code, 0 to 4, so changing the order or a code
	 * breaks that match.
	 */
	public static final String[] ITEMS = {
		CAPTION_No,
		CAPTION_CityGuide,
		CAPTION_YandexMaps,
		CAPTION_YandexNavi,
		CAPTION_GoogleMaps
	};
}
