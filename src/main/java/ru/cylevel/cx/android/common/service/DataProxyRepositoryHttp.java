/*
 * Keeps a cache of data proxies keyed by view name and parameters, and loads missing proxies from
 * the server through a shared connection. Load requests are queued while a GetData request is in
 * flight or before enableGetData opens the gate, and equal queued requests are merged as clones.
 * processGetDataResult reads the binary reply in request order and fills destinations, fires
 * callbacks, settles queued requests and sends what is left. Callback responses that arrive during
 * a GetData are buffered and replayed once it ends or fails. Synchronized methods take this
 * object's lock before the connection's lock.
 */
package ru.cylevel.cx.android.common.service;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.DataProxyRepositoryCache;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsTyped;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.http.CxRequestResult;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.binary.GetDataRequestParams;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.data.communication.CallbackResponseData;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.CxCollections;

public class DataProxyRepositoryHttp extends DataProxyRepositoryCache {
	
	/**
	 * Its monitor is taken inside this object's lock, so that checking whether GetData or
	 * ApplyUpdates is active and starting a request happen together.
	 */
	private CxServerConnection _connection;
	
	/**
	 * Stays null until setCallback runs; change notifications, callback request extra data and
	 * connectionLost all dereference it.
	 */
	private CxMainService _callback;
	
	/**
	 * IDs whose release reached onProxyReleased; getDestroyedNames drains them, and reuseProxy
	 * takes an ID out again when the proxy is revived.
	 */
	private List<String> _destroyedIDs = new ArrayList<String>();
	
	/**
	 * One reader shared by every callback response and reset after each; the class's own callers
	 * use it while holding this object's lock.
	 */
	private final DataReader _cbResponseReader = new DataReader();
	
	/**
	 * Raw callback response bodies kept in arrival order while GetData was active;
	 * processCBResponseQueue replays them.
	 */
	private List<byte[]> _cachedCBResponseQueue;
	
	/**
	 * Pending GetData requests, at most one per equal request under SELECTOR_EQUAL_GET_DATA_PARAM;
	 * later equal requests are attached to the first as clones.
	 */
	private List<GetDataRequestParamsEx> _getDataQueue = new ArrayList<GetDataRequestParamsEx>();
	
	/**
	 * While false, every startLoad only queues its requests.
	 */
	private boolean _allowGetData = false;
	
	/**
	 * connectionLost sets it to false; no code in this class sets it back to true.
	 */
	private boolean _isOnline = true;
	
	/**
	 * Proxies held by the UI; each entry accounts for one reference that releaseProxyFromUI gives
	 * back.
	 */
	private List<DataProxy> _uiUsedProxy = new ArrayList<DataProxy>();
	
	public DataProxyRepositoryHttp(CxServerConnection owner_, DataProxyFactory factory_) {
		super (factory_);
		_connection = owner_;
		
		_cachedCBResponseQueue = new ArrayList<byte[]>();
	}
	
	/**
	 * Opens the gate only once. The queue is copied and cleared before startLoad, because
	 * startLoad may queue the same items again if the connection is busy, and a later clear would
	 * lose them.
	 */
	public synchronized void enableGetData() {
		if (!_allowGetData) {
			_allowGetData = true;
			
			int queueSize = _getDataQueue.size();
			if (queueSize > 0) {
				GetDataRequestParamsEx[] queue = _getDataQueue.toArray(new GetDataRequestParamsEx[queueSize]);
				_getDataQueue.clear();
				startLoad(queue);
			}
		}
	}
	
	/**
	 * Returns false when a cached proxy was found, in which case the callback has already run on
	 * this thread under the lock. Otherwise it returns startLoad's result: true when the request
	 * was queued or sent, false when sending failed and the error was already reported. Null
	 * parameters become EMPTY_PARAMS, so the cache key is the same for both.
	 */
	public synchronized <TProxy> boolean load(String proxyType_, String viewName_, boolean isPublic_, ParameterValuesParcelable parameters_, DataActionCallback<TProxy> callback_) {
		
		ParameterValuesParcelable parameters = parameters_;
		
		if (parameters == null)
			parameters = GetDataRequestParamsEx.EMPTY_PARAMS;
		
		DataProxy correspondingItem = getExisting(viewName_, parameters);
		
		if (correspondingItem != null) {
			
			CxLog.d(20, "DataProxy reusing (ViewName: {0} IsPublic: {1} ViewID {2})", viewName_, isPublic_, correspondingItem.getID());
			
			reuseProxy(correspondingItem);
			
			callback_.onSuccess((TProxy)correspondingItem);
			
			return false;
		}
		else {
			// приемник для загрузки нового dataproxy
			DataProxy proxy;
			
			try {
				// Only a ClassCastException raised inside createProxy is wrapped here.
				proxy = createProxy(proxyType_);
			}
			catch (ClassCastException ce) {
				throw new CxException(ce, "Unable to cast created DataProxy to destination class");
			}
			
			TProxy destination = (TProxy)proxy;
			destination.toString();
			
			// The new empty proxy travels as the destination and is filled in processGetDataResult
			// when the reply arrives.
			GetDataRequestParamsEx paramEx = new GetDataRequestParamsTyped<TProxy>(proxy, callback_, null, viewName_, isPublic_, parameters);
			
			GetDataRequestParamsEx[] params = new GetDataRequestParamsEx[] { paramEx };
			
			return startLoad(params);
		}
	}
	
