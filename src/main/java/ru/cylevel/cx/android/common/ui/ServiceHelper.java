/*
 * Keeps one process-wide connection to CxMainService and routes traffic both ways between the UI
 * and that service. createServiceConnection starts and binds the service, and CxServiceConnection
 * finishes the setup when the binding arrives. CxServiceClientImpl is the callback object the
 * service calls back into; it posts each event to the owner activity's UI thread. startCall and
 * processCallResult match asynchronous calls to their results by UUID in _serviceCalls. All of
 * this static state is read and written under the _syncRoot lock, and a non-null
 * _serviceCreateCallback marks a connection that is still being set up.
 */
package ru.cylevel.cx.android.common.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.CxService;
import ru.cylevel.cx.android.common.service.CxServiceClient;
import ru.cylevel.cx.android.common.service.CxServiceTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.data.TaxiDataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.ActionCallback;

public class ServiceHelper
{
	/**
	 * One lock for all static connection state and for the pending-call map. The binder callbacks
	 * take it too, so they wait until any UI-side step in progress finishes.
	 */
	final static Object _syncRoot = new Object();
	/**
	 * Result code set on the owner activity when the service disconnects. RESULT_FIRST_USER is 1,
	 * so the value is 2.
	 */
	public final static int ACTIVITY_RESULT_SERVICE_STOPPED = Activity.RESULT_FIRST_USER + 1;
	
	private static boolean startService(Context activityContext_)
	{
        synchronized (_syncRoot)
        {
	        final Intent intent = new Intent(activityContext_, CxMainService.class);
	        // Counts as success only when startService returns a component name rather than null.
	        return activityContext_.startService(intent) != null;            	
        }
	}
        
	private static boolean stopService(Context activityContext_)
	{
        synchronized (_syncRoot)
        {
	        final Intent intent = new Intent(activityContext_, CxMainService.class);
	        return activityContext_.stopService(intent);                    
        }
	}
	
	private static boolean bindService(Context activityContext_)
	{
		final Intent intent = new Intent(activityContext_, CxMainService.class);
		// Flags of 0 do not ask Android to create the service, so binding depends on the earlier
		// startService call. Results arrive in the static _serviceConection.
		return activityContext_.bindService(intent, _serviceConection, 0);
	}

	private static void unbindService(Context owner_, ServiceConnection connection_)
	{
        synchronized (_syncRoot) 
        {
            owner_.unbindService(connection_);
        }
	}

    public static CxService getService()
    {
    	synchronized (_syncRoot) 
    	{
    		// Throws CxInvalidOperationException when there is no connection or it is still being
    		// set up. It may return null once the service has disconnected.
    		return getServiceConnection().getService();
    	}
    }
    
    /**
     * Makes a synchronous call into the service and returns its values. It returns null when the
     * service returns null. Every failure, including remote errors, is thrown as
     * CxTerminateUIException, so callers need to handle only that one type.
     */
    public static ParamValue[] serviceCall(final String methodName_, final ParameterValuesParcelable params_) throws CxTerminateUIException
    {
    	try
    	{
        	final ParameterValuesParcelable res = getService().serviceCall(methodName_, params_);
        	if (res != null)
        	{
        		for (final ParamValue pv : res.getValues())
        		{
        			// If any returned value is named RESULT_UIExit or RESULT_UIRestart, the call
        			// counts as one the service cannot handle directly.
        			if ("RESULT_UIExit".equals(pv.getName()) || "RESULT_UIRestart".equals(pv.getName()))
        			{
        				// MessageFormat fills {0} with the method name and {1} with the
        				// parameters' string form, so a call to "load" gives "load(...)".
        				throw new CxTerminateUIException("Ошибка прямого вызова фонового процесса приложения.\n" +
        						"Процесс не может обработать данный вызов.\n" +
        						"Вызываемый метод: {0}({1})", methodName_, params_);        				
        			}
        		}
        		return res.createValuesArray();    			
        	}
        	return null;
    	}
    	catch (RemoteException ex)
    	{
    		throw new CxTerminateUIException(ex,
    				"Ошибка прямого вызова фонового процесса приложения.\n" +
    				"Возможно процесс был остановлен.\n" +
    				"Вызываемый метод: {0}({1})", methodName_, params_);
    	}
    	catch (Exception ex)
    	{
    		throw new CxTerminateUIException(ex,
    				"Ошибка прямого вызова фонового процесса приложения.\n" +
    				"Вызываемый метод: {0}({1})", methodName_, params_);
    	}
    }
	
