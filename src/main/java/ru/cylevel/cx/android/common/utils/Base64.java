/*
 * Converts between bytes and line-wrapped Base64 text through the platform codec with DEFAULT
 * flags.
 */
package ru.cylevel.cx.android.common.utils;

/**
 * Base64 text split into lines, as the application stores and exchanges binary data. Hands on to
 * the platform's android.util.Base64.
 */
public class Base64 {

	/**
	 * Line breaks and other characters outside the Base64 alphabet are skipped, so text with or
	 * without line breaks is accepted. Text that is not Base64 gives null.
	 */
	public static byte[] decodeLines(String value_) {
		try {
			return android.util.Base64.decode(value_, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed text gives null instead of an exception, so callers must check the result
			// for null before using it.
			return null;
		}
	}

	/**
	 * Lines of 76 characters, each ended by "\n".
	 */
	public static String encodeLines(byte[] value_) {
		return android.util.Base64.encodeToString(value_, android.util.Base64.DEFAULT);
	}
}
