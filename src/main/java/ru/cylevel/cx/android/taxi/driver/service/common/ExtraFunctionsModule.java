/*
 * Exposes the driver's extra functions (chat messages, chat templates, tariff plans, balance,
 * alarm and call requests) as named synchronous and asynchronous service methods. start() builds
 * and starts loading two data-proxy views, subscribes to changes of the current car, and then
 * marks the module ready. Synchronous methods answer at once from the owner's parameters or from
 * data already held. Asynchronous methods start a remote call and report back through callSuccess
 * or callFailed, keyed by the request UUID. Tariffs are held in a cache with a 60-second lifetime
 * that all tariff methods share, and concurrent GetTariffs requests wait in a queue until one load
 * answers them together.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.ContentRequestResult;
import ru.cylevel.cx.android.common.data.NDoubleRequestResult;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.taxi.data.TariffsPlanInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

/**
 * Generic over the owner's logon-info and terminal-params types so that getOwner() returns the
 * concrete service content without casts.
 */
public class ExtraFunctionsModule <
		TAfterLogonInfo extends AfterLogonInfo,
		TTerminalParams extends TerminalParams,
		TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>
		>
	extends ServiceModuleBase 
{
	/**
	 * Lifetime of the tariff cache, in milliseconds, as checked by isCachedTariffsExpired.
	 */
	private static final int CACHED_TARIFFS_LIFETIME_MSEC = 60000;
	protected GenericDataProxyWrapper<ChatMessage> _viewChatMessages;
	protected GenericDataProxyWrapper<NamedItem> _viewDriverChatTemplates;
	/**
	 * UUIDs of Taxi.GetTariffs requests waiting for the tariff load in flight; each load's
	 * callbacks answer and then empty this list.
	 */
	private List<UUID> _getTariffsActiveCalls = new ArrayList<UUID>();
	/**
	 * Last tariff info received from the server; it is null before the first load and while a load
	 * is in progress.
	 */
	private TariffsPlanInfo _cachedTariffs;
	/**
	 * Set when a load starts and again when it completes. A non-null date with null _cachedTariffs
	 * means a load is already running. A null date means no load has started, or the last one
	 * failed, or the car changed.
	 */
	private Date _cachedTariffsDate;
	private TServiceContent _owner;
	public ExtraFunctionsModule(final TServiceContent owner_){
		super(owner_);
		_owner = owner_;
	}
	protected TServiceContent getOwner(){
		return _owner;
	}

	@Override
	public void start(){
		// Chat message view filtered by the current driver id; it starts loading at the end of
		// setup.
		_viewChatMessages = new GenericDataProxyWrapper<ChatMessage>("Taxi.ChatMessage", "Taxi.Terminal.Chat", false, getProxyRepository()){
			protected ParamValue[] getParameters() {
				return new ParamValue[]{ 
						new ParamValue("inIDDriver", getOwner().getIDDriver()),
				};
			};
			public void onError(boolean isConnectionError_, String message_) {
				super.onError(isConnectionError_, message_);
				// Connection errors are left to the base class; only other load errors mark the
				// whole module as failed.
				if (!isConnectionError_)
					setModuleFailure("Не удалось загрузить данные модуля сообщений");
			};
			public void onDeltaInsert(DataProxy owner_, DataItem item_) {
				super.onDeltaInsert(owner_, item_);
				// A notification is raised only for inserted items whose IsIncoming flag is false;
				// a null item is skipped.
				if (item_!=null && !((ChatMessage)item_).IsIncoming)
					Notifications.onNewMessage(((ChatMessage)item_).Name);
			};
		};
		
		// Template view that needs no query parameters; its loaded list is read by
		// getChatTemplatesList.
		_viewDriverChatTemplates = new GenericDataProxyWrapper<NamedItem>("NamedItem", "Taxi.DriverChatTemplates", true, getProxyRepository()){
			protected ParamValue[] getParameters() {
				return null;
			}
		};
		_viewChatMessages.startLoad();
		_viewDriverChatTemplates.startLoad();
		
		// A change of car clears both the tariffs and their date, so the next GetTariffs takes the
		// first-load branch and fetches tariffs for the new car.
		getOwner().IDCurrentCar.register(new PropertyChangedEventListener<Long>() {			
			@Override
			public void onPropertyChanged(Long oldValue_, Long newValue_) {
				_cachedTariffs = null;
				_cachedTariffsDate = null;
			}
		});
		// Here beforeSetReady returns true, but an override that returns false leaves the module
		// not ready after start.
		if (beforeSetReady())
			setReady();
	}
	/**
	 * Hook for subclasses to run or check something before the module reports ready.
	 */
	protected boolean beforeSetReady() {
		return true;
	}
	@Override
	public void stop(){
		
	}
	
	@Override
	public void registerSyncMethods(Map<String,SyncCallMethod> methods_){
		methods_.put("Taxi.GetDriverChatTemplates", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				DataHelper.putAsBase64(getChatTemplatesList(), results_, "шаблоны сообщений");
			}
		});
		methods_.put("Taxi.HasDriverChatTemplates", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				// Answers true only when the template view has loaded a non-empty list; a missing
				// view or a null list gives false.
				List<NamedItem> innerList = getChatTemplatesList();
				results_.getValues().add(new ParamValue("RESULT", innerList != null && !innerList.isEmpty()));
			}
		});
		methods_.put("Taxi.GetTariffsSync", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				// Reads the field once so the check and the answer use the same reference. This
				// method never starts a load; an expired or still-loading cache yields null.
				TariffsPlanInfo cachedTariffs = _cachedTariffs;
				if (isCachedTariffsExpired()){
					CxLog.d(30, "Service: Taxi.GetTariffs: Tariffs cache has expired, will reload");
					cachedTariffs = null;
				}
				DataHelper.putAsBase64(cachedTariffs, results_, "информацию о тарифах");
			}
		});
		methods_.put("Taxi.CanRequestCall", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", getOwner().Params.get().CanRequestCall));
			}
		});
		methods_.put("Taxi.CanRequestClientCall", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				// True only when the server allows client calls and an order is currently
				// assigned.
				results_.getValues().add(new ParamValue("RESULT", getOwner().Params.get().CanRequestClientsCall && getOwner().IDCurrentOrder.isNotNull()));
			}
		});
		methods_.put("Taxi.CanBuyTariffs", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", getOwner().Params.get().CanBuyTariffsPlan));
			}
		});
		methods_.put("Taxi.CanSendMessages", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", getOwner().Params.get().CanSendMessage));
			}
		});
		methods_.put("Taxi.CanSendAlarm", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", getOwner().Params.get().CanSendAlarm));
			}
		});
	}
	
	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_){
		methods_.put("Taxi.AddChatMessage", new AsyncCallMethod(){
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_){
				final String text = (String)params_.getConstValue("TEXT");
				// Only a null text is rejected here, with no remote call; any non-null string is
				// sent as is.
				if (text==null) {
					callFailed(id_, "Невозможно отправить пустое сообщение", false);
					return;
				}
				getRemoteCallController().startRemoteCall(new TypedRemoteCall<RequestResult>("Taxi.AddChatMessage", new BinarySerializableArgs(getOwner().getIDDriver(), text)) {
					@Override
					public RequestResult readTypedResult(DataReaderLevel level_)
							throws IOException {
						return new RequestResult(level_);
					}
					@Override
					protected void onSuccessTyped(RequestResult result_, boolean doneOnline_) {
						callSuccess(id_);
					}
					@Override
					protected void onError(String errorMessage_, boolean isConnectionError_) {
						callFailed(id_, "Не удалось отправить сообщение" + (errorMessage_==null ? "" : ": " + errorMessage_), isConnectionError_);
					}			
				});
			}		
		});
		methods_.put("Taxi.Alert", new AsyncCallMethod() {			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_) {
				// Latitude, longitude and speed stay null unless the GPS service exists and has a
				// last location. The alarm is sent either way, with nulls in place of missing
				// values.
				Double lat = null;
				Double lon = null;
				Double speed = null;
				if (GpsService.hasInstance()){
					Location lastLocation = GpsService.getInstance().LastLocation.get();
					if( lastLocation != null) {
						lat = lastLocation.getLatitude();
						lon = lastLocation.getLongitude();
						speed = GpsService.getInstance().LastSpeed.get();
					}
				}
				BinarySerializableArgs args = new BinarySerializableArgs(getOwner().getIDDriver(),
						getOwner().IDCurrentCar.get(), lat, lon, speed);
				getRemoteCallController().startRemoteCall(new TypedRemoteCall<RequestResult>("Taxi.Alert", args) {
					@Override
					public RequestResult readTypedResult(DataReaderLevel level_)
							throws IOException {
						return new RequestResult(level_);
					}

					@Override
					protected void onSuccessTyped(RequestResult result_,
							boolean doneOnline_) {
						callSuccess(id_);
					}

					@Override
					protected void onError(String errorMessage_,
							boolean isConnectionError_) {
						callFailed(id_, "Не удалось выполнить операцию" + (errorMessage_==null ? "" : ": " + errorMessage_), isConnectionError_);
					}
				});
			}
		});
		methods_.put("Taxi.GetBalance", new AsyncCallMethod(){
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_){
				getRemoteCallController().startRemoteCall(new TypedRemoteCall<NDoubleRequestResult>("Taxi.GetBalance", new BinarySerializableArgs(getOwner().getIDDriver())){
					@Override
					public NDoubleRequestResult readTypedResult(DataReaderLevel level_) throws java.io.IOException {
						return new NDoubleRequestResult(level_);
					}
					@Override
					protected void onSuccessTyped(NDoubleRequestResult result_, boolean doneOnline_) {
						// The balance value from the server is returned as the RESULT parameter.
						callSuccess(id_, new ParamValue("RESULT", result_.getValue()));
					}
					@Override
					protected void onError(String errorMessage_, boolean isConnectionError_) {
						callFailed(id_, "Не удалось выполнить операцию" + (errorMessage_==null ? "" : ": " + errorMessage_), isConnectionError_);
					}
				});
			}			
		});
		methods_.put("Taxi.GetTariffs", new AsyncCallMethod(){
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {				
				// Four cases follow: no load ever started, a load already running, a cache that
				// has expired, or a cache that is still fresh.
				boolean hasCachedTariffs = _cachedTariffs != null;
				boolean wasEverCached = _cachedTariffsDate != null;
				if (!wasEverCached){
					CxLog.d(30, "Service: Taxi.GetTariffs: No cache, will load");
					_cachedTariffs = null;
					// The id is queued and the date is set before the load starts, so a second
					// request that arrives meanwhile sees a date with null tariffs and only joins
					// the queue.
					_getTariffsActiveCalls.add(id_);
					_cachedTariffsDate = InternalClock.now();
					startLoadTariffs();
				} else if (!hasCachedTariffs){
					// a load is already in progress; the call is answered when it completes
					CxLog.d(30, "Service: Taxi.GetTariffs: Tariffs cache is reloading, will add task to the queue");
					_getTariffsActiveCalls.add(id_);
				}
				else if (isCachedTariffsExpired()){
					CxLog.d(30, "Service: Taxi.GetTariffs: Tariffs cache has expired, will reload");
					_cachedTariffs = null;
					_getTariffsActiveCalls.add(id_);
					startLoadTariffs();
				} else {
					CxLog.d(30, "Service: Taxi.GetTariffs: Tariffs cache is relevant, will return");
					try {
						// A fresh cache is serialized and returned at once, without touching the
						// queue.
						callSuccess(id_, BinaryRWHelper.write(_cachedTariffs));
					} catch (IOException e) {
						callFailed(id_, "Не удалось загрузить информацию о тарифах: Ошибка сериализации", false);
					}
				}
			}
		});
		methods_.put("Taxi.SetActivePlan", new AsyncCallMethod(){
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {				
				// IDTariff must be present as a Long; unboxing a missing value throws before any
				// remote call.
				long idTariff = (Long)arguments_.getConstValue("IDTariff");
				TypedRemoteCall<ContentRequestResult<TariffsPlanInfo>> call = new TypedRemoteCall<ContentRequestResult<TariffsPlanInfo>>("Taxi.SetActivePlan",
						new BinarySerializableArgs(getOwner().getIDDriver(), getOwner().IDCurrentCar.get(), idTariff, true)) {

					@Override
					public ContentRequestResult<TariffsPlanInfo> readTypedResult(
							DataReaderLevel level_) throws IOException {
						return new ContentRequestResult<TariffsPlanInfo>(new TariffsPlanInfo(), level_);
					}

					@Override
					protected void onSuccessTyped(
							ContentRequestResult<TariffsPlanInfo> result_,
							boolean doneOnline_) {
						byte[] resultData = null;
						try{							
							// The returned content replaces the cache and restarts its 60-second
							// lifetime, so a GetTariffs within that window gets this plan data
							// without a server call.
							_cachedTariffs = result_.getContent();
							_cachedTariffsDate = InternalClock.now();
							resultData = BinaryRWHelper.write(_cachedTariffs);
						} catch (IOException e){
							callFailed(id_, "Не удалось обновить информацию о тарифах: Ошибка сериализации", false);
						}
						callSuccess(id_, resultData);
					}

					@Override
					protected void onError(String errorMessage_,
							boolean isConnectionError_) {
						callFailed(id_, "Не удалось активировать тарифный план: " + errorMessage_, isConnectionError_);
					}								
				};
				getRemoteCallController().startRemoteCall(call);
			}
		});
		methods_.put("Taxi.BuyTariffPlan", new AsyncCallMethod(){
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {				
				long idTariff = (Long)arguments_.getConstValue("IDTariff");
				TypedRemoteCall<ContentRequestResult<TariffsPlanInfo>> call = new TypedRemoteCall<ContentRequestResult<TariffsPlanInfo>>("Taxi.BuyTariffPlan",
						new BinarySerializableArgs(getOwner().getIDDriver(), getOwner().IDCurrentCar.get(), idTariff, true)) {

					@Override
					public ContentRequestResult<TariffsPlanInfo> readTypedResult(
							DataReaderLevel level_) throws IOException {
						return new ContentRequestResult<TariffsPlanInfo>(new TariffsPlanInfo(), level_);
					}

					@Override
					protected void onSuccessTyped(
							ContentRequestResult<TariffsPlanInfo> result_,
							boolean doneOnline_) {
						byte[] resultData = null;
						try{
							// Unlike SetActivePlan, empty content leaves the cache and its date
							// unchanged, and the caller gets null data.
							if (result_.getContent() != null){
								_cachedTariffs = result_.getContent();
								_cachedTariffsDate = InternalClock.now();
								resultData = BinaryRWHelper.write(_cachedTariffs);
							} else {
								resultData = null;
							}
						} catch (IOException e){
							callFailed(id_, "Не удалось обновить информацию о тарифах: Ошибка сериализации", false);
						}
						callSuccess(id_, resultData);
					}

					@Override
					protected void onError(String errorMessage_,
							boolean isConnectionError_) {
						callFailed(id_, "Не удалось приобрести тарифный план: " + errorMessage_, isConnectionError_);
					}								
				};
				getRemoteCallController().startRemoteCall(call);
			}
		});
		methods_.put("Taxi.RequestCall", new AsyncCallMethod() {			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {
				SimpleRemoteCall call = new SimpleRemoteCall("Taxi.RequestCall", new BinarySerializableArgs(getOwner().getIDDriver())){
					@Override
					public RequestResult readResult(DataReaderLevel level_) throws IOException {
						return new RequestResult(level_);
					}
					@Override
					protected void onSuccess(RequestResult result_, boolean doneOnline_) {
						callSuccess(id_);
					}
					
					@Override
					protected void onError(String message, boolean isConnectionError_) {
						// The server message is appended after a colon only when present;
						// otherwise the generic text is used.
						String errorMessage;
						if(message!=null)
							errorMessage = "Не удалось запросить звонок: " + message;
						else
							errorMessage = "Не удалось запросить звонок";
						callFailed(id_, errorMessage, isConnectionError_);
					}
				};
				getRemoteCallController().startRemoteCall(call);
			}
		});
		methods_.put("Taxi.RequestCallToClient", new AsyncCallMethod() {			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {
				// A request to call the client needs a current order, because the order id is sent
				// to the server.
				Long idOrder = getOwner().IDCurrentOrder.get();
				if (idOrder==null) {
					callFailed(id_, "Невозможно запросить звонок клиенту: Отсутствует текущий заказ", false);
					return;
				}
				SimpleRemoteCall call = new SimpleRemoteCall("Taxi.RequestCallToClient", new BinarySerializableArgs(getOwner().getIDDriver(), idOrder)){
					@Override
					public RequestResult readResult(DataReaderLevel level_) throws IOException {
						return new RequestResult(level_);
					}
					@Override
					protected void onSuccess(RequestResult result_, boolean doneOnline_) {
						callSuccess(id_);
					}
					
					@Override
					protected void onError(String message, boolean isConnectionError_) {
						String errorMessage;
						if(message!=null)
							errorMessage = "Не удалось запросить звонок клиенту: " + message;
						else
							errorMessage = "Не удалось запросить звонок";
						callFailed(id_, errorMessage, isConnectionError_);
					}
				};
				getRemoteCallController().startRemoteCall(call);
			}
		});
	}
	
	/**
	 * Loads tariff info for the current driver and car, stores it with a fresh date, and answers
	 * every queued GetTariffs request with the same serialized bytes.
	 */
	protected void startLoadTariffs(){
		TypedRemoteCall<ContentRequestResult<TariffsPlanInfo>> call = new TypedRemoteCall<ContentRequestResult<TariffsPlanInfo>>("Taxi.GetTariffsPlanInfo",
				new BinarySerializableArgs(getOwner().getIDDriver(), getOwner().IDCurrentCar.get())) {
			@Override
			public ContentRequestResult<TariffsPlanInfo> readTypedResult(
					DataReaderLevel level_) throws IOException {
				return new ContentRequestResult<TariffsPlanInfo>(new TariffsPlanInfo(), level_);
			}
			
			@Override
			protected void onSuccessTyped(
					ContentRequestResult<TariffsPlanInfo> result_,
					boolean doneOnline_) {
				byte[] resultData = null;
				try{							
					_cachedTariffs = result_.getContent();
					_cachedTariffsDate = InternalClock.now();
					resultData = BinaryRWHelper.write(_cachedTariffs);
				} catch (IOException e){
					// This failure handler clears the queue, so the success call that follows
					// finds no pending ids and answers nothing.
					callGetTariffsFailed("Не удалось загрузить информацию о тарифных планах: Ошибка сериализации", false);
				}
				callGetTariffsSuccess(resultData);
			}

			@Override
			protected void onError(String errorMessage_,
					boolean isConnectionError_) {
				// Clearing the date makes the next GetTariffs start a new load instead of queueing
				// behind a load that has already ended.
				_cachedTariffsDate = null;
				callGetTariffsFailed("Не удалось загрузить информацию о тарифных планах: " + errorMessage_, isConnectionError_);
			}								
		};
		getRemoteCallController().startRemoteCall(call);
	}
	
	/**
	 * Fails every queued request with the same message. The queue is cleared in finally, so it is
	 * emptied even if a callback throws.
	 */
	protected void callGetTariffsFailed(String message_, boolean isConnectionError_){
		try{
			for(UUID id : _getTariffsActiveCalls)
				callFailed(id, message_, isConnectionError_);
		} finally {
			_getTariffsActiveCalls.clear();
		}
	}
	
	/**
	 * Answers every queued request with the same bytes, which may be null, and then empties the
	 * queue in finally.
	 */
	protected void callGetTariffsSuccess(byte[] resultData){		
		try{
			for(UUID id : _getTariffsActiveCalls)
				callSuccess(id, resultData);
		}finally{
			_getTariffsActiveCalls.clear();
		}
	}	
	
	/**
	 * A missing date counts as expired.
	 */
	protected boolean isCachedTariffsExpired(){
		if (_cachedTariffsDate == null)
			return true;
		long now = InternalClock.now().getTime();
		long cached = _cachedTariffsDate.getTime();
		// Expiry needs the clock to be ahead of the cache date by strictly more than the lifetime.
		// With the date at 1000 ms, a time of 61000 gives 60000, which is not expired, while 61001
		// is expired. If the clock reads earlier than the date, the cache counts as fresh.
		return now > cached && (now - cached > CACHED_TARIFFS_LIFETIME_MSEC);
	}	
	private List<NamedItem> getChatTemplatesList(){
		// Returns null when the template view has not been created yet; otherwise returns its
		// inner list.
		GenericDataProxy<NamedItem> view = _viewDriverChatTemplates.get();
		return view == null ? null : view.getInnerList(); 
	}

	
}
