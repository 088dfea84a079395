/*
 * A UI-side cache of data proxies that are loaded through a bound CxService. The single-request
 * load reuses a cached proxy for the same view name and parameters if one exists. Batch load
 * merges equal requests into clones and sends the unique ones to the service. Finished tasks are
 * read right away, while accepted ones wait in _activeRequests until processGetDataResult receives
 * the finished task. Result bytes are fetched from the service, read into the destination proxy
 * and registered in the cache maps, and doProcessDone then calls the callbacks, clones included,
 * on the UI thread. Releasing a proxy removes it from the cache and asks the service to close it,
 * and any data modification is rejected.
 */
package ru.cylevel.cx.android.common.ui;

import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.DataProxyRepositoryCache;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsTyped;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxService;
import ru.cylevel.cx.android.common.service.CxServiceTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataModification;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.binary.GetDataRequestParams;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.CxCollections;

public class DataProxyRepositoryUI extends DataProxyRepositoryCache {
	private final ServiceHelper.CxServiceConnection _owner;
	/**
	 * Maps a service task ID to the request waiting for it. Entries are added when the service
	 * accepts a task and removed when processGetDataResult handles that task.
	 */
	private final Map<UUID, GetDataRequestParamsEx> _activeRequests;

	public DataProxyRepositoryUI(ServiceHelper.CxServiceConnection owner_,
			DataProxyFactory factory_) {
		super(factory_);
		_owner = owner_;
		_activeRequests = new HashMap<UUID, GetDataRequestParamsEx>();
	}

	protected CxService getService() {
		return _owner.getService();
	}

	@Override
	protected synchronized void onProxyReleased(DataProxy proxy_) {
		if (proxy_ == null) {
			throw new CxNullArgumentException("proxy_");
		}

		String id = proxy_.getID();
		DataProxy removed = tryRemove(id);
		if (removed != null) {
			CxLog.d(20,
					"DataProxyRepositoryUI.onProxyReleased: DataProxy removed from main collection(ID:{0})",
					id);
			finalizeAndCloseProxy(removed, id);
		} else {
			CxLog.w("DataProxyRepositoryUI.onProxyReleased: Proxy was not found in the main collection, (DataProxy: {0})",
					proxy_);
			finalizeAndCloseProxy(proxy_, id);
		}
	}

	/**
	 * A null ID only logs a warning and does nothing else. Otherwise the proxy is finalized,
	 * removed from its view-name map, and closed on the service. A missing service or a
	 * RemoteException is logged rather than thrown.
	 */
	private void finalizeAndCloseProxy(DataProxy proxy_, String id) {
		if (id == null) {
			CxLog.w("UI: Warning unable to finalizeAndCloseProxy, InstanceID is null. DataProxy: {0}",
					proxy_);
		} else {
			finalizeProxy(proxy_);
			removeFromMap(id, proxy_,
					getProxyViewName(proxy_), getProxyParameters(proxy_));
			try {
				CxService service = getService();
				if (service == null) {
					CxLog.w("Unable to call service method closeData(\"{0}\") service is null",
							id);
				} else {
					service.closeData(id);
				}
			} catch (RemoteException e) {
				CxLog.w(e, "RemoteException while closing DataProxy (InstanceID: {0})", id);
			}
		}
	}

	/**
	 * Returns false without touching any map when the view name or parameters are missing. The map
	 * entry for these parameters must be this very instance, compared by identity; any other proxy
	 * there causes an exception.
	 */
	private boolean removeFromMap(String id, DataProxy proxy,
			String viewName, Object params) {
		boolean result = true;
		if (viewName == null || params == null) {
			result = false;
		} else {
			Map<ParameterValuesParcelable, DataProxy> existingProxies = getExistingProxies(viewName);
			DataProxy proxyInExistingMap = existingProxies.remove(params);
			if (proxyInExistingMap != proxy) {
				throw new CxInvalidOperationException(
						"Specified DataProxy was not located in the existing proxies collection");
			} else {
				CxLog.d(20, "DataProxyRepositoryUI.onProxyReleased: DataProxy was finally removed from existing items collection (ID:{0} ViewName:{1} Parameters:{2})",
						id, viewName, params);
			}
		}

		return result;
	}

