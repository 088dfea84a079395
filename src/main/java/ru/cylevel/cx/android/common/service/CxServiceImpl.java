/*
 * Implements the service side of the CxService binder interface that a UI client calls, handing
 * each request to the owning CxMainService. Login, disconnect, detach, closeData and startCall
 * post their work to the owner's Handler, while getState, getData, load and serviceCall run
 * directly on the calling binder thread. The attached CxServiceClient is kept in one field that
 * attachUI sets and a posted detachUI task clears; the notify methods read it once and drop the
 * message when no client is attached. load registers this object as the result handler for
 * accepted requests, so their results later arrive at onSuccess or onError.
 */
package ru.cylevel.cx.android.common.service;

import android.os.ParcelUuid;
import android.os.RemoteException;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxNullArgumentException;

@SuppressWarnings("unused")
public class CxServiceImpl
        extends CxService.Stub
        implements Closeable, GetDataRequestParamsEx.InternalResultHandler {

    /**
     * Source of the handler, connection, content and notification used by every method; the
     * constructor guarantees it is non-null.
     */
    private final CxMainService _owner;

    /**
     * Written under this object's lock; the notify methods copy it into a local first, so a
     * concurrent detach cannot turn it null between their check and their call.
     */
    private CxServiceClient _clientCallback;

    /**
     * Rejects a null owner at once, so no later method has to check it.
     */
    public CxServiceImpl(final CxMainService owner_) {
        if (owner_ == null) { throw new CxNullArgumentException("owner_"); }
        _owner = owner_;
    }

    /**
     * Cancels only the login task, with cancel(false), so a task that is already running is not
     * interrupted.
     */
    @Override
    public synchronized void close() throws IOException {
        if (_loginTask != null) _loginTask.cancel(false);
    }

    /**
     * Task from the latest connect; it is assigned inside the posted runnable, so it stays null
     * until that runnable runs, and a later connect replaces it.
     */
    private LoginTask _loginTask;

    /**
     * Not synchronized; the field is copied into a local so that the null check and the cancel act
     * on the same task, and cancel(true) may interrupt it, unlike close.
     */
    @Override
    public void cancelConnecting() throws RemoteException {
        final LoginTask task = _loginTask;
        if (task != null) {
            CxLog.w("CxService.cancelConnecting");
            task.cancel(true);
        } else {
            CxLog.d(10, "CxService.cancelConnecting: There is no active LoginTask");
        }
    }

    /**
     * Returns at once and does the work on the owner's Handler. If the after-logon request data
     * cannot be built, the callback gets processError and no task is created.
     */
    @Override
    public synchronized void connect(final String address1_, final String address2_, final String login_, final String password_,
                                     final CxServiceLogonCallback callback_)
            throws RemoteException {
        CxLog.w("CxService.Connect");
        _owner.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final byte[] afterLogonRequestData;
                try {
                    // Built before the task because it is passed to safeExecute as its fifth
                    // argument.
                    afterLogonRequestData = ServiceContentFactory.getAfterLogonRequestData(_owner, callback_, address1_, address2_, login_, null);
                } catch (Exception e) {
                    CxLog.w(e, "Error while starting LoginTask");
                    callProcessError(callback_, "Ошибка при получении параметров подключения");
                    return;
                }

                try {
                    // Stored before safeExecute, so cancelConnecting and close can reach the task
                    // once it starts.
                    _loginTask = new LoginTask(_owner, callback_, false, null);
                    _loginTask.safeExecute(address1_, address2_, login_, password_, afterLogonRequestData);
                } catch (Exception e) {
                    CxLog.w(e, "Error while starting LoginTask");
                    callProcessError(callback_, "Ошибка при создании задачи");
                }

                // Logs the addresses and login but never the password; it also runs after a failed
                // task creation.
                CxLog.d(10, "Service connect URL1:" + address1_ + " URL2:" + address2_ + " L:" + login_);
            }
        });
    }

    /**
     * A null callback is skipped, and a RemoteException from a dead client is only logged, so it
     * cannot escape the Handler runnable.
     */
    private void callProcessError(final CxServiceLogonCallback callback_, final String message_) {
        if (callback_ != null) {
            try { callback_.processError(message_); } catch (RemoteException e) { CxLog.w(e, "RemoteException while processing callback"); }
        }
    }

    /**
     * Only posts the owner's disconnect; the binder call returns before it runs.
     */
    @Override
    public synchronized void disconnect() throws RemoteException {
        _owner.getHandler().post(new Runnable() {
            @Override
            public void run() {
                CxLog.d(10, "CxMainService.disconnect: Start");
                _owner.disconnect();
            }
        });
    }

    /**
     * Replaces any earlier client without telling it, and hides the notification while a UI is
     * attached.
     */
    @Override
    public synchronized void attachUI(final CxServiceClient callback_) throws RemoteException {
        _clientCallback = callback_;
        CxLog.d(10, "Service attachUI");
        _owner.hideNotification();
    }

    /**
     * The detaching client is captured now and compared by identity later, so the posted task acts
     * only if the same object is still attached when it runs.
     */
    @Override
    public synchronized void detachUI() throws RemoteException {
        CxLog.d(10, "Service detachUI post task");
        final CxServiceClient detached = _clientCallback;

        // Until this runs, callbacks still go to the detaching client. The finally clears the
        // callback even if showNotification or releaseUIProxies throws. If another UI has
        // attached meanwhile, the task does nothing.
        _owner.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the check is done under the lock; the owner calls below run outside it, so
                // they do not hold this object's monitor, which the synchronized binder methods
                // also take.
                synchronized (CxServiceImpl.this) {
                    if (_clientCallback != detached) return;
                }
                try {
                    CxLog.d(10, "Service detachUI in main thread start");
                    _owner.showNotification();
                    final CxServerConnection connection = _owner.getConnection();
                    if (connection != null) connection.getDataProxyRepository().releaseUIProxies();
                } finally {
                    // Checked again because attachUI may have run while the notification and proxy
                    // release were in progress.
                    synchronized (CxServiceImpl.this) { if (_clientCallback == detached) _clientCallback = null; }
                }
            }

        });
    }

    /**
     * No connection gives Initialized; otherwise isOnline picks Connected or Offline.
     */
    @Override
    public synchronized CxServiceState getState() throws RemoteException {
        return _owner.getConnection() != null ?
                (_owner.getConnection().isOnline() ? CxServiceState.Connected : CxServiceState.Offline) :
                CxServiceState.Initialized;
    }

    /**
     * Serialises the DataProxy found under the given instance ID while holding the repository
     * lock, so the proxy cannot change mid-write. Returns null for an unknown ID or a write error.
     * Needs a live connection, since getConnection() is used without a check.
     */
    @Override
    public synchronized byte[] getData(final String instanceID_) throws RemoteException {
        final DataProxyRepositoryHttp repository = _owner.getConnection().getDataProxyRepository();
        synchronized (repository) {
            final DataProxy proxy = repository.getByInstanceID(instanceID_);
            if (proxy == null) {
                CxLog.d(30, "CxServiceImpl.getData: Requested DataProxy does not exists (InstanceID: {0})", instanceID_);
                return null;
            } else {
                try {
                    return BinaryRWHelper.write(proxy);
                } catch (IOException e) {
                    CxLog.w(e, "CxServiceImpl.getData: Error while writing DataProxy data (InstanceID: {0})", proxy.getID());
                    return null;
                }
            }
        }
    }

    /**
     * loadForUI returns one task per request, in the same order. Only accepted requests get this
     * object and their task ID as result handler, so their results arrive at onSuccess or onError.
     * Example: params [a, b] with tasks [ACCEPTED, other] wires only a.
     */
    @Override
    public synchronized CxServiceTask[] load(final GetDataRequestParamsEx[] params_) throws RemoteException {
        CxLog.d(30, "CxMainService.load: Before processing");
        final CxServiceTask[] result = _owner.getConnection().getDataProxyRepository().loadForUI(params_, _owner.getHandler());

        for (int i = 0; i < params_.length; i++) {
            final CxServiceTask task = result[i];
            if (task.getState() == CxServiceTask.TS_ACCEPTED) {
                final GetDataRequestParamsEx param = params_[i];
                param.setInternalResultHandlerOptions(task.getID(), this);
            }
        }
        CxLog.d(30, "CxMainService.load: After processing");
        return result;
    }

    /**
     * A null ID is logged and dropped before any post. Otherwise the release runs on the Handler
     * and is skipped, with a warning, when there is no connection or repository by then.
     */
    @Override
    public synchronized void closeData(final String instanceID_) throws RemoteException {
        if(instanceID_ == null) {
            CxLog.w("CxMainService.closeData: Warning instanceID_ is null");
        } else {
            _owner.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    CxLog.d(30, "CxMainService.closeData: Before processing, InstanceID: " + instanceID_);
                    try {
                        final CxServerConnection connection = _owner.getConnection();
                        final DataProxyRepositoryHttp dataProxyRepository = connection == null ? null : connection.getDataProxyRepository();
                        if(dataProxyRepository == null) {
                            CxLog.w("CxMainService.closeData: Unable to perform (connection: {0}, dataProxyRepository: {1}, InstanceID: {2})", connection, dataProxyRepository, instanceID_);
                        }else {
                            dataProxyRepository.releaseProxyFromUI(instanceID_);
                        }
                    } finally {
                        CxLog.d(30, "CxMainService.closeData: After processing, InstanceID: " + instanceID_);
                    }
                }
            });
        }
    }

    /**
     * Every call starts as attempt 1 of the retry loop in postToUIStartCall and tryStartCall.
     */
    @Override
    public synchronized void startCall(final ParcelUuid id_, final String methodName_, final ParameterValuesParcelable parameters_)
            throws RemoteException {
        postToUIStartCall(id_, methodName_, parameters_, 1);
    }

    /**
     * Each attempt is a fresh runnable on the owner's Handler, so a retry runs after work already
     * queued; the "Before processing" line is logged only for the first attempt.
     */
    private void postToUIStartCall(final ParcelUuid id_, final String methodName_, final ParameterValuesParcelable parameters_, final int attemptsCount_) {
        _owner.getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean isStarted = false;
                if(attemptsCount_ == 1) {
                    CxLog.d(30, "CxMainService.startCall: Before processing, Method: " + methodName_);
                }

                try {
                    // False means the call was reposted, so "After processing" is logged only once
                    // the call has been started or failed for good.
                    final boolean done = tryStartCall(id_, methodName_, parameters_, attemptsCount_);
                    if (done) {
                        CxLog.d(30, "CxMainService.startCall: After processing, Method: " + methodName_);
                    }
                } finally {
                    if(isStarted)
                        CxLog.d(30, "CxMainService.startCall: After processing, Method: " + methodName_);
                }
            }
        });
    }

    /**
     * Returns false only when it reposts. With content present it starts the call; if the owner is
     * disconnected it fails the call; otherwise it reposts until attempt 5, which fails. Example:
     * content missing on attempts 1 to 4 gives four reposts, and attempt 5 reports failure after 5
     * tries.
     */
    private boolean tryStartCall(final ParcelUuid id_, final String methodName_, final ParameterValuesParcelable parameters_, final int attemptsCount_) {
        boolean done = true;
        final ApplicationServiceContent content = _owner.getContent();
        if (content == null) {
            if (_owner.isDisconnected()) {
                CxLog.w("CxMainService.startCall: Unable to process, service is disconnected. Method: " + methodName_);
                // Reported with isConnectionError false, through the attached client if there is
                // one.
                callFailed(id_.getUuid(), "Ошибка при выполнении метода " + methodName_ +
                        ".\nСлужба приложения отключена", false);
            } else if(attemptsCount_ >= 5) {
                CxLog.w("CxMainService.startCall: Failed to process within {0} tries. Method: {1}", attemptsCount_, methodName_);
                callFailed(id_.getUuid(), "Ошибка при выполнении метода " + methodName_ +
                        ".\nНе удалось выполнить метод за "+ attemptsCount_ +" попыток", false);
            }else {
                CxLog.w("CxMainService.startCall: Unable to process, service content is null. Will repost to UI thread. Method: " + methodName_);
                //Содержимое службы ещё не создано: повторяем вызов позже в UI потоке
                postToUIStartCall(id_, methodName_, parameters_, attemptsCount_ + 1);
                done = false;
            }
        } else {
            if(attemptsCount_ > 1) {
                CxLog.w("CxMainService.startCall: Before processing reposted call, Method: " + methodName_);
            }
            // Reposted calls reach this point with attemptsCount_ above 1 and are logged as such
            // first.
            content.startCall(id_.getUuid(), methodName_, parameters_);
        }
        return done;
    }

    /**
     * Runs synchronously on the binder thread without the object lock. It checks for content up to
     * five times with a 200 ms sleep after each miss, about one second in all. It then returns the
     * content's result, null if the content throws, RESULT_UIExit when disconnected, or
     * RESULT_UIRestart after five misses.
     */
    @Override
    public ParameterValuesParcelable serviceCall(final String methodName_, final ParameterValuesParcelable parameters_) throws RemoteException {
        for(int i = 0; i < 5; i++) {
            final ApplicationServiceContent content = _owner.getContent();

            // Answered on the first pass without waiting: RESULT is simply whether content exists
            // right now.
            if ("Common.IsServiceActive".equals(methodName_)) {
                return new ParameterValuesParcelable(new ParamValue("RESULT", content == null ? false : true));
            }

            if(content != null) {
                CxLog.d(30, "CxMainService.serviceCall: Before processing, Method: {0}", methodName_);

                try {
                    return content.serviceCall(methodName_, parameters_ == null ? null : parameters_.createValuesArray());
                } catch (Throwable e) {
                    CxLog.w(e, "Error while processing service call, Method: {0}", methodName_);
                    return null;
                } finally {
                    CxLog.d(40, "CxMainService.serviceCall: After processing, Method: {0}", methodName_);
                }
            }else {
                if (_owner.isDisconnected()) {
                    return new ParameterValuesParcelable(new ParamValue("RESULT_UIExit", true));
                } else {
                    CxLog.w("CxMainService.serviceCall: ApplicationServiceContent is null, Method: {0} Attempt: {1}", methodName_, (i + 1));
                    // An interrupt is swallowed and the loop moves on to its next attempt.
                    try { Thread.sleep(200); } catch (InterruptedException e1) {}
                }
            }
        }

        //ApplicationServiceContent так и не появился за все попытки
        return new ParameterValuesParcelable(new ParamValue("RESULT_UIRestart", true));
    }

    /**
     * The same pattern is used by each client notifier: read the field once, return if no client
     * is attached, and log rather than rethrow a RemoteException from a dead client.
     */
    public void refreshUI(final boolean isOnline_, final boolean modulesReady_) {
        final CxServiceClient callback = _clientCallback;
        if (!checkClientCallback(callback, "refreshUI")) return;

        try {
            callback.refreshUI(isOnline_, modulesReady_);
        } catch (RemoteException e) { CxLog.w(e, "RemoteException while calling client callback (Method name: refreshUI)"); }

    }

    /**
     * Sends only the changed data ID; the client fetches the content itself.
     */
    public void notifyUIDataChanged(final String id_) {
        final CxServiceClient callback = _clientCallback;
        if (!checkClientCallback(callback, "notifyUIDataChanged")) return;

        try {
            callback.dataChanged(id_);
        } catch (RemoteException e) { CxLog.w(e, "RemoteException while calling client callback (method:dataChanged, DataProxyID:{0})", id_); }
    }

    public void notify(final String id_, final String message_) {
        final CxServiceClient callback = _clientCallback;
        if (!checkClientCallback(callback, "notify")) return;

        try {
            callback.notify(id_, message_);
        } catch (RemoteException e) { CxLog.w(e, "RemoteException while calling client callback (notify, NotificationID:{0})", id_); }

    }

    /**
     * Sends a failed task with no values and no binary data.
     */
    public void callFailed(final UUID id_, final String errorMessage_, final boolean isConnectionError_) {
        final CxServiceClient callback = _clientCallback;
        if (!checkClientCallback(callback, "callFailed")) return;

        try {
            callback.processCallResult(CxServiceTask.createFail(id_, isConnectionError_, errorMessage_), null, null);
        } catch (RemoteException e) { CxLog.w(e, "RemoteException while calling client callback (method:dataChanged, DataProxyID:{0})", id_); }
    }

    /**
     * Wraps the results in a ParameterValuesParcelable and pairs them with a done task for the
     * same call ID.
     */
    public void callSuccess(final UUID id_, final ParamValue[] results_, final byte[] binaryData_) {
        final CxServiceClient callback = _clientCallback;
        if (!checkClientCallback(callback, "callSuccess")) return;

        try {
            callback.processCallResult(CxServiceTask.createDone(id_), new ParameterValuesParcelable(results_), binaryData_);
        } catch (RemoteException e) { CxLog.w(e, "RemoteException while calling client callback (method:dataChanged, DataProxyID:{0})", id_); }
    }

    /**
     * Owns result_ on entry. With no client it is released and a null is ignored. With a client,
     * null throws; otherwise the proxy ID is sent and the proxy goes to the repository via
     * reuseProxy, or is released if the callback throws.
     */
    @Override
    public void onSuccess(final UUID taskID_, final DataProxy result_) {
        final CxServiceClient callback = _clientCallback;
        if (!checkClientCallback(callback, "onSuccess")) {
            if (result_ != null) result_.release();
            return;
        }

        if (result_ == null) { throw new CxNullArgumentException("result_"); }
        final String proxyID = result_.getID();

        // Set only after the client has the proxy ID, so the proxy is kept only when the client
        // can refer to it.
        boolean callbackIsProcessed = false;
        try {
            callback.processLoadDataResponse(CxServiceTask.createDone(taskID_, proxyID));
            callbackIsProcessed = true;
        } catch (Exception e) {
            CxLog.w(e, "Error while calling callback: processLoadDataResponse (TaskID: {0}, DataProxyID: {1})", taskID_, proxyID);
        }

        if (callbackIsProcessed)
            _owner.getConnection().getDataProxyRepository().reuseProxy(result_, true, true);
        else
            result_.release();
    }

    /**
     * Reported as a failed task that is not a connection error; any exception from the client is
     * logged and swallowed.
     */
    @Override
    public void onError(final UUID taskID_, final String errorMessage_) {
        final CxServiceClient callback = _clientCallback;
        if (!checkClientCallback(callback, "onError")) return;

        try {
            callback.processLoadDataResponse(
                    CxServiceTask.createFail(taskID_, false, errorMessage_));
        } catch (Exception e) {
            CxLog.w(e, "Error while calling callback: processLoadDataResponse (TaskID: {0} RequestErrorMessage: {1})", taskID_, errorMessage_);
        }
    }

    /**
     * A null client is logged at level 30 and makes the caller skip its call.
     */
    protected boolean checkClientCallback(final CxServiceClient clientCallback_, final String methodName_) {
        if (clientCallback_ == null) {
            CxLog.d(30, "Service: Unable to call client method \"{0}\" (ClientCallback is not defined)", methodName_);
            return false;
        } else {
            return true;
        }
    }
}
