/*
 * Holds one client session with a server at a fixed base address and starts the background tasks
 * that talk to it: callback requests, data fetches, remote calls and update submissions. Each
 * start method first checks the online flag. When offline it logs the problem or reports it to the
 * caller's callbacks, starts nothing and returns false. The last task started of each kind is kept
 * in a field so callers can ask whether it is still running and close can cancel it. The
 * constructor starts a callback request right away, and disconnect clears the online flag and
 * sends a logout request on a separate thread.
 */
package ru.cylevel.cx.android.common.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

import ru.cylevel.cx.android.common.data.ApplyUpdatesTask;
import ru.cylevel.cx.android.common.data.CBRequestParametersFactory;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.android.common.data.RequestCBTask;
import ru.cylevel.cx.android.common.http.CxBinaryHttpRequest;
import ru.cylevel.cx.android.common.http.CxConnection;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;

/**
 * Also serves as the CxConnection handed to the callback and data tasks, which receive this object
 * as their connection.
 */
public class CxServerConnection implements CxConnection, Closeable {
    
    /**
     * Every URL getter appends a path that starts with a slash, so the address is stored only
     * after passing through getValidURLWithoutSlashEnding.
     */
    private final String _address;
    private final String _password;
    private final String _login;
    private final String _sessionID;
    private final Context _context;
    
    private final DataProxyRepositoryHttp _dataProxyRepo;
    /**
     * Starts true and is only ever set to false, by connectionLost and disconnect; no code here
     * sets it back, so an offline instance stays offline.
     */
    private boolean _isOnline;
    /**
     * These fields hold the most recently started task of each kind; a new start overwrites the
     * field without cancelling the previous task.
     */
    private GetDataTask _currentGetDataTask;
    private RemoteCallTask _currentRemoteCallTask;
    private RequestCBTask _currentRequestCBTask;
    private final CBRequestParametersFactory _cbrpFactory;
    private ApplyUpdatesTask _currentApplyUpdatesTask;
    
    public CxServerConnection(
        final Context context_,
        final String address_,
        final String sessionID_, 
        final String login_,
        final String password_,
        final DataProxyFactory factory_,
        final CBRequestParametersFactory cbrpFactory_) {
        
        _context = context_;
        // startRequestCallback below checks isOnline, so if this were false the initial callback
        // request would be skipped.
        _isOnline = true; // Важно. Здесь должно быть true!
        _address = RequestHelper.getValidURLWithoutSlashEnding(address_); 
        _password = password_;
        _login = login_;
        _sessionID = sessionID_;
        // Must be built before startRequestCallback, which reads the destroyed names from this
        // repository.
        _dataProxyRepo = new DataProxyRepositoryHttp(this, factory_);
        _cbrpFactory = cbrpFactory_;
        
        // The first callback request is sent with no extra data.
        startRequestCallback(null);
    }
    
    /**
     * Synchronized on the same lock as close, so a callback request cannot be started partway
     * through close.
     */
    synchronized boolean startRequestCallback(final byte[] extraData_) {
        boolean result = false;
        if (!isOnline()) {
            CxLog.w("Callback request is not started. No connection to the server");
        }
        else {
            CallbackRequestData data = _cbrpFactory.create();
            data.extraData = extraData_;
            // Each callback request carries the names the repository reports as destroyed.
            data.closedViews = getDataProxyRepository().getDestroyedNames();
            _currentRequestCBTask = new RequestCBTask(_context, this);
            _currentRequestCBTask.safeExecute(data);
            result = true;
        }
        return result;
    }
    
    protected boolean startGetData(final GetDataRequestParamsEx... params_) {
        boolean result = false;
        if (!isOnline()) {
            CxLog.w("Callback request is not started. No connection to the server");
        }
        else {
            // Wrapping the varargs array in a one-element Object[] passes the whole array to the
            // task as a single parameter.
            Object[] paramsObjs = {params_};
            _currentGetDataTask = new GetDataTask(_context, this);
            _currentGetDataTask.safeExecute(paramsObjs);
            result = true;
        }
        return result;
    }
    
