/*
 * Forms the common head of every server reply: an int result code and an error string, written and
 * read in that order. Both write and read return isSuccess(), which subclasses override with their
 * own success code. A subclass therefore calls super first and adds its payload only when that
 * returns true.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Структура данных, описывающая результат запроса с удаленного устройства.
 * Результат запроса может быть успешным или иметь ошибку выполнения.
 * <p/>
 */
public class RequestResult implements BinarySerializable, BinaryDeserializable
{
    /**
     * Запрос выполнен успешно
     */
    public static final int OK = 0;
    /**
     * внутренняя ошибка
     */
    public static final int INTERNAL_ERROR = -1;

    /**
     * Код результата запроса к серверу
     */
    public int resultCode = OK;

    /**
     * Текст ошибки в случае неудачи запроса
     */
    public String errorMessage = null;

    /**
     * Starts as success with no message.
     */
    public RequestResult()
    {
        resultCode = OK;
    }

    /**
     * Marks a failure raised on this side with code -1 and the given text.
     */
    public RequestResult(String errorMessage_)
    {
        resultCode = INTERNAL_ERROR;
        errorMessage = errorMessage_;
    }

    /**
     * Fills the object from the level and discards the success result that read returns.
     */
    public RequestResult(DataReaderLevel level_) throws IOException
    {
        read(level_);
    }

    public boolean isSuccess()
    {
        return resultCode == OK;
    }

    public boolean write(DataWriterLevel level_) throws IOException
    {
        level_.putInt(resultCode);
        level_.putString(errorMessage);
        return isSuccess();
    }

    public boolean read(DataReaderLevel level_) throws IOException
    {
        resultCode = level_.readInt();
        errorMessage = level_.readString();
        return isSuccess();
    }

    public String toString()
    {
        return "RequestResult{" + getPropertiesText() + '}';
    }

    protected String getPropertiesText()
    {
        return "resultCode=" + resultCode +
            ", errorMessage=" + errorMessage;
    }
}