	/**
	 * Returns true when the task matched a waiting request and that request got a result or an
	 * error. Returns false when no request waits for the task ID or when reading the result
	 * failed. The entry is removed first, so a second call for the same task returns false.
	 */
	protected boolean processGetDataResult(CxServiceTask task_) {
		boolean result = false;
		CxLog.d(20, "processGetDataResult START");
		// Tasks in state 2 are loaded here; a failed task passes its error to its request.
		if (task_.getState() == CxServiceTask.TS_DONE) {
			GetDataRequestParamsEx param = _activeRequests.remove(task_.getID());
			if (param == null) {
				CxLog.d(20, "processGetDataResult Destination not found");
				result = false;
			} else {
				try {
					processGetDataSuccess(task_, param);
				} catch (Exception ex) {
					CxLog.w(ex, "Error while processing getData result");
					// A failure while reading the result becomes an internal-error result for the
					// request instead of propagating to the caller.
					processGetDataError(param, GetDataRequestParams.RESULT_INTERNAL_ERROR, ex.getMessage());
					return false;
				}
				CxLog.d(20, "processGetDataResult FINISH");
				result = true;
			}
		} else {
			// Задача с ошибкой передает ее запросу, чтобы страница сняла ожидание
			GetDataRequestParamsEx param = _activeRequests.remove(task_.getID());
			if (param == null) {
				result = false;
			} else {
				// Connection failures are reported separately from all other failed states.
				processGetDataError(param, task_.getState() == CxServiceTask.TS_CONNECTION_ERROR
					? GetDataRequestParams.RESULT_CONNECTION_ERROR : GetDataRequestParams.RESULT_INTERNAL_ERROR, task_.getErrorDescription());
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns false when a cached proxy was reused, in which case the callback has already run in
	 * this call. Otherwise returns true when the request did not finish during the service call,
	 * whether it was accepted for later or failed. Returns false when it finished at once, since
	 * that makes load(pars) return 1, which is not below 1.
	 */
	public synchronized <TProxy> boolean load(String proxyType_,
			String viewName_, boolean isPublic_,
			ParameterValuesParcelable parameters_,
			DataActionCallback<TProxy> callback_) {
		boolean result;
		DataProxy existing = getExisting(viewName_, parameters_);
		if (existing != null) {
			CxLog.d(20, "DataProxyRepositoryUI.load: DataProxy reusing (ViewName: {0} IsPublic: {1} ViewID {2})",
					viewName_, isPublic_, existing.getID());
			// The reuse is recorded before the cached proxy is handed to the callback, just as
			// doProcessDone does for each clone.
			reuseProxy(existing);
			callback_.onSuccess((TProxy) existing);
			result = false;
		} else {
			DataProxy created;
			try {
				created = createProxy(proxyType_);
			} catch (ClassCastException cex) {
				throw new CxException(cex,
						"Unable to cast created DataProxy to destination class");
			}
			final TProxy typedProxy = (TProxy) created;
			typedProxy.toString();
			GetDataRequestParamsTyped<TProxy> getdataParam = new GetDataRequestParamsTyped<TProxy>(
					created, callback_, null, viewName_, isPublic_,
					parameters_);
			GetDataRequestParamsEx[] pars = { getdataParam };
			result = load(pars) < pars.length;
		}
		return result;
	}

	/**
	 * Returns how many unique requests had their task finish during this call. Accepted requests
	 * complete later through processGetDataResult, and clones count toward neither. For example,
	 * three requests where two are equal give two unique ones; if one task comes back done and the
	 * other accepted, the result is 1.
	 */
	public synchronized int load(GetDataRequestParamsEx... params_) {
		List<GetDataRequestParamsEx> uniqueParams = new ArrayList<GetDataRequestParamsEx>();

		for (int i = 0; i < params_.length; ++i) {
			GetDataRequestParamsEx param = params_[i];
			// A request equal to an earlier one in this batch is attached to that one as a clone
			// and is not sent. In doProcessDone it receives the first request's proxy.
			GetDataRequestParamsEx equalParam = CxCollections.first(uniqueParams, param,
					SELECTOR_EQUAL_GET_DATA_PARAM);
			if (equalParam != null) {
				equalParam.attachClone(param);
				CxLog.d(20, "UI: Loading will be processed as clone: " + param);
			} else {
				uniqueParams.add(param);
			}
		}

		CxServiceTask[] tasks = null;
		int doneCnt = 0;

		CxLog.d(20, "DataProxyRepositoryUI.load: Before service call");
		for (GetDataRequestParamsEx param : uniqueParams) {
			// Every unique request gets its destination proxy before the service call, so a result
			// can be read into it however the task ends.
			if (param.getDestination() == null) {
				param.setDestination(createProxy(param.getProxyType()));
			}
		}

		try {
			tasks = getService().load(
					uniqueParams.toArray(new GetDataRequestParamsEx[uniqueParams.size()]));
		} catch (RemoteException e1) {
			CxLog.w(e1, "RemoteException while service call: load");
		} catch (Exception e) {
			CxLog.w(e, "Exception while service call: load");
		}

		// When the service call threw or returned no tasks, each unique request gets an
		// internal-error result and 0 is returned.
		if (tasks == null) {
			for (GetDataRequestParamsEx param : uniqueParams) {
				processGetDataError(param, GetDataRequestParams.RESULT_INTERNAL_ERROR, "Service call failed: load");
			}
			return doneCnt;
		}

		// i advances for every entry in uniqueParams, keeping it aligned with the tasks array returned
		// for that same list.
		int i = 0;
		for (GetDataRequestParamsEx param : uniqueParams) {
			// A request already marked as a clone is not processed here, but i still advances past
			// its slot in tasks.
			if (!param.isClone()) {
				CxServiceTask task = tasks[i];
				int state = task.getState();
				switch (state) {
				case CxServiceTask.TS_ACCEPTED:
					_activeRequests.put(task.getID(), param);
					break;

				case CxServiceTask.TS_DONE:
					++doneCnt;
					processGetDataSuccess(task, param);
					break;

				case CxServiceTask.TS_CONNECTION_ERROR:
				// These failed tasks are neither recorded in _activeRequests nor counted, so the
				// single-request load reports them as not done.
				case CxServiceTask.TS_EXECUTING_ERROR:
					break;

				// Any other state aborts the loop, and requests after this one are not processed.
				default:
					throw new CxInvalidOperationException(
							"Invalid task state: " + state);
				}
			}
			++i;
		}

		return doneCnt;
	}

	/**
	 * Finds the instance in one of three ways. A preset instanceID is always fetched from the
	 * service. Otherwise the task's result resource ID is used, and if that is null, a cached
	 * proxy for the view name and parameters must already exist or an exception is thrown. A
	 * cached proxy found either way is reused and delivered without fetching any data.
	 */
	private void processGetDataSuccess(CxServiceTask task_,
			GetDataRequestParamsEx param_) {
		String instanceID = null;

		if (param_.instanceID != null) {
			instanceID = param_.instanceID;
		} else {
			instanceID = task_.getResultResourceID();
			DataProxy existing = null;
			if (instanceID == null) {
				if (param_.viewName == null) {
					throw new CxInvalidOperationException(
							"Unable to find existing DataProxy without view name");
				}

				existing = getExisting(param_.viewName, param_.getParams());
				if (existing == null) {
					throw new CxException(
							"Unable to find existing view (ViewName: {0} Params: {1})",
							param_.viewName, param_.getParams());
				}
			} else {
				existing = tryGet(instanceID);
			}

			if (existing != null) {
				// an existing proxy is reused as in load, without fetching it again
				reuseProxy(existing);
				startProcessDone(param_, existing);
				return;
			}
		}

		byte[] data = getDataFromService(instanceID);
		readGetDataResult(param_, data, instanceID);
	}

	private void startProcessDone(final GetDataRequestParamsEx param_,
			final DataProxy proxy_) {
		// The callbacks are posted to the UI thread through the owner connection rather than run
		// on the thread that read the data.
		_owner.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				doProcessDone(param_, proxy_);
			}
		});
	}

