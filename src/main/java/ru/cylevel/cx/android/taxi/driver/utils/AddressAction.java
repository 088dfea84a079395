package ru.cylevel.cx.android.taxi.driver.utils;

/**
 * Действие при нажатии на адрес заказа (параметр PREF_ADDRESS_CLICK_ACTION)
 */
public class AddressAction {
	public static final int Ask = 0;
	public static final int Route = 1;
	public static final int ShowPoint = 2;

	/**
	 * Indexed by the action constants: Ask is 0, Route 1 and ShowPoint 2. Keep the captions in
	 * this order.
	 */
	public static final String[] ITEMS = {
		"Спрашивать каждый раз",
		"Проложить маршрут",
		"Показать на карте"
	};

	/**
	 * Choices of the dialog shown for Ask: index 0 is Route and index 1 is ShowPoint, so an index
	 * plus one gives the action.
	 */
	public static final String[] DIALOG_ITEMS = {
		"Проложить маршрут",
		"Показать на карте"
	};
}
