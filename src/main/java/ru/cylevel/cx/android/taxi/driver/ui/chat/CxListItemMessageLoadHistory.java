/*
 * A special row with no ChatMessage that shows a fixed history-loading text and passes clicks to a
 * subclass's onClick. Because it has no message, the parent methods that read the message are
 * overridden.
 */
package ru.cylevel.cx.android.taxi.driver.ui.chat;

import android.view.View;

import ru.cylevel.cx.taxi.driver.R;

public abstract class CxListItemMessageLoadHistory extends CxListItemMessage
                                                   implements View.OnClickListener {
	public CxListItemMessageLoadHistory() {
		super(null);
	}
	
	@Override
	public int getLayoutID() {
		return R.layout.cx_list_item_message_load_more;
	}
	
	@Override
	protected String getText() {		
		return "Загрузить историю";
	}

	@Override
	public abstract void onClick(View view_);

	protected void setOwner(CxMessageListAdapter owner_) {
		_owner = owner_;
	}
	
	@Override
	public void setupView(View view_) {
		// Only the text is set: the parent's setupView reads the message's date and direction.
		setTextViewValue(view_, getText(), R.id.message_text);
		view_.setOnClickListener(this);
	}
	
	/**
	 * Set through setOwner and null until then; kept for subclasses to use.
	 */
	protected CxMessageListAdapter _owner;
}
