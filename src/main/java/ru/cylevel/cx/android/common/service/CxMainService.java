/*
 * Runs as a sticky Android service that holds one server session for the app and relays its events
 * to whichever client stub is bound. The setup method installs the session content, a new
 * CxServerConnection and the content's modules. After that, startRemoteCall lets only one batch of
 * calls be active per connection, and processRemoteCalls drains or fails the queued batch when the
 * active one ends. A lost connection starts a LoginTask with ReconnectServiceCallback, which
 * schedules further attempts on the main-thread handler until one succeeds or _isDisconnected is
 * set by disconnect or closeConnection.
 */
package ru.cylevel.cx.android.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.ByteArrayRequestResult;
import ru.cylevel.cx.android.common.http.CxConnection;
import ru.cylevel.cx.android.common.http.CxRequestResult;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.utils.CPInternalLog;
import ru.cylevel.cx.android.common.utils.Clock;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.LogAndExceptionHandler;
import ru.cylevel.cx.android.taxi.driver.utils.Sounds;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.ProfilerItem;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Func4;

/**
 * Passes itself to the data proxy repository as its callback and to the content as the remote call
 * controller, so repository events and module calls both come back through this class.
 */
public class CxMainService extends Service implements InternalServiceClientCallback, RemoteCallController {
	static {
		// The static block runs once per process, before any instance exists. It sets a flag on
		// DataReaderLevel, so the flag affects every reader in the process, not only this
		// service's readers.
		CPInternalLog.init();
		DataReaderLevel.ALLOW_WAIT_BUFFER_COMPLETION = true;
	}

	/**
	 * Created with the service, set to server time by setup when one is supplied, and closed in
	 * onDestroy.
	 */
	private final Clock _clock;
	private NotificationManager _notificationManager;
	private ApplicationServiceContent _content;
	private CxServerConnection _connection;
	/**
	 * Created anew by each setup call, so it exists whenever _connection is non-null. It holds
	 * calls that arrived while a batch was active, and processRemoteCalls empties it.
	 */
	private List<RemoteCall> _remoteCallQueue;
	/**
	 * Bound to the main looper, so delayed reconnects and anything given to postDelayed run on the
	 * main thread, whatever thread built the service.
	 */
	private final Handler _handler;
	/**
	 * The address and these three credentials are kept from setup so that runNewReconnectTask can
	 * log on again without the UI.
	 */
	private String _currentLogin;
	private String _currentPassword;
	private String _currentSessionID;
	private String _serverAddress;
	/**
	 * Set by closeConnection and disconnect, and cleared by onStartCommand and setup. Reconnect
	 * callbacks check it to stop retrying, and startRemoteCall checks it to fail calls at once.
	 */
	private boolean _isDisconnected;
	private LoginTask _reconnectTask;
	/**
	 * Replaced on every bind and null before the first one. While it is null, the forwarded
	 * callbacks below are logged or dropped.
	 */
	private CxServiceImpl _serviceStub;
	private ServiceModule[] _modules;
	private ReconnectServiceCallback _reconnectCallback;
	/**
	 * One shared Runnable instance, so a single removeCallbacks call removes every pending posting
	 * of the delayed reconnect.
	 */
	private final DelayedStartReconnect _delayedReconnect = new DelayedStartReconnect();
	@SuppressWarnings("unused")
	private int _startID;

	public CxMainService() {
		_clock = new Clock();
		_isDisconnected = false;
		_reconnectCallback = new ReconnectServiceCallback();
		CxLog.w("Service is created");
		_handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogAndExceptionHandler.register(this, false);
		_notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		// Each resource is closed in its own try, so a failure in one still lets the rest close.
		// super.onDestroy runs even if one of the closes throws.
		try {
			CxLog.d(10, "Service destroy");
			try {
				_clock.close();
			} catch (Exception innerException) {
				CxLog.w(innerException, "Error while closing InternalClock");
			}
			try {
				Sounds.deinitialize();
			} catch (Exception innerException) {
				CxLog.w(innerException, "Error while closing sounds");
			}
			closeConnection();
			if (_serviceStub != null) {
				try {
					_serviceStub.close();
				} catch (Exception innerException) {
					CxLog.w(innerException, "Error while closing CxServiceImpl");
				}
				_serviceStub = null;
			}
		} finally {
			super.onDestroy();
		}
	}

