/*
 * Shows a list of named objects as rows. A non-null item gets a row with its name and an options
 * button, and a null item gets a separate "new" row. Row clicks call OnItemClick, while the
 * options button and the new row call OnButtonClick, the new row with a null item. A recycled view
 * is reused only when its kind fits the item, judged by whether its id equals list_row_new.
 */
package ru.cylevel.cx.android.taxi.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedObject;
import ru.cylevel.cx.taxi.driver.R;

public abstract class NamedObjectAdapter<TContent extends NamedObject> extends ArrayAdapter<TContent> {

	/**
	 * getView reads this list directly, so it must be the same list the adapter was built with.
	 */
	private List<TContent> _items;
	private Context _context;
	
	public NamedObjectAdapter(Context context_, List<TContent> items_) {
		this(context_, R.id.item_caption, items_);
		
	}
	
	public NamedObjectAdapter(Context context_, int textViewResourceId_, List<TContent> items_) {
		super(context_, textViewResourceId_, items_);
		_items = items_;
		_context=context_;
	}
	
	/**
	 * A recycled view whose id equals this value is treated as a new-row view.
	 */
	private int _newRowViewID=R.id.list_row_new;
	/**
	 * Every row reports enabled, including the new row.
	 */
	public boolean isEnabled (int position){
		return true;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View result=convertView;
		final TContent item = _items.get (position);
		if (item != null) {
			// A recycled new-row view lacks the caption and button, so it is thrown away and a
			// fresh item row is inflated.
			if (isNewRow(result)) {
				result = null;
			}
			if(result == null){
                result = getInflater().inflate(R.layout.cx_list_item_connection, null);
            }
		
			// The listener is set on every call because a recycled row would otherwise keep the
			// listener of the item it showed before.
			result.setOnClickListener(new View.OnClickListener() {
				
	            private final TContent _item = item;
	
	            public void onClick(View v) {
	                OnItemClick(_item, v);
	            }
	        });
	        
	
	        
	        TextView descriptionView = (TextView) result.findViewById (R.id.item_caption);
	        ImageButton optionsButton = (ImageButton) result.findViewById (R.id.button_options);
	        if (descriptionView != null) {
	            descriptionView.setText (item.getName());
	        }
	        
	        if (optionsButton != null) {
	            optionsButton.setOnClickListener(new View.OnClickListener() {
	
	                private final TContent _item = item;
	
	                public void onClick(View v) {

	                    OnButtonClick(_item, v);
	                }
	            });
	        }
		} else {
			// Only a recycled new-row view is kept; its listener was set when it was inflated and
			// passes null anyway.
			if (isNewRow(result)) {
				result = convertView;
			} else {
				result = null;
			}
			if (result == null) {
				result = getInflater().inflate(R.layout.list_row_new, null);
				result.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						OnButtonClick(null, v);
					}
				});
			}
		}
        return result;
    }
	
	private LayoutInflater getInflater(){
		return (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private boolean isNewRow(View view){
		return view != null && view.getId() == _newRowViewID;
	}
	
	protected abstract void OnItemClick(TContent item_, View view_);
    protected abstract void OnButtonClick(TContent item_, View view_);
   }
