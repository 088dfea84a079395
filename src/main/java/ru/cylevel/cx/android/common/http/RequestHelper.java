/*
 * Sends a POST described by a CxHttpRequest over HttpURLConnection and wraps every outcome in a
 * CxRequestResult holding a result code, the request's handler output, the HTTP status and any
 * exception. processPost checks the URL, serializes the parameters once into a byte array, then
 * calls processPostInternal in a loop until a result is not repeatable, the attempts run out or
 * the request's maximum duration passes. Repeating is off until setCanRepqatRequest turns on a
 * static flag shared by all callers. Each attempt opens, configures and connects a fresh
 * connection, writes the buffer, reads the status, hands a 200 to handleStatusOK and then
 * disconnects. Failures at each stage are reported to the request's handle callbacks with a CS_
 * stage constant.
 */
package ru.cylevel.cx.android.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.DeveloperUtils;
import ru.cylevel.cx.crossplatform.utils.ProfilerItem;

public class RequestHelper
{
    private static final String PREFIX_HTTPS = "https://";
    private static final String PREFIX_HTTP = "http://";
    
    /**
     * Converts the nanoTime difference in isExpired to milliseconds, e.g. 2,500,000,000 ns /
     * 1,000,000 = 2500 ms.
     */
    public static final long NANO_TO_MSEC_COEF = 1000000L;

    /**
     * Static and shared by every request in the process; while false, each request gets exactly
     * one attempt whatever its own attempts count says.
     */
    private static boolean _canRepeatRequest = false;

    public static void setCanRepqatRequest(boolean value_)
    {
        _canRepeatRequest = value_;
        CxLog.w("RequestHelper CanRepqatRequest:" + value_);
    }