    protected boolean startRemoteCall(final CxMainService owner_, final RemoteCall... calls_) {
        boolean result = false;
        if (!isOnline()) {
            // When offline, every call in the batch gets its error callback instead of a request.
            processRemoteCallNoConnection(calls_);
        }
        else {
            for (RemoteCall call : calls_) {
                CxLog.d(20, "Starting remote call (Method: {0}, ID: {1})", call.getMethodName(), call.getID());
            }
            Object[] paramsObjs = {calls_};
            // Unlike the other tasks, this one is built from the owning service and the repository
            // rather than from this connection.
            _currentRemoteCallTask = new RemoteCallTask(owner_, _dataProxyRepo);
            _currentRemoteCallTask.safeExecute(paramsObjs);
            result = true;
        }
        return result;
    }
    
    /**
     * Static, so callers without a connection instance can fail calls the same way. Each callback
     * is wrapped in its own catch, so one failing callback does not stop the rest from being
     * notified.
     */
    public static void processRemoteCallNoConnection(final RemoteCall... calls_) {
        CxLog.w("RemoteCall request is not started. No connection to the server");
        for (RemoteCall call : calls_) {
            CxLog.d(10, "Remote call {0} error: {1}", call.getMethodName(), "Отсутствует подключение к серверу"); 
            try {
                call.processError("Отсутствует подключение к серверу", true);
            } catch (Throwable e) {
                CxLog.w(e, "Error while processing remote all error callback"); 
            }
        }
    }
    
    protected boolean startApplyUpdates(final DataTransaction trans_, final DataTransactionAction action_) {
        boolean result = false;
        if (!isOnline()) {
            CxLog.w("Callback request is not started. No connection to the server");
            // The action learns of the failure through onError, with a null first argument and the
            // flag set to true.
            action_.onError(null, "Отсутвует подключение к серверу", true);
        }
        else {
            // The task receives its parameters in this order: connection, action, transaction.
            Object[] paramsObjs = {this, action_, trans_};
            _currentApplyUpdatesTask = new ApplyUpdatesTask();
            _currentApplyUpdatesTask.safeExecute(paramsObjs);
            result = true;
        }
        return result;
    }
    
    public boolean isOnline() {
        return _isOnline;
    }
    
    /**
     * Only clears the flag; unlike disconnect it sends no logout request.
     */
    public void connectionLost() {
        _isOnline = false;
    }
    
    public DataProxyRepositoryHttp getDataProxyRepository() {
        return _dataProxyRepo;
    }
    
    @Override
    public String getSessionID() {
        return _sessionID;
    }
    
    public String getApplyUpdatesUrl() {
        return _address + "/ApplyUpdates";
    }
    
    public String getGetDataRequestUrl() {
        return _address + "/GetData";
    }
    
    public String getLogoutRequestUrl() {
        return getLogoutRequestUrl(_address);
    }
    
    public static String getLogoutRequestUrl(final String serverAddress_) {
        return serverAddress_ + "/Logout";
    }
    
    public String getRemoteCallUrl() {
        return _address + "/RemoteCall";
    }
    
    public String getCallbackRequestUrl() {
        return _address + "/RequestCB";
    }
    
    /**
     * Clears the field so isApplyUpatesActive returns false once the update task reports it is
     * done.
     */
    public void onApplyUpdatesReady() {
        _currentApplyUpdatesTask = null;
    }
    
    public String getAddress() {
        return _address;
    }
    
    /**
     * A null field means no task was started and gives false. Otherwise any status other than
     * FINISHED, including PENDING, counts as active.
     */
    public boolean isGetDataActive() {
        return _currentGetDataTask != null ? _currentGetDataTask.getStatus() != AsyncTask.Status.FINISHED : false;
    }
    
    public boolean isRemoteCallActive() {
        return _currentRemoteCallTask != null ? _currentRemoteCallTask.getStatus() != AsyncTask.Status.FINISHED : false;
    }
    
