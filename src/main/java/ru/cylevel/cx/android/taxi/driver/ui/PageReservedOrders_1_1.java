/*
 * Shows a driver page that lists orders in an expandable list with planned, reserved and available
 * sections, each under a separator. A proxy wrapper loads the orders for the current car, and its
 * reload and subscription callbacks call tryReload. tryReload splits the orders into sections,
 * filters the available ones by the service's reserve interval, sorts each section by delivery
 * time and rebuilds the item list shared with the adapter. Each row's confirm dialog asks the
 * owner to reserve or unreserve the order. Subclasses hook in through createOrderListItem,
 * beforeNotifyDataSetChanged and the add helpers, which all append to that one list.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoGroupDataItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoListAdapter;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListEmptyItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListSeparatorItem;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.utils.ReservedOrdersSortMode;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.Func2;
import ru.cylevel.cx.utils.ItemSelector;

public class PageReservedOrders_1_1<TOrder extends Order> extends CxViewPage {
    
    /**
     * List row for one order. An order that already has an IDCar is offered refusal; one without
     * is offered acceptance.
     */
    public class CxListExItemReservedOrder extends CxExpandableInfoGroupDataItem<TOrder> {

	private final boolean _hasChildButton;

	public CxListExItemReservedOrder(Context context_, TOrder dataItem_) {
	    super(context_, dataItem_);
	    // Fixed when the row is built, so a row keeps the _canCancelPreviousOrder value read
	    // before the tryReload that created it.
	    _hasChildButton = dataItem_.IsPrevious || _canCancelPreviousOrder;
	}

	@Override
	public int getLayoutID() {
	    return R.layout.cx_list_item_fixed;
	}

	@Override
	protected int getChildLayoutID() {
	    // Rows without a child button get the no-button layout. Otherwise a null IDCar picks the
	    // accept layout and a set IDCar the refuse layout, matching getDialogText and onDialogOk.
	    return _hasChildButton ? (getDataItem().IDCar == null ? R.layout.cx_list_item_child_accept
		: R.layout.cx_list_item_child_refuse)
		: R.layout.cx_list_item_child_no_button;
	}

	@Override
	public void setupView(View view_) {
	    final TextView vText = (TextView) view_.findViewById(R.id.cx_list_item_text);
	    if (vText != null)
		vText.setText(getDataItem().Name);
	}

	@Override
	public void setupChildView(View view_) {
	    super.setupChildView(view_);
	    final TextView text = (TextView) view_.findViewById(R.id.cx_list_item_text);
	    if (text != null)
		text.setText(getDataItem().Name);
	}

	@Override
	public boolean childHasButton() {
	    return _hasChildButton;
	}

	@Override
	public int getChildButtonID() {
	    return R.id.cx_list_item_button;
	}

	@Override
	public String getDialogText() {
	    return getDataItem().IDCar == null ? "Принять заказ \"" + getDataItem().Name + "\""
		: "Отказаться от заказа \"" + getDataItem().Name + "\"";
	}

	/**
	 * After the base handling, starts Taxi.ReserveOrder for an order with no IDCar and
	 * Taxi.UnreserveOrder otherwise. The list itself is not touched here.
	 */
	@Override
	protected void onDialogOk() {
	    super.onDialogOk();
	    if (getDataItem().IDCar == null) {
		_owner.startCall("Taxi.ReserveOrder", new ParamValue("IDOrder", getDataItem().ID));
	    } else {
		_owner.startCall("Taxi.UnreserveOrder", new ParamValue("IDOrder", getDataItem().ID));
	    }
	}

    }

    /**
     * Lets rows for orders that are not previous still get a child button. It is read from the
     * service in onViewCreated and onShow.
     */
    private boolean _canCancelPreviousOrder;

    private void refreshCanCancelPreviousOrder() {
	final Boolean value = _owner.serviceCallBool("Taxi.CanCancelPreviousOrder");
	// A null answer from the service counts as false.
	_canCancelPreviousOrder = value != null ? value.booleanValue() : false;
    }

    @Override
    public View createView(ViewGroup parent_) {
	return inflate(parent_, R.layout.page_reserved_orders);
    }

    protected UIContent _owner;
    /**
     * Backing list passed to the adapter. tryReload clears and refills it in place, so the adapter
     * must be notified after each rebuild.
     */
    private final ArrayList<CxExpandableListGroupItem> _exListItems;
    protected CxExpandableInfoListAdapter _exListAdapter;
    private GenericDataProxyWrapperUI<TOrder> _viewOrders;

    private final CxExpandableListEmptyItem _emptyItemReserved = new CxExpandableListEmptyItem("Нет забронированных заказов",
	"Вы можете добавить их, выбрав из списка ниже и нажав \"Принять\"");
    private final CxExpandableListEmptyItem _emptyItemPlanned = new CxExpandableListEmptyItem("Нет запланированных заказов", "",
	R.layout.cx_list_item_no_items_double_caption);

    private final CxExpandableListSeparatorItem _separatorItemPlanned = new CxExpandableListSeparatorItem(
	"Запланированные заказы");
    private final CxExpandableListSeparatorItem _separatorItemReserved = new CxExpandableListSeparatorItem(
	"Забронированные заказы");
    private final CxExpandableListSeparatorItem _separatorItemAvailable = new CxExpandableListSeparatorItem("Доступные заказы");

    private final List<TOrder> plannedOrders = new ArrayList<TOrder>();
    private final List<TOrder> reservedOrders = new ArrayList<TOrder>();
    private final List<TOrder> availableOrders = new ArrayList<TOrder>();

    protected final Comparator<TOrder> comparatorAsc = new Comparator<TOrder>() {
	public int compare(TOrder lhs, TOrder rhs) {
	    return compareOrders(lhs, rhs);
	};
    };

    /**
     * Swaps the arguments, so orders without a delivery time sort last instead of first.
     */
    protected final Comparator<TOrder> comparatorDesc = new Comparator<TOrder>() {
	public int compare(TOrder lhs, TOrder rhs) {
	    return compareOrders(rhs, lhs);
	};
    };

    /**
     * Answers true for an order with no delivery time or one due after the threshold in
     * milliseconds. For example, with a threshold of now + 1,800,000, an order due in 45 minutes
     * gives true and one due in 20 minutes gives false.
     */
    private final Func2<TOrder, Long, Boolean> SELECTOR_EXPIRED_ORDER = new Func2<TOrder, Long, Boolean>() {
	@Override
	public Boolean perform(TOrder item_, Long threshold_) {
	    return item_.DeliveryTime == null || item_.DeliveryTime.getTime() > threshold_ ? true : false;
	}
    };

    public PageReservedOrders_1_1(UIContent owner_, Context context_, String proxyTypeName_) {
	super(context_, R.drawable.art_614_lock, R.string.title_page_reserved_orders, "ReservedOrders");
	_owner = owner_;
	_exListItems = new ArrayList<CxExpandableListGroupItem>();
	_viewOrders = new GenericDataProxyWrapperUI<TOrder>(proxyTypeName_, "Taxi.OrdersReserved", true) {
	    @Override
	    protected ParamValue[] getParameters() {
		return new ParamValue[] { new ParamValue("inIDCar", _owner.getCurrentCar()) };
	    }

	    @Override
	    public void afterReload(DataProxy proxy) {
		tryReload();
	    }

	    @Override
	    protected void afterSubscribeOnDelta() {
		super.afterSubscribeOnDelta();
		// If the page is no longer active when the subscription completes, the wrapper is closed
		// instead of showing the data.
		if (PageReservedOrders_1_1.this.isActive()) {
		    tryReload();
		    hideProgressBar();
		} else
		    close();
	    }
	};
    }

    @Override
    protected void onViewCreated(View view_) {
	super.onViewCreated(view_);
	final ExpandableListView expList = (ExpandableListView) view_.findViewById(R.id.listex_reserved_orders);
	// Gives the list a header before the first tryReload, which clears and replaces everything.
	_exListItems.add(_separatorItemReserved);
	_exListAdapter = new CxExpandableInfoListAdapter(view_.getContext(), _exListItems);
	expList.setAdapter(_exListAdapter);
	refreshCanCancelPreviousOrder();
    }

    @Override
    public void onShow() {
	super.onShow();

	// Refreshed before the load starts, so rows built by the resulting tryReload see the current
	// value.
	refreshCanCancelPreviousOrder();
	// The progress bar is shown only when startLoad returns true. afterSubscribeOnDelta or onHide
	// hides it.
	if (_viewOrders.startLoad())
	    showProgressBar();
    }

    @Override
    public void onHide() {
	super.onHide();
	hideProgressBar();
    }

    @Override
    protected void closeTemporaryData() {
	super.closeTemporaryData();
	_viewOrders.close();
    }

    /**
     * Returns false and changes nothing until the proxy has data and onViewCreated has created the
     * adapter.
     */
    protected boolean tryReload() {
	boolean result = false;
	final GenericDataProxy<TOrder> ordersProxy = _viewOrders.get();
	if (ordersProxy != null && _exListAdapter != null) {
	    final List<TOrder> innerList = ordersProxy.getInnerList();

	    plannedOrders.clear();
	    reservedOrders.clear();
	    availableOrders.clear();
	    setUpdateTime();
	    final Long idCar = _owner.getCurrentCar();
	    final Integer minutesThreshold = _owner.serviceCallInt("Taxi.GetReserveOrderIntervalMinutes");

	    // The target lists are, in order, planned, reserved and available. The first selector
	    // matches this car's Planned orders that are not previous; the second matches any order of
	    // this car.
	    CxCollections.split(innerList, plannedOrders, reservedOrders, availableOrders, new ItemSelector<TOrder>() {
		@Override
		public boolean allow(TOrder item_) {
		    // state 11: planned order
		    return CxComparer.isEqualGeneric(idCar, item_.IDCar) && item_.State == OrderStates.Planned
			&& !item_.IsPrevious;
		}
	    }, new ItemSelector<TOrder>() {
		@Override
		public boolean allow(TOrder item_) {
		    return CxComparer.isEqualGeneric(idCar, item_.IDCar);
		}
	    });

	    // A positive interval filters the available list against now plus the interval, so 30
	    // minutes gives now + 1,800,000 ms. A null or non-positive interval skips the filter.
	    if (minutesThreshold != null && minutesThreshold > 0) {
		final long threshold = InternalClock.now().getTime() + minutesThreshold * 60000;
		CxCollections.remove(availableOrders, threshold, SELECTOR_EXPIRED_ORDER);
	    }

	    _exListItems.clear();
	    // Any sort setting other than TimeAsc sorts every section descending.
	    final boolean sortAsc = CxComparer.isEqual(_owner.getParamInt("RESERVED_ORDERS_SORT"), ReservedOrdersSortMode.TimeAsc);
	    // Planned and reserved sections always appear, with a placeholder row when they are empty.
	    // The available section appears only when it has orders.
	    _exListItems.add(_separatorItemPlanned);
	    if (plannedOrders != null && !plannedOrders.isEmpty()) {
		Collections.sort(plannedOrders, sortAsc ? comparatorAsc : comparatorDesc);
		addItemsToExList(plannedOrders);
	    } else
		_exListItems.add(_emptyItemPlanned);
	    _exListItems.add(_separatorItemReserved);
	    if (reservedOrders != null && !reservedOrders.isEmpty()) {
		Collections.sort(reservedOrders, sortAsc ? comparatorAsc : comparatorDesc);
		addItemsToExList(reservedOrders);
	    } else
		_exListItems.add(_emptyItemReserved);

	    if (availableOrders != null && !availableOrders.isEmpty()) {
		addItemToExList(_separatorItemAvailable);
		Collections.sort(availableOrders, sortAsc ? comparatorAsc : comparatorDesc);
		addItemsToExList(availableOrders);
	    }
	    // Subclasses append further sections here, after available and before the adapter is
	    // notified.
	    beforeNotifyDataSetChanged(sortAsc);
	    _exListAdapter.notifyDataSetChanged();
	    result = true;
	}
	return result;
    }

    protected void beforeNotifyDataSetChanged(boolean sortAsc_) {
    }

    protected void addItemsToExList(List<TOrder> orders_) {
	for (final TOrder order : orders_)
	    _exListItems.add(createOrderListItem(order));
    }

    protected void addItemToExList(CxExpandableListGroupItem item_) {
	_exListItems.add(item_);
    }

    protected CxExpandableListGroupItem createOrderListItem(TOrder order) {
	return new CxListExItemReservedOrder(_owner.getActivity(), order);
    }

    /**
     * Orders without a delivery time rank before timed ones and equal to each other; timed orders
     * compare by date. For example, (null, 10:00) gives -1.
     */
    private int compareOrders(TOrder lhs, TOrder rhs) {
	final boolean isNullL = lhs.DeliveryTime == null;
	final boolean isNullR = rhs.DeliveryTime == null;
	int i = 0;
	if (isNullL)
	    i = isNullR ? 0 : -1;
	else
	    i = isNullR ? 1 : lhs.DeliveryTime.compareTo(rhs.DeliveryTime);
	return i;
    }

}
