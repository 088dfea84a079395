/*
 * Contract for a server call object: it names the remote method, has a UUID identity, decodes its
 * own reply through readResult, then receives either that result or an error message flagged as a
 * connection failure or not.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

/**
 * Удаленный вызов метода сервера: пишет свои параметры, читает свой результат и получает
 * уведомление об успехе или ошибке.
 */
public interface RemoteCall extends BinarySerializable
{
    String getMethodName();

    UUID getID();

    RequestResult readResult(DataReaderLevel level_) throws IOException;

    void processSuccess(RequestResult result_);

    void processError(String errorMessage_, boolean isConnectionError_);
}
