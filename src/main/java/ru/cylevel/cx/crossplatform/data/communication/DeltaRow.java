/*
 * Describes one changed row as a kind byte followed by its key values, which are longs. write
 * emits the kind byte for the first flag set, in the order insert, update, delete, and then the
 * keys. read takes the byte and the keys back, requires a non-empty key array, and sets the
 * matching flag. Codes 1, 2 and 3 stand for insert, update and delete.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.CxArrays;

/**
 * Структура данных, описывающая изменение строки/записи на сервере.
 */
public class DeltaRow implements BinarySerializable
{

    /**
     * Значения ключей строки/записи
     */
    public long[] keyValues;
    /**
     * Вставленная строка/запись
     */
    public boolean isInsert = false;
    /**
     * Обновленная строка/запись
     */
    public boolean isUpdate = false;
    /**
     * Удаленная строка/запись
     */
    public boolean isDelete = false;

    public static final int UPDATE_KIND_INSERT = 1;
    public static final int UPDATE_KIND_UPDATE = 2;
    public static final int UPDATE_KIND_DELETE = 3;

    /**
     * The flags are checked in a fixed order, so an object with several flags set is written as
     * the first one. For example, insert and delete both true writes code 1. With no flag set it
     * throws.
     */
    public boolean write(DataWriterLevel level_) throws IOException
    {
        if (isInsert)
        {
            level_.putByte(UPDATE_KIND_INSERT);
            putKey(level_);
            putInsert(level_);
        }
        else if (isUpdate)
        {
            level_.putByte(UPDATE_KIND_UPDATE);
            putKey(level_);
            putUpdate(level_);
        }
        else if (isDelete)
        {
            level_.putByte(UPDATE_KIND_DELETE);
            putKey(level_);
        }
        else
            throw new CxInvalidOperationException("DeltaRow.write: update kind is not specified");
        return true;
    }

    /**
     * Key values must be present and non-empty. A null array and a zero-length array fail with
     * different messages.
     */
    protected void checkKeyValues() throws CxInvalidOperationException
    {
        if (keyValues == null)
            throw new CxInvalidOperationException("DeltaRow.read: Key values are not specified");
        if (keyValues.length == 0)
            throw new CxInvalidOperationException("DeltaRow.read: Empty key values array");
    }

    protected void putInsert(DataWriterLevel level_) throws IOException
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    protected void putUpdate(DataWriterLevel level_) throws IOException
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Applies the same rule as checkKeyValues before writing, so an empty key never reaches the
     * stream.
     */
    private void putKey(DataWriterLevel level_) throws CxInvalidOperationException, IOException
    {
        if (keyValues == null || keyValues.length == 0)
            throw new CxInvalidOperationException("Key values are not specified for the " + this);
        ArraySerializer.write(keyValues, level_);
    }

    /**
     * The kind byte is read first but checked only after the keys are read and validated. An
     * unknown code is therefore reported after the key array has been consumed.
     */
    public void read(DataReaderLevel level_) throws IOException
    {
        byte type = level_.readSByte();
        keyValues = ArraySerializer.readLong(level_);
        checkKeyValues();
        switch (type)
        {
            case UPDATE_KIND_INSERT:
                // Only the flag for the kind just read is set here. The other flags keep whatever
                // value the object already held.
                isInsert = true;
                break;
            case UPDATE_KIND_UPDATE:
                isUpdate = true;
                break;
            case UPDATE_KIND_DELETE:
                isDelete = true;
                break;
            default:
                throw new CxInvalidOperationException("Invalid DeltaRow type: " + type);
        }
    }

    public String toString()
    {
        return "DeltaRow{" + "kind=" + getKindAsStr() +
            ", keyValues=" + CxArrays.toString(keyValues) + '}';
    }

    /**
     * Uses the same order as write, so the reported kind matches the code write would emit. With
     * no flag set it returns Unknown.
     */
    protected String getKindAsStr()
    {
        return isInsert ? "Insert" : isUpdate ? "Update" : isDelete ? "Delete" : "Unknown";
    }
}
