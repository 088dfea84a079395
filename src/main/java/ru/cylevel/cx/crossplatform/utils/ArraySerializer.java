package ru.cylevel.cx.crossplatform.utils;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;

/**
 * Writes and reads arrays on the binary data levels. A typed array is written as a length and then
 * each element, or as only a null flag when the array is null; its reader takes a nullable length
 * and returns null for it. The Object-array methods pair each value with a field type code, with
 * an optional length prefix and optional presence flags, and their readers take the count from the
 * field type array.
 */
public class ArraySerializer {
    /**
     * Caps the first allocation when reading; larger arrays grow as elements arrive, so a big
     * length value alone allocates no big array before any element is read.
     */
    private static final int INITIAL_READ_CAPACITY = 16;

    private static void checkLength(int length_) throws IOException {
        // A negative count from the stream becomes an IOException before it is used as an array
        // size.
        if(length_ < 0)
            throw new IOException("Invalid array length: " + length_);
    }

    /**
     * Doubles the capacity while the remaining length exceeds it, else jumps to the final length,
     * so the last array is exactly length_ long. For 40: 16 becomes 32 since 24 exceeds 16, then
     * 40 since 8 does not exceed 32.
     */
    private static int grow(int capacity_, int length_) {
        return length_ - capacity_ > capacity_ ? capacity_ * 2 : length_;
    }

    public static boolean write(int [] values_, DataWriterLevel level_) throws IOException {
        // A null array writes only the null flag and returns false; an empty array writes a zero
        // length and returns true.
        if(values_ == null) {
            level_.putFlagNull();
            return false;
        }

        level_.putInt(values_.length);
        for (int i = 0; i < values_.length; i++) {
            level_.putInt(values_[i]);

        }

        return true;
    }

    public static boolean write(long [] values_, DataWriterLevel level_) throws IOException {
        if(values_ == null) {
            level_.putFlagNull();
            return false;
        }

        level_.putInt(values_.length);
        for (int i = 0; i < values_.length; i++) {
            level_.putLong(values_[i]);

        }

        return true;
    }

    public static boolean write(double [] values_, DataWriterLevel level_) throws IOException {
        if(values_ == null) {
            level_.putFlagNull();
            return false;
        }

        level_.putInt(values_.length);
        for (int i = 0; i < values_.length; i++) {
            level_.putDouble(values_[i]);

        }

        return true;
    }

    public static boolean write(BinarySerializable [] values_, DataWriterLevel level_) throws IOException {
        if(values_ == null) {
            level_.putFlagNull();
            return false;
        }

        level_.putInt(values_.length);
        for (int i = 0; i < values_.length; i++) {
            level_.putSerializable(values_[i]);

        }

        return true;
    }

    public static boolean write(String [] values_, DataWriterLevel level_) throws IOException {
        if(values_ == null) {
            level_.putFlagNull();
            return false;
        }

        level_.putInt(values_.length);
        for (int i = 0; i < values_.length; i++) {
            level_.putString(values_[i]);

        }

        return true;
    }

    public static String [] readString(DataReaderLevel level_) throws IOException {
        // A null length means a null array, kept apart from an empty one.
        Integer length = level_.readNInt();

        if(length == null)
            return null;

        int count = length.intValue();
        checkLength(count);

        // Count 0 skips the loop and returns an empty array; up to 16 elements need no growth.
        String [] result = new String[Math.min(count, INITIAL_READ_CAPACITY)];
        for (int i = 0; i < count; i++) {
            // When the index reaches capacity, the filled prefix is copied into a larger array
            // before the next element is stored.
            if(i == result.length) {
                String [] grown = new String[grow(result.length, count)];
                System.arraycopy(result, 0, grown, 0, i);
                result = grown;
            }
            result[i] = level_.readString();
        }

        return result;
    }

    public static long [] readLong(DataReaderLevel level_) throws IOException {
        Integer length = level_.readNInt();

        if(length == null)
            return null;

        int count = length.intValue();
        checkLength(count);

        long [] result = new long[Math.min(count, INITIAL_READ_CAPACITY)];
        for (int i = 0; i < count; i++) {
            if(i == result.length) {
                long [] grown = new long[grow(result.length, count)];
                System.arraycopy(result, 0, grown, 0, i);
                result = grown;
            }
            result[i] = level_.readLong();
        }

        return result;
    }

