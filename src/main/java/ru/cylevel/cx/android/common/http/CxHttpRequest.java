/*
 * Contract between a request and the code that runs it: the request supplies URL, user agent,
 * timeouts, attempt limits and the parameter body, and turns each outcome, whether a success
 * stream, an error response code, a connect or read timeout, or a failure at some stage, into a
 * TResult.
 */
package ru.cylevel.cx.android.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CxHttpRequest<TResult>
{

	/**
	 * Codes for request stages, from getting the URL to reading the result; the base class logs
	 * the status_ given to handleConnectionError as the request step.
	 */
	public static final int CS_UNDEFINED = 0;
	public static final int CS_GET_URL = 1;
	public static final int CS_GET_CONNECTION = 2;
	public static final int CS_SET_OPTIONS = 3;
	public static final int CS_WRITE_PARAMETERS = 4;
	public static final int CS_CONNECT = 5;
	public static final int CS_GET_RESPONSE_CODE = 6;
	public static final int CS_GET_INPUT_STREAM = 7;
	public static final int CS_READ_RESULT = 8;

	public int getAttemptsCount();

	public int getMaxAttemptsDuration();

	public String getUrl();

	public String getUserAgent();

	public int getConnectTimeout();

	public int getRequestTimeout();

	public boolean hasParametersData();

	public boolean hasResultData();

	public CxConnection getContext();

	public void writeParamsData(OutputStream outputStream_)
		throws IOException;

	public TResult handleConnectionError(int status_, Throwable e_);

	public TResult handleErrorResponse(int responseCode_);

	public TResult handleConnectionTimeout(Throwable e_);

	public TResult handleReadTimeout(Throwable e_);

	public TResult handleSuccess(InputStream inputStream_, int contentLength_);

}
