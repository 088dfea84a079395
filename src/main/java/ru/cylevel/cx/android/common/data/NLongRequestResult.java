/*
 * Request result that carries one nullable Long after the fields of the base RequestResult.
 * Serialization calls the base class first and reads or writes the value only when that call
 * returns true. On false, the value is left untouched and false is passed on to the caller.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public class NLongRequestResult extends RequestResult {
    private Long _value;

    public NLongRequestResult() {
    }

    /**
     * Ignores the boolean returned by read; a false base read leaves _value null.
     */
    public NLongRequestResult(DataReaderLevel level_)
            throws IOException {
        read(level_);
    }

    public NLongRequestResult(Long value_) {
        this._value = value_;
    }

    public Long getValue() {
        return _value;
    }

    @Override
    public boolean read(DataReaderLevel level_)
            throws IOException {
        if(super.read(level_))
        {
            this._value = level_.readNLong();
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean write(DataWriterLevel level_)
            throws IOException {
        if(super.write(level_))
        {
            // Written after the base fields so that read finds it at the same position.
            level_.putNLong(_value);
            return true;
        }
        else
            return false;
    }
}
