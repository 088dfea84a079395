/*
 * Lists how the UI notifies about an event and converts each value to and from the integer codes 0
 * to 3.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

public enum UINotificationType {

	SoundAndSplash,
	Sound,
	Splash,
	No;

	/**
	 * Null or unknown codes return the caller's default instead of failing.
	 */
	public static UINotificationType fromInt(Integer value_, UINotificationType default_) {
		if (value_ != null) {
			switch (value_) {
				case 0:
					return SoundAndSplash;
				case 1:
					return Sound;
				case 2:
					return Splash;
				case 3:
					return No;
				default:
					return default_;
			}
		}
		return default_;
	}

	public static Integer toInt(UINotificationType value_) {
		// Null maps to -1, the same code the default branch returns.
		if (value_ == null) return -1;
		switch (value_) {
			case SoundAndSplash:
				return 0;
			case Sound:
				return 1;
			case Splash:
				return 2;
			case No:
				return 3;
			default:
				return  -1;
		}
	}


}
