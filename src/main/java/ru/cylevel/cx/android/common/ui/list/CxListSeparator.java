/*
 * Non-clickable header row whose text goes into android.R.id.title of the cx_list_separator
 * layout; CxARListAdapter uses it for its two section captions.
 */
package ru.cylevel.cx.android.common.ui.list;

import ru.cylevel.cx.taxi.driver.R;

public class CxListSeparator extends CxListItemBase {

	public CxListSeparator(String text_) {
		_text = text_;
	}

	@Override
	public int getItemType() {
		return CxListAdapter.ITEM_TYPE_SEPARATOR;
	}

	@Override
	public int getViewLayoutID() {
		return R.layout.cx_list_separator;
	}

	@Override
	public int getTextViewID() {
		return android.R.id.title;
	}

	@Override
	public String getItemText() {
		return _text;
	}

	private String _text;
}