    /**
     * Binder stub given to the service by attachUI. The service calls these methods on a binder
     * thread, and each one either hands its work to the UI thread or returns at once.
     */
    public static class CxServiceClientImpl extends CxServiceClient.Stub
    {
		@Override
		public void processLoadDataResponse(final CxServiceTask task_) throws RemoteException
		{
			// The posted task looks the connection up again when it runs. By then the UI may have
			// detached, so it uses the null-tolerant tryGetServiceConnection.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (_syncRoot)
					{
						CxServiceConnection cs = tryGetServiceConnection();
						DataProxyRepositoryUI repo = (cs == null) ? null : cs.getRepository();
						// When no repository exists or the repository does not accept the task,
						// the service-side data named by the result resource ID is closed. This
						// keeps it from staying open with no holder.
						if (repo == null || !repo.processGetDataResult(task_))
						{
							final String resultResourceID = task_.getResultResourceID();
							if (resultResourceID == null)
								CxLog.w("UI: Warning unable to processLoadDataResponse, ResultResourceID is null. Task: {0}", task_);
							else
							{
								try
								{
									getService().closeData(resultResourceID);
								}
								catch (RemoteException e)
								{
									CxLog.w(e, "RemoteException while closing DataProxy (InstanceID: {0})", resultResourceID);
								}
								catch (Exception e)
								{
									CxLog.w(e, "Exception while closing DataProxy (InstanceID: {0})", resultResourceID);
								}
							}
						}
					}
				}
			});
		}

		/**
		 * Uses getServiceConnection, so this throws while no connection exists or one is still
		 * being set up. The task is dropped with a warning if no owner activity is set.
		 */
		public void runOnUiThread(Runnable task_)
		{
			synchronized (_syncRoot)
			{
				CxServiceConnection cs = getServiceConnection();
				cs.runOnUiThread(task_);
			}
		}

		@Override
		public void dataChanged(final String instanceID_) throws RemoteException
		{
			// The instance ID identifies which data proxy changed. The repository handles it only
			// if the repository still exists when the task runs.
			getServiceConnection().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (_syncRoot)
					{
						CxServiceConnection cs = tryGetServiceConnection();
						DataProxyRepositoryUI repo = (cs == null) ? null : cs.getRepository();
						if (repo != null)
							repo.processDataChanged(instanceID_);
						else
							CxLog.w("UI: Unable to process dataChanged service event. DataProxyRepositoryUI is not defined or was destroyed (DataProxyID: {0})", instanceID_);
					}
				}
			});
		}

		@Override
		public void processCallResult(final CxServiceTask task_, final ParameterValuesParcelable results_, final byte[] resultData_) throws RemoteException
		{
			synchronized (_syncRoot)
			{
				// Removing the entry under the lock means each call ID delivers at most one
				// result. IDs not found, for example after detachUIFromService cleared the map,
				// are only logged.
				final ServiceAsyncCallCB cb = _serviceCalls.remove(task_.getID());
				if (cb != null)
				{
					ServiceHelper.getServiceConnection().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// State 2: task completed successfully
							if (task_.getState() == CxServiceTask.TS_DONE)
								cb.onSuccess((results_ == null) ? null : results_.createValuesArray(), resultData_);
							else
								cb.onError(task_.getErrorDescription());
						}
					});
				}
				else
					CxLog.w("UI: CxServiceClientImpl.processCallResult: Task with id {0} does not exist (Call result: {1})", task_.getID(), task_.getStateString());
			}
		}
			
		@Override
		public void refreshUI(final boolean isOnline_, final boolean modulesReady_) throws RemoteException
		{
			CxLog.d(30, "UI: CxServiceClientImpl.refreshUI");
			CxServiceConnection cs = null;
			// Connection lookup failures are caught here so that an event arriving with no
			// connection is only logged and does not go back to the service as an error.
			try 
			{
				cs = getServiceConnection();
			} 
			catch (Exception e) 
			{
				CxLog.w(e, "UI: Unable to get UI service connection");
			}
			if (cs != null)
				cs.refreshUI(isOnline_, modulesReady_);
		}

		@Override
		public void notify(final String id_, final String message_) throws RemoteException
		{
			CxLog.d(30, "UI: CxServiceClientImpl.refreshUI");
			CxServiceConnection cs = null;
			try 
			{
				cs = getServiceConnection();
			}
			catch (Exception e)
			{
				CxLog.w(e, "UI: Unable to get UI service connection");
			}
			if (cs != null)
				cs.notify(id_, message_);			
		}
    }
    
    /**
     * Android callback object for the binding. It also holds the service interface, the client
     * stub, the data repository and the activity whose UI thread receives events.
     */
    public static class CxServiceConnection implements ServiceConnection
    {
		private CxService _service;
		private CxServiceClientImpl _serviceClientImpl;
		private DataProxyRepositoryUI _repository;
		private CxActivity _ownerActivity;
    	
    	public void onServiceDisconnected(ComponentName name_)
    	{
    		synchronized (_syncRoot)
    		{
    			// Clearing the static connection lets the next createServiceConnection build a new
    			// one. The owner is read and cleared before finishing it, so it is finished only
    			// once.
    			_service = null;
    			_serviceConection = null;
    			CxLog.d(10, "UI: CxServiceConnection: Service disconnected");
    			CxActivity activity = _ownerActivity;
    			_ownerActivity = null;
    			if (activity != null)
    			{
    				activity.setResult(ACTIVITY_RESULT_SERVICE_STOPPED);
    				activity.finish();
    			}
    		}
    	}
    	
    	public void onServiceConnected(ComponentName name_, IBinder service_)
    	{
    		synchronized (_syncRoot)
    		{
    			CxLog.d(10, "UI: CxServiceConnection.onServiceConnected: START");
    			    			
    			// The pending callback is read before it is cleared, so it can still be told the
    			// outcome after the static field is reset.
    			ActionCallback<CxService, CxException> createCB = _serviceCreateCallback;
    			
    			try
    			{
    				_service = CxService.Stub.asInterface(service_);
    				
    				CxLog.d(10, "UI: CxServiceConnection.onServiceConnected: Before attachUI");
    				
        			_serviceClientImpl = new CxServiceClientImpl();
    				// attachUI catches its own errors. If asInterface returned null, that failure
    				// is only logged there, and the null check below reports it.
    				attachUI();
    			}
    			catch (Throwable ex)
    			{
    				_serviceConection = null;
    				_serviceCreateCallback = null;
    				if (createCB != null)
    					createCB.onError(new CxException(ex, "Error while obtaining service interface"));
    			}
				// Cleared on every path, which ends the in-progress state that makes
				// getServiceConnection throw.
				_serviceCreateCallback = null;

    			if (_service == null)
    			{
    				_serviceConection = null;
    				CxLog.d(10, "UI: CxServiceConnection.onServiceConnected: The service interface is empty");
    				if (createCB != null)
    					createCB.onError(new CxException("The service interface is empty"));
    			}
    			else
    			{
    				CxLog.d(10, "UI: CxServiceConnection.onServiceConnected: Success, before create DataProxyRepositoryUI");
    				if (createCB != null)
    					createCB.onSuccess(_service);				
    			}
    		}
    	}
    	
    	/**
    	 * Each call replaces the repository, so every successful attachUI starts with a new, empty
    	 * repository.
    	 */
    	protected void createDataProxyRepository(DataProxyFactory factory_)
    	{
    		_repository = new DataProxyRepositoryUI(this, factory_);
    	}
    	
    	protected DataProxyFactory createDataProxyFactory()
    	{
    	    return new TaxiDataProxyFactory();
    	}
    	
    	protected void attachUI()
    	{
			try
			{
				// The client stub is registered before the repository is built. If registration
				// throws, the old repository is kept and the error is only logged.
				_service.attachUI(_serviceClientImpl);
				CxLog.d(20, "UI: ServiceHelper.attachUI: Attached successfully");
				DataProxyFactory factory = createDataProxyFactory();
				createDataProxyRepository(factory);
				CxLog.d(20, "UI: ServiceHelper.attachUI: Data repository created (Repo: {0} DataProxyFactory: {1})", _repository, factory);
			}
			catch (Exception ex)
			{
				CxLog.w(ex, "UI: Error while attachUI");
			}    		
    	}
    	
    	protected void detachUI()
    	{
			try
			{
				CxLog.d(30, "UI: ServiceHelper.detachUI: START");
				_service.detachUI();
	    		CxLog.d(20, "UI: ServiceHelper.detachUI: Detached successfully");
	    		CxLog.d(20, "UI: ServiceHelper.detachUI: Data repository reset");
	    		// This is reached only when service.detachUI succeeds. A failure leaves the
	    		// repository in place.
	    		_repository = null;
	    		CxLog.d(30, "UI: ServiceHelper.detachUI: END");
			}
			catch (Exception ex)
			{
				CxLog.w(ex, "UI: Error while detachUI");
			}
    	}
    	
        public CxService getService()
        {
        	return _service;
        }
        
        public DataProxyRepositoryUI getRepository()
        {
        	return _repository;
        }
        
        public void runOnUiThread(Runnable task_)
        {
        	synchronized (_syncRoot) 
        	{
        		// With no owner activity the task is never run. Events arriving between a detach
        		// and the next attach are therefore lost, with a warning.
        		if (_ownerActivity != null)
        			_ownerActivity.runOnUiThread(task_);
        		else
        			CxLog.w(new CxInvalidOperationException("Unable to process task in UI thread"), "Owner activity is not defined");
			}
        }

		protected void setOwnerActivity(CxActivity value_)
		{
			synchronized (_syncRoot) 
			{
				_ownerActivity = value_;
			}
		}
		
		protected void refreshUI(final boolean isOnline_, final boolean modulesReady_)
		{
			// The owner is read once into a final local, so the posted task uses the same activity
			// even if the field changes before it runs.
			final CxActivity ownerActivity = _ownerActivity;
			if (ownerActivity == null)
				CxLog.d(20, "UI: Cannot refresh UI (Main activity is not specified)");
			else
			{
				CxLog.d(30, "UI: Before refreshUI (MainActivity: {0})", ownerActivity.getClass().getName());
				ownerActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ownerActivity.refreshUI(isOnline_, modulesReady_);
					}
				});
				// Logged once the task is posted, which may be before refreshUI has run.
				CxLog.d(30, "UI: After refreshUI (MainActivity: {0})", ownerActivity.getClass().getName());
			}
		}

		protected void notify(String id_, final String message_)
		{
			CxActivity ownerActivity = _ownerActivity;
			// A null message is skipped before the activity is checked.
			if (message_ == null)
				CxLog.d(20, "UI: Notification skipped (Empty message) NotificationID: {0}", id_);
			else if (ownerActivity == null)
				CxLog.d(20, "UI: Cannot notify. Main activity is not specified. (NotificationID: {0}; Message: {1})", id_, message_);
			else
			{
				CxLog.d(30, "UI: Before notify (MainActivity: {0}; NotificationID: {1}; Message: {2})", 
						ownerActivity.getClass().getName(), id_, message_);
				final CxActivity f_ownerActivity = ownerActivity;
				final String f_id_ = id_;
				ownerActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The ID NOTIFICATION_INTERNAL_MESSAGE is shown as an information dialog.
						// Every other ID is shown as a toast.
						if ("NOTIFICATION_INTERNAL_MESSAGE".equals(f_id_)) {
							CxDialogs.information(f_ownerActivity, message_, null);
						}
						else {
							f_ownerActivity.showToast(message_);
						}
					}
				});
				CxLog.d(30, "UI: After notify (MainActivity: {0}; NotificationID: {1}; Message: {2})",  ownerActivity.getClass().getName(), f_id_, message_);
			}
		}
    	
    }
    
    /**
     * Both constructors format the message with MessageFormat, so format_ uses {0}, {1}…
     * placeholders filled from args_.
     */
    public static class CxTerminateUIException extends CxException
    {

		public CxTerminateUIException(String format_, Object... args_)
		{
			super(MessageFormat.format(format_, args_));
		}

		public CxTerminateUIException(Throwable ex_, String format_, Object... args_)
		{
			super(MessageFormat.format(format_, args_), ex_);
		}
		
    }
    
    /**
     * Strict lookup. It throws when no connection exists or while _serviceCreateCallback shows
     * setup is still in progress. It never returns null.
     */
    public static CxServiceConnection getServiceConnection()
    {
        CxServiceConnection result;
        synchronized (_syncRoot) 
        {
            result = _serviceConection;
            if (result == null)
            	throw new CxInvalidOperationException("Service connection is not initialized");			
            if (_serviceCreateCallback != null)
            	throw new CxInvalidOperationException("Connection to the service is not initialized (initialization in process)");			
		}
        return result;    	
    }
    
    /**
     * Same rule as getServiceConnection, but it returns null in place of each exception.
     */
    public static CxServiceConnection tryGetServiceConnection()
    {
        CxServiceConnection result = null;
        synchronized (_syncRoot) 
        {
            result = _serviceConection;
            if (result != null && _serviceCreateCallback != null)
            	result = null;
		}
        return result;    	
    }    
    
    public static CxService tryGetService()
    {
    	CxService result = null;
        synchronized (_syncRoot) 
        {
    		if (_serviceConection != null && _serviceCreateCallback == null)
    			result = _serviceConection.getService();
		}    	
    	return result;
    }
    
    /**
     * Non-null only between the start of binding and onServiceConnected, or until binding fails.
     */
    private static ActionCallback<CxService, CxException> _serviceCreateCallback;
    private static CxServiceConnection _serviceConection;
    /**
     * Maps each call ID from startCall to the callback waiting for its result.
     */
    private static final HashMap<UUID, ServiceAsyncCallCB> _serviceCalls = new HashMap<UUID, ServiceAsyncCallCB>();
    
    /**
     * Returns true only when binding has started; the callback then fires later from
     * onServiceConnected. Every other branch returns false, after calling the callback at once,
     * logging, or throwing.
     */
    public static boolean createServiceConnection(
    		Activity requester_, boolean throwIfConnecting_, ActionCallback<CxService, CxException> callback_)
    {
    	boolean result = false;
        synchronized (_syncRoot) 
        {
        	CxLog.d(10, "UI: ServiceHelper.createServiceConnection: START");
    		// A second request during setup throws if throwIfConnecting_ is set. Otherwise it is
    		// only logged and its callback is never called.
    		if (_serviceCreateCallback != null)
    		{
    			if (throwIfConnecting_)
        			throw new CxInvalidOperationException("Creating is already started. Unable to process more than one createServiceConnection request");
    			CxLog.w("UI: Creating is already started. Unable to process more than one createServiceConnection request");
    		}
    		else if (_serviceConection != null)
    		{
    			CxLog.d(10, "UI: ServiceHelper.createServiceConnection: ServiceConnection already exists, try to get Service");
    			CxService svc = _serviceConection.getService();
    			CxLog.d(10, "UI: ServiceHelper.createServiceConnection: ServiceConnection already exists but Service is null");
    			// An existing connection is reported at once, with whatever service it holds,
    			// which may be null.
    			callback_.onSuccess(svc);
    		}
    		else 
    		{
    			// Starting and binding use the application context, so the service and binding are
    			// not tied to the requesting activity's lifetime.
    			final Context applicationContext = requester_.getApplicationContext();
    			
    			boolean isServiceCreated;
    			try
    			{
    				CxLog.d(10, "UI: ServiceHelper.createServiceConnection: Before startService");
    				isServiceCreated = startService(applicationContext);
    			}
    			catch (Exception ex)
    			{
    				callback_.onError(new CxException(ex, "Error while creating service"));
    				return result;
    			}
        		
    			// The callback must be stored before bindService runs so that onServiceConnected
    			// finds it. Its presence also makes other lookups treat the connection as not yet
    			// ready.
    			_serviceCreateCallback = callback_;
    			
    			try
    			{
        			_serviceConection = new CxServiceConnection();
	    			if (isServiceCreated)
	    				CxLog.d(10, "UI: ServiceHelper.createServiceConnection: Service is already created");
	    			else
	    				CxLog.d(10, "UI: ServiceHelper.createServiceConnection: Creating of the service started");
	    			bindService(applicationContext);
    			}
    			catch (Throwable ex)
    			{
    				CxLog.w(ex, "UI: Error while binding to the service");
    				// Both fields are reset before onError, so a retry from the callback starts
    				// from a clean state.
    				_serviceCreateCallback = null;
    				_serviceConection = null;
    				callback_.onError(new CxException(ex, "Error while binding to the service"));
    				return result;
    			}

				result = true;
    		} 
		}
    	return result;
    }
   
    public static boolean hasServiceConnection()
    {
    	return _serviceConection != null && _serviceCreateCallback == null;
    }
    
    /**
     * Detaches the UI only if the service interface is present, then unbinds, then stops the
     * service. The stop sits in finally, so it runs even if the detach or unbind steps throw.
     */
    public static void closeServiceConnection(Activity requester_)
    {
		synchronized (_syncRoot) 
		{
			if (_serviceCreateCallback != null)
				CxLog.w("UI: ServiceHelper.closeServiceConnection: There is active createServiceConnection request");
			
			try
			{
				if (_serviceConection != null)
				{
					final CxService service = _serviceConection.getService();
					if (service != null)
						_serviceConection.detachUI();				
					
					CxLog.d(10, "UI: ServiceHelper.closeServiceConnection: Before unbind service");
					try
					{
						unbindService(requester_.getApplicationContext(), _serviceConection);
					}
					catch (Exception ex)
					{
						CxLog.w(ex, "UI: Error while unbinding service");
					}
					// Cleared even when unbinding failed, so no later lookup returns this
					// connection.
					_serviceConection = null;
				}				
			}
			finally
			{
				CxLog.d(10, "UI: ServiceHelper.closeServiceConnection: Before stop service");
				try
				{
					stopService(requester_.getApplicationContext());
					CxLog.d(10, "UI: ServiceHelper.closeServiceConnection: After stop service");					
				}
				catch (Exception ex)
				{
					CxLog.w(ex, "UI: Error while service stop");
				}
			}
		}    	    	
    }    

	/**
	 * Does nothing while setup is in progress or no connection exists. The owner is set before
	 * attachUI so that events the service sends after attaching have an activity to run on.
	 */
	public static void attachUIToService(CxActivity mainActivity_)
	{
		synchronized (_syncRoot) 
		{
			if (ServiceHelper.hasServiceConnection())
			{
				CxServiceConnection cs = getServiceConnection();
				cs.setOwnerActivity(mainActivity_);
				cs.attachUI();
			}
		}
	}
	
	public static void detachUIFromService()
	{
		synchronized (_syncRoot) 
		{
			if (ServiceHelper.hasServiceConnection())
			{
				CxServiceConnection cs = getServiceConnection();
				cs.setOwnerActivity(null);
				// Pending callbacks are dropped without being called, and their later results are
				// logged as unknown IDs.
				_serviceCalls.clear();
				cs.detachUI();
			}
		}
	}
	
	/**
	 * Holding the lock until the callback is stored makes a result arriving on a binder thread
	 * wait in processCallResult until it can find the entry. getService throws if no connection is
	 * ready. A null callback is stored but later handled as an unknown ID.
	 */
	public static void startCall(String methodName_, ParamValue[] parameters_, ServiceAsyncCallCB callback_) throws CxTerminateUIException
	{
		synchronized (_syncRoot) 
		{
			UUID callID = UUID.randomUUID();
			try 
			{
				CxService svc = ServiceHelper.getService();
				if (svc == null)
					throw new CxTerminateUIException("Ошибка обращения к фоновому процессу приложения.\n" +
							"Возможно процесс был остановлен.\n" +
							"Вызываемый метод: {0}({1})", methodName_, parameters_);
				svc.startCall(new ParcelUuid(callID), methodName_,
						new ParameterValuesParcelable(parameters_));
				_serviceCalls.put(callID, callback_);
			} 
			catch (RemoteException e) 
			{
				// After a remote failure the callback is not stored. It gets onError with the
				// restart advice, if a callback was given.
				CxLog.w(e, "UI: RemoteException while CxService.startCall(MethodName: {0})", methodName_);
				// Считаем, что все плохо
				if (callback_ != null)
					callback_.onError("Ошибка при обращении к службе.\n" +
							"Рекомендуется перезапустить приложение");
			}
		}
	}

	/**
	 * Counts calls started and not yet answered or cleared.
	 */
	public static int getActiveAsyncCallsCount()
	{
		int result = 0;
		synchronized (_syncRoot) 
		{
			result = _serviceCalls.size();
		}
		return result;
	}    
	
	/**
	 * Throws like getServiceConnection. It may return null before attachUI has built a repository
	 * or after detachUI reset it.
	 */
	public static DataProxyRepositoryUI getDataRepositoryUI()
	{
		synchronized (_syncRoot) 
		{
			CxServiceConnection cs = getServiceConnection();
			return cs.getRepository();
		}
	}
    
}
