/*
 * Receives the outcome of a data action: onSuccess with the result, or onError with a
 * connection-error flag and a message.
 */
package ru.cylevel.cx.android.common.data;

public interface DataActionCallback<TResult> {
	void onSuccess(TResult result_);
	void onError(boolean isConnectionError_,String message_);
}
