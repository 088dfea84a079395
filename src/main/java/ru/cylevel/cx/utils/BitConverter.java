package ru.cylevel.cx.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Преобразование данных между байтовым и простыми типами (целые числа).
 */
public class BitConverter {
	
	/**
	 * Преобразование в 64 битное целое со знаком. (System.Int64) 
	 */
	public static long toInt64(byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7, byte byte8) {
		// Each (long) cast must come before its shift. An int shifted by 56 would shift by only
		// 24.
		return
				(long)(byte8 & 0xFF) << 56 | (long)(byte7 & 0xFF) << 48 | (long)(byte6 & 0xFF) << 40 | (long)(byte5 & 0xFF) << 32 |
				(long)(byte4 & 0xFF) << 24 | (long)(byte3 & 0xFF) << 16 | (long)(byte2 & 0xFF) << 8 | (long)(byte1 & 0xFF);
	}

	/**
	 * Преобразование в 32 битное целое со знаком. (System.Int32)
	 */
	public static int toInt32(byte byte1, byte byte2, byte byte3, byte byte4) {
		// Little-endian: byte1 is least significant, so 0x78, 0x56, 0x34, 0x12 give 0x12345678.
		// The & 0xFF stops a negative byte from sign-extending over the higher bytes.
		return
				(int)(byte4 & 0xFF) << 24 | (int)(byte3 & 0xFF) << 16 | (int)(byte2 & 0xFF) << 8 | (int)(byte1 & 0xFF);
	}

	/**
	 * Преобразование в 16 битное целое со знаком. (System.Int16)
	 */
	public static short toInt16(byte byte1, byte byte2) {
		// 0xFF, 0xFF give -1 after narrowing to short.
		return (short)((short)(byte2 & 0xFF) << 8 | (short)(byte1 & 0xFF));
	}
	
	/**
	 * Преобразование в 32 битное число с плавающей точкой (System.Single).
	 */
	public static float toFloat(int bits_) {
		return Float.intBitsToFloat(bits_);
	}
	
	/**
	 * Преобразование в 32 битное число с плавающей точкой (System.Single).
	 */
	public static float toFloat(byte byte1, byte byte2, byte byte3, byte byte4) {
		return toFloat(toInt32(byte1, byte2, byte3, byte4));
	}
	
	/**
	 * Преобразование в 64 битное число с плавающей точкой (System.Double).
	 */
	public static double toDouble(long bits_) {
		return Double.longBitsToDouble(bits_);
	}

	/**
	 * Преобразование в 64 битное число с плавающей точкой (System.Double).
	 */
	public static double toDouble(byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7, byte byte8) {
		return toDouble(toInt64(byte1, byte2, byte3, byte4, byte5, byte6, byte7, byte8));
	}

	/**
	 * Преобразование в дату и время (System.DateTime).
	 */
	public static Date toDateTime(byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7, byte byte8) {
		// Bytes 5 to 8 hold the Julian day and bytes 1 to 4 the milliseconds since midnight.
		Calendar calendar = getCalendarFromJulianDay(toInt32(byte5, byte6, byte7, byte8));
		int time = toInt32(byte1, byte2, byte3, byte4);
		// 45296789 ms splits into 12 h, 34 min, 56 s and 789 ms.
		int msec = time % 1000;
		time /= 1000;
		int sec = time % 60;
		time /= 60;
		int min = time % 60;
		int hour = time / 60;
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		calendar.set(Calendar.MILLISECOND, msec);
		return calendar.getTime();
	}
	
	/**
	 * Преобразование в дату (System.DateTime).
	 */
	public static Date toDate(byte byte1, byte byte2, byte byte3, byte byte4) {
		return getDateFromJulianDay(toInt32(byte1, byte2, byte3, byte4));
	}
	
	/**
	 * Преобразование в время (System.DateTime).
	 */
	public static Date toTime(byte byte1, byte byte2, byte byte3, byte byte4) {
		return getTimeFromMDS(toInt32(byte1, byte2, byte3, byte4));
	}

	/**
	 * Кладет 16 битное со знаком целое в массив байтов.
	 */
	public static int putBytes(short value_, byte[] buffer_, int offset_) {
		buffer_[offset_+1] = (byte)(value_ & 0xFF);
		buffer_[offset_] = (byte)(value_ >> 8);
		return 2;
	}
	
