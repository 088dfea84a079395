/*
 * Turns driver-facing events (order assigned, closed, planned, new, reserve, hot or changed;
 * messages; connection lost or restored) into a sound, an on-screen notice, both or nothing, as
 * chosen by per-event settings. Each public entry point passes a notification-mode parameter name,
 * a sound parameter name, a text and a sound id to processNotification, which looks both
 * parameters up in the Params store and dispatches to Sounds.play and/or the service callback.
 * setEnvironment must run before any event, since the lookup dereferences the stored Params
 * without a null check.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

import ru.cylevel.cx.android.common.service.InternalServiceClientCallback;
import ru.cylevel.cx.android.common.utils.CxLog;

public class Notifications {

	public static void onOrderAssigned() {	processNotification("NOTIFICATION_ORDER_ASSIGNED", "SOUND_ORDER_ASSIGNED", "Вы назначены на заказ", Sounds.ID_order_assigned); }
	public static void onOrderClosed() { processNotification("NOTIFICATION_ORDER_CLOSED", "SOUND_ORDER_CLOSED", "Заказ закрыт диспетчерской", Sounds.ID_order_closed); }
	public static void onOrderPlanned() { processNotification("NOTIFICATION_ORDER_PLANNED", "SOUND_ORDER_PLANNED", "Вы запланированы на заказ", Sounds.ID_order_planned); }
	public static void onOrderNew() { processNotification("NOTIFICATION_ORDER_NEW", "SOUND_ORDER_NEW", "Новый заказ", Sounds.ID_order_new); }
	public static void onNewOrderForReserve() { processNotification("NOTIFICATION_ORDER_FOR_RESERVE", "SOUND_ORDER_FOR_RESERVE", "Новый предварительный заказ", Sounds.ID_order_for_reserve); }
	public static void onOrderHot() { processNotification("NOTIFICATION_ORDER_HOT", "SOUND_ORDER_HOT", "Новый горящий заказ", Sounds.ID_order_hot); }
	/**
	 * The three address and time change events share one notification and sound setting, so a
	 * single option governs them all; only the sound id and text differ.
	 */
	public static void onChangedDelivery() { processNotification("NOTIFICATION_ORDER_CHANGED", "SOUND_ORDER_CHANGED", "Изменен адрес подачи", Sounds.ID_changed_order_delivery); }
	public static void onChangedDestination() { processNotification("NOTIFICATION_ORDER_CHANGED", "SOUND_ORDER_CHANGED", "Изменен адрес доставки", Sounds.ID_changed_order_destination); }
	public static void onChangedDeliveryTime() { processNotification("NOTIFICATION_ORDER_CHANGED", "SOUND_ORDER_CHANGED", "Изменено время подачи", Sounds.ID_changed_order_delivery_time); }
	/**
	 * A message body that fails isValidMessage is dropped and only the header is shown, e.g. a
	 * 150-character message gives just the header line.
	 */
	public static void onNewMessage(String message) { processNotification("NOTIFICATION_NEW_MESSAGE", "SOUND_NEW_MESSAGE", isValidMessage(message) ? "Новое сообщение:\n" + message : "Новое сообщение", Sounds.ID_message_new); }
	/**
	 * Internal messages reuse the new-order sound id and show the text as given, without the
	 * length check.
	 */
	public static void onInternalMessage(String message) { processNotification("NOTIFICATION_INTERNAL_MESSAGE", "SOUND_INTERNAL_MESSAGE", message, Sounds.ID_order_new);  }
	public static void onConnectionLost() { processNotification("NOTIFICATION_CONNECTION_LOST", "SOUND_CONNECTION_LOST", "Потеряно соединение с сервером", Sounds.ID_connection_lost); }
	public static void onConnectionEstablished() { processNotification("NOTIFICATION_CONNECTION_ESTABLISHED", "SOUND_CONNECTION_ESTABLISHED", "Восстановлено соединение с сервером", Sounds.ID_connection_established); }

	/**
	 * Accepts only non-null text of 1 to 100 characters; null, empty or longer text is rejected.
	 */
	private static boolean isValidMessage(String message) {
		if (message == null) return false;
		int length = message.length();
		if (length <= 0 || length > 100) return false;
		return true;
	}

	private static void processNotification(String notificationParameter, String soundParameter, String message, int soundId) {
		processNotification(notificationParameter, soundParameter, message, soundId, null);
	}

	/**
	 * Any mode other than the three handled cases, including the default No, falls through the
	 * switch and does nothing.
	 */
	private static void processNotification(String notificationParameter, String soundParameter, String message, int soundId, Object notificationTag) {
		UINotificationType notification = UINotificationType.fromInt((Integer)_parameters.getValue(notificationParameter), UINotificationType.No);
		String sound = null;
		if (soundParameter != null)
			sound = (String)_parameters.getValue(soundParameter);
		switch (notification) {
			case SoundAndSplash:
				Sounds.play(soundId, sound);
				notify(notificationParameter, message, notificationTag);
				break;
			case Sound:
				Sounds.play(soundId, sound);
				break;
			case Splash:
				notify(notificationParameter, message, notificationTag);
				break;
		}
	}

	/**
	 * Failures in the callback are logged with the id, text and tag and never reach the caller;
	 * the shorter overload always passes a null tag.
	 */
	private static void notify(String notificationID, String message, Object notificationTag) {
		try {
			// Reading the field once into a local keeps the null check and the call on the same
			// object even if setEnvironment replaces it in between.
			InternalServiceClientCallback callback = _serviceClientCallback;
			if (callback != null)
				callback.notify(notificationID, message);
		} catch (Throwable err) {
			CxLog.w(err, "Error while UI notification (NotificationID: {0}, Message: {1}, Tag: {2})", notificationID, message, notificationTag);
		}
	}

	public static void setEnvironment(Params parameters, InternalServiceClientCallback serviceClientCallback) {
		_parameters = parameters;
		_serviceClientCallback = serviceClientCallback;
	}
	private static Params _parameters;
	private static InternalServiceClientCallback _serviceClientCallback;
}
