package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.Date;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.ContentRequestResult;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.CxComparer;

public abstract class OrdersModule<TOrder extends Order, TAfterLogonInfo extends AfterLogonInfo,
TAcceptedOrderInfo extends AcceptedOrderInfo, TTerminalParams extends TerminalParams,
TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
extends ServiceModuleBase implements OrdersModuleBase {

	private Date _orderStateChangeTimeForModificationNotify;
	private Date _lastOrderChangedNotification;
	
	protected boolean setCurrentOrderState(Integer value_) {
		Integer oldValue = getOwner().CurrentOrderState.get();
		if (getOwner().CurrentOrderState.set(value_)) {
			boolean wasInactiveOrder = oldValue == null
					|| !OrderStates.isActiveOrMovingToOrder(oldValue);
			boolean isActiveState = value_ != null
					&& OrderStates.isActiveOrMovingToOrder(value_);

			// Stamp the time only on entering an active state from an inactive one, or on leaving
			// active states. Moves between active states keep the old stamp, so the 10-second
			// quiet period in isActualOrderModification is not restarted.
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

	protected void setRoadsideOrderTaxTariff(ITaxTariff value_) {
		getOwner().processAndRefresh(_actionSetRoadsideOrderTaxTariff, value_);
	}

	private final Action0 _actionResetDiscountInfo = new Action0() {
		@Override
		public void perform() {
			getOwner().CurrentOrderDiscountCardName.set(null);
			getOwner().CurrentOrderDiscountCardValue.set(null);
		}
	};
	
	private void refreshCurrentOrderDiscountCard() {
		getOwner().processWithSingleRefresh(_actionRefreshCurrentOrderDiscountCard);
	}
	
	private boolean setIDCurrentOrder(Long value_) {
		if (getOwner().IDCurrentOrder.set(value_)) {
			// A new order id restarts the quiet period, so edits that arrive with a freshly
			// assigned order do not raise change notices.
			_orderStateChangeTimeForModificationNotify = InternalClock.now();
			onOrderChanged();
			return true;
		} else
			return false;
	}
	
	private boolean _addressesChanged = true;
	private void loadAddressesAndTaxTariff(final long idOrder_, final ITaxTariff taxTarrif) {
		// Addresses are requested only when none are held yet.
		TypedRemoteCall<ContentRequestResult<AddressesInfo>> callLoadAddresses
			= getOwner().CurrentOrderAddresses.isNull() && useStaticAddressesInfo()
				? createLoadAddressesCall(idOrder_)
				: null;

		TypedRemoteCall<ContentRequestResult<ITaxTariff>> callGetTaxTariff;
		// The tariff is fetched only when the caller gave none and the GPS service exists.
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
					// The reply is applied only if the order and car still match those at request
					// time. A reply that arrives after either has changed is logged and dropped.
					if (CxComparer.isEqual(idOrder_, getOwner().IDCurrentOrder.get())
							&& CxComparer.isEqual(idCar, getOwner().IDCurrentCar.get())) {
						ITaxTariff value_ = result_.getContent();
						setCurrentOrderTaxTariff(value_);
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
					// After a connection error in states 1-3, go on to the readiness check without
					// a tariff. In other states, only clear the progress text. Any other error
					// fails the module.
					if (isConnectionError_) {
						Integer currentOrderState = getOwner().CurrentOrderState.get();
						if (currentOrderState.intValue() == 1
								|| currentOrderState.intValue() == 2
								|| currentOrderState.intValue() == 3) {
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
		// Both calls go in one batch, tariff first. When neither is needed, nothing is started.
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
	
	private TypedRemoteCall<ContentRequestResult<AddressesInfo>> createLoadAddressesCall(final long idOrder_) {
		return new TypedRemoteCall<ContentRequestResult<AddressesInfo>>("Taxi.GetAddressesInfo",
				new BinarySerializableArgs(idOrder_)) {

			@Override
			protected void onSuccessTyped(ContentRequestResult<AddressesInfo> result_, boolean doneOnline_) {
				AddressesInfo content = result_.getContent();
				// A null reply is stored as the empty value rather than null.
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
	
	private Long _idClosingOrRefusingOrder;
	
	/**
	 * Returns true at most once per 2-second window, because a true result records the
	 * notification time. Call it only when a notice will actually follow. Orders being closed or
	 * refused never qualify.
	 */
	private boolean isActualOrderModification(boolean checkAllActiveStates_) {
		Integer state = getOwner().CurrentOrderState.get();
		boolean validState = state != null;
		if (validState) {
			boolean isMovingTo = state.intValue() == 3;
			Integer carState = getOwner().CurrentState.get();
			// Broad check: the state is active or moving to the order, and either the order state
			// or the car state is 3. Narrow check: the order state is 3 or 4 only.
			if (checkAllActiveStates_)
				validState = OrderStates.isActiveOrMovingToOrder(state)
					&& ((isMovingTo || (carState != null && carState.intValue() == 3)));
			else
				validState = isMovingTo || state.intValue() == 4;
		}
		// Read the field once so the null check and the comparison see the same value.
		Long idClosingOrRefusingOrder = _idClosingOrRefusingOrder;
		boolean isClosingOrder = idClosingOrRefusingOrder != null
				&& idClosingOrRefusingOrder.equals(getOwner().IDCurrentOrder.get());
		if (validState && !isClosingOrder) {
			Date now = InternalClock.now();
			long nowMsec = now.getTime();
			// Notify only when more than 10000 ms have passed since the last state or order change
			// and more than 2000 ms since the last notice. Example: a change at t=0 and an edit at
			// t=5000 are silent; an edit at t=12000 notifies; the next edit at t=13000 is silent
			// and one at t=14500 notifies.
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
			// No notice on the first assignment or on clearing; both old and new times must be
			// non-null.
			if (oldValue != null && value_ != null && isActualOrderModification(false))
				Notifications.onChangedDeliveryTime();
			return true;
		} else
			return false;
	}
	
	private void setIDDiscountCard(Long idDiscountCard) {
		getOwner().CurrentOrderIDDiscountCard.set(idDiscountCard);
	}
	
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

	//proxies
	private GenericDataProxyWrapper<TOrder> _viewCurrentOrder;
	private GenericDataProxyWrapper<DiscountCard> _viewDiscountCard;
	
	private void closeCurrentOrderSetAndResetInfo() {
		// The order info is reset even if closing the view throws.
		try {
			_viewCurrentOrder.close();
		} finally {
			resetCurrentOrderInfo();
		}
	}

	private void checkAndLoadDiscountInfo() {
		// A missing view or an empty result counts as no order and clears the discount info.
		TOrder currentOrder = _viewCurrentOrder.get() == null
				? null
				: _viewCurrentOrder.get().firstOrNull();
		if (currentOrder != null && currentOrder.IsDiscount && currentOrder.IDDiscountCard != null)
			_viewDiscountCard.startLoad();
		else
			getOwner().processAndRefresh(_actionResetDiscountInfo);
	}

	//taximeter integration
	protected ITaximeter CurrentTaximeter;
	public final PropertyWithEventSynchronized<ITaxTariff> CurrentOrderTaxTariff;

	
	/**
	 * Returns true only when a new taximeter was made. This needs a tariff and a GPS provider;
	 * otherwise CurrentTaximeter stays null, and callers check for that.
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

	private void onOrderStateChanged(int currentState) {
		switch (currentState) {
			case 3:
				checkAndCreateTaximeter();
				if (CurrentTaximeter != null) {
					if (GpsService.hasInstance())
						GpsService.getInstance().restartTracking();
					CurrentTaximeter.goingStart();
				}
				break;
			case 4:
				checkAndCreateTaximeter();
				if (CurrentTaximeter != null) {
					CurrentTaximeter.goingStop();
				}
				break;
			case 5:
				checkAndCreateTaximeter();
				if (CurrentTaximeter != null) {
					CurrentTaximeter.stopWaiting();
					// With no area chosen yet, default to the tariff's first area before starting.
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
			// Terminal states stop the taximeter and GPS tracking.
			case 7:
			case 8:
			case 9:
			case 12:
				if (CurrentTaximeter != null) {
					CurrentTaximeter.stop();
					GpsService.getInstance().stopTracking();
				}
				break;
		}
	}
}
