/*
 * Writes a Vector to a binary writer level as either a null flag or an element count followed by
 * the elements, and reads such a vector back from a reader level. The typed helpers pass a fixed
 * type code from CommonTypeCodes to the generic write and read, so data must be read with the same
 * code it was written with. An empty vector is written as count 0 and reads back as an empty
 * vector, not null.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class VectorSerializer {

    /**
     * Each element writes itself through its own write method, so no type code is stored; every
     * element must implement BinarySerializable or the cast throws ClassCastException, and a null
     * element throws NullPointerException.
     */
    static public void writeSerializable(Vector items_, DataWriterLevel level_) throws java.io.IOException {
        if (items_ == null)
            level_.putFlagNull();
        else {
            int c = items_.size();
            level_.putInt(c);

            for (int i = 0; i < c; i++) {
                BinarySerializable obj = (BinarySerializable) items_.elementAt(i);
                obj.write(level_);
            }
        }
    }

    /**
     * Every element is written with the one given type code, after the count, in vector order.
     */
    static public void write(Vector items_, int typeCode_, DataWriterLevel level_) throws java.io.IOException {
        if (items_ == null)
            level_.putFlagNull();
        else {
            int c = items_.size();
            level_.putInt(c);

            for (int i = 0; i < c; i++) {
                level_.putValue(items_.elementAt(i), typeCode_);
            }
        }
    }

    /**
     * Reads the count first, then exactly that many values with the given type code, so the code
     * must match the one used by write.
     */
    static public Vector read(int typeCode_, DataReaderLevel level_) throws java.io.IOException {
        Integer nc = level_.readNInt();

        Vector rc;

        // A null count means a null vector was written, so null is returned rather than an empty
        // vector.
        if (nc == null)
            rc = null;
        else {
            rc = new Vector();

            int c = nc;

            for (int i = 0; i < c; i++) {
                rc.addElement(level_.readValue(typeCode_));
            }
        }

        return rc;
    }

    /**
     * Each write helper uses the same type code as its read helper, so change them
     * in pairs.
     */
    static public void writeLong(Vector items_, DataWriterLevel level_) throws java.io.IOException {
        write(items_, CommonTypeCodes.CT_NLong, level_);
    }

    static public void writeInt(Vector items_, DataWriterLevel level_) throws java.io.IOException {
        write(items_, CommonTypeCodes.CT_NInt, level_);
    }

    static public void writeString(Vector items_, DataWriterLevel level_) throws java.io.IOException {
        write(items_, CommonTypeCodes.CT_String, level_);
    }

    static public Vector readLong(DataReaderLevel level_) throws java.io.IOException {
        return read(CommonTypeCodes.CT_NLong, level_);
    }

    static public Vector readInt(DataReaderLevel level_) throws java.io.IOException {
        return read(CommonTypeCodes.CT_NInt, level_);
    }

    static public Vector readString(DataReaderLevel level_) throws java.io.IOException {
        return read(CommonTypeCodes.CT_String, level_);
    }

}
