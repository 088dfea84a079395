/*
 * Binds the reserved-orders page to the crossplatform Order type and adds a timer that redraws the
 * list through the activity's handler while the page and the service are active. Rows for orders
 * that are not previous use an inner row type. That row reserves or unreserves by order state and
 * routes the action through onItemButtonClick, so subclasses can change it.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.os.Handler;

import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.taxi.driver.R;

public class PageReservedOrders_1_2 extends PageReservedOrders_1_1<Order> {

	public PageReservedOrders_1_2(UIContent owner_, Context context_,
			String proxyTypeName_) {
		super(owner_, context_, proxyTypeName_);
	}

	@Override
	protected Handler getHandler() {
		return _owner.getActivity().getHandler();
	}

	@Override
	protected boolean shouldStartRefreshUITimer() {
		return isActive() && _owner.isServiceActive();
	}

	@Override
	protected void onRefreshUITimer() {
		// Only redraws the existing rows; no data is reloaded.
		if (_owner.getModulesReady() && _exListAdapter != null)
			_exListAdapter.notifyDataSetChanged();
	}

	@Override
	protected CxExpandableListGroupItem createOrderListItem(Order order_) {
		// Previous orders keep the base row and its IDCar-based behaviour.
		return order_.IsPrevious ? super.createOrderListItem(order_)
				: new OrderListItemEx(order_);
	}

	protected void onItemButtonClick(Order dataItem_) {
		// state 11: planned order
		if (dataItem_.State != OrderStates.Planned) {
			_owner.startCall("Taxi.ReserveOrder", new ParamValue("IDOrder",
					dataItem_.ID));
		} else {
			_owner.startCall("Taxi.UnreserveOrder", new ParamValue("IDOrder",
					dataItem_.ID));
		}
	}

	/**
	 * Unlike the base row, accept or refuse follows State == Planned rather than IDCar.
	 */
	class OrderListItemEx extends CxListExItemOrder<Order> {

		public OrderListItemEx(Order dataItem_) {
			super(PageReservedOrders_1_2.this._owner, dataItem_);
		}

		@Override
		public String getDialogText() {
			return isPlanned() ? "Отказаться от заказа \""
					+ getDataItem().Name + "\"" : "Принять заказ \""
					+ getDataItem().Name + "\"";
		}

		@Override
		protected int getChildLayoutID() {
			return isPlanned() ? R.layout.cx_list_item_child_refuse
					: R.layout.cx_list_item_child_accept;
		}

		@Override
		protected void onDialogOk() {
			super.onDialogOk();
			PageReservedOrders_1_2.this.onItemButtonClick(getDataItem());
		}

		private boolean isPlanned() {
			return getDataItem().State == OrderStates.Planned;
		}
	}

}
