/*
 * Runs the order side of the driver service: it keeps the owner's current-order properties, car
 * state and order tariffs in step with live data views and remote calls for the current car, and
 * drives a taximeter for that order. Listeners registered in start() open or close the views when
 * the car state, current car, roadside tariff ID or notify result changes. Deltas from the
 * current-order view go through checkCurrentOrder into _actionUpdateOrderInfoAndState and then
 * onOrderStateChanged, which creates, starts, stops or drops CurrentTaximeter. Sync and async
 * methods registered by name expose costs, areas and addresses, and carry out order actions; on
 * connection errors several actions fall back to _ordersCache under the lock on this. write stores
 * the cache and the taximeter, and read restores only the taximeter, and only while the
 * after-logon info still names the saved order.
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
import ru.cylevel.cx.android.common.data.BoolRequestResult;
import ru.cylevel.cx.android.common.data.ContentRequestResult;
import ru.cylevel.cx.android.common.data.NDoubleRequestResult;
import ru.cylevel.cx.android.common.data.NLongRequestResult;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.data.ActiveMarkupsSet;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.android.taxi.driver.utils.Params;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonRequestData;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingsInfo;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.Action2;
import ru.cylevel.cx.utils.Action3;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.EventListener1;
import ru.cylevel.cx.utils.Func0;
import ru.cylevel.cx.utils.Func1;
import ru.cylevel.cx.utils.Func2;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

/**
 * Base for the order-handling service module. Subclasses fix the concrete order, logon,
 * accepted-order, parameter and content types.
 * <p>
 * Keeps the owner's current order properties, the car state and the order tariffs in line with the
 * order data views and remote calls for the current car. It sets up the data views for the current,
 * reserved and active orders, markups, destinations and discount card, and holds the order actions
 * that the views and callers use.
 * <p>
 * It owns the taximeter of the current order and drives its waiting time, areas and markups. It
 * keeps a cache of orders changed while offline and saves the current taximeter. Methods that touch
 * _ordersCache or the cached markups take the lock on this.
 */
