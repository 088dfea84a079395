package ru.cylevel.cx.android.common.ui;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * Result of an asynchronous service call: either the reply values with their result data, or an
 * error message.
 */
public interface ServiceAsyncCallCB {
    void onSuccess(ParamValue[] params, byte[] resultData);

    void onError(String errorMessage);
}
