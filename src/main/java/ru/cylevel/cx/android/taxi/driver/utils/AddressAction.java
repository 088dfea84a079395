package ru.cylevel.cx.android.taxi.driver.utils;

/**
 * Действие при нажатии на адрес заказа (параметр PREF_ADDRESS_CLICK_ACTION)
 */
public class AddressAction {
	/**
	 * Indexed by the action: 0 asks, 1 builds a route and 2 shows the point. Keep the captions in
	 * this order.
	 */
	public static final String[] ITEMS = {
		"Спрашивать каждый раз",
		"Проложить маршрут",
		"Показать на карте"
	};

	/**
	 * Choices of the dialog shown for action 0: index 0 is the route and index 1 the point, so an
	 * index plus one gives the action.
	 */
	public static final String[] DIALOG_ITEMS = {
		"Проложить маршрут",
		"Показать на карте"
	};
}
