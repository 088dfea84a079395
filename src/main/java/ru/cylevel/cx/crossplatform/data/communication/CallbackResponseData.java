/*
 * Holds the server's answer to a callback request: the result code and message from RequestResult,
 * followed by a counted list of view deltas, each in its own nested reader or writer level.
 * Reading goes through the static read, which takes a level from a DataReader, fills a new
 * instance bound to a DataProxyRepository, and always resets the reader afterwards. Each delta is
 * read in two steps, its options and then its rows. A failure in either step is wrapped in
 * CxException with a message naming that step.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataProxyRepository;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataViewDelta;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.exception.CxException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.utils.CxArrays;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Структура данных, описывающая ответ сервера для запросе выполнения обратного вызова.
 */
public class CallbackResponseData extends RequestResult
{
    /**
     * Success here is code 10, not RequestResult.OK (0). A response built with the owner
     * constructor starts at 0, so it counts as failed until a code is read.
     */
    public static int RR_SUCCESS = 10;
    public static int RR_ERROR = 20;
    /**
     * Набор изменений, которые нужно внести в представления.
     */
    public DataViewDelta[] changes;

    protected DataProxyRepository _owner;

    public CallbackResponseData(boolean isSuccessfull_)
    {
        resultCode = isSuccessfull_ ? RR_SUCCESS : RR_ERROR;
    }

    public CallbackResponseData(DataProxyRepository owner_)
    {
        _owner = owner_;
    }

    public String toString()
    {
        return "RequestCBResult{" + "changes=" + CxArrays.toString(changes) +
            ", " + super.getPropertiesText() + '}';
    }

    /**
     * RequestResult.read and write return isSuccess(), so this override decides whether the delta
     * list is read or written at all. Any code other than 10 stops after the code and message.
     */
    @Override
    public boolean isSuccess()
    {
        return resultCode == RR_SUCCESS;
    }

    public static CallbackResponseData read(DataProxyRepository owner_, DataReader reader_)
        throws IOException
    {
        DataReaderLevel level = reader_.get();
        CallbackResponseData result = new CallbackResponseData(owner_);
        try
        {
            result.read(level);
        }
        finally
        {
            // The reset runs in finally, so the reader is reset even when parsing throws.
            reader_.reset();
        }
        return result;
    }

    public boolean read(DataReaderLevel level_) throws IOException
    {
        if (super.read(level_))
        {
            // A null count means a null changes array, matching putFlagNull in write. A count of
            // zero gives an empty array.
            Integer nCount = level_.readNInt();
            if (nCount == null)
                changes = null;
            else
            {
                int count = nCount.intValue();
                changes = new DataViewDelta[count];
                for (int i = 0; i < count; i++)
                {
                    // Each delta has its own nested level. When none is returned, that slot stays
                    // null and reading moves on to the next delta.
                    DataReaderLevel innerLevel = level_.getReader().get();
                    if (innerLevel != null)
                    {
                        // The delta gets the owner passed to the constructor. A response made with
                        // the boolean constructor therefore gives its deltas a null owner.
                        DataViewDelta delta = new DataViewDelta(_owner);
                        changes[i] = delta;
                        try
                        {
                            delta.read(innerLevel);
                        }
                        catch (Exception exception)
                        {
                            throw new CxException(exception,
                                "Error while reading options of DataViewDelta");
                        }
                        try
                        {
                            if (DataUtils.isMicroEdition())
                                readRowsInternal(delta, innerLevel);
                            else
                                readRowsInternal(delta, innerLevel);
                        }
                        catch (Exception exception)
                        {
                            throw new CxException(exception,
                                "Error while reading rows of a DataViewDelta. View: " + delta.viewID);
                        }
                    }
                    else
                        InternalLog.log("Inner DataReaderLevel for DataViewDelta is empty");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Logs the view and row count before and after reading the rows, then releases the nested
     * level once readRows returns normally.
     */
    protected void readRowsInternal(DataViewDelta delta, DataReaderLevel innerLevel)
        throws IOException, CxInvalidArgumentException
    {
        InternalLog.log("DataViewDelta start processing (DataProxy:", delta.viewID, " RowsCount:", String.valueOf(delta.count), ")");
        delta.readRows(innerLevel);
        InternalLog.debug("DataViewDelta processed (DataProxy:", delta.viewID, " RowsCount:", String.valueOf(delta.count), ")");
        innerLevel.release();
    }

    public boolean write(DataWriterLevel level_) throws IOException
    {
        if (super.write(level_))
        {
            if (changes == null)
                level_.putFlagNull();
            else
            {
                // Writes the count as a plain int, then each delta in a fresh nested writer level
                // released in finally. This gives read one inner level per delta.
                level_.putInt(changes.length);
                for (int i = 0; i < changes.length; i++)
                {
                    DataWriterLevel level = level_.getWriter().get();
                    try
                    {
                        changes[i].write(level);
                    }
                    finally
                    {
                        level.release();
                    }
                }
            }
            return true;
        }
        return false;
    }
}
