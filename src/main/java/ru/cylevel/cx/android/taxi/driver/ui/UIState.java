package ru.cylevel.cx.android.taxi.driver.ui;

/**
 * States of the driver interface; Unknown and ModulesLoading precede the car states.
 */
public enum UIState {
	/**
	 * Неизвестное состояние
	 */
	Unknown,
	/**
	 * Загрузка модулей
	 */
	ModulesLoading,
	/**
	 * Водитель не на линии
	 */
	CarOffline,
	/**
	 * Водитель на линии
	 */
	CarOnline,
	/**
	 * Водитель выбирает парковку
	 */
	CarSelectParking,
	/**
	 * Водитель выполняет вызов
	 */
	CarOrder,
	/**
	 * Водитель назначен на вызов
	 */
	CarAssigned,
	/**
	 * Водитель сломался
	 */
	CarBreakdown,
	/**
	 * Водитель на перерыве
	 */
	CarPause,
	/**
	 * Водитель торгуется
	 */
	CarTrading;
}
