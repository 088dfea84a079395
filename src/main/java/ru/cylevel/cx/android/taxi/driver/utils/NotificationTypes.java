package ru.cylevel.cx.android.taxi.driver.utils;

/**
 * Preference keys and default notification types for each event. Every event has a
 * PARAM_NAME_SOUND_ key for its chosen sound and a default; most also have a NOTIFICATION_NAME_
 * key.
 */
public class NotificationTypes {
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_ORDER_ASSIGNED = "SOUND_ORDER_ASSIGNED";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_ORDER_PLANNED = "SOUND_ORDER_PLANNED";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_ORDER_CLOSED = "SOUND_ORDER_CLOSED";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_ORDER_NEW = "SOUND_ORDER_NEW";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_ORDER_HOT = "SOUND_ORDER_HOT";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_ORDER_CHANGED = "SOUND_ORDER_CHANGED";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_NEW_MESSAGE = "SOUND_NEW_MESSAGE";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_INTERNAL_MESSAGE = "SOUND_INTERNAL_MESSAGE";
		
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_CONNECTION_LOST = "SOUND_CONNECTION_LOST";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_CONNECTION_ESTABLISHED = "SOUND_CONNECTION_ESTABLISHED";
	
	
	/**
	 * These keys store the notification setting per event. They pair with the sound keys by their
	 * shared suffix, e.g. ORDER_PLANNED.
	 */
	public static final String NOTIFICATION_NAME_ORDER_PLANNED = "NOTIFICATION_ORDER_PLANNED";
	
	public static final String NOTIFICATION_NAME_ORDER_CLOSED = "NOTIFICATION_ORDER_CLOSED";
	
	public static final String NOTIFICATION_NAME_ORDER_ASSIGNED = "NOTIFICATION_ORDER_ASSIGNED";
	
	public static final String NOTIFICATION_NAME_ORDER_NEW = "NOTIFICATION_ORDER_NEW";
	
	public static final String NOTIFICATION_NAME_ORDER_CHANGED = "NOTIFICATION_ORDER_CHANGED";
	
	public static final String NOTIFICATION_NAME_NEW_MESSAGE = "NOTIFICATION_NEW_MESSAGE";
	
	public static final String NOTIFICATION_NAME_INTERNAL_MESSAGE = "NOTIFICATION_INTERNAL_MESSAGE";
	
	public static final String NOTIFICATION_NAME_CONNECTION_LOST = "NOTIFICATION_CONNECTION_LOST";
	
	public static final String NOTIFICATION_NAME_CONNECTION_ESTABLISHED = "NOTIFICATION_CONNECTION_ESTABLISHED";
	
	// Название параметра в настройках. В котором хранится тип звука указанный пользователем для нотификации
	public static final String PARAM_NAME_SOUND_ORDER_FOR_RESERVE = "SOUND_ORDER_FOR_RESERVE";
	
	public static final String NOTIFICATION_NAME_ORDER_FOR_RESERVE = "NOTIFICATION_ORDER_FOR_RESERVE";
	
	
	// Значение по умолчанию для типа нотифиакции. Типом нотифиации считается совокупность звука и окна на телефоне.
	public static final UINotificationType DEFAULT_VALUE_ORDER_ASSIGNED = UINotificationType.Sound;
	
	public static final UINotificationType DEFAULT_VALUE_ORDER_PLANNED = UINotificationType.SoundAndSplash;
	
	public static final UINotificationType DEFAULT_VALUE_ORDER_CLOSED = UINotificationType.SoundAndSplash;
	
	public static final UINotificationType DEFAULT_VALUE_ORDER_NEW = UINotificationType.Sound;
	
	public static final UINotificationType DEFAULT_VALUE_ORDER_CHANGED = UINotificationType.Sound;
	
	public static final UINotificationType DEFAULT_VALUE_NEW_MESSAGE = UINotificationType.SoundAndSplash;
	
	public static final UINotificationType DEFAULT_VALUE_INTERNAL_MESSAGE = UINotificationType.SoundAndSplash;
	
	/**
	 * Losing and regaining the connection default to a message without sound.
	 */
	public static final UINotificationType DEFAULT_VALUE_CONNECTION_LOST = UINotificationType.Splash;
	
	public static final UINotificationType DEFAULT_VALUE_CONNECTION_ESTABLISHED = UINotificationType.Splash;
	
	/**
	 * Orders for reserve give no notification unless the user turns it on.
	 */
	public static final UINotificationType DEFAULT_VALUE_ORDER_FOR_RESERVE = UINotificationType.No;
	
	// Отдельная настройка для заказа "Горячий"
	public static final UINotificationType DEFAULT_VALUE_ORDER_HOT = UINotificationType.Sound;
	
	/**
	 * Captions for notification choices. The trailing comments tie each one to a type, in this
	 * order: sound and message, sound, message, none. Keep new captions consistent with those
	 * pairings.
	 */
	public static String[] MENU_ITEMS_NOTIFICATION = new String[] {
		"Звук и сообщение",//Sound+Splash
		"Звук",//Sound
		"Сообщение",//Splash
		"Нет"//No
	};
	
	/**
	 * Captions for sound modes: the standard sound first, then a ringtone, as the trailing
	 * comments name them.
	 */
	public static String[] MENU_ITEMS_SOUND_MODE = new String[] {
		"Стандартный звук",//Standart		
		"Рингтон"//Ringtone
	};
}
