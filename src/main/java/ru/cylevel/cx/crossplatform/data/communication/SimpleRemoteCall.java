/*
 * Base for a remote call with a method name, an id and serializable parameters. write emits two
 * nested levels in order: first the web-server parameters, empty here, then the parameters object.
 * Subclasses fill the first level by overriding writeWEBServerParameters. Results reach
 * processSuccess or processError, which forward to the abstract onSuccess and onError, and
 * readResult lets each call parse its own reply type.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Базовый класс для удаленного вызов.
 * <p/>
 */
public abstract class SimpleRemoteCall implements RemoteCall
{
    private String _methodName;
    private UUID _id;
    private BinarySerializable _parameters;

    public SimpleRemoteCall(String methodName_, BinarySerializable parameters_)
    {
        // Without an explicit id a random UUID is used, so two calls built this way get different
        // ids.
        this(methodName_, UUID.randomUUID(), parameters_);
    }

    public SimpleRemoteCall(String methodName_, UUID id_, BinarySerializable parameters_)
    {
        _methodName = methodName_;
        _id = id_;
        _parameters = parameters_;
    }

    public String getMethodName()
    {
        return _methodName;
    }

    public UUID getID()
    {
        return _id;
    }

    public BinarySerializable getParameters()
    {
        return _parameters;
    }

    public boolean write(DataWriterLevel level_) throws IOException
    {
        // The web-server block is always written first, even when empty, so the parameters block
        // is always the second nested level. Each level is released right after it is filled,
        // before the next one is taken.
        DataWriterLevel webParametersLevel = level_.getWriter().get();
        writeWEBServerParameters(webParametersLevel);
        webParametersLevel.release();
        DataWriterLevel parametersLevel = level_.getWriter().get();
        writeParameters(parametersLevel);
        parametersLevel.release();
        return true;
    }

    protected void writeParameters(DataWriterLevel innerLevel_) throws IOException
    {
        _parameters.write(innerLevel_);
    }

    protected void writeWEBServerParameters(DataWriterLevel innerLevel_) throws IOException
    {
    }

    public void processSuccess(RequestResult result_)
    {
        // Results arriving here come from the server, so isServerResult is true. The offline path
        // in DataContractRemoteCall passes false instead.
        onSuccess(result_, true);
    }

    public void processError(String errorMessage_, boolean isConnectionError_)
    {
        onError(errorMessage_, isConnectionError_);
    }

    protected abstract void onError(String errorMessage_, boolean isConnectionError_);

    protected abstract void onSuccess(RequestResult result_, boolean isServerResult_);

    public abstract RequestResult readResult(DataReaderLevel level_) throws IOException;
}
