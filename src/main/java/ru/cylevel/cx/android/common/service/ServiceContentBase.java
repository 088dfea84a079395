/*
 * Provides the shared base for service content that answers named calls from the client and
 * reports UI state back to it. Subclasses fill two name-to-handler maps when initHandlers runs;
 * serviceCall and startCall look handlers up there, and async results return through the callback
 * stored by setEnvironment. Per-module ready flags and processing texts, created by
 * onCreateModules and indexed like _modules, are updated by the module callbacks, which request UI
 * refreshes only when the overall ready state or a text changes. The processWithSingleRefresh and
 * processAndRefresh methods clear _allowRefreshUI while an action runs, so refreshUI only records
 * a pending request that is turned into one real refresh afterwards.
 */
package ru.cylevel.cx.android.common.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.Action2;
import ru.cylevel.cx.utils.Action3;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.Func1;
import ru.cylevel.cx.utils.Func2;

public abstract class ServiceContentBase implements ApplicationServiceContent
{
	/**
	 * Module order defines the indexes used by _moduleReady and _moduleProcessingInfo; set only by
	 * onCreateModules.
	 */
	protected ServiceModule[] _modules;

	private DataProxyRepositoryHttp _dataProxyRepository;
	private RemoteCallController _controller;
	private InternalServiceClientCallback _serviceClientCallback;

	/**
	 * Set and cleared only by reconnectRemoteCallStart and reconnectRemoteCallFinish; this class
	 * only exposes it through isReconnectRemoteCallActive.
	 */
	private boolean _isReconnectRemoteCallActive = false;

    protected boolean _isClosed = false;

	/**
	 * Parallel to _modules by index and null until onCreateModules runs, which every reader checks
	 * before use.
	 */
	private boolean[] _moduleReady;
	private String[] _moduleProcessingInfo;
	private String _moduleFailureCause;
	private ServiceModule _failedModule;
	/**
	 * Summary state that limits refreshes to transitions: set when the last module becomes ready
	 * or when any module fails, cleared by moduleProcessing.
	 */
	private boolean _modulesReady;

	/**
	 * Set by refreshUI while refreshes are suppressed; read and cleared by the
	 * processWithSingleRefresh and processAndRefresh methods.
	 */
	private boolean _defferredRefreshUIRequired = false;
	private boolean _allowRefreshUI = true;

	/**
	 * Both maps stay empty until initHandlers runs, so until then every name is rejected as
	 * unsupported.
	 */
	private HashMap<String, SyncCallMethod> _syncMethods = new HashMap<String, SyncCallMethod>();
	private HashMap<String, AsyncCallMethod> _asyncMethods = new HashMap<String, AsyncCallMethod>();

