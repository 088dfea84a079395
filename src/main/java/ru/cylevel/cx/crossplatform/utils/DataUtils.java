/*
 * Helpers shared by the binary data code: boxing of primitives, UTF-8 conversion that skips a
 * byte-order mark in file text, blank-string tests, a J2ME check, and a packed integer form of a
 * date and of a time of day that getDateTime turns back into a Date.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import ru.cylevel.cx.crossplatform.exception.CxException;

/**
 * Вспомогательные функции для работы с данными: упаковка примитивов, строки в UTF-8 и
 * представление даты и времени целыми числами, как их передает DataWriterLevel.
 */
public class DataUtils {

	private static final String UTF8 = "UTF-8";

	/**
	 * Дата: год << 9 | месяц (1..12) << 5 | день. Например, 14.01.2013 дает 1030702.
	 */
	public static int getDateAsInt(Calendar cal_) {
		// Calendar months start at 0, hence the +1. The day needs 5 bits (up to 31) and the month
		// 4 bits (up to 12), so the year starts at bit 9.
		return (cal_.get(Calendar.YEAR) << 9) | ((cal_.get(Calendar.MONTH) + 1) << 5) | cal_.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Время: миллисекунды от начала суток. Например, 17:24:32.408 дает 62672408.
	 */
	public static int getTimeAsInt(Calendar cal_) {
		// The largest value, 23:59:59.999, is 86399999, well inside int range.
		return ((cal_.get(Calendar.HOUR_OF_DAY) * 60 + cal_.get(Calendar.MINUTE)) * 60 + cal_.get(Calendar.SECOND)) * 1000
				+ cal_.get(Calendar.MILLISECOND);
	}

	/**
	 * Обратное преобразование getDateAsInt и getTimeAsInt в локальном часовом поясе, как и при
	 * записи.
	 */
	public static Date getDateTime(int date_, int time_) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Reverses the packing: 1030702 >> 9 = 2013; (1030702 >> 5) & 0xF = 1, minus 1 gives
		// JANUARY; 1030702 & 0x1F = 14.
		cal.set(date_ >> 9, ((date_ >> 5) & 0xF) - 1, date_ & 0x1F);
		// Likewise 62672408 splits into hour 17, minute 1044 % 60 = 24, second 62672 % 60 = 32 and
		// millisecond 408.
		cal.set(Calendar.HOUR_OF_DAY, time_ / 3600000);
		cal.set(Calendar.MINUTE, (time_ / 60000) % 60);
		cal.set(Calendar.SECOND, (time_ / 1000) % 60);
		cal.set(Calendar.MILLISECOND, time_ % 1000);
		return cal.getTime();
	}

	/**
	 * Строка в байты UTF-8.
	 */
	public static byte[] getBytes(String value_) {
		try {
			return value_.getBytes(UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new CxException(e, "UTF-8 is not supported");
		}
	}

	/**
	 * Байты UTF-8 в строку.
	 */
	public static String getString(byte[] data_) {
		try {
			return new String(data_, UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new CxException(e, "UTF-8 is not supported");
		}
	}

	/**
	 * Текст в UTF-8, например содержимое файла. Метка порядка байтов (EF BB BF) в начале
	 * пропускается.
	 */
	public static String readUTF(byte[] data_) {
		// Bytes are signed in Java, so & 0xFF is needed before comparing with 0xEF, 0xBB and 0xBF.
		// Arrays shorter than three bytes are decoded from offset 0.
		int offset = (data_.length >= 3 && (data_[0] & 0xFF) == 0xEF && (data_[1] & 0xFF) == 0xBB && (data_[2] & 0xFF) == 0xBF) ? 3 : 0;
		try {
			return new String(data_, offset, data_.length - offset, UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new CxException(e, "UTF-8 is not supported");
		}
	}

	public static Boolean getBool(boolean value_) {
		return value_ ? Boolean.TRUE : Boolean.FALSE;
	}

	public static Integer getInt(int value_) {
		return Integer.valueOf(value_);
	}

	public static Long getLong(long value_) {
		return Long.valueOf(value_);
	}

	public static Double getDouble(double value_) {
		return Double.valueOf(value_);
	}

	/**
	 * Признак выполнения под J2ME: там задано свойство microedition.configuration.
	 */
	public static boolean isMicroEdition() {
		return System.getProperty("microedition.configuration") != null;
	}

	public static boolean isNullOrEmpty(String value_) {
		return value_ == null || value_.length() == 0;
	}

	/**
	 * Пустой считается и строка из одних пробельных символов.
	 */
	public static boolean isNullOrWhiteSpace(String value_) {
		// trim drops characters up to U+0020, so a string of only spaces, tabs or newlines counts
		// as blank.
		return value_ == null || value_.trim().length() == 0;
	}
}
