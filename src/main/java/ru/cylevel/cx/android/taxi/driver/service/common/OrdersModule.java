package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.ContentRequestResult;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.Action3;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.Func1;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

/**
 * Keeps the owner's current order properties, the car state and the order tariffs in line with the
 * order data views and remote calls for the current car.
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

	protected ITaximeter CurrentTaximeter;

	public final PropertyWithEventSynchronized<Long> IDRoadsideOrderTaxTariff;
	public final PropertyWithEventSynchronized<ITaxTariff> CurrentOrderTaxTariff;
	public final PropertyWithEventSynchronized<ITaxTariff> RoadsideOrderTaxTariff;
	
	private Date _lastOrderChangedNotification, _lastTaximeterStateOutput, _orderStateChangeTimeForModificationNotify;

	private Long _idClosingOrRefusingOrder;

	private GenericDataProxyWrapper<TOrder> _viewCurrentOrder,
											_viewReservedOrders,
											_viewActiveOrders;

	private GenericDataProxyWrapper<OrderAddress> _viewDestinations;

	private GenericDataProxyWrapper<ActiveMarkup> _viewActiveMarkups;

	private GenericDataProxyWrapper<DiscountCard> _viewDiscountCard;

	private GenericDataProxyWrapper<Markup> _viewMarkups;

	private ArrayList<TOrder> _ordersCache;
	private List<Long> _previousOrdersId;
	private List<Long> _plannedOrdersId;

	PropertyChangedEventListener<Integer> _notifyResultChanged = new PropertyChangedEventListener<Integer>() {

		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			// Only notify result 1 starts the waiting time check; null and other values are
			// ignored.
			if(newValue_ != null && newValue_ == 1)
				checkStartWaiting(true);
		}
	};

	private PropertyChangedEventListener<Integer> _currentStateChanged = new PropertyChangedEventListener<Integer>() {

		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			
			if(newValue_ == 1 && _viewCurrentOrder != null)
				_viewCurrentOrder.close();

			// The markups and discount card views stay open only in car states 3 and 7.
			if(newValue_ != 3 && newValue_ != 7){
				if(_viewActiveMarkups != null)
					_viewActiveMarkups.close();
				if(_viewDiscountCard != null)
					_viewDiscountCard.close();
			}

			// Every state except 0 and 1 triggers a reload. For state 1 the current order view has
			// already been closed above.
			if(newValue_ != 0 && newValue_ != 1){
				if(_viewCurrentOrder != null)
					_viewCurrentOrder.startLoad();
				if(_viewReservedOrders != null)
					_viewReservedOrders.startLoad();
				if(isActiveOrdersNotificationEnabled())
					_viewActiveOrders.startLoad();
			}

			checkModuleReady();
		}
	};

	PropertyChangedEventListener<Long> _idCurrentCarChanged = new PropertyChangedEventListener<Long>() {

		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {
			// A car change drops everything tied to the previous car. The views are reloaded only
			// for a non-null car; with null they stay closed.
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

	PropertyChangedEventListener<Long> _idRoadsideOrderTaxTariffChanged = new PropertyChangedEventListener<Long>() {

		@Override
		public void onPropertyChanged(Long oldValue_, final Long newValue_) {
			CxLog.d(20, "Service: Reset TaxTariff for roadside orders");
			RoadsideOrderTaxTariff.set(null);

			// The tariff is cleared before any reload, so a stale tariff is never visible. A load
			// starts only for a non-null id with a GpsService instance and a current car;
			// otherwise it stays null.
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
	
									return new ContentRequestResult<ITaxTariff>(
											createTaxTariff(),
											level_);
								}

								@Override
								protected void onSuccessTyped(
										ContentRequestResult<ITaxTariff> result_,
										boolean doneOnline_) {
									CxLog.d(20, "Service: Roadside TaxTariff loaded (IDTaxTariff:{0} IDCar:{1})", newValue_, idCar);
									// The tariff arrives asynchronously, so it is applied only if
									// neither the requested tariff id nor the car changed since
									// the call started. A late reply for an earlier car or tariff
									// is dropped instead of overwriting the current one.
									if(CxComparer.isEqual(IDRoadsideOrderTaxTariff.get(), newValue_) 
											&& CxComparer.isEqual(getOwner().IDCurrentCar.get(), idCar)){
										ITaxTariff value_ = result_.getContent();
										setRoadsideOrderTaxTariff(value_);
									}else{
										CxLog.d(20, "Service: Skipping new roadside order tariff. Cause: IDRoadsideOrderTaxTariff or IDCurrentCar has changed");
									}
								}

								@Override
								protected void onError(String errorMessage_, boolean isConnectionError_) {
									CxLog.w(
											"Service: Unable to load TaxTariff for roadside orders (IDTaxTariff:{0} IsConnectionError:{2} Message:{1})", 
												newValue_, errorMessage_, isConnectionError_);
								}
				});
			}
		}
	}};

	private boolean _addressesChanged = true;
	private final Action0 _actionResetOrderInfoAndCarState = new Action0() {
		
		@Override
		public void perform() {
			CxLog.d(20, "Service: OrdersModule.ResetOrderInfoAndCarState");
			_actionResetOrderInfo.perform();
			Integer currentState = getOwner().CurrentState.get();
			
			// Only car states 7 and 3 fall back to 2; any other car state is kept.
			if(currentState == 7 ||
					currentState == 3)
				getOwner().CurrentState.set(2);
		};
	};
	
	private final Action0 _actionResetOrderInfo = new Action0() {
	
	@Override
	public void perform() {
		CxLog.d(20, "Service: OrdersModule.ResetOrderInfo");
		setIDCurrentOrder(null);
		getOwner().CurrentOrderUUID.set(null);
		getOwner().CurrentOrderInfo.set(null);
		setCurrentOrderState(0);
		getOwner().CurrentOrderStateChangeTime.set(null);
		setDeliveryTime(null);
		getOwner().CurrentOrderCost.set(null);
		CurrentOrderTaxTariff.set(null);
		getOwner().CurrentOrderNotifyResult.set(null);
		_addressesChanged = true;
		getOwner().CurrentOrderAddresses.set(null);
		setIDDiscountCard(null);
		_actionResetDiscountInfo.perform();
	}};

	private final Action1<TOrder> _actionUpdateOrderInfoAndState = new Action1<TOrder>() {
		public void perform(TOrder order_) {
			CxLog.d(20, "Service: OrdersModule.UpdateOrderInfoAndState");
			// setIDCurrentOrder reports whether the id changed. The UUID is cleared only for a
			// different order, so a UUID stored when a roadside order was added survives refreshes
			// of that same order.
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
			if(stateChanged && orderState == 2){
				Notifications.onOrderAssigned();
			}
			setIDDiscountCard(order_.IDDiscountCard);
			// The card id is stored even when it is not used. The discount view and its info are
			// cleared when there is no card or IsDiscount is false.
			if(order_.IDDiscountCard == null || !order_.IsDiscount){
				_viewDiscountCard.close();
				_actionResetDiscountInfo.perform();
			}
			
			boolean activeOrMovingToOrder = OrderStates.isActiveOrMovingToOrder(orderState);

			Integer carState = getOwner().CurrentState.get();
			
			// The car state is left untouched while it is 1, 4 or 5. Otherwise order state 2 maps
			// to car state 7, other active or moving order states map to 3, and anything else is
			// only logged.
			if(!(carState == 1
					|| carState == 5
					|| carState == 4)){
		
				if(2 == orderState)
					getOwner().CurrentState.set(7);
				else{
					if(activeOrMovingToOrder)
						getOwner().CurrentState.set(3);
					else
						CxLog.d(20, "Unexpected active order state {0}. Car state has not changed: {1}",
							OrderStates.getStateCaption(orderState),
							CarStates.getStateCaption(carState));
				}
			}

			if(activeOrMovingToOrder)
				loadMarkupsDestinationsAndDiscount();

			// This also runs while CurrentTaximeter is null, so a refresh with an unchanged order
			// and state still triggers it until a taximeter exists.
			if(orderChanged || stateChanged || CurrentTaximeter == null)
				onOrderStateChanged(orderState);

			checkModuleReady();
		}
	};

	private final Action0 _actionSetStatesMovingTo = new Action0() {
		
		@Override
		public void perform() {
			CxLog.d(20, "Service: OrdersModule.SetStatesMovingTo");
			setCurrentOrderState(3);
			getOwner().CurrentState.set(3);
			loadMarkupsDestinationsAndDiscount();
			checkModuleReady();
		}
	};

	private final Action1<String> _actionSetTmpOrderDataAfterGetFromDistribution = new Action1<String>() {
		public void perform(String orderInfo_) {
			CxLog.d(20, "Service: OrdersModule.SetStatesMovingForOrderFromDistribution");
			setCurrentOrderState(3);
			getOwner().CurrentState.set(3);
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

	private final Action3<Long, UUID, Long> _actionSetTmpOrderDataAfterAddNewOrder = 
			new Action3<Long, UUID, Long>() {
		public void perform(Long newOrderID_, UUID uuid_, Long idArea_) {
			CxLog.d(20, "Service: OrdersModule.SetTmpOrderDataAfterAddNewOrder (OrderID: {0})", newOrderID_);
			setIDCurrentOrder(newOrderID_);
			getOwner().CurrentOrderUUID.set(uuid_);
			setCurrentOrderState(5);
			getOwner().CurrentState.set(3);
			getOwner().CurrentOrderInfo.set("Заказ с бордюра");
			getOwner().CurrentOrderStateChangeTime.set(InternalClock.now());
			setDeliveryTime(null);
			getOwner().CurrentOrderCost.set(null);
			getOwner().CurrentOrderNotifyResult.set(null);
			_addressesChanged = true;
			// Roadside orders start with an empty address set rather than null, unlike the reset
			// paths.
			getOwner().CurrentOrderAddresses.set(AddressesInfo.EMPTY);
			setIDDiscountCard(null);
			_actionResetDiscountInfo.perform();
			
			ITaxTariff source = getRoadsideOrderTaxTariff();			
			ITaxTariff clone = null;
			if(source != null){
				clone = createTaxTariff();
				// Copy the roadside tariff by writing it out and reading it back into a new instance
				try {
					BinaryRWHelper.read(BinaryRWHelper.write((BinarySerializable)source), clone);
				} catch (IOException e) {
					// A failed copy is rethrown unchecked, which stops the remaining steps,
					// including the state change notification and the markups load.
					throw new CxException(e, "Unable to clone TaxTariff");
				}
			}
			
			// The order gets its own copy, so changes made through the current order tariff never
			// reach the shared roadside tariff. With no roadside tariff the order tariff is set to
			// null.
			setCurrentOrderTaxTariff(clone);
			onOrderStateChanged(5);

			// This comes after onOrderStateChanged, so the area goes to the taximeter present at
			// that point. It is skipped when the taximeter or the area is null.
			if(CurrentTaximeter != null && idArea_ != null)
				CurrentTaximeter.setCurrArea(idArea_);
			checkCurrentOrder(false);
			loadMarkupsAndDestinations(true);
			checkModuleReady();
	}};

	private final Action0 _actionRefreshCurrentOrderDiscountCard = new Action0() {
		public void perform() {
			// The view or its data may be absent; only the first card is used, and with none both
			// values become null.
			DiscountCard card = _viewDiscountCard.get() == null ? null : (DiscountCard) _viewDiscountCard.get().firstOrNull();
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
	
	private Func1<ITaxTariff, Boolean> _actionSetRoadsideOrderTaxTariff = new Func1<ITaxTariff, Boolean>() {
		@Override
		public Boolean perform(ITaxTariff value_) {
			// A null value is replaced by the empty tariff instance, so this path never stores
			// null. The result is whatever set reports.
			return RoadsideOrderTaxTariff.set(value_ == null ? getTaxTariffEmptyInstance() : value_);
		}
	};

	public static final ItemConverter<OrderAddress, AddressInfo> CONVERTER_ORDER_ADDRESS = new ItemConverter<OrderAddress, AddressInfo>() {

		@Override
		public AddressInfo convert(OrderAddress item_) {
			// Only ID, Name, FastAddress, Lat and Lon are carried over to the AddressInfo.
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
			// The field is read once, so the null check and the calls use the same instance even
			// if it is replaced meanwhile.
			ITaximeter taximeter = CurrentTaximeter;
			if(taximeter != null)
				results_.getValues().add(new ParamValue("RESULT", getAreaName(taximeter.getAreaList(), taximeter.getCurrentAreaID())));
			else
				results_.getValues().add(new ParamValue("RESULT", "<Отсутствует таксометр>"));
		}
	};
}