    /**
     * Returns one string under the key "Result": a reconnect line when offline or closed, then a
     * loading line if modules are not created yet, else the non-empty text of each module not yet
     * ready, each ending in a newline. Example: online, ready {true,false}, info {"a","b"} gives
     * "b\n".
     */
    protected SyncCallMethod _methodGetModuleProcessingInfo = new SyncCallMethod()
	{
		@Override
		public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_)
		{
			StringBuffer processingInfo;
            if(isOnline() && !_isClosed) {
                processingInfo = new StringBuffer();
            }
            else
                processingInfo = new StringBuffer("Восстановление связи...\n");

			// The arrays are read once into locals so the null check and the loop work on the same
			// arrays.
			String[] info = _moduleProcessingInfo;
			boolean[] ready = _moduleReady;
			if (info == null || ready == null)
				processingInfo.append("Загрузка модулей...\n");
			else
			{
				for (int i = 0; i < ready.length; i++)
				{
					if (!ready[i])
					{
						String extraInfo = info[i];
						if (extraInfo != null && extraInfo.length() > 0)
							processingInfo.append(extraInfo).append('\n');
					}
				}
			}
			CxLog.d(40, "ServiceContent.GetModuleProcessingInfo: " + processingInfo);
			results_.getValues().add(new ParamValue("Result", processingInfo.toString()));
		}
	};

	protected void initHandlers()
	{
		registerSyncMethods(_syncMethods);

		registerAsyncMethods(_asyncMethods);

	}

	protected abstract void registerAsyncMethods(Map<String, AsyncCallMethod> asyncMethods);

	protected abstract void registerSyncMethods(Map<String, SyncCallMethod> syncMethods);

	/**
	 * Must run before callSuccess, callFailed and refreshUIEmergency, which call the callback
	 * without a null check; refreshUI does nothing while the callback is null.
	 */
	@Override
	public void setEnvironment(DataProxyRepositoryHttp dataProxyRepository_,
	                           RemoteCallController controller_, InternalServiceClientCallback serviceClientCallback_)
	{
		_dataProxyRepository = dataProxyRepository_;
		_controller = controller_;
		_serviceClientCallback = serviceClientCallback_;

	}

	/**
	 * Unknown names throw, and exceptions from the handler reach the caller directly, unlike in
	 * startCall.
	 */
	@Override
	public ParameterValuesParcelable serviceCall(String methodName_, ParamValue[] parameters_)
	{
		SyncCallMethod method = _syncMethods.get(methodName_);
		if (method == null)
			throw new CxInvalidOperationException("Method " + methodName_ + " is not supported");

		ParameterValuesParcelable results = new ParameterValuesParcelable();
		method.perform(parameters_, results);

		return results;
	}

	@Override
	public void startCall(UUID id_, String methodName_, ParameterValuesParcelable parameters_)
	{
		AsyncCallMethod method = _asyncMethods.get(methodName_);
		if (method == null)
			throw new CxInvalidOperationException("Method " + methodName_ + " is not supported");

		// Any handler failure is turned into callFailed for the same id with a generic message and
		// isConnectionError false, so the client gets an answer for that id instead of an
		// exception.
		try
		{
			method.perform(id_, parameters_);
		}
		catch (Throwable e)
		{
			CxLog.w(e, "Service: Error while processing async call (Methodname: {0} Params: {1})", methodName_, parameters_);
			callFailed(id_, "Ошибка при выполнении метода: " + methodName_, false);
		}

	}

	@Override
	public void reconnectRemoteCallStart()
	{
		CxLog.w("ServiceContent.reconnectRemoteCallStart");
		_isReconnectRemoteCallActive = true;
	}

	@Override
	public void reconnectRemoteCallFinish(boolean success_)
	{
		CxLog.w("ServiceContent.reconnectRemoteCallFinish: IsSuccess=" + success_);
		_isReconnectRemoteCallActive = false;
	}

	public boolean isReconnectRemoteCallActive()
	{
		return _isReconnectRemoteCallActive;
	}

	/**
	 * Reports false while no repository has been set.
	 */
	public boolean isOnline()
	{
		DataProxyRepositoryHttp proxyRepository = _dataProxyRepository;
		return proxyRepository != null && proxyRepository.isOnline();

	}

	public DataProxyRepositoryHttp getProxyRepository()
	{
		return _dataProxyRepository;
	}

	@Override
	public RemoteCallController getRemoteCallController()
	{
		return _controller;
	}

	/**
	 * Resets readiness: every flag starts false and every text null. Module callbacks return early
	 * until this has run.
	 */
	protected void onCreateModules(ServiceModule[] modules_)
	{
		_modules = modules_;
		_moduleReady = new boolean[modules_.length];
		_moduleProcessingInfo = new String[modules_.length];
		_modulesReady = false;

	}

	/**
	 * Marks the module busy and stores its text. A refresh happens only when the summary was ready
	 * or the text changed; for example, the same text reported twice while not ready triggers one
	 * refresh. A module missing from _modules makes indexOfOrException throw.
	 */
	public void moduleProcessing(ServiceModule module_, String info_)
	{
		CxLog.d(20, "Module {0} is processing: {1}",
		        module_.getClass().getName(), info_ == null ? "<No processing info>" : info_);

		ServiceModule[] modules = _modules;
		boolean[] ready = _moduleReady;
		String[] info = _moduleProcessingInfo;

		if (modules == null || ready == null || info == null)
			return;

		int indexModule = CxArrays.indexOfOrException(modules, module_);
		ready[indexModule] = false;

		boolean infoUpdated = !CxComparer.isEqual(info[indexModule], info_);
		info[indexModule] = info_;
		if (_modulesReady || infoUpdated)
		{
			_modulesReady = false;
			refreshUI(isOnline(), false);
		}

	}

	public boolean isModulesReady()
	{
		boolean[] ready = _moduleReady;
		return ready != null && !CxArrays.anyFalse(ready);
	}

	/**
	 * Only the latest failure is kept. A null or empty cause is replaced by a message naming the
	 * module class. Setting _modulesReady also stops moduleReady from refreshing until
	 * moduleProcessing clears it.
	 */
	public void moduleFailure(ServiceModule module_, String cause_)
	{
		if (module_ == null)
			throw new CxNullArgumentException("module_");

		_moduleFailureCause = cause_ == null || cause_.length() <= 0
		                      ? ("Ошибка в модуле: " + module_.getClass().getSimpleName())
		                      : cause_;
		_failedModule = module_;

		if (!_modulesReady)
		{
			_modulesReady = true;
			// The emergency path ignores _allowRefreshUI, so this refresh reaches the client even
			// while an action is batching refreshes.
			refreshUIEmergency(isOnline(), false);
		}

	}

	/**
	 * Refreshes with modulesReady true only on the transition where the last outstanding module
	 * becomes ready.
	 */
	protected void moduleReady(ServiceModule module_)
	{
		CxLog.d(20, "Module {0} is ready", module_.getClass().getName());

		ServiceModule[] modules = _modules;
		boolean[] ready = _moduleReady;

		if (modules == null || ready == null)
			return;

		int indexModule = CxArrays.indexOfOrException(modules, module_);
		ready[indexModule] = true;

		if (isModulesReady() && !_modulesReady)
		{
			_modulesReady = true;
			refreshUI(isOnline(), true);
		}

	}

	public ServiceModule getFailedModule()
	{
		return _failedModule;
	}

	public String getModuleFailureCause()
	{
		return _moduleFailureCause;
	}

	/**
	 * Returns whether the action asked for a refresh. Nesting works: the inner call restores the
	 * flag to false, and its own refreshUI sets the pending flag again, so only the outermost call
	 * reaches the client.
	 */
	public synchronized boolean processWithSingleRefresh(Action0 action_)
	{
		if (action_ == null)
			throw new CxNullArgumentException("action_");

		boolean tmpAllowRefreshUI = _allowRefreshUI;
		// UI refreshes requested by the action are deferred and done once afterwards
		_allowRefreshUI = false;
		boolean needRefresh;
		try
		{
			action_.perform();
			needRefresh = _defferredRefreshUIRequired;
		}
		finally
		{
			// The finally block also runs when the action throws, which restores the flag and
			// drops any pending request without refreshing.
			_allowRefreshUI = tmpAllowRefreshUI;
			_defferredRefreshUIRequired = false;
		}
		if (needRefresh)
			refreshUI();
		return needRefresh;
	}

	/**
	 * Same flow as the Action0 overload, with one argument passed to the action.
	 */
	public synchronized <TParam> boolean processWithSingleRefresh(Action1<TParam> action_, TParam param_)
	{
		if (action_ == null)
			throw new CxNullArgumentException("action_");

		boolean tmpAllowRefreshUI = _allowRefreshUI;
		_allowRefreshUI = false;
		boolean needRefresh;
		try
		{
			action_.perform(param_);
			needRefresh = _defferredRefreshUIRequired;
		}
		finally
		{
			_allowRefreshUI = tmpAllowRefreshUI;
			_defferredRefreshUIRequired = false;
		}
		if (needRefresh)
			refreshUI();
		return needRefresh;
	}

	/**
	 * Same flow as the Action0 overload, with two arguments passed to the action.
	 */
	public synchronized <TParam1, TParam2> boolean processWithSingleRefresh(Action2<TParam1,
	                                                                                TParam2> action_, TParam1 param1_,
	                                                                        TParam2 param2_)
	{
		if (action_ == null)
			throw new CxNullArgumentException("action_");

		boolean tmpAllowRefreshUI = _allowRefreshUI;
		_allowRefreshUI = false;
		boolean needRefresh;
		try
		{
			action_.perform(param1_, param2_);
			needRefresh = _defferredRefreshUIRequired;
		}
		finally
		{
			_allowRefreshUI = tmpAllowRefreshUI;
			_defferredRefreshUIRequired = false;
		}
		if (needRefresh)
			refreshUI();
		return needRefresh;
	}

	/**
	 * Same flow as the Action0 overload, with three arguments passed to the action.
	 */
	public synchronized <TParam1, TParam2, TParam3> boolean processWithSingleRefresh(Action3<TParam1, TParam2,
	                                                                                         TParam3> action_,
	                                                                                 TParam1 param1_, TParam2 param2_,
	                                                                                 TParam3 param3_)
	{
		if (action_ == null)
			throw new CxNullArgumentException("action_");

		boolean tmpAllowRefreshUI = _allowRefreshUI;
		_allowRefreshUI = false;
		boolean needRefresh;
		try
		{
			action_.perform(param1_, param2_, param3_);
			needRefresh = _defferredRefreshUIRequired;
		}
		finally
		{
			_allowRefreshUI = tmpAllowRefreshUI;
			_defferredRefreshUIRequired = false;
		}
		if (needRefresh)
			refreshUI();
		return needRefresh;
	}

	/**
	 * Always refreshes once after the action, so any pending request from the action is simply
	 * discarded.
	 */
	public synchronized void processAndRefresh(Action0 action_)
	{
		if (action_ == null)
			throw new CxNullArgumentException("action_");

		boolean tmpAllowRefreshUI = _allowRefreshUI;
		_allowRefreshUI = false;
		try
		{
			action_.perform();
		}
		finally
		{
			_allowRefreshUI = tmpAllowRefreshUI;
			_defferredRefreshUIRequired = false;
		}

		refreshUI();

	}

	/**
	 * The Boolean returned by the function decides the final refresh; requests the action made
	 * through refreshUI are discarded.
	 */
	public synchronized <TParam1> void processAndRefresh(Func1<TParam1, Boolean> action_, TParam1 param1_)
	{
		if (action_ == null)
			throw new CxNullArgumentException("action_");

		boolean tmpAllowRefreshUI = _allowRefreshUI;
		_allowRefreshUI = false;
		boolean refresh;
		try
		{
			refresh = action_.perform(param1_);
		}
		finally
		{
			_allowRefreshUI = tmpAllowRefreshUI;
			_defferredRefreshUIRequired = false;
		}

		if (refresh)
			refreshUI();

	}

	/**
	 * Same as the one-argument Func1 overload, with two arguments.
	 */
	public synchronized <TParam1, TParam2> void processAndRefresh(Func2<TParam1,
	                                                                    TParam2,
			                                                                    Boolean> action_,
	                                                              TParam1 param1_,
	                                                              TParam2 param2_)
	{
		if (action_ == null)
			throw new CxNullArgumentException("action_");

		boolean tmpAllowRefreshUI = _allowRefreshUI;
		_allowRefreshUI = false;
		boolean refresh;
		try
		{
			refresh = action_.perform(param1_, param2_);
		}
		finally
		{
			_allowRefreshUI = tmpAllowRefreshUI;
			_defferredRefreshUIRequired = false;
		}

		if (refresh)
			refreshUI();

	}

	/**
	 * Readiness is recomputed from the per-module flags, not taken from the _modulesReady latch.
	 */
	public synchronized void refreshUI()
	{
		refreshUI(isOnline(), isModulesReady());

	}

	/**
	 * Forwards to the client, or only marks a pending refresh while a batching method is running.
	 */
	@Override
	public synchronized void refreshUI(boolean isOnline_, boolean modulesReady_)
	{
		if (_serviceClientCallback != null)
		{
			if (_allowRefreshUI)
				_serviceClientCallback.refreshUI(isOnline_, modulesReady_);
			else
				_defferredRefreshUIRequired = true;
		}

	}

	public synchronized void refreshUIEmergency(boolean isOnline_, boolean modulesReady_)
	{
		_serviceClientCallback.refreshUI(isOnline_, modulesReady_);

	}

	/**
	 * The callSuccess overloads map to the callback's (id, parameters, data) form and pass null
	 * for whichever part is absent.
	 */
	public void callSuccess(UUID id_, ParamValue... results_)
	{
		_serviceClientCallback.callSuccess(id_, results_, null);
	}

	public void callSuccess(UUID id_, byte[] resultData_, ParamValue... results_)
	{
		_serviceClientCallback.callSuccess(id_, results_, resultData_);
	}

	public void callSuccess(UUID id_, byte[] resultData_)
	{
		_serviceClientCallback.callSuccess(id_, null, resultData_);
	}

	public void callSuccess(UUID id_)
	{
		_serviceClientCallback.callSuccess(id_, null, null);
	}

	public void callFailed(UUID id_, String errorMessage_, boolean isConnectionError_)
	{
		_serviceClientCallback.callFailed(id_, errorMessage_, isConnectionError_);
	}
}
