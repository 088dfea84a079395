/*
 * Shows the list of taxi parkings and lets the driver pick one through the "Taxi.SetParking" call.
 * Parking records are read from a binary blob, taken either from a cached Base64 string returned
 * by a synchronous service call or from an asynchronous "Taxi.GetParkings" call. If any record has
 * a non-blank group caption, the page uses a grouped tree adapter with the current parking
 * selected. Otherwise it uses a flat adapter of clickable rows, swapping adapters on the view when
 * the mode changes. Both adapters are created once in the constructor and refilled on each show
 * and refresh.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoListAdapter;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListChildItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemTextImageClickable;
import ru.cylevel.cx.android.common.ui.listex.GroupedItemsExListAdapter;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;

public class PageParkings_1_1 extends CxViewPage {
	/**
	 * Reads one ParkingInfo per element of the collection in the binary data.
	 */
	public static final BinaryRWHelper.ReadAction<ParkingInfo> PARKING_INFO_READER = new BinaryRWHelper.ReadAction<ParkingInfo>() {
		@Override
		public ParkingInfo read(DataReaderLevel level_) throws IOException {
			ParkingInfo item = new ParkingInfo();
			item.read(level_);
			return item;
		}
	};
	
	/**
	 * Supplies the group key for the tree adapter; an item's GroupCaption decides which group it
	 * falls into.
	 */
	public static ItemConverter<ParkingInfo, String> PARKING_INFO_GET_GROUP = new ItemConverter<ParkingInfo, String>() {
		@Override
		public String convert(ParkingInfo item_) {
			return item_.GroupCaption;
		}
	};

	/**
	 * Both adapters wrap the lists created here, which are later cleared and refilled in place
	 * rather than replaced.
	 */
	public PageParkings_1_1(UIContent owner_, Context context_) {
		super(context_, R.drawable.art_655_flag1, R.string.title_page_parkings, "Parkings");
		_owner = owner_;
		
		_parkings = new ArrayList<>();
		_listItems = new ArrayList<>();
		_adapterList = new CxExpandableInfoListAdapter(context_, _listItems);
		_adapterTree = new GroupedItemsExListAdapter<ParkingInfo>( 
				_context, _parkings, PARKING_INFO_GET_GROUP,
				R.layout.cx_list_item_with_left_image, -1, R.drawable.art_655_flag1_disabled, R.drawable.art_655_flag1);
	}
	
	@Override
	public View createView(ViewGroup parent_) {
		return this.inflate(parent_, R.layout.page_parkings);
	}

	@Override
	protected void onViewCreated(View view_) {
		super.onViewCreated(view_);
		_exList = (ExpandableListView)view_.findViewById(R.id.parkings_exlist);
		if (hasGroups())
			_exList.setAdapter(_adapterTree);
		else
			_exList.setAdapter(_adapterList);
		_exList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Child clicks happen only in the tree adapter, so the indexes are resolved
				// against its grouped children.
				final ParkingInfo item = _adapterTree.getChildren().get(groupPosition).get(childPosition);
				// The tree selection moves only after the service reports success.
				_owner.startCall("Taxi.SetParking", new UIContentBase.ServiceCallCB(_owner) {
					@Override protected void onSuccess(Map<String,Object> results_, byte[] resultData_) {
						super.onSuccess(results_, resultData_);
						_adapterTree.setSelection(item, v);
					}
				}, new ParamValue("ID", item.ID), new ParamValue("Name", item.Name));
				
				return true;
			}
		});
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
	
	private final CxExpandableInfoListAdapter _adapterList;
	private final GroupedItemsExListAdapter<ParkingInfo> _adapterTree;
	private ExpandableListView _exList;
	private final UIContent _owner;
	
	/**
	 * One row of the flat list, with a bright flag for the current parking and a dim one
	 * otherwise.
	 */
	class ParkingItem extends CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> {
		private boolean _isCurrent;

		private NamedItem _parking;
		
		public ParkingItem(final NamedItem parking_, boolean isCurrent_) {
			super(parking_.Name, null, isCurrent_ ? R.drawable.art_655_flag1 : R.drawable.art_655_flag1_disabled);
			_parking = parking_;
			_isCurrent = isCurrent_;
		}

		@Override
		public void onClick(View v) {
			// Clicking the parking that is already current starts no call.
			if (!_isCurrent) {
				_owner.startCall("Taxi.SetParking", 
						new ParamValue("ID", _parking.ID),
						new ParamValue("Name", _parking.Name));
			}
		}

	}
	
	private final List<ParkingInfo> _parkings;
	private final ArrayList<CxExpandableListGroupItem> _listItems;
	
	/**
	 * On an IOException the list has already been cleared, so whatever was read before the failure
	 * is still shown after the toast. Each Name is replaced by the display string built from the
	 * whole record.
	 */
	protected void reloadItems(byte[] data_) {
		
		try {
			_parkings.clear();
			BinaryRWHelper.readCollection(data_, _parkings, PARKING_INFO_READER);
			
			for (ParkingInfo p : _parkings) {
				p.Name = ParkingInfo.getParkingInfoAsString(p);
			}

		} catch (IOException e) {
			CxLog.w(e, "UI: Unable to update parkings");
			_owner.showToast("Не удалось обновить информацию о стоянках");
		}
		
		// May be null; CxComparer.isEqual then decides whether any parking matches.
		final Long idCurrentParking = _owner.serviceCallLong("Taxi.GetIDCurrentParking");
		// The data can arrive before the view exists; the adapters are filled anyway and attached
		// later in onViewCreated.
		boolean activated = _exList != null;
		
		// The mode is decided again from the new data, so a list that gains or loses group
		// captions switches adapters here.
		if (!hasGroups()) {
			_listItems.clear();
			
			for (final NamedItem parking : _parkings) {
				final boolean isCurrent = CxComparer.isEqual(parking.ID, idCurrentParking);
				_listItems.add(new ParkingItem(parking, isCurrent));
			}
			if (activated) {
				boolean hasAdapter = _exList.getAdapter() == _adapterList;
				if (hasAdapter)
					_adapterList.notifyDataSetChanged();
				else
					_exList.setAdapter(_adapterList);
			}
		} else {
			// Null when no parking has the current id; the tree then shows no selection and
			// expands nothing unless every group is expanded.
			final ParkingInfo currentParking = CxCollections.first(_parkings, new ItemSelector<ParkingInfo>() {
				@Override
				public boolean allow(ParkingInfo item_) {
					return CxComparer.isEqual(item_.ID, idCurrentParking);
				}
			});
			_adapterTree.setSelectedItem(currentParking);
			_adapterTree.refreshData(_parkings);
			
			if (activated) {
				boolean hasAdapter = _exList.getAdapter() == _adapterTree;
				if (hasAdapter)
					_adapterTree.notifyDataSetChanged();
				else
					_exList.setAdapter(_adapterTree);
				
				// This owner setting expands every group; otherwise only the current parking's
				// group is expanded, and only when it is found (index >= 0).
				if (_owner.getExpandParkings()) {
					// Expand all groups
					int size = _adapterTree.getGroupCount();
					for (int i = 0; i < size; i++) {
						_exList.expandGroup(i);
					}
				} else {
					if (currentParking != null) {
						// Expand group of selected parking
						int index = _adapterTree.getGroupIndexByItem(currentParking);
						if (index >= 0)
							_exList.expandGroup(index);
					}
				}
			}
		}
	}
	
	private void tryReload() {
		String cachedValue = _owner.serviceCallStr("Taxi.GetParkingsSync");
		// A cached value shorter than 4 characters, one Base64 block, is treated as absent, and
		// the asynchronous call is used instead.
		if (cachedValue != null && cachedValue.length() >= 4) {
			reloadItems(Base64.decodeLines(cachedValue));
		} else {
			_owner.startCall("Taxi.GetParkings", new UIContentBase.ServiceCallCB(_owner) {
				@Override protected void onSuccess(Map<String,Object> results_, byte[] resultData_) {
					super.onSuccess(results_, resultData_);
					reloadItems(resultData_);
				}
			});
		}
	}
	
	/**
	 * True if at least one parking has a non-blank GroupCaption; for an empty list it is false, so
	 * the flat adapter is used.
	 */
	private boolean hasGroups() {
		return CxCollections.any(_parkings, new ItemSelector<ParkingInfo>() {
			@Override
			public boolean allow(ParkingInfo item_) {
				return item_.GroupCaption != null && item_.GroupCaption.trim().length() > 0;
			}
		});
	}

}
