/*
 * The single child of a group data row, passing layout, view setup and button settings through to
 * that row. It is also the click listener set on the child's button, so a click opens the parent
 * row's confirmation dialog.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class CxExpandableInfoChildDataItem<TItem extends NamedItem> implements CxExpandableListChildItem {

	private final CxExpandableInfoGroupDataItem<TItem> _parent;
	
	public CxExpandableInfoChildDataItem(CxExpandableInfoGroupDataItem<TItem> owner_) {
		_parent = owner_;
	}
	
	@Override
	public int getLayoutID() {
		return _parent.getChildLayoutID();
	}

	@Override
	public void setupView(View view_) {
		_parent.setupChildView(view_);
	}


	@Override
	public boolean hasButton() {
		return _parent.childHasButton();
	}

	@Override
	public int getButtonID() {
		return _parent.getChildButtonID();
	}
	
	@Override
	public void onClick(View v) {
		_parent.handleButtonClick(v);
	}
	

}
