/*
 * Child row with a fixed layout and text, no button and an empty click handler. setupView fills
 * cx_list_item_text if the layout has it. setText changes only the stored text, which shows at the
 * next setupView.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;

public abstract class CxExpandableListChildItemBase implements CxExpandableListChildItem {

	private String _text;
	private int _layoutID;
	
	public CxExpandableListChildItemBase(int layoutID_, String text_) {
		_layoutID = layoutID_;
		_text = text_;
	}

	public void setText(String value_) {
		_text = value_;
	}
	
	@Override
	public int getLayoutID() {
		return _layoutID;
	}

	@Override
	public void setupView(View view_) {
		TextView text = (TextView) view_.findViewById(R.id.cx_list_item_text);
		if (text != null) {
			text.setText(_text);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean hasButton() {
		return false;
	}

	@Override
	public int getButtonID() {
		return -1;
	}

}
