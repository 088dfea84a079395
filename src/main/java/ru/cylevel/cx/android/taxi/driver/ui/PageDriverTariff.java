/*
 * Shows the driver's tariffs as an expandable list in three sections: active, purchased and
 * available, rebuilt from a binary TariffsPlanInfo. tryReload first tries a synchronous Base64
 * result and, when that is missing, starts an asynchronous call whose callback feeds reloadItems.
 * Tapping a purchased tariff asks to activate it, and tapping an available one asks to buy it. The
 * activate, buy and fallback calls all share one callback, so the list is rebuilt from whatever
 * bytes the call returns. _listItems is the very list handed to the adapter, so reloadItems edits
 * it in place and then notifies.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoListAdapter;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListChildItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListEmptyItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemText;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListSeparatorItem;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.TariffsPlanInfo;
import ru.cylevel.cx.taxi.driver.R;

public class PageDriverTariff extends CxViewPage {
	private CxExpandableInfoListAdapter _adapter;
	private ExpandableListView _exList;

	private ArrayList<CxExpandableListGroupItem> _listItems;
	private TariffsPlanInfo _tariffs;

	/**
	 * The separators and empty placeholders are built once and reused by every rebuild.
	 */
	private final CxExpandableListSeparatorItem _separatorItemActive = new CxExpandableListSeparatorItem("Активный тариф");
	private final CxExpandableListSeparatorItem _separatorItemPurchased = new CxExpandableListSeparatorItem("Приобретенные тарифы");
	private final CxExpandableListSeparatorItem _separatorItemAvailable = new CxExpandableListSeparatorItem("Доступные тарифы");

	private final CxExpandableListEmptyItem _noActiveItem = new CxExpandableListEmptyItem("Отсутствует активный тариф", "Вы можете активировать один из тарифов ниже");

	private final CxExpandableListEmptyItem _noPurchasedItem = new CxExpandableListEmptyItem("Нет приобретенных тарифов", "Вы можете приобрести тарифы, представленные ниже");

	private final UIContent _owner;
	private UIContentBase.ServiceCallCB _refreshDataServiceCB;

	public PageDriverTariff(UIContent owner_, Context context_) {
		super(context_, R.drawable.xpart_449_auction, R.string.title_page_driver_tariff, "DriverTariff");
		_owner = owner_;
		// After the base handling, the returned bytes are parsed into the list, so a successful
		// activate or buy redraws the tariffs at once.
		_refreshDataServiceCB = new UIContentBase.ServiceCallCB(_owner) {
			@Override
			protected void onSuccess(Map<String, Object> results_, byte[] resultData_) {
				super.onSuccess(results_, resultData_);
				reloadItems(resultData_);
			}
		};
	}

	@Override
	public View createView(ViewGroup parent_) {
		return inflate(parent_, R.layout.page_driver_tariff);
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	@Override
	protected void onViewCreated(View view_) {
		super.onViewCreated(view_);

		// The adapter holds this list instance, so later code only clears and refills it and never
		// reassigns it.
		_listItems = new ArrayList<CxExpandableListGroupItem>();
		_exList = (ExpandableListView) view_.findViewById(R.id.exListView);

		_adapter = new CxExpandableInfoListAdapter(view_.getContext(), _listItems);
		_exList.setAdapter(_adapter);
	}

	@Override
	public void onShow() {
		super.onShow();

		tryReload();
	}

	@Override
	public void refresh() {
		super.refresh();

		tryReload();
	}

	private void tryReload() {
		if (_adapter != null) {
			String data_sync = _owner.serviceCallStr("Taxi.GetTariffsSync");
			// A sync result shorter than four characters counts as no data, and the asynchronous
			// call is used instead. Before the view exists (_adapter is null), nothing happens.
			if (data_sync != null && data_sync.length() >= 4) {
				reloadItems(Base64.decodeLines(data_sync));
			} else {
				_owner.startCall("Taxi.GetTariffs", _refreshDataServiceCB);
			}
		}
	}

	/**
	 * Rows are built in this order: the active separator, then the active plan or a placeholder,
	 * then the purchased separator, each purchased plan or a placeholder, then the available
	 * separator and each available plan. The available section has no placeholder. For example, no
	 * active plan, two purchased plans and none available gives six rows.
	 */
	protected void reloadItems(byte[] data_) {
		if (_listItems != null && _adapter != null) {
			try {
				_listItems.clear();
				_tariffs = new TariffsPlanInfo();

				BinaryRWHelper.read(data_, _tariffs);
				_listItems.add(_separatorItemActive);

				if (_tariffs.ActivetedPlan != null) {
					_listItems.add(new CxExpandableListGroupItemText<>(_tariffs.ActivetedPlan.Name, null, R.layout.cx_list_item));
				} else {
					_listItems.add(_noActiveItem);
				}

				_listItems.add(_separatorItemPurchased);

				if (_tariffs.PurchasedPlanList != null && _tariffs.PurchasedPlanList.length > 0) {
					for (int i = 0; i < _tariffs.PurchasedPlanList.length; i++) {
						_listItems.add(new ItemActivate(_tariffs.PurchasedPlanList[i]));
					}
				} else {
					_listItems.add(_noPurchasedItem);
				}

				_listItems.add(_separatorItemAvailable);

				if (_tariffs.TariffPlanList != null && _tariffs.TariffPlanList.length > 0) {
					for (int i = 0; i < _tariffs.TariffPlanList.length; i++) {
						_listItems.add(new ItemPurchase(_tariffs.TariffPlanList[i]));
					}
				}
			} catch (IOException e) {
				// The list was cleared before parsing, so a failure leaves whatever rows were
				// added so far, and the adapter below is still notified.
				CxLog.w(e, "UI: Unable to update tariffs");
				_owner.showToast("Не удалось обновить информацию о тарифах");
			}
			_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A row for a purchased tariff; on confirm it starts SetActivePlan with the tariff's ID. _me
	 * lets the inner click listener pass the row itself as the dialog's listener, because there
	 * this refers to the listener.
	 */
	class ItemActivate extends CxExpandableListGroupItemText<CxExpandableListChildItem> implements DialogInterface.OnClickListener {
		private ItemActivate _me = this;

		private NamedItem _item;

		public ItemActivate(NamedItem item_) {
			super(item_.Name, null, R.layout.cx_list_item);
			_item = item_;
		}

		@Override
		public void setupView(View view_) {
			super.setupView(view_);

			view_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view_) {
					CxDialogs.confirm(_owner.getActivity(), "Активировать тариф " + _item.Name + "?", _me);
				}
			});
		}

		@Override
		public void onClick(DialogInterface dialog_, int which_) {
			_owner.startCall("Taxi.SetActivePlan", _refreshDataServiceCB, new ParamValue("IDTariff", _item.ID));
		}
	}

	/**
	 * A row for an available tariff, shaped like ItemActivate, but on confirm it starts
	 * BuyTariffPlan with the tariff's ID.
	 */
	class ItemPurchase extends CxExpandableListGroupItemText<CxExpandableListChildItem> implements DialogInterface.OnClickListener {
		private ItemPurchase _me = this;

		private NamedItem _item;

		public ItemPurchase(NamedItem item_) {
			super(item_.Name, null, R.layout.cx_list_item);
			_item = item_;
		}

		@Override
		public void setupView(View view_) {
			super.setupView(view_);

			view_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view_) {
					CxDialogs.confirm(_owner.getActivity(), "Купить тариф " + _item.Name + "?", _me);
				}
			});
		}

		@Override
		public void onClick(DialogInterface dialog_, int which_) {
			_owner.startCall("Taxi.BuyTariffPlan", _refreshDataServiceCB, new ParamValue("IDTariff", _item.ID));
		}
	}
}
