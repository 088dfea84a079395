/*
 * Base for expandable-list group rows that show one line of text and build their child item
 * lazily. setupView finds the row's text view and fills it through refreshText, which reads
 * getText, so subclasses can change the text that is shown. getChild calls createChild only when
 * no child is stored yet and hasChild reports one, then keeps the result.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;

public abstract class CxExpandableListGroupItemTextBase<TChild extends CxExpandableListChildItem>
		implements CxExpandableListGroupItem {

	protected String _text;
	protected TextView _viewText;
	protected TChild _child;

	public CxExpandableListGroupItemTextBase(String text_) {
		this(text_, null);
	}
	
	public CxExpandableListGroupItemTextBase(String text_, TChild child_) {
		_text = text_;
		_child = child_;
	}
	
	@Override
	public void setupView(View view_) {
		_viewText = (TextView) view_.findViewById(R.id.cx_list_item_text);
		refreshText();
	}

	protected void refreshText() {
		if (_viewText != null) {
			_viewText.setText(getText());
		}
	}

	protected String getText() {
		return _text;
	}

	@Override
	public int getItemType() {
		return CxExpandableInfoListAdapter.ITEM_TYPE_CONTENT_ITEM;
	}

	@Override
	public CxExpandableListChildItem getChild() {
		if (_child == null && hasChild())
			_child = createChild();
		return _child;
	}

	protected abstract TChild createChild();

	/**
	 * Only stores the value; the row shows it after the next refreshText or setupView.
	 */
	protected void setText(String value_) {
		_text = value_;
	}

}