	/**
	 * Кладет 32 битное со знаком целое в массив байтов.
	 */
	public static int putBytes(int value_, byte[] buffer_, int offset_) {
		// Big-endian: the most significant byte goes to offset_, the reverse of the order toInt32
		// reads. 0x12345678 writes 0x12, 0x34, 0x56, 0x78.
		buffer_[offset_+3] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+2] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+1] = (byte)(value_ & 0xFF);
		buffer_[offset_] = (byte)(value_ >> 8);
		return 4;
	}

	/**
	 * Кладет 64 битное со знаком целое в массив байтов.
	 */
	public static int putBytes(long value_, byte[] buffer_, int offset_) {
		buffer_[offset_+7] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+6] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+5] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+4] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+3] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+2] = (byte)(value_ & 0xFF);
		value_ >>= 8;
		buffer_[offset_+1] = (byte)(value_ & 0xFF);
		buffer_[offset_] = (byte)(value_ >> 8);
		return 8;
	}
	
	public static byte[] getBytes(short value_) {
		byte[] result = new byte[2];
		putBytes(value_, result, 0);
		return result;
	}
	
	public static byte[] getBytes(int value_) {
		byte[] result = new byte[4];
		putBytes(value_, result, 0);
		return result;
	}
	
	public static byte[] getBytes(long value_) {
		byte[] result = new byte[8];
		putBytes(value_, result, 0);
		return result;
	}
	
	/**
	 * Преобразование числа в системе Юлианских дней в дату (сутки).
	 * @return Дата.
	 */
	public static Date getDateFromJulianDay(int julianDay) {
		return getCalendarFromJulianDay(julianDay).getTime();
	}

	/**
	 * Преобразование числа в системе Юлианских дней в календарь.
	 * @return Календарь.
	 */
	private static Calendar getCalendarFromJulianDay(int julianDay) {
		long year = 0;
		long month = 0;
		long day = 0;
		// At and above 2299161 the Gregorian formula applies; below it the Julian one. Example:
		// 2451545 gives year 2000, month 1, day 1.
		if (julianDay >= 2299161) {
			long l = julianDay + 68569;
			long n = (4 * l) / 146097;
			l = l - (146097 * n + 3) / 4;
			long i = (4000 * (l + 1)) / 1461001;
			l = l - (1461 * i) / 4 + 31;
			long j = (80 * l) / 2447;
			day = l - (2447 * j) / 80;
			l = j / 11;
			month = j + 2 - (12 * l);
			year = 100 * (n - 49) + i + l;
		}
		else {
			// Юлианский календарь (до перехода на григорианский)
			int i = julianDay + 32082;
			int dd = (i * 4 + 3) / 1461;
			int ee = i - dd * 1461 / 4;
			int mm = (ee * 5 + 2) / 153;
			day = ee - (mm * 153 + 2) / 5 + 1;
			month = mm + 3 - mm / 10 * 12;
			year = dd - 4800 + mm / 10;
			// The result has no year 0: 0 becomes -1, and every earlier year moves down by one as
			// well.
			if (year <= 0)
				year--;
		}

		Calendar calendar = Calendar.getInstance();
		// Resetting to the epoch first keeps the current time of day out of the result. The time
		// fields then come from the epoch instant in the default time zone.
		calendar.setTimeInMillis(0);
		calendar.set((int)year, ((int)month) - 1, (int)day);
		return calendar;
	}
	
	/**
	 * Преобразование миллисекунд с начала (с полуночи) в дату.
	 * @return Дата.
	 */
	public static Date getTimeFromMDS(int time_) {
		Calendar calendar = Calendar.getInstance();
		int msec = time_ % 1000;
		time_ /= 1000;
		int sec = time_ % 60;
		time_ /= 60;
		int min = time_ % 60;
		int hour = time_ / 60;
		// The lenient calendar normalizes year 0, month 0, day 0, so only the time of day carries
		// meaning. A negative time_ gives negative parts, since % keeps the sign.
		calendar.set(0, 0, 0, hour, min, sec);
		calendar.set(Calendar.MILLISECOND, msec);
		return calendar.getTime();
	}
}