	/**
	 * Returns one task per parameter, in the same order. A cache hit is marked TS_DONE with the
	 * proxy ID. A miss gets a new destination and TS_ACCEPTED, and is loaded later through the
	 * handler.
	 */
	protected synchronized CxServiceTask[] loadForUI(GetDataRequestParamsEx[] params_, final Handler handler_) {
		
		CxServiceTask[] result = new CxServiceTask[params_.length];
		
		int reusedCount = 0;
		
		for (int i = 0, len = params_.length; i < len; ++i) {
			GetDataRequestParamsEx param = params_[i];
			String viewName_ = param.viewName;
			ParameterValuesParcelable parameters_ = param.getParams();
			
			CxServiceTask task = new CxServiceTask();
			
			DataProxy correspondingItem = getExisting(viewName_, parameters_);
			
			if (correspondingItem != null) {
				CxLog.d(20, "Service: DataProxy reusing for UI. Proxy: {0} Params: {1}", correspondingItem, param);
				
				// Adds the proxy to the UI set, and takes a reference only if the UI did not
				// already hold it.
				reuseProxyInternal(correspondingItem, true, false);
				++reusedCount;
				
				// 2 - задача выполнена
				task.setState(CxServiceTask.TS_DONE);
				task.setResultResourceID(correspondingItem.getID());
			} else {
				DataProxy destination = createProxy(param.getProxyType());
				
				CxLog.d(30, "Service: Created destination DataProxy for UI Proxy: {0} Params: {1}", destination, param);
				
				param.setDestination(destination);
				
				// 1 - задача ожидает загрузки
				task.setState(CxServiceTask.TS_ACCEPTED);
			}
			
			result[i] = task;
			
		}
		
		// Skipped when every parameter was served from the cache, so no empty load is posted.
		if (reusedCount < result.length) {
			final List<GetDataRequestParamsEx> params = getAcceptedGetDataParams(params_, result, reusedCount);

			if (params != null) {
				CxLog.d(20, "Service: Will start load data for UI. Params: " + params);

				// Runs later on the handler's thread and takes the locks again there.
				// checkExistingAndStartLoad checks the cache again, because an earlier load may
				// have produced the same proxy in the meantime.
				handler_.post(new Runnable() {

					@Override
					public void run() {
						checkExistingAndStartLoad(params);
					}
				});
			}
		}
		
		return result;
	}
	
	/**
	 * Does not contact the server. A miss gets a new proxy initialized with a null reader and a
	 * temporary ID, for example view "Orders" gives "TempView_Orders" followed by a random UUID.
	 * The proxy is registered in the maps, so a later load with the same view and parameters
	 * reuses it.
	 */
	public synchronized <TProxy extends DataProxy> TProxy getExistingOrCreateProxy(String proxyType_, String viewName_, ParameterValuesParcelable parameters_) {
		
		ParameterValuesParcelable parameters = parameters_;
		
		if (parameters == null)
			parameters = GetDataRequestParamsEx.EMPTY_PARAMS;
		
		DataProxy result = getExisting(viewName_, parameters);
		
		if (result != null) {
			
			CxLog.d(20, "DataProxyRepositoryHttp.getExistingOrCreateProxy: DataProxy reusing (ViewName: {0} ViewID {1})", viewName_, result.getID());
			
			reuseProxy(result);
		}
		else {
			// приемник для нового dataproxy
			TProxy destination;
			
			try {
				destination = (TProxy)createProxy(proxyType_);
			}
			catch (ClassCastException ce) {
				throw new CxException(ce, "DataProxyRepositoryHttp.getExistingOrCreateProxy: Unable to cast created DataProxy to destination class");
			}
			
			TProxy proxy = destination;
			// The random UUID suffix keeps two temporary proxies of one view from sharing an ID.
			String id = "TempView_" + viewName_ + UUID.randomUUID().toString();
			
			try {
				initializeNewProxy(proxy, id, viewName_, parameters, null);
			}
			catch (Exception e) {
				throw new CxException(e, "DataProxyRepositoryHttp.getExistingOrCreateProxy: Unable to initialize proxy (ViewName: {0})", viewName_);
			}
			
			putProxyToMaps(proxy, viewName_, parameters);
			
			CxLog.d(30, "DataProxyRepositoryHttp.getExistingOrCreateProxy: DataProxy initialized (InstanceID: {0})", id);
			
			result = proxy;
		}
		
		return (TProxy)result;
	}
	
