/*
 * One row of the add/remove list, tied to a data item and its adapter. The isAdd flag picks the
 * child layout, the confirmation text, and whether confirming calls the adapter's addCurrent or
 * removeCurrent. This row is passed along so the adapter can take it out of the list. Layout,
 * button id and button presence come from the adapter's fields.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class CxARExpandableInfoListGroupItem<TItem extends NamedItem> extends CxExpandableInfoGroupDataItem<TItem> {

	private final CxARExpandableInfoListAdapter<TItem> _owner;
	private final boolean _isAdd;
	
	public CxARExpandableInfoListGroupItem(TItem dataItem_, CxARExpandableInfoListAdapter<TItem> owner_, boolean isAdd_) {
		super(owner_.getContext(), dataItem_);
		_owner = owner_;
		_isAdd = isAdd_;
	}

	@Override
	public int getLayoutID() {
		return _owner._groupLayoutID;
	}
	
	@Override
	protected int getChildLayoutID() {
		return isAdd() ? getOwner()._childAddLayoutID : getOwner()._childRemoveLayoutID;
	}
	
	@Override
	public void setupView(View view_) {
		_owner.setupGroupView(view_, getDataItem());
	}

	@Override
	public void setupChildView(View view_) {
		super.setupChildView(view_);
		
		_owner.setupChildView(view_, getDataItem());
	}
	
	@Override
	public int getChildButtonID() {
		return getOwner()._childButtonID;
	}

	@Override
	public String getDialogText() {
		return (isAdd() ? "Добавить элемент \"" : "Удалить элемент \"") + getDataItem().Name + "\"?";
	}
	
	@Override
	public boolean childHasButton() {
		return getOwner()._childHasButton;
	}

	@Override
	protected void onDialogOk() {
		// Rows in the available section were built with isAdd true, so confirming there moves the
		// item to the selected section.
		if (_isAdd) {
			getOwner().addCurrent(this, getDataItem()); 
		}
		else {
			getOwner().removeCurrent(this, getDataItem()); 
		}
	}

	protected boolean isAdd() {
		return _isAdd;
	}

	protected CxARExpandableInfoListAdapter<TItem> getOwner() {
		return _owner;
	}
}
