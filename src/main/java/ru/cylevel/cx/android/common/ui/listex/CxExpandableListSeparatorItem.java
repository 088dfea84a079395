/*
 * Non-expandable header row of the expandable list: it shows its title in the separator layout,
 * reports the separator item type to the adapter, never has a child and has nothing to refresh.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;

public class CxExpandableListSeparatorItem implements CxExpandableListGroupItem {

	private String _title;

	public CxExpandableListSeparatorItem(String title_) {
		_title = title_;
	}

	@Override
	public int getLayoutID() {
		return R.layout.cx_list_separator;
	}

	@Override
	public void setupView(View view_) {
		// Looks up the platform's android.R.id.title rather than the app's text ID, so the
		// separator layout must contain that view.
		TextView text = (TextView) view_.findViewById(android.R.id.title);
		text.setText(_title);
	}

	@Override
	public int getItemType() {
		return CxExpandableInfoListAdapter.ITEM_TYPE_SEPARATOR;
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
	};

}
