/*
 * Maps four notification choices to and from the integer codes 0 to 3, in declaration order.
 * Decoding falls back to a value the caller supplies, and encoding null gives -1.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

public enum UINotificationType {
	SoundAndSplash,
	Sound,
	Splash,
	No;

    /**
     * Null and unknown codes return default_ unchanged. For example, fromInt(7, Sound) returns
     * Sound.
     */
    public static UINotificationType fromInt(final Integer value_, final UINotificationType default_) {
        UINotificationType result = default_;
        if(value_ != null) {
            switch (value_) {
                case 0:
                    result = SoundAndSplash;
                    break;
                case 1:
                    result = Sound;
                    break;
                case 2:
                    result = Splash;
                    break;
                case 3:
                    result = No;
                    break;
            }
        }
        return result;
    }

    /**
     * Inverse of fromInt. A null argument gives -1, which fromInt treats as unknown and so maps
     * back to whatever default the caller passes.
     */
    public static Integer toInt(final UINotificationType value_) {
        Integer result = -1;
        if(value_ != null) {
            switch (value_) {
                case SoundAndSplash:
                    result = 0;
                    break;
                case Sound:
                    result = 1;
                    break;
                case Splash:
                    result = 2;
                    break;
                case No:
                    result = 3;
                    break;
            }
        }
        return result;
    }
}
