/*
 * Asynchronous task that sends a batch of RemoteCall objects in one binary HTTP POST and hands the
 * per-call results back to the owning CxMainService. doInBackground takes the calls from the first
 * task parameter and stores them in _requestParams. It then builds a Request against the owner's
 * current connection and runs it through RequestHelper.processPost. onPostExecute reuses the
 * stored calls to dispatch the result. Request writes each call as its method name followed by its
 * own data, and reads back one result per call in the same order.
 */
package ru.cylevel.cx.android.common.service;

import java.io.IOException;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.http.CxBinaryHttpRequest;
import ru.cylevel.cx.android.common.http.CxConnection;
import ru.cylevel.cx.android.common.http.CxRequestResult;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.utils.CxAsyncTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.exception.CxInvalidOperationException;

@SuppressWarnings(
	{ "rawtypes", "unchecked" })
public class RemoteCallTask
		extends
		CxAsyncTask<Object, String, CxRequestResult<RequestResult[]>>
{

	// Position of the RemoteCall array within the execute parameters.
	private final static int						PARAM_INDEX_CONTENT			= 0;

	private CxMainService							_owner;
	private DataProxyRepositoryHttp					_repository;

	// Assigned in doInBackground and read back in onPostExecute, so it holds the calls of the
	// batch whose result is being dispatched.
	private RemoteCall[]							_requestParams;

	// Serializes one call as its method name string followed by the call's own fields; it keeps no
	// state, so every Request shares this one instance.
	private static final BinaryRWHelper.WriteActionParameterized1<RemoteCall> _writeCallParamsAction	= new BinaryRWHelper.WriteActionParameterized1<RemoteCall>()
																												{
																													@Override
																													public void write(
																															DataWriterLevel level_,
																															RemoteCall call_)
																															throws IOException
																													{
																														level_.putString(call_
																																.getMethodName());
																														call_
																																.write(level_);
																													}
																												};

	public RemoteCallTask(CxMainService owner_, DataProxyRepositoryHttp repository_)
	{
		_owner = owner_;
		_repository = repository_;
	}

	@Override
	protected CxRequestResult<RequestResult[]> doInBackground(Object... params_)
	{
		final RemoteCall[] requestParams = _requestParams = (RemoteCall[]) params_[PARAM_INDEX_CONTENT];
		// Read once on this thread: closeConnection may have dropped the connection since the start,
		// and the calls then fail as on a connection error.
		final CxServerConnection connection = getConnection();
		if (connection == null)
		{
			// Built directly as a connection error, so processRemoteCallResult marks the
			// connection lost and reports failure without any HTTP attempt.
			return new CxRequestResult<RequestResult[]>(CxRequestResult.RR_CONNECTION_ERROR, null, 0, null);
		}
		return RequestHelper.processPost(_owner,
				new Request(connection, connection.getRemoteCallUrl(), requestParams));
	}

	@Override
	protected void onPostExecute(CxRequestResult<RequestResult[]> result_)
	{
		processRemoteCallResult(_requestParams, result_);
	}

	// Each known code calls processRemoteCalls once with the content, which may be null on
	// failure, and a success flag; only RR_OK passes true and no message.
	protected void processRemoteCallResult(RemoteCall[] requestParams_, CxRequestResult<RequestResult[]> requestResult_)
	{
		final int resultCode = requestResult_.getResult();
		// any result other than success marks the connection as lost
		if (resultCode != CxRequestResult.RR_OK)
		{
			_repository.connectionLost();
		}
		switch (resultCode)
		{
		case CxRequestResult.RR_OK:
			_owner.processRemoteCalls(requestParams_, requestResult_.getContent(), true, null);
			break;
		case CxRequestResult.RR_INVALID_RESULT:
			_owner.processRemoteCalls(requestParams_, requestResult_.getContent(), false, "Некорректный результат запроса: "
					+ requestResult_.getResponseCode());
			break;
		case CxRequestResult.RR_TIMEOUT:
			_owner.processRemoteCalls(requestParams_, requestResult_.getContent(), false, "Таймаут обращения к серверу");
			break;
		case CxRequestResult.RR_CONNECTION_ERROR:
			_owner.processRemoteCalls(requestParams_, requestResult_.getContent(), false, "Ошибка при подключении к серверу");
			break;
		case CxRequestResult.RR_INTERNAL_ERROR:
			_owner.processRemoteCalls(requestParams_, requestResult_.getContent(), false,
					"Неопознанная ошибка при обработке запроса");
			break;
		case CxRequestResult.RR_INVALID_URL:
			_owner.processRemoteCalls(requestParams_, requestResult_.getContent(), false, "Некорректный адрес запроса");
			break;
		default:
			// An unlisted code is thrown as an invalid operation rather than reported to the owner
			// as a failed call.
			throw new CxInvalidOperationException("Unknown CxRequestResult: " + resultCode);
		}
	}

	@Override
	protected void onCancelled()
	{
		CxLog.w("RemoteCallTask.onCancelled()");
		super.onCancelled();
	}

	private CxServerConnection getConnection()
	{
		return _owner.getConnection();
	}

	// Binary HTTP request whose body is the call array and whose response is parsed in the same
	// order as the calls.
	public static class Request
			extends
			CxBinaryHttpRequest<RequestResult[]>
	{

		private final RemoteCall[]	_requestParams;
		private final String		_url;

		public Request(CxConnection connection_, String url_, RemoteCall[] params_)
		{
			super(connection_);
			_url = url_;
			_requestParams = params_;
		}

		@Override
		public String getUrl()
		{
			return _url;
		}

		@Override
		protected void writeParamsData(DataWriterLevel level_)
				throws IOException
		{
			BinaryRWHelper.writeArray(_requestParams, level_, RemoteCallTask._writeCallParamsAction);
		}

		@Override
		public RequestResult[] handleErrorResponse(int responseCode_)
		{
			CxLog.w("Error while GetData request to the server. Response code: " + responseCode_);
			// These handlers return null content instead of throwing, so a failed request yields
			// no results array.
			return null;
		}

		@Override
		public RequestResult[] handleConnectionTimeout(Throwable e_)
		{
			return null;
		}

		@Override
		public RequestResult[] handleReadTimeout(Throwable e_)
		{
			return null;
		}

		@Override
		protected RequestResult[] handleResponseSuccess(DataReaderLevel responseReaderLevel_)
				throws IOException
		{
			// The response is not read for a count; the number of entries read equals the number
			// of calls sent, for example three calls read three nested levels.
			final int length = _requestParams.length;
			final RequestResult[] result = new RequestResult[length];
			for (int responseElementIndex = 0; responseElementIndex < length; responseElementIndex++)
			{
				final RemoteCall call = _requestParams[responseElementIndex];
				CxLog.d(20, "Reading RemoteCall result (MethodName:{0}, NumberInRequest:{1})",
						call.getMethodName(), responseElementIndex);
				readCallResult(responseReaderLevel_, result, responseElementIndex, call);
			}
			return result;
		}

		protected void readCallResult(DataReaderLevel responseReaderLevel_, final RequestResult[] result,
				int responseElementIndex, final RemoteCall call)
				throws IOException
		{
			// Each call's result is read from its own nested reader level; a null level leaves
			// that slot null, and reading continues with the next call.
			DataReaderLevel dl = responseReaderLevel_.getReader().get();
			if (dl != null)
			{
				try
				{
					// release runs in finally, so the nested level is returned even if readResult
					// throws.
					result[responseElementIndex] = call.readResult(dl);
				} finally { dl.release(); }
			}
			else
				CxLog.w("Warning RemoteCall result is null");
		}

		/**
		 * The request is retried at most 10 times, together limited by the duration that
		 * getMaxAttemptsDuration returns.
		 */
		@Override
		public int getAttemptsCount()
		{
			return 10;
		}

		@Override
		public int getMaxAttemptsDuration()
		{
			return 45000;
		}

	}
}