    public boolean isApplyUpatesActive() {
        return _currentApplyUpdatesTask != null ? _currentApplyUpdatesTask.getStatus() != AsyncTask.Status.FINISHED : false;
    }
    
    /**
     * Disconnect runs inside try so that the tasks in the finally block are cancelled even if
     * disconnect throws. Each cancel has its own catch so one failure does not skip the others.
     */
    @Override
    public synchronized void close() throws IOException {
        try {
            disconnect();
        }
        finally {
            if (_currentGetDataTask != null) {
                try {
                    _currentGetDataTask.cancel(true); 
                } catch (Exception e) {
                    CxLog.w(e, "Error while aborting GetDataTask");
                }
            }
            if (_currentRequestCBTask != null) {
                try {
                    _currentRequestCBTask.cancel(true);
                } catch (Exception e) {
                    CxLog.w(e, "Error while aborting RequestCBTask");
                }
            }
            if (_currentApplyUpdatesTask != null) {
                try {
                    _currentApplyUpdatesTask.cancel(true);
                } catch (Exception e) {
                    CxLog.w(e, "Error while aborting ApplyUpdatesTask");
                }
            }
        }
    }
    
    /**
     * Clearing the flag before sending means a second call sees the connection as offline and
     * sends no second logout request.
     */
    public void disconnect() {
        if (isOnline()) {
            _isOnline = false;
            startDisconnectTask(_context, getAddress(), getSessionID());
        }
    }
    
    /**
     * Static and driven only by the address and session ID, so a logout can be sent without a
     * connection instance. It returns as soon as the thread starts, and errors are only logged.
     */
    public static void startDisconnectTask(final Context context_, final String serverAddress_, final String sessionID_) {
        final Thread disconnectTask = new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    CxLog.w("CxMainService.disconnect: Logout request thread started");
                    // The anonymous CxConnection supplies nothing but the session ID for the
                    // logout request.
                    RequestHelper.processPost(context_, new CxBinaryHttpRequest<Object>(new CxConnection() {
                        @Override
                        public String getSessionID() {
                            return sessionID_;
                        }
                    }) {
                        
                        @Override
                        public boolean hasParametersData() {
                            return false;
                        }
                        
                        @Override
                        public boolean hasResultData() {
                            return false;
                        }
                        
                        @Override
                        protected Object handleResponseSuccess(DataReaderLevel level_) throws IOException {
                            CxLog.d(10, "CxMainService.disconnect: Finished");
                            return null;
                        }
                        
                        @Override
                        public String getUrl() {
                            return CxServerConnection.getLogoutRequestUrl(serverAddress_);
                        }
                        
                        @Override
                        public int getConnectTimeout() {
                            // The connect and request timeouts are both set to the same 4000
                            // value.
                            return 4000;
                        }
                        
                        @Override
                        public int getRequestTimeout() {
                            return 4000;
                        }
                        
                        @Override
                        protected void writeParamsData(DataWriterLevel level_) throws IOException {
                            // Do nothing
                        }
                        
                        @Override
                        public Object handleErrorResponse(int responseCode_) {
                            CxLog.w("CxMainService.disconnect: Invalid response code: " + responseCode_);
                            return null;
                        }
                        
                        @Override
                        public Object handleConnectionTimeout(Throwable e_) {
                            CxLog.w(e_, "CxMainService.disconnect: Connection timeout occurred");
                            return null;
                        }
                        
                        @Override
                        public Object handleReadTimeout(Throwable e_) {
                            CxLog.w(e_, "CxMainService.disconnect: Read timeout occurred");
                            return null;
                        }
                    });
                } catch (Throwable e) {
                    CxLog.w(e, "Error while disconnect on connection lost");
                }
            }
        });
        disconnectTask.start();
    }

    /**
     * Returns the password unchanged as passed to the constructor; only the address is normalized.
     */
    public String getPassword() {
        return _password;
    }
    
    public String getLogin() {
        return _login;
    }
}
