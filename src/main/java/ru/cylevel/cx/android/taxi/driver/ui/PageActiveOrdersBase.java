/*
 * Shows the orders offered to the current car as an expandable list and raises a new-order
 * notification. Showing the page starts a load through an anonymous data-proxy wrapper whose only
 * parameter is the current car. When the first data arrives, and after each reload, the wrapper
 * snapshots the order IDs and rebuilds the list through tryReload. After a reload,
 * checkNotification compares the fresh list with the previous IDs before that snapshot is
 * replaced, so the order of calls in afterReload matters. Closing the page clears the notification
 * throttle and closes the proxy.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoGroupDataItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoListAdapter;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListSeparatorItem;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.utils.ActiveOrdersSortMode;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.CxComparer;

public class PageActiveOrdersBase<TOrder extends Order>
        extends CxViewPage {
    protected final ArrayList<CxExpandableListGroupItem> _exListItems;
    protected CxExpandableInfoListAdapter _exListAdapter;
    /**
     * The base fillItems and the empty-list case both put this header at the top of each rebuild.
     */
    protected final CxExpandableListSeparatorItem _separatorItemCommon = new CxExpandableListSeparatorItem("Распределение заказов");
    private final String _proxyTypeName;
    private final GenericDataProxyWrapperUI<TOrder> _viewOrders;
    /**
     * IDs of the list as it was after the previous load or reload; checkNotification uses them to
     * spot new orders.
     */
    private List<Long> _currentIDs;
    private boolean _shouldNotify = false;
    private Date _lastNotificationTime;
    /**
     * Milliseconds that must pass after a notification before another can be raised.
     */
    private static final int MIN_NOTIFICATION_INTERVAL = 3000;
    protected UIContent _owner;

    public PageActiveOrdersBase(final UIContent owner_, Context context_, final String proxyTypeName_) {
        super(context_, R.drawable.art_079_scroll, R.string.title_page_active_orders, "ActiveOrders");
        _owner = owner_;
        _proxyTypeName = proxyTypeName_;
        _currentIDs = new ArrayList<Long>();
        _exListItems = new ArrayList<CxExpandableListGroupItem>();

        _viewOrders = new GenericDataProxyWrapperUI<TOrder>(_proxyTypeName, "Taxi.OrdersDistibution", true) {
            @Override
            protected ParamValue[] getParameters() {
                // The current car id is read each time parameters are requested.
                return new ParamValue[]
                        {new ParamValue("inIDCar", _owner.getCurrentCar())};
            }

            @Override
            protected void beforeSubscribeOnDelta() {
                // First data after subscribing: the progress bar from onShow is dropped, the IDs
                // are snapshotted without any notification, and the list is built.
                super.beforeSubscribeOnDelta();
                hideProgressBar();
                refreshIDList();
                tryReload();
            }

            @Override
            public void afterReload(DataProxy proxy_) {
                super.afterReload(proxy_);
                // This runs before refreshIDList so that new orders are found against the previous
                // snapshot; swapping the two would never find a new ID.
                if (_shouldNotify)
                    checkNotification();
                refreshIDList();
                tryReload();
            }
        };
    }


    public View createView(ViewGroup parent_) {
        return inflate(parent_, R.layout.page_active_orders);
    }

    @Override
    protected void onViewCreated(View view_) {
        super.onViewCreated(view_);
        ExpandableListView expList = (ExpandableListView) view_.findViewById(R.id.listex_active_orders);
        _exListItems.add(_separatorItemCommon);
        _exListAdapter = new CxExpandableInfoListAdapter(view_.getContext(), _exListItems);
        expList.setAdapter(_exListAdapter);
    }


    @Override
    public void onShow() {
        super.onShow();

        // The page notifies unless ORDERS_BACKGROUND_NOTIFY is exactly true; a missing or false
        // value enables it.
        _shouldNotify = !Boolean.TRUE.equals(_owner.getParamBool("ORDERS_BACKGROUND_NOTIFY"));

        // A missing repository is only logged, and the load is started anyway.
        if (getRepository() == null)
            CxLog.w("{0}.onShow: DataProxyRepositoryUI is null", getClass().getSimpleName());
        showProgressBar();
        _viewOrders.startLoad();
    }

    @Override
    public void onHide() {
        super.onHide();
        hideProgressBar();
    }


    @Override
    protected void closeTemporaryData() {
        super.closeTemporaryData();
        // Resetting the time lets the first reload after reopening notify at once.
        _lastNotificationTime = null;
        _viewOrders.close();
    }


    /**
     * Rebuilds _exListItems from the proxy's list and refreshes the adapter. It does nothing and
     * returns false while no data has arrived or the view, and with it the adapter, has not been
     * created yet.
     */
    private boolean tryReload() {
        boolean itemsCreated = false;

        List<TOrder> items = getViewInnerList();
        if (items != null && _exListAdapter != null) {
            _exListItems.clear();

            // An ACTIVE_ORDERS_SORT value equal to NewFirst reverses the list; any other or
            // missing value keeps the proxy order.
            boolean isSortNewFirst = CxComparer.isEqual(_owner.getParamInt("ACTIVE_ORDERS_SORT"), Integer.valueOf(ActiveOrdersSortMode.NewFirst));
            if (items.isEmpty()) {
                _exListItems.add(_separatorItemCommon);
            } else {
                fillItems(items, isSortNewFirst);
            }
            _exListAdapter.notifyDataSetChanged();
            itemsCreated = true;
        }

        return itemsCreated;
    }

    /**
     * Adds the header, then one row per order; with isSortNewFirst the list is walked from its
     * end, so orders A, B, C appear as C, B, A.
     */
    protected void fillItems(List<TOrder> innerList, boolean isSortNewFirst) {

        _exListItems.add(_separatorItemCommon);
        if (isSortNewFirst) {

            for (int i = innerList.size() - 1; i >= 0; i--) {
                TOrder item_ = innerList.get(i);
                _exListItems.add(createListItem(item_));
            }
        } else {

            for (TOrder item_ : innerList)
                _exListItems.add(createListItem(item_));
        }
    }

    /**
     * Hook for the row type; PageActiveOrders_1_2 overrides it.
     */
    protected CxExpandableListGroupItem createListItem(TOrder order_) {
        return new CxListExItemActiveOrder(_owner.getActivity(), order_);
    }

    private void checkNotification() {
        List<TOrder> items = getViewInnerList();
        if (items != null) {
	    boolean doNotify = false;
            boolean canNotify = _lastNotificationTime == null;
            // canNotify short-circuits the check so a null last time is never dereferenced.
            // Otherwise more than 3000 ms must have passed: a notification at 10000 ms blocks
            // notifications from reloads until after 13000 ms.
            if (canNotify || InternalClock.now().getTime() - _lastNotificationTime.getTime() > MIN_NOTIFICATION_INTERVAL) {
                if (!items.isEmpty()) {
                    // notify only when an order not seen in the previous list appears
                    if (!_currentIDs.isEmpty()) {
                        for (TOrder item: items) {
                            if (!_currentIDs.contains(item.ID)) {
                                doNotify = true;
                                break;
                            }
                        }
                    } else
                        doNotify = true;
                    if (doNotify)
                        notifyNewOrder();                            
                }
            }
        }
    }

    private void notifyNewOrder() {
        // Starts the throttle window that checkNotification measures against.
        _lastNotificationTime = InternalClock.now();
        _owner.serviceCall("Taxi.NotifyNewOrder");
    }

    private void refreshIDList() {
        _currentIDs.clear();
        List<TOrder> orders = getViewInnerList();
        if (orders != null) {
            for (TOrder order : orders) {
                _currentIDs.add(order.ID);
            }
        }
            
    }
    
    private List<TOrder> getViewInnerList() {
        // Null until the wrapper has data; callers treat that as no list.
        GenericDataProxy<TOrder> dataProxy = _viewOrders.get();
        return dataProxy == null ? null : dataProxy.getInnerList();
    }


    /**
     * Row for one order in the base page. The group row uses a fixed layout with only the name,
     * and the child row's button opens the dialog for taking the order from distribution.
     */
    private class CxListExItemActiveOrder
            extends CxExpandableInfoGroupDataItem<TOrder> {

        public CxListExItemActiveOrder(Context context_, TOrder dataItem_) {
            super(context_, dataItem_);
        }


        public int getLayoutID() {
            return R.layout.cx_list_item_fixed;
        }

        @Override
        protected int getChildLayoutID() {
            return R.layout.cx_list_item_child_accept;
        }

        @Override
        public void setupView(View view_) {
            TextView vText = (TextView) view_.findViewById(R.id.cx_list_item_text);
            vText.setText(getDataItem().Name);
        }

        public void setupChildView(View view_) {
            super.setupChildView(view_);
            TextView text = (TextView) view_.findViewById(R.id.cx_list_item_text);
            text.setText(getDataItem().Name);
        }

        public boolean childHasButton() {
            return true;
        }

        public int getChildButtonID() {
            return R.id.cx_list_item_button;
        }

        public String getDialogText() {
            return null;
        }

        @Override
        protected void handleButtonClick(View v) {
            TOrder order = getDataItem();
            if (order != null) {
                _owner.showGetOrderFromDistributionDialog(order, true);
            }
        }
    }

}
