package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.Func0;

/**
 * Orders module that owns the taximeter of the current order and drives its waiting time, areas
 * and markups. Subclasses fix the concrete order, logon, accepted-order, parameter and content
 * types.
 */
public abstract class OrdersModule<TOrder extends Order, TAfterLogonInfo extends AfterLogonInfo, TAcceptedOrderInfo extends AcceptedOrderInfo, TTerminalParams extends TerminalParams, TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
        extends ServiceModuleBase implements OrdersModuleBase {

    public boolean hasTaximeter() {
        return this.CurrentTaximeter != null;
    }

    public boolean isTaximeterActive() {
        return this.CurrentTaximeter != null && this.CurrentTaximeter.isStarted();
    }

    public double getTaximeterCost() {
        try {
            // Without a taximeter the order's own cost is reported. Any failure, such as no
            // current order, is logged and yields 0.
            return this.CurrentTaximeter != null ? this.CurrentTaximeter.getCost() : this.getCurrentOrder("getTaximeterCost").Cost.doubleValue();
        } catch (Throwable ex) {
            CxLog.w(ex, "Error while calculating Taximeter cost");
        }
        return 0;
    }

    /**
     * Null when there is no taximeter or the taximeter throws, so callers must allow for a missing
     * base cost.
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
     * Empty string when there is no taximeter. On any exception a fixed error text is returned
     * instead of throwing.
     */
    public String getTaximeterDetailCost() {
        try {
            if (this.CurrentTaximeter != null) {
                String result = this.CurrentTaximeter.getInfo();
                result = this.checkGPSForDetailedCost(result);

                // The discounted total is appended only when a discount card value is set for the
                // current order.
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

    private String checkGPSForDetailedCost(String src_) {
        // The warning is appended both when no GPS service instance exists and when its check
        // fails.
        if (GpsService.hasInstance() && GpsService.check(this._service))
            return src_;
        return src_ + "\nНа момент расчета отсутствует GPS!";
    }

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

    protected ITaximeter CurrentTaximeter;
    private GenericDataProxyWrapper<ActiveMarkup> _viewActiveMarkups;
    private GenericDataProxyWrapper<Markup> _viewMarkups;

    private void refreshTaximeterMarkups() {
        if (this.CurrentTaximeter != null) {
            CxLog.d(20, "Refreshing taximeter markups");

            Markup[] markups = null;
            // Both the full markup set and the order's active markups must be loaded before any
            // markup can be resolved.
            boolean hasMarkupsSet = this._viewMarkups.get() != null;
            boolean hasCurrentOrderMarkupsSet = this._viewActiveMarkups.get() != null;
            if (hasMarkupsSet && hasCurrentOrderMarkupsSet) {
                ArrayList<Markup> selectedMarkups = new ArrayList<Markup>();
                for (ActiveMarkup activeMarkup : this._viewActiveMarkups.get().getInnerList()) {
                    // Active markups whose ID is missing from the markup set are skipped.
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

            // Always called, so a missing set or no resolved markup clears the taximeter's markups
            // by passing null.
            this.CurrentTaximeter.setCurrentMarkups(markups);
        }
    }

    private void onOrderChanged() {
        if (GpsService.hasInstance()) {
            GpsService.getInstance().stopTracking();
        }

        // The taximeter is stopped before the reference is dropped. A later order therefore never
        // shares state with the previous one.
        if (this.CurrentTaximeter != null) {
            this.CurrentTaximeter.stop();
            this.CurrentTaximeter = null;
        }
    }

    public NamedItem[] getAreaList() {
        return this.CurrentTaximeter != null ? this.CurrentTaximeter.getAreaList() : null;
    }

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

    protected String getAreaName(NamedItem[] items_, Long IDArea_) {
        // The "no modes" placeholder wins even when an ID is given, because without areas no ID
        // can be resolved.
        if (!this.hasTaximeterAreas())
            return "<Нет режимов>";
        if (IDArea_ == null)
            return "<Не задано>";
        if (items_ != null)
            for (NamedItem area : items_) {
                if (IDArea_.equals(area.ID)) {
                    // An area with no name is shown by its ID.
                    return area.Name == null ? "Режим: " + area.ID : area.Name;
                }
            }

        return "<Не найдено>";
    }

    private final CxMainService _service;

    // Starts the taximeter's waiting time according to the terminal's waiting method
    // once the current order is in state 4.
    private void checkStartWaiting(boolean isNotification_) {
        // Waiting is only started while the order is in state 4. Any other state leaves the
        // taximeter untouched.
        boolean orderIsInWaiting = this.getOwner().CurrentOrderState.get() == 4;
        if (orderIsInWaiting) {
            int waitingMethod = this.getOwner().Params.get().WaitingMethod;

            // Only a taximeter that is neither started nor already waiting is started here, so
            // repeated calls do not reset the waiting start.
            boolean taximeterIsInactive = this.hasInactiveNotWaitingTaximeter();
            Date now = InternalClock.now();

            switch (waitingMethod) {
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
                    CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По оповещению", "Успешное оповещение клиента");
                    if (taximeterIsInactive && isNotification_)
                        this.setStartWaiting(now);
                    break;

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

                case 6:
                    if (taximeterIsInactive) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По состоянию, но не позже времени подачи", "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaitBeforeTime(now);
                    }
                    break;
                case 7:
                    // Unlike the other methods, a notification alone is enough here. A state
                    // change without notification passes null, which falls back to the delivery
                    // time.
                    if (taximeterIsInactive || isNotification_) {
                        CxLog.w("TAXIMETR: Проверка времени начала ожидания (Режим: {0} Событие: {1})", "По оповещению, но не позже времени подачи", isNotification_ ? "Успешное оповещение клиента" : "Переход заказа в состояние 'Ожидание клиента'");
                        this.setStartWaitBeforeTime(isNotification_ ? now : null);
                    }
                    break;
            }
        }
    }

    /**
     * Caller must ensure the taximeter exists. In method 1 the time may be null when the order has
     * no delivery time.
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
        // Example: delivery 10:00, given 10:05, so 10:00 is used; delivery 10:00, given 9:55, so
        // 9:55 is used. With neither time, waiting is not started.
        boolean allow = !timeSpecified || (timeDefined && deliveryTime.after(defaultTime_));
        if (timeDefined) {
            this.CurrentTaximeter.setStartWaitingTime(allow ? defaultTime_ : deliveryTime);
            this.CurrentTaximeter.startWaiting();
        } else if (timeSpecified) {
            this.CurrentTaximeter.setStartWaitingTime(deliveryTime);
            this.CurrentTaximeter.startWaiting();
        }
    }

    private boolean hasInactiveNotWaitingTaximeter() {
        // True only when a taximeter exists and is neither started nor waiting.
        return this.CurrentTaximeter != null && !this.CurrentTaximeter.isWaiting() && !this.CurrentTaximeter.isStarted();
    }

    // Uses the delivery time unless it is missing or earlier than the given time.
    private void setStartWaitAfterTime(Date defaultTime_) {
        Date deliveryTime = this.getOwner().CurrentOrderDeliveryTime.get();
        // The given time must not be null whenever a delivery time exists. Example: delivery
        // 10:00, now 9:55, so 10:00 is used; now 10:05, so 10:05 is used; equal times use the
        // delivery time.
        boolean desired = deliveryTime != null && !deliveryTime.before(defaultTime_);
        this.CurrentTaximeter.setStartWaitingTime(desired ? deliveryTime : defaultTime_);
        this.CurrentTaximeter.startWaiting();
    }

    private void startSetOrderCost(final UUID clientCallID_, Double newCost_, final Func0<Boolean> onSuccess_) {
        // The order ID is read once, so the request targets the order that was current when the
        // call started.
        final Long IDCurrentOrder = this.getOwner().IDCurrentOrder.get();
        Integer currentOrderState = this.getOwner().CurrentOrderState.get();
        if (IDCurrentOrder == null)
            this.callFailed(clientCallID_, "Отсутствует текущий заказ", false);
        else if (currentOrderState.intValue() != 12) {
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
                            // The base success handling runs only when the callback returns true.
                            if (onSuccess_.perform())
                                super.onSuccessTyped(result_, doneOnline_);
                        }
                    });
    }

}