    /**
     * Never throws: anything escaping the steps below, including errors from the request's
     * callbacks, ends in the outer catch as RR_INTERNAL_ERROR with null content and status -1.
     */
    public static <TContent> CxRequestResult<TContent> processPost(
        final Context context_, final CxHttpRequest<TContent> request_)
    {
        try
        {
            // With the flag on and getAttemptsCount() returning 3, up to three processPostInternal
            // calls are made; with the flag off the count is forced to 1.
            int attemptsCount = _canRepeatRequest ? request_.getAttemptsCount() : 1;
            int attempts = attemptsCount;
            boolean isMultyRequestAttept = attempts > 1;
            URL url = null;
            String strURL = request_.getUrl();

            if (isMultyRequestAttept)
            {
                // unique id so that repeated requests are not served from any cache
                strURL += (strURL.contains("?") ? "&id=" : "?id=")
                    + UUID.randomUUID().toString().replaceAll("-", "");

                try
                {
                    url = new URL(strURL);
                }
                catch (MalformedURLException e)
                {
                    CxLog.w(e, "Error while processing request. Invalid URL: "
                            + strURL);
                    return new CxRequestResult<TContent>(
                        CxRequestResult.RR_INVALID_URL,
                            request_.handleConnectionError(CxHttpRequest.CS_GET_URL, e), -1, e);
                }
            }
            else
            {
                try
                {
                    url = new URL(strURL);
                }
                catch (MalformedURLException e)
                {
                    CxLog
                        .w(e, "Error while processing request. Invalid URL: "
                                + strURL);
                    return new CxRequestResult<TContent>(
                        CxRequestResult.RR_INVALID_URL,
                            request_.handleConnectionError(CxHttpRequest.CS_GET_URL, e), -1, e);
                }
            }
            CxLog.d(20, "HttpRequest start URL:" + url);

            CxRequestResult<TContent> result = null;
            byte[] bufferForParams = null;

            // Changes process-wide settings before every request; with redirects off, a 3xx status
            // reaches canRepeat as a plain code instead of being followed.
            enableEmptyResponseCodeWorkaround();

            // Parameters are serialized here once and the same bytes are resent on every attempt,
            // so writeParamsData runs at most once per processPost call.
            if (request_.hasParametersData())
            {
                try
                {
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    try
                    {
                        request_.writeParamsData(byteArrayOutputStream);
                        bufferForParams = byteArrayOutputStream.toByteArray();
                    }
                    finally
                    {
                        byteArrayOutputStream.close();
                    }
                }
                catch (Throwable exception)
                {
                    CxLog.w(exception,
                        "Error while processing request. Unable to set write data to buffer. URL: "
                                + strURL);
                    return new CxRequestResult<TContent>(
                        CxRequestResult.RR_INTERNAL_ERROR,
                            request_.handleConnectionError(CxHttpRequest.CS_WRITE_PARAMETERS, exception), -1,
                        exception);
                }
            }

            // Start time for isExpired; the limit is checked only before each attempt, so an
            // attempt already running is not cut short.
            long now = System.nanoTime();
            // Keeps going while there is no result yet or the last one is repeatable, as judged by
            // isConnectionError.
            while ((result == null || isConnectionError(result))
                && attempts > 0 && !isExpired(request_, now))
            {
                // Only in multi-attempt mode: waits one second and retries without spending an
                // attempt, so this wait is bounded only by isExpired; an interrupted sleep is
                // swallowed.
                if (isMultyRequestAttept && !isNetworkAvailable(context_))
                {
                    CxLog
                        .d(20,
                                "HttpRequest: unable to start (Network is unavailable)");
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex)
                    {
                    }
                    continue;
                }

                // Fewer remaining attempts than the total means at least one attempt has already
                // run.
                if (attempts < attemptsCount)
                {
                    CxLog.d(20, "HttpRequest repeat URL:" + url);
                }
                attempts--;
                result = processPostInternal(request_, url,
                    bufferForParams);
            }

            // Null only when no attempt ran, i.e. the duration had passed before the first one or
            // the network stayed unavailable until it did; this case carries status 1.
            if (result == null)
                result = new CxRequestResult<TContent>(
                    CxRequestResult.RR_CONNECTION_ERROR,
                    request_.handleConnectionError(CxHttpRequest.CS_UNDEFINED, null), 1, null);

            return result;
        }
        catch (Throwable e)
        {
            CxLog.w(e, "Unexpected error while processing request");
            return new CxRequestResult<TContent>(
                CxRequestResult.RR_INTERNAL_ERROR, null, -1, e);
        }
    }

    /**
     * Any result with a status of -1 counts as repeatable through canRepeat, so an
     * RR_INTERNAL_ERROR from a failed option setup is retried as well as connection errors and
     * timeouts.
     */
    private static <TContent> boolean isConnectionError(
        CxRequestResult<TContent> requestResult_)
    {
        int result = requestResult_.getResult();
        return canRepeat(requestResult_.getResponseCode())
            || result == CxRequestResult.RR_CONNECTION_ERROR
            || result == CxRequestResult.RR_TIMEOUT;
    }

    /**
     * A value of 0 or below covers the -1 every exception path stores; 200 and codes not listed
     * here, such as 500, end the retry loop, while e.g. 503 is retried.
     */
    private static boolean canRepeat(int responseCode_)
    {
        return responseCode_ <= 0
            || responseCode_ == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode_ == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode_ == HttpURLConnection.HTTP_SEE_OTHER
            || responseCode_ == HttpURLConnection.HTTP_NOT_MODIFIED
            || responseCode_ == HttpURLConnection.HTTP_USE_PROXY
            || responseCode_ == 307
            || responseCode_ == HttpURLConnection.HTTP_NOT_FOUND
            || responseCode_ == HttpURLConnection.HTTP_CLIENT_TIMEOUT
            || responseCode_ == HttpURLConnection.HTTP_BAD_GATEWAY
            || responseCode_ == HttpURLConnection.HTTP_UNAVAILABLE
            || responseCode_ == HttpURLConnection.HTTP_GATEWAY_TIMEOUT
            || responseCode_ == 434
            || responseCode_ == HttpURLConnection.HTTP_PAYMENT_REQUIRED;
    }

    /**
     * Performs one attempt on a new connection; IOExceptions other than those caught below, and
     * any other Throwable, leave through the finally block to processPost's outer catch.
     */
    private static <TContent> CxRequestResult<TContent> processPostInternal(
        final CxHttpRequest<TContent> request_, final URL url_,
        final byte[] bufferForParams_) throws IOException
    {
        HttpURLConnection connection = null;
        CxRequestResult<TContent> result = null;

        try
        {
            // Opening only creates the connection object; no network contact happens until
            // connect().
            connection = (HttpURLConnection)url_.openConnection();
            CxLog.d(30,
                "HttpRequest after \"openConnection\":" + url_);
        }
        catch (Throwable e)
        {
            CxLog.w(e,
                "Error while processing request. Unable to open connection. URL: "
                        + request_.getUrl());
            return new CxRequestResult<TContent>(
                CxRequestResult.RR_CONNECTION_ERROR, request_
                    .handleConnectionError(CxHttpRequest.CS_GET_CONNECTION, e), -1, e);
        }

        try
        {
            try
            {
                connection.setRequestProperty("User-Agent",
                    request_.getUserAgent());

                // The session id is sent URL-encoded as a JSESSIONID cookie, and only when the
                // request has a context with a non-null session id.
                if ((request_.getContext() != null )
                    && (request_.getContext().getSessionID() != null))
                {
                    connection.setRequestProperty("Cookie",
                        "JSESSIONID="
                                + URLEncoder.encode(request_.getContext()
                                    .getSessionID(), "UTF-8"));
                }
                connection.setUseCaches(false);
                // The body and its Content-Length then describe the same uncompressed bytes later
                // given to handleSuccess.
                connection.setRequestProperty("Accept-Encoding", "identity"); // отключаем GZIP
                connection.setRequestProperty("Content-Type",
                    "application/octet-stream");
                // The connect timeout bounds connect(); the read timeout bounds getResponseCode
                // and stream reads, and both surface as SocketTimeoutException in the catches
                // below.
                connection.setConnectTimeout(request_.getConnectTimeout());
                connection.setReadTimeout(request_.getRequestTimeout());
                connection.setRequestMethod("POST");

                if (bufferForParams_ != null)
                {
                    // Sent explicitly from the buffer size, e.g. a 128-byte buffer gives "128".
                    connection.setRequestProperty("Content-Length", ""
                        + bufferForParams_.length);
                }

                // setDoOutput must be true before getOutputStream is used below. The buffer exists
                // only when hasParametersData is true, so the two conditions agree.
                // Input stays on without result data too: the response code is read from it
                connection.setDoInput(true);
                connection.setDoOutput(request_.hasParametersData());
            }
            catch (Throwable e)
            {
                CxLog.w(e,
                    "Error while processing request. Unable to set request options. URL: "
                            + request_.getUrl());
                return new CxRequestResult<TContent>(
                    CxRequestResult.RR_INTERNAL_ERROR, request_
                        .handleConnectionError(CxHttpRequest.CS_SET_OPTIONS, e), -1, e);
            }

            try
            {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first
                // to yield RR_TIMEOUT rather than RR_CONNECTION_ERROR; all three outcomes carry -1
                // and are therefore repeatable.
                connection.connect();
                CxLog.d(30,
                    "HttpRequest after \"connect\":" + url_);
            }
            catch (SocketTimeoutException e)
            {
                CxLog
                    .w(e,
                        "Error while processing request. Socket timeout occurred while connecting. URL: "
                                + request_.getUrl());
                return new CxRequestResult<TContent>(
                    CxRequestResult.RR_TIMEOUT, request_
                        .handleConnectionTimeout(e), -1, e);
            }
            catch (IOException e)
            {
                CxLog
                    .w(e,
                        "Error while processing request. IOException occurred while connecting. URL: "
                                + request_.getUrl());
                return new CxRequestResult<TContent>(
                    CxRequestResult.RR_CONNECTION_ERROR, request_
                        .handleConnectionError(CxHttpRequest.CS_CONNECT, e), -1, e);
            }
            catch (Throwable e)
            {
                CxLog
                    .w(e,
                        "Error while processing request. Unexpected error occurred while connecting. URL: "
                                + request_.getUrl());
                return new CxRequestResult<TContent>(
                    CxRequestResult.RR_INTERNAL_ERROR, request_
                        .handleConnectionError(CxHttpRequest.CS_CONNECT, e), -1, e);
            }

            // Written only after connect(); the stream is closed in finally even when write fails.
            if (bufferForParams_ != null)
            {
                // write parameters
                try
                {
                    final OutputStream outputStream = connection
                        .getOutputStream();

                    try
                    {
                        outputStream.write(bufferForParams_);
                    }
                    finally
                    {
                        outputStream.close();
                    }
                }
                catch (IOException e)
                {
                    CxLog
                        .w(e,
                            "Error while processing request. Error while writing parameters. URL: "
                                    + request_.getUrl());

                    return new CxRequestResult<TContent>(
                        CxRequestResult.RR_CONNECTION_ERROR, request_
                            .handleConnectionError(CxHttpRequest.CS_WRITE_PARAMETERS, e), -1, e);
                }
            }

            int responseCode = -1;

            try
            {
                ProfilerItem pi = ProfilerItem.create("RequestHelper",
                    "processPost.getResponseCode", request_.getUrl());
                responseCode = connection.getResponseCode();
                ProfilerItem.release(pi);
            }
            catch (SocketTimeoutException e)
            {
                logReadTimeout(request_, e);
                // A timeout while waiting for the status gives RR_TIMEOUT with status -1.
                return handleReadTimeout(request_, e, -1);
            }
            catch (IOException e)
            {
                CxLog
                    .w(e,
                        "Error while processing request. IOException occurred while reading from server. URL: "
                                + request_.getUrl());
                return new CxRequestResult<TContent>(
                    CxRequestResult.RR_CONNECTION_ERROR, request_
                        .handleConnectionError(CxHttpRequest.CS_GET_RESPONSE_CODE, e), -1, e);
            }
            catch (Throwable e)
            {
                CxLog
                    .w(e,
                        "Error while processing request. Unexpected error occurred while reading from server. URL: "
                                + request_.getUrl());
                return new CxRequestResult<TContent>(
                    CxRequestResult.RR_INTERNAL_ERROR, request_
                        .handleConnectionError(CxHttpRequest.CS_GET_RESPONSE_CODE, e), -1, e);
            }

            // Only 200 counts as success; any other status, including 201 or 204, becomes
            // RR_INVALID_RESULT carrying that code, and canRepeat then decides whether processPost
            // tries again.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                CxLog.d(20, "HttpRequest SC_OK URL:" + url_);
                ProfilerItem pi = ProfilerItem.create("RequestHelper",
                    "processPost.handleStatusOK", request_.getUrl());
                responseCode = connection.getResponseCode();

                result = handleStatusOK(request_, connection);
                ProfilerItem.release(pi);
            }
            else

            {
                CxLog.d(20, "HttpRequest error. URL: {0} Status: {1}", url_,
                    responseCode);
                result = new CxRequestResult<TContent>(
                    CxRequestResult.RR_INVALID_RESULT, request_
                        .handleErrorResponse(responseCode), responseCode, null);
            }
        }
        finally
        {
            // Runs on every return after the connection was opened, including the early error
            // returns; a failure to disconnect is logged and never replaces the result.
            if (connection != null)
                try
                {
                    connection.disconnect();
                    CxLog
                        .d(40,
                            "RequestHelper.processPost After close connection (URL: {0})",
                            request_.getUrl());
                }
                catch (Throwable e)
                {
                    CxLog.w(e, "Error while closing http connection");
                }
        }

        return result;
    }

    /**
     * Public and JVM-wide: redirects are disabled for all HttpURLConnection instances, and
     * keep-alive is off when DeveloperUtils.isLessFROYO() is true and on otherwise.
     */
    public static void enableEmptyResponseCodeWorkaround()
    {
        HttpURLConnection.setFollowRedirects(false);

        if (DeveloperUtils.isLessFROYO())
            System.setProperty("http.keepAlive", "false");
        else
            System.setProperty("http.keepAlive", "true");
    }

    /**
     * With no result data expected, success is reported with a null stream, length -1 and response
     * code 200.
     */
    public static <TContent> CxRequestResult<TContent> handleStatusOK(
        final CxHttpRequest<TContent> request_,
        final HttpURLConnection connection_)
    {
        // Stays null only until one of the branches below assigns it.
        CxRequestResult<TContent> result = null;

        // The response stream and its content length, which may be -1, go to handleSuccess; if the
        // handler throws, the RR_CONNECTION_ERROR result is repeatable, so processPost may call
        // handleSuccess again on a new attempt.
        if (request_.hasResultData())
        {
            final InputStream inputStream;

            try
            {
                inputStream = connection_.getInputStream();
            }
            catch (SocketTimeoutException e)
            {
                logReadTimeout(request_, e);
                // Keeps status 200 in the result; canRepeat(200) is false, but RR_TIMEOUT still
                // makes processPost retry.
                return handleReadTimeout(request_, e, HttpURLConnection.HTTP_OK);
            }
            catch (IOException e)
            {
                return new CxRequestResult<TContent>(
                    CxRequestResult.RR_CONNECTION_ERROR, request_
                        .handleConnectionError(CxHttpRequest.CS_GET_INPUT_STREAM, e), -1, e);
            }

            try
            {
                result = new CxRequestResult<TContent>(
                    CxRequestResult.RR_OK, request_.handleSuccess(
                        inputStream, connection_.getContentLength()),
                    HttpURLConnection.HTTP_OK, null);
            }
            catch (Throwable e)
            {
                result = new CxRequestResult<TContent>(
                    CxRequestResult.RR_CONNECTION_ERROR, request_
                        .handleConnectionError(CxHttpRequest.CS_READ_RESULT, e), -1, e);
            }
            finally
            {
                try
                {
                    // The stream is closed after success and after a handler failure alike; errors
                    // while closing are ignored.
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                    // ignore
                }
            }
        }
        else
            result = new CxRequestResult<TContent>(
                CxRequestResult.RR_OK, request_.handleSuccess(null,
                    -1), HttpURLConnection.HTTP_OK, null);

        return result;
    }

    public static <TContent> CxRequestResult<TContent> handleReadTimeout(
        final CxHttpRequest<TContent> request_,
        final SocketTimeoutException timeoutException_, final int httpStatus_)
    {
        // Only builds the result from the request's read-timeout callback; logging is left to
        // logReadTimeout, which callers invoke first.
        return new CxRequestResult<TContent>(CxRequestResult.RR_TIMEOUT,
            request_.handleReadTimeout(timeoutException_), httpStatus_,
            timeoutException_);
    }

    public static <TContent> void logReadTimeout(
        final CxHttpRequest<TContent> request_,
        final SocketTimeoutException timeoutException)
    {
        CxLog
            .w(timeoutException,
                "Error while processing request. Read timeout occurred. URL: "
                        + request_.getUrl());
    }

    public static String getURLWithPrefix(String url_)
    {
        return url_.startsWith(PREFIX_HTTP) || url_.startsWith(PREFIX_HTTPS) ? url_ : PREFIX_HTTP + url_;
    }

    public static String getValidURLWithoutSlashEnding(String url_)
    {
        int len = url_.length();

        while (url_.endsWith("/") || (url_.endsWith("\\") && len>1))
        {
            url_ = url_.substring(0, --len);
        }
        return getURLWithPrefix(url_);
    }

    public static boolean isNetworkAvailable(Context context_)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context_
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no default network, which counts as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    private static <TContent> boolean isExpired(CxHttpRequest<TContent> request_,
            long now)
    {
        // Elapsed time is truncated to whole milliseconds and compared strictly, so a 5000 ms
        // limit expires only once 5001 ms have passed.
        return ((System.nanoTime() - now)/NANO_TO_MSEC_COEF) > request_.getMaxAttemptsDuration();
    }
}