    public static int [] readInt(DataReaderLevel level_) throws IOException {
        Integer length = level_.readNInt();

        if(length == null)
            return null;

        int count = length.intValue();
        checkLength(count);

        int [] result = new int[Math.min(count, INITIAL_READ_CAPACITY)];
        for (int i = 0; i < count; i++) {
            if(i == result.length) {
                int [] grown = new int[grow(result.length, count)];
                System.arraycopy(result, 0, grown, 0, i);
                result = grown;
            }
            result[i] = level_.readInt();
        }

        return result;
    }

    public static double [] readDouble(DataReaderLevel level_) throws IOException {
        Integer length = level_.readNInt();

        if(length == null)
            return null;

        int count = length.intValue();
        checkLength(count);

        double [] result = new double[Math.min(count, INITIAL_READ_CAPACITY)];
        for (int i = 0; i < count; i++) {
            if(i == result.length) {
                double [] grown = new double[grow(result.length, count)];
                System.arraycopy(result, 0, grown, 0, i);
                result = grown;
            }
            result[i] = level_.readDouble();
        }

        return result;
    }

    /**
     * Переданые массивы обязательная ненулевые
     * length(values_) == length(fieldTypes_)
     */
    public static boolean write(Object [] values_, int [] fieldTypes_, DataWriterLevel level_, boolean writeSize_) throws IOException {
        // Values are written with the type code at the same index; a shorter fieldTypes_ raises
        // ArrayIndexOutOfBoundsException.
        if(values_ == null)
            throw new CxNullArgumentException("values_");
        if(fieldTypes_ == null)
            throw new CxNullArgumentException("fieldTypes_");

        // Without the count, the data matches read(level_, fieldTypes_), which takes the count
        // from the field types.
        if(writeSize_)
            level_.putInt(values_.length);

        for (int i = 0; i < values_.length; i++) {
            level_.putValue(values_[i], fieldTypes_[i]);
        }

        return true;
    }

    /**
     * Переданые массивы обязательная ненулевые
     * length(values_) == length(fieldTypes_)
     */
    public static boolean writeFlagsAndValues(DataWriterLevel level_, int [] fieldTypes_, Object [] values_, boolean [] hasValue_, boolean writeSize_) throws IOException {
        if(values_ == null)
            throw new CxNullArgumentException("values_");
        if(fieldTypes_ == null)
            throw new CxNullArgumentException("fieldTypes_");
        if(hasValue_ == null)
            throw new CxNullArgumentException("hasValue_");

        if(writeSize_)
            level_.putInt(values_.length);

        // Each field gets a bool flag and its value follows only when the flag is true, so a
        // reader must read the flag first.
        for (int i = 0; i < values_.length; i++) {
            boolean hasValue = hasValue_[i];
            level_.putBool(hasValue);
            if(hasValue) {
                level_.putValue(values_[i], fieldTypes_[i]);
            }
        }

        return true;
    }

    /**
     * Переданый массивы обязательная ненулевые
     */
    public static Object [] read(DataReaderLevel level_, int [] fieldTypes_) throws IOException {
        // Reads exactly fieldTypes_.length values with no length prefix; an empty type array reads
        // nothing.
        if(fieldTypes_ == null)
            throw new CxNullArgumentException("fieldTypes_");

        int count = fieldTypes_.length;
        Object [] result = new Object[count];

        for (int i = 0; i < count; i++) {
            result[i] = level_.readValue(fieldTypes_[i]);
        }

        return result;
    }

    /**
     * resultHasValues_ и resultValues_ массивы обязательно одинакового размера
     */
    public static int readFlagsAndValues(DataReaderLevel level_, int [] fieldTypes_, boolean [] resultHasValues_, Object [] resultValues_) throws IOException {
        if(fieldTypes_ == null)
            throw new CxNullArgumentException("fieldTypes_");

        int count = 0;

        // The field count comes from resultHasValues_; resultValues_ and fieldTypes_ must be at
        // least as long. Entries whose flag is false are not cleared and keep whatever the caller
        // put there.
        for (int i = 0; i < resultHasValues_.length; i++) {
            boolean hasValue = level_.readBool();
            if(hasValue) {
                count++;
                resultHasValues_[i] = hasValue;
                resultValues_[i] = level_.readValue(fieldTypes_[i]);
            }
        }

        // Number of fields present: flags true, false, true give 2.
        return count;
    }

}
