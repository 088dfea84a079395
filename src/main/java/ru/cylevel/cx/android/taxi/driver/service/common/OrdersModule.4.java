package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.BoolRequestResult;
import ru.cylevel.cx.android.common.data.ContentRequestResult;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingsInfo;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxComparer;

public abstract class OrdersModule<TOrder extends Order, TAfterLogonInfo extends AfterLogonInfo,
	TAcceptedOrderInfo extends AcceptedOrderInfo, TTerminalParams extends TerminalParams, 
	TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
		extends ServiceModuleBase implements OrdersModuleBase {
	
	public boolean checkCanEditOrderMarkups(UUID id_, Long idOrder_, String actionName_) {
		boolean result_ = false;
		final String callHead_ = "Невозможно " + actionName_ + " наценку";
		final Long idCurrentOrder_ = getOwner().IDCurrentOrder.get();
		final Integer currentOrderState_ = getOwner().CurrentOrderState.get();
		// Checks run in order and only the first failing one is reported. The result stays false
		// whenever callFailed was called. Being offline is allowed only when a taximeter is
		// present.
		if (!getOwner().isOnline() && !hasTaximeter())
			callFailed(id_, callHead_ + ". Отсутствует подключение к серверу" , false);
		else if (idCurrentOrder_ == null)
			callFailed(id_, callHead_ + ". Отсутствует активный заказ", false);
		else if (!idCurrentOrder_.equals(idOrder_))
			callFailed(id_, callHead_ + ". В данный момент активен другой заказ", false);
		else if (currentOrderState_ == null)
			callFailed(id_, callHead_ + ". Не задан статус активного заказа", false);
		else {
			// Markups can be edited only in states 3, 4, 5 and 6. State 5 (isRunning_) is also
			// refused while a present taximeter is stopped.
			final boolean isRunning_ = currentOrderState_.intValue() == 5;
			if (currentOrderState_.intValue() != 3 &&
					currentOrderState_.intValue() != 4 &&
					!isRunning_ &&
					currentOrderState_.intValue() != 6)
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
	
	private void handleGetPlanningParams(UUID id_) {
		final boolean useReleaseMechanic = getOwner().Params.get().UseReleaseMechanic;
		final Integer state_ = getOwner().CurrentOrderState.get();
		// A null state counts as not standby, so planning is still queried.
		final boolean isStandby = state_ != null && state_.intValue() == 6; 
		// Without the release mechanic, or in standby, the call succeeds with both ArrivalTimes
		// and ParkingsList left empty.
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
							// A connection error is not reported as a failure. The caller gets the
							// same "no planning" success, so a lost link never blocks this call.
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
							// When planning is needed, parkings already held by the cars module
							// are reused. The server is asked for them only if none are held yet.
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
									// Loaded parkings pass through the cars module's
									// getParkings(...) before they are serialized.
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
									// As with the first call, a connection error here falls back
									// to success without planning.
									if (isConnectionError_) {
										callSuccessDoNotUsePlanning(id_);
									} else {
										OrdersModule.this.callFailed(id_, "Не удалось загрузить информацию о стоянках: "+errorMessage_,
											isConnectionError_);
									}
								}
							};
						}
						private void checkSerializeParkingsAndCallSuccess(UUID id_, Parking[] parkings_) {
							// A null or empty parking list is sent as a null ParkingsList, not as
							// an encoded empty array.
							if (parkings_ == null || parkings_.length == 0)
								callSuccessWithParkings(id_, null);
							else { 
								final byte[] data_ = getParkingsData(id_, parkings_);
								// Null data means getParkingsData has already called callFailed,
								// so success is not sent as well.
								if (data_ != null)
									callSuccessWithParkings(id_, data_);						
							}
						}
					});
		}
	}
	
	private void callSuccessDoNotUsePlanning(UUID id_) {
		callSuccess(id_,
				new ParamValue("ArrivalTimes"),
				new ParamValue("ParkingsList")
		);
	}
	
	/**
	 * ArrivalTimes comes from _runTimes, independent of parkings. Either value may be null.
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
	
	private String getRunTimesData(UUID id_) {
		// With no run times, ArrivalTimes is null rather than an encoded empty array.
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
	
	private final NamedItem[] _runTimes;
	
	
	protected void stopTaximeter(final boolean paid_) {
		// A paid stop reports state 7 through onOrderStateChanged, and an unpaid stop reports 8.
		this.onOrderStateChanged(paid_ ? 7 : 8);
	}
	
	private void refreshAddressesInfo(final TOrder currentOrder_) {
		// When static addresses info is used, CurrentOrderAddresses is never replaced here.
		if (!useStaticAddressesInfo()) {
			final AddressesInfo oldAddressesInfo_ = getOwner().CurrentOrderAddresses.get();
			final AddressesInfo newAddressesInfo_= new AddressesInfo();
			// With no current order, the old delivery is kept and destinations are rebuilt from
			// _viewDestinations. The change flag is always raised.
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
				// Delivery is compared by reference. A new object counts as a change even if it
				// holds equal data. The notification is shown only when
				// isActualOrderModification(false) holds.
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
	 * The base version returns null. Unless a subclass overrides it, delivery becomes null once an
	 * order is present.
	 */
	protected AddressInfo getDeliveryFromOrder(final TOrder currentOrder_, final AddressInfo oldValue_) {
		return null;		
	}
	
	/**
	 * Starts as true so that the first refresh counts as a change.
	 */
	private boolean _addressesChanged = true;

	private GenericDataProxyWrapper<ActiveMarkup> _viewActiveMarkups;
	private GenericDataProxyWrapper<TOrder> _viewCurrentOrder;
	
	private GenericDataProxyWrapper<OrderAddress> _viewDestinations;
	private GenericDataProxyWrapper<Markup> _viewMarkups;
	
	public final PropertyWithEventSynchronized<ITaxTariff> CurrentOrderTaxTariff;

	
	protected boolean checkModuleReady() {
		boolean done_ = false;
		final Integer currentState_ = getOwner().CurrentState.get();
	
		// State 1 makes the module ready at once, without waiting for orders.
		if (currentState_.intValue() == 1) {
			this.setReady(); done_ = true;
		}else {
			// Первым делом проверим заказы
			if (_viewCurrentOrder.get() == null)
				this.setProcessing("Загрузка информации о текущих заказах");
			else {
				final boolean isActive_ = currentState_.intValue() == 3;
				final boolean isMarkupsReady_ = _viewActiveMarkups.get() != null;
				final boolean isGeneralMarkupsReady_ = _viewMarkups.get() != null;
				final boolean isOrderTaxTariffReady_ = this.CurrentOrderTaxTariff.isNotNull();
	
				// Only state 3 waits for extra data, in this order: tariff, general markups, then
				// order markups. The tariff is awaited only when a GpsService instance exists. The
				// first missing item sets the processing message.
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
	
	private void checkCurrentOrder(boolean resetOrderAndTaximeterInfo_) {
		final TOrder currentOrder = _viewCurrentOrder.get() == null ? null
				: _viewCurrentOrder.get().firstOrNull();
		if (currentOrder != null) {
			final long orderId_ = currentOrder.ID;
			final UUID orderUUID_ = getOwner().CurrentOrderUUID.get();
			// A new order UUID with no IDCurrentOrder yet means a new order is pending. The check
			// is skipped so the listed order does not overwrite it.
			if (orderUUID_ != null && getOwner().IDCurrentOrder.isNull())
				CxLog.w("Service: Current order check cancelled. Cause: there is a new order UUID: {0}",
						orderUUID_);
			else {				
				final boolean isSameOrder_ = CxComparer.isEqual(getOwner().IDCurrentOrder.get(), orderId_);
				final boolean isCarAssigned_ = getOwner().CurrentState.get().intValue() == 7;
				final int currentOrderState_ = currentOrder.State;
				// Новый заказ уже назначен - сбрасываем состояние, чтобы обновить интерфейс
				if (!isSameOrder_ && isCarAssigned_ && currentOrderState_ == 2) {
					CxLog
							.w("Service: OrdersModule.checkCurrentOrder Reset state to refresh UI (new order is Assigned)");
					getOwner().CurrentState.set(2);
				}
				
				// Заказ активен или водитель едет к заказу - загружаем адреса и тариф
				if (OrderStates.isActiveOrMovingToOrder(currentOrderState_)) {
					// The current tariff is passed along so it can be reused for the same order.
					this.loadAddressesAndTaxTariff(orderId_, this.CurrentOrderTaxTariff.get()); 
				}
				
				// даже если тот же заказ, а событие пришло - видимо что-то изменилось
				getOwner().processWithSingleRefresh(_actionUpdateOrderInfoAndState, currentOrder);
			}
		} else if (resetOrderAndTaximeterInfo_) {
			resetCurrentOrderInfoAndCarState();
		}
	}
}
