package ru.cylevel.cx.android.common.ui;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * Result of an asynchronous service call: either the reply values with their formatter spec, or an
 * error message.
 */
public interface ServiceAsyncCallCB {
    void onSuccess(ParamValue[] params, byte[] formatterSpec);

    void onError(String errorMessage);
}
