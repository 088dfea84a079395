/*
 * Request result that carries one nullable Double after the fields of the base RequestResult. read
 * and write first call the base class and handle the value only when it returns true. The value
 * therefore sits in the same place, after the base fields, on both sides of the stream.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public class NDoubleRequestResult extends RequestResult {
    private Double _value;

    public NDoubleRequestResult() {
    }

    /**
     * The boolean from read is ignored, so if the base read returns false the value stays null.
     */
    public NDoubleRequestResult(DataReaderLevel level_)
            throws IOException {
        read(level_);
    }

    public NDoubleRequestResult(Double value_) {
        this._value = value_;
    }

    public Double getValue() {
        return _value;
    }

    @Override
    public boolean read(DataReaderLevel level_)
            throws IOException {
        if(super.read(level_))
        {
            // Read only after the base fields, mirroring the order used by write.
            this._value = level_.readNDouble();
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
            level_.putNDouble(_value);
            return true;
        }
        else
            return false;
    }
}
