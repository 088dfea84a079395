/*
 * Expandable list that lets the user move items between a selected section and an available
 * section, each move confirmed by a dialog on the row. Rows sit in one flat list: the selected
 * caption at index 0, selected rows (or a placeholder) from index 1, the available caption, then
 * the available rows. Confirming calls addCurrent or removeCurrent. These update the data lists,
 * insert or remove rows at computed indexes, notify the list view once and then call onAddRemove.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.taxi.driver.R;

public class CxARExpandableInfoListAdapter<TItem extends NamedItem> extends CxExpandableInfoListAdapter {
	
	private List<TItem> _itemsAll;
	private List<TItem> _itemsSelected;
	private List<TItem> _itemsAvailable;
	
	private final String _selectedCaption;
	private final String _availableCaption;

	protected final int _groupLayoutID;
	protected final int _childAddLayoutID;
	protected final int _childRemoveLayoutID;
	protected final String _noSelectedItemsTitle;
	protected final String _noSelectedItemsText;
	
	protected final boolean _removeFromAvailableOnAdd;

	protected final boolean _childHasButton;
	protected final int _childButtonID;
	
	public CxARExpandableInfoListAdapter(ExpandableListView owner_, 
			List<TItem> itemsAll_, String selectedCaption_, String availableCaption_, 
			int groupLayoutID_, int childAddLayoutID_, int childRemoveLayoutID_, 
			String noSelectedItemsTitle_, String noSelectedItemsText_, 
			boolean childHasButton_, int childButtonID_) {
		this(owner_, itemsAll_, null, null, selectedCaption_, availableCaption_, groupLayoutID_, childAddLayoutID_, childRemoveLayoutID_, 
				noSelectedItemsTitle_, noSelectedItemsText_, childHasButton_, childButtonID_, true);
	}


	public CxARExpandableInfoListAdapter(ExpandableListView owner_, 
			List<TItem> itemsAll_, List<TItem> itemsAvailable_, List<TItem> itemsSelected_, String selectedCaption_, String availableCaption_, 
			int groupLayoutID_, int childAddLayoutID_, int childRemoveLayoutID_, 
			String noSelectedItemsTitle_, String noSelectedItemsText_, 
			boolean childHasButton_, int childButtonID_, boolean removeFromAvailableOnAdd_) {
		super(owner_.getContext(), new ArrayList<CxExpandableListGroupItem>());
		
		_owner = owner_;
		
		_itemsAll = itemsAll_;
		if (itemsSelected_ != null) {
			_itemsSelected = itemsSelected_;
		}
		else {
			_itemsSelected = new ArrayList<TItem>();
		}
		
		if (itemsAvailable_ != null) {
			_itemsAvailable = itemsAvailable_;
		}
		else {
			// By default every item starts available, held in a copy so moves never change
			// _itemsAll.
			_itemsAvailable = new ArrayList<TItem>(_itemsAll);
		}
		
		_selectedCaption = selectedCaption_;
		_availableCaption = availableCaption_;
		
		_groupLayoutID = groupLayoutID_;
		_childAddLayoutID = childAddLayoutID_;
		_childRemoveLayoutID = childRemoveLayoutID_;
		_noSelectedItemsTitle = noSelectedItemsTitle_;
		_noSelectedItemsText = noSelectedItemsText_;
	
		_removeFromAvailableOnAdd = removeFromAvailableOnAdd_;
		
		_childHasButton = childHasButton_;
		_childButtonID = childButtonID_;
		
		
		fillItemsList();
	}
	
	
	
	/**
	 * The tapped row is taken out, and the item removed from the available list, only when
	 * _removeFromAvailableOnAdd is set. Then a removable row is appended at an index equal to the
	 * new selected count. For example, with 2 selected before, the row goes to index 3, just above
	 * the available caption.
	 */
	protected boolean addCurrent(CxExpandableListGroupItem item_, TItem dataItem_) {
		boolean result;
		if (item_ != null && _removeFromAvailableOnAdd) {
			result = remove(item_, false);
		}
		else {
			result = true;
		}
		
		if (result) {
			if (_removeFromAvailableOnAdd) {
				result = _itemsAvailable.remove(dataItem_);
			}
			else {
				result = true;
			}
			if (result) {
				_itemsSelected.add(dataItem_);
				// Runs before addGroup so that on the first selection the placeholder leaves index
				// 1 free for the new row.
				checkCurrentCount(false);
				addGroup(dataItem_, _itemsSelected.size(), false);
				notifyDataSetChanged();
				onAddRemove(dataItem_, true);
			}
		}
		return result;
	}
	
	protected boolean removeCurrent(CxExpandableListGroupItem item_, TItem dataItem_) {
		boolean result;
		if (item_ != null) {
			result = remove(item_, false);
		}
		else {
			result = true;
		}
		
		if (result) {
			result = _itemsSelected.remove(dataItem_);
			if (result && !_removeFromAvailableOnAdd) {
				// The item was never taken out of the available section, so only the selected row goes.
				checkCurrentCount(false);
				notifyDataSetChanged();
				onAddRemove(dataItem_, false);
			}
			else if (result) {
				int location = getAvailableItemLocation(dataItem_);
				if (location >= 0) {
					_itemsAvailable.add(location, dataItem_);
					// The index is the new selected count plus location plus the two captions.
					// With 1 left selected and location 1, the row goes to index 4 (caption,
					// selected, caption, first available, new). With none left, the placeholder is
					// inserted at 1 only afterwards, by checkCurrentCount.
					addGroup(dataItem_, _itemsSelected.size() + location + 2, true);
					checkCurrentCount(false);
					notifyDataSetChanged();
					onAddRemove(dataItem_, false);
				}
				else {
					result = false;
				}
			}
		}
		return result;
	}
	
	protected void onAddRemove(TItem dataItem_, boolean isAdded_) {
		
	}
	
	protected void fillItemsList() {
		addSeparator(-1, _selectedCaption, false);
		
		addItems(_itemsSelected, false);
		
		checkCurrentCount(false);
		
		addSeparator(-1, _availableCaption, false);
		
		addItems(_itemsAvailable, true);
	}


	public void addItems(List<TItem> items_, boolean isAdd_) {
		for (TItem item : items_) {
			if (item != null) {
				addGroup(item, -1, isAdd_);
			}
		}
	}
	
	
	/**
	 * Counts items ahead of dataItem_ in _itemsAll that are currently available, so reinsertion
	 * keeps _itemsAll order. With all [A,B,C,D] and available [A,D], returning C gives 1 and
	 * available becomes [A,C,D]. Returns -1 when dataItem_ is not in _itemsAll.
	 */
	private int getAvailableItemLocation(TItem dataItem_) {
		int result = 0;
		for (TItem item: _itemsAll) {
			if (item == dataItem_) {
				return result;
			}
			else if (_itemsAvailable.contains(item)) {
				result++;
			}
		}
		return -1;
	}
	
	private void addGroup(TItem item_, int location_, boolean isAdd_) {
		addGroup(new CxARExpandableInfoListGroupItem<TItem>(item_, this, isAdd_), location_, false);
	}

	/**
	 * Adds the placeholder at index 1 when nothing is selected. Removes it when one item is
	 * selected and index 1 still holds the placeholder.
	 */
	private void checkCurrentCount(boolean refresh_) {
		int size = _itemsSelected.size();
		if (size == 0) {
			addEmptyItem(1, _noSelectedItemsTitle, _noSelectedItemsText, refresh_);
		}
		else if (size == 1) {
			CxExpandableListGroupItem item = getItem(1);
			if (item.getItemType() == ITEM_TYPE_EMPTY_ITEM) {
				remove(1, refresh_);
			}
		}
	}
	

	protected void setupGroupView(View view_, TItem item_) {
		TextView vText = (TextView) view_.findViewById(R.id.cx_list_item_text);
		vText.setText(item_.Name);
	}
	
	protected void setupChildView(View view_, TItem dataItem_) {
		
	}

}
