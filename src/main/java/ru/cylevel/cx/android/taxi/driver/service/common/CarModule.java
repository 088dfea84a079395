/*
 * Tracks the driver's current car, its state, tariff and parking, and exposes them to clients as
 * named synchronous and asynchronous service methods. On start it loads the driver's car set
 * through the proxy repository. Every delta on that set is pushed into the owner's shared
 * properties (IDCurrentCar, CurrentState, IDCurrentParking, CurrentParkingInfo). State-changing
 * methods such as SetOnline, SetOffline, SetPause, SetBreak and SetParking issue remote calls and
 * update the same properties when the server confirms. Parking lists are served from a cache with
 * a one-minute lifetime, and concurrent GetParkings requests are queued behind a single load.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.ContentRequestResult;
import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.NLongRequestResult;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.data.StringRequestResult;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.OnReceiveDeltaListener;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Car;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingsInfo;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.Func1;
import ru.cylevel.cx.utils.ItemConverter;

/**
 * Service module generic over the car, logon-info, terminal-params and owner types, so subclasses
 * can supply richer car records while reusing the state logic; subclasses may override
 * useStaticParkingInfo, canRequestParkingInfo and getDefaultGroupID to change parking behaviour.
 */
public class CarModule<TCar extends Car, TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams, TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
	extends ServiceModuleBase
	implements CarModuleBase {
			
	/**
	 * Host service, used here to post delayed Runnables for the periodic parking check.
	 */
	private CxMainService _service;
	/**
	 * Live result of the car query; stays null until the load callback succeeds, and module
	 * readiness is derived from that.
	 */
	private GenericDataProxy<TCar> _currentCarSet;
	
	/**
	 * Shared state holder; every car, state and parking value read or written by this module lives
	 * in its properties.
	 */
	private final TServiceContent _owner;
	/**
	 * Maximum age of _cachedParkings: 60 000 ms, compared in isCachedParkingsExpired.
	 */
	private static final int CACHED_PARKINGS_LIFETIME_MSEC = 1 * 60 * 1000;
	/**
	 * Receives the roadside-order tariff ID of the current car, or null when there is no car.
	 */
	private final PropertyWithEventSynchronized<Long> _propertyIDRoadsideOrderTaxTariff;
	/**
	 * Proxy type name passed to the repository in start, returned through getCarDataProxyTypeName.
	 */
	private final String _carDataProxyTypeName;
	/**
	 * Maps a ParkingInfo onto a Parking, copying ID, Name and GroupCaption only; coordinates are
	 * always left null.
	 */
	private static final ItemConverter<ParkingInfo, Parking> CONVERTER_NAMED_ITEM = new ItemConverter<ParkingInfo, Parking>() {
		
		@Override
		public Parking convert(ParkingInfo item_) {
			Parking t = new Parking();
			
			t.ID = item_.ID;
			t.Name = item_.Name;
			t.GroupCaption = item_.GroupCaption;
			t.Latitude = null;
			t.Longitude = null;
			
			return t;
		}
	};
	
	/**
	 * IDs of GetParkings requests waiting for the load in progress; all are answered together and
	 * the list is cleared by callGetParkingsSuccess or callGetParkingsFailed.
	 */
	private List<UUID> _getParkignsActiveCalls = new ArrayList<UUID>();
	/**
	 * Parking array built from the cache on first use by getParkings(); once built it is kept even
	 * if _cachedParkings is reloaded, and only the overload taking an array replaces it.
	 */
	private Parking[] _staticParkings;
	/**
	 * Last loaded parking list; null both before the first load and while a reload is running.
	 */
	private ParkingInfo[] _cachedParkings;
	/**
	 * Time of the last successful load, or of the start of the first load; it also marks a load as
	 * started, and it is reset to null when a load fails so the next request retries.
	 */
	private Date _cachedParkingsDate;
	
	/**
	 * The owner is passed to the base class and kept as the typed _owner as well; availableCars_
	 * feeds GetCurrentCarName and GetAvailableCars.
	 */
	public CarModule(TServiceContent owner_, NamedDefaultItem[] availableCars_, CxMainService service_, PropertyWithEventSynchronized<Long> propertyIDRoadsideOrderTaxTariff_, String carDataProxyTypeName_) {
		super(owner_);
		_availableCars = availableCars_;
		_service = service_;
		_owner = owner_;		
		_propertyIDRoadsideOrderTaxTariff = propertyIDRoadsideOrderTaxTariff_;
		_carDataProxyTypeName = carDataProxyTypeName_;
	}
	
	protected TServiceContent getOwner() {
		return _owner;
	}

	/**
	 * Requests the query loading the car by the owner's driver ID, with the result delivered to
	 * _curentCarLoadCallback. checkModuleReady runs right away, so the module reports processing
	 * until the callback assigns the car set.
	 */
	@Override
	public void start() {
		getProxyRepository().load(getCarDataProxyTypeName(), "Taxi.CarByDriver", true, new ParameterValuesParcelable(new ParamValue("inIDDriver", getOwner().getIDDriver())), _curentCarLoadCallback);
		checkModuleReady();
		
		if (useStaticParkingInfo())
			_service.postDelayed(_checkAndRefreshParkingInfo, UPDATEPARKING_INFO_INTERVAL_MSEC);
	}
	
	/**
	 * Ready only once the car set has been assigned; before that the module shows a loading
	 * status.
	 */
	protected void checkModuleReady() {
		boolean isReady = (_currentCarSet != null);
		if (isReady)
			setReady();
		else
			setProcessing("Загрузка информации о машине");
	}
	
	/**
	 * Interval between runs of _checkAndRefreshParkingInfo, 60 000 ms.
	 */
	private static final int UPDATEPARKING_INFO_INTERVAL_MSEC = 1 * 60 * 1000;
	/**
	 * Set only when a parking-info response matching the current parking has been applied; null
	 * means never refreshed.
	 */
	private Date _parkingInfoRefreshTime;
	/**
	 * Periodic task started in start. Each run asks the server for fresh parking info only when a
	 * car is set, the state is one of four states that keep a parking, and the last applied
	 * refresh is over 30 000 ms old; with a 60 s period, this means about one request per run
	 * while those hold.
	 */
	private Runnable _checkAndRefreshParkingInfo = new Runnable() {
		
		@Override
		public void run() {
			// the periodic check is rescheduled only while the driver is online
			if (getOwner().isOnline()) {
				// IDCurrentCar may be null, in which case no refresh is requested.
				Long idCar = getOwner().IDCurrentCar.get();
				boolean isCarSet = (idCar != null);
				int state = getOwner().CurrentState.get();
				boolean hasParking = (state == CarStates.Online || state == CarStates.Assigned || state == CarStates.Pause || state == CarStates.Trading);
				if (isCarSet && hasParking && isExpired(_parkingInfoRefreshTime, 30 * 1000))
					updateParkingInfo(idCar);
				
				_service.postDelayed(_checkAndRefreshParkingInfo, UPDATEPARKING_INFO_INTERVAL_MSEC);
			}
		}
	};
	
	/**
	 * Returns the first item of the car set, or null if it is empty; must only be called after the
	 * load succeeded, since _currentCarSet is null before then and the call would throw.
	 */
	public TCar getCurrentCarOrNull() {
		return _currentCarSet.firstOrNull();
	}
	
	/**
	 * Like getCurrentCarOrNull, but the message is handed to first for the case when the set holds
	 * no car.
	 */
	public TCar getCurrentCar() {
		return _currentCarSet.first("Отсутствует текущая машина");
	}
	
	/**
	 * Re-reads the first car and applies it through the owner's processWithSingleRefresh helper
	 * using _actionUpdateCurrentCarInfo; called after the initial load and on each delta.
	 */
	private void checkCurrentCar() {
		getOwner().processWithSingleRefresh(_actionUpdateCurrentCarInfo, getCurrentCarOrNull());
	}
	
	/**
	 * Copies car ID, state and roadside tariff into the owner's properties. The parking is only
	 * touched when its ID differs from the stored one, which avoids repeated lookups and server
	 * calls on deltas that leave the parking unchanged. With a null car, state becomes Offline and
	 * tariff and parking ID become null, while IDCurrentCar and CurrentParkingInfo are left as
	 * they were.
	 */
	protected void updateCurrentCarInfo(TCar currentCar) {
		if (currentCar != null) {
			setIDCurrentCar(currentCar.ID);
			setCurrentState(currentCar.State);
			_propertyIDRoadsideOrderTaxTariff.set(currentCar.IDRoadsideTariff);
			
			Long newIDParking = currentCar.IDParking;
			
			if (!CxComparer.isEqual(getOwner().IDCurrentParking.get(), newIDParking)) {
				getOwner().IDCurrentParking.set(newIDParking);
				// The text comes first from the local cache; it may be null when the cache is
				// empty or lacks this ID, and the server request below then fills it in.
				getOwner().CurrentParkingInfo.set(getParkingInfoByID(newIDParking));
				
				if (newIDParking != null && this.useStaticParkingInfo())
					updateParkingInfo(currentCar.ID);
			}		
		} else {
			setCurrentState(CarStates.Offline);
			_propertyIDRoadsideOrderTaxTariff.set(null);
			getOwner().IDCurrentParking.set(null);
		}
	}
	
	/**
	 * Extension point for how a parking ID is turned into display text; by default it looks only
	 * in _cachedParkings.
	 */
	protected String getParkingInfoByID(Long newIDParking_) {
		return getCachedParkingInfoByID(newIDParking_);
	}
	
	private Action1<TCar> _actionUpdateCurrentCarInfo = new Action1<TCar>() {
		
		@Override
		public void perform(TCar arg_) {
			updateCurrentCarInfo(arg_);
		}
	};
	
	/**
	 * Writes the text form of a parking into CurrentParkingInfo and returns whatever set reports;
	 * run through processAndRefresh in updateParkingInfo.
	 */
	private Func1<ParkingInfo, Boolean> _actionUpdateParkingInfo = new Func1<ParkingInfo, Boolean>() {
		
		@Override
		public Boolean perform(ParkingInfo arg_) {
			return getOwner().CurrentParkingInfo.set(ParkingInfo.getParkingInfoAsString(arg_));
		}
	};
		
	/**
	 * onSuccess stores the set, subscribes to its deltas, applies the current car and then
	 * re-checks readiness. On error a connection failure leaves the module in a processing state,
	 * while any other failure marks the module failed with the server message appended.
	 */
	private DataActionCallback<GenericDataProxy<TCar>> _curentCarLoadCallback = new DataActionCallback<GenericDataProxy<TCar>>() {

		@Override
		public void onSuccess(GenericDataProxy<TCar> result_) {
			_currentCarSet = result_;
			_currentCarSet.addOnReceiveDelta(_currentCarSetOnDelta);
			checkCurrentCar();				
			checkModuleReady();
		}

		@Override
		public void onError(boolean isConnectionError_, String message_) {
			if (isConnectionError_)
				setProcessing("Загрузка информации о текущей машине");
			else
				setModuleFailure("Не удалось загрузить информацию о активной машине:\n" + message_);						
		}		
	};
	
	/**
	 * Cars the driver may pick; scanned by GetCurrentCarName and serialized by GetAvailableCars.
	 */
	private NamedDefaultItem[] _availableCars;
	
	/**
	 * Update, insert and delete on the car set are all handled the same way: log the item, then
	 * re-read the first car, so removing the last car drives the state to Offline.
	 */
	private final OnReceiveDeltaListener _currentCarSetOnDelta = new OnReceiveDeltaListener() {
		
		@Override
		public void onDeltaUpdate(DataProxy owner_, DataItem item_) {
			CxLog.d(10, "Current Car properties changed: {0}", item_);
			checkCurrentCar();
		}
		
		@Override
		public void onDeltaInsert(DataProxy owner_, DataItem item_) {
			CxLog.d(10, "Current Car added to source: {0}", item_);
			checkCurrentCar();
		}
		
		@Override
		public void onDeltaDelete(DataProxy owner_, DataItem item_) {
			CxLog.d(10, "Current Car deleted from source: {0}", item_);
			checkCurrentCar();
		}
	};
	
	private void setCurrentState(int value_) {
		getOwner().CurrentState.set(value_);
	}
	
	protected void setIDCurrentCar(Long value_) {
		getOwner().IDCurrentCar.set(value_);
	}

	/**
	 * Registers the synchronous methods by name; each writes its answer into results_ rather than
	 * returning it.
	 */
	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
		
		methods_.put("Taxi.GetIDCurrentCar", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {				
				results_.getValues().add(new ParamValue("Result", getOwner().IDCurrentCar.get()));
			}
		});
		
		methods_.put("Taxi.GetIDCurrentParking", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {				
				results_.getValues().add(new ParamValue("Result", getOwner().IDCurrentParking.get()));
			}
		});
		
		methods_.put("Taxi.GetCurrentState", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {				
				results_.getValues().add(new ParamValue("Result", getOwner().CurrentState.get()));
			}
		});
		
		// Resolves the current car ID to a display name from _availableCars, falling back to a
		// placeholder when no car is set, the list is null or empty, or no entry matches.
		methods_.put("Taxi.GetCurrentCarName", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {				
				Long currentCarID = getOwner().IDCurrentCar.get();
				String value = "<Не задана>";
				NamedDefaultItem[] availableCars = _availableCars;
				if (currentCarID != null && availableCars != null && availableCars.length > 0) {
					// Scans from the end, so when two entries share an ID the later one wins.
					for (int i = availableCars.length - 1; i >= 0; i--) {
						NamedDefaultItem car = availableCars[i];
						if (currentCarID.equals(car.ID)) {
							value = car.Name;
							break;
						}
					}
				}
								
				results_.getValues().add(new ParamValue("Result", value));		
			}
		});
		
		methods_.put("Taxi.GetCurrentParkingInfo", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				String currentParkingInfo = getOwner().CurrentParkingInfo.get();
				results_.getValues().add(new ParamValue("Result", currentParkingInfo));
			}
		});
				
		methods_.put("Taxi.GetAvailableCars", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				DataHelper.putAsBase64(_availableCars, results_, "список доступных машин");				
			}
		});
		
		// Reports the terminal's MustSelectParkingAfterOrder flag; Params is read without a null
		// check.
		methods_.put("Taxi.MustSelectParking", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				TerminalParams params = getOwner().Params.get();				
				results_.getValues().add(new ParamValue("Result", params.MustSelectParkingAfterOrder));
			}
		});	
		
		// True only when the driver is online, the state is Online, no parking is set and the
		// terminal requires selecting a parking; the result key is spelled as written.
		methods_.put("Taxi.ShouldSelectParking", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				int state = getOwner().CurrentState.get();				
				boolean mustSelect = getOwner().isOnline() && state == CarStates.Online && getOwner().IDCurrentParking.isNull() && getOwner().Params.get().MustSelectParkingAfterOrder;				
				results_.getValues().add(new ParamValue("RESULT", mustSelect));
			}
		});	
		
		// Returns the cached parkings, or a null value once the cache has expired or was never
		// loaded; this path never starts a load.
		methods_.put("Taxi.GetParkingsSync", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				DataHelper.putAsBase64(getCachedParkings(), results_, "список стоянок");
			}
		});	
		
		methods_.put("Taxi.CanRequestParkingInfo", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", canRequestParkingInfo()));  
			}
		});	
		
		methods_.put("Taxi.GetDefaultGroupID", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", getDefaultGroupID()));
			}
		});
			
		// A car change is refused unless the state is Offline; the error message names the current
		// state, and a null message reports success.
		methods_.put("Taxi.SetCurrentCar", new SyncCallMethod() {
			
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				int currentState = getOwner().CurrentState.get();
				
				String errorMessage;
				if (currentState != CarStates.Offline)
					errorMessage = "Невозможно сменить машину в состоянии \"" + CarStates.getStateCaption(currentState) + "\"";
				else {
					// The first parameter is expected to hold the new car ID as a Long; the cast
					// fails on any other type.
					getOwner().IDCurrentCar.set((Long) params_[0].getValue());
					errorMessage = null;
				}
				
				results_.getValues().add(new ParamValue("ErrorMessage", errorMessage));		
			}
		});
	}
	
	
	/**
	 * Registers the asynchronous methods; each answers later through callSuccess or callFailed
	 * with the request's UUID.
	 */
	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_) {
		
		methods_.put("Taxi.SetOnline", new AsyncCallMethod() {
			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {
				// Car, driver and parking are captured before the call, so the follow-up
				// GetOnlineMessage call uses the car ID from before SetOnline.
				final Long idCar = getOwner().IDCurrentCar.get();
				final long idDriver = getOwner().getIDDriver();
				final Long idParking =  (Long) arguments_.getConstMap().get("IDParking");
				
				// On success the state becomes Online and IDCurrentCar takes the car ID the server
				// returns, which may differ from the one sent. The parking is stored only if a
				// positive ID was passed. The caller receives that ID as IDCar.
				TypedRemoteCall<NLongRequestResult> callSetOnline = new TypedRemoteCall<NLongRequestResult>(
						"Taxi.SetOnline",
														new BinarySerializableArgs(idDriver, idCar, idParking)) {
					
					@Override
					protected void onSuccessTyped(final NLongRequestResult result_, boolean doneOnline_) {
						getOwner().processWithSingleRefresh(new Action0() {
							
							@Override
							public void perform() {	
								setCurrentState(CarStates.Online);
								setIDCurrentCar(result_.getValue());	
								
								if (idParking != null && idParking > 0)
									getOwner().IDCurrentParking.set(idParking);
							}
						});
						callSuccess(id_, new ParamValue("IDCar", result_.getValue()));
					}
					
					@Override
					public NLongRequestResult readTypedResult(DataReaderLevel level_) throws IOException {
						return new NLongRequestResult(level_);
					}
					
					@Override
					protected void onError(String errorMessage_, boolean isConnectionError_) {						
						errorMessage_ = getRCErrorMessage(errorMessage_, "Не удалось выйти на линию", isConnectionError_);
						callFailed(id_, errorMessage_, isConnectionError_);							
					}
				};
				
				
				// Fetches an informational message for the car; failures are ignored, and the
				// message is shown only if the state is still Online and the text is non-empty
				// when the reply arrives.
				TypedRemoteCall<StringRequestResult> callGetMessage = new TypedRemoteCall<StringRequestResult>(
						"Taxi.GetOnlineMessage", 
														new BinarySerializableArgs(idCar)) {					
					
					@Override
					protected void onSuccessTyped(StringRequestResult result_, boolean doneOnline_) {
						if (getOwner().CurrentState.get() == CarStates.Online) {
							String message = result_.getValue();

							if (message != null && message.length() > 0)
								Notifications.onInternalMessage(message);
						}
					}
					
					@Override
					public StringRequestResult readTypedResult(DataReaderLevel level_) throws IOException {
						return new StringRequestResult(level_);
					}
					
					@Override
					protected void onError(String errorMessage_, boolean isConnectionError_) {}
				};
								
				// Both calls are handed to the controller in one request, SetOnline first.
				getRemoteCallController().startRemoteCall(callSetOnline, callGetMessage);				
			}			
		});
		
		// Sends driver and car; on success the state becomes Offline through processAndRefresh,
		// with isExit passed along as its argument.
		methods_.put("Taxi.SetOffline", new AsyncCallMethod() {
			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {
				BinarySerializableArgs args = new BinarySerializableArgs(getOwner().getIDDriver(), getOwner().IDCurrentCar.get());
				
				// isExit is true only when the argument is exactly Boolean.TRUE; a missing key or
				// any other value means false.
				final boolean isExit = Boolean.TRUE.equals(arguments_.getConstMap().get("isExit"));				
				getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.SetOffline", args) {
					
					@Override
					public RequestResult readResult(DataReaderLevel level_) throws IOException {
						return new RequestResult(level_);
					}
					
					@Override
					protected void onSuccess(RequestResult result_, boolean doneOnline_) {
						getOwner().processAndRefresh(new Func1<Boolean, Boolean>() {
							
							@Override
							public Boolean perform(Boolean arg_) 
							{
								setCurrentState(CarStates.Offline);
								return true;
							}
						}, isExit);					
						
						callSuccess(id_);						
					}
					
					@Override
					protected void onError(String errorMessage_, boolean isConnectionError_) {
						// During exit a connection error is still reported as success, carrying
						// the error text, or a default connection message, as MESSAGE, so the exit
						// is not blocked; outside exit it is a failure. Other errors fail with the
						// server text or a generic message.
						if (isConnectionError_)  
							if (isExit)
								callSuccess(id_, new ParamValue("MESSAGE", (errorMessage_ == null ? "Ошибка связи" : errorMessage_)));
							else 
								callFailed(id_, (errorMessage_ == null ? "Не удалось выполнить операцию: Ошибка связи" : errorMessage_), isConnectionError_);
						else {						
							String message = "Не удалось выполнить операцию";								
							if (errorMessage_ != null)
								message = errorMessage_;
							
							callFailed(id_, message, isConnectionError_);
						}
					}					
				});
			}
		});
		
		// On server confirmation the state is set to Pause directly, without the owner's refresh
		// helpers used by SetOnline and SetOffline.
		methods_.put("Taxi.SetPause", new AsyncCallMethod() {
			
			@Override
			public void perform(UUID id_, ParameterValuesParcelable arguments_) {				
				callSetPause(id_);
			}

			protected void callSetPause(final UUID id_) {
				getRemoteCallController().startRemoteCall(new TypedRemoteCall<RequestResult>(
						"Taxi.SetPause", 
						new BinarySerializableArgs(getOwner().getIDDriver(), getOwner().IDCurrentCar.get())) {
					
					@Override
					protected void onSuccessTyped(RequestResult result_, boolean doneOnline_) {
						getOwner().CurrentState.set(CarStates.Pause);			
						callSuccess(id_);
					}
					
					@Override
					public RequestResult readTypedResult(DataReaderLevel level_) throws IOException {
						return new RequestResult(level_);
					}
					
					@Override
					protected void onError(String errorMessage_, boolean isConnectionError_) {
						errorMessage_ = getRCErrorMessage(errorMessage_, "Не удалось уйти на перерыв", isConnectionError_);
						callFailed(id_, errorMessage_, isConnectionError_);							
					}
				});
			}			
		});
		
		// Moves the car to the Breakdown state once the server confirms.
		methods_.put("Taxi.SetBreak", new AsyncCallMethod() {
			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {
				getRemoteCallController().startRemoteCall(new TypedRemoteCall<RequestResult>(
						"Taxi.SetBreak", new BinarySerializableArgs(
								getOwner().getIDDriver(), getOwner().IDCurrentCar.get())) {
					
					@Override
					protected void onSuccessTyped(RequestResult result_, boolean doneOnline_) {
						getOwner().CurrentState.set(CarStates.Breakdown);
						callSuccess(id_);
					}
					
					@Override
					public RequestResult readTypedResult(DataReaderLevel level_) throws IOException {
						// Builds the result with the no-argument constructor and then reads it,
						// where the other calls use the reading constructor.
						RequestResult rr = new RequestResult();
						rr.read(level_);
						return rr;
					}
					
					@Override
					protected void onError(String errorMessage_, boolean isConnectionError_) {
						errorMessage_ = getRCErrorMessage(errorMessage_, "Не удалось перейти в состояние Поломка", isConnectionError_);
						callFailed(id_, errorMessage_, isConnectionError_);		
					}
				});
			}			
		});
		
		// Three cases. Never loaded: mark the load as started and load. Cache present: answer at
		// once if fresh, otherwise drop it and reload. Cache absent but a load was started: only
		// queue the request, since the load in progress will answer it. With useStaticParkingInfo
		// false, startLoadParkings sends nothing and queued requests stay pending.
		methods_.put("Taxi.GetParkings", new AsyncCallMethod() {
			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {
				boolean hasCachedParkings = (_cachedParkings != null);
				boolean wasEverCached = (_cachedParkingsDate != null);
			
				if (wasEverCached) {							
					if (hasCachedParkings) {						
						if (isCachedParkingsExpired()) {
							CxLog.d(30,
									"Service: Taxi.GetParkings: Parkings cache has expired, will reload");												
							// Clearing the cache while keeping the date makes later requests take
							// the queue-only branch until this reload finishes.
							_cachedParkings = null;
							_getParkignsActiveCalls.add(id_);							
							
							startLoadParkings();							
						}
						else {
							CxLog.d(30,
									"Service: Taxi.GetParkings: Parkings cache is relevant, will return");						
							
							try {
								callSuccess(id_, BinaryRWHelper.write(_cachedParkings));
							}
							catch (IOException e) {
								callFailed(id_, "Не удалось загрузить информацию о стоянках: Ошибка сериализации", false);
							}
						}						
					}
					else {
						CxLog.d(30,
								"Service: Taxi.GetParkings: Parkings cache is reloading, will add task to the queue");
						_getParkignsActiveCalls.add(id_);						
					}
				}
				else {				
					CxLog.d(30,
							"Service: Taxi.GetParkings: No parkings cache, will load");
					
					_cachedParkings = null;
					_getParkignsActiveCalls.add(id_);
					// Setting the date before the load begins is what routes concurrent requests
					// into the queue-only branch.
					_cachedParkingsDate = InternalClock.now();
					
					startLoadParkings();					
				}
			}						
		});
		
		// Requires an ID argument and rejects the parking that is already set; Name is the text
		// stored as CurrentParkingInfo on success.
		methods_.put("Taxi.SetParking", new AsyncCallMethod() {
			
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable arguments_) {
				final Long idCurrentParking = getOwner().IDCurrentParking.get();
				final Long newParkingID = (Long) arguments_.getConstValue("ID");
				final String newParkingInfo = (String) arguments_.getConstValue("Name");
				
				if (newParkingID == null)
					callFailed(id_, "Не удалось выполнить операцию: Не указана стоянка", false);
				else if (CxComparer.isEqual(idCurrentParking, newParkingID))
					callFailed(id_, "Данная стоянка уже выбрана", false);				
				else {
					BinarySerializableArgs args = new BinarySerializableArgs(getOwner().IDCurrentCar.get(), newParkingID);
					getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.SetParking", args) {
						
						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException {
							return new RequestResult(level_);
						}
						
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_) {
							
							Long currentParkingEx = getOwner().IDCurrentParking.get();
							
							// Properties are updated only if the current parking is still the one
							// seen before the call, or already the new one, so a different parking
							// applied meanwhile, for example from a car delta, is not overwritten.
							if (CxComparer.isEqual(idCurrentParking, currentParkingEx) || CxComparer.isEqual(newParkingID, currentParkingEx)) {
								
								getOwner().CurrentParkingInfo.set(newParkingInfo);
								getOwner().IDCurrentParking.set(newParkingID);
							}
							
							callSuccess(id_);
							
							// Afterwards the full parking text is requested from the server to
							// replace the client-supplied name.
							Long idCar = getOwner().IDCurrentCar.get();
							if (idCar != null && useStaticParkingInfo())
								updateParkingInfo(idCar);							
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_) {
							// Both branches prefix the server text; only a connection error with
							// no text adds the connection-error suffix.
							if (isConnectionError_) {
								String message = "Не удалось изменить стоянку";
								
								if (errorMessage_ != null)
									message += ":" + errorMessage_;
								else
									message += ": Ошибка связи";

								callFailed(id_, message, isConnectionError_);							
							} else {
								String message = "Не удалось изменить стоянку";

								if (errorMessage_ != null)
									message += ":" + errorMessage_;

								callFailed(id_, message, isConnectionError_);
							}
						}
					});					
				}
			}			
		});
	}
	
	/**
	 * Server text wins when present; otherwise the default is used, suffixed for connection
	 * errors. Example: (null, "X", true) gives "X: " plus the connection-error suffix, (null, "X",
	 * false) gives "X", and ("E", "X", any) gives "E".
	 */
	public static String getRCErrorMessage(String errorMessage_, String defaultMessage_, boolean isConnectionError_) {
		if (errorMessage_ == null) {
			if (isConnectionError_)
				defaultMessage_ = defaultMessage_ + ": Ошибка связи";
		}
		else
			defaultMessage_ = errorMessage_;
		
		return defaultMessage_;
	}
	
	
	/**
	 * Fails every queued GetParkings request with the same message; the finally block empties the
	 * queue even if a callback throws.
	 */
	protected void callGetParkingsFailed(String message_, boolean isConnectionError_) {
		try {
			for(UUID activeRequest : _getParkignsActiveCalls)
				callFailed(activeRequest, message_, isConnectionError_);					
		}
		finally {
			_getParkignsActiveCalls.clear();
		}					
	}
	
	/**
	 * Sends the same serialized bytes to every queued request, then empties the queue.
	 */
	protected void callGetParkingsSuccess(byte[] resultData_) {
		try {
			for(UUID activeRequest : _getParkignsActiveCalls) 
				callSuccess(activeRequest, resultData_);					
		}
		finally {
			_getParkignsActiveCalls.clear();
		}					
	}
	
	/**
	 * A missing date counts as expired. Example: loaded at t=0, at 61 000 ms the age exceeds 60
	 * 000 and it is expired, at 50 000 it is not; if the clock reads earlier than the stored date,
	 * the cache is treated as fresh.
	 */
	protected boolean isCachedParkingsExpired() {
		boolean expired = true;
		
		if (_cachedParkingsDate != null) {
			long now = InternalClock.now().getTime();
			long cached = _cachedParkingsDate.getTime();						
			
			expired = now > cached && (now - cached) > CACHED_PARKINGS_LIFETIME_MSEC;
		}
		
		return expired;
	}
	
	/**
	 * Loads parkings for the current car only when useStaticParkingInfo is true. On success the
	 * cache and its date are set and all queued requests receive the serialized array; on error
	 * the date is cleared so the next GetParkings starts over.
	 */
	protected void startLoadParkings() {				
		if (useStaticParkingInfo()) {
			TypedRemoteCall<ContentRequestResult<ParkingsInfo>> call = new TypedRemoteCall<ContentRequestResult<ParkingsInfo>>(
					"Taxi.GetParkingsInfo", 
											new BinarySerializableArgs(getOwner().IDCurrentCar.get())) {				
				
				@Override
				public ContentRequestResult<ParkingsInfo> readTypedResult(DataReaderLevel level_) throws IOException {
					return new ContentRequestResult<ParkingsInfo>(new ParkingsInfo(), level_);
				}
				
				@Override
				protected void onSuccessTyped(ContentRequestResult<ParkingsInfo> result_, boolean doneOnline_) {
					byte[] resultData = null;
					try {
						_cachedParkings = result_.getContent().Parkings;
						_cachedParkingsDate = InternalClock.now();
						resultData = BinaryRWHelper.write(_cachedParkings);
					} catch (IOException e) {
						// The failure path empties the queue, so the success call that follows
						// reaches no request.
						callGetParkingsFailed("Не удалось загрузить информацию о стоянках: Ошибка сериализации", false);
					}
					
					callGetParkingsSuccess(resultData);
				}
				
				@Override
				protected void onError(String errorMessage_, boolean isConnectionError_) {
					// errorMessage_ is concatenated as is, so a null message appears as the text
					// "null".
					_cachedParkingsDate = null;
					callGetParkingsFailed("Не удалось загрузить информацию о стоянках: " + errorMessage_, isConnectionError_);					
				}
			};
			getRemoteCallController().startRemoteCall(call);	
		}
	}
	
	
	/**
	 * Applies the expiry check without reloading; a never-loaded cache also yields null, since its
	 * date is null.
	 */
	private ParkingInfo[] getCachedParkings() {
		ParkingInfo[] cachedParkings = _cachedParkings;
		if (isCachedParkingsExpired()) {
			CxLog.d(30, "Service: Taxi.GetParkingsSync: Parkings cache has expired, will reload");
			cachedParkings = null;
		}
		
		return cachedParkings;
	}

	/**
	 * Builds the Parking array from the cache once, and returns null while nothing is cached.
	 */
	@Override
	public Parking[] getParkings() {
		if (_staticParkings == null && _cachedParkings != null)
			_staticParkings = CxArrays.convert(_cachedParkings, new Parking[_cachedParkings.length], CONVERTER_NAMED_ITEM);
		
		return _staticParkings;
	}

	/**
	 * Converts the given array and replaces _staticParkings with the result; parkings_ must not be
	 * null.
	 */
	@Override
	public Parking[] getParkings(ParkingInfo[] parkings_) {
		_staticParkings = CxArrays.convert(parkings_, new Parking[parkings_.length], CONVERTER_NAMED_ITEM);
		return _staticParkings;
	}
	
	/**
	 * Linear search of the cache for the ID; returns null for a null ID, an empty cache or no
	 * match.
	 */
	private String getCachedParkingInfoByID(Long newIDParking) {
		if (newIDParking != null) {
			ParkingInfo[] parkings = _cachedParkings;
			if (parkings != null)
				for(ParkingInfo info : parkings) 
					if (info.ID == newIDParking)
						return ParkingInfo.getParkingInfoAsString(info);
		}
		
		return null;
	}
	
	/**
	 * Requests parking details for the car when useStaticParkingInfo is true. Errors are only
	 * logged.
	 */
	private void updateParkingInfo(long idCar_) {
		if (useStaticParkingInfo())
			getRemoteCallController().startRemoteCall(new TypedRemoteCall<ContentRequestResult<ParkingInfo>>(
					"Taxi.GetCurrentParkingInfo", 
											new BinarySerializableArgs(idCar_)) {
				
				@Override
				public ContentRequestResult<ParkingInfo> readTypedResult(DataReaderLevel level_) throws IOException {
					return new ContentRequestResult<ParkingInfo>(new ParkingInfo(), level_);
				}
				
				@Override 
				protected void onSuccessTyped(ContentRequestResult<ParkingInfo> result_, boolean doneOnline_) {
					ParkingInfo info = result_.getContent();
					
					// Applies the reply only when its ID still equals the current parking, so a
					// reply that arrives after the parking changed is discarded; only then is
					// _parkingInfoRefreshTime advanced.
					if (info != null && CxComparer.isEqual(Long.valueOf(info.ID), getOwner().IDCurrentParking.get())) {
						_parkingInfoRefreshTime = new Date();						
						getOwner().processAndRefresh(_actionUpdateParkingInfo, info);						
					}
					else
						CxLog.w("ParkingInfo update skipped. Content: {0}", info);
				}
				
				@Override
				protected void onError(String errorMessage_, boolean isConnectionError_) {
					CxLog.w("Unable to update ParkingInfo (IsConnectionError:{0}, Message:{1})", isConnectionError_, errorMessage_);					
				}
			});
	}		
	
	/**
	 * True when since_ is null or more than interval_ ms have passed by the system clock. Example:
	 * refreshed 31 000 ms ago with a 30 000 ms interval gives true.
	 */
	private static boolean isExpired(Date since_, int interval_) {
		return since_ == null || new Date().getTime() - since_.getTime() > interval_;
	}
	
	protected String getCarDataProxyTypeName() {
		return _carDataProxyTypeName;
	}	
	
	/**
	 * Default reply for Taxi.CanRequestParkingInfo; subclasses may override.
	 */
	protected boolean canRequestParkingInfo() {
		return false;
	}
	
	/**
	 * Gates parking loads, the periodic refresh and per-car parking detail requests; all are on by
	 * default.
	 */
	protected boolean useStaticParkingInfo() {
		return true;
	}
	
	/**
	 * Default reply for Taxi.GetDefaultGroupID; null unless a subclass overrides it.
	 */
	protected Long getDefaultGroupID() {
		return null;
	}
}
