/*
 * Text group row with a fixed layout. It reports a child only when the inherited _child is
 * non-null and never creates one itself.
 */
package ru.cylevel.cx.android.common.ui.listex;

public class CxExpandableListGroupItemText<TChild extends CxExpandableListChildItem> 
extends CxExpandableListGroupItemTextBase<TChild> {

	private int _layoutID;
	
	public CxExpandableListGroupItemText(String text_, TChild child_, int layoutID_) {
		super(text_, child_);
		_layoutID = layoutID_;
	}

	
	
	
	@Override
	public int getLayoutID() {
		return _layoutID;
	}


	@Override
	public boolean hasChild() {
		return _child != null;
	}

	@Override
	public void refresh() {
	}


	@Override
	protected TChild createChild() {
		return null;
	}

}
