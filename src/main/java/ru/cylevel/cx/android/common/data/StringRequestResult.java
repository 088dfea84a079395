/*
 * Request result that carries one nullable String after the fields of the base RequestResult. read
 * and write call the base class first and handle the string only when it returns true. This keeps
 * the string at the same stream position when writing and when reading.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public class StringRequestResult extends RequestResult {
    private String _value;

    public StringRequestResult() {
    }

    /**
     * The result of read is not checked, so a false base read leaves the value null.
     */
    public StringRequestResult(DataReaderLevel level_)
            throws IOException {
        read(level_);
    }

    public StringRequestResult(String value_) {
        this._value = value_;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public boolean read(DataReaderLevel level_)
            throws IOException {
        if(super.read(level_))
        {
            this._value = level_.readString();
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
            // Follows the base fields, in the same order that read expects.
            level_.putString(_value);
            return true;
        }
        else
            return false;
    }
}
