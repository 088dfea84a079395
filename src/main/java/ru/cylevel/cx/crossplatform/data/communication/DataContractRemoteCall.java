/*
 * Extends a remote call with a DataContractBinary that is sent in the web-server parameters block
 * and then applied on the client. The contract's client-side part runs when the server answers
 * successfully. It also runs after a connection error when offline use is allowed, in which case
 * the call reports success without a server result.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataContractBinary;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.exception.CxException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;

/**
 * Базовый класс для удаленного вызов, требующего бинарного DataContract.
 */
public abstract class DataContractRemoteCall extends SimpleRemoteCall
{
    private DataContractBinary _contract;
    private boolean _allowOfflineContract;

    public DataContractRemoteCall(String methodName_, UUID id_,
        BinarySerializable parameters_, DataContractBinary contract_,
        boolean allowOfflineContract_)
    {
        super(methodName_, id_, parameters_);
        // A null contract is rejected at construction, so the write and perform steps always have
        // a contract to use.
        if (contract_ == null)
            throw new CxNullArgumentException("contract_");
        _contract = contract_;
        _allowOfflineContract = allowOfflineContract_;
    }

    protected void writeWEBServerParameters(DataWriterLevel innerLevel_) throws IOException
    {
        _contract.write(innerLevel_);
    }

    public void processError(String errorMessage_, boolean isConnectionError_)
    {
        // On the offline path the contract runs locally, and onSuccess gets a null result with
        // isServerResult false. All other errors go to the normal error handling.
        if (isConnectionError_ && _allowOfflineContract)
        {
            doPerformContract();
            onSuccess(null, false);
        }
        else
            super.processError(errorMessage_, isConnectionError_);
    }

    public void processSuccess(RequestResult result_)
    {
        // The contract runs before the success handlers, so they see its effects. If it throws,
        // the wrapped CxException propagates and onSuccess is not called.
        doPerformContract();
        super.processSuccess(result_);
    }

    protected void doPerformContract() throws CxException
    {
        try
        {
            _contract.performClientSide();
        }
        catch (Exception e)
        {
            throw new CxException(e,
                "Error while processing DataContract. Remote call ID: " + getID());
        }
    }
}
