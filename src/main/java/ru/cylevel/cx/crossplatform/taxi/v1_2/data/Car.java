/*
 * Adds four fields to the earlier Car record and appends them after the parent's serialized
 * fields, in one fixed order shared by read and write; the text dump lists them after the parent's
 * properties.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_2.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class Car extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.Car {

    public Car() {
    }

    public Car(UUID id_) {
        super(id_);
    }

    /**
     * ИД группы водителей по умолчанию
     */
    public Long   DefaultGroupID;
    /**
     * Номер парка
     */
    public Integer DefaultParkNumber;
    /**
     * Nullable Integer, carried with putNInt and readNInt, so null survives the round trip.
     */
    public Integer DefaultOrderCount;
    /**
     * Sent as an int through putBoolAsInt and read back with readBoolFromNInt, not as a plain
     * bool.
     */
    public boolean IsReadyForAutoAssignment;

    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        // The new fields are read only when the parent read succeeds; otherwise false is returned
        // and they keep their previous values.
        if(super.read(level_)) {
            DefaultGroupID = level_.readNLong();
            DefaultParkNumber = level_.readNInt();
            DefaultOrderCount = level_.readNInt();
            IsReadyForAutoAssignment = level_.readBoolFromNInt();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        if(super.write(level_)) {
            // The order must match read exactly: group ID, park number, order count, flag;
            // swapping two lines shifts every later value.
            level_.putNLong(DefaultGroupID);
            level_.putNInt(DefaultParkNumber);
            level_.putNInt(DefaultOrderCount);
            level_.putBoolAsInt(IsReadyForAutoAssignment);
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected void appendPropertiesText(StringBuffer buf_) {
        super.appendPropertiesText(buf_);
        buf_.append(", DefaultGroupID=").append(DefaultGroupID);
        buf_.append(", DefaultParkNumber=").append(DefaultParkNumber);
        buf_.append(", DefaultOrderCount=").append(DefaultOrderCount);
        buf_.append(", IsReadyForAutoAssignment=").append(IsReadyForAutoAssignment);
    }
}