	/**
	 * Marks the service disconnected before closing, so reconnect callbacks already in flight see
	 * the flag and stop. Fields are nulled after closing, so a second call finds nothing to close.
	 */
	protected void closeConnection() {
		CxLog.w("Service: CxMainService.closeConnection");
		_isDisconnected = true;
		if (_connection != null) {
			try {
				_connection.close();
			} catch (Exception innerException) {
				CxLog.w(innerException, "Error while closing CxServerConnection");
			}
			_connection = null;
		}
		if (_content != null) {
			try {
				_content.close(true);
			} catch (Exception innerException) {
				CxLog.w(innerException, "Error while closing ApplicationServiceContent");
			}
			_content = null;
		}
		cancelReconnectTask();
	}

	@Override
	public void onLowMemory() {
		CxLog.w("Service low memory!");
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		_startID = startId;
		// Clears the disconnected flag on every start. START_STICKY asks the system to restart the
		// service if it is killed.
		_isDisconnected = false;
		CxLog.w("Service onStartCommand: StartID: " + startId);
		return START_STICKY;
	}

	public Handler getHandler() {
		return _handler;
	}

	public ApplicationServiceContent getContent() {
		return _content;
	}

	public CxServerConnection getConnection() {
		return _connection;
	}

	/**
	 * Order matters here. The queue and credentials are replaced first, then the new connection is
	 * built, and the clock and environment are set. Modules are created and started next, and only
	 * then is _content published. enableGetData comes last, so data loading begins after the
	 * content and its modules are ready. A failure in creating or starting modules is rethrown as
	 * CxException before _content is assigned.
	 */
	public void setup(String sessionID_, String address_, Date serverTime_, final String login_, final String password_, long role_, ApplicationServiceContent content_) {
		ApplicationServiceContent oldContent = _content;

		_remoteCallQueue = new ArrayList<RemoteCall>();
		_serverAddress = address_;
		_currentLogin = login_;
		_currentPassword = password_;
		_currentSessionID = sessionID_;
		// Drops a reconnect that is still scheduled, so it cannot fire after the new connection is
		// installed.
		_handler.removeCallbacks(_delayedReconnect);
		if (oldContent != null) {
			try {
				// Old content is closed with false, while closeConnection passes true. A failure
				// here is only logged, so setup still goes on to install the new content.
				oldContent.close(false);
			} catch (Throwable innerException) {
				CxLog.w(innerException, "Error while closing expired service content");
			}
		}
		_connection = new CxServerConnection(this, address_, sessionID_, login_, password_, content_.getFactory(), content_);
		_isDisconnected = false;
		DataProxyRepositoryHttp dataProxyRepository = _connection.getDataProxyRepository();
		dataProxyRepository.setCallback(this);
		// With a null server time, the clock keeps its earlier setting.
		if (serverTime_ != null) {
			_clock.setup(serverTime_);
		}
		content_.setEnvironment(dataProxyRepository, this, this);
		try {
			_modules = content_.createModules();
		} catch (Exception outerException) {
			CxLog.w(outerException, "Error while creating service modules");
			throw new CxException(outerException, "Error while creating service modules");
		}
		try {
			// If one module's start throws, the modules after it are not started and the caller
			// gets the CxException.
			for (ServiceModule module : _modules) {
				module.start();
			}
		} catch (Exception outerException) {
			CxLog.w(outerException, "Error while starting service modules");
			throw new CxException(outerException, "Error while creating service modules");
		}
		_content = content_;
		CxLog.d(20, "Service: New service content was set");
		dataProxyRepository.enableGetData();
	}