	/**
	 * Reads the bytes into the request's destination and registers it under its view name and
	 * parameters before the callback is scheduled. Null data throws instead of leaving the
	 * destination empty.
	 */
	protected void readGetDataResult(GetDataRequestParamsEx param_, byte[] data_, String id_) {
		if (param_ == null) {
			throw new CxNullArgumentException("param_");
		}

		if (data_ == null) {
			throw new CxInvalidOperationException(
					"Unable to process  GetData result, data is not available. ViewID: {0} ViewName: {1} Parameters: {2}",
					param_.instanceID, param_.viewName,
					Arrays.toString(param_.params));
		}

		ByteArrayInputStream stream = new ByteArrayInputStream(data_);
		
		try {
			DataProxy destination = param_.getDestination();

			// A single _getDataReader is shared across reads. Resetting it in finally clears it
			// for the next read even when initialization throws.
			_getDataReader.setStream(stream);
			DataReaderLevel level = _getDataReader.get();
			try {
				CxLog.d(30, "DataProxy initialization (InstanceID: {0} ViewName: {1} Params: {2})", 
						destination.getID(), param_.viewName,
						param_.getParams());
				this.initializeNewProxy(destination, id_, param_.viewName, param_.getParams(), level);
				CxLog.d(40, "DataProxy initialized (InstanceID: {0})",
						destination.getID());
			} catch (IOException e) {
				throw new CxException(e, "Error while initializing new DataProxy. ID: " + id_);
			}

			CxLog.d(20, "DataProxy loaded (InstanceID: {0})", destination.getID());

			putProxyToMaps(destination, param_.viewName, param_.getParams());
			startProcessDone(param_, destination);
		} finally {
			try {
				_getDataReader.reset();
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					CxLog.w(e, "Error while closing ByteArrayInputStream");
				}
			}
		}
	}

	/**
	 * The main request's callback runs first. Then each clone records a reuse, takes the same
	 * destination and runs its own callback. An exception from any callback is wrapped, and the
	 * remaining clones are skipped.
	 */
	public synchronized void doProcessDone(GetDataRequestParamsEx param_,
			DataProxy destination_) {
		if (destination_ == null) {
			throw new CxNullArgumentException("destination_");
		}
		try {
			param_.processDone(destination_);
		} catch (Exception e) {
			throw new CxException(e,
					"Error while processing loaded callback. ProxyID: "
							+ destination_.getID());
		}

		GetDataRequestParamsEx[] clones = param_.getClones();
		if (clones != null) {
			for (GetDataRequestParamsEx cloneParam : clones) {
				try {
					reuseProxy(destination_);
					cloneParam.setDestination(destination_);
					cloneParam.processDone(destination_);
				} catch (Exception e) {
					throw new CxException(e,
							"Error while loaded callback for clone request. ProxyID: {0} ViewName: {1}", 
							param_.instanceID, param_.viewName);
				}
			}
		}
	}

	@Override
	protected void startProcessing(DataTransaction trans_,
			DataTransactionAction action_) {
		// This repository is read-only: startProcessing, transaction and processModificationResult
		// each throw.
		throw new CxInvalidOperationException("Data modfication is not supported");
	}

	@Override
	public boolean transaction(DataTransactionAction action_) {
		throw new CxInvalidOperationException("Data modfication is not supported");
	}

	/**
	 * Used by processDataChanged to refill an existing proxy in place from fresh bytes. The
	 * returned value is ignored.
	 */
	private BinaryRWHelper.ReadActionParameterized1<DataProxy, Object> _reloadProxyAction = new BinaryRWHelper.ReadActionParameterized1<DataProxy, Object>() {
		@Override
		public Object read(DataReaderLevel level_, DataProxy proxy_)
				throws IOException {
			proxy_.reload(level_);
			return null;
		}
	};

	@Override
	public void processModificationResult(DataModification modification_,
			DataReaderLevel level_) {
		throw new CxInvalidOperationException("Data modfication is not supported");
	}

	/**
	 * A change for an unknown ID is only logged. A known proxy is reloaded into the same instance,
	 * so code holding it sees the new data without being handed a new object.
	 */
	protected void processDataChanged(String instanceID_) {
		DataProxy proxy = tryGet(instanceID_);
		if (proxy == null) {
			CxLog.d(20, "DataProxyRepositoryUI.dataChanged: unable to find destination DataProxy with id: "
							+ instanceID_);
		} else {
			try {
				BinaryRWHelper.read(getDataFromService(instanceID_), proxy,
						_reloadProxyAction);
			} catch (IOException e) {
				throw new CxException("Error while reloading DataProxy: " + instanceID_);
			}
		}
	}

	private final DataReader _getDataReader = new DataReader();

	/**
	 * Any failure, including a RemoteException or a null service, is rethrown as a CxException.
	 */
	private byte[] getDataFromService(String instanceID) {
		try {
			return getService().getData(instanceID);
		} catch (Exception e) {
			throw new CxException(e, "Error while getting DataProxy data");
		}
	}
}
