/*
 * Holds the per-session state of the taxi driver service after logon and keeps it across
 * reconnects and restarts. The constructor reads after-logon data through a subclass hook, loads
 * settings and notifications, and builds observable properties for the car, parking and current
 * order. On a reconnect it copies current-order values from the previous content when the order
 * matches; on a fresh start it reloads a cache file instead. Subclasses supply the orders, car and
 * properties modules, which createModules arranges in a fixed order for method registration and
 * shutdown. A posted task writes the orders-module and GPS state to a private cache file every
 * five seconds until close clears the task.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

import android.content.Context;
import android.location.Location;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.CachedDataUtils;
import ru.cylevel.cx.android.common.service.CxInvalidPostLogonRequestResult;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.CxServiceContentInitializeException;
import ru.cylevel.cx.android.common.service.ServiceContentBase;
import ru.cylevel.cx.android.common.service.ServiceModule;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.data.TaxiDataProxyFactory;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.android.taxi.driver.utils.Params;
import ru.cylevel.cx.android.taxi.driver.utils.Sounds;
import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.taxi.data.CallbackRequestDataExtra;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.DataFactory;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemSelector;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public abstract class ServiceContent<
	TAfterLogonInfo extends AfterLogonInfo,
	TTerminalParams extends TerminalParams
	> extends ServiceContentBase implements BinarySerializable, BinaryDeserializable {
	
	/**
	 * Lets the anonymous reader and saveData pass this instance as the object to read from or
	 * write to the cache stream.
	 */
	private ServiceContent<TAfterLogonInfo, TTerminalParams> _me = this;
	
	/**
	 * Milliseconds between periodic cache saves; scheduleSaveData also adds it to the current time
	 * to predict when the next save runs.
	 */
	private static final int INTERVAL_SAVE_DATA = 5000;
	/**
	 * Shorter delay in milliseconds used by speedUpSaveData to bring the next save forward.
	 */
	private static final int INTERVAL_SOON_SAVE_DATA = 500;
	
	/**
	 * Set by the reconnect callbacks and read by Common.GetModuleFailure to choose which message
	 * to report; nothing in this class clears them.
	 */
	private boolean _reconnectRequiresUpdate = false;
	private boolean _reconnectRequiresPassword = false;
	/**
	 * Time the last GPS payload was built for a callback request; null until the first one, which
	 * lets the first call through the 30-second throttle.
	 */
	private Date _lastGPSInfoTime;
	
	private Params _settings;
	protected final CxMainService _owner;
	private final TAfterLogonInfo _afterLogonInfo;
	private long _idDriver;

	/**
	 * Returned by getFactory for every call, so all callers share one factory.
	 */
	private TaxiDataProxyFactory _proxyFactory = new TaxiDataProxyFactory();
	
	public Params getSettings() {
		return _settings;
	}

	/**
	 * Observable session state; listeners registered in the constructor call refreshUI when most
	 * of these change, and the current-order group is copied from the previous content when a
	 * reconnect keeps the same order.
	 */
	public final PropertyWithEventSynchronized<Long> IDCurrentCar;
	public final PropertyWithEventSynchronized<Long> IDCurrentParking;
	public final PropertyWithEventSynchronized<String> CurrentParkingInfo;
	public final PropertyWithEventSynchronized<Integer> CurrentState;
	public final PropertyWithEventSynchronized<Long> IDCurrentOrder;
	public final PropertyWithEventSynchronized<UUID> CurrentOrderUUID;
	public final PropertyWithEventSynchronized<Integer> CurrentOrderState;
	public final PropertyWithEventSynchronized<String> CurrentOrderInfo;
	public final PropertyWithEventSynchronized<Date> CurrentOrderStateChangeTime;
	public final PropertyWithEventSynchronized<Date> CurrentOrderDeliveryTime;
	public final PropertyWithEventSynchronized<Double> CurrentOrderCost;
	public final PropertyWithEventSynchronized<Integer> CurrentOrderNotifyResult;
	public final PropertyWithEventSynchronized<Long> CurrentOrderIDDiscountCard;
	public final PropertyWithEventSynchronized<String> CurrentOrderDiscountCardName;
	public final PropertyWithEventSynchronized<Double> CurrentOrderDiscountCardValue;
	public final PropertyWithEventSynchronized<AddressesInfo> CurrentOrderAddresses;
	public final PropertyWithEventSynchronized<TTerminalParams> Params;

	/**
	 * Created by subclass factory methods in the constructor and handed out by createModules;
	 * _moduleOrders also owns the data that goes to the cache file.
	 */
	private OrdersModuleBase _moduleOrders; 
	private CarModuleBase _moduleCar;
	private ServiceModuleBase _modulePublicProperties;
	private ServiceModule _moduleExtraFunctions;
	
	/**
	 * The only task allowed to save; replacing it or setting it to null makes any already posted
	 * instance do nothing when it runs.
	 */
	private SaveDataTask _taskSaveData;
	/**
	 * Predicted time of the next save, used by speedUpSaveData to decide whether bringing it
	 * forward is worth it.
	 */
	private Date _saveDataTime;
	/**
	 * Prefix shared by all cache files of this login and server; deletePriorCacheFile matches on
	 * it, so it must be set before the first saveData.
	 */
	private final String _cacheFileNameStart;

	public ServiceContent(int applicationType_, String sessionID_,
			String login_, String address1_, String address2_,
			String password_, long role_, int extraDataVersion_, DataReaderLevel extraDataLevel_, 
			CxMainService owner_
			) throws CxInvalidPostLogonRequestResult {
		// Set first because later steps, including the subclass hooks, reach the service through
		// it.
		_owner = owner_;
		
		try {
			// Subclass hook that parses the logon payload; it runs before the subclass constructor
			// body, so it must not rely on fields that constructor sets.
			_afterLogonInfo = readAfterLogonInfo(extraDataVersion_, extraDataLevel_);
		} catch (IOException e) {
			throw new CxException(e, "Unable to read AfterLogonData");
		}
		_idDriver = _afterLogonInfo.IDDriver;
    	Long idCurrentCar = _afterLogonInfo.CurrentCar;
    	NamedDefaultItem[] cars = _afterLogonInfo.Cars;
		// Chooses a car only when the server sent none. The loop runs from the last car to the
		// first and stops at the first default it finds. With cars [A, B(default), C] it picks C,
		// then B, and stops at B. With no default it ends on A, the first car.
		if(idCurrentCar == null && cars != null && cars.length > 0){
        	for(int i = cars.length - 1; i >= 0; i--){
        		NamedDefaultItem car = cars[i];
        		
            	idCurrentCar = car.ID;
        		if(car.IsDefault) break;
        	}
    	}

    	CxLog.w("Creating {0}, parameters: {1}", getClass().getSimpleName(), _afterLogonInfo);
    	
        _settings = new Params(owner_);
		// Settings must be loaded before the features index and afterReadParameters hooks, and
		// before notifications read them.
		_settings.readParameters();

		// Called between loading the parameters and afterReadParameters so subclasses can change
		// the index before their own post-load step.
		setParamsFeaturesIndex();

		afterReadParameters();

		// A notification setup failure stops the constructor, while a GPS failure below is only
		// logged; later GPS use is guarded by hasInstance.
		try {
			Notifications.setEnvironment(_settings, owner_);
		} catch (Throwable e){
			throw new CxServiceContentInitializeException(e, "Не удалось инициализировать уведомления");
		}

		try {
			GpsService.initialize(owner_);
		} catch (Throwable e){
			CxLog.w(e, "Error while GpsService initialization");
		}

		// Non-null only when the service already held content, that is, on a reconnect; it decides
		// whether order state is carried over and whether sounds load.
		ServiceContent<TAfterLogonInfo, TTerminalParams> oldContent = null;
		try {
			// Only IDCurrentCar and CurrentState get values from the logon data here; parking
			// starts empty.
			IDCurrentCar = new PropertyWithEventSynchronized<Long>("IDCurrentCar", idCurrentCar);
			IDCurrentCar.register(_listenerIDCurrentCar);
			IDCurrentParking = new PropertyWithEventSynchronized<Long>("IDCurrentParking");
			IDCurrentParking.register(_listenerIDCurrentParking);
			CurrentParkingInfo = new PropertyWithEventSynchronized<String>("CurrentParkingInfo");
			CurrentState = new PropertyWithEventSynchronized<Integer>("CurrentState", _afterLogonInfo.CurrentState);
			CurrentState.register(_listenerCurrentState);
			
			try {
				// If the previous content is of an incompatible class, the cast fails and the
				// logon proceeds as a fresh start with oldContent null.
				oldContent = ((ServiceContent<TAfterLogonInfo, TTerminalParams>) owner_.getContent());
			} catch(Exception ex) {
	            CxLog.w("ВНИМЕНИЕ!!! В процессе восстановления связи изменилась версия системы. Из-за несоответствия версий мог быть утерян рассчет таксометра");
				CxLog.w(ex, "Unable to cast old ServiceContent type");
			}

			IDCurrentOrder = new PropertyWithEventSynchronized<Long>("IDCurrentOrder", _afterLogonInfo.CurrentOrder);
			
			// The order counts as the same when the order IDs are equal, or when the old content
			// had a UUID equal to the new one. Then the local values for that order, such as cost
			// and state, are kept instead of being reset.
			boolean sameOrder = oldContent != null && (
				CxComparer.isEqual(oldContent.IDCurrentOrder.get(), _afterLogonInfo.CurrentOrder)
				|| (oldContent.CurrentOrderUUID.get() != null && CxComparer.isEqual(oldContent.CurrentOrderUUID.get(), _afterLogonInfo.CurrentOrderUUID))
			);

			if(sameOrder){
				CurrentOrderUUID = new PropertyWithEventSynchronized<UUID>("CurrentOrderUUID", oldContent.CurrentOrderUUID.get());
				CurrentOrderState = new PropertyWithEventSynchronized<Integer>("CurrentOrderState", oldContent.CurrentOrderState.get());
				CurrentOrderInfo = new PropertyWithEventSynchronized<String>("CurrentOrderInfo", oldContent.CurrentOrderInfo.get());
				CurrentOrderStateChangeTime = new PropertyWithEventSynchronized<Date>("CurrentOrderStateChangeTime", oldContent.CurrentOrderStateChangeTime.get());
				CurrentOrderDeliveryTime = new PropertyWithEventSynchronized<Date>("CurrentOrderDeliveryTime",  oldContent.CurrentOrderDeliveryTime.get());
				CurrentOrderCost = new PropertyWithEventSynchronized<Double>("CurrentOrderCost", 30, oldContent.CurrentOrderCost.get());
				CurrentOrderNotifyResult = new PropertyWithEventSynchronized<Integer>("CurrentOrderNotifyResult", oldContent.CurrentOrderNotifyResult.get());
				CurrentOrderIDDiscountCard = new PropertyWithEventSynchronized<Long>("CurrentOrderIDDiscountCard", oldContent.CurrentOrderIDDiscountCard.get());
				CurrentOrderDiscountCardName = new PropertyWithEventSynchronized<String>("CurrentOrderDiscountCardName", oldContent.CurrentOrderDiscountCardName.get());
				CurrentOrderDiscountCardValue = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountCardValue", oldContent.CurrentOrderDiscountCardValue.get());
				CurrentOrderAddresses = new PropertyWithEventSynchronized<AddressesInfo>("CurrentOrderAddresses", oldContent.CurrentOrderAddresses.get());
			} else {
				CurrentOrderUUID = new PropertyWithEventSynchronized<UUID>("CurrentOrderUUID");
				CurrentOrderState = new PropertyWithEventSynchronized<Integer>("CurrentOrderState");
				CurrentOrderInfo = new PropertyWithEventSynchronized<String>("CurrentOrderInfo");
				CurrentOrderStateChangeTime = new PropertyWithEventSynchronized<Date>("CurrentOrderStateChangeTime");
				CurrentOrderDeliveryTime = new PropertyWithEventSynchronized<Date>("CurrentOrderDeliveryTime");
				CurrentOrderCost = new PropertyWithEventSynchronized<Double>("CurrentOrderCost", 30, null);
				CurrentOrderNotifyResult = new PropertyWithEventSynchronized<Integer>("CurrentOrderNotifyResult");
				CurrentOrderIDDiscountCard = new PropertyWithEventSynchronized<Long>("CurrentOrderIDDiscountCard");
				CurrentOrderDiscountCardName = new PropertyWithEventSynchronized<String>("CurrentOrderDiscountCardName");
				CurrentOrderDiscountCardValue = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountCardValue");
				CurrentOrderAddresses = new PropertyWithEventSynchronized<AddressesInfo>("CurrentOrderAddresses");
			}

			// Listeners are registered after both branches so that copying or creating the initial
			// values raises no refresh during construction.
			CurrentParkingInfo.register(_listenerParkingChanged);
			IDCurrentOrder.register(_listenerIDCurrentOrder);
			CurrentOrderState.register(_listenerCurrentOrderState);
			CurrentOrderInfo.register(_listenerCurrentOrderInfo);
			CurrentOrderStateChangeTime.register(_listenerCurrentOrderStateChangeTime);
			CurrentOrderDiscountCardValue.register(_listenerCurrentOrderDiscountCardValue);
			CurrentOrderAddresses.register(_listenerCurrentOrderAddresses);
			CurrentOrderDeliveryTime.register(_listenerCurrentOrderDeliveryTime);
			// Holds the terminal parameters read once from the subclass at construction.
			Params = new PropertyWithEventSynchronized<TTerminalParams>("Params", getTerminalParams());
			
	        // The orders module must exist before the car module, because the car module gets its
	        // roadside-tariff property.
	        _moduleOrders = createOrdersModule(owner_, oldContent, sameOrder, _afterLogonInfo);
	        _moduleCar = createCarModule(owner_, cars, _moduleOrders.getIDRoadsideOrderTaxTariffProperty());
	        _modulePublicProperties = createPropertiesModule(_afterLogonInfo, getTerminalParams());
	        // The previous extra-functions module is passed so an override can reuse it; the
	        // default factory ignores it.
	        _moduleExtraFunctions = createExtraFunctionsModule(oldContent == null ? null : oldContent.getExtraFunctionsModule(), owner_);
        
			// Registered only when GPS initialized; close unregisters the same listener.
			if(GpsService.hasInstance()) GpsService.getInstance().LastLocation.register(_locationChanged);
		} catch (Throwable e){
			throw new CxServiceContentInitializeException(e, "Внутренняя ошибка");
		}
		
		// Sounds load only on a fresh start; on a reconnect they are already loaded and only the
		// connection-restored notification fires.
		if(oldContent == null){
			try {
				Sounds.initialize(owner_);
			} catch (Throwable e) {
				throw new CxServiceContentInitializeException(e, "Ошибка при загрузке звуков");
			}
		} else {
			Notifications.onConnectionEstablished();
		}
		
		RequestHelper.setCanRepqatRequest(false);
	
		// Created before the cache restore because saveData runs there and the periodic cycle
		// starts right after.
		_taskSaveData = new SaveDataTask();
		
		_cacheFileNameStart = getCachedFileName(login_, address1_);
		
		// Cached state is read only on a fresh start; on a reconnect the live state was already
		// carried over from oldContent. After a successful lookup the data is read into the
		// modules, saved again at once, and the matching bad-data file is removed.
		if (oldContent == null) {	
			String cachedDataFileName = CachedDataUtils.getCachedDataFileName(_owner, address1_, address2_, login_, true);
			if (cachedDataFileName != null) {
				readFromFile(cachedDataFileName);
				saveData();
				removeBadDataFile(cachedDataFileName);
			}
		}		
		// Starts the periodic save cycle, which SaveDataTask keeps alive by rescheduling itself.
		scheduleSaveData();
	}

	private void removeBadDataFile(String cachedDataFileName) {
		// The bad-data file name is derived from the cache file name, and a missing file only
		// means nothing is logged.
		String badDataFileName = CachedDataUtils.getBadDataFileName(cachedDataFileName);
		if (_owner.deleteFile(badDataFileName))
			CxLog.w("ServiceContent: Removing \"bad data file\": " + badDataFileName);		
	}

	private String getCachedFileName(String login_, String serverUri_) {
		// The first server address serves as the server URI in the prefix, so changing the primary
		// address gives a different set of cache files.
		return CachedDataUtils.getFileNameStart(serverUri_, login_);		
	}

	private void readFromFile(String cachedDataFileName_) {
		// The reader delegates to read(), which fills the orders module and GPS state from the
		// file; its return value is ignored.
		CachedDataUtils.readFromFile(_owner, cachedDataFileName_, new BinaryRWHelper.ReadAction<Object>() {			
			@Override
			public Object read(DataReaderLevel level) throws IOException {
				_me.read(level);
				return null;
			}
		});
	}
	
	public TAfterLogonInfo getAfterLogonInfo() {
		return _afterLogonInfo;
	}
	
	public long getIDDriver() {
		return _idDriver;
	}
	
	private void scheduleSaveData() {
		// Skipped after close, when the task field is null, so the save cycle ends.
		if(_taskSaveData != null){
			_owner.postDelayed(_taskSaveData, INTERVAL_SAVE_DATA);
			// Records when this run is due, e.g. now + 5000 ms, for the check in speedUpSaveData.
			_saveDataTime =	new Date(new Date().getTime() + INTERVAL_SAVE_DATA);
		}
	}
	
	/**
	 * Posts an extra run 500 ms out only when the next scheduled save is more than 1000 ms away.
	 * With 4000 ms left it posts; with 800 ms left it does nothing. The run already posted stays
	 * queued but neither saves nor reschedules.
	 */
	public void speedUpSaveData() {
		if(_taskSaveData != null && (_saveDataTime == null || _saveDataTime.getTime() > new Date().getTime() + 1000)) {
			_taskSaveData = new SaveDataTask();
			_owner.postDelayed(_taskSaveData, INTERVAL_SOON_SAVE_DATA);
			_saveDataTime = new Date(new Date().getTime() + INTERVAL_SOON_SAVE_DATA);
		}
	}
	
	@Override
	public ServiceModule[] createModules() {
		
		// The order car, orders, extra functions, public properties is the order in which methods
		// register and in which close stops the modules.
		ServiceModule[] modules = new ServiceModule[4];

		modules[0] = _moduleCar;
        modules[1] = _moduleOrders;
		modules[2] = _moduleExtraFunctions;
		modules[3] = _modulePublicProperties;
		
		// Stored before the hooks because registerSyncMethods, registerAsyncMethods and close
		// iterate _modules.
		_modules = modules;		
		
		onCreateModules(modules);

		initHandlers();

		return( modules);
	}

	@Override
	public void close(boolean isExit_) {
		// Clearing the task first means a save already posted does nothing and stops the cycle.
		_taskSaveData = null;
		if(isExit_){
			CxLog.w("ServiceContent.close(IsExit)");
			// Only an exit marks the content closed and shuts down GPS; a plain close keeps GPS
			// running for a following session.
			_isClosed = true; 
			refreshUIEmergency(isOnline(), isModulesReady());
		}
		else CxLog.w("ServiceContent.close()");
		
		if(GpsService.hasInstance()) {
			GpsService gpsInstance = GpsService.getInstance();
			gpsInstance.LastLocation.unregister(_locationChanged);
			if(isExit_) GpsService.deinitialize();
		}
		
        // Swapped to null before stopping, and each stop is wrapped so one failing module does not
        // keep the others from stopping.
        ServiceModule[] modules = _modules;
        _modules = null;
        if(modules != null){
	        for(ServiceModule module : modules){
	            try {
					module.stop();
				} catch (Throwable e) {
					CxLog.w(e, "Error while module stop (Module class: {0})", module.getClass().getName());
				}
			}
		}
    }
	
	@Override
    public void connectionLost(){
		// Keeps the current modules-ready state but reports offline, unlike the reconnect
		// callbacks below, which report both as false.
		refreshUIEmergency(false, isModulesReady());
		Notifications.onConnectionLost();
	}
	
	@Override
	public void reconnectRequiresPassword(){
		_reconnectRequiresPassword = true;
		refreshUIEmergency(false, false);
	}
	
	@Override
	public void reconnectRequiresUpdate(){
		_reconnectRequiresUpdate = true;
		refreshUIEmergency(false, false);
	}
	
	private Double _lat;
	private Double _lon;
	private Double _speed;
	
	@Override
	public byte[] getCallbackRequestExtraData() {
		if(_lastGPSInfoTime == null
			|| (CxDate.getSecondSince(_lastGPSInfoTime) >= 30))
		{
			Double lat = _lat;
			Double lon = _lon;
			Double speed = _speed;
			_lat = null;
			_lon = null;
			_speed = null;
			
			Long idCar = IDCurrentCar.get();
			if(CurrentState.get() != CarStates.Offline){
				CxLog.w("Sending GPSInfo to the server (IDCar: {0} Lat: {1} Lon: {2} Speed: {3})", idCar, lat, lon ,speed);
				
				if(lat != null && lon != null && idCar != null){
					_lastGPSInfoTime = InternalClock.now();
					try {
						return BinaryRWHelper.write(new BinarySerializableArgs(idCar, lat, lon, speed));
					} catch (IOException e) {
						CxLog.w(e, "Error while serializing GPS info");
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps only the latest fix; a null location clears it so a stale position is not sent.
	 */
	PropertyChangedEventListener<Location> _locationChanged = new PropertyChangedEventListener<Location>(){
		@Override
		public void onPropertyChanged(Location oldValue_, Location newValue_) {
			if(newValue_ == null){
				_lat = null;
				_lon = null;
				_speed = null;
			}else{
				_lat = newValue_.getLatitude();
				_lon = newValue_.getLongitude();
				// Speed is read from the GPS service's own property, not from the Location object.
				_speed = GpsService.getInstance().LastSpeed.get();
			}
		}
	};
	
	/**
	 * Called from the constructor with the orders module's roadside-tariff property; it runs
	 * before subclass fields are initialized.
	 */
	protected abstract CarModuleBase createCarModule(CxMainService owner_,
			NamedDefaultItem[] cars_, PropertyWithEventSynchronized<Long> idRoadsideTariffProperty_);
	
	/**
	 * restoreConnection_ carries the sameOrder result, and the old content is passed so the module
	 * can take over state on a reconnect.
	 */
	protected abstract OrdersModuleBase createOrdersModule(
		CxMainService owner_,
		ServiceContent<TAfterLogonInfo, TTerminalParams> serviceContent,
		boolean restoreConnection_,
		TAfterLogonInfo afterLogonData_);
	
	protected abstract TAfterLogonInfo readAfterLogonInfo(int extraDataVersion_, DataReaderLevel extraDataLevel_) throws IOException;
	
	protected ExtraFunctionsModule<
		TAfterLogonInfo,
		TTerminalParams,
		ServiceContent<
			TAfterLogonInfo,
			TTerminalParams
		>
	> createExtraFunctionsModule(ServiceModule oldModule_, CxMainService owner_){
		return new ExtraFunctionsModule<TAfterLogonInfo, TTerminalParams, ServiceContent<TAfterLogonInfo, TTerminalParams>>(this);
	}

	private PropertyChangedEventListener<Long> _listenerIDCurrentCar = new PropertyChangedEventListener<Long>() {
		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {
			refreshUI();
		}
	};

	private PropertyChangedEventListener<Long> _listenerIDCurrentParking = new PropertyChangedEventListener<Long>() {
		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {
			Integer currentState = CurrentState.get();
			// Parking changes matter only in these states; in any other state the change is stored
			// without a refresh.
			if(currentState == CarStates.Online
			|| currentState == CarStates.Assigned
			|| currentState == CarStates.Trading
			|| currentState == CarStates.Breakdown
			|| currentState == CarStates.Pause)
					refreshUI();
		}
	};

	private PropertyChangedEventListener<Integer> _listenerCurrentState = new PropertyChangedEventListener<Integer>() {
		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			// Refreshes unless the new state is Assigned or Order while no current order is set;
			// with an order present every state change refreshes.
			if(newValue_ != CarStates.Assigned && newValue_ != CarStates.Order || !IDCurrentOrder.isNull())
				refreshUI();
		}
	};

	private PropertyChangedEventListener<Long> _listenerIDCurrentOrder = new PropertyChangedEventListener<Long>() {
		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<Integer> _listenerCurrentOrderState = new PropertyChangedEventListener<Integer>() {
		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			refreshUI();				
		}
	};

	private PropertyChangedEventListener<String> _listenerCurrentOrderInfo = new PropertyChangedEventListener<String>() {
		@Override
		public void onPropertyChanged(String oldValue_, String newValue_) {
			refreshUI();
		}
	};

	private PropertyChangedEventListener<java.util.Date> _listenerCurrentOrderStateChangeTime = new PropertyChangedEventListener<java.util.Date>() {
		@Override
		public void onPropertyChanged(java.util.Date oldValue_, java.util.Date newValue_) {
			refreshUI();
		}
	};

	private PropertyChangedEventListener<Double> _listenerCurrentOrderDiscountCardValue = new PropertyChangedEventListener<Double>() {
		@Override
		public void onPropertyChanged(Double oldValue_, Double newValue_) {
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<String> _listenerParkingChanged = new PropertyChangedEventListener<String>() {
		@Override
		public void onPropertyChanged(String oldValue_, String newValue_) {
			refreshUI();
		}
	};

	private PropertyChangedEventListener<AddressesInfo> _listenerCurrentOrderAddresses = new PropertyChangedEventListener<AddressesInfo>() {
		@Override
		public void onPropertyChanged(AddressesInfo oldValue_, AddressesInfo newValue_) {
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<java.util.Date> _listenerCurrentOrderDeliveryTime = new PropertyChangedEventListener<java.util.Date>() {
		@Override
		public void onPropertyChanged(java.util.Date oldValue_, java.util.Date newValue_) {
			refreshUI();
		}
	};
	
	public CarModuleBase getCarsModule() {
		return _moduleCar;
	}
	
	public OrdersModuleBase getModuleOrders() {
		return _moduleOrders;
	}

	public ServiceModule getExtraFunctionsModule() {
		return _moduleExtraFunctions;
	}
	
	@Override
	public CallbackRequestData create() {
		return new CallbackRequestDataExtra();
	}
	
	@Override
	public DataFactory getFactory() {
		return _proxyFactory;
	}

	@Override
	protected void registerAsyncMethods(Map<String, AsyncCallMethod> methods_) {
		// createModules must have run first so _modules is set; each module adds its own async
		// methods.
		for(ServiceModule module : _modules){
		    module.registerAsyncMethods(methods_);
		}
	}

	protected abstract int getCPVersion();

	@Override
	protected void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
		CxLog.w("registerSyncMethods");

		// Parameter get and set calls go straight to the settings object's own method handlers.
		methods_.put("Common.GetParam", 	 _settings.methodGetParam);
		methods_.put("Common.SetParam", 	 _settings.methodSetParam);
		methods_.put("Common.CanSetParam", 	 _settings.methodCanSetParam);
		
		methods_.put("Common.IsModulesReady", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("Result", isModulesReady()));
			}
		});

		methods_.put("Common.IsOnline", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("Result", isOnline()));
			}
		});
		
		methods_.put("Taxi.GetCPVersion", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("Result", getCPVersion()));
			}
		});

		methods_.put("Common.GetTime", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("Result", InternalClock.now()));
			}
		});

		methods_.put("Common.KeepAlive", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("Result", true));
			}
		});

		methods_.put("Common.GetModuleFailure", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				// The password message wins over the update message, and both win over a module
				// failure; with none of them the result is null.
				String result = null;
				if(_reconnectRequiresPassword)
					result = "Подключение к серверу восстановлено, но требует ввода пароля. Произведите вход в систему";
				else if(_reconnectRequiresUpdate)
					result = "Подключение к серверу восстановлено, но требует обновления. Обновите приложение и повторите вход в систему";
				else{
					String failureCause = getModuleFailureCause();
					if(getFailedModule() != null)
						result = "Приложение будет перезапущено из-за ошибки:\n" + (failureCause == null ? "Нет информации" : failureCause);
				}
				
				results_.getValues().add(new ParamValue("Result", result));
			}
		});
		
		// The map is filled with fixed methods first and module methods last, so a module
		// registering the same name replaces the entry.
		methods_.put("Common.GetModuleProcessingInfo", _methodGetModuleProcessingInfo);

		methods_.put("Taxi.NotifyNewOrder", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				Notifications.onOrderNew();
			}
		});
		
		methods_.put("Taxi.GetIDDriver", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] parameters_, ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("Result", getIDDriver()));
			}
		});
		
		methods_.put("Taxi.GetGPSInfo", new SyncCallMethod(){
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				// tryGetInstance allows GPS to be absent; then, as without a GPS provider, the
				// same three names come back without values.
				GpsService gps = GpsService.tryGetInstance();
				boolean hasGpsProvider = gps != null && gps.hasGpsProvider();
				if(hasGpsProvider){
					results_.getValues().add(new ParamValue("SAT_IN_USE", gps.getSatellitesInUse()));
					results_.getValues().add(new ParamValue("SAT_TOTAL", gps.getSatellitesTotal()));
					results_.getValues().add(new ParamValue("SPEED", gps.LastSpeed.get()));
				}
				else{
					results_.getValues().add(new ParamValue("SAT_IN_USE"));
					results_.getValues().add(new ParamValue("SAT_TOTAL"));
					results_.getValues().add(new ParamValue("SPEED"));
				}
			}
		});
		
		for(ServiceModule module : _modules){
		    module.registerSyncMethods(methods_);
		}
	}
	
	class SaveDataTask implements Runnable {
		@Override
		public void run() {
			// Only the current task saves, so copies replaced by speedUpSaveData or orphaned by
			// close do nothing. The finally block reschedules even if a save throws.
			if(_taskSaveData == this){
				try {
					saveData();
				}	
				finally {
					scheduleSaveData();
				}
			}		
		}
	}

	private void saveData() {
		// Old files are deleted even when the write is skipped, so at most one cache file per
		// prefix remains after each call.
		deletePriorCacheFile();

		if(_moduleOrders.shouldWriteToCache()) {
		
			// Each save writes a new file named by the prefix, the current epoch milliseconds and
			// the .cxcache suffix, which deletePriorCacheFile matches on the next run.
			String fileName = _cacheFileNameStart + new Date().getTime() + ".cxcache";
			
			CxLog.w("ServiceContent: Writing to cache " + fileName);
			
			try {
			
				// MODE_PRIVATE keeps the file in the app's private storage; the stream is closed
				// in the finally block whether the write succeeds or not.
				FileOutputStream fos = _owner.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					BinaryRWHelper.write(fos, _me);
				} finally {
					try {
						fos.close();
					}catch (IOException e) {
						CxLog.w(e, "Error while closing FileOutputStream");
					}
				}
			} catch (FileNotFoundException e) {
				CxLog.w(e, "Unable to save service data. File not found");				
			} catch (IOException e) {
				CxLog.w(e, "Unable to save service data. IO error.");
			}
		}
		else
			CxLog.w("ServiceContent: Skipping write to cache");
	}

	private void deletePriorCacheFile() {
		String[] files = _owner.fileList();
		List<String> cacheFiles;
		
		// With no files at all, nothing is selected or deleted.
		if (files != null && files.length != 0) {
			cacheFiles = CxCollections.select(files, new ItemSelector<String>() {
				@Override
				public boolean allow(String item_) {
					// Both prefix and suffix must match, so other files in the app's storage are
					// left alone.
					return item_ != null && item_.startsWith(_cacheFileNameStart) && item_.endsWith(".cxcache");
				}
			});
		}
		else
			cacheFiles = null;
		
		if (cacheFiles != null) {
			for(String fileName : cacheFiles) {
				CxLog.w("ServiceContent: Deleting old cache file " + fileName);
				_owner.deleteFile(fileName);
			}
		}		
	}	
	
	@Override
	public byte[] getOfflineData(){
		// Offline data comes only from the orders module.
		return _moduleOrders.getOfflineData();
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		try {
			_moduleOrders.write(level_);
		} catch (Throwable e) {
			CxLog.w(e, "Unable to save OrdersModule data");
			return false;
		}
		
        DataWriterLevel l = level_.getWriter().get();
		if(GpsService.hasInstance())
			try {
				GpsService.getInstance().write(l);
			} catch (Throwable e) {
				CxLog.w(e, "Unable to save GpsService data");
				return false;
			}
        l.release();
		return true;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		try {
			_moduleOrders.read(level_);
		} catch (Throwable e) {
			CxLog.w(e, "Unable to load OrdersModule data");
			return false;
		}
		// The nested level may be missing; then only orders data is restored and the GPS state
		// stays as it is.
		DataReaderLevel l = level_.getReader().get();
		if(l != null){
			if(GpsService.hasInstance())
				try {
					GpsService.getInstance().read(l);
				} catch (Throwable e) {
					CxLog.w(e, "Unable to load GpsService data");
					return false;
				}
	        l.release();
		}
		return true;
	}

	protected abstract PublicPropertiesModule<TAfterLogonInfo, TTerminalParams> createPropertiesModule(TAfterLogonInfo afterLogonInfo, TTerminalParams terminalParams);
	protected abstract TTerminalParams getTerminalParams();

	/**
	 * Empty hook that runs right after settings load and before notifications and properties are
	 * set up.
	 */
	protected void afterReadParameters() {  
	}

	protected void setParamsFeaturesIndex(){
		// The default features index is 0; subclasses override this to use another.
		_settings.setFeaturesIndex(0);
	}
}
