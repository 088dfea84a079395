/*
 * Keeps a live view of hot orders for the driver's parking, opening or closing it as the parking
 * IDs and car state change, and plays a notification sound when new orders appear, at most once
 * per 3000 ms. start adds listeners on both parking properties and on CurrentState; each listener
 * re-runs checkOrdersHotView, which either starts loading the view or closes it. The view's query
 * parameters come from getIDParkingForHotOrders, so a reload always uses the parking known at that
 * moment. Three sync methods expose the hot-order parking ID and the acquiring type and login
 * stored in the owner's extra params.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.taxi.driver.service.common.GenericDataProxyWrapper;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.v1_2.OrdersModule_1_2;
import ru.cylevel.cx.android.taxi.driver.utils.Notifications;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public class OrdersModule_1_3 extends OrdersModule_1_2<ServiceContent_1_3> {

    public OrdersModule_1_3(ServiceContent_1_3 owner_, OrdersModuleBase oldModule_, CxMainService service_, NamedItem[] runTimes_) {
        super(owner_, oldModule_, service_, runTimes_);
    }

    @Override
    public void start() {
        super.start();
        // A parking change alters the view's query parameter, so both parking listeners re-check
        // the view and also refresh the UI; the state listener only re-checks.
        getOwner().IDReleaseParking.register(new PropertyChangedEventListener<Long>() {

            @Override
            public void onPropertyChanged(Long oldValue_, Long newValue_) {
                checkOrdersHotView(getOwner().CurrentState.get());
                getOwner().refreshUI();
            }
        });
        getOwner().IDCurrentParking.register(new PropertyChangedEventListener<Long>() {

            @Override
            public void onPropertyChanged(Long oldValue_, Long newValue_) {
                checkOrdersHotView(getOwner().CurrentState.get());
                getOwner().refreshUI();
            }
        });
        getOwner().CurrentState.register(new PropertyChangedEventListener<Integer>() {

            @Override
            public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
                checkOrdersHotView(newValue_);
            }
        });
        // Runs once at start so the view matches the current state before any change event fires.
        checkOrdersHotView(getOwner().CurrentState.get());
    }

    // Hot orders are loaded only while a parking is known and the state is not 0, 1 or 5
    private void checkOrdersHotView(Integer state_) {
        // The current parking wins; the release parking is used only when no current parking is
        // set.
        Long idParking = getIDParkingForHotOrders();
        // A null state is tested before the constant comparisons, and a parking ID of null or 0
        // also closes the view.
        if (idParking == null || idParking == 0 || state_ == null || state_ == CarStates.Breakdown
                || state_ == CarStates.Offline || state_ == CarStates.Unknown)
            _viewOrdersHot.close();
        else
            _viewOrdersHot.startLoad();
    }

    @Override
    public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
        super.registerSyncMethods(methods_);
        // Each sync method appends a single "RESULT" value; for the parking ID this value can be
        // null.
        methods_.put("Taxi.GetIDParkingForHotOrders", new SyncCallMethod() {

            @Override
            public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
                results_.getValues().add(new ParamValue("RESULT", getIDParkingForHotOrders()));
            }
        });
        methods_.put("Taxi.GetAcquiringType", new SyncCallMethod() {

            @Override
            public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
                results_.getValues().add(new ParamValue("RESULT", getAcquiringType()));
            }
        });
        methods_.put("Taxi.GetAcquiringLogin", new SyncCallMethod() {

            @Override
            public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
                results_.getValues().add(new ParamValue("RESULT", getAcquiringLogin()));
            }
        });
    }

    @Override
    protected void createViews() {
        super.createViews();
        // Wraps the "Taxi.OrdersHot" data and tracks the IDs it has already seen, so that only
        // orders not seen before trigger a notification.
        _viewOrdersHot = new GenericDataProxyWrapper<Order>("Taxi.Order", "Taxi.OrdersHot", true, getProxyRepository()) {

            // Minimum gap in milliseconds between two hot-order notifications, measured with
            // InternalClock.
            private static final int MIN_NOTIFICATION_INTERVAL = 3000;

            @Override
            protected ParamValue[] getParameters() {
                return new ParamValue[] { new ParamValue("inIDGroup", getDefaultGroupID()), new ParamValue("inIDParking", getIDParkingForHotOrders()) };
            }

            // Stays null until the first notification, so the first one always passes the
            // throttle.
            private Long _lastNotification;

            private List<Long> _currentItems = new ArrayList<Long>();

            // The first full load after subscribing only records IDs; later reloads may notify.
            private boolean _isLoaded = false;

            public void onDeltaInsert(DataProxy owner_, DataItem item_) {
                super.onDeltaInsert(owner_, item_);
                // Duplicate inserts are ignored. A new ID is recorded even when the throttle
                // suppresses the sound.
                if (!_currentItems.contains(item_.ID)) {
                    _currentItems.add(item_.ID);
                    if (checkLastNotificationTime())
                        Notifications.onOrderHot();
                }
            }

            public void onDeltaDelete(DataProxy owner_, DataItem item_) {
                super.onDeltaDelete(owner_, item_);
                _currentItems.remove(item_.ID);
            }

            @Override
            protected void afterSubscribeOnDelta() {
                super.afterSubscribeOnDelta();
                // Takes a snapshot of the reloaded IDs, compares it with the previous set, then
                // replaces that set.
                List<Long> newItems = CxCollections.convert(get().getInnerList(), CONVERTER_GET_ID);
                checkNotifyReload(newItems);
                _currentItems = newItems;
            }

            private void checkNotifyReload(List<Long> newItems_) {
                if (_isLoaded) {
                    // The throttle is checked before any new ID is looked for, so a reload with no
                    // new orders still sets the timestamp. A reload at t=0 without new IDs
                    // therefore silences an insert at t=2000.
                    if (checkLastNotificationTime()) {
                        for (Long id : newItems_)
                            if (!_currentItems.contains(id)) {
                                Notifications.onOrderHot();
                                // At most one sound per reload, however many new IDs it brings.
                                break;
                            }
                    }
                } else
                    _isLoaded = true;
            }

            private boolean checkLastNotificationTime() {
                long now = InternalClock.now().getTime();
                // The comparison is strict: with the last sound at 10000, a call at 13000 gives a
                // gap of 3000 and returns false, while a call at 13001 returns true and moves the
                // timestamp to 13001.
                if (_lastNotification == null || (now - _lastNotification) > MIN_NOTIFICATION_INTERVAL) {
                    _lastNotification = now;
                    return true;
                } else
                    return false;
            }
        };
    }

    private Long getDefaultGroupID() {
        Long result = (Long) getOwner().getExtraParam("DefaultGroupID");
        // A missing "DefaultGroupID" is sent as group 0.
        return result == null ? 0 : result;
    }

    private Long getIDParkingForHotOrders() {
        Long idParking = getOwner().IDCurrentParking.get();
        if (idParking == null)
            idParking = getOwner().IDReleaseParking.get();
        return idParking;
    }

    public int getAcquiringType() {
        Integer result = (Integer) getOwner().getExtraParam("AcquiringType");
        // A missing "AcquiringType" is reported as 0.
        return result == null ? 0 : result;
    }

    public String getAcquiringLogin() {
        // Returns null when "AcquiringLogin" is absent or the extra params are not set.
        return (String) getOwner().getExtraParam("AcquiringLogin");
    }

    /**
     * Maps each order to its ID, so afterSubscribeOnDelta can compare reloads by ID.
     */
    private final ItemConverter<Order, Long> CONVERTER_GET_ID = new ItemConverter<Order, Long>() {

        public Long convert(Order item_) {
            return item_.ID;
        };
    };

    private GenericDataProxyWrapper<Order> _viewOrdersHot;
}
