/*
 * Active-orders page for the general order type. When the service reports a nonzero default group,
 * it splits rows under a group header and an other-orders header, and it uses CxListExItemOrder
 * rows that show time and distance. A refresh timer on the activity's handler redraws the adapter
 * while the page and the service are active, without reloading data.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListSeparatorItem;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;

public class PageActiveOrders_1_2
        extends PageActiveOrdersBase<Order> {

    /**
     * Set at each fillItems call before the selector runs; the selector compares each order's
     * IDGroup with it.
     */
    private Long _idDefaultGroup;
    private final CxExpandableListSeparatorItem _separatorItemGroupOrders = new CxExpandableListSeparatorItem("Заказы группы");
    private final CxExpandableListSeparatorItem _separatorItemOtherOrders = new CxExpandableListSeparatorItem("Заказы вне группы");
    private final ItemSelector<Order> SELECTOR_IS_DEFAULT_GROUP = new ItemSelector<Order>() {
        public boolean allow(Order item_) {
            return CxComparer.isEqual(_idDefaultGroup, item_.IDGroup);
        }
    };

    private final ItemConverter<Order, CxExpandableListGroupItem> CONVERTER_ORDER_LIST_ITEM = new ItemConverter<Order, CxExpandableListGroupItem>() {
        @Override
        public CxExpandableListGroupItem convert(Order item_) {
            return createListItem(item_);
        }
    };
    
    private final ArrayList<CxExpandableListGroupItem> _otherItems = new ArrayList<CxExpandableListGroupItem>() ;
    
    public PageActiveOrders_1_2(UIContent owner_, Context context_, final String proxyTypeName_) {
        super(owner_, context_, proxyTypeName_);
    }

    protected void fillItems(List<Order> innerList, boolean isSortNewFirst) {
        _idDefaultGroup = _owner.serviceCallLong("Taxi.GetDefaultGroupID");
        // Null or 0 means there is no default group, which gives the base single-header layout.
        boolean filterDefaultGroup = _idDefaultGroup != null && _idDefaultGroup != 0;
        setUpdateTime();
        if (!filterDefaultGroup)
            super.fillItems(innerList, isSortNewFirst);
        else {
            _otherItems.clear();
            // convertAndSplit receives _exListItems, already cleared by tryReload, and the freshly
            // cleared _otherItems; the count it returns decides whether the group header goes to
            // index 0, ahead of the rows it added.
            int countDefaultGroupOrders = CxCollections.convertAndSplit(innerList, _exListItems, _otherItems
                    , isSortNewFirst, SELECTOR_IS_DEFAULT_GROUP, CONVERTER_ORDER_LIST_ITEM);
            if (countDefaultGroupOrders > 0)
                _exListItems.add(0, _separatorItemGroupOrders);
            // Rows in _otherItems follow their own header at the end; the common header is not
            // used in this branch.
            if (!_otherItems.isEmpty()) {
                _exListItems.add(_separatorItemOtherOrders);
                _exListItems.addAll(_otherItems);
            }
        }
    }

    @Override
    protected Handler getHandler() {
        return _owner.getActivity().getHandler();
    }

    @Override
    protected boolean shouldStartRefreshUITimer() {
        // The timer runs only while the page is active and the service is running.
        return isActive() && _owner.isServiceActive();
    }

    @Override
    protected void onRefreshUITimer() {
        // Only existing rows are redrawn, so the countdown and distance texts can change between
        // data reloads; nothing is rebuilt.
        if (_owner.getModulesReady()) {
            if (_exListAdapter != null) {
                _exListAdapter.notifyDataSetChanged();
            }                            
        }
    }

    protected CxExpandableListGroupItem createListItem(Order order_) {
        return new CxListExItemActiveOrder(order_);
    }
    
    /**
     * Row whose child button opens the take-from-distribution dialog, like the base page's row,
     * but with time and distance fields.
     */
    public class CxListExItemActiveOrder extends CxListExItemOrder<Order> {
        public CxListExItemActiveOrder(Order dataItem_) {
            super(PageActiveOrders_1_2.this._owner, dataItem_);
        }
        
        @Override
        protected void handleButtonClick(View v) {
            Order order = getDataItem();
            if (order != null) {
                _owner.showGetOrderFromDistributionDialog(order, true);
            }
        }
    }
}