	/**
	 * Changes the caller's list: requests that are now cached are completed at once and removed,
	 * and only the rest go to startLoad. Returns false when nothing was left to load.
	 */
	protected synchronized boolean checkExistingAndStartLoad(List<GetDataRequestParamsEx> params_) {

		// Taken here as well as in startLoad; Java monitors are reentrant, so the nested lock does
		// not block.
		synchronized (_connection) {
			for (Iterator<GetDataRequestParamsEx> itParam = params_.iterator(); itParam.hasNext();) {
				GetDataRequestParamsEx param = itParam.next();

				String viewName_ = param.viewName;
				ParameterValuesParcelable parameters_ = param.getParams();

				DataProxy correspondingItem = getExisting(viewName_, parameters_);

				if (correspondingItem != null) {
					CxLog.d(20, "Service: DataProxy reusing for UI. Proxy: {0} Params: {1}", correspondingItem, param);

					param.setDestination(correspondingItem);

					reuseProxyInternal(correspondingItem, true, false);

					processDone(param, correspondingItem);

					itParam.remove();
				}
			}

			if (!params_.isEmpty())
				return startLoad(params_.toArray(new GetDataRequestParamsEx[params_.size()]));
		
			return false;
		}
	}
	
	/**
	 * Queues when GetData is in flight or the gate is closed, and returns true. For example, two
	 * equal requests made while busy become one queued item plus one clone: the server is asked
	 * once and both callbacks are fired. Otherwise the batch is sent at once.
	 */
	protected synchronized boolean startLoad(GetDataRequestParamsEx[] params_) {
		
		synchronized (_connection) {
			
			if ((_connection.isGetDataActive()) || (!_allowGetData)) {
				
					for (int i = 0; i < params_.length; i++) {
					GetDataRequestParamsEx param = params_[i];
					
					// ищем одинаковый в очереди
					GetDataRequestParamsEx queued = CxCollections.first(_getDataQueue, param, SELECTOR_EQUAL_GET_DATA_PARAM);
					if (queued != null) {
						queued.attachClone(param);
						// не добавляем в очередь, а добавляем как клона
						CxLog.d(20, "Loading is queued as clone: " + param);
					} else {
						// не нашли, добавляем в очередь
						_getDataQueue.add(param);
						CxLog.d(20, "Loading is queued: " + param);
					}
				}
				return true;
			}
			else {
				CxLog.d(20, "Loading is starting. Items: " + Arrays.toString(params_));
				return startGetDataWithOnlineCheck(params_);
			}
		}
	}
	
	/**
	 * When startGetData refuses the batch, each request gets a connection error. A throw from one
	 * callback is logged, so the remaining requests are still notified.
	 */
	protected boolean startGetDataWithOnlineCheck(GetDataRequestParamsEx[] params_) {
		
		if (_connection.startGetData(params_))
			return true;
		
		for (GetDataRequestParamsEx param : params_) {
			try {
				processGetDataError(param, GetDataRequestParams.RESULT_CONNECTION_ERROR, "Отсутствует подключение к серверу");
			}
			catch (Throwable th) {
				CxLog.w(th, "Error while GetDataRequestParamsEx.processError. Param: {0}", param);
			}
		}
		
		
		return false;
	}
	
	protected DataProxy getByInstanceID(String instanceID_) {
		
		return tryGet(instanceID_);
	}
	
