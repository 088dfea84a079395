/*
 * Data row with a button whose type and layout follow _isAdd: add rows get type 11 and the add
 * layout, remove rows get type 12 and the remove layout. It has no click action of its own;
 * CxARListAdapter's inner subclass supplies it.
 */
package ru.cylevel.cx.android.common.ui.list;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.taxi.driver.R;

public class CxListDataItemAddRemove extends CxListDataItem {
	protected final boolean _isAdd;

	public CxListDataItemAddRemove(NamedItem dataItem_, boolean isAdd_) {
		super(dataItem_);

		_isAdd = isAdd_;
	}

	@Override
	public int getItemType() {
		return _isAdd ? CxARListAdapter.ITEM_TYPE_DATA_ITEM_ADD : CxARListAdapter.ITEM_TYPE_DATA_ITEM_REMOVE;
	}

	@Override
	public int getViewLayoutID() {
		return _isAdd ? R.layout.cx_list_item_add : R.layout.cx_list_item_remove;
	}

	@Override
	public boolean hasButton() {
		return true;
	}

	@Override
	public int getButtonID() {
		return R.id.cx_list_item_button;
	}
}
