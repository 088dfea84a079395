/*
 * List row that shows the Name of a NamedItem in the cx_list_item layout; subclasses keep its text
 * and change the type, the layout or the button.
 */
package ru.cylevel.cx.android.common.ui.list;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.taxi.driver.R;

public class CxListDataItem extends CxListItemBase {
	public CxListDataItem(NamedItem dataItem_) {
		_dataItem = dataItem_;
	}

	@Override
	public String getItemText() {
		return _dataItem.Name;
	}

	@Override
	public int getItemType() {
		return CxListAdapter.ITEM_TYPE_DATA_ITEM;
	}

	@Override
	public int getViewLayoutID() {
		return R.layout.cx_list_item;
	}

	@Override
	public int getTextViewID() {
		return R.id.cx_list_item_text;
	}

	private NamedItem _dataItem;
}