	/**
	 * Collects TS_ACCEPTED parameters in their original order, and returns null when every one was
	 * reused.
	 */
	private List<GetDataRequestParamsEx> getAcceptedGetDataParams(GetDataRequestParamsEx[] params_, CxServiceTask[] result, int reusedCount) {
		
		List<GetDataRequestParamsEx> params;
		
		if (params_.length - reusedCount == 0)
			params = null;
		else {
			
			params = new ArrayList<GetDataRequestParamsEx>(params_.length - reusedCount);
			
			for (int i = 0; i < params_.length; i++) {
				CxServiceTask res = result[i];
				if (res != null && res.getState() == CxServiceTask.TS_ACCEPTED) {
					params.add(params_[i]);
				}
			}
		}
		
		return params;
	}
	
	/**
	 * For each request, in requestParams_ order, the reply holds an int result code. A failed
	 * request is followed by a message string. A successful one is followed by a new ID string
	 * when the request had no instanceID, then a nested level with the data. A read failure throws
	 * CxException and leaves the rest of the batch unprocessed.
	 */
	protected void processGetDataResult(GetDataRequestParamsEx[] requestParams_, byte[] content_) {
		
		List<GetDataRequestParamsEx> processedItems;
		
		synchronized (this) {
			
			CxLog.d(20, "processGetDataResult START (Items count: {0})", requestParams_ != null ? requestParams_.length : null);
			
			ByteArrayInputStream stream = new ByteArrayInputStream(content_);
			
			try {
				
				DataReader getDataReader = new DataReader();
				
				getDataReader.setStream(stream);

				DataReaderLevel level = getDataReader.get();

				for (GetDataRequestParamsEx param : requestParams_) {
					
					CxLog.d(30, "Processing: {0}", param);
					
					int resultCode;
					boolean isOk;
					
					String errorMessage = null;
					
					try {
						resultCode = level.readInt();
						isOk = (resultCode == GetDataRequestParams.RESULT_OK);
						
						if (!isOk)
							errorMessage = level.readString();
					} catch (IOException ioException) {
						throw new CxException(ioException, "Error while reading GetData result code and message");
					}
					
					if (isOk) {
						
						String id;
						
						// A request that already carries an instanceID has no ID in the reply, so
						// the known one is used.
						if (param.instanceID == null) {
							
							try {
								id = level.readString();
								param.instanceID = id;
							} catch (IOException e) {
								throw new CxException(e, "Error while reading new DataProxy ID");
							}
						}
						else
							id = param.instanceID;
						
						DataProxy destination = param.getDestination();
						
						try {
							CxLog.d(30, "DataProxy before initialize (InstanceID: {0} ViewName: {1} Params: {2})", id, param.viewName, param.getParams());
							
							DataReaderLevel innerLevel = level.getReader().get();
							
							// When the nested level is null, initializeNewProxy is not called, but
							// the destination is still added to the maps below.
							if (innerLevel != null) {
								initializeNewProxy(destination, id, param.viewName, param.getParams(), innerLevel);
								innerLevel.release();
							}
							
							CxLog.d(30, "DataProxy initialized (InstanceID: {0})", destination.getID());
						}
						catch (IOException e) {
							throw new CxException(e, "Error while initializing new DataProxy. ID: " + id + " Param: " + param);
						}
						
						CxLog.d(20, "DataProxy loaded (Item: {0}, Param: {1})", destination, param);
						
						// Registration makes the proxy visible to getExisting and tryGet, which
						// the queue scan below relies on.
						putProxyToMaps(destination, param.viewName, param.getParams());
						
					} else {
						
						CxLog.d(10, "DataProxy loading error (ResultCode: {0} Message: {1}, Param: {2})", resultCode, errorMessage, param);
						// The error is only stored here; processLoadResult reports it.
						param.setError(resultCode, errorMessage);
					}
				}
				
				getDataReader.reset();
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					CxLog.w(e, "Error while closing temporary ByteArrayInputStream");
				}
			}
			
			// Callbacks for this batch run while the lock is held.
			processLoadResult(requestParams_);
			
			// Поиск в очереди запросов, для которых прокси уже загружен
			processedItems = new ArrayList<GetDataRequestParamsEx>();
			
			// A queued item is matched by ID when it has one, otherwise by view name and
			// parameters. A match, and each of its clones, takes its own reference and is
			// completed without another server call.
			if (!_getDataQueue.isEmpty()) {
				
				DataProxy existing;
				
				for(Iterator<GetDataRequestParamsEx> it = _getDataQueue.iterator(); it.hasNext();) {
					
					GetDataRequestParamsEx item = it.next();
					
					if (item.instanceID == null)
						existing = getExisting(item.viewName, item.getParams());
					else
						existing = tryGet(item.instanceID);
					
					if (existing != null) {
						CxLog.d(20, "Queued DataProxy loading: Corresponding item found (Item: {0} Parameters: {1})", existing, item.getParams());
						processedItems.add(item);
						
						reuseProxy(existing);
						
						item.setDestination(existing);
						GetDataRequestParamsEx[] clones = item.getClones();
						if (clones != null) {
							for (GetDataRequestParamsEx clone : clones) {
								reuseProxy(existing);
								clone.setDestination(existing);
								processedItems.add(clone);
							}
						}
						it.remove();
					}
					else
						CxLog.d(20, "Queued DataProxy loading: Corresponding items not found (Parameters: {0})", item.getParams());
				}
			}
			
			// The queue is emptied before sending, and the items go straight to the connection
			// rather than through startLoad, so they are not queued again.
			if (!_getDataQueue.isEmpty()) {
				
				GetDataRequestParamsEx[] params = new GetDataRequestParamsEx[_getDataQueue.size()];
				
				_getDataQueue.toArray(params);
				_getDataQueue.clear();
				
				startProcessingGetDataQueue(params);
			}
		}
		
