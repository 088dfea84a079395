/*
 * Feeds CxListItemMessage rows to a list view. setData wraps each ChatMessage in a row item.
 * getView inflates or reuses a row view by the item's layout ID, then lets the item fill it. Only
 * the first row can be enabled, and only when history loading is on.
 */
package ru.cylevel.cx.android.taxi.driver.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

public class CxMessageListAdapter extends ArrayAdapter<CxListItemMessage> {
	public static CxMessageListAdapter create(Context owner_) {
		List<CxListItemMessage> objects = new ArrayList<CxListItemMessage>();
		return new CxMessageListAdapter(owner_, objects, false);
	}
	
	public CxMessageListAdapter(
		Context context,
		List<CxListItemMessage> objects_,
		boolean canLoadHistory_
	) {
		// The -1 resource IDs are never used, because getView builds every row itself.
		super(context, -1, -1, objects_);
        _canLoadHistory = canLoadHistory_;
	}
	
	@Override
	public View getView(
		int position, 
		View convertView,
		ViewGroup parent
	) {
		CxListItemMessage item = getItem(position);
		if (item == null)
			return null;
		
		int layoutID = item.getLayoutID();		
	    if (convertView == null || convertView.getId() != layoutID) {
	    	convertView = getInflater().inflate(layoutID, null);
	    	// The root's ID is set to its layout ID, so a recycled view is reused only for an item
	    	// with the same layout; otherwise a new view is inflated.
	    	convertView.setId(layoutID);
	    	item.setupView(convertView);
	    } else{
	    	item.setupView(convertView);
	    }
		
	    return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
        return _canLoadHistory && position == 0;
    }	
	
	public LayoutInflater getInflater() {
		if (_inflater == null)
			_inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return _inflater;
	}
	
	public void setData(List<ChatMessage> items_) {
		clear();
		if (items_ != null)
			for (ChatMessage message : items_) {
				add(new CxListItemMessage(message));
			}
	}
	
	private LayoutInflater _inflater;
	private boolean _canLoadHistory;
}
