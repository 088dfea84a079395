/*
 * Background task that posts callback request data to the server and hands the answer to the
 * connection's data proxy repository. The CallbackRequestData is passed as the first execute
 * parameter, and doInBackground stores it and posts it through RequestHelper. The post uses the
 * inner Request, which sends that data's binary form to the callback URL with its own timeout and
 * attempt limits. onPostExecute then sends successful content with a body to
 * processCallbackResponse; otherwise it marks the connection lost and reports the failure.
 */
package ru.cylevel.cx.android.common.data;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import ru.cylevel.cx.android.common.http.CxCachedBinaryHttpRequest;
import ru.cylevel.cx.android.common.http.CxRequestResult;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.service.CxServerConnection;
import ru.cylevel.cx.android.common.utils.CxAsyncTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;

public class RequestCBTask extends CxAsyncTask<Object, String, CxRequestResult<byte[]>> {
    private static final int PARAM_INDEX_CONTENT = 0;
    private CallbackRequestData _requestParams;
    private CxServerConnection _connection;
    private final Context _context;

    public RequestCBTask(Context context_, CxServerConnection owner_) {
        this._context = context_;
        this._connection = owner_;
    }

    @Override
    protected CxRequestResult<byte[]> doInBackground(Object... params) { // elements: (CallbackRequestData requestParams_)
        // Stored on the task so that onPostExecute can hand the same request data back to the
        // repository with the response.
        this._requestParams = (CallbackRequestData)params[PARAM_INDEX_CONTENT];
        CxLog.d(40, "Before callback request. ExtraData: " + Arrays.toString(_requestParams.extraData));
        return RequestHelper.processPost(_context, new Request(_connection, _requestParams));
    }

    @Override
    protected void onPostExecute(CxRequestResult<byte[]> result_) {
        super.onPostExecute(result_);
        CxLog.d(40, "{0}.onPostExecute IsOk: {1}", getClass().getSimpleName(), result_.isOk());
        // A successful result whose content is null still takes the failure branch.
        if(result_.isOk() && result_.getContent() != null) {
            _connection.getDataProxyRepository().processCallbackResponse(_requestParams, result_.getContent());
        }
        else {
            // Marks the connection lost before reporting the failed callback, so the repository
            // knows about the lost connection when it handles the failure.
            this._connection.getDataProxyRepository().connectionLost();
            this._connection.getDataProxyRepository().processCallbackFail(result_);
        }
    }

    @Override
    protected void onCancelled() {
        CxLog.d(10, "{0}.onCancelled()", getClass().getSimpleName());
        super.onCancelled();
    }

    /**
     * Its fields hold the same connection and request data as the outer task, passed through the
     * constructor.
     */
    private class Request extends CxCachedBinaryHttpRequest {
        private final CxServerConnection _connection;
        private final CallbackRequestData _requestParams;

        public Request(CxServerConnection connection_, CallbackRequestData params_) {
            super(connection_);
            this._connection = connection_;
            this._requestParams = params_;
        }

        @Override
        public String getUrl() {
            return _connection.getCallbackRequestUrl();
        }

        @Override
        public int getRequestTimeout() {
            return 35000;
        }

        @Override
        protected void writeParamsData(DataWriterLevel level_) throws IOException {
            _requestParams.write(level_);
        }

        @Override
        public int getAttemptsCount() {
            return 10;
        }

        @Override
        public int getMaxAttemptsDuration() {
            return 60000;
        }
    }
}