	public InternalClock getClock() {
		return _clock;
	}

	@Override
	public IBinder onBind(Intent intent) {
		CxLog.w("Service bind");
		// A new stub is made on each bind, so callbacks always go to the most recently bound
		// client.
		_serviceStub = new CxServiceImpl(this);
		return _serviceStub;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		CxLog.w("Service unbind");
		return super.onUnbind(intent);
	}

	@Override
	public void dataProxyChanged(DataProxy proxy_, boolean byDelta_) {
		// The field is read once into a local, so a null assigned by onDestroy between the check
		// and the call cannot cause a NullPointerException. Only the proxy ID reaches the client.
		CxServiceImpl serviceStub = _serviceStub;

		if (serviceStub != null) {
			serviceStub.notifyUIDataChanged(proxy_.getID());
		} else {
			CxLog.d(10, "CxMainService.dataProxyChanged callback from DataProxyRepositoryHttp: Client callback is not defined, dataChanged skipped");
		}
	}

	@Override
	public void callSuccess(UUID id_, ParamValue[] results_, byte[] binaryData_) {
		CxServiceImpl serviceStub = _serviceStub;

		if (serviceStub != null) {
			serviceStub.callSuccess(id_, results_, binaryData_);
		} else {
			CxLog.d(10, "CxMainService.callSuccess callback from DataProxyRepositoryHttp: Client callback is not defined, dataChanged skipped");
		}
	}

	@Override
	public void callFailed(UUID id_, String errorMessage_, boolean isConnectionError_) {
		CxServiceImpl serviceStub = _serviceStub;

		if (serviceStub != null) {
			serviceStub.callFailed(id_, errorMessage_, isConnectionError_);
		} else {
			CxLog.d(10, "CxMainService.callFailed callback from DataProxyRepositoryHttp: Client callback is not defined, dataChanged skipped");
		}
	}

	@Override
	public void refreshUI(boolean isOnline_, boolean modulesReady_) {
		CxServiceImpl serviceStub = _serviceStub;

		if (serviceStub != null) {
			CxLog.d(30, "CxMainService.refreshUI: Before invoke");
			serviceStub.refreshUI(isOnline_, modulesReady_);
			CxLog.d(30, "CxMainService.refreshUI: After invoke");
		} else {
			CxLog.d(20, "CxMainService.refreshUI: Client callback is not defined, invocation skipped");
		}
	}

	@Override
	public void notify(String id_, String message_) {
		// Unlike the sibling callbacks, this one drops the message silently when no client is
		// bound.
		CxServiceImpl serviceStub = _serviceStub;

		if (serviceStub != null) {
			serviceStub.notify(id_, message_);
		}
	}

	/**
	 * Rejects a null or empty array. The connection is read once, and the disconnect check, the
	 * active-call check and the enqueue or start all happen under its lock. For example, batch A
	 * starts; batch B arrives while A is active and is queued; when A finishes, processRemoteCalls
	 * starts B.
	 */
	@Override
	public void startRemoteCall(RemoteCall ...calls_) {
		if (calls_ == null) {
			throw new CxNullArgumentException("calls_");
		}
		if (calls_.length == 0) {
			throw new CxInvalidArgumentException("calls_", "No RemoteCall objects defined");
		}
		CxServerConnection connection = _connection;
		
		if (connection == null) {
			CxServerConnection.processRemoteCallNoConnection(calls_);
		} else {
			synchronized(connection) {
				if (_isDisconnected) {
					CxServerConnection.processRemoteCallNoConnection(calls_);
				} else {
					// Only one request may be active at a time; the rest wait in the queue
					if (connection.isRemoteCallActive()) {
						CxLog.d(30,
							"CxMainService.startRemoteCall: There is the active call, tasks queued: " + Arrays.toString(calls_));
						Collections.addAll(_remoteCallQueue, calls_);
					} else {
						CxLog.d(30,
							"CxMainService.startRemoteCall: Before start request. Taks: " + Arrays.toString(calls_));
						connection.startRemoteCall(this, calls_);
					}
				}
			}
		}
	}

