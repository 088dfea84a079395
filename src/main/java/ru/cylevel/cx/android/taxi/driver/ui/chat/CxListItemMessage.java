/*
 * Wraps one ChatMessage as a chat list row. The adapter asks getLayoutID which layout to inflate,
 * then calls setupView to fill the text, sender and time views. setupView reads the message
 * through getText and getSenderName, which subclasses may override. It formats the date with
 * getTimeAsString, relative to InternalClock.now().
 */
package ru.cylevel.cx.android.taxi.driver.ui.chat;

import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.taxi.driver.R;

public class CxListItemMessage {
    public CxListItemMessage(
        ChatMessage message_
    ) {
        _message = message_;
    }
    
    public int getLayoutID() {
        return _message.IsIncoming
            ? R.layout.cx_list_item_message_out
            : R.layout.cx_list_item_message_in;
    }
    
    protected String getText() {
        return _message.Name;
    }
    
    public String getSenderName() {
        return "Оператор";
    }
    
    public void setupView(View view_) {
        setTextViewValue(view_, getText(), R.id.message_text);
        setTextViewValue(view_, getSenderName(), R.id.message_time);
        setTextViewValue(view_, getTimeAsString(_message.Date), R.id.message_time);

        if (!_message.IsIncoming)
            setTextViewValue(view_, getSenderName(), R.id.message_sender);
    }
    
    public void setTextViewValue(
        View view_, 
        String text_, 
        int viewID_
    ) {
        // A view missing from the layout is skipped, so a layout without a sender or time field
        // still works.
        TextView textView = (TextView)view_.findViewById(viewID_);
        if (textView != null)
            textView.setText(text_);
    }
    
    protected static String getTimeAsString(Date value_) {
    	if (value_ == null)
    		return null;
    	
    	long longDate = value_.getTime();
    	Date now = InternalClock.now();    	
    	long longNow = now.getTime();
    	
    	// diff is positive for a past message; only a date more than one hour ahead of now falls
    	// through to the full date and time.
    	long diff = longNow - longDate; 
    	if (diff < -MILLISECONDS_IN_HOUR)
    		return FORMAT_DATE_TIME.format(value_);
    	
    	// Counts whole 24-hour periods, not calendar days: a message from 23:00 seen at 10:00 the
    	// next day gives a diff of 11 hours, so days is 0 and the row reads as today.
    	int days = (int)(diff / MILLISECONDS_IN_DAY);
    	if (days == 0)
    		return "Сегодня " + FORMAT_TIME.format(value_);
    		
    	if (days == 1)
    		return "Вчера " + FORMAT_TIME.format(value_);
    	
		return FORMAT_DATE_TIME.format(value_);
    }    
    
    private ChatMessage _message;
    
    private static final SimpleDateFormat FORMAT_DATE_TIME = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm");
    
    private static final int MILLISECONDS_IN_HOUR = 60 * 60 * 1000;
    private static final int MILLISECONDS_IN_DAY  = 24 * MILLISECONDS_IN_HOUR;      
}
