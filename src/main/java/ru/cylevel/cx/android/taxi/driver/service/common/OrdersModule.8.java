package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.Action2;
import ru.cylevel.cx.utils.CxComparer;

/**
 * Orders module: sets up the data views for the current, reserved and active
 * orders, markups, destinations and discount card, and holds the order actions
 * that the views and callers use.
 */
public abstract class OrdersModule
<
        TOrder extends Order,
        TAfterLogonInfo extends AfterLogonInfo,
        TAcceptedOrderInfo extends AcceptedOrderInfo,
        TTerminalParams extends TerminalParams,
        TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>
>
        extends ServiceModuleBase
        implements OrdersModuleBase
{
    /**
     * ID of the order being closed or refused; its removal from the current
     * order view does not raise the "order closed" notification.
     */
    private Long _idClosingOrRefusingOrder;

    /**
     * IDs of reserved orders assigned to the current car and not marked IsPrevious. Rebuilt on
     * each subscribe and kept up to date by the reserved-orders view's deltas.
     */
    private List<Long> _plannedOrdersId;

    /**
     * IDs of reserved orders marked IsPrevious with no car. Maintained the same way as the planned
     * list.
     */
    private List<Long> _previousOrdersId;

    private GenericDataProxyWrapper<ActiveMarkup> _viewActiveMarkups;

    private GenericDataProxyWrapper<TOrder> _viewActiveOrders;

    private GenericDataProxyWrapper<TOrder> _viewCurrentOrder;

    private GenericDataProxyWrapper<OrderAddress> _viewDestinations;

    private GenericDataProxyWrapper<DiscountCard> _viewDiscountCard;

    private GenericDataProxyWrapper<Markup> _viewMarkups;

    private GenericDataProxyWrapper<TOrder> _viewReservedOrders;

    public boolean checkCanCreateNewOrder(UUID id_)
    {
        boolean canCreate = false;
        Integer state = getOwner().CurrentState.get();
        // Only state 2 allows a new order. The checks run in a fixed order and report only the
        // first failure: the car state, then an existing current order, then the roadside tariff.
        if (state != 2)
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
     * Subclasses may override this to change the proxy type of all three order views.
     */
    protected String getOrderProxyType()
    {
        return "Taxi.Order";
    }

    //region Taximeter methods
    protected void fixOrderWithTaximeter(UUID callID_, final Long idOrder)
    {
        // The taximeter is stopped before success is reported, and the UI refreshes after both.
        stopTaximeter(true);
        callSuccess(callID_);

        getOwner().refreshUI();
    }

    protected void fixOrderWithoutTaximeter(final UUID callID_, final Long idOrder_)
    {
        // Cost, state 12 and success are set only inside the callback, once the cost is known. The
        // cost is stored before the state changes, so the cost is already in place when state 12
        // appears.
        startGetOrderCost(callID_, idOrder_, new Action2<UUID, Double>()
        {
            @Override
            public void perform(UUID id_, Double calcCost_)
            {
                // The calculated cost replaces any previous current order cost.
                getOwner().CurrentOrderCost.set(calcCost_);
                setCurrentOrderState(12);
                callSuccess(id_);
            }
        }, null);
    }
    //endregion

    //region Views
    protected void createViews()
    {
		_viewCurrentOrder = new GenericDataProxyWrapper<TOrder>(getOrderProxyType(), "Taxi.OrderByCar", true, getOwner().getProxyRepository()) {
			protected ParamValue[] getParameters()
			{
				// The car ID is read when parameters are built, so each request uses the car
				// current at that moment.
				return new ParamValue[] {
						new ParamValue("inIDCar", getOwner().IDCurrentCar.get()) };
			}

			protected void beforeSubscribeOnDelta()
			{
				checkCurrentOrder(true);
				checkModuleReady();                
			}

			public void onError(boolean isConnectionError_, String message_)
			{
				super.onError(isConnectionError_, message_);
                // Across these views, a connection error only re-checks module readiness. Any
                // other error marks the module failed and carries the message where one is added.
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

			public void onDeltaDelete(DataProxy owner_, DataItem item_)
			{
				super.onDeltaDelete(owner_, item_);                

				// The current-order state is re-checked before the notification decision, so both
				// paths see the updated order.
				checkCurrentOrder(true);

				if (item_ != null)
				{
					// Deleting the order being closed or refused clears the marker and stays
					// silent. Any other delete raises "order closed", and the marker is then
					// spent. A null item raises nothing.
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

			private Long _lastNotification;

			protected ParamValue[] getParameters()
			{
				return new ParamValue[] {
						new ParamValue("inIDCar", getOwner().IDCurrentCar.get()) };
			}

			protected void beforeSubscribeOnDelta()
			{
				// Both lists are rebuilt from the full reserved list before deltas arrive. Orders
				// already present on subscribe therefore raise no notification; only IDs first
				// seen in a later delta do.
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

				// Removes by ID value, not by index, so an order that comes back later counts as
				// new again.
				_plannedOrdersId.remove(item_.ID);
				_previousOrdersId.remove(item_.ID);
			}

			private void checkNotification(DataItem item_)
			{
				TOrder order = (TOrder)item_;

				// A reserve notice fires only the first time an order is seen with no car and
				// IsPrevious set. It also needs CanReserveOrder and the 3000 ms throttle. Leaving
				// that state drops the ID, so a later return notifies again.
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

				// A planned notice fires once per order newly assigned to the current car and not
				// IsPrevious. Unlike the reserve notice, it is not throttled.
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

			private boolean checkLastNotificationTime()
			{
				long now = InternalClock.now().getTime();
				boolean allowed;
				// A notice is suppressed if it comes within 3000 ms (inclusive) of the last one
				// allowed. Suppressed notices leave the timestamp alone. Example: events at 0,
				// 2000 and 3500 ms show at 0 and 3500 only; an event at exactly 3000 ms would be
				// dropped. Each view keeps its own timestamp.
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

				// Every insert into this view is a candidate for the new-order notice, subject
				// only to this view's own throttle.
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


        // The third argument comes from usePublicOrderMarkupsView(), which is false unless a
        // subclass overrides it.
        _viewActiveMarkups = new GenericDataProxyWrapper<ActiveMarkup>("Taxi.ActiveMarkup", "Taxi.Markups.Active", usePublicOrderMarkupsView(), getOwner().getProxyRepository())
        {
            protected ParamValue[] getParameters()
            {
                // Keyed by the current order ID. Markups and destinations follow whichever order
                // is current when the request is built.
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
                // Taximeter markups are refreshed on subscribe and on every delta, so the meter
                // follows both the active markups and the general markup list.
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
                // A destination delta notifies only when isActualOrderModification(true) holds.
                // Refreshing the address info happens regardless.
                if (isActualOrderModification(true))
                    Notifications.onChangedDestination();
            }
        };

        _viewDiscountCard = new GenericDataProxyWrapper<DiscountCard>("Taxi.DiscountCard", "Taxi.Terminal.DiscountCard", false, getOwner().getProxyRepository())
        {
            protected ParamValue[] getParameters()
            {
                // Keyed by the current order's discount card ID, not by the order ID.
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
        
        _viewMarkups = new GenericDataProxyWrapper<Markup>("Taxi.Markup", "Taxi.Markups", true, getOwner().getProxyRepository())
        {
            protected ParamValue[] getParameters()
            {
                // The markup list takes no parameters; it does not depend on car or order.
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
        // Default for the active-markups view. A subclass returns true to change the view's third
        // constructor argument.
        return false;
    }

    //region Abstract methods, must be implemented in model
    protected abstract TOrder createRoadsideOrder(UUID callId_, final Long idOrder);
    protected abstract TAcceptedOrderInfo createAcceptedOrderInfo();
    protected abstract boolean useStaticAddressesInfo();

    protected abstract NamedItem[] getRoadsideTariffAreaList();

    protected abstract ITaximeter createTaximeter(DataReaderLevel readerLevel_) throws IOException;
    protected abstract ITaximeter createTaximeter(ITaxTariff taxTariff_);
    protected abstract int getTaximeterOfflineDataVersion();
    protected abstract ITaxTariff createTaxTariff();
    protected abstract ITaxTariff getTaxTariffEmptyInstance();
    protected abstract ITaxTariff getTaximeterTariff(ITaximeter taximeter_);

    protected abstract ITaxTariff getTaxTariffFromRequestResult(TAcceptedOrderInfo result_);

    protected abstract String formatCost(double value_);
    protected abstract String formatDistance(double distanceKM_);
    //endregion

    private boolean isActiveOrdersNotificationEnabled()
    {
        // Enabled only when the setting holds Boolean.TRUE. A missing, null or non-Boolean value
        // counts as disabled.
        return Boolean.TRUE.equals(getOwner().getSettings().getValue("ORDERS_BACKGROUND_NOTIFY"));
    }

    protected Integer getWaitSpeedThreshold()
    {
        return null;
    }
}