		// Callbacks for queue matches run outside the lock. A throw stops this loop and skips the
		// callback response replay below.
		for (GetDataRequestParamsEx item : processedItems) {
			
			DataProxy destination = item.getDestination();
			
			try {
				item.processDone(destination);
			} catch (Exception e) {
				throw new CxException(e, "Error while loaded callback. ProxyID: {0} ViewName: {1}", item, destination);
			}
		}
		
		// Buffered callback responses are handled only after the loaded data is in place.
		synchronized(this) {
			if (!_cachedCBResponseQueue.isEmpty())
				processCBResponseQueue();
		}
		
		CxLog.d(20, "processGetDataResult END");
	}
	
	/**
	 * A successful request fires its callback, then each clone takes its own reference to the same
	 * destination. A failed request goes to processGetDataError with the stored code and message.
	 */
	private void processLoadResult(GetDataRequestParamsEx[] requestParams_) {
		for (GetDataRequestParamsEx param : requestParams_) {
			if (param.isOk()) {
				DataProxy destination = param.getDestination();
				processDone(param, destination);
				GetDataRequestParamsEx[] clones = param.getClones();
				if (clones != null) {
					for (GetDataRequestParamsEx clone : clones) {
						try {
							reuseProxy(destination);
							clone.setDestination(destination);
							clone.processDone(destination);
						} catch (Exception e) {
							throw new CxException(e, "Error while loaded callback for clone request. ProxyID: {0} ViewName: {1}", param.instanceID, param.viewName);
						}
					}
				}
			}
			else {
				processGetDataError(param, param.getResultCode(), param.getErrorMessage());
			}
		}
	}
	
	/**
	 * Wraps a callback failure in CxException that names the proxy.
	 */
	private void processDone(GetDataRequestParamsEx param, DataProxy destination) {
		try {
			param.processDone(destination);
		} catch (Exception e) {
			throw new CxException(e, "Error while loaded callback. Proxy: {0}", destination);
		}
	}
	
	/**
	 * The buffered callback responses are replayed whether or not error reporting throws. In the
	 * throwing case the original throwable is rethrown after the replay.
	 */
	public void processGetDataError(GetDataRequestParamsEx[] requestParams_, CxRequestResult<byte[]> result_) {
		
		try {
			handleErrors(requestParams_, result_);
		} catch (Throwable e) {
			synchronized(this) {
				if (!_cachedCBResponseQueue.isEmpty())
					processCBResponseQueue();
			}
			throw e;
		}

		synchronized(this) {
			if (!_cachedCBResponseQueue.isEmpty())
				processCBResponseQueue();
		}
	}
	
	/**
	 * Callers hold this object's lock. Only the last item passes startNextRequest, so one batch
	 * starts one next callback request, and it starts before that last response is parsed. The
	 * queue is cleared in finally, so items after a failing one are dropped.
	 */
	protected void processCBResponseQueue() {
		
		try {
			CxLog.d(20, "Start processing CBResponseQueue (Size: {0})", _cachedCBResponseQueue.size());
			
			for (Iterator<byte[]> it = _cachedCBResponseQueue.iterator(); it.hasNext();) {
				byte[] data = it.next();
				
				try {
				
					handleCBResponseData(data, !it.hasNext(), true);
				}
				catch (Throwable th) {
					throw new CxException(th, "Error while processing CBResponseQueue item");
				}
				
				CxLog.d(20, "CBResponseQueue item processed");
			}
		}
		finally {
			_cachedCBResponseQueue.clear();
		}
	}
	
	/**
	 * Maps the transport result to a request result. For example, RR_TIMEOUT gives
	 * RESULT_CONNECTION_ERROR, and any unlisted code gives RESULT_INTERNAL_ERROR. Every request in
	 * the batch, and then everything queued, is failed with the same code. Always returns true.
	 */
	public boolean handleErrors(GetDataRequestParamsEx[] requestParams_, CxRequestResult<byte[]> result_) {
		
		int resultCode;
		String errorMessage;
		
		switch (result_.getResult()) {
			case CxRequestResult.RR_INVALID_RESULT: // некорректный ответ
				resultCode = GetDataRequestParams.RESULT_CONNECTION_ERROR;
				errorMessage = "Некорректный результат запроса: " + result_.getResponseCode();
				break;
			case CxRequestResult.RR_TIMEOUT: // таймаут
				resultCode = GetDataRequestParams.RESULT_CONNECTION_ERROR;
				errorMessage = "Превышен таймаут запроса" + result_.getResponseCode();
				break;
			case CxRequestResult.RR_CONNECTION_ERROR: // нет подключения к серверу
				resultCode = GetDataRequestParams.RESULT_CONNECTION_ERROR;
				errorMessage = "Ошибка подключения";
				break;
			case CxRequestResult.RR_INTERNAL_ERROR: // внутренняя ошибка
				resultCode = GetDataRequestParams.RESULT_INTERNAL_ERROR;
				errorMessage = "Внутрення ошибка";
				break;
			case CxRequestResult.RR_INVALID_URL: // некорректный адрес запроса
				resultCode = GetDataRequestParams.RESULT_INTERNAL_ERROR;
				errorMessage = "Некорректный адрес запроса";
				break;
			default:
				resultCode = GetDataRequestParams.RESULT_INTERNAL_ERROR;
				errorMessage = "Неизвестный код ошибки: " + result_.getResult();
				break;
		}

		try {
			for (GetDataRequestParamsEx param : requestParams_) {
				processGetDataError(param, resultCode, errorMessage);
			}
		}
		finally {
			// The queue snapshot is taken under the lock, and callbacks then run outside it. The
			// finally block fails the queue even if reporting the batch threw.
			GetDataRequestParamsEx[] params = null;
			synchronized (this) {
				if (!_getDataQueue.isEmpty()) {
					params = new GetDataRequestParamsEx[_getDataQueue.size()];
					
					_getDataQueue.toArray(params);
					_getDataQueue.clear();
				}
			}
			
			if (params != null) {
				
				CxLog.d(10, "Queued DataProxy loading: Error reporting (ItemsCount: {0})", params.length);
				
				for (GetDataRequestParamsEx param : params) {
					processGetDataError(param, resultCode, errorMessage);
				}
			}
		}

		return true;
	}
	
	/**
	 * Sends queued requests directly, skipping startLoad's busy and gate checks.
	 */
	private boolean startProcessingGetDataQueue(GetDataRequestParamsEx[] params) {
		CxLog.d(20, "Queued DataProxy loading: Start GetData (ItemsCount: {0})", params.length);
		
		return startGetDataWithOnlineCheck(params);
	}
	
	/**
	 * Checking whether GetData is active and buffering happen under the connection's lock, so a
	 * GetData cannot start between the two steps.
	 */
	public synchronized void processCallbackResponse(CallbackRequestData requestParams_, byte[] content_) {
		
		synchronized(_connection) {
			
			// Пока выполняется GetData, ответ ждет в очереди и обрабатывается по его завершении
			if (_connection.isGetDataActive())
				_cachedCBResponseQueue.add(content_);
			else
				handleCBResponseData(content_, true, false);
		}
	}
	
	/**
	 * The next callback request is started in one of two ways. A cached last item starts it before
	 * parsing. A live response starts it only after a successful parse. Any failure triggers
	 * connectionLost instead of a new request. The shared reader is reset and the stream closed
	 * whatever happens.
	 */
	public void handleCBResponseData(byte[] content_, boolean startNextRequest_, boolean isCached_) {
		
		ByteArrayInputStream stream = new ByteArrayInputStream(content_);
		
		try {
			
			_cbResponseReader.setStream(stream);
			
			boolean StartNextRequest = false;
			
			try {
				try {
					// Если пришедший результат помещался в кеш, то стартуем новый CB запрос до обработки пришедшего ответа
					if (isCached_ && startNextRequest_) {
						CxLog.d(30, "Starting next CB request (Before handle cached response)");
						
						_connection.startRequestCallback(_callback.getContent().getCallbackRequestExtraData());
					}
					
					CallbackResponseData response = CallbackResponseData.read(this, _cbResponseReader);
					
					if (response != null) {
						if (response.isSuccess()) {
							CxLog.w("Callback processed successfully changes count: " + (response.changes != null ? response.changes.length : 0));
							
							// Cached responses are left out here because their next request was
							// already started above.
							StartNextRequest = !isCached_ && startNextRequest_;
						}
						else {
							logAndStartReconnect(null, "Callback processed with error. ResultCode: {0} Message: {1}", response.resultCode, response.errorMessage);
						}
					}
					else {
						logAndStartReconnect(null, "Callback processed with error. CallbackResponseData is null");
					}
				}
				catch(IOException ioExc) {
					logAndStartReconnect(ioExc, "IO error while reading callback response");
				}
				catch(Exception exc) {
					logAndStartReconnect(exc, "Error while reading callback response");
				}
				
				if (StartNextRequest) {
					CxLog.d(30, "Starting next CB request");
					
					try {
						_connection.startRequestCallback(_callback.getContent().getCallbackRequestExtraData());
					}
					catch (Throwable th) {
						logAndStartReconnect(th, "Error while starting callback request");
					}
				}
			} finally {
				_cbResponseReader.reset();
			}
		} finally {
			
			try {
				stream.close();
			} catch (IOException e) {
				CxLog.w(e, "Error while closing temporary ByteArrayInputStream");
			}
		}
	}
	
	/**
	 * Chooses the CxLog.w overload by whether a throwable and arguments are present, then marks
	 * the connection lost.
	 */
	private void logAndStartReconnect(Throwable th_, String message_, Object... args_) {
		
		if (th_ == null) {
			if (args_ != null && args_.length > 0)
				CxLog.w(message_, args_);
			else
				CxLog.w(message_);
		}
		else {
			if (args_ != null && args_.length > 0)
				CxLog.w(th_, message_, args_);
			else
				CxLog.w(th_, message_);
		}
		
		connectionLost();
	}
	
	/**
	 * Only logs the failure; it neither restarts the callback request nor calls connectionLost.
	 */
	public void processCallbackFail(CxRequestResult<byte[]> request_) {
		
		if (request_.getException() != null) {
			CxLog.w(request_.getException(), "Error while callback request, result code: " + request_.getResponseCode());
		} else {
			CxLog.w("Error while callback request, result code: " + request_.getResponseCode());
		}
	}
	
	/**
	 * Changes to proxies not held by the UI are not forwarded to the service.
	 */
	@Override
	protected void dataProxyChanged(DataProxy proxy_, boolean byDelta_) {
	
		// Уведомляем сервис только об изменениях прокси, используемых UI
		if (_uiUsedProxy.contains(proxy_))
			_callback.dataProxyChanged(proxy_, byDelta_);
	}
	
	/**
	 * A refcount of 1 or more means the proxy is alive again, so its ID is withdrawn from the
	 * destroyed list and getDestroyedNames will not finalize it.
	 */
	@Override
	protected int reuseProxy(DataProxy proxy_) {
		
		int refCount = super.reuseProxy(proxy_);
		
		// повторно используемый прокси больше не считается удаленным
		if (refCount >= 1) {
			_destroyedIDs.remove(proxy_.getID());
		}
		
		return refCount;
	}
	
	public synchronized void reuseProxy(DataProxy proxy_, boolean isUIRequest_, boolean reusedForService_) {
		reuseProxyInternal(proxy_, isUIRequest_, reusedForService_);
	}
	
	/**
	 * For a UI request on a proxy not yet in the UI set, the proxy is added and a reference is
	 * taken, unless reusedForService is set, in which case the service's reference is handed to
	 * the UI. If the UI already holds the proxy and reusedForService is set, that extra reference
	 * is released. A request that is not from the UI takes a reference only when reusedForService
	 * is false.
	 */
	private void reuseProxyInternal(DataProxy proxy_, boolean isUIRequest_, boolean reusedForService_) {
		
		if (isUIRequest_) {
			if (!_uiUsedProxy.contains(proxy_)) {
				_uiUsedProxy.add(proxy_);
				
				if (!reusedForService_) {
					reuseProxy(proxy_);
				}
			}
			else
				if (reusedForService_)
					proxy_.release();
		}
		else
			if (!reusedForService_) {
				reuseProxy(proxy_);
			}
	}
	
	/**
	 * An unknown ID is logged and gives false.
	 */
	protected boolean releaseProxyFromUI(String instanceID_) {
		
		DataProxy item = tryGet(instanceID_);
		if (item != null) {
			return releaseProxyFromUI(item);
		}
		
		CxLog.w("releaseProxyFromUI: Unable to find DataProxy with specified ID: " + instanceID_);
		
		return false;
	}
	
	/**
	 * Releases only when the proxy was in the UI set, so repeated calls do not release the same
	 * reference twice.
	 */
	protected boolean releaseProxyFromUI(DataProxy proxy_) {
		
		if (_uiUsedProxy.remove(proxy_)) {
			
			proxy_.release();
			
			CxLog.d(20, "DataProxy released from UI (InstanceID: {0})", proxy_.getID());
						
			return true;
		}
		
		return false;
	}
	
	/**
	 * A repeated ID is warned about and stored only once.
	 */
	@Override
	protected void onProxyReleased(DataProxy proxy_) {
		
		String proxyID = proxy_.getID();
		
		if (_destroyedIDs.contains(proxyID))
			CxLog.w("WARNING! Proxy with id {0} is already placed to the list of the destroyed items", proxyID);
		else
			_destroyedIDs.add(proxyID);
	}
	
	/**
	 * Drains the destroyed list, removes each proxy from the main collection and finalizes it,
	 * then drops it from its view's map. The method throws CxInvalidOperationException if the map
	 * has no entry for it or holds a different object. Returns every drained ID, including IDs
	 * that tryRemove did not find.
	 */
	public synchronized String[] getDestroyedNames() {
		
		String[] result = new String[_destroyedIDs.size()];
		_destroyedIDs.toArray(result);
		_destroyedIDs.clear();
		
		for (String id : result) {
			
			DataProxy proxy = tryRemove(id);
			
			if (proxy != null) {
				CxLog.d(20, "DataProxy was finally removed from main collection(ID:{0})", id);
				finalizeProxy(proxy);
				CxLog.d(30, "DataProxy was finallized (closed) (ID:{0})", id);
				
				String viewName = getProxyViewName(proxy);
				Object params = getProxyParameters(proxy);
				String viewID = proxy.getID();
				
				// Proxies without a view name or parameters were never put in a view map, so that
				// step is skipped for them.
				if (viewName != null && params != null) {
					Map<ParameterValuesParcelable, DataProxy> map = getExistingProxies(viewName);
					DataProxy removedItem = map.remove(params);
					if (removedItem == null)
						throw new CxInvalidOperationException("Specified DataProxy was not located in the existing proxies collection(DestroyedID: {0}, ViewID:{1}, ViewName:{2}, Parameters:{3}, Proxy: {4})", id, viewID, viewName, params, proxy);
					if (removedItem != proxy)
						throw new CxInvalidOperationException("The object, that was removed from the existing proxies collection, is not equal specified DataProxy (ID:{0}, ViewName:{1}, Parameters:{2}, Proxy: {3}, RemovedItem: {4})", id, viewName, params, proxy, removedItem);
					
					CxLog.d(20, "DataProxy was finally removed from existing items collection (ID:{0} ViewName:{1} Parameters:{2})", id, viewName, params);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Runs only one transaction at a time. A second one is reported through onError with false and
	 * is not queued.
	 */
	@Override
	protected void startProcessing(DataTransaction trans_, DataTransactionAction action_) {
		
		synchronized (_connection) {
			if (_connection.isApplyUpatesActive()) {
				CxLog.w("ApplyUpdates queue is not supported yet!!!");
				action_.onError(trans_, "Невозможно выполнение двух транзакций одновременно", false);
			}
			else {
				_connection.startApplyUpdates(trans_, action_);
			}
		}
	}
	
	protected void setCallback(CxMainService callback_) {
		
		_callback = callback_;
	}
	
	/**
	 * Iterates over a copy, because releaseProxyFromUI removes entries from the list.
	 */
	protected void releaseUIProxies() {
		DataProxy[] proxies = _uiUsedProxy.toArray(new DataProxy[_uiUsedProxy.size()]);
		
		for (DataProxy uiProxy : proxies) {
			releaseProxyFromUI(uiProxy);
		}
	}
	
	public boolean isOnline() {
		return _isOnline;
	}
	
	/**
	 * The connection and the service are notified only on the switch from online to offline; later
	 * calls just log.
	 */
	public synchronized void connectionLost() {
		CxLog.w("Service: Connection lost");
		
		if (_isOnline) {
			_isOnline = false;
			_connection.connectionLost();
			_callback.connectionLost();
		}
	}
}