	/**
	 * requestParams_ and results_ are parallel, so results_[i] answers requestParams_[i]. On
	 * success, each call's callback has its own try, so one throwing handler does not skip the
	 * rest. On failure, every call gets processError with isConnectionError true, and these calls
	 * are not wrapped. The finally block still settles the queue either way.
	 */
	public void processRemoteCalls(RemoteCall[] requestParams_, RequestResult[] results_, boolean requestSuccess_,
	String errorMessage_) {
		try {
			if (requestSuccess_) {
				for (int i = 0; i < requestParams_.length; i++) {
					RemoteCall call = requestParams_[i];
					RequestResult result =results_[i];
					ProfilerItem pi = ProfilerItem.create("CxMainService", "processRemoteCalls_SR",
						call.getMethodName());
					// A missing result is reported as an error with isConnectionError false, just
					// like a server-side failure.
					if (result == null) {
						try {
							CxLog.d(10, "Remote call {0} error: {1}", call.getMethodName(), "RemoteCall RequestResult is null!");
							call.processError("Сервер не вернул результат запроса", false);
						} catch (Exception innerException) {
							CxLog.w(innerException, "Error while processing RemoteCall null response error callback");
						}
					} else if (result.isSuccess()) {
						try {
							CxLog.d(10, "Remote call {0} success", call.getMethodName());
							call.processSuccess(result);
						} catch (Exception innerException) {
							CxLog.w(innerException, "Error while processing RemoteCall Success callback");
						}
					} else {
						try {
							CxLog.d(10, "Remote call {0} error: {1}", call.getMethodName(), result.errorMessage);
							call.processError(result.errorMessage, false);
						} catch (Exception innerException) {
							CxLog.w(innerException, "Error while processing RemoteCall Error callback");
						}
					}
					ProfilerItem.release(pi);
				}
			} else {
				for (int i = 0; i < requestParams_.length; i++) {
					RemoteCall call = requestParams_[i];
					ProfilerItem pi = ProfilerItem.create("CxMainService", "processRemoteCalls_ER",
						call.getMethodName());
					call.processError(errorMessage_, true);
					ProfilerItem.release(pi);
				}
			}
		} finally {
			if (requestSuccess_) {
				// After a successful batch, every queued call is copied out and started as one new
				// batch, and the queue is cleared before the start.
				int queueSize = _remoteCallQueue.size();
				
				if (queueSize > 0) {
					RemoteCall[] queuedCalls = _remoteCallQueue.toArray(new RemoteCall[queueSize]);
					_remoteCallQueue.clear();
					// After a disconnect the connection is gone: the queued calls fail as without one
					CxServerConnection connection = _connection;
					if (connection == null) {
						CxServerConnection.processRemoteCallNoConnection(queuedCalls);
					} else {
						synchronized(connection) {
							connection.startRemoteCall(this, queuedCalls);
						}
					}
				}
			} else {
				// After a failed batch, every queued call fails with the same message, marked as a
				// connection error, and none is sent.
				for (RemoteCall queuedCall : _remoteCallQueue) {
					try {
						queuedCall.processError(errorMessage_, true);
					} catch (Exception innerException) {
						CxLog.w(innerException, "Error while processing RemoteCall Error callback");
					}
				}
				_remoteCallQueue.clear();
			}
		}
	}

	@Override
	public void connectionLost() {
		// Reconnecting starts only while content exists. closeConnection nulls _content, so a loss
		// after disconnect does not trigger retries. The reconnect starts even if the content's
		// own notification throws.
		if (_content != null) {
			try {
				_content.connectionLost();
			} catch (Throwable innerException) {
				CxLog.w(innerException, "Unexpected error while the connection loss notification of the service content");
			}
			runNewReconnectTask();
		}
	}

