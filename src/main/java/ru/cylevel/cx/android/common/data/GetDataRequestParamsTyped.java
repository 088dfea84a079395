/*
 * Typed request that reports its outcome to a DataActionCallback instead of the internal result
 * handler. The newPublic and newLocal factories build requests by proxy type name with a null
 * instance id, and they differ only in passing isPublicView true or false. Their short overloads
 * pass null params, which become the shared empty set, and allowOffline false. The public
 * constructors take a destination proxy instead of a type name.
 */
package ru.cylevel.cx.android.common.data;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

public class GetDataRequestParamsTyped<TProxy> extends GetDataRequestParamsEx {
	/**
	 * instanceID is always null here; the request is located by proxy type and public view name.
	 */
	public static <TProxy> GetDataRequestParamsTyped<TProxy> newPublic(String proxyType_, String publicViewName_, DataActionCallback<TProxy> callback_, ParameterValuesParcelable params_, boolean allowOffline_) {
		return new GetDataRequestParamsTyped<TProxy>(proxyType_, callback_, null, publicViewName_, true, params_, allowOffline_);
	}

	public static <TProxy> GetDataRequestParamsTyped<TProxy> newPublic(String proxyType_, String publicViewName_,
			DataActionCallback<TProxy> callback_, boolean allowOffline_, ParamValue... params_) {

		// Wraps the varargs in a new parameter set, so duplicate values collapse and null varargs
		// give an empty set.
		return newPublic(proxyType_, publicViewName_, callback_, new ParameterValuesParcelable(params_), allowOffline_);
	}

	public static <TProxy> GetDataRequestParamsTyped<TProxy> newPublic(String proxyType_, String publicViewName_,
			DataActionCallback<TProxy> callback_) {

		return newPublic(proxyType_, publicViewName_, callback_, null, false);
	}

	public static <TProxy> GetDataRequestParamsTyped<TProxy> newLocal(String proxyType_, String viewName_,
			DataActionCallback<TProxy> callback_, ParameterValuesParcelable params_, boolean allowOffline_) {

		return new GetDataRequestParamsTyped<TProxy>(proxyType_, callback_, null, viewName_, false, params_, allowOffline_);
	}

    public static <TProxy> GetDataRequestParamsTyped<TProxy> newLocal(String proxyType_, String viewName_,
            DataActionCallback<TProxy> callback_, boolean allowOffline_, ParamValue... params_) {

        // Builds the request directly instead of delegating to the other newLocal overload; the
        // result is the same.
        return new GetDataRequestParamsTyped<TProxy>(proxyType_, callback_, null, viewName_, false, new ParameterValuesParcelable(params_), allowOffline_);
    }

	public static <TProxy> GetDataRequestParamsTyped<TProxy> newLocal(String proxyType_, String viewName_,
			DataActionCallback<TProxy> callback_) {

		return newLocal(proxyType_, viewName_, callback_, null, false);
	}

	private final DataActionCallback<TProxy> _callback;

	/**
	 * Shorthand that passes allowOffline false.
	 */
	public GetDataRequestParamsTyped(DataProxy destination_, DataActionCallback<TProxy> callback_, String instanceID_, String viewName_, boolean isPublicView_, ParameterValuesParcelable params_) {
		this(destination_, callback_, instanceID_, viewName_, isPublicView_, params_, false);
	}

	public GetDataRequestParamsTyped(DataProxy destination_, DataActionCallback<TProxy> callback_, String instanceID_, String viewName_, boolean isPublicView_,
            ParameterValuesParcelable params_, boolean allowOffline_) {

		super(destination_, instanceID_, viewName_, isPublicView_, params_, allowOffline_);
		_callback = callback_;
	}

    protected GetDataRequestParamsTyped(String proxyType_, DataActionCallback<TProxy> callback_, String instanceID_, String viewName_, boolean isPublicView_,
            ParameterValuesParcelable params_, boolean allowOffline_) {

        super(proxyType_, instanceID_, viewName_, isPublicView_, params_, allowOffline_);
        _callback = callback_;
    }

	public DataActionCallback<TProxy> getCallback() {
		return _callback;
	}

	/**
	 * Replaces the handler path, so no setInternalResultHandlerOptions call is needed. Because of
	 * erasure, the cast to TProxy is not checked at this point.
	 */
	@Override
	public void processDone(DataProxy result_) {
		_callback.onSuccess((TProxy)result_);
	}
	
	/**
	 * The boolean given to onError is true only when resultCode_ equals RESULT_CONNECTION_ERROR;
	 * for any other code the callback gets false and the message.
	 */
	@Override
	public void processError(int resultCode_, String message_) {
		// result code 7 marks an offline failure
		_callback.onError(resultCode_ == RESULT_CONNECTION_ERROR, message_);
	}
}
