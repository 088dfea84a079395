/*
 * Runs a background POST that asks the server for the data described by an array of
 * GetDataRequestParamsEx, then hands the outcome to the connection's data proxy repository. The
 * caller passes the array as the first execute argument. doInBackground keeps it in a field so
 * that onPostExecute, which runs afterwards, can report which requests the result or error belongs
 * to. The nested Request builds the request body from that array and takes its URL from the
 * connection.
 */
package ru.cylevel.cx.android.common.service;

import android.content.Context;

import java.io.IOException;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.android.common.http.CxCachedBinaryHttpRequest;
import ru.cylevel.cx.android.common.http.CxRequestResult;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.utils.CxAsyncTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.GetDataRequestParams;

public class GetDataTask extends CxAsyncTask<Object, String, CxRequestResult<byte[]>>
{

    private static final int PARAM_INDEX_CONTENT = 0;
    private GetDataRequestParamsEx[] _requestParams;
    private final CxServerConnection _connection;
    
    private final Context _context;

    public GetDataTask( Context context_, CxServerConnection owner_)
    {
    	super();
    	_connection = owner_;
    	_context = context_;
    }
     
    @Override
    protected CxRequestResult<byte[]>  doInBackground( Object... params_)
    {
    	// Only params_[0] is read, and it must be a GetDataRequestParamsEx array or the cast
    	// throws.
    	_requestParams = (GetDataRequestParamsEx[]) params_[PARAM_INDEX_CONTENT];
    	return RequestHelper.processPost(_context, new Request(_connection, _requestParams));
    }

    @Override
    protected void onPostExecute( CxRequestResult<byte[]> result_)
    {
    	// Success needs both an OK result and non-null content. Anything else marks the connection
    	// lost first, then reports the error for the same requests.
    	if (result_.isOk() && result_.getContent() != null)
    		_connection.getDataProxyRepository().processGetDataResult( _requestParams, result_.getContent());
    	else
    	{
    		_connection.getDataProxyRepository().connectionLost();
    		_connection.getDataProxyRepository().processGetDataError( _requestParams, result_);
    	}	
    }
    
    @Override
    protected void onCancelled()
    {
    	CxLog.w( "GetDataTask.onCancelled()"); 
    	super.onCancelled(); 
    }
    
    
    private class Request extends CxCachedBinaryHttpRequest {

        private final CxServerConnection _connection; 
        private final GetDataRequestParams[] _requestParams; 
        
        
        public Request(CxServerConnection connection_, GetDataRequestParamsEx[] params_) {
        	super(connection_);
            _connection = connection_; 
            _requestParams = params_; 
        }

        @Override
        public String getUrl() {
            return _connection.getGetDataRequestUrl(); 
        }

        @Override
        protected void writeParamsData(DataWriterLevel level_) throws IOException {
            BinaryRWHelper.writeArray(_requestParams, level_); 
        }

		/**
		 * Retry limits for the cached request: up to 10 attempts within 45000 ms.
		 */
		@Override
		public int getAttemptsCount() {
			return 10;
		}

		@Override
		public int getMaxAttemptsDuration() {
			return 45000;
		}
    }
}
