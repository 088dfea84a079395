/*
 * Carries a callback request from client to server as two string arrays and an opaque byte block.
 * They are written and read in one fixed order, so both sides must keep that order.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

/**
 * Структура данных, описывающая запрос на выполнение обратного вызова.
 */
public class CallbackRequestData implements BinarySerializable
{
    public CallbackRequestData()
    {
    }

    /**
     * Кейсы представлений, которые более не используются на клиенте.
     */
    public String[] closedViews;
    /**
     * Кейсы представлений, которые используются на клиенте.
     */
    public String[] activeViews;
    /**
     * Данные пользователя, которые можно передать на сторону сервера при запросе.
     */
    public byte[] extraData;

    /**
     * Writes closedViews, then activeViews, then extraData with a size prefix, and always reports
     * true. read must consume the fields in this same order.
     */
    public boolean write(DataWriterLevel level_) throws IOException
    {
        ArraySerializer.write(closedViews, level_);
        ArraySerializer.write(activeViews, level_);
        level_.putWithSize(extraData);
        return true;
    }

    /**
     * Creates an empty instance and fills it from the level, so callers get a fully read object in
     * one call.
     */
    public static CallbackRequestData readCallbackRequestData(DataReaderLevel level_) throws IOException
    {
        CallbackRequestData result = new CallbackRequestData();
        result.read(level_);
        return result;
    }

    protected void read(DataReaderLevel level_) throws IOException
    {
        closedViews = ArraySerializer.readString(level_);
        activeViews = ArraySerializer.readString(level_);
        extraData = level_.readByteArray();
    }
}
