/*
 * Placeholder group row with no child, showing a title and an extra text, by default in the
 * no-items layout. Its ITEM_TYPE_EMPTY_ITEM type is what the add/remove adapter checks at index 1
 * before removing it.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;

public class CxExpandableListEmptyItem implements CxExpandableListGroupItem {

	private String _title;
	private String _text;
	private int _layoutID;
	
	public CxExpandableListEmptyItem(String title_, String text_, int layoutID_) {
		_title = title_;
		_text = text_;
		_layoutID = layoutID_;
	}
	
	public CxExpandableListEmptyItem(String title_, String text_) {
		this(title_, text_, R.layout.cx_list_item_no_items);
	}

	@Override
	public int getLayoutID() {
		return _layoutID;
	}

	@Override
	public void setupView(View view_) {
		// The layout must contain both cx_list_item_text and cx_list_item_text_extra, since
		// neither lookup is checked for null.
		TextView vTitle = (TextView) view_.findViewById(R.id.cx_list_item_text);
		vTitle.setText(_title);		

		TextView vText = (TextView) view_.findViewById(R.id.cx_list_item_text_extra);
		vText.setText(_text);		
	}

	@Override
	public int getItemType() {
		return CxExpandableInfoListAdapter.ITEM_TYPE_EMPTY_ITEM;
	}

	@Override
	public boolean hasChild() {
		return false;
	}

	@Override
	public CxExpandableListChildItem getChild() {
		return null;
	}

	@Override
	public void refresh() {
	}

}
