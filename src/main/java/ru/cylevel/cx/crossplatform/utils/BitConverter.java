package ru.cylevel.cx.crossplatform.utils;

/**
 * Конвертирует биты в различные форматы
 */
public class BitConverter {
    //TODO Реализовать Endianness

    /**
     * Конвертирует байты в целое число LittleEndian
     * @return целое число
     */
    public static long toInt64(byte BYTE0, byte BYTE1, byte BYTE2, byte BYTE3, byte BYTE4, byte BYTE5, byte BYTE6, byte BYTE7) {
        // Masking with 0xFF before widening stops a negative byte from sign-extending over the
        // higher bytes. Example: BYTE0 = 0x01 with all others zero gives 1; BYTE7 = 0x80 alone
        // gives Long.MIN_VALUE.
        return ((long) (BYTE7 & 0xFF) << 56)
                | ((long) (BYTE6 & 0xFF) << 48)
                | ((long) (BYTE5 & 0xFF) << 40)
                | ((long) (BYTE4 & 0xFF) << 32)
                | ((long) (BYTE3 & 0xFF) << 24)
                | ((long) (BYTE2 & 0xFF) << 16)
                | ((long) (BYTE1 & 0xFF) << 8)
                | ((long) (BYTE0 & 0xFF));
    }

    /**
     * Конвертирует байты в целое число LittleEndian
     * @return целое число
     */
    public static int toInt32(byte BYTE0, byte BYTE1, byte BYTE2, byte BYTE3) {
        // BYTE0 is the least significant byte. Example: 0x01, 0x02, 0, 0 gives 0x0201 = 513.
        return (((BYTE3 & 0xFF) << 24)
                | ((BYTE2 & 0xFF) << 16)
                | ((BYTE1 & 0xFF) << 8)
                | ((BYTE0 & 0xFF)));
    }

    /**
     * Конвертирует данные в число с плавающей точкой
     * @return число с плавающей точкой
     */
    public static float toFloat(int bits_) {
        return Float.intBitsToFloat(bits_);
    }

    /**
     * Конвертирует данные в число с плавающей точкой
     * @return число с плавающей точкой
     */
    public static double toDouble(long bits_) {
        return Double.longBitsToDouble(bits_);
    }

    /**
     * Конвертирует данные в число с плавающей точкой
     * @return число с плавающей точкой
     */
    public static double toDouble(byte BYTE0, byte BYTE1, byte BYTE2, byte BYTE3, byte BYTE4, byte BYTE5, byte BYTE6, byte BYTE7) {
        // This is the inverse of putBytes(double), since both use the same little-endian byte
        // order.
        return toDouble(toInt64(BYTE0, BYTE1, BYTE2, BYTE3, BYTE4, BYTE5, BYTE6, BYTE7));
    }

    /**
     * Конвертирует число в массив байтов LittleEndian
     * @param value_ число, которое нужно конвертировать в байты
     * @param buffer_ буфер, в которое будет записан результат
     * @param offset_ смещение, с которого нужно начинать запись
     * @return количество фактически записанных байт
     */
    public static int putBytes(int value_, byte [] buffer_, int offset_) {
        // The caller must leave 4 bytes free from offset_. Otherwise
        // ArrayIndexOutOfBoundsException is thrown after the earlier bytes are already written.
        buffer_[offset_ + 0] = (byte) (value_ & 0xFF);
        // The sign-extending shift does no harm because each step keeps only the low eight bits.
        // Example: 0x01020304 is written as 04 03 02 01.
        value_ = value_ >> 8;
        buffer_[offset_ + 1] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 2] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 3] = (byte) (value_ & 0xFF);
        return 4;
    }

    /**
     * Конвертирует число в массив байтов LittleEndian
     * @param value_ число, которое нужно конвертировать в байты
     * @param buffer_ буфер, в которое будет записан результат
     * @param offset_ смещение, с которого нужно начинать запись
     * @return количество фактически записанных байт
     */
    public static int putBytes(long value_, byte [] buffer_, int offset_) {
        // Eight bytes must be free from offset_, least significant byte first.
        buffer_[offset_ + 0] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 1] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 2] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 3] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 4] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 5] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 6] = (byte) (value_ & 0xFF);
        value_ = value_ >> 8;
        buffer_[offset_ + 7] = (byte) (value_ & 0xFF);
        return 8;
    }

    /**
     * Конвертирует число в массив байтов LittleEndian
     * @param value_ число, которое нужно конвертировать в байты
     * @param buffer_ буфер, в которое будет записан результат
     * @param offset_ смещение, с которого нужно начинать запись
     * @return количество фактически записанных байт
     */
    public static int putBytes(double value_, byte [] buffer_, int offset_) {
        // doubleToLongBits maps every NaN to one canonical pattern, so NaN payloads are not
        // preserved.
        long bits = Double.doubleToLongBits(value_);
        return putBytes(bits, buffer_, offset_);
    }

    /**
     * Конвертирует число в массив байтов LittleEndian
     * @param value_ число, которое нужно конвертировать в байты
     * @return результирующий массив байтов
     */
    public static byte[] getBytes(int value_) {
        byte[] result = new byte[4];
        putBytes(value_, result, 0);
        return result;
    }

    /**
     * Конвертирует число в массив байтов LittleEndian
     * @param value_ число, которое нужно конвертировать в байты
     * @return результирующий массив байтов
     */
    public static byte[] getBytes(long value_) {
        byte[] result = new byte[8];
        putBytes(value_, result, 0);
        return result;
    }


    /**
     * Конвертирует число в массив байтов LittleEndian
     * @param value_ число, которое нужно конвертировать в байты
     * @return результирующий массив байтов
     */
    public static byte[] getBytes(double value_) {
        byte[] result = new byte[8];
        putBytes(value_, result, 0);
        return result;
    }

}