public abstract class OrdersModule<
	TOrder extends Order,
	TAfterLogonInfo extends AfterLogonInfo,
	TAcceptedOrderInfo extends AcceptedOrderInfo,
	TTerminalParams extends TerminalParams,
	TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>
			> extends ServiceModuleBase implements OrdersModuleBase{
	private static final String DotNET_NEW_LINE = "\r\n";
	private static final String MESSAGE_CHECK_START_WAIT_TIME = "TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})";
	private static final String MESSAGE_ON_SET_ORDER_WAITING = "Переход заказа в состояние 'Ожидание клиента'";
	private static final String MESSAGE_LOAD_CURRENT_ORDER = "Загрузка информации о текущих заказах";
	private static final String MESSAGE_CLIENT_NOTIFIED = "Успешное оповещение клиента";

	//taximeter integration
	protected ITaximeter CurrentTaximeter;

	/** Код тарифа для заказа */
	public final PropertyWithEventSynchronized<Long> IDRoadsideOrderTaxTariff;
	/** Тариф для активного или назначенного заказа */
	public final PropertyWithEventSynchronized<ITaxTariff> CurrentOrderTaxTariff;
	/** Тариф по умолчанию для зазакза "с улицы" (в режиме ждем заказ) */
	public final PropertyWithEventSynchronized<ITaxTariff> RoadsideOrderTaxTariff;
	
	/**
	 * _lastOrderChangedNotification and _orderStateChangeTimeForModificationNotify drive the
	 * throttle in isActualOrderModification. A change alert is muted for 10 s after the order ID
	 * changes or the order enters or leaves the active states, and for 2 s after the previous
	 * alert. _lastTaximeterStateOutput limits the taximeter state log in writeTaximeter to one
	 * line per 40 s.
	 */
	private Date _lastOrderChangedNotification, _lastTaximeterStateOutput, _orderStateChangeTimeForModificationNotify;

	/**
	 * ID of the order being closed or refused; its removal from the current
	 * order view does not raise the "order closed" notification.
	 */
	private Long _idClosingOrRefusingOrder;

	//proxies
	private GenericDataProxyWrapper<TOrder> _viewCurrentOrder,
											_viewReservedOrders,
											_viewActiveOrders;

	/**
	 * Destinations of the current order, loaded by inIDOrder. The view is only opened when
	 * useStaticAddressesInfo() is false, and every load or delta rebuilds CurrentOrderAddresses
	 * through refreshAddressesInfo(null).
	 */
	private GenericDataProxyWrapper<OrderAddress> _viewDestinations;

	/**
	 * Markups applied to the current order. refreshTaximeterMarkups matches their IDMarkup values
	 * against _viewMarkups to feed the taximeter. The offline cache methods add or remove entries
	 * here directly, or swap in an offline instance.
	 */
	private GenericDataProxyWrapper<ActiveMarkup> _viewActiveMarkups;

	/**
	 * Discount card of the current order, loaded by CurrentOrderIDDiscountCard. Its first card is
	 * copied into the owner's discount name and value by _actionRefreshCurrentOrderDiscountCard.
	 */
	private GenericDataProxyWrapper<DiscountCard> _viewDiscountCard;

	/**
	 * Catalogue of all markups, loaded once in start() without parameters. refreshTaximeterMarkups
	 * looks up each active markup here by ID, and checkModuleReady keeps a car on Order in
	 * processing until it has loaded.
	 */
	private GenericDataProxyWrapper<Markup> _viewMarkups;

	/**
	 * Orders changed while the server could not be reached, in the order they were touched. The
	 * last entry is the one that new offline edits go to. It stays null until checkOrderCache
	 * creates it, is only touched under the lock on this, and writeOfflineData writes it out.
	 */
	private ArrayList<TOrder> _ordersCache;
	/**
	 * IDs already seen in the reserved-orders view. Both lists are rebuilt in that view's
	 * beforeSubscribeOnDelta, so the 'new order for reserve' and 'order planned' alerts fire once
	 * per order instead of on every delta.
	 */
	private List<Long> _previousOrdersId;
	private List<Long> _plannedOrdersId;

	/**
	 * A notify result of exactly 1 counts as a successful client notification and lets the
	 * notification-based waiting methods start the waiting time. Any other value or null is
	 * ignored.
	 */
	PropertyChangedEventListener<Integer> _notifyResultChanged = new PropertyChangedEventListener<Integer>() {

		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			if(newValue_ != null && newValue_ == 1)
				checkStartWaiting(true);
		}
	};

	/**
	 * Reacts to car state changes in three independent steps. Going Offline closes the current
	 * order view. Any state other than Order or Assigned closes the order-bound markups and
	 * discount views. Any state other than Unknown or Offline starts the current and reserved
	 * order views, and also the active orders view when background notification is on. Readiness
	 * is rechecked after every change.
	 */
	private PropertyChangedEventListener<Integer> _currentStateChanged = new PropertyChangedEventListener<Integer>() {

		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			
			if(newValue_ == CarStates.Offline && _viewCurrentOrder != null)
				_viewCurrentOrder.close();

			if(newValue_ != CarStates.Order && newValue_ != CarStates.Assigned){
				if(_viewActiveMarkups != null)
					_viewActiveMarkups.close();
				if(_viewDiscountCard != null)
					_viewDiscountCard.close();
			}

			if(newValue_ != CarStates.Unknown && newValue_ != CarStates.Offline){
				if(_viewCurrentOrder != null)
					_viewCurrentOrder.startLoad();
				if(_viewReservedOrders != null)
					_viewReservedOrders.startLoad();
				// The distribution view is only opened while the ORDERS_BACKGROUND_NOTIFY setting
				// is TRUE. _eventOnSetParam opens or closes it when that setting changes.
				if(isActiveOrdersNotificationEnabled())
					_viewActiveOrders.startLoad();
			}

			checkModuleReady();
		}
	};

	/**
	 * A car switch invalidates all order data. The current order view is closed and the order info
	 * reset, and the order-bound views are closed. With a new non-null car, the current and
	 * reserved order views load again, and their getParameters now return the new inIDCar. Unlike
	 * _currentStateChanged, the views are not checked for null, so start() must create them before
	 * this listener is registered.
	 */
	PropertyChangedEventListener<Long> _idCurrentCarChanged = new PropertyChangedEventListener<Long>() {

		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {
			closeCurrentOrderSetAndResetInfo();
			_viewActiveMarkups.close();
			_viewDiscountCard.close();
			
			if (newValue_ != null) {
				_viewCurrentOrder.startLoad();
				_viewReservedOrders.startLoad();
			}
			
			checkModuleReady();
		}
	};

	/**
	 * Clears the roadside tariff at once. When a new ID is set and the GPS service exists, it
	 * loads the tariff for the current car with Taxi.GetTaxTariff. The requested ID and the car ID
	 * are captured, and a reply that arrives after either has changed is dropped. For example, if
	 * ID 5 is requested for car 12 and the ID then changes to 6, the late reply for 5 is skipped,
	 * and only the load started for 6 can set the tariff.
	 */
	PropertyChangedEventListener<Long> _idRoadsideOrderTaxTariffChanged = new PropertyChangedEventListener<Long>() {

		@Override
		public void onPropertyChanged(Long oldValue_, final Long newValue_) {
			CxLog.d(20, "Service: Reset TaxTariff for roadside orders");
			RoadsideOrderTaxTariff.set(null);

			if (newValue_ != null && GpsService.hasInstance()) {
				final Long idCar = getOwner().IDCurrentCar.get();
				CxLog.d(20, "Service: Loading TaxTariff for roadside orders (IDTaxTariff:{0} IDCar:{1})", newValue_, idCar);
				RoadsideOrderTaxTariff.set(null);
				if (idCar != null) {
					getRemoteCallController().startRemoteCall(
							new TypedRemoteCall<ContentRequestResult<ITaxTariff>>("Taxi.GetTaxTariff", new BinarySerializableArgs(null, getOwner().IDCurrentCar.get())) {


								@Override
								public ContentRequestResult<ITaxTariff> readTypedResult(
										DataReaderLevel level_) throws IOException {
	
									// The reply is read into a fresh tariff object from
									// createTaxTariff.
									return new ContentRequestResult<ITaxTariff>(
											createTaxTariff(),
											level_);
								}

								@Override
								protected void onSuccessTyped(
										ContentRequestResult<ITaxTariff> result_,
										boolean doneOnline_) {
									CxLog.d(20, "Service: Roadside TaxTariff loaded (IDTaxTariff:{0} IDCar:{1})", newValue_, idCar);
									if(CxComparer.isEqual(IDRoadsideOrderTaxTariff.get(), newValue_) 
											&& CxComparer.isEqual(getOwner().IDCurrentCar.get(), idCar)){
										// Goes through the owner's processAndRefresh rather than
										// setting RoadsideOrderTaxTariff directly. A null content
										// is stored as the empty instance.
										setRoadsideOrderTaxTariff(result_.getContent());
									}else{
										CxLog.d(20, "Service: Skipping new roadside order tariff. Cause: IDRoadsideOrderTaxTariff or IDCurrentCar has changed");
									}
								}

								@Override
								protected void onError(String errorMessage_, boolean isConnectionError_) {
									// No retry is made here. After a failed load the roadside
									// tariff stays null, so hasRoadsideOrderTariff and
									// canDoRoadsideOrders answer false.
									CxLog.w(
											"Service: Unable to load TaxTariff for roadside orders (IDTaxTariff:{0} IsConnectionError:{2} Message:{1})", 
												newValue_, errorMessage_, isConnectionError_);
								}
				});
			}
		}
	}};

	/**
	 * Признак того, что адреса текущего заказа изменились и должны быть
	 * загружены повторно.
	 * Starts as true so that the first refresh counts as a change.
	 */
	private boolean _addressesChanged = true;
	/**
	 * Clears all current-order data. If the car was Assigned or on Order it returns to Online;
	 * other car states such as Pause or Offline are kept. resetCurrentOrderInfoAndCarState runs
	 * this through processWithSingleRefresh.
	 */
	private final Action0 _actionResetOrderInfoAndCarState = new Action0() {
		
		@Override
		public void perform() {
			CxLog.d(20, "Service: OrdersModule.ResetOrderInfoAndCarState");
			_actionResetOrderInfo.perform();
			// The order info is reset before this read, so any listener fired by the CurrentState
			// change below already sees no current order.
			Integer currentState = getOwner().CurrentState.get();
			
			if(currentState == CarStates.Assigned ||
					currentState == CarStates.Order)
				getOwner().CurrentState.set(CarStates.Online);
		};
	};
	
	/**
	 * Sets every current-order property back to its empty value. The state becomes
	 * OrderStates.Unknown rather than null, the addresses are flagged as changed so that clients
	 * reload them, and the discount data is cleared. When an order was set,
	 * setIDCurrentOrder(null) also stops GPS tracking and drops the taximeter.
	 */
	private final Action0 _actionResetOrderInfo = new Action0() {
	
	@Override
	public void perform() {
		CxLog.d(20, "Service: OrdersModule.ResetOrderInfo");
		setIDCurrentOrder(null);
		getOwner().CurrentOrderUUID.set(null);
		getOwner().CurrentOrderInfo.set(null);
		setCurrentOrderState(OrderStates.Unknown);
		getOwner().CurrentOrderStateChangeTime.set(null);
		setDeliveryTime(null);
		getOwner().CurrentOrderCost.set(null);
		// Null here, not the empty instance. checkModuleReady therefore treats the tariff as not
		// yet loaded, and loadAddressesAndTaxTariff will request it again for the next active
		// order.
		CurrentOrderTaxTariff.set(null);
		getOwner().CurrentOrderNotifyResult.set(null);
		_addressesChanged = true;
		getOwner().CurrentOrderAddresses.set(null);
		setIDDiscountCard(null);
		_actionResetDiscountInfo.perform();
	}};

	/**
	 * Copies the first order of the current-order view into the owner's properties and derives the
	 * car state from the order state. A changed order ID clears CurrentOrderUUID. The discount
	 * view is closed when the order has no card or IsDiscount is false. The markups, destinations
	 * and discount are loaded only for active or moving-to orders.
	 */
	private final Action1<TOrder> _actionUpdateOrderInfoAndState = new Action1<TOrder>() {
		public void perform(TOrder order_) {
			CxLog.d(20, "Service: OrdersModule.UpdateOrderInfoAndState");
			// Returns true only when the ID actually changes. In that case it has already stopped
			// GPS tracking and dropped the previous order's taximeter.
			boolean orderChanged = setIDCurrentOrder(order_.ID);
			if(orderChanged)
				getOwner().CurrentOrderUUID.set(null);
			getOwner().CurrentOrderInfo.set(order_.Name);
			int orderState = order_.State;
			boolean stateChanged = setCurrentOrderState(orderState);
			getOwner().CurrentOrderStateChangeTime.set(order_.LastStateTime);
			setDeliveryTime(order_.DeliveryTime);
			getOwner().CurrentOrderCost.set(order_.Cost);
			getOwner().CurrentOrderNotifyResult.set(order_.NotifyResult);
			refreshAddressesInfo(order_);
			// Only a transition into Assigned raises the assignment notification. Repeated deltas
			// for an order that is already Assigned do not.
			if(stateChanged && orderState == OrderStates.Assigned){
				Notifications.onOrderAssigned();
			}
			setIDDiscountCard(order_.IDDiscountCard);
			if(order_.IDDiscountCard == null || !order_.IsDiscount){
				_viewDiscountCard.close();
				_actionResetDiscountInfo.perform();
			}
			
			boolean activeOrMovingToOrder = OrderStates.isActiveOrMovingToOrder(orderState);

			Integer carState = getOwner().CurrentState.get();
			
			// While the car is Offline, on Breakdown or on Pause, order updates never change the
			// car state. Otherwise Assigned sets the car to Assigned, an active or moving-to state
			// sets it to Order, and any other state is only logged.
			if(!(carState == CarStates.Offline
					|| carState == CarStates.Breakdown
					|| carState == CarStates.Pause)){
		
				if(OrderStates.Assigned == orderState)
					getOwner().CurrentState.set(CarStates.Assigned);
				else{
					if(activeOrMovingToOrder)
						getOwner().CurrentState.set(CarStates.Order);
					else
						CxLog.d(20, "Unexpected active order state {0}. Car state has not changed: {1}",
							OrderStates.getStateCaption(orderState),
							CarStates.getStateCaption(carState));
				}
			}

			if(activeOrMovingToOrder)
				loadMarkupsDestinationsAndDiscount();

			// The taximeter is synchronised when the order or its state changed, and also when no
			// taximeter exists yet. For example, a Running order seen again after a restart
			// without a saved taximeter gets one created here once a tariff is stored.
			if(orderChanged || stateChanged || CurrentTaximeter == null)
				onOrderStateChanged(orderState);

			checkModuleReady();
		}
	};

	/**
	 * Applied after the server accepts an assigned order. It marks the order MovingTo and the car
	 * on Order locally, then starts loading markups, destinations and discount.
	 * onOrderStateChanged is not called, so the taximeter only reacts when checkCurrentOrder next
	 * applies the order from the view.
	 */
	private final Action0 _actionSetStatesMovingTo = new Action0() {
		
		@Override
		public void perform() {
			CxLog.d(20, "Service: OrdersModule.SetStatesMovingTo");
			setCurrentOrderState(OrderStates.MovingTo);
			getOwner().CurrentState.set(CarStates.Order);
			loadMarkupsDestinationsAndDiscount();
			checkModuleReady();
		}
	};

	/**
	 * Temporary data for an order taken from distribution, used until the current order view
	 * delivers the real order. The state becomes MovingTo, the car goes on Order, the caller's
	 * caption is shown and the state time is set to now; cost, delivery time, notify result,
	 * addresses and discount are cleared. It calls loadMarkupsAndDestinations rather than
	 * loadMarkupsDestinationsAndDiscount, so no discount card is loaded here.
	 */
	private final Action1<String> _actionSetTmpOrderDataAfterGetFromDistribution = new Action1<String>() {
		public void perform(String orderInfo_) {
			CxLog.d(20, "Service: OrdersModule.SetStatesMovingForOrderFromDistribution");
			setCurrentOrderState(OrderStates.MovingTo);
			getOwner().CurrentState.set(CarStates.Order);
			getOwner().CurrentOrderInfo.set(orderInfo_);
			getOwner().CurrentOrderStateChangeTime.set(InternalClock.now());
			setDeliveryTime(null);
			getOwner().CurrentOrderCost.set(null);
			getOwner().CurrentOrderNotifyResult.set(null);
			_addressesChanged = true;
			getOwner().CurrentOrderAddresses.set(null);
			setIDDiscountCard(null);
			_actionResetDiscountInfo.perform();
			loadMarkupsAndDestinations(true);
			checkModuleReady();
	}};

	/**
	 * Local setup for a roadside order just created, online or in the offline cache. The new ID
	 * and UUID become current, the order goes straight to Running with the car on Order, and the
	 * addresses are set to AddressesInfo.EMPTY rather than null. The order tariff becomes a
	 * separate copy of the roadside tariff.
	 */
	private final Action3<Long, UUID, Long> _actionSetTmpOrderDataAfterAddNewOrder = 
			new Action3<Long, UUID, Long>() {
		public void perform(Long newOrderID_, UUID uuid_, Long idArea_) {
			CxLog.d(20, "Service: OrdersModule.SetTmpOrderDataAfterAddNewOrder (OrderID: {0})", newOrderID_);
			setIDCurrentOrder(newOrderID_);
			getOwner().CurrentOrderUUID.set(uuid_);
			setCurrentOrderState(OrderStates.Running);
			getOwner().CurrentState.set(CarStates.Order);
			getOwner().CurrentOrderInfo.set("Заказ с бордюра");
			getOwner().CurrentOrderStateChangeTime.set(InternalClock.now());
			setDeliveryTime(null);
			getOwner().CurrentOrderCost.set(null);
			getOwner().CurrentOrderNotifyResult.set(null);
			_addressesChanged = true;
			getOwner().CurrentOrderAddresses.set(AddressesInfo.EMPTY);
			setIDDiscountCard(null);
			_actionResetDiscountInfo.perform();
			
			ITaxTariff source = getRoadsideOrderTaxTariff();			
			ITaxTariff clone = null;
			if(source != null){
				clone = createTaxTariff();
				// Copy the roadside tariff by writing it out and reading it back into a new instance
				try {
					BinaryRWHelper.read(BinaryRWHelper.write(source), clone);
				} catch (IOException e) {
					// Rethrown as the unchecked CxException. The owner properties above are
					// already set, and every step from here on is skipped.
					throw new CxException(e, "Unable to clone TaxTariff");
				}
			}
			
			// A missing roadside tariff gives a null clone, which is stored as the empty instance.
			// checkAndCreateTaximeter then sees no tariff and creates no taximeter.
			setCurrentOrderTaxTariff(clone);
			// onOrderStateChanged(Running) creates and starts the taximeter, which selects the
			// first area when none is set. The next step switches the taximeter to idArea_ when
			// one was given.
			onOrderStateChanged(OrderStates.Running);

			if(CurrentTaximeter != null && idArea_ != null)
				CurrentTaximeter.setCurrArea(idArea_);
			// With false, an empty current-order view leaves the temporary data in place instead
			// of resetting it.
			checkCurrentOrder(false);
			loadMarkupsAndDestinations(true);
			checkModuleReady();
	}};

	private final Action0 _actionRefreshCurrentOrderDiscountCard = new Action0() {
		public void perform() {
			// Uses the first card of the discount view. When the view is not loaded or is empty,
			// both owner values become null, and getDiscountedCost then applies no discount.
			DiscountCard card = _viewDiscountCard.get() == null ? null : _viewDiscountCard.get().firstOrNull();
			getOwner().CurrentOrderDiscountCardName.set(card == null ? null : card.Name);
			getOwner().CurrentOrderDiscountCardValue.set(card != null ? card.DiscountSum : null);
	}};
	
	private final Action0 _actionResetDiscountInfo = new Action0() {
		
		@Override
		public void perform() {
			getOwner().CurrentOrderDiscountCardName.set(null);
			getOwner().CurrentOrderDiscountCardValue.set(null);
		}
	};
	
	/**
	 * Stores null as the empty instance. RoadsideOrderTaxTariff is therefore null only after the
	 * reset in _idRoadsideOrderTaxTariffChanged, and the empty instance means the load finished
	 * without a tariff. Returns the result of the property's set.
	 */
	private Func1<ITaxTariff, Boolean> _actionSetRoadsideOrderTaxTariff = new Func1<ITaxTariff, Boolean>() {
		@Override
		public Boolean perform(ITaxTariff value_) {
			return RoadsideOrderTaxTariff.set(value_ == null ? getTaxTariffEmptyInstance() : value_);
		}
	};

	/**
	 * Copies the five fields that OrderAddress and AddressInfo share. refreshAddressesInfo uses it
	 * to turn the destinations view into the Destinations array.
	 */
	public static final ItemConverter<OrderAddress, AddressInfo> CONVERTER_ORDER_ADDRESS = new ItemConverter<OrderAddress, AddressInfo>() {

		@Override
		public AddressInfo convert(OrderAddress item_) {
			AddressInfo addressInfo = new AddressInfo();
			addressInfo.ID = item_.ID;
			addressInfo.Name = item_.Name;
			addressInfo.FastAddress = item_.FastAddress;
			addressInfo.Lat = item_.Lat;
			addressInfo.Lon = item_.Lon;

			return addressInfo;
		}
	};

	private SyncCallMethod _syncMethodGetCurrentAreaName = new SyncCallMethod() {

		@Override
		public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
			// CurrentTaximeter is read once into a local variable, so the null check and the use
			// below see the same object even if the field is reset meanwhile. Without a taximeter
			// a fixed placeholder text is returned; with one, getAreaName supplies the name or one
			// of its own placeholders.
			ITaximeter taximeter = CurrentTaximeter;
			if(taximeter != null)
				results_.getValues().add(new ParamValue("RESULT", getAreaName(taximeter.getAreaList(), taximeter.getCurrentAreaID())));
			else
				results_.getValues().add(new ParamValue("RESULT", "<Отсутствует таксометр>"));
		}
	};

	private TServiceContent _owner;
	/**
	 * Gives the anonymous handlers a reference to this module, which they pass as self_ to the
	 * static checkCanAcceptRefuseAssignedOrder.
	 */
	private final ServiceModuleBase _module = this;
	private final CxMainService _service;
	/**
	 * Arrival-time choices handed in by the creator. getRunTimesData serializes them into the
	 * ArrivalTimes value of Taxi.GetPlanningParams, or returns null when the array is null or
	 * empty.
	 */
	private final NamedItem[] _runTimes;


	/**
	 * When an old module is handed over, only its taximeter and its current order tariff carry
	 * into the new one. The roadside tariff and its ID start empty, and the listener loads them
	 * again. getOldModule returns null for an old module of another class, and the constructor
	 * then behaves like a fresh start.
	 */
	@SuppressWarnings("unchecked")
	public OrdersModule(TServiceContent owner_, final OrdersModuleBase oldModule_, CxMainService service_,
			NamedItem[] runTimes_) {
		super(owner_);
		_runTimes = runTimes_;
		_service = service_;
		_owner = owner_;
		OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent> oldModule = 
				getOldModule(oldModule_);

		if (oldModule != null) {
			CurrentTaximeter = oldModule.CurrentTaximeter;
			IDRoadsideOrderTaxTariff = new PropertyWithEventSynchronized<Long>("IDRoadsideOrderTaxTariff");
			CurrentOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("CurrentOrderTaxTariff",
					oldModule.CurrentOrderTaxTariff.get());
			RoadsideOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("RoadsideOrderTaxTariff");
		} else {
			IDRoadsideOrderTaxTariff = new PropertyWithEventSynchronized<Long>("IDRoadsideOrderTaxTariff");
			CurrentOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("CurrentOrderTaxTariff");
			RoadsideOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("RoadsideOrderTaxTariff");
		}
	}

	/**
	 * Метод позволяет получить ссылку на свойство IDRoadsideOrderTaxTariff.
	 */
	@Override
	public PropertyWithEventSynchronized<Long> getIDRoadsideOrderTaxTariffProperty() {
		return IDRoadsideOrderTaxTariff;
	}
	
	/**
	 * Null (not loaded) and the empty instance (loaded, no tariff) both count as no tariff. The
	 * comparison is by identity, so getTaxTariffEmptyInstance must return the same object every
	 * time.
	 */
	public boolean hasCurrentOrderTaxTariff() {
		ITaxTariff tariff = CurrentOrderTaxTariff.get();
		return tariff != null && tariff != getTaxTariffEmptyInstance();
	}
	
	public ITaxTariff getCurrentOrderTaxTariff() {
		// Maps the empty instance to null, so callers see a single 'no tariff' value.
		ITaxTariff result = CurrentOrderTaxTariff.get();
		if (result == getTaxTariffEmptyInstance())
			result = null;
		return result;
	}

	public ITaxTariff getRoadsideOrderTaxTariff() {
		ITaxTariff result = RoadsideOrderTaxTariff.get();
		if (result == getTaxTariffEmptyInstance())
			result = null;
		return result;
	}
	
	/**
	 * All three conditions must hold: the terminal's CanDoRoadsideOrders parameter, a loaded
	 * roadside tariff, and a running GPS service.
	 */
	public boolean canDoRoadsideOrders() {
		boolean hasTariff = hasRoadsideOrderTariff();		
		return getOwner().Params.get().CanDoRoadsideOrders && hasTariff && GpsService.hasInstance();
	}
	
	public boolean hasRoadsideOrderTariff() {
		ITaxTariff tariff = RoadsideOrderTaxTariff.get();		
		return tariff != null && tariff != getTaxTariffEmptyInstance();
	}

	@SuppressWarnings("unchecked")
	private OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent> getOldModule(
			final OrdersModuleBase oldModule_) {
		OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent> oldModule;
		// The cast is unchecked for the type arguments, so only an object of a different class
		// throws here. That error is logged and the old module is treated as absent.
		try {
			oldModule = (OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent>) oldModule_;
		} catch (Exception ex_) {
			oldModule = null;
			CxLog.w(ex_, "Unable to cast old OrdersModule to the type " + getClass().getName());
		}
		return oldModule;
	}

	protected TServiceContent getOwner() {
		return _owner;
	}

	/**
	 * The order of steps matters. The views are created before any listener that uses them is
	 * registered, the GPS handlers feed distance and speed to the taximeter, and tracking resumes
	 * for an order already Running or MovingTo. The module is ready at once when the car is
	 * Offline or no car is set; otherwise readiness depends on the current order view and the car
	 * state.
	 */
	@Override
	public void start() {
		createViews();
		if (GpsService.hasInstance()) {
			initLocationHandlers();
			Integer currentOrderState = getOwner().CurrentOrderState.get();
			if (currentOrderState != null
					&& (currentOrderState == OrderStates.Running || currentOrderState == OrderStates.MovingTo))
				GpsService.getInstance().startTracking();
		} else {
			// Without the GPS service no speed updates will arrive, so a taximeter carried over
			// from the old module is given speed 0.
			if (CurrentTaximeter != null) {
				CxLog.w("GpsService is not available. Will set CurrentTaximeter.CurrSpeed to 0");
				CurrentTaximeter.setCurrSpeed(0);
			}
		}

		getOwner().CurrentState.register(_currentStateChanged);
		getOwner().IDCurrentCar.register(_idCurrentCarChanged);
		IDRoadsideOrderTaxTariff.register(_idRoadsideOrderTaxTariffChanged);
		getOwner().CurrentOrderNotifyResult.register(_notifyResultChanged);

		_viewMarkups.startLoad();
		getOwner().getSettings().EventSetParam.register(_eventOnSetParam);
		Integer currentState = getOwner().CurrentState.get();

		if (currentState == CarStates.Offline)
			setReady();
		else {
			if (getOwner().IDCurrentCar.isNull()) {
				setReady();
			} else {
				boolean onOrder = currentState == CarStates.Order;
				boolean accepted = currentState == CarStates.Assigned;
				// The result of startLoad picks the path. If it returns true, a car that is
				// neither on Order nor Assigned becomes ready now, and a busy car shows a
				// processing message until the order arrives. If it returns false and the car is
				// on Order, the order's markups and destinations are loaded directly.
				if (_viewCurrentOrder.startLoad()) {
					if (!onOrder && !accepted) {
						checkModuleReady();
						setReady();
					} else
						setProcessing("Загрузка информации о текущих заказах");
				} else {
					if (onOrder)
						loadMarkupsAndDestinations(false);
				}
				_viewReservedOrders.startLoad();
				if (isActiveOrdersNotificationEnabled())
					_viewActiveOrders.startLoad();
			}
		}
	}

	/**
	 * Destinations come from the view only when addresses are not static. With static addresses
	 * they are loaded with Taxi.GetAddressesInfo through createLoadAddressesCall instead.
	 */
	protected void loadMarkupsAndDestinations(boolean disableLoadData_) {
		_viewActiveMarkups.startLoad();
		if (!useStaticAddressesInfo())
			_viewDestinations.startLoad();
	}

	private void loadMarkupsDestinationsAndDiscount() {
		loadMarkupsAndDestinations(false);
		checkAndLoadDiscountInfo();
	}

	/**
	 * Pushes every GPS distance and speed change into the current taximeter, if there is one.
	 * Speed is cut to whole units by intValue, so 12.9 becomes 12. These listeners are not removed
	 * here, and they do nothing while no taximeter exists.
	 */
	protected void initLocationHandlers() {
		GpsService.getInstance().TrackedDistance.register(new PropertyChangedEventListener<Double>() {
			@Override
			public void onPropertyChanged(Double oldValue_, Double newValue_) {
				if (CurrentTaximeter != null)
					CurrentTaximeter.setCurrDistance(newValue_);
			}
		});
		
		GpsService.getInstance().LastSpeed.register(new PropertyChangedEventListener<Double>() {
			@Override
			public void onPropertyChanged(Double oldValue_, Double newValue_) {
				if (CurrentTaximeter != null)
					CurrentTaximeter.setCurrSpeed(newValue_.intValue());
			}
		});
	}

	@Override
	public byte[] getOfflineData() {
		// Serializes only the orders cache, not the taximeter, and only when shouldWriteToCache
		// reports something to keep. A write error is logged and yields null, the same result as
		// having nothing to write.
		if (shouldWriteToCache()) {
			try {
				return 
						BinaryRWHelper.write(new BinaryRWHelper.WriteAction() {
							
							@Override
							public void write(DataWriterLevel level_) throws IOException {
								writeOfflineData(level_);								
							}
						});
			} catch (IOException e) {
				CxLog.w(e, "Error while writing orders module offline data");
			}
		}
		return null;
	}

	private final EventListener1<Params.EventArgs> _eventOnSetParam = new EventListener1<Params.EventArgs>() {
		@Override
		public void processEvent(Params.EventArgs arg_) {
			// Follows the ORDERS_BACKGROUND_NOTIFY setting. Setting it to TRUE opens the
			// distribution view only while the car state is known and not Offline and a car is
			// set. Any other value closes the view.
			if ("ORDERS_BACKGROUND_NOTIFY".equals(arg_.getName())) {
				if (Boolean.TRUE.equals(arg_.getValue())) {
					Integer state = getOwner().CurrentState.get();
					if (state != null && state != CarStates.Unknown && state != CarStates.Offline)
						if (getOwner().IDCurrentCar.isNotNull())
							_viewActiveOrders.startLoad();
				} else
					_viewActiveOrders.close();
			}
		}

	};

	/**
	 * Each handler answers synchronously by adding named values to results_, mostly under the name
	 * RESULT. The two cost handlers first recompute CurrentOrderCost from the taximeter when the
	 * order is active or moving to it, so callers see the running fare rather than the last stored
	 * cost.
	 */
	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
		methods_.put("Taxi.GetCurrentOrderDiscountedCost",
				new SyncCallMethod() {

					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						Integer currentState = getOwner().CurrentOrderState
								.get();
						// при наличии таксометра пересчитываем стоимость
						// активного заказа
						if (currentState != null
								&& hasTaximeter()
								&& OrderStates.isActiveOrMovingToOrder(currentState)) {
							getOwner().CurrentOrderCost
									.set(getTaximeterCost());
						}

						results_.getValues().add(
								new ParamValue("RESULT",
										getDiscountedCost()));
					}
				});

		methods_.put("Taxi.GetCurrentOrderCost",
				new SyncCallMethod() {

					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						Integer currentState = getOwner().CurrentOrderState
								.get();
						if (currentState != null && hasTaximeter()
								&& OrderStates.isActiveOrMovingToOrder(currentState)){
							getOwner().CurrentOrderCost
									.set(getTaximeterCost());
						}

						results_.getValues().add(
								new ParamValue("RESULT", getOwner().CurrentOrderCost.get()));
					}
				});
		methods_.put("Taxi.HasTaximeter", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", hasTaximeter()));
			}
		});
		// Answers false both when no tariff is loaded and when the empty instance is stored,
		// because getCurrentOrderTaxTariff maps the empty instance to null.
		methods_.put("Taxi.HasCurrentOrderTaxTaxriff", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", getCurrentOrderTaxTariff() != null));
			}
		});
		methods_.put("Taxi.IsTaximeterActive", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", isTaximeterActive()));
			}
		});
		methods_.put("Taxi.GetTaximeterDetail", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				String result = getTaximeterDetailCostShort();
				results_.getValues().add(new ParamValue("RESULT", result));
			}
		});
		// Serializes the current taximeter's area list. Without a taximeter, getAreaList returns
		// null and that null is what DataHelper.putAsBase64 receives.
		methods_.put("Taxi.GetTaximeterAreas",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						DataHelper.putAsBase64(getAreaList(), results_, "список режимов");
					}
				});
		methods_.put("Taxi.GetRoadsideTariffAreas",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						DataHelper.putAsBase64(getRoadsideTariffAreaList(), results_, "список режимов");
					}
				});		
		// Adds the area list and, under the name CURRENT, the ID of the taximeter's current area,
		// or null without a taximeter.
		methods_.put("Taxi.GetTaximeterAreasInfo",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						DataHelper.putAsBase64(
								getAreaList(),
								results_,
								"список режимов");
						results_.getValues().add(
								new ParamValue("CURRENT",
										getCurrentArea()));
					}
				});
		// Answers under the name CURRENT, not RESULT, so callers must read that name.
		methods_.put("Taxi.HasTaximeterAreas",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {						
						results_.getValues().add(
								new ParamValue("CURRENT",
										hasTaximeterAreas()));
					}
				});
		
		methods_.put("Taxi.GetCurrentAreaName", _syncMethodGetCurrentAreaName);
		// Joins the names of the taximeter's areas with '/', skipping null or empty names. For
		// example, areas named 'City', '' and 'Suburb' give 'City/Suburb'. With no taximeter or no
		// named area the result is null.
		methods_.put("Taxi.GetAvailableAreasText",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						StringBuilder b = null;
						ITaximeter taximeter = CurrentTaximeter;
						if (taximeter != null) {
							NamedItem[] areas = taximeter.getAreaList();
							NamedItem item;
							for (int i = 0; i < areas.length; i++) {
								item = areas[i];
								if (item.Name == null
										|| item.Name.length() == 0)
									continue;
								if (b == null)
									b = new StringBuilder(item.Name);
								else
									b.append("/").append(item.Name);
							}
						}
						results_.getValues().add(
								new ParamValue("RESULT",
										(b == null ? null : b.toString())));
					}
				});
		// The area may be changed only for an active order, or for a MovingTo order when
		// CanSkipOrdersStates is set; otherwise the request is only logged. The first parameter is
		// cast to Long. No result values are added in either case.
		methods_.put("Taxi.SetTaximeterCurrentArea",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						Integer currentState = getOwner().CurrentOrderState
								.get();
						Long areaId = (Long) params_[0].getValue();
						boolean allowBeforeOrder = 
								getOwner().Params.get().CanSkipOrdersStates;
						
						
						if (currentState != null
								&& (OrderStates.isActiveOrder(currentState) || 
										(currentState == OrderStates.MovingTo && allowBeforeOrder))
								) {
							setCurrentArea(areaId);
							CxLog.w(
									"Service: Taximeter area changed, new value: {0}",
									areaId);
						} else {
							CxLog.w(
									"Service: Unable to set taximeter area. Invalid order state: {0}",
											currentState);
						}

					}
				});

		methods_.put("Taxi.GetCurrentOrderDistance",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						results_.getValues().add(
								new ParamValue("RESULT",
										getDistance()));
					}
				});

		// Manual cost entry is offered only when there is no taximeter and the terminal's
		// CanSetOrderCost parameter allows it.
		methods_.put("Taxi.CanSetOrderCost",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						results_.getValues()
								.add(new ParamValue("RESULT",
										!hasTaximeter()
												&& getOwner().Params.get().CanSetOrderCost));
					}
				});

		// Reports _addressesChanged, which resets, address loads and delivery changes set to true.
		methods_.put("Taxi.ShouldReloadAddresses",
				new SyncCallMethod() {

					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						results_.getValues().add(
								new ParamValue("RESULT", _addressesChanged));
					}
				});

		methods_.put("Taxi.GetAddresses", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				DataHelper.putAsBase64(getOwner().CurrentOrderAddresses.get(), results_, "информацию о адресах");
			}
		});		

		methods_.put("Taxi.HasOrdersCache", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", hasOrdersCache()));
			}
		});

		// A phone that starts with 7 gets a '+' prefix, so '7123' becomes '+7123'. Other phones
		// pass unchanged, and null stays null.
		methods_.put("Taxi.GetClientPhone", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				String result = getClientPhone();
				if (result != null && result.length() > 0 && result.startsWith("7"))
					result = "+" + result;
				results_.getValues().add(new ParamValue("RESULT", result));
			}
		});
		methods_.put("Taxi.CanDirectCallToClient", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", getOwner().Params.get().CanDirectCallToClient && getClientPhone() != null));
			}
		});
		// A Trading car state, or an unknown (null) one, blocks roadside orders whatever the
		// tariff and GPS.
		methods_.put("Taxi.CanCreateRoadsideOrders", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				Integer state = getOwner().CurrentState.get();
				boolean isOnTrading = state == null || state == CarStates.Trading;
				
				results_.getValues().add(new ParamValue("RESULT", !isOnTrading && canDoRoadsideOrders()));
			}
		});

		// Answers true only when addresses are not static, that is when they come from the
		// destinations view, which raises its own change alerts.
		methods_.put("Taxi.NotifyOrderChanged", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", !useStaticAddressesInfo()));
			}
		});		
	}
	
	/**
	 * Prefers the trimmed RecallPhone and falls back to the trimmed Phone. Blank values count as
	 * missing, so ' ' and '' both move on to the next choice or to null. Without a loaded order
	 * the result is null.
	 */
	private String getClientPhone() {
		TOrder currentOrder = _viewCurrentOrder.get() == null ? null : _viewCurrentOrder.get().firstOrNull();
		if (currentOrder != null) {
			String result = currentOrder.RecallPhone == null ? null : currentOrder.RecallPhone.trim();
			if (result != null && result.length() > 0)
				return result;

			result = currentOrder.Phone == null ? null : currentOrder.Phone.trim();
			if (result != null && result.length() > 0)
				return result;
		}
		return null;
	}

	/**
	 * Есть ли в кэше модуля хотя бы один заказ
	 */
	private boolean hasOrdersCache() {
		return _ordersCache != null && !_ordersCache.isEmpty();
	}		
	
	/**
	 * Subtracts the discount card value but never goes below zero. A cost of 300 with a discount
	 * of 50 gives 250; a cost of 300 with a discount of 500 gives 0. Without a discount it returns
	 * the cost, and without a cost it returns null.
	 */
	private Double getDiscountedCost() {
		Double cost = getOwner().CurrentOrderCost.get();
		Double discountCardValue = getOwner().CurrentOrderDiscountCardValue.get();

		if (discountCardValue != null && cost != null)
			return Math.max(cost - discountCardValue, 0);
		else
			return cost;
	}

	/**
	 * Each async handler first checks the request against the owner's current state and fails it
	 * at once through callFailed. Otherwise it starts a remote call whose callbacks finish the
	 * request with callSuccess or callFailed under the same call ID. Success callbacks read the
	 * current order and state again, because these may have changed while the call was in flight.
	 */
	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_)
	{
		methods_.put("Taxi.AcceptAssignedOrder", new AsyncCallMethod()
		{	
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				// The parameters are cast without checks, so a parameter of another type throws
				// ClassCastException before any validation.
				final Long idOrder = (Long)params_.getConstValue("IDOrder");
				final Long idArrivalTime = (Long)params_.getConstValue("IDArrivalTime"); 
				Long idCurrentOrder = getOwner().IDCurrentOrder.get();
				Integer currentOrderState = getOwner().CurrentOrderState.get();
				
				if (checkCanAcceptRefuseAssignedOrder(_module, id_, idOrder, idCurrentOrder, currentOrderState, "подтвердить заказ"))
				{					
					// The arguments carry the car, the current order and the chosen arrival time.
					// idCurrentOrder equals idOrder here, since checkCanAcceptRefuseAssignedOrder
					// has just checked it.
					final BinarySerializableArgs args = new BinarySerializableArgs(
								getOwner().IDCurrentCar.get(), idCurrentOrder, idArrivalTime);					
					
					getRemoteCallController().startRemoteCall(new TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>>(
								"Taxi.SetMovingTo",	args)
					{
						@Override
						protected void onSuccessTyped(ContentRequestResult<TAcceptedOrderInfo> result_, boolean doneOnline_)
						{
							// The tariff from the reply is applied only while the reply still
							// concerns the current order. The local switch to MovingTo also needs
							// the order to be still Assigned and the car to be Assigned or on
							// Order.
							final boolean isEqualOrder = CxComparer.isEqualGeneric(idOrder, getOwner().IDCurrentOrder.get());
							final boolean isAssignedState = getOwner().CurrentOrderState.get() == OrderStates.Assigned;

							//Если пришли доп данные, то запишем их в заказ
							if (isEqualOrder)
							{
								setCurrentOrderTaxTariff(getTaxTariffFromRequestResult(result_.getContent()));
							}							
							
							//Если после возврата заказа с сервера он один и тот же, я все еще в состоянии назначен
							//и еще не появился (либо уже на борту клиента), то я начинаю рапортовать о состоянии заказа
							if (isEqualOrder && isAssignedState)
							{
								Integer currentState = getOwner().CurrentState.get();
								
								if (currentState == CarStates.Assigned || currentState == CarStates.Order)
									getOwner().processWithSingleRefresh(_actionSetStatesMovingTo);
							}
							
							callSuccess(id_);
						}

						@Override
						public ContentRequestResult<TAcceptedOrderInfo> readTypedResult(DataReaderLevel level_) throws IOException
						{
							return new ContentRequestResult<TAcceptedOrderInfo>(createAcceptedOrderInfo(), level_);						
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, errorMessage_, isConnectionError_);
						}
					});
				}
			}									
		});
		
		// Refusing reuses Taxi.SetMovingTo with arrival time 0. The order is marked as closing
		// before the call, so its removal from the current order view raises no 'order closed'
		// alert; an error clears the mark again.
		methods_.put("Taxi.RefuseAssignedOrder", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = (Long)params_.getConstValue("IDOrder");
				Long idCurrentOrder = getOwner().IDCurrentOrder.get();
				Integer currentOrderState = getOwner().CurrentOrderState.get();
				
				if (checkCanAcceptRefuseAssignedOrder(_module, id_, idOrder, idCurrentOrder, currentOrderState, "отказаться от заказа"))
				{
					final BinarySerializableArgs args = new BinarySerializableArgs(
							getOwner().IDCurrentCar.get(), idCurrentOrder, 0L);
				
					_idClosingOrRefusingOrder = idOrder; // запоминаем, что попытка закрытия
					
					getRemoteCallController().startRemoteCall(new TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>>(
							"Taxi.SetMovingTo",	args)
						{
							@Override
							protected void onSuccessTyped(ContentRequestResult<TAcceptedOrderInfo> result_, boolean doneOnline_)
							{	
								final boolean isEqualOrder = CxComparer.isEqualGeneric(idOrder, getOwner().IDCurrentOrder.get());	
								
								// Only a current order that is still Assigned is reset locally. If
								// a delta has already moved the order on, the state from the view
								// stays.
								if (isEqualOrder && (getOwner().CurrentOrderState.get() == OrderStates.Assigned))
									getOwner().processWithSingleRefresh(_actionResetOrderInfo);
								
								callSuccess(id_);							
							}

							@Override
							public ContentRequestResult<TAcceptedOrderInfo> readTypedResult(DataReaderLevel level_) throws IOException
							{
								return new ContentRequestResult<TAcceptedOrderInfo>(createAcceptedOrderInfo(), level_);						
							}

							@Override
							protected void onError(String errorMessage_, boolean isConnectionError_)
							{
								resetIDClosingOrRefusingOrder(idOrder);
								
								callFailed(id_, errorMessage_, isConnectionError_);									
							}
						});					
				}
				
			}
		});
		
		// Takes an order offered in distribution. After checkCanGetOrderFromDistribution passes,
		// Taxi.SetMovingTo is started, together with Taxi.GetAddressesInfo when addresses are
		// static, none are loaded yet and order trading is off.
		methods_.put("Taxi.GetOrderFromDistribution", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = (Long)params_.getConstValue("IDOrder");
				final Long idArrivalTime = (Long)params_.getConstValue("IDArrivalTime");
				final String orderInfo = (String)params_.getConstValue("OrderInfo");
				
				if (checkCanGetOrderFromDistribution(id_, idOrder))
				{
					startGetOrderFromDistibutionAndLoadAddresses(id_, idOrder, idArrivalTime, orderInfo);
				}
			}
			
			private void startGetOrderFromDistibutionAndLoadAddresses(final UUID id_, 
					final Long idOrder, final Long idArrivalTime, final String orderInfo)
			{
				RemoteCall callLoadAddresses = null;
				
				//Если адреса заказа еще не загружены и торги не используются, то загружаем адреса вместе с принятием заказа
				if (useStaticAddressesInfo() && getOwner().CurrentOrderAddresses.isNull() && !getOwner().Params.get().UseOrderTrading) 
					callLoadAddresses = createLoadAddressesCall(idOrder);
				
				final BinarySerializableArgs args = new BinarySerializableArgs(
						getOwner().IDCurrentCar.get(), idOrder, idArrivalTime);
				
				TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>> callSetMovingTo = new TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>>(
						"Taxi.SetMovingTo", args)
					{
						@Override
						protected void onSuccessTyped(ContentRequestResult<TAcceptedOrderInfo> result_, boolean doneOnline_)
						{
							TAcceptedOrderInfo content = result_.getContent();
							
							if (content != null)
							{
								// A positive TradingTime means the order went to trading. Only the
								// car state changes to Trading, and no order data is applied. A
								// null or zero time leads to the normal accept path.
								Integer timeNum = content.TradingTime;
								if (timeNum != null && timeNum > 0)
								{
									CxLog.d(10, "Trading started (IDOrder: {0} Time: {1})", content.OrderID, timeNum);
									getOwner().CurrentState.set(CarStates.Trading);
								}
								else
								{									
									// These values are read after the reply arrives, not when the
									// request was made. The temporary MovingTo data is applied
									// only if the same order is still current and Assigned and the
									// car is Assigned or on Order.
									final boolean isEqualOrder = CxComparer.isEqualGeneric(idOrder, getOwner().IDCurrentOrder.get());
									final boolean isAssignedState = getOwner().CurrentOrderState.get() == OrderStates.Assigned;
									final boolean isAssignedStateAfterCall = getOwner().CurrentState.get() == CarStates.Assigned;
									final boolean isMovingToStateAfterCall = getOwner().CurrentState.get() == CarStates.Order;
									
									//Если пришли доп данные, то запишем их в заказ
									if (isEqualOrder)
										setCurrentOrderTaxTariff(getTaxTariffFromRequestResult(content)); 					
									
									//Если после возврата заказа из distribution оно одно и тот же и
									//я все еще в состоянии назначен (и в состоянии назначен на заказ)
									//и еще не появился (либо уже на борту клиента), то я начинаю рапортовать о состоянии заказа
									if (isEqualOrder && 
											isAssignedState && 
											(isMovingToStateAfterCall || isAssignedStateAfterCall)
										)
									{
										getOwner().processWithSingleRefresh(_actionSetTmpOrderDataAfterGetFromDistribution, orderInfo);
									}
								}
							
								callSuccess(id_);
							}
							else
							{
								// A reply without content fails the request, even though the call
								// itself succeeded.
								callFailed(id_, "Не удалось принять заказ. Сервер не вернул результат операции", false);
							}
						}

						@Override
						public ContentRequestResult<TAcceptedOrderInfo> readTypedResult(DataReaderLevel level_) throws IOException
						{
							return new ContentRequestResult<TAcceptedOrderInfo>(createAcceptedOrderInfo(), level_);				
						}

						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, errorMessage_, isConnectionError_);
						}
					};
					
				if (callLoadAddresses != null)
					getRemoteCallController().startRemoteCall(callSetMovingTo, callLoadAddresses);
				else
					getRemoteCallController().startRemoteCall(callSetMovingTo);
			}
		});
		
		// Creates a roadside order under a fresh random UUID. The UUID is stored in
		// CurrentOrderUUID before the call, and while a UUID is set without an ID,
		// checkCurrentOrder ignores the current order view. The IDArea parameter, which may be
		// null, later selects the taximeter area.
		methods_.put("Taxi.NewRoadsideOrder", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{				
				if (checkCanCreateNewOrder(id_))
				{
					final UUID newOrderUUID = UUID.randomUUID();					
					final Long idArea = (Long)params_.getConstValue("IDArea");
					
					getOwner().CurrentOrderUUID.set(newOrderUUID);
					
					BinarySerializableArgs args = new BinarySerializableArgs(
							getOwner().IDCurrentCar.get(), getOwner().getIDDriver(), newOrderUUID);
					
					getRemoteCallController().startRemoteCall(new TypedRemoteCall<NLongRequestResult>(
							"Taxi.NewRoadsideOrder", args)
					{
						@Override
						protected void onSuccessTyped(NLongRequestResult result_, boolean doneOnline_)
						{
							final Long newOrderID = result_.getValue();
							if (newOrderID == null)
								callFailed(id_, "Не удалось создать заказ (Сервер не вернул ID)", false);
							else
							{								
								// The server ID is applied only if no order became current
								// meanwhile and the car is Online or on Order. The request
								// succeeds in either case.
								final boolean isEmptyOrderState = getOwner().IDCurrentOrder.isNull();
								final Integer state = getOwner().CurrentState.get(); 
								final boolean isWorkingOrReadyState = (state == CarStates.Online) || (state == CarStates.Order);
								
								if (isEmptyOrderState && isWorkingOrReadyState)
								{
									getOwner().processWithSingleRefresh(_actionSetTmpOrderDataAfterAddNewOrder, newOrderID, newOrderUUID, idArea);
								}
								
								callSuccess(id_);
							}					
						}

						@Override
						public NLongRequestResult readTypedResult(DataReaderLevel level_) throws IOException
						{
							return new NLongRequestResult(level_);
						}

						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							//UUID заказа уже присвоен, так что можно принудительно продолжить работу												
								
							if (isConnectionError_)
							{
								// A connection error creates the order in the offline cache,
								// unless a reconnect call is running; in that case the driver is
								// asked to retry. Any other error clears the UUID and rechecks the
								// current order, which resets the order info when the view holds
								// none.
								if (getOwner().isReconnectRemoteCallActive())
									callFailed(id_, "В данный момент невозможно создать заказ.\nПовторите попытку через несколько секунд", false);
								else
								{
									newRoadSideOrderInCache(newOrderUUID, idArea);
									callSuccess(id_);
								}
							}
							else
							{
								getOwner().CurrentOrderUUID.set(null);
								checkCurrentOrder(true);
								callFailed(id_, errorMessage_, isConnectionError_);
							}								
						}
					});
				}
			}
		});
		
		methods_.put("Taxi.AddMarkup", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder =  getOwner().IDCurrentOrder.get();
				// The (long) cast unboxes the parameter, so a missing IDMarkup throws before any
				// check.
				final long idMarkup = (long)params_.getConstValue("IDMarkup");
				
				if (checkCanEditOrderMarkups(id_, idOrder, "добавить"))
				{
					getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
							"Taxi.AddMarkupToOrder",
							new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, idMarkup)
						)
						{
							@Override
							protected void onSuccess(RequestResult result_, boolean doneOnline_)
							{
								callSuccess(id_);									
							}

							@Override
							public RequestResult readResult(DataReaderLevel level_) throws IOException
							{									
								return new RequestResult(level_);
							}
							
							@Override
							protected void onError(String errorMessage_, boolean isConnectionError_)
							{
								// Offline editing is allowed only when canWorkWithTaximeter holds.
								// The markup then goes to the cached order and the active markups
								// view, and the request succeeds. Without a server message the
								// failure text falls back to a generic connection or internal
								// error.
								if (isConnectionError_ && canWorkWithTaximeter())
								{
									addOrderMarkupInCache(idMarkup);
									callSuccess(id_);
								}
								else
								{
									callFailed(id_, "Не удалось добавить наценку: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
								}
							}
						});
				}
			}
		});
		
		// removeOrderMarkupInCache treats the given ID as the ID of the active markup entry
		// (ActiveMarkup.ID), not of the catalogue markup.
		methods_.put("Taxi.RemoveMarkup", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder =  getOwner().IDCurrentOrder.get();
				final long idMarkup = (long)params_.getConstValue("IDMarkup");
				
				if (checkCanEditOrderMarkups(id_, idOrder, "удалить"))
				{
					getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
							"Taxi.RemoveMarkupToOrder",
							new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, idMarkup)
						)
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{
							callSuccess(id_);									
						}
	
						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							if (isConnectionError_ && canWorkWithTaximeter())
							{
								removeOrderMarkupInCache(idMarkup);
								callSuccess(id_);
							}
							else
							{
								callFailed(id_, "Не удалось удалить наценку: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
							}								
						}
					});
				}
			}
		});
		
		// Nothing changes locally on success. Any change to the reservation shows up only through
		// the reserved orders view.
		methods_.put("Taxi.ReserveOrder", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final long idOrder = (long)params_.getConstValue("IDOrder");

				getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
						"Taxi.ReserveOrder",
						new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder)
					)
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{
							callSuccess(id_);									
						}
	
						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, "Не удалось зарезервировать заказ: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
						}
					});
			}
		});		

		methods_.put("Taxi.UnreserveOrder", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final long idOrder = (long)params_.getConstValue("IDOrder");

				getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
						"Taxi.UnReserveOrder",
						new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder)
					)
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{
							callSuccess(id_);									
						}
	
						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, "Не удалось снять резервацию заказа: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
						}
					});
			}
		});		
				
		// Rejects the change when there is no current order, when the state is Assigned, Canceled,
		// Paid or Planned, and when Waiting is requested while GPS speed exceeds
		// getWaitSpeedThreshold. The speed check applies only to a positive threshold and a known
		// speed: with threshold 5, a speed of 12 refuses Waiting, while a speed of exactly 5
		// passes because the test is strictly greater.
		methods_.put("Taxi.SetOrderState", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = getOwner().IDCurrentOrder.get();
				final Integer currentOrderState = getOwner().CurrentOrderState.get();
				// The (int) cast unboxes the State parameter, so a missing value throws.
				final int orderState = (int)params_.getConstValue("State");
								
				Integer waitSpeedThreshold = getWaitSpeedThreshold();
				GpsService gpsService = GpsService.tryGetInstance();				
				Double speed = (gpsService == null) ? null : gpsService.LastSpeed.get();
				boolean isSpeedThresholdAvailable = waitSpeedThreshold != null && waitSpeedThreshold > 0;
																
				if (idOrder == null)
				{
					callFailed(id_, "Отсутствует текущий заказ", false);
				}
				else if (
						currentOrderState == OrderStates.Assigned ||
						currentOrderState == OrderStates.Canceled ||
						currentOrderState == OrderStates.Paid ||
						currentOrderState == OrderStates.Planned
					)
				{
					callFailed(id_, "Невозможно изменить состояние заказа. Текущее состояние: " + OrderStates.getStateCaption(currentOrderState), false);
				}				
				else if (
						orderState == OrderStates.Waiting 
						&& isSpeedThresholdAvailable 
						&& speed != null 
						&& speed > waitSpeedThreshold)
				{
					callFailed(id_, "Невозможно перевести заказ в состояние \"" + OrderStates.getStateCaption(orderState) + "\" до остановки автомобиля", false);
				}
				else
				{
					final Long idArrivalTime = (Long)params_.getConstValue("IDArrivalTime");
					final Long idParking = (Long)params_.getConstValue("IDParking");		
					
					boolean isCancel = orderState == OrderStates.Canceled;					
					
					// Only a cancel marks the order as closing, because only a cancel is expected
					// to remove the order from the current order view.
					if (isCancel)
						_idClosingOrRefusingOrder = idOrder; // запоминаем, что попытка закрытия
										
					Object[] args = new Object[] {getOwner().IDCurrentCar.get(), 
							idOrder, orderState, idArrivalTime, idParking};
					
					CxLog.w("Service: Set order state (IDCar: {0} IDOrder: {1} State: {2} IDArrivalTime: {3} IDParking {4}) ", args);
					getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.SetOrderState", new BinarySerializableArgs(args))
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{			
							// On success the new state and its change time (now) are applied
							// locally, and the taximeter reacts through onOrderStateChanged
							// without waiting for the view's delta.
							getOwner().CurrentOrderStateChangeTime.set(InternalClock.now());
							setCurrentOrderState(orderState);
							onOrderStateChanged(orderState);
							callSuccess(id_);		
						}

						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							boolean isCancel = orderState == OrderStates.Canceled;
							
							if (isCancel)
								resetIDClosingOrRefusingOrder(idOrder);
							
							// A cancel is never done offline. Other states go to the order cache
							// when the taximeter can run offline. setOrderStateInCache returns
							// false while a reconnect call is active, and the driver is then asked
							// to retry.
							if (isConnectionError_ && canWorkWithTaximeter())
							{
								if (isCancel)
									callFailed(id_, "Не возможно отменить заказ без подключения к серверу", true);
								else if (setOrderStateInCache(orderState))
									callSuccess(id_);
								else
									callFailed(id_, "В данный момент невозможно изменить состояние заказа.\nПовторите попытку через несколько секунд", false);
							}
																				
							else
							{
								callFailed(id_, "Не удалось изменить состояние заказа: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
							}									
						}
					});
				}
			}						
		});
		
		// Uses the same state checks as Taxi.SetOrderState. With a taximeter the fare is fixed
		// locally by stopping it; without one the server computes the cost and the order becomes
		// Fixed.
		methods_.put("Taxi.FixOrder", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = getOwner().IDCurrentOrder.get();
				final Integer currentOrderState = getOwner().CurrentOrderState.get();
					
				if (idOrder == null)
				{
					callFailed(id_, "Отсутствует текущий заказ", false);
				}
				else if (
						currentOrderState == OrderStates.Assigned ||
						currentOrderState == OrderStates.Canceled ||
						currentOrderState == OrderStates.Paid ||
						currentOrderState == OrderStates.Planned
					)
				{
					callFailed(id_, "Невозможно произвести расчет стоимости заказа в состоянии: " + OrderStates.getStateCaption(currentOrderState), false);
				}
				else
				{					
					if (hasTaximeter())
						fixOrderWithTaximeter(id_, idOrder);
					else
						fixOrderWithoutTaximeter(id_, idOrder);
				}
			}
		});
		
		methods_.put("Taxi.SetOrderCost", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Double cost = (Double)params_.getConstValue("Cost");
				// The success callback always returns true, so startSetOrderCost always completes
				// the request on success.
				startSetOrderCost(id_, cost, new Func0<Boolean>()
				{
					@Override
					public Boolean perform() {
						return true;
					}
				});
			}
		});
		
		// getCPVersion picks the wire format of Taxi.CloseOrder. Below 4, a card payment is
		// encoded in the sign of the cost. From 4 on, the base cost and the card flag are sent as
		// separate arguments.
		if (getOwner().getCPVersion() < 4)
		{		
			methods_.put("Taxi.CloseOrder", new AsyncCallMethod()
			{
				@Override
				public void perform(final UUID id_, ParameterValuesParcelable params_)
				{
					final Long idOrder = getOwner().IDCurrentOrder.get();
					final Integer currentOrderState = getOwner().CurrentOrderState.get();
					
					if (idOrder == null)
					{
						callFailed(id_, "Отсутствует текущий заказ", false);
					}
					else if (
							currentOrderState == OrderStates.Assigned ||
							currentOrderState == OrderStates.Canceled ||
							currentOrderState == OrderStates.Paid ||
							currentOrderState == OrderStates.Planned
						)
					{
						callFailed(id_, "Невозможно закрыть заказ в состоянии: " + OrderStates.getStateCaption(currentOrderState), false);
					}
					else				
					{
						// Both flags are unboxed, so IsPaid and paidWithCard must be present.
						final boolean isPaid = (Boolean)params_.getConstValue("IsPaid"); 					
						final boolean isPaidWithCard = (Boolean)params_.getConstValue("paidWithCard");

						// The distance is read before stopTaximeter, which also stops GPS tracking
						// when a taximeter exists. The detail and cost are read afterwards, from
						// the stopped taximeter.
						Double distance = getDistance();

						stopTaximeter(isPaid);
				
						String taximeterStatTmp = getTaximeterDetailCost();
						Double costTmp = getTaximeterCost();
						// Card payment is encoded as a negative cost: 350 becomes -350, and a cost
						// of 0 or less becomes -1 so that it is still negative. Without a
						// taximeter the cost comes from the order itself, or is 0 on failure.
						if (isPaidWithCard) {
							if (costTmp > 0) {
								costTmp = -costTmp;
							} else {
								costTmp = -1.;
							}
						}

						final Double cost = costTmp;
						final String taximeterStat;

						// Detail text exists only when a taximeter exists, since
						// getTaximeterDetailCost returns an empty string otherwise. This flag also
						// decides whether the distance is sent and whether offline closing is
						// possible.
						final boolean hasTaximeterDetail = taximeterStatTmp != null && taximeterStatTmp.length() > 0;
		
						if (hasTaximeterDetail)
						{						
							// Line endings are normalised to CRLF in three steps: CRLF and lone CR
							// first become LF, then every LF becomes CRLF. 'a\r\nb\rc\nd' thus
							// ends as 'a\r\nb\r\nc\r\nd' without doubled CRs.
							taximeterStatTmp = taximeterStatTmp.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n");
		
							taximeterStatTmp += getTotalDistanceStr(distance);
							
							taximeterStatTmp += "\r\n" +
									"Версия таксометра: " + getOwner().getCPVersion() + "\r\n" + 
									"Версия приложения: " + CxLog.getApplicationVersion(_service) + "\r\n" + 
									"Версия Android: " + android.os.Build.VERSION.RELEASE;
							
							CxLog.w("TAXIMETR: Завершение заказа, детализация:\n" + taximeterStatTmp);
						}
						
						taximeterStat = taximeterStatTmp;
							
						_idClosingOrRefusingOrder = idOrder;
						
						getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.CloseOrder",
								new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, isPaid, taximeterStat, cost, hasTaximeterDetail ? distance : null))
								{
									@Override
									protected void onSuccess(RequestResult result_, boolean doneOnline_)
									{
										// Only a car still on Order returns to Online, so a car
										// that went to Pause or Breakdown meanwhile keeps that
										// state.
										if (getOwner().CurrentState.get() == CarStates.Order)
											getOwner().CurrentState.set(CarStates.Online);
										
										callSuccess(id_);
										getOwner().speedUpSaveData();
									}
		
									@Override
									public RequestResult readResult(DataReaderLevel level_) throws IOException
									{									
										return new RequestResult(level_);
									}
									
									@Override
									protected void onError(String errorMessage_, boolean isConnectionError_)
									{									
										resetIDClosingOrRefusingOrder(idOrder);
										
										// Offline closing needs a connection error and taximeter
										// detail. The current order then gets the detail text with
										// an offline note and the cost, is marked Paid or Unpaid
										// in the cache, and the car goes Online. Without a loaded
										// current order view or order this path throws.
										if (isConnectionError_ && hasTaximeterDetail && taximeterStat != null)
										{
											checkCurrentOrderSet("Unable to process offline order closing");											
											
											TOrder order = getCurrentOrder("Unable to process offline order closing");
											
											order.TaximeterInfo = taximeterStat + "\r\n" + "Заказ завершен автономно.";
											order.Cost = cost;

											if (setOrderStateInCache(isPaid ? OrderStates.Paid : OrderStates.Unpaid))
											{
												getOwner().CurrentState.set(CarStates.Online);
												
												callSuccess(id_);
												getOwner().speedUpSaveData();
											}
											else
												callFailed(id_, "В данный момент невозможно завершить заказ.\nПовторите попытку через несколько секунд", false);
										}
										else
										{
											callFailed(id_, "Не удалось закрыть заказ: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);	
										}											
									}
								});
					}											
				}						
			});
		}
		else //getOwner().getCPVersion() >= 4
		{
			methods_.put("Taxi.CloseOrder", new AsyncCallMethod()
			{
				@Override
				public void perform(final UUID id_, ParameterValuesParcelable params_)
				{
					final Long idOrder = getOwner().IDCurrentOrder.get();
					final Integer currentOrderState = getOwner().CurrentOrderState.get();
					
					if (idOrder == null)
					{
						callFailed(id_, "Отсутствует текущий заказ", false);
					}
					else if (
							currentOrderState == OrderStates.Assigned ||
							currentOrderState == OrderStates.Canceled ||
							currentOrderState == OrderStates.Paid ||
							currentOrderState == OrderStates.Planned
						)
					{
						callFailed(id_, "Невозможно закрыть заказ в состоянии: " + OrderStates.getStateCaption(currentOrderState), false);
					}
					else				
					{
						final boolean isPaid = (Boolean)params_.getConstValue("IsPaid"); 					
						final boolean isPaidWithCard = (Boolean)params_.getConstValue("paidWithCard");

						Double distance = getDistance();

						stopTaximeter(isPaid);
				
						String taximeterStatTmp = getTaximeterDetailCost();
						// The cost is sent as computed, without the sign encoding used in the
						// branch above. baseCost is null when there is no taximeter.
						final Double cost = getTaximeterCost();
						final Double baseCost = getTaximeterBaseCost();
						final String taximeterStat;

						final boolean hasTaximeterDetail = taximeterStatTmp != null && taximeterStatTmp.length() > 0;
		
						if (hasTaximeterDetail)
						{						
							taximeterStatTmp = taximeterStatTmp.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n");
		
							taximeterStatTmp += getTotalDistanceStr(distance);
							
							taximeterStatTmp += "\r\n" +
									"Версия таксометра: " + getOwner().getCPVersion() + "\r\n" + 
									"Версия приложения: " + CxLog.getApplicationVersion(_service) + "\r\n" + 
									"Версия Android: " + android.os.Build.VERSION.RELEASE;
							
							CxLog.w("TAXIMETR: Завершение заказа, детализация:\n" + taximeterStatTmp);
						}
						
						taximeterStat = taximeterStatTmp;
							
						_idClosingOrRefusingOrder = idOrder;
						
						getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.CloseOrder",
								new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, isPaid, taximeterStat, cost, hasTaximeterDetail ? distance : null, baseCost, isPaidWithCard))
								{
									@Override
									protected void onSuccess(RequestResult result_, boolean doneOnline_)
									{			
										if (getOwner().CurrentState.get() == CarStates.Order)
											getOwner().CurrentState.set(CarStates.Online);
										
										callSuccess(id_);
										getOwner().speedUpSaveData();
									}
		
									@Override
									public RequestResult readResult(DataReaderLevel level_) throws IOException
									{									
										return new RequestResult(level_);
									}
									
									@Override
									protected void onError(String errorMessage_, boolean isConnectionError_)
									{									
										resetIDClosingOrRefusingOrder(idOrder);
										
										// Same offline fallback as in the branch above. Note that
										// the cached order keeps the unsigned cost here.
										if (isConnectionError_ && hasTaximeterDetail && taximeterStat != null)
										{
											checkCurrentOrderSet("Unable to process offline order closing");											
											
											TOrder order = getCurrentOrder("Unable to process offline order closing");
											
											order.TaximeterInfo = taximeterStat + "\r\n" + "Заказ завершен автономно.";
											order.Cost = cost;

											if (setOrderStateInCache(isPaid ? OrderStates.Paid : OrderStates.Unpaid))
											{
												getOwner().CurrentState.set(CarStates.Online);
												
												callSuccess(id_);
												getOwner().speedUpSaveData();
											}
											else
												callFailed(id_, "В данный момент невозможно завершить заказ.\nПовторите попытку через несколько секунд", false);
										}
										else
										{
											callFailed(id_, "Не удалось закрыть заказ: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);	
										}											
									}
								});
					}											
				}						
			});
		}
		
		methods_.put("Taxi.GetPlanningParams", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				// The answer carries two named values, ArrivalTimes and ParkingsList. Both are
				// empty when planning is not used.
				handleGetPlanningParams(id_);			
			}
		});
	}

	/**
	 * Returns true only when every check passes. At the first failing check it fails the request
	 * itself, so callers only need to return on false. Without a connection, editing requires a
	 * taximeter. The order must be the current one and be MovingTo, Waiting, Running or Standby. A
	 * Running order must still have its taximeter started, and no reconnect call may be running.
	 */
	public boolean checkCanEditOrderMarkups(UUID id_, Long idOrder_, String actionName_) {
		boolean result_ = false;
		final String callHead_ = "Невозможно " + actionName_ + " наценку";
		final Long idCurrentOrder_ = getOwner().IDCurrentOrder.get();
		final Integer currentOrderState_ = getOwner().CurrentOrderState.get();
		if (!getOwner().isOnline() && !hasTaximeter())
			callFailed(id_, callHead_ + ". Отсутствует подключение к серверу" , false);
		else if (idCurrentOrder_ == null)
			callFailed(id_, callHead_ + ". Отсутствует активный заказ", false);
		else if (!idCurrentOrder_.equals(idOrder_))
			callFailed(id_, callHead_ + ". В данный момент активен другой заказ", false);
		else if (currentOrderState_ == null)
			callFailed(id_, callHead_ + ". Не задан статус активного заказа", false);
		else {
			final boolean isRunning_ = currentOrderState_.intValue() == OrderStates.Running;
			if (currentOrderState_.intValue() != OrderStates.MovingTo &&
					currentOrderState_.intValue() != OrderStates.Waiting &&
					!isRunning_ &&
					currentOrderState_.intValue() != OrderStates.Standby)
				callFailed(id_, callHead_ + " для заказа в статусе " +
					OrderStates.getStateCaption(currentOrderState_), false);
			else if (hasTaximeter() && !isTaximeterActive() && isRunning_)
				callFailed(id_, callHead_ + " после остановки таксометра", false);
			else if (getOwner().isReconnectRemoteCallActive())
				callFailed(id_, callHead_ + "\nПовторите попытку через несколько секунд", false);
			else
				result_ = true;
		}
		return result_;
	}
	
	/**
	 * Planning is skipped when the release mechanic is off or the order is in Standby. Otherwise
	 * Taxi.NeedSetDestinationParking decides: a yes answers with parkings, taken from the cars
	 * module when already known or else loaded with Taxi.GetParkingsInfo, and a no answers with
	 * arrival times only. A connection error at either step answers 'no planning' rather than
	 * failing.
	 */
	private void handleGetPlanningParams(UUID id_) {
		final boolean useReleaseMechanic = getOwner().Params.get().UseReleaseMechanic;
		final Integer state_ = getOwner().CurrentOrderState.get();
		final boolean isStandby = state_ != null && state_.intValue() == OrderStates.Standby; 
		if (!useReleaseMechanic || isStandby) {
			callSuccessDoNotUsePlanning(id_);
		} else {
			final Long idOrder_ = getOwner().IDCurrentOrder.get();
			if (idOrder_ == null)
				callFailed(id_, "Не удалось получить параметры планирования: Отсутствует текущий заказ",
					false);
			else
				getRemoteCallController().startRemoteCall(new TypedRemoteCall<BoolRequestResult>(
					"Taxi.NeedSetDestinationParking",  new BinarySerializableArgs(
						getOwner().IDCurrentCar.get(), idOrder_)) {
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_) {
							if (isConnectionError_)
								callSuccessDoNotUsePlanning(id_);
							else
							OrdersModule.this.callFailed(id_, "Не удалось получить параметры планирования: " + 
								errorMessage_, false);
						}
						
						public BoolRequestResult readTypedResult(DataReaderLevel level_) throws IOException {
							return new BoolRequestResult(level_);
						}
						@Override
						protected void onSuccessTyped(BoolRequestResult result_, boolean doneOnline_) {
							if (result_.getValue()) { // получаем список парковок
								final Parking[] prevParkings_ = getOwner().getCarsModule().getParkings();
								if (prevParkings_ != null)
									checkSerializeParkingsAndCallSuccess(id_, prevParkings_);
								else // еще не было информации о парковках, загружаем
									getRemoteCallController().startRemoteCall(createGetParkingsForPlanningCall(id_));
							} else // планирование не используется, парковки не загружаем
								callSuccessWithParkings(id_, null);
						}
						private TypedRemoteCall<ContentRequestResult<ParkingsInfo>> createGetParkingsForPlanningCall(
								final UUID id_) {							
							return new TypedRemoteCall<ContentRequestResult<ParkingsInfo>>(
									"Taxi.GetParkingsInfo", 
									new BinarySerializableArgs(getOwner().IDCurrentCar.get())) {
								@Override
								protected void onSuccessTyped(
										ContentRequestResult<ParkingsInfo> result_, boolean doneOnline_) {
									checkSerializeParkingsAndCallSuccess(id_, 
											getOwner().getCarsModule().getParkings(result_.getContent().Parkings));			
								}
								@Override
								public ContentRequestResult<ParkingsInfo> readTypedResult(DataReaderLevel level_)
										throws IOException {
									return new ContentRequestResult<ParkingsInfo>(new ParkingsInfo(), level_);
								}
								@Override
								protected void onError(String errorMessage_, boolean isConnectionError_) {
									if (isConnectionError_) {
										callSuccessDoNotUsePlanning(id_);
									} else {
										OrdersModule.this.callFailed(id_, "Не удалось загрузить информацию о стоянках: "+errorMessage_,
											isConnectionError_);
									}
								}
							};
						}
						// A null or empty list answers with ParkingsList set to null. If
						// serialization fails, getParkingsData has already failed the request, and
						// no success is sent.
						private void checkSerializeParkingsAndCallSuccess(UUID id_, Parking[] parkings_) {
							if (parkings_ == null || parkings_.length == 0)
								callSuccessWithParkings(id_, null);
							else { 
								final byte[] data_ = getParkingsData(id_, parkings_);
								if (data_ != null)
									callSuccessWithParkings(id_, data_);						
							}
						}
					});
		}
	}
	
	/**
	 * Both values are sent without content, which is the same answer as for 'no planning' after a
	 * connection error.
	 */
	private void callSuccessDoNotUsePlanning(UUID id_) {
		callSuccess(id_,
				new ParamValue("ArrivalTimes"),
				new ParamValue("ParkingsList")
		);
	}
	
	/**
	 * ArrivalTimes comes from _runTimes and may be null. ParkingsList is the Base64 text of the
	 * serialized parkings, or null.
	 */
	private void callSuccessWithParkings(UUID id_, byte[] data_) {
		callSuccess(id_,
				new ParamValue("ArrivalTimes", getRunTimesData(id_)),
				new ParamValue("ParkingsList", getB64OrNull(data_))
		);
	}

	private String getB64OrNull(final byte[] value_) {
		return value_ == null ? null : Base64.encodeLines(value_);
	}
	
	private byte[] getParkingsData(UUID id_, Parking[] value_) {		
		byte[] resultData_ = null;
		try {
			resultData_ = BinaryRWHelper.write(value_);
		} catch (IOException ioExc_) {
			callFailed(id_, "Не удалось загрузить информацию о стоянках: Ошибка сериализации", false);
		}
		return resultData_;
	}	
	
	/**
	 * Returns null when there are no arrival times. It also returns null after a serialization
	 * error, once the request has already been failed here.
	 */
	private String getRunTimesData(UUID id_) {
		if (_runTimes == null || _runTimes.length == 0) 
			return null;
		byte[] resultData_ = null;
		try {
			resultData_ = BinaryRWHelper.write(_runTimes);
		} catch (IOException ioExc_) {
			callFailed(id_, "Не удалось загрузить информацию о времени прибытия: Ошибка сериализации", false);
		}		
		return getB64OrNull(resultData_);
	}
	
	
	/**
	 * Stops through the ordinary state path: both Paid and Unpaid stop the taximeter and GPS
	 * tracking in onOrderStateChanged. The order state property itself is not changed here.
	 */
	protected void stopTaximeter(final boolean paid_) {
		this.onOrderStateChanged(paid_ ? OrderStates.Paid : OrderStates.Unpaid);
	}
	
	/**
	 * Rebuilds CurrentOrderAddresses only when addresses are not static. With null (from the
	 * destinations view) it keeps the old delivery, takes destinations from the view and always
	 * flags a change. With an order it keeps the old destinations, takes the delivery from
	 * getDeliveryFromOrder, and flags a change only when that object differs by reference from the
	 * old one. It then alerts the driver if isActualOrderModification allows.
	 */
	private void refreshAddressesInfo(final TOrder currentOrder_) {
		if (!useStaticAddressesInfo()) {
			final AddressesInfo oldAddressesInfo_ = getOwner().CurrentOrderAddresses.get();
			final AddressesInfo newAddressesInfo_= new AddressesInfo();
			if (currentOrder_ == null) {
				if (oldAddressesInfo_ != null)
					newAddressesInfo_.Delivery = oldAddressesInfo_.Delivery;				
				if (_viewDestinations.get() != null) {
					newAddressesInfo_.Destinations = CxArrays.convert(_viewDestinations.get().getInnerList(), 
						new AddressInfo[_viewDestinations.get().getInnerList().size()], CONVERTER_ORDER_ADDRESS);
				}
				_addressesChanged = true; // всегда при сбросе
			} else {
				final boolean nullOldAddresses_ = oldAddressesInfo_ == null;
				newAddressesInfo_.Destinations = nullOldAddresses_ ? null : oldAddressesInfo_.Destinations; 
				newAddressesInfo_.Delivery = getDeliveryFromOrder(currentOrder_,
						nullOldAddresses_ ? null : oldAddressesInfo_.Delivery);
				if (nullOldAddresses_ || newAddressesInfo_.Delivery != oldAddressesInfo_.Delivery) {
					_addressesChanged = true;
					if (isActualOrderModification(false))
						Notifications.onChangedDelivery();
				}
			}				
			getOwner().CurrentOrderAddresses.set(newAddressesInfo_);
		}
	}
	
	/**
	 * Returning the same object as oldValue_ counts as unchanged in refreshAddressesInfo, because
	 * that method compares by reference. This default always returns null.
	 */
	protected AddressInfo getDeliveryFromOrder(final TOrder currentOrder_, final AddressInfo oldValue_) {
		return null;		
	}

	
	/**
	 * Sets the module to ready or to a processing message, and returns true only when it became
	 * ready. Offline is always ready. Otherwise the current order view must be loaded, and a car
	 * on Order also needs the order tariff (only when GPS exists), the markup catalogue and the
	 * order's markups. These are checked in that order, so the message names the first missing
	 * piece.
	 */
	protected boolean checkModuleReady() {
		boolean done_ = false;
		final Integer currentState_ = getOwner().CurrentState.get();
	
		if (currentState_.intValue() == CarStates.Offline) {
			this.setReady(); done_ = true;
		}else {
			// Первым делом проверим заказы
			if (_viewCurrentOrder.get() == null)
				this.setProcessing("Загрузка информации о текущих заказах");
			else {
				final boolean isActive_ = currentState_.intValue() == CarStates.Order;
				final boolean isMarkupsReady_ = _viewActiveMarkups.get() != null;
				final boolean isGeneralMarkupsReady_ = _viewMarkups.get() != null;
				// The empty instance counts as loaded here; only null keeps the module waiting for
				// the tariff.
				final boolean isOrderTaxTariffReady_ = this.CurrentOrderTaxTariff.isNotNull();
	
				if (!isActive_) {
					this.setReady();
					done_ = true;
				} else if (!isOrderTaxTariffReady_ && GpsService.hasInstance()) {
					// если тариф не считывается, то не пускаем далее.
					this.setProcessing("Загрузка информации о тарифе");
				} else if (!isGeneralMarkupsReady_) {
					this.setProcessing("Загрузка наценок");
				} else if (!isMarkupsReady_) {
					this.setProcessing("Загрузка наценок для заказа");
				} else {
					this.setReady();
					done_ = true;
				}
			}
		}
		return done_;
	}
	
	/**
	 * Central reaction to the current order view. A UUID without an ID means a roadside order is
	 * being created, and the view is ignored until then. A different order that arrives Assigned
	 * while the car is Assigned first drops the car to Online so that the UI refreshes. Active
	 * orders then get their addresses and tariff loaded, and the order is applied through
	 * _actionUpdateOrderInfoAndState. An empty view resets everything only when the caller passes
	 * true.
	 */
	private void checkCurrentOrder(boolean resetOrderAndTaximeterInfo_) {
		final TOrder currentOrder = _viewCurrentOrder.get() == null ? null
				: _viewCurrentOrder.get().firstOrNull();
		if (currentOrder != null) {
			final long orderId_ = currentOrder.ID;
			final UUID orderUUID_ = getOwner().CurrentOrderUUID.get();
			if (orderUUID_ != null && getOwner().IDCurrentOrder.isNull())
				CxLog.w("Service: Current order check cancelled. Cause: there is a new order UUID: {0}",
						orderUUID_);
			else {				
				final boolean isSameOrder_ = CxComparer.isEqual(getOwner().IDCurrentOrder.get(), orderId_);
				final boolean isCarAssigned_ = getOwner().CurrentState.get().intValue() == CarStates.Assigned;
				final int currentOrderState_ = currentOrder.State;
				// Новый заказ уже назначен - сбрасываем состояние, чтобы обновить интерфейс
				if (!isSameOrder_ && isCarAssigned_ && currentOrderState_ == OrderStates.Assigned) {
					CxLog
							.w("Service: OrdersModule.checkCurrentOrder Reset state to refresh UI (new order is Assigned)");
					getOwner().CurrentState.set(CarStates.Online);
				}
				
				// Заказ активен или водитель едет к заказу - загружаем адреса и тариф
				if (OrderStates.isActiveOrMovingToOrder(currentOrderState_)) {
					// The raw property value is passed, so a stored empty instance counts as a
					// known tariff and no new request is made.
					this.loadAddressesAndTaxTariff(orderId_, this.CurrentOrderTaxTariff.get()); 
				}
				
				// даже если тот же заказ, а событие пришло - видимо что-то изменилось
				getOwner().processWithSingleRefresh(_actionUpdateOrderInfoAndState, currentOrder);
			}
		} else if (resetOrderAndTaximeterInfo_) {
			resetCurrentOrderInfoAndCarState();
		}
	}

	/**
	 * Returns whether the state changed. The modification-notify time is stamped again when the
	 * order moves from an inactive state into an active or moving-to one, or into any state
	 * outside that group. This mutes change alerts for the next 10 s. A change between two states
	 * that isActiveOrMovingToOrder both accepts keeps the old stamp.
	 */
	protected boolean setCurrentOrderState(Integer value_) {
		Integer oldValue = getOwner().CurrentOrderState.get();
		if (getOwner().CurrentOrderState.set(value_)) {
			boolean wasInactiveOrder = oldValue == null
					|| !OrderStates.isActiveOrMovingToOrder(oldValue);
			boolean isActiveState = value_ != null
					&& OrderStates.isActiveOrMovingToOrder(value_);

			if ((wasInactiveOrder && isActiveState) || !isActiveState) {
				_orderStateChangeTimeForModificationNotify = InternalClock.now();
			}

			return true;
		} else
			return false;
	}

	protected void setCurrentOrderTaxTariff(ITaxTariff value_) {
		// the empty instance stands for "no tariff"
		CurrentOrderTaxTariff.set(value_ == null ? getTaxTariffEmptyInstance() : value_);
	}

	/**
	 * Goes through the owner's processAndRefresh. _actionSetRoadsideOrderTaxTariff then stores
	 * null as the empty instance.
	 */
	protected void setRoadsideOrderTaxTariff(ITaxTariff value_) {
		getOwner().processAndRefresh(_actionSetRoadsideOrderTaxTariff, value_);
	}
	
	private void refreshCurrentOrderDiscountCard() {
		getOwner().processWithSingleRefresh(_actionRefreshCurrentOrderDiscountCard);
	}
	
	/**
	 * Returns true only for a real change of the ID. Such a change also stamps the
	 * modification-notify time and, through onOrderChanged, stops GPS tracking and drops the
	 * taximeter.
	 */
	private boolean setIDCurrentOrder(Long value_) {
		if (getOwner().IDCurrentOrder.set(value_)) {
			_orderStateChangeTimeForModificationNotify = InternalClock.now();
			onOrderChanged();
			return true;
		} else
			return false;
	}
	/**
	 * Starts up to two calls for an active order: Taxi.GetAddressesInfo when addresses are static
	 * and not loaded yet, and Taxi.GetTaxTariff when no tariff is stored and GPS exists. When
	 * neither is needed, nothing is sent.
	 */
	private void loadAddressesAndTaxTariff(final long idOrder_, final ITaxTariff taxTarrif) {
		TypedRemoteCall<ContentRequestResult<AddressesInfo>> callLoadAddresses
			= getOwner().CurrentOrderAddresses.isNull() && useStaticAddressesInfo()
				? createLoadAddressesCall(idOrder_)
				: null;

		TypedRemoteCall<ContentRequestResult<ITaxTariff>> callGetTaxTariff;
		if (taxTarrif == null && GpsService.hasInstance()) {
			final Long idCar = getOwner().IDCurrentCar.get();
			setProcessing("Загрузка информации о тарифе");
			callGetTaxTariff = new TypedRemoteCall<ContentRequestResult<ITaxTariff>>("Taxi.GetTaxTariff",
					new BinarySerializableArgs(idOrder_, idCar)) {

				@Override
				public ContentRequestResult<ITaxTariff> readTypedResult(DataReaderLevel level_) throws IOException {
					return new ContentRequestResult<ITaxTariff>(createTaxTariff(), level_);
				}

				@Override
				protected void onSuccessTyped(ContentRequestResult<ITaxTariff> result_, boolean doneOnline_) {
					// The reply is applied only while the order and the car are unchanged.
					// Applying it runs onOrderStateChanged again, so a taximeter that could not
					// exist without a tariff is created now.
					if (CxComparer.isEqual(idOrder_, getOwner().IDCurrentOrder.get())
							&& CxComparer.isEqual(idCar, getOwner().IDCurrentCar.get())) {
						setCurrentOrderTaxTariff(result_.getContent());
						Integer currentOrderState = getOwner().CurrentOrderState.get();
						if (currentOrderState != null)
							onOrderStateChanged(currentOrderState);
						checkModuleReady();
					} else
						CxLog.w("Skipping Taxi.GetTaxTariff result params (IDOrder: {0}, IDCar: {1})"
								+ " actual (IDOrder: {2}, IDCar: {3})",
								idOrder_, idCar,
								getOwner().IDCurrentOrder.get(), getOwner().IDCurrentCar.get());
				}

				@Override
				protected void onError(String errorMessage_, boolean isConnectionError_) {
					// A connection error before the car is carrying the client (Notassigned,
					// Assigned, MovingTo) only rechecks readiness. In later states it clears the
					// processing message, so work can go on without the tariff. Any other error
					// marks the module as failed.
					if (isConnectionError_) {
						Integer currentOrderState = getOwner().CurrentOrderState.get();
						if (currentOrderState.intValue() == OrderStates.Notassigned
								|| currentOrderState.intValue() == OrderStates.Assigned
								|| currentOrderState.intValue() == OrderStates.MovingTo) {
							checkModuleReady();
						} else
							setProcessing(null);
					} else
						setModuleFailure("Не удалось загрузить информацию о тарифе таксометра:\n"
							+ errorMessage_);
				}
			};
		} else
			callGetTaxTariff = null;
		RemoteCall[] calls = {};
		boolean hasGetTaxTariff = callGetTaxTariff != null;
		boolean hasLoadAddresses = callLoadAddresses != null;
		if (hasGetTaxTariff && hasLoadAddresses)
			calls = new RemoteCall[] {callGetTaxTariff, callLoadAddresses};
		else if (hasGetTaxTariff)
			calls = new RemoteCall[] {callGetTaxTariff};
		else if (hasLoadAddresses)
			calls = new RemoteCall[] {callLoadAddresses};
		else
			calls = null;
		if (calls != null)
			getRemoteCallController().startRemoteCall(calls);
	}
	
	/**
	 * A null result is stored as AddressesInfo.EMPTY, so CurrentOrderAddresses is no longer null
	 * and loadAddressesAndTaxTariff will not request the addresses again. Errors are only logged
	 * and leave the addresses null for a later attempt.
	 */
	private TypedRemoteCall<ContentRequestResult<AddressesInfo>> createLoadAddressesCall(final long idOrder_) {
		return new TypedRemoteCall<ContentRequestResult<AddressesInfo>>("Taxi.GetAddressesInfo",
				new BinarySerializableArgs(idOrder_)) {

			@Override
			protected void onSuccessTyped(ContentRequestResult<AddressesInfo> result_, boolean doneOnline_) {
				AddressesInfo content = result_.getContent();
				if (content == null)
					content = AddressesInfo.EMPTY;
				_addressesChanged = true;
				getOwner().CurrentOrderAddresses.set(content);
			}

			@Override
			public ContentRequestResult<AddressesInfo> readTypedResult(DataReaderLevel level_) throws IOException {
				return new ContentRequestResult<AddressesInfo>(new AddressesInfo(), level_);
			}

			@Override
			protected void onError(String errorMessage_, boolean isConnectionError_) {
				CxLog.w("Error while loading AddressesInfo (IsConnectionError: {0} Message: {1})",
						isConnectionError_, errorMessage_);
			}
		};
	}
	
	/**
	 * Decides whether a change to the current order should alert the driver, and stores the alert
	 * time when it answers yes. With false, the order must be MovingTo or Waiting. With true, any
	 * active or moving-to state qualifies, but only with the car on Order unless the order is
	 * MovingTo. An order being closed or refused never alerts.
	 */
	private boolean isActualOrderModification(boolean checkAllActiveStates_) {
		Integer state = getOwner().CurrentOrderState.get();
		boolean validState = state != null;
		if (validState) {
			boolean isMovingTo = state.intValue() == OrderStates.MovingTo;
			Integer carState = getOwner().CurrentState.get();
			if (checkAllActiveStates_)
				validState = OrderStates.isActiveOrMovingToOrder(state)
					&& ((isMovingTo || (carState != null && carState.intValue() == CarStates.Order)));
			else
				validState = isMovingTo || state.intValue() == OrderStates.Waiting;
		}
		Long idClosingOrRefusingOrder = _idClosingOrRefusingOrder;
		boolean isClosingOrder = idClosingOrRefusingOrder != null
				&& idClosingOrRefusingOrder.equals(getOwner().IDCurrentOrder.get());
		if (validState && !isClosingOrder) {
			Date now = InternalClock.now();
			long nowMsec = now.getTime();
			// At least 10 s must have passed since the order or its activity changed, and more
			// than 2 s since the last alert. With a change at 0 s, an alert at 11 s passes, one at
			// 12 s is muted (1 s later), and one at 14 s passes again.
			if ((_orderStateChangeTimeForModificationNotify == null
					|| (nowMsec - _orderStateChangeTimeForModificationNotify.getTime() > 10000))
				&& (_lastOrderChangedNotification == null
						|| (nowMsec - _lastOrderChangedNotification.getTime() > 2000))) {
				_lastOrderChangedNotification = now;
				return true;
			}
		}
		return false;
	}
	
	private boolean setDeliveryTime(Date value_) {
		Date oldValue = getOwner().CurrentOrderDeliveryTime.get();
		if (getOwner().CurrentOrderDeliveryTime.set(value_)) {
			// Alerts only on a change between two non-null times, so setting the first delivery
			// time or clearing it raises no alert.
			if (oldValue != null && value_ != null && isActualOrderModification(false))
				Notifications.onChangedDeliveryTime();
			return true;
		} else
			return false;
	}
	
	private void setIDDiscountCard(Long idDiscountCard) {
		getOwner().CurrentOrderIDDiscountCard.set(idDiscountCard);
	}
	
	/**
	 * Starts with CRLF so it can be appended to the taximeter detail text.
	 */
	private String getTotalDistanceStr(double distance_) {
		return "\r\n"
			+ "Общее расстояние: "
			+ formatDistance(distance_)
			+ " км.";
	}
	
	protected void resetCurrentOrderInfo() {
		getOwner().processWithSingleRefresh(_actionResetOrderInfo);
	}
	
	protected void resetCurrentOrderInfoAndCarState() {
		getOwner().processWithSingleRefresh(_actionResetOrderInfoAndCarState);
	}
	
	/**
	 * The finally block makes the reset run even if closing the view throws.
	 */
	private void closeCurrentOrderSetAndResetInfo() {
		try {
			_viewCurrentOrder.close();
		} finally {
			resetCurrentOrderInfo();
		}
	}

	/**
	 * The discount view is loaded only for an order with IsDiscount set and a card ID; otherwise
	 * the owner's discount values are cleared.
	 */
	private void checkAndLoadDiscountInfo() {
		TOrder currentOrder = _viewCurrentOrder.get() == null
				? null
				: _viewCurrentOrder.get().firstOrNull();
		if (currentOrder != null && currentOrder.IsDiscount && currentOrder.IDDiscountCard != null)
			_viewDiscountCard.startLoad();
		else
			getOwner().processAndRefresh(_actionResetDiscountInfo);
	}

	
	/**
	 * Creates a taximeter only when none exists, a real order tariff is stored, and the GPS
	 * service has a provider. It then applies the waiting rule and the current markups. It returns
	 * true only when it created one; with an existing taximeter it only rechecks waiting.
	 */
	private boolean checkAndCreateTaximeter() {
		boolean isCreated = false;
		if (CurrentTaximeter == null) {
			ITaxTariff taxTarrif = getCurrentOrderTaxTariff();
			if (taxTarrif != null) {
				if (GpsService.hasInstance() && GpsService.getInstance().hasGpsProvider()) {
					isCreated = true;
					CurrentTaximeter = createTaximeter(taxTarrif);
					checkStartWaiting(false);
					refreshTaximeterMarkups();
				} else
					CxLog.w("Unable to use taximeter GPSProvider is not available");
			}
		} else
			checkStartWaiting(false);
		return isCreated;
	}

	/**
	 * Maps order states onto taximeter actions. MovingTo starts the going phase and Waiting stops
	 * it. Running stops waiting, picks an area if none is set, and starts the fare. Paid, Unpaid,
	 * Canceled and Fixed stop the taximeter and GPS tracking. Only MovingTo, Waiting and Running
	 * may create a taximeter, and any other state changes nothing.
	 */
	private void onOrderStateChanged(int currentState) {
		switch (currentState) {
			case OrderStates.MovingTo:
				checkAndCreateTaximeter();
				if (CurrentTaximeter != null) {
					if (GpsService.hasInstance())
						GpsService.getInstance().restartTracking();
					CurrentTaximeter.goingStart();
				}
				break;
			case OrderStates.Waiting:
				checkAndCreateTaximeter();
				if (CurrentTaximeter != null) {
					CurrentTaximeter.goingStop();
				}
				break;
			case OrderStates.Running:
				checkAndCreateTaximeter();
				if (CurrentTaximeter != null) {
					CurrentTaximeter.stopWaiting();
					// Running without an area falls back to the tariff's first area. An empty area
					// list is only logged, and the taximeter still starts.
					if (CurrentTaximeter.getCurrentAreaID() == null) {
						NamedItem[] areas = CurrentTaximeter.getAreaList();
						if (areas != null && areas.length > 0)
							CurrentTaximeter.setCurrArea(areas[0].ID);
						else
							CxLog.w("TAXIMETR: Внимание в тарифе таксометра отсутствуют режимы!");
					}
					if (GpsService.hasInstance())
						GpsService.getInstance().restartTracking();
					CurrentTaximeter.start();
				}
				break;
			case OrderStates.Paid:
			case OrderStates.Unpaid:
			case OrderStates.Canceled:
			case OrderStates.Fixed:
				if (CurrentTaximeter != null) {
					CurrentTaximeter.stop();
					if (GpsService.hasInstance())
						GpsService.getInstance().stopTracking();
				}
				break;
		}
	}

    public boolean hasTaximeter() {
        return this.CurrentTaximeter != null;
    }

    public boolean isTaximeterActive() {
        return this.CurrentTaximeter != null && this.CurrentTaximeter.isStarted();
    }

    /**
     * Without a taximeter the current order's Cost is used. Any failure, such as no loaded order
     * or a null cost, is logged and gives 0.
     */
    public double getTaximeterCost() {
        try {
            return this.CurrentTaximeter != null ? this.CurrentTaximeter.getCost() : this.getCurrentOrder("getTaximeterCost").Cost.doubleValue();
        } catch (Throwable ex) {
            CxLog.w(ex, "Error while calculating Taximeter cost");
        }
        return 0;
    }

    /**
     * Null without a taximeter or when the taximeter throws.
     */
    public Double getTaximeterBaseCost() {
        Double result = null;
        try {
            if (this.CurrentTaximeter != null)
                result = this.CurrentTaximeter.getBaseCost();
        } catch (Throwable ex) {
            CxLog.w(ex, "Error while calculating Taximeter cost");
        }
        return result;
    }

    /**
     * Returns an empty string without a taximeter and a fixed error text if building the detail
     * throws. Otherwise it returns the taximeter's text, plus a GPS warning when GPS is missing
     * and the discounted total when a discount card value is set.
     */
    public String getTaximeterDetailCost() {
        try {
            if (this.CurrentTaximeter != null) {
                String result = this.CurrentTaximeter.getInfo();
                result = this.checkGPSForDetailedCost(result);

                if (this.getOwner().CurrentOrderDiscountCardValue.isNotNull())
                    result += "\nС учетом дисконта: " + this.formatCost(this.getDiscountedCost());
                return result;
            }
            return "";
        } catch (Throwable ex) {
            CxLog.w(ex, "Error while calculating Taximeter detail cost");
            return "Ошибка при расчете";
        }
    }

    /**
     * Appends a warning unless the GPS service exists and GpsService.check passes for this
     * service.
     */
    private String checkGPSForDetailedCost(String src_) {
        if (GpsService.hasInstance() && GpsService.check(this._service))
            return src_;
        return src_ + "\nНа момент расчета отсутствует GPS!";
    }

    /**
     * Same rules as getTaximeterDetailCost, built from the taximeter's short info.
     */
    public String getTaximeterDetailCostShort() {
        try {
            if (this.CurrentTaximeter != null) {
                String result = this.CurrentTaximeter.getShortInfo();
                result = this.checkGPSForDetailedCost(result);

                if (this.getOwner().CurrentOrderDiscountCardValue.isNotNull())
                    result += "\nС учетом дисконта: " + this.formatCost(this.getDiscountedCost());
                return result;
            }
            return "";
        } catch (Throwable ex) {
            CxLog.w(ex, "Error while calculating Taximeter detail cost");
            return "Ошибка при расчете";
        }
    }

    /**
     * Resolves each active markup of the order to its catalogue entry by IDMarkup and hands the
     * list to the taximeter; IDs not in the catalogue are skipped. When either view is not loaded,
     * or nothing resolves, the taximeter gets null.
     */
    private void refreshTaximeterMarkups() {
        if (this.CurrentTaximeter != null) {
            CxLog.d(20, "Refreshing taximeter markups");

            Markup[] markups = null;
            boolean hasMarkupsSet = this._viewMarkups.get() != null;
            boolean hasCurrentOrderMarkupsSet = this._viewActiveMarkups.get() != null;
            if (hasMarkupsSet && hasCurrentOrderMarkupsSet) {
                ArrayList<Markup> selectedMarkups = new ArrayList<Markup>();
                for (ActiveMarkup activeMarkup : this._viewActiveMarkups.get().getInnerList()) {
                    Markup currentMarkup = (Markup) this._viewMarkups.get().getDataItemByID(activeMarkup.IDMarkup);
                    if (currentMarkup != null)
                        selectedMarkups.add(currentMarkup);
                }
                if (!selectedMarkups.isEmpty())
                    markups = selectedMarkups.toArray(new Markup[selectedMarkups.size()]);
            } else {
                CxLog.d(20,
                        "Unable to refresh taximeter markups: HasMarkupsSet: {0} HasCurrentOrderMarkupsSet: {1}",
                        Boolean.valueOf(hasMarkupsSet),
                        Boolean.valueOf(hasCurrentOrderMarkupsSet)
                );
            }

            this.CurrentTaximeter.setCurrentMarkups(markups);
        }
    }

    /**
     * Runs on every change of the current order ID. It stops GPS tracking and stops and discards
     * the taximeter, so the next order starts with a new one built from its own tariff.
     */
    private void onOrderChanged() {
        if (GpsService.hasInstance()) {
            GpsService.getInstance().stopTracking();
        }

        if (this.CurrentTaximeter != null) {
            this.CurrentTaximeter.stop();
            this.CurrentTaximeter = null;
        }
    }

    public NamedItem[] getAreaList() {
        return this.CurrentTaximeter != null ? this.CurrentTaximeter.getAreaList() : null;
    }

    /**
     * Returns false without a taximeter, and the area is then not kept anywhere.
     */
    public boolean setCurrentArea(long IDArea) {
        if (this.CurrentTaximeter != null) {
            this.CurrentTaximeter.setCurrArea(IDArea);
            return true;
        }
        return false;
    }

    public Long getCurrentArea() {
        return this.CurrentTaximeter != null ? this.CurrentTaximeter.getCurrentAreaID() : null;
    }

    public boolean hasTaximeterAreas() {
        if (this.CurrentTaximeter != null) {
            NamedItem[] areas = this.CurrentTaximeter.getAreaList();
            return areas != null && areas.length > 0;
        }
        return false;
    }

    /**
     * The placeholders are checked in this order: the taximeter has no areas, no area ID is given,
     * or the ID is not among items_. A matching area without a name is shown by its ID.
     */
    protected String getAreaName(NamedItem[] items_, Long IDArea_) {
        if (!this.hasTaximeterAreas())
            return "<Нет режимов>";
        if (IDArea_ == null)
            return "<Не задано>";
        if (items_ != null)
            for (NamedItem area : items_) {
                if (IDArea_.equals(area.ID)) {
                    return area.Name == null ? "Режим: " + area.ID : area.Name;
                }
            }

        return "<Не найдено>";
    }

    // Starts the taximeter's waiting time according to the terminal's waiting method
    // once the current order is in state 4.
    private void checkStartWaiting(boolean isNotification_) {
        // Acts only while the order is in Waiting. isNotification_ is true only when the call
        // comes from a successful client notification; a state change or a new taximeter passes
        // false. Most methods act only on a taximeter that is neither waiting nor started, and
        // methods 3 and 5 also need the notification.
        boolean orderIsInWaiting = this.getOwner().CurrentOrderState.get() == OrderStates.Waiting;
        if (orderIsInWaiting) {
            int waitingMethod = this.getOwner().Params.get().WaitingMethod;

            boolean taximeterIsInactive = this.hasInactiveNotWaitingTaximeter();
            Date now = InternalClock.now();

            switch (waitingMethod) {
                // Method 1 starts waiting at the delivery time, and method 2 starts it now.
                case 1:
                    if (taximeterIsInactive) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По времени подачи", "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaiting(this.getOwner().CurrentOrderDeliveryTime.get());
                    }
                    break;
                case 2:
                    if (taximeterIsInactive) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По состоянию", "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaiting(now);
                    }
                    break;
                case 3:
                    // The log line for method 3 is written on every check, even when waiting is
                    // not started.
                    CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По оповещению", "Успешное оповещение клиента");
                    if (taximeterIsInactive && isNotification_)
                        this.setStartWaiting(now);
                    break;

                // Methods 4 and 5 start at the delivery time when it is now or later, and at now
                // otherwise.
                case 4:
                    if (taximeterIsInactive) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По состоянию, но не раньше времени подачи", "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaitAfterTime(now);
                    }
                    break;

                case 5:
                    if (taximeterIsInactive && isNotification_) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По оповещению, но не раньше времени подачи", isNotification_ ? "Успешное оповещение клиента" : "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaitAfterTime(now);
                    }
                    break;

                // Method 6 starts at now, or at the delivery time when that is earlier.
                case 6:
                    if (taximeterIsInactive) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По состоянию, но не позже времени подачи", "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaitBeforeTime(now);
                    }
                    break;
                case 7:
                    // Unlike the other methods, a notification is enough for a taximeter that
                    // is already waiting or started. A state change without notification passes
                    // null, which falls back to the delivery time.
                    if (taximeterIsInactive || isNotification_ && this.hasTaximeter()) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По оповещению, но не позже времени подачи", isNotification_ ? "Успешное оповещение клиента" : "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaitBeforeTime(isNotification_ ? now : null);
                    }
                    break;
            }
        }
    }

    /**
     * The time is passed as given, so method 1 without a delivery time hands null to the
     * taximeter. Callers ensure a taximeter exists before calling.
     */
    private void setStartWaiting(Date time_) {
        this.CurrentTaximeter.setStartWaitingTime(time_);
        this.CurrentTaximeter.startWaiting();
    }

    // Uses the given time unless the delivery time is earlier; without a given time the delivery time is used.
    private void setStartWaitBeforeTime(Date defaultTime_) {
        Date deliveryTime = this.getOwner().CurrentOrderDeliveryTime.get();
        boolean timeDefined = defaultTime_ != null;
        boolean timeSpecified = deliveryTime != null;
        // With now at 10:00: a delivery time of 10:05 gives 10:00; a delivery time of 09:55 gives
        // 09:55; no delivery time gives 10:00. A null given time with a delivery time starts at
        // the delivery time, and with no delivery time it starts nothing.
        boolean allow = !timeSpecified || (timeDefined && deliveryTime.after(defaultTime_));
        if (timeDefined) {
            this.CurrentTaximeter.setStartWaitingTime(allow ? defaultTime_ : deliveryTime);
            this.CurrentTaximeter.startWaiting();
        } else if (timeSpecified) {
            this.CurrentTaximeter.setStartWaitingTime(deliveryTime);
            this.CurrentTaximeter.startWaiting();
        }
    }

    /**
     * True only for a taximeter that exists but is neither waiting nor started. This is the
     * condition most waiting methods need before they set a start time.
     */
    private boolean hasInactiveNotWaitingTaximeter() {
        return this.CurrentTaximeter != null && !this.CurrentTaximeter.isWaiting() && !this.CurrentTaximeter.isStarted();
    }

    // Uses the delivery time unless it is missing or earlier than the given time.
    private void setStartWaitAfterTime(Date defaultTime_) {
        Date deliveryTime = this.getOwner().CurrentOrderDeliveryTime.get();
        // With now at 10:00, a delivery time of 10:05 gives 10:05, and a delivery time of 09:55 or
        // none gives 10:00. defaultTime_ must not be null when a delivery time exists, because
        // before() is called with it.
        boolean desired = deliveryTime != null && !deliveryTime.before(defaultTime_);
        this.CurrentTaximeter.setStartWaitingTime(desired ? deliveryTime : defaultTime_);
        this.CurrentTaximeter.startWaiting();
    }

    /**
     * The cost can be changed only for a current order in state Fixed. The call is wrapped in
     * RemoteCallEx with a caption for its messages. onSuccess_ runs first, and only a true result
     * lets the base onSuccessTyped run.
     */
    private void startSetOrderCost(final UUID clientCallID_, Double newCost_, final Func0<Boolean> onSuccess_) {
        final Long IDCurrentOrder = this.getOwner().IDCurrentOrder.get();
        Integer currentOrderState = this.getOwner().CurrentOrderState.get();
        if (IDCurrentOrder == null)
            this.callFailed(clientCallID_, "Отсутствует текущий заказ", false);
        else if (currentOrderState.intValue() != OrderStates.Fixed) {
            this.callFailed(
                    clientCallID_, "Невозможно изменить стоимость заказа в состоянии: " + OrderStates.getStateCaption(currentOrderState), false);
        } else
            this.getRemoteCallController().startRemoteCall(
                    new RemoteCallEx<RequestResult>(
                            "Taxi.SetOrderCost",
                            clientCallID_,
                            "изменение стоимости заказа",
                            this.getOwner().IDCurrentCar.get(),
                            IDCurrentOrder,
                            newCost_) {
                        @Override
                        public RequestResult readTypedResult(DataReaderLevel level_) throws IOException {
                            return new RequestResult(level_);
                        }

                        @Override
                        protected void onSuccessTyped(RequestResult result_, boolean doneOnline_) {
                            if (onSuccess_.perform())
                                super.onSuccessTyped(result_, doneOnline_);
                        }
                    });
    }

    /**
     * Passes the server-computed cost, which may be null, to onSuccess_. Without onError_, an
     * error fails the request here, with a generic connection or internal error text when the
     * server gave no message.
     */
    protected void startGetOrderCost(final UUID id_, final Long idOrder, final Action2<UUID, Double> onSuccess_, final Action2<String, Boolean> onError_) {
        getRemoteCallController().startRemoteCall(new TypedRemoteCall<NDoubleRequestResult>("Taxi.GetOrderCost", new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder)) {
            @Override
            protected void onSuccessTyped(NDoubleRequestResult result_, boolean doneOnline_) {
                onSuccess_.perform(id_, result_.getValue());
            }

            @Override
            public NDoubleRequestResult readTypedResult(DataReaderLevel level_) throws IOException {
                return new NDoubleRequestResult(level_);
            }

            @Override
            protected void onError(String errorMessage, boolean isConnectionError_) {
                if (onError_ != null) {
                    onError_.perform(errorMessage, isConnectionError_);
                } else {
                    OrdersModule.this.callFailed(id_, "Не удалось рассчитать стоимость заказа: " + (errorMessage != null ? errorMessage : (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка")), isConnectionError_);
                }
            }
        });
    }

    /**
     * Clears the closing mark only while it still names this order, so the error of an older call
     * cannot clear the mark of a later close.
     */
    private void resetIDClosingOrRefusingOrder(Long idOrder) {
        if (idOrder.equals(_idClosingOrRefusingOrder)) {
            _idClosingOrRefusingOrder = null;
        }
    }

    /**
     * Returns 0 when the GPS service or its provider is missing, or when no distance has been
     * tracked.
     */
    private double getDistance() {
        GpsService gps = GpsService.tryGetInstance();
        Double distance = null;
        if (gps != null && gps.hasGpsProvider()) {
            distance = gps.TrackedDistance.get();
        }
        return distance != null ? distance : 0;
    }

    @Override
    public boolean shouldWriteToCache() {
        // There is something to keep when the cache holds orders, or when a taximeter runs for an
        // order known by ID or UUID.
        return (_ordersCache != null && !_ordersCache.isEmpty()) || (CurrentTaximeter != null && (getOwner().IDCurrentOrder.isNotNull() || getOwner().CurrentOrderUUID.isNotNull()));
    }

    /**
     * Layout: format version 1, a nested level with the offline orders, the subclass's taximeter
     * data version, and a nested level with the taximeter. read must consume the same fields in
     * the same order.
     */
    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        final int CURRENT_VERSION = 1;
        level_.putInt(CURRENT_VERSION);
        DataWriterLevel levelOfflineData = level_.getWriter().get();
        writeOfflineData(levelOfflineData);
        levelOfflineData.release();

        // The taximeter section carries its own version, so read can skip taximeter data written
        // in another format while still consuming the stream.
        level_.putInt(getTaximeterOfflineDataVersion());

        DataWriterLevel levelTaximeter = level_.getWriter().get();
        writeTaximeter(levelTaximeter);
        levelTaximeter.release();
        return true;
    }

    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        // Format version written by write(); not checked
        level_.readInt();
        // Cached offline orders are skipped on load
        DataReaderLevel levelOfflineData = level_.getReader().get();
        if (levelOfflineData != null) {
            levelOfflineData.release();
        }
        // A version mismatch is logged and the taximeter level only released. The false result
        // tells the caller that the data could not be used.
        int version = level_.readInt();
        boolean isValidVersion = version == getTaximeterOfflineDataVersion();
        DataReaderLevel taximeter = level_.getReader().get();
        if (!isValidVersion) {
            CxLog.w("Unable to load ServiceContent data: Unknown version: {0}, current version: {1}", version, getTaximeterOfflineDataVersion());
        } else if (taximeter != null) {
            readTaximeter(taximeter);
        }
        if (taximeter != null) {
            taximeter.release();
        }
        return isValidVersion;
    }

    /**
     * Takes the lock on this, like every other access to the cache. Nothing is written when the
     * cache is empty; otherwise the cached orders are tagged with the current car and driver.
     */
    public void writeOfflineData(DataWriterLevel offlineDataLevel_) throws IOException {
        CxLog.w("OrdersModule.writeOfflineData");
        synchronized (this) {
            CxLog.w("OrdersModule.writeOfflineData(Inside lock)");
            if (_ordersCache != null && !_ordersCache.isEmpty()) {
                Order[] orders = _ordersCache.toArray(new Order[_ordersCache.size()]);
                AfterLogonRequestData.OfflineData offlineData = new AfterLogonRequestData.OfflineData(orders);
                offlineData.IDCar = getOwner().IDCurrentCar.get();
                offlineData.IDDriver = getOwner().getIDDriver();
                offlineData.write(offlineDataLevel_);
            }
        }
    }

    /**
     * The order ID, UUID and state are written only when the order is known by ID or UUID,
     * followed by the taximeter's own data when one exists. readTaximeter reads these three values
     * in the same order. At most once every 40 s it also logs the running fare and distance.
     */
    private void writeTaximeter(DataWriterLevel levelTaximeter_) throws IOException {
        Long idCurrentOrder = getOwner().IDCurrentOrder.get();
        UUID uuidCurrentOrder = getOwner().CurrentOrderUUID.get();
        Integer orderState = getOwner().CurrentOrderState.get();

        if (idCurrentOrder != null || uuidCurrentOrder != null) {
            levelTaximeter_.putNLong(idCurrentOrder);
            levelTaximeter_.putUUID(uuidCurrentOrder);
            levelTaximeter_.putNInt(orderState);
            if (CurrentTaximeter != null) {
                CurrentTaximeter.write(levelTaximeter_);
                Date now = new Date();
                if (_lastTaximeterStateOutput == null || now.getTime() - _lastTaximeterStateOutput.getTime() >= 40000) {
                    _lastTaximeterStateOutput = now;
                    CxLog.w("TAXIMETR: Текущее состояние\n" + getTaximeterDetailCost() + getTotalDistanceStr(getDistance()));
                }
            }
        }
    }

    /**
     * The saved taximeter is restored only when the after-logon info names the same order, by ID
     * or by UUID. The order ID, UUID and state are then taken over, and the tariff is recovered
     * from the taximeter itself. A saved order the server no longer reports is only logged.
     */
    private void readTaximeter(DataReaderLevel levelTaximeter_) throws IOException {
        Long savedIDCurrentOrder = levelTaximeter_.readNLong();
        UUID savedUUIDCurrentOrder = levelTaximeter_.readUUID();
        Integer savedOrderState = levelTaximeter_.readNInt();
        CxLog.w("OrdersModule.read: Order(ID: {0} UUID: {1})", savedIDCurrentOrder, savedUUIDCurrentOrder);
        Long currentServerIDOrder = getOwner().getAfterLogonInfo().CurrentOrder;
        UUID currentServerUUIDOrder = getOwner().getAfterLogonInfo().CurrentOrderUUID;
        boolean isCurrentOrder = (currentServerIDOrder != null && currentServerIDOrder.equals(savedIDCurrentOrder))
                || (currentServerUUIDOrder != null && currentServerUUIDOrder.equals(savedUUIDCurrentOrder));
        if (isCurrentOrder) {
            CxLog.w("OrdersModule.read: Order(ID: {0} UUID: {1}) This order is still active, loading Taximeter", savedIDCurrentOrder, savedUUIDCurrentOrder);
            final ITaximeter taximeter = createTaximeter(levelTaximeter_);
            // The owner action sets the fields in one step and returns false.
            getOwner().processAndRefresh(new Func2<ITaximeter, Integer, Boolean>() {
                @Override
                public Boolean perform(ITaximeter taximeter_, Integer orderState_) {
                    getOwner().IDCurrentOrder.set(getOwner().getAfterLogonInfo().CurrentOrder);
                    getOwner().CurrentOrderUUID.set(getOwner().getAfterLogonInfo().CurrentOrderUUID);
                    getOwner().CurrentOrderState.set(orderState_);
                    CurrentTaximeter = taximeter_;
                    setCurrentOrderTaxTariff(getTaximeterTariff(taximeter_));
                    return false;
                }
            }, taximeter, savedOrderState);
        } else {
            if (savedIDCurrentOrder != null || savedUUIDCurrentOrder != null) {
                CxLog.w("OrdersModule.read: Order(ID: {0} UUID: {1}) This order is not active already", savedIDCurrentOrder, savedUUIDCurrentOrder);
            }
        }
    }

    /**
     * Offline actions are allowed when a taximeter runs, or when one could be created, meaning a
     * real order tariff is stored and the GPS service exists.
     */
    private boolean canWorkWithTaximeter() {
        return hasTaximeter() || (getCurrentOrderTaxTariff() != null && GpsService.hasInstance());
    }

    /**
     * Under the lock, adds the markup to the cached order, which returns the ID used for the local
     * ActiveMarkup. The markup is then shown in the active markups view, and the taximeter is
     * updated before the view's listeners are told. This throws when no current order or active
     * markups view is loaded.
     */
    private void addOrderMarkupInCache(long idMarkup_) {
        CxLog.w("OrdersModule.addOrderMarkupInCache: " + idMarkup_);
        synchronized (this) {
            CxLog.w("OrdersModule.addOrderMarkupInCache(Inside lock): " + idMarkup_);
            TOrder lastCacheOrderOperation = checkAndGetOrderFromCache();
            checkCurrentOrderMarkupsSet("Unable to add markup");
            ActiveMarkup markup = new ActiveMarkup();
            markup.ID = lastCacheOrderOperation.addCachedMarkup(idMarkup_);
            markup.IDOrder = lastCacheOrderOperation.ID;
            markup.IDMarkup = idMarkup_;
            markup.AddedByTerminal = true;
            markup.CanDelete = true;
            markup.ViewOnTerminal = true;
            _viewActiveMarkups.get().getInnerList().add(markup);
            refreshTaximeterMarkups();
            _viewActiveMarkups.get().performOnChanged();
        }
    }

    /**
     * Under the lock, removes the entry from the cached order and from the active markups view by
     * its ActiveMarkup ID, updates the taximeter, and then tells the view's listeners.
     */
    private void removeOrderMarkupInCache(final long idActiveMarkup_) {
        CxLog.w("OrdersModule.removeOrderMarkupInCache: " + idActiveMarkup_);
        synchronized (this) {
            CxLog.w("OrdersModule.removeOrderMarkupInCache(Inside lock): " + idActiveMarkup_);
            TOrder lastCacheOrderOperation = checkAndGetOrderFromCache();
            checkCurrentOrderMarkupsSet("Unable to remove markup");
            lastCacheOrderOperation.removeMarkup(idActiveMarkup_);
            CxCollections.remove(_viewActiveMarkups.get().getInnerList(), new ItemSelector<ActiveMarkup>() {
                @Override
                public boolean allow(ActiveMarkup item_) {
                    return item_.ID == idActiveMarkup_;
                }
            });
            refreshTaximeterMarkups();
            _viewActiveMarkups.get().performOnChanged();
        }
    }

    /**
     * Returns false while a reconnect call is active, so callers can ask the driver to retry.
     * Canceled is refused with an exception; the callers shown never pass it. Paid or Unpaid
     * empties the current order view and clears the offline markups and discount views, and
     * checkCurrentOrder(true) then resets the order info and car state.
     */
    protected boolean setOrderStateInCache(int state_) {
        CxLog.w("OrdersModule.setOrderState: " + state_);
        synchronized (this) {
            if (getOwner().isReconnectRemoteCallActive()) {
                return false;
            }
            CxLog.w("OrdersModule.setOrderState(Inside lock): " + state_);
            if (state_ == OrderStates.Canceled) {
                throw new CxInvalidOperationException("Unable to set order state to Canceled in cahce");
            }
            TOrder lastCacheOrderOperation = checkAndGetOrderFromCache();
            lastCacheOrderOperation.setState(state_);
            if (state_ == OrderStates.Paid || state_ == OrderStates.Unpaid) {
                _viewCurrentOrder.get().getInnerList().clear();
                _viewActiveMarkups.setOfflineInstance(null);
                _viewDiscountCard.setOfflineInstance(null);
            }
            checkCurrentOrder(true);
            return true;
        }
    }

    /**
     * Creates the roadside order locally under the lock: the subclass builds it, it replaces the
     * content of the current order view, and it is appended to the cache. Outside the lock the
     * order-bound views switch to offline instances, the temporary order data is applied, and
     * saving is hurried. A missing car or current order view throws.
     */
    private TOrder newRoadSideOrderInCache(UUID uuid_, Long idArea) {
        CxLog.w("OrdersModule.newRoadSideOrderInCache: " + uuid_);
        TOrder result;
        synchronized (this) {
            CxLog.w("OrdersModule.newRoadSideOrderInCache(Inside lock): " + uuid_);
            Long idCar = getOwner().IDCurrentCar.get();
            if (idCar == null) {
                throw new CxInvalidOperationException("Unable to create roadside order in cache (IDCar is null)");
            }
            checkCurrentOrderSet("Unable to create roadside order in cache");
            result = createRoadsideOrder(uuid_, idCar);
            _viewCurrentOrder.get().getInnerList().clear();
            _viewCurrentOrder.get().getInnerList().add(result);
            checkOrderCache();
            _ordersCache.add(result);
        }

        _viewDiscountCard.setOfflineInstance(null);
        _viewActiveMarkups.setOfflineInstance((ActiveMarkupsSet)getOwner().getProxyRepository().getExistingOrCreateProxy(
                "Taxi.ActiveMarkup",
                "Taxi.Markups.Active",
                new ParameterValuesParcelable(
                        new ParamValue("inIDOrder", result.ID)
                )));

        getOwner().processWithSingleRefresh(_actionSetTmpOrderDataAfterAddNewOrder, result.ID, uuid_, idArea);
        checkCurrentOrder(true);
        getOwner().speedUpSaveData();
        return result;
    }

    /**
     * Returns the cache entry that offline edits go to: the last cached order if it is the current
     * one, otherwise the current order, which is then appended to the cache. Callers must hold the
     * lock on this.
     */
    private TOrder checkAndGetOrderFromCache() {
        checkOrderCache();
        TOrder lastCacheOrderOperation = getLastCacheOrder();
        checkCurrentOrderSet("Unable to set order state in cache");
        TOrder currentOrder = getCurrentOrder("Unable to set order state in cache");
        if (lastCacheOrderOperation == null || currentOrder.ID != lastCacheOrderOperation.ID) {
            _ordersCache.add(currentOrder);
            lastCacheOrderOperation = currentOrder;
        }
        return lastCacheOrderOperation;
    }

    /**
     * Throws instead of returning null. It also expects the view to be loaded, which callers check
     * first with checkCurrentOrderSet.
     */
    private TOrder getCurrentOrder(String message_) {
        TOrder currentOrder = _viewCurrentOrder.get().firstOrNull();
        if (currentOrder == null) {
            throw new CxInvalidOperationException(message_ + " (current order is null)");
        }
        return currentOrder;
    }

    /**
     * The newest cache entry, or null when the cache is empty.
     */
    private TOrder getLastCacheOrder() {
        int orderCacheSize = _ordersCache.size();
        return orderCacheSize > 0 ? _ordersCache.get(orderCacheSize - 1) : null;
    }

    private void checkCurrentOrderSet(String message_) {
        if (_viewCurrentOrder.get() == null) {
            throw new CxInvalidOperationException(message_ + " (Current order set is null)");
        }
    }

    private void checkCurrentOrderMarkupsSet(String message_) {
        if (_viewActiveMarkups.get() == null) {
            throw new CxInvalidOperationException(message_ + " (Active markups is null)");
        }
    }

    private void checkOrderCache() {
        if (_ordersCache == null) {
            _ordersCache = new ArrayList<TOrder>();
        }
    }

    /**
     * Static and public; failures are reported through self_. At the first failing check it fails
     * the request and returns false: no current order, a different order, no state, or a state
     * other than Assigned.
     */
    public static boolean checkCanAcceptRefuseAssignedOrder(ServiceModuleBase self_, UUID id_, Long idOrder, Long idCurrentOrder, Integer currentOrderState, String action_) {
        if (idCurrentOrder == null) {
            self_.callFailed(id_, "Не удалось " + action_ + ": Отсутствует текущий заказ", false);
            return false;
        } else if (!CxComparer.isEqualGeneric(idOrder, idCurrentOrder)) {
            self_.callFailed(id_, "Не удалось " + action_ + ": Текущий заказ изменился", false);
            return false;
        } else if (currentOrderState == null) {
            self_.callFailed(id_, "Не удалось " + action_ + ": Отсутствует статус текущего заказа", false);
            return false;
        } else if (currentOrderState != OrderStates.Assigned) {
            String message = "Невозможно " + action_ + " в состоянии " + OrderStates.getStateCaption(currentOrderState);
            self_.callFailed(id_, message, false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Allowed when there is no current order, or when the requested order is already current with
     * no state or with Unknown. A current MovingTo order reports that it was already accepted, and
     * other states give a message that names the state.
     */
    public boolean checkCanGetOrderFromDistribution(UUID id_, Long idOrder) {
        Long idCurrentOrder = getOwner().IDCurrentOrder.get();
        if (idCurrentOrder != null) {
            if (!idCurrentOrder.equals(idOrder)) {
                callFailed(id_, "Не удалось принять заказ: Уже есть активный заказ", false);
                return false;
            } else {
                Integer currentOrderState = getOwner().CurrentOrderState.get();
                if (currentOrderState != null && currentOrderState != OrderStates.Unknown) {
                    if (currentOrderState == OrderStates.MovingTo) {
                        callFailed(id_, "Не удалось принять заказ: Заказ уже был принят", false);
                    } else {
                        String message = "Невозможно принять заказ в состоянии " + OrderStates.getStateCaption(currentOrderState);
                        callFailed(id_, message, false);
                    }
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Needs the car Online, no current order, and a loaded roadside tariff. Each failure is
     * reported through callFailed before false is returned.
     */
    public boolean checkCanCreateNewOrder(UUID id_)
    {
        boolean canCreate = false;
        Integer state = getOwner().CurrentState.get();
        if (state != CarStates.Online)
        {
            callFailed(id_, "Невозможно создать заказ, находясь в состоянии: " + CarStates.getStateCaption(state), false);
        }
        else if (getOwner().IDCurrentOrder.isNotNull())
		{
			callFailed(id_, "Не удалось создать заказ: Уже есть активный заказ", false);
		}
        else if (!hasRoadsideOrderTariff())
		{
			callFailed(id_, "Не удалось создать заказ: Отсутствует тариф для заказов \"с бордюра\"", false);
		}
        else
        {
            canCreate = true;
        }
        return canCreate;
    }

    /**
     * The proxy type of all three order views; overriding it changes them together.
     */
    protected String getOrderProxyType()
    {
        return "Taxi.Order";
    }

    //region Taximeter methods
    protected void fixOrderWithTaximeter(UUID callID_, final Long idOrder)
    {
        // Stops the taximeter as Paid and succeeds at once. No server call is made, and the order
        // state property is left as it is.
        stopTaximeter(true);
        callSuccess(callID_);

        getOwner().refreshUI();
    }

    protected void fixOrderWithoutTaximeter(final UUID callID_, final Long idOrder_)
    {
        // Takes the server's cost and marks the order Fixed locally. Errors use the default
        // handling of startGetOrderCost, because onError_ is null.
        startGetOrderCost(callID_, idOrder_, new Action2<UUID, Double>()
        {
            @Override
            public void perform(UUID id_, Double calcCost_)
            {
                getOwner().CurrentOrderCost.set(calcCost_);
                setCurrentOrderState(OrderStates.Fixed);
                callSuccess(id_);
            }
        }, null);
    }
    //endregion

    //region Views
    protected void createViews()
    {
		// Builds every data view with its parameters and callbacks, without loading any of them.
		// Each getParameters reads the car or order ID from the owner when it is called.
		_viewCurrentOrder = new GenericDataProxyWrapper<TOrder>(getOrderProxyType(), "Taxi.OrderByCar", true, getOwner().getProxyRepository()) {
			protected ParamValue[] getParameters()
			{
				return new ParamValue[] {
						new ParamValue("inIDCar", getOwner().IDCurrentCar.get()) };
			}

			// Applies the loaded order, or resets everything when there is none, and rechecks
			// readiness before delta updates are handled.
			protected void beforeSubscribeOnDelta()
			{
				checkCurrentOrder(true);
				checkModuleReady();                
			}

			public void onError(boolean isConnectionError_, String message_)
			{
				super.onError(isConnectionError_, message_);
                if (isConnectionError_)
                    checkModuleReady();
                else
                    setModuleFailure("Не удалось загрузить информацию о текущих заказах:\n" + message_);
			}

			public void onDeltaUpdate(DataProxy owner_, DataItem item_)
			{
				super.onDeltaUpdate(owner_, item_);
				checkCurrentOrder(true);
			}

			public void onDeltaInsert(DataProxy owner_, DataItem item_)
			{
				super.onDeltaInsert(owner_, item_);
				checkCurrentOrder(true);
			}

			// Removing the order that is being closed or refused clears the mark without an alert.
			// Any other removal tells the driver the order was closed.
			public void onDeltaDelete(DataProxy owner_, DataItem item_)
			{
				super.onDeltaDelete(owner_, item_);                

				checkCurrentOrder(true);

				if (item_ != null)
				{
					if (_idClosingOrRefusingOrder != null && _idClosingOrRefusingOrder.equals(item_.ID))
					{
						_idClosingOrRefusingOrder = null;
					}
					else
					{
						Notifications.onOrderClosed();
					}
				}
			}
		};

		_viewReservedOrders = new GenericDataProxyWrapper<TOrder>(getOrderProxyType(), "Taxi.OrdersReserved", true, getOwner().getProxyRepository())
		{
			private static final int MIN_NOTIFICATION_INTERVAL = 3000;

			// Time of the last alert from this view, in milliseconds; null before the first one.
			private Long _lastNotification;

			protected ParamValue[] getParameters()
			{
				return new ParamValue[] {
						new ParamValue("inIDCar", getOwner().IDCurrentCar.get()) };
			}

			// Fills both ID lists from the loaded orders: planned means a non-previous order for
			// this car, previous means a previous order with no car. Later alerts fire only for
			// orders that are not already in a list.
			protected void beforeSubscribeOnDelta()
			{
				_plannedOrdersId = new ArrayList<Long>();
				_previousOrdersId = new ArrayList<Long>();
				Long idCurrentCar = getOwner().IDCurrentCar.get();
				for (TOrder order: _viewReservedOrders.get().getInnerList())
				{
					if (!order.IsPrevious && CxComparer.isEqual(order.IDCar, idCurrentCar))
					{
						_plannedOrdersId.add(order.ID);
					}

					if (order.IsPrevious && order.IDCar == null)
					{
						_previousOrdersId.add(order.ID);
					}
				}
			}

			public void onDeltaUpdate(DataProxy owner_, DataItem item_)
			{
				super.onDeltaUpdate(owner_, item_);
				checkNotification(item_);
			}

			public void onDeltaInsert(DataProxy owner_, DataItem item_)
			{
				super.onDeltaInsert(owner_, item_);
				checkNotification(item_);
			}

			public void onDeltaDelete(DataProxy owner_, DataItem item_)
			{
				super.onDeltaDelete(owner_, item_);

				_plannedOrdersId.remove(item_.ID);
				_previousOrdersId.remove(item_.ID);
			}

			// A carless previous order counts as new for reserve once, and its alert also needs
			// CanReserveOrder and 3 s since the last alert. A non-previous order for this car
			// gives the 'planned' alert once. An order that leaves either group is dropped from
			// its list, so a later return alerts again.
			private void checkNotification(DataItem item_)
			{
				TOrder order = (TOrder)item_;

				if (order.IDCar == null && order.IsPrevious)
				{
					if (!_previousOrdersId.contains(order.ID))
					{
						_previousOrdersId.add(order.ID);

						if (getOwner().getTerminalParams().CanReserveOrder && checkLastNotificationTime())
						{
							Notifications.onNewOrderForReserve();
						}
					}
				}
				else
				{
					_previousOrdersId.remove(order.ID);
				}

				if (CxComparer.isEqual(order.IDCar, getOwner().IDCurrentCar.get()) && !order.IsPrevious)
				{
					if (!_plannedOrdersId.contains(order.ID))
					{
						_plannedOrdersId.add(order.ID);
						Notifications.onOrderPlanned();
					}
				}
				else
				{
					_plannedOrdersId.remove(order.ID);
				}
			}

			// The 3000 ms window is inclusive: alerts at 0 and 3000 ms give one alert, at 0 and
			// 3001 ms give two. A muted call does not move the window.
			private boolean checkLastNotificationTime()
			{
				long now = InternalClock.now().getTime();
				boolean allowed;
				if (_lastNotification != null && now - _lastNotification <= MIN_NOTIFICATION_INTERVAL)
				{
					allowed = false;
				}
				else
				{
					_lastNotification = now;
					allowed = true;
				}

				return allowed;
			}
		};

		// Every insert into the distribution view alerts about a new order, subject to the same 3
		// s throttle as the reserved orders view.
		_viewActiveOrders = new GenericDataProxyWrapper<TOrder>(getOrderProxyType(), "Taxi.OrdersDistibution", true, getOwner().getProxyRepository()) {
			private static final int MIN_NOTIFICATION_INTERVAL = 3000;

			private Long _lastNotification;

			protected ParamValue[] getParameters() {
				return new ParamValue[]{
						new ParamValue("inIDCar", getOwner().IDCurrentCar.get()) };
			}
			
			public void onDeltaInsert(DataProxy owner_, DataItem item_)
			{
				super.onDeltaInsert(owner_, item_);

				if (checkLastNotificationTime())
				{
					Notifications.onOrderNew();
				}
			}

			private boolean checkLastNotificationTime()
			{
				long now = InternalClock.now().getTime();
				boolean allowed;
				if (_lastNotification != null && now - _lastNotification <= MIN_NOTIFICATION_INTERVAL)
				{
					allowed = false;
				}
				else
				{
					_lastNotification = now;
					allowed = true;
				}

				return allowed;
			}
		};


        // usePublicOrderMarkupsView() supplies the third constructor argument, where the other
        // views pass a fixed flag. Every load and delta pushes the markup list to the taximeter.
        _viewActiveMarkups = new GenericDataProxyWrapper<ActiveMarkup>("Taxi.ActiveMarkup", "Taxi.Markups.Active", usePublicOrderMarkupsView(), getOwner().getProxyRepository())
        {
            protected ParamValue[] getParameters()
            {
                return new ParamValue[] {
                        new ParamValue("inIDOrder", getOwner().IDCurrentOrder.get()) };
            }

            public void onSuccess(GenericDataProxy<ActiveMarkup> result_)
            {
                super.onSuccess(result_);
                checkModuleReady();
            }

            @Override
            public void onError(boolean isConnectionError_, String message_)
            {
                super.onError(isConnectionError_, message_);
                if (isConnectionError_)
                    checkModuleReady();
                else
                    setModuleFailure("Не удалось загрузить информацию о наценках текущего заказа:\n" + message_);
            }

            @Override
            protected void beforeSubscribeOnDelta()
            {
                refreshTaximeterMarkups();
            }

            @Override
            public void onDeltaUpdate(DataProxy owner_, DataItem item_)
            {
                super.onDeltaUpdate(owner_, item_);
                refreshTaximeterMarkups();
            }

            @Override
            public void onDeltaInsert(DataProxy owner_, DataItem item_)
            {
                super.onDeltaInsert(owner_, item_);
                refreshTaximeterMarkups();
            }

            @Override
            public void onDeltaDelete(DataProxy owner_, DataItem item_)
            {
                super.onDeltaDelete(owner_, item_);
                refreshTaximeterMarkups();
            }
        };

        // Loaded only when addresses are not static. Each delta rebuilds the addresses and may
        // alert the driver if isActualOrderModification(true) allows.
        _viewDestinations = new GenericDataProxyWrapper<OrderAddress>("Taxi.OrderAddress", "Taxi.Destinations.Active", true, getOwner().getProxyRepository()) {
            protected ParamValue[] getParameters() {
                return new ParamValue[] {
                        new ParamValue("inIDOrder", getOwner().IDCurrentOrder.get()) };
            }

            public void onSuccess(GenericDataProxy<OrderAddress> result_)
            {
                super.onSuccess(result_);
                checkModuleReady();
            }

            public void onError(boolean isConnectionError_, String message_)
            {
                super.onError(isConnectionError_, message_);
                if (isConnectionError_)
                    checkModuleReady();
                else
                    setModuleFailure("Не удалось загрузить информацию о пунктах назначения");
            }

            @Override
            protected void beforeSubscribeOnDelta()
            {
                refreshAddressesInfo(null);
            }

            public void onDeltaUpdate(DataProxy owner_, DataItem item_)
            {
                super.onDeltaUpdate(owner_, item_);
                refreshAddressesInfo(null);
                checkNotification();
            }

            public void onDeltaInsert(DataProxy owner_, DataItem item_)
            {
                super.onDeltaInsert(owner_, item_);
                refreshAddressesInfo(null);
                checkNotification();
            }

            public void onDeltaDelete(DataProxy owner_, DataItem item_)
            {
                super.onDeltaDelete(owner_, item_);
                refreshAddressesInfo(null);
                checkNotification();
            }

            private void checkNotification()
            {
                if (isActualOrderModification(true))
                    Notifications.onChangedDestination();
            }
        };

        // Loaded by CurrentOrderIDDiscountCard, so setIDDiscountCard must run before startLoad.
        _viewDiscountCard = new GenericDataProxyWrapper<DiscountCard>("Taxi.DiscountCard", "Taxi.Terminal.DiscountCard", false, getOwner().getProxyRepository())
        {
            protected ParamValue[] getParameters()
            {
                return new ParamValue[] {
                        new ParamValue("inID", getOwner().CurrentOrderIDDiscountCard.get()) };
            }

            public void onSuccess(GenericDataProxy<DiscountCard> result_)
            {
                super.onSuccess(result_);
                checkModuleReady();
            }

            public void onError(boolean isConnectionError_, String message_)
            {
                super.onError(isConnectionError_, message_);
                if (isConnectionError_)
                    checkModuleReady();
                else
                    setModuleFailure("Не удалось загрузить информацию о дисконте текущего заказа:\n" + message_);
            }

            @Override
            protected void beforeSubscribeOnDelta()
            {
                refreshCurrentOrderDiscountCard();
            }

            public void onDeltaUpdate(DataProxy owner_, DataItem item_)
            {
                super.onDeltaUpdate(owner_, item_);
                refreshCurrentOrderDiscountCard();
            }

            public void onDeltaInsert(DataProxy owner_, DataItem item_)
            {
                super.onDeltaInsert(owner_, item_);
                refreshCurrentOrderDiscountCard();
            }

            public void onDeltaDelete(DataProxy owner_, DataItem item_)
            {
                super.onDeltaDelete(owner_, item_);
                refreshCurrentOrderDiscountCard();
            }
        };
        
        // A catalogue without parameters. Its beforeSubscribeOnDelta also rechecks readiness,
        // since a car on Order waits for it. Unlike the other views it has no onSuccess override.
        _viewMarkups = new GenericDataProxyWrapper<Markup>("Taxi.Markup", "Taxi.Markups", true, getOwner().getProxyRepository())
        {
            protected ParamValue[] getParameters()
            {
                return null;
            }

            @Override
            public void onError(boolean isConnectionError_, String message_)
            {
                super.onError(isConnectionError_, message_);
                if (isConnectionError_)
                    checkModuleReady();
                else
                    setModuleFailure("Не удалось загрузить информацию о наценках");
            }

            @Override
            protected void beforeSubscribeOnDelta()
            {
                refreshTaximeterMarkups();
				checkModuleReady();
            }

            @Override
            public void onDeltaUpdate(DataProxy owner_, DataItem item_)
            {
                super.onDeltaUpdate(owner_, item_);
                refreshTaximeterMarkups();
            }

            @Override
            public void onDeltaInsert(DataProxy owner_, DataItem item_)
            {
                super.onDeltaInsert(owner_, item_);
                refreshTaximeterMarkups();
            }

            @Override
            public void onDeltaDelete(DataProxy owner_, DataItem item_)
            {
                super.onDeltaDelete(owner_, item_);
                refreshTaximeterMarkups();
            }
        };
    }
    //endregion
    
    protected boolean usePublicOrderMarkupsView()
    {
        // The default value passed as the third constructor argument of the active markups view.
        return false;
    }

    //region Abstract methods, must be implemented in model
    protected abstract TOrder createRoadsideOrder(UUID uuid_, final Long idCar_);
    /**
     * Supplies the object into which the Taxi.SetMovingTo reply is read.
     */
    protected abstract TAcceptedOrderInfo createAcceptedOrderInfo();
    /**
     * True when the addresses come from Taxi.GetAddressesInfo; false when they are built from the
     * destinations view.
     */
    protected abstract boolean useStaticAddressesInfo();

    protected abstract NamedItem[] getRoadsideTariffAreaList();

    /**
     * Builds a taximeter from the data that writeTaximeter stored, read after the order ID, UUID
     * and state.
     */
    protected abstract ITaximeter createTaximeter(DataReaderLevel readerLevel_) throws IOException;
    protected abstract ITaximeter createTaximeter(ITaxTariff taxTariff_);
    /**
     * Version written before the taximeter section; read refuses taximeter data with any other
     * value.
     */
    protected abstract int getTaximeterOfflineDataVersion();
    protected abstract ITaxTariff createTaxTariff();
    /**
     * Must return the same instance on every call, because it is compared by identity to tell
     * 'loaded, no tariff' from a real tariff.
     */
    protected abstract ITaxTariff getTaxTariffEmptyInstance();
    /**
     * Recovers the tariff of a restored taximeter, so that the order tariff matches it after read.
     */
    protected abstract ITaxTariff getTaximeterTariff(ITaximeter taximeter_);

    /**
     * May return null, which setCurrentOrderTaxTariff stores as the empty instance.
     */
    protected abstract ITaxTariff getTaxTariffFromRequestResult(TAcceptedOrderInfo result_);

    protected abstract String formatCost(double value_);
    protected abstract String formatDistance(double distanceKM_);
    //endregion

    private boolean isActiveOrdersNotificationEnabled()
    {
        // Only Boolean.TRUE enables it; a missing or non-Boolean setting counts as off.
        return Boolean.TRUE.equals(getOwner().getSettings().getValue("ORDERS_BACKGROUND_NOTIFY"));
    }

    protected Integer getWaitSpeedThreshold()
    {
        // Null here, which turns off the speed check in Taxi.SetOrderState. A positive value is
        // compared with the GPS LastSpeed.
        return null;
    }
}
