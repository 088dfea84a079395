/*
 * Extends the page with a hot-orders section. A second proxy wrapper loads Taxi.OrdersHot for the
 * default group and a parking ID fetched from the service. Each show or refresh re-reads the
 * parking ID, then either starts the hot load or closes the wrapper and rebuilds the list.
 * Callbacks from both wrappers run the shared tryReload, which appends the hot rows in
 * beforeNotifyDataSetChanged. What a button press on a hot order does depends on the car's current
 * state.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.cylevel.cx.android.common.ui.listex.CxExpandableListSeparatorItem;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;

public class PageReservedOrders_1_3 extends PageReservedOrders_1_2 {

    private GenericDataProxyWrapperUI<Order> _viewOrdersHot;
    private final CxExpandableListSeparatorItem _separatorItemHot = new CxExpandableListSeparatorItem("Горящие заказы");
    /**
     * Set in reloadHotOrders before startLoad, because getParameters sends it as inIDParking.
     */
    private Long _idParking;

    public PageReservedOrders_1_3(UIContent owner_, Context context_, String proxyTypeName_) {
	super(owner_, context_, proxyTypeName_);
	_viewOrdersHot = new GenericDataProxyWrapperUI<Order>(proxyTypeName_, "Taxi.OrdersHot", true) {
	    @Override
	    protected ParamValue[] getParameters() {
		return new ParamValue[] { new ParamValue("inIDGroup", _owner.serviceCallLong("Taxi.GetDefaultGroupID")),
		    new ParamValue("inIDParking", _idParking) };
	    }

	    @Override
	    public void afterReload(DataProxy proxy) {
		tryReload();
	    }

	    @Override
	    protected void afterSubscribeOnDelta() {
		super.afterSubscribeOnDelta();
		if (PageReservedOrders_1_3.this.isActive()) {
		    tryReload();
		    hideProgressBar();
		} else
		    close();
	    }
	};
    }

    @Override
    public void onShow() {
	super.onShow();
	reloadHotOrders();
    }

    private void reloadHotOrders() {
	_idParking = _owner.serviceCallLong("Taxi.GetIDParkingForHotOrders");
	// A null or zero parking ID means no hot section: the wrapper is closed and the list is
	// rebuilt at once.
	if (_idParking == null || _idParking == 0) {
	    _viewOrdersHot.close();
	    tryReload();
	} else
	    _viewOrdersHot.startLoad();
    }

    public void refresh() {
	super.refresh();
	reloadHotOrders();
    }

    @Override
    protected void beforeNotifyDataSetChanged(boolean sortAsc_) {
	super.beforeNotifyDataSetChanged(sortAsc_);
	final GenericDataProxy<Order> proxyOrdersHot = _viewOrdersHot.get();
	final List<Order> innerList = proxyOrdersHot == null ? null : proxyOrdersHot.getInnerList();
	if (innerList != null && !innerList.isEmpty()) {
	    addItemToExList(_separatorItemHot);
	    Collections.sort(innerList, sortAsc_ ? comparatorAsc : comparatorDesc);
	    addItemsToExList(innerList);
	}
    }

    @Override
    protected void closeTemporaryData() {
	super.closeTemporaryData();
	_viewOrdersHot.close();
    }

    @Override
    protected void onItemButtonClick(Order dataItem_) {
	// state 14: hot order
	if (dataItem_.State == OrderStates.Hot) {
	    // Online opens the distribution dialog. Order, Pause and Assigned fall back to the base
	    // action, which reserves because a hot order is not Planned. Any other state shows a toast
	    // naming the state.
	    final int carState = _owner.getCurrentState();
	    switch (carState) {
	    case CarStates.Online:
		_owner.showGetOrderFromDistributionDialog(dataItem_, false);
		break;
	    case CarStates.Order:
	    case CarStates.Pause:
	    case CarStates.Assigned: {
		super.onItemButtonClick(dataItem_);
		break;
	    }
	    default:
		_owner.showToast("Невозможно принять горящий заказ находясь в состоянии \""
		    + CarStates.getStateCaption(carState) + "\"");
		break;
	    }
	} else
	    super.onItemButtonClick(dataItem_);
    }

}
