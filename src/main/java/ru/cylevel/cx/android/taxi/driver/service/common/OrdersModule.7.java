package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.NDoubleRequestResult;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.data.ActiveMarkupsSet;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonRequestData;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.Action2;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.Func2;
import ru.cylevel.cx.utils.ItemSelector;

/**
 * Base for the order-handling service module. It keeps a cache of orders changed while offline and
 * saves the current taximeter. Methods that touch _ordersCache or the cached markups take the lock
 * on this.
 */
public abstract class OrdersModule<TOrder extends Order,
        TAfterLogonInfo extends AfterLogonInfo,
        TAcceptedOrderInfo extends AcceptedOrderInfo,
        TTerminalParams extends TerminalParams,
        TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>> extends ServiceModuleBase implements OrdersModuleBase {

    /**
     * id_ is handed back to onSuccess_ so the caller can match the result to its request. The call
     * sends the current car ID and idOrder.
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
                // onError_ is optional. Without it the failure goes to callFailed, with a fallback
                // text when errorMessage is null.
                if (onError_ != null) {
                    onError_.perform(errorMessage, isConnectionError_);
                } else {
                    OrdersModule.this.callFailed(id_, "Не удалось рассчитать стоимость заказа: " + (errorMessage != null ? errorMessage : (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка")), isConnectionError_);
                }
            }
        });
    }

    private GenericDataProxyWrapper<TOrder> _viewCurrentOrder;

    private GenericDataProxyWrapper<DiscountCard> _viewDiscountCard;

    private GenericDataProxyWrapper<ActiveMarkup> _viewActiveMarkups;

    protected ITaximeter CurrentTaximeter;

    private Date _lastTaximeterStateOutput;

    /**
     * idOrder must not be null, or equals() throws. The field is cleared only when it refers to
     * this same order.
     */
    private void resetIDClosingOrRefusingOrder(Long idOrder) {
        if (idOrder.equals(_idClosingOrRefusingOrder)) {
            _idClosingOrRefusingOrder = null;
        }
    }

    /**
     * Returns 0 when there is no GPS service, no GPS provider or no tracked distance, so callers
     * never see null.
     */
    private double getDistance() {
        GpsService gps = GpsService.tryGetInstance();
        Double distance = null;
        if (gps != null && gps.hasGpsProvider()) {
            distance = gps.TrackedDistance.get();
        }
        return distance != null ? distance : 0;
    }

    private Long _idClosingOrRefusingOrder;

    private ArrayList<TOrder> _ordersCache;

    /**
     * True when cached offline orders are waiting, or a taximeter is running for a current order
     * known by ID or UUID.
     */
    @Override
    public boolean shouldWriteToCache() {
        return (_ordersCache != null && !_ordersCache.isEmpty()) || (CurrentTaximeter != null && (getOwner().IDCurrentOrder.isNotNull() || getOwner().CurrentOrderUUID.isNotNull()));
    }

    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        // The layout must match read() step for step: version int, nested offline level, taximeter
        // version int, nested taximeter level. Changing the order here breaks loading of saved
        // data.
        final int CURRENT_VERSION = 1;
        level_.putInt(CURRENT_VERSION);
        // Each section goes into its own nested level, so read() can skip one without parsing it.
        DataWriterLevel levelOfflineData = level_.getWriter().get();
        writeOfflineData(levelOfflineData);
        levelOfflineData.release();

        level_.putInt(getTaximeterOfflineDataVersion());

        DataWriterLevel levelTaximeter = level_.getWriter().get();
        writeTaximeter(levelTaximeter);
        levelTaximeter.release();
        return true;
    }

    /**
     * The saved offline orders are released unread, so only the taximeter is restored. The result
     * is false when the taximeter version differs. The nested level is still released then, so the
     * stream stays aligned.
     */
    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        // Format version written by write(); not checked
        level_.readInt();
        // Cached offline orders are skipped on load
        DataReaderLevel levelOfflineData = level_.getReader().get();
        if (levelOfflineData != null) {
            levelOfflineData.release();
        }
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

    public void writeOfflineData(DataWriterLevel offlineDataLevel_) throws IOException {
        CxLog.w("OrdersModule.writeOfflineData");
        synchronized (this) {
            CxLog.w("OrdersModule.writeOfflineData(Inside lock)");
            // When the cache is empty nothing is written and the nested level stays empty.
            if (_ordersCache != null && !_ordersCache.isEmpty()) {
                Order[] orders = _ordersCache != null ? _ordersCache.toArray(new Order[_ordersCache.size()]) : null;
                AfterLogonRequestData.OfflineData offlineData = new AfterLogonRequestData.OfflineData(orders);
                offlineData.IDCar = getOwner().IDCurrentCar.get();
                offlineData.IDDriver = getOwner().getIDDriver();
                offlineData.write(offlineDataLevel_);
            }
        }
    }

    /**
     * Writes nothing when the current order has neither ID nor UUID. Otherwise the three order
     * fields come first, and readTaximeter reads them in that order.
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
                // The state log is throttled to at most once per 40000 ms, which is 40 s, however
                // often data is saved.
                if (_lastTaximeterStateOutput == null || now.getTime() - _lastTaximeterStateOutput.getTime() >= 40000) {
                    _lastTaximeterStateOutput = now;
                    CxLog.w("TAXIMETR: Текущее состояние\n" + getTaximeterDetailCost() + getTotalDistanceStr(getDistance()));
                }
            }
        }
    }

    /**
     * The saved taximeter is restored only if the saved ID or UUID matches the server's current
     * order from the after-logon info. Otherwise the saved data is dropped.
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
            // The taximeter is built from the stream here, before the deferred callback runs.
            final ITaximeter taximeter = createTaximeter(levelTaximeter_);
            getOwner().processAndRefresh(new Func2<ITaximeter, Integer, Boolean>() {
                @Override
                public Boolean perform(ITaximeter taximeter_, Integer orderState_) {
                    // The ID and UUID are taken from the server's after-logon info, not from the
                    // saved values. The state comes from the saved data.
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

    private boolean canWorkWithTaximeter() {
        return hasTaximeter() || (getCurrentOrderTaxTariff() != null && GpsService.hasInstance());
    }

    /**
     * The new markup's ID is assigned by the cached order. The taximeter markups are refreshed
     * before listeners are told of the change.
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
     * Matches on the active markup's own ID, not on IDMarkup.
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
     * Returns false and changes nothing while a reconnect call is active. State 9 is rejected with
     * an exception. States 7 and 8 also empty the current-order view and detach the markups and
     * discount card.
     */
    protected boolean setOrderStateInCache(int state_) {
        CxLog.w("OrdersModule.setOrderState: " + state_);
        synchronized (this) {
            if (getOwner().isReconnectRemoteCallActive()) {
                return false;
            }
            CxLog.w("OrdersModule.setOrderState(Inside lock): " + state_);
            if (state_ == 9) {
                throw new CxInvalidOperationException("Unable to set order state to Canceled in cahce");
            }
            TOrder lastCacheOrderOperation = checkAndGetOrderFromCache();
            lastCacheOrderOperation.setState(state_);
            if (state_ == 7 || state_ == 8) {
                _viewCurrentOrder.get().getInnerList().clear();
                _viewActiveMarkups.setOfflineInstance(null);
                _viewDiscountCard.setOfflineInstance(null);
            }
            checkCurrentOrder(true);
            return true;
        }
    }

    /**
     * Requires a current car. The new order replaces the current order in the view and is appended
     * to the cache. The steps after the synchronized block run outside the lock.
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
        // The active-markups proxy is keyed by the new order's ID.
        _viewActiveMarkups.setOfflineInstance((ActiveMarkupsSet)getOwner().getProxyRepository().getExistingOrCreateProxy(
                "Taxi.ActiveMarkup",
                "Taxi.Markups.Active",
                new ParameterValuesParcelable(
                        new ParamValue("inIDOrder", result.ID)
                )));

        getOwner().processWithSingleRefresh(_actionSetTmpOrderDataAfterAddNewOrder, result.ID, uuid_, idArea);
        checkCurrentOrder(true);
        // Asks for an early save so the new offline order is persisted soon.
        getOwner().speedUpSaveData();
        return result;
    }

    /**
     * After this call the last cache entry is the current order. If the last entry has a different
     * ID, or the cache is empty, the current order is appended. Throws when the current-order set
     * is null or empty.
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

    private TOrder getCurrentOrder(String message_) {
        TOrder currentOrder = _viewCurrentOrder.get().firstOrNull();
        if (currentOrder == null) {
            throw new CxInvalidOperationException(message_ + " (current order is null)");
        }
        return currentOrder;
    }

    /**
     * Returns null when the cache is empty.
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

    /**
     * The cache is created lazily. Callers that use _ordersCache directly must call this first.
     */
    private void checkOrderCache() {
        if (_ordersCache == null) {
            _ordersCache = new ArrayList<TOrder>();
        }
    }

    /**
     * Accepting or refusing is allowed only when idOrder equals the current order and its state is
     * 2. Each check that fails reports its own message through callFailed and returns false. The
     * checks run in order, so the first failure decides the message.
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
        } else if (currentOrderState != 2) {
            String message = "Невозможно " + action_ + " в состоянии " + OrderStates.getStateCaption(currentOrderState);
            self_.callFailed(id_, message, false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Allowed when there is no current order. For the same order it is allowed only when the state
     * is null or 0. State 3 gets its own "already accepted" message. Any other order that is
     * already current is refused.
     */
    public boolean checkCanGetOrderFromDistribution(UUID id_, Long idOrder) {
        Long idCurrentOrder = getOwner().IDCurrentOrder.get();
        if (idCurrentOrder != null) {
            if (!idCurrentOrder.equals(idOrder)) {
                callFailed(id_, "Не удалось принять заказ: Уже есть активный заказ", false);
                return false;
            } else {
                Integer currentOrderState = getOwner().CurrentOrderState.get();
                if (currentOrderState != null && currentOrderState != 0) {
                    if (currentOrderState == 3) {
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

}