	public void postDelayed(Runnable runnable_, int delay_) {
		_handler.postDelayed(runnable_, delay_);
	}

	/**
	 * The flag is set and any reconnect is cancelled before the server is told, so no retry races
	 * the disconnect. The nested finally blocks make closeConnection and hideNotification run even
	 * if connection.disconnect throws.
	 */
	public void disconnect() {
		try {
			_isDisconnected = true;
			cancelReconnectTask();
			CxServerConnection connection = getConnection();
			if (connection != null) {
				connection.disconnect();
			}
		} finally {
			try {
				closeConnection();
			} finally {
				hideNotification();
			}
		}
	}

	public void showNotification() {
		// Shown only while connected with a live connection. The string resource ID doubles as the
		// notification ID, which lets hideNotification cancel this same notification.
		if (_notificationManager != null && !_isDisconnected && _connection != null) {
			try {
				// The same text is used for the ticker and the expanded notification
				CharSequence text = getText(R.string.local_service_started);
				
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(R.drawable.infinity, text,
						System.currentTimeMillis());
				
				// The PendingIntent to launch the activity if the user selects this notification
				Intent notificationIntent = new Intent(this, MainTabs.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(this, getText(R.string.local_service_started), text,
						contentIntent);
				// Send the notification.
				_notificationManager.notify(R.string.local_service_started, notification);
			} catch (Exception innerException) {
				CxLog.w(innerException, "Unable to show notification");
			}
		}
	}

	public void hideNotification() {
		if (_notificationManager != null) {
			try {
				_notificationManager.cancel(R.string.local_service_started);
			} catch (Exception innerException) {
				CxLog.w(innerException, "Unable to show notification");
			}
		}
	}

	public boolean isDisconnected() {
		return _isDisconnected;
	}

	private void cancelReconnectTask() {
		// The delayed Runnable is removed first, so a scheduled attempt cannot start after the
		// running task is cancelled. A task that has finished or was already cancelled is left
		// alone, and the field is cleared either way.
		LoginTask reconnectTask = _reconnectTask;
		
		_handler.removeCallbacks(_delayedReconnect);
		if (reconnectTask != null) {
			try {
				if (reconnectTask.getStatus() != AsyncTask.Status.FINISHED && !reconnectTask.isCancelled()) {
					reconnectTask.cancel(true);
				}
			} catch (Exception innerException) {
				CxLog.w(innerException, "Error while cancelling reconnect task");
			}
			_reconnectTask = null;
		}
	}

	private void runNewReconnectTask() {
		CxLog.w("Starting reconnecting task");
		// Records the start time that the callbacks use to measure how long this attempt took.
		_reconnectCallback.beforeStart();
		// The same callback object serves both as the logon callback and as the function that
		// performs the after-logon request.
		LoginTask loginTask = new LoginTask(this, _reconnectCallback, true, _reconnectCallback);
		_reconnectTask = loginTask;
		loginTask.safeExecute(_serverAddress, null, _currentLogin, _currentPassword, null, _currentSessionID);
	}

	/**
	 * Returns null from asBinder because it is a local object, not a remote binder.
	 */
	class ReconnectServiceCallback implements CxServiceLogonCallback, Func4<String, String, Long, Boolean, byte[]> {
		private Date _startTime;

		public void beforeStart() {
			_startTime = new Date();
		}

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void processOK() throws RemoteException {
			// Reports the finish to the content and clears the task reference, so
			// cancelReconnectTask has nothing left to cancel.
			reconnectCallSuccess();
			_reconnectTask = null;
			if (!checkIsDisconnected()) {
				long attemptDuration = (new Date().getTime() - _startTime.getTime());
				CxLog.w("Reconnecting succeeded. Attempt duration: " + attemptDuration);
			}
		}

		@Override
		public void processUpdateRequired() throws RemoteException {
			// No retry is scheduled: the content is told an update is needed.
			reconnectCallFailed();
			if (!checkIsDisconnected()) {
				_content.reconnectRequiresUpdate();
			}
		}

		@Override
		public void processInvalidPassword() throws RemoteException {
			// Neither a retry nor reconnectRemoteCallFinish is issued here; the content is asked
			// for a password instead.
			if (!checkIsDisconnected()) {
				_content.reconnectRequiresPassword();
			}
		}

		@Override
		public void processError(String message_) throws RemoteException {
			reconnectCallFailed();
			if (!checkIsDisconnected()) {
				// Example: an attempt that fails after 300 ms waits 10 s; one failing after 30 s
				// waits 2 s; one failing after 90 s waits 1 s.
				long attemptDuration = (new Date().getTime() - _startTime.getTime());
				CxLog.w("Reconnecting failed. Attempt duration: " + attemptDuration);
				DelayedStartReconnect task = _delayedReconnect;
				// The faster an attempt failed, the longer the wait before the next one
				if (attemptDuration < 1000) {
					postDelayed(task, 10000);
				} else if (attemptDuration < 10000) {
					postDelayed(task, 5000);
				} else if (attemptDuration < 60000) {
					postDelayed(task, 2000);
				} else {
					postDelayed(task, 1000);
				}
			}
		}

		@Override
		public void processSecondLogon(String message_) throws RemoteException {
			if (!checkIsDisconnected()) {
				CxLog.w("Reconnecting failed (SecondLogon)");
				// A second logon always waits a fixed 20 s before the next attempt.
				postDelayed(_delayedReconnect, 20000);
			}
		}

		@Override
		public byte[] perform(String url_, String sessionID_, Long idUser_, Boolean hasGPS_) {
			reconnectCallStart();
			final AfterLogonRequestDataEx afterLogonData;
			try {
				afterLogonData = new AfterLogonRequestDataEx(idUser_,
					ServiceContentFactory.getAfterLogonRequestData(CxMainService.this, null, null, null, null, hasGPS_));
			} catch (Exception innerException) {
				throw new CxException(innerException, "Unable to get AfterLogonRequestData");
			}

			ByteArrayRequestResult result;
			String errorMessage;
			// readResult returns null and onSuccess does nothing, because
			// GetAfterLogonInfoRequest.readCallResult reads the bytes itself.
			SimpleRemoteCall param = new SimpleRemoteCall("Taxi.GetAfterLogonInfo", afterLogonData) {
				@Override
				public RequestResult readResult(DataReaderLevel level_) throws IOException {
					return null;
				}
				@Override
				protected void onSuccess(RequestResult result_, boolean doneOnline_) {}
				@Override
				protected void onError(String errorMessage_, boolean isConnectionError_) {
					CxLog.w("Error while processing call Taxi.GetAfterLogonInfo IsConnectionError:{0} Message:{1}",
						isConnectionError_, errorMessage_);
				}
			};
			RemoteCallTask.Request request = new GetAfterLogonInfoRequest(url_, sessionID_, param);
			CxRequestResult<RequestResult[]> requestResult = RequestHelper.processPost(CxMainService.this,
				request);
			int resultCode = requestResult.getResult();
			RequestResult[] requestResults = requestResult.getContent();
			if (resultCode == CxRequestResult.RR_OK && requestResults != null) {
				// Index 0 is safe because GetAfterLogonInfoRequest always stores a
				// ByteArrayRequestResult there.
				result = (ByteArrayRequestResult)requestResults[0];
				return result.getValue();
			}
			// Every branch throws inside logAndThrow, so the return statements after it never hand
			// back null.
			switch (resultCode) {
			case CxRequestResult.RR_INVALID_RESULT:
				errorMessage = "Error while AfterLogonInfo request: Некорректный результат запроса: "
					+ requestResult.getResponseCode();
				logAndThrow(errorMessage);
				return null;
			case CxRequestResult.RR_TIMEOUT:
				errorMessage = "Error while AfterLogonInfo request: Таймаут обращения к серверу";
				logAndThrow(errorMessage);
				return null;
			case CxRequestResult.RR_CONNECTION_ERROR:
				errorMessage = "Error while AfterLogonInfo request: Ошибка при подключении к серверу";
				logAndThrow(errorMessage);
				return null;
			case CxRequestResult.RR_INTERNAL_ERROR:
				errorMessage = "Error while AfterLogonInfo request: Неопознанная ошибка при обработке запроса";
				logAndThrow(errorMessage);
				return null;
			case CxRequestResult.RR_INVALID_URL:
				errorMessage = "Error while AfterLogonInfo request: Некорректный адрес запроса";
				logAndThrow(errorMessage);
				return null;
			default:
				errorMessage = "Error while AfterLogonInfo request: Unknown CxRequestResult: "
					+ resultCode;
				logAndThrow(errorMessage);
				return null;
			}
		}

		private void logAndThrow(String errorMessage_) {
			CxLog.w(errorMessage_);
			throw new CxException(errorMessage_);
		}

		private boolean checkIsDisconnected() {
			// Reads the outer service's flag at the moment of the callback, so a disconnect during
			// an attempt suppresses any follow-up.
			if (_isDisconnected) {
				CxLog.w("Reconnecting canceled. Cause: Disconnect from server");
			}
			return _isDisconnected;
		}

		private void reconnectCallFailed() {
			// Each helper reads _content once and skips the notification when content was already
			// closed.
			ApplicationServiceContent content = _content;

			if (content != null) {
				content.reconnectRemoteCallFinish(false);
			}
		}

		private void reconnectCallSuccess() {
			ApplicationServiceContent content = _content;

			if (content != null) {
				content.reconnectRemoteCallFinish(true);
			}
		}

		private void reconnectCallStart() {
			ApplicationServiceContent content = _content;

			if (content != null) {
				content.reconnectRemoteCallStart();
			}
		}
	}

	/**
	 * Serialized as the user ID as a long, followed by the request bytes with their size before
	 * them.
	 */
	class AfterLogonRequestDataEx implements BinarySerializable {
		public long IDUser;
		private byte[] _afterLogonRequestData;

		public AfterLogonRequestDataEx(Long idUser_, byte[] afterLogonRequestData_) {
			IDUser = idUser_;
			_afterLogonRequestData = afterLogonRequestData_;
		}

		@Override
		public boolean write(DataWriterLevel level_) throws IOException {
			level_.putLong(IDUser);
			level_.putWithSize(_afterLogonRequestData);
			return true;
		}
	}

	/**
	 * Each run starts a brand-new LoginTask, so the failure paths can post this Runnable again to
	 * form a retry loop.
	 */
	private class DelayedStartReconnect implements Runnable {
		@Override
		public void run() {
			runNewReconnectTask();
		}
	}

	private class GetAfterLogonInfoRequest extends RemoteCallTask.Request {
		/**
		 * Wraps a single call with a minimal CxConnection that supplies only the session ID from
		 * the logon.
		 */
		public GetAfterLogonInfoRequest(String url_, final String sessionID_, RemoteCall param_) {
			super(new CxConnection() {
		 		@Override
		 		public String getSessionID() {
		 			return sessionID_;
		 		}
			}, url_, new RemoteCall[] { param_ });
		}

		@Override
		protected void readCallResult(DataReaderLevel level_, RequestResult[] results, int i, RemoteCall call)
		throws IOException {
			// Always writes to index 0, whatever i is, because exactly one call is ever sent.
			results[0] = new ByteArrayRequestResult(level_.readByteArray());
		}
	}
}
