/*
 * Dialog that lets the user pick one entry from a list of text items and passes the chosen index
 * to an action. The base class builds the frame and buttons and calls setupContentView, where the
 * list is inflated into the content panel with the initial item checked. OK reads the checked
 * position, dismisses the dialog and hands the position to the action.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;

public class CxDialogSingleChoice extends CxDialogSingleChoiceBase
{
	//==============================================================================================
	// Fields
	
	private ListView _listView;
	private final CharSequence [] _items;
	private final int _selectedIndex;
	private final Action1<Integer> _okAction;
	
	//==============================================================================================
	// Constructor
	
	protected CxDialogSingleChoice(
		final Context context_, 
		final boolean cancelable_, 
		final String title_, 
		final CharSequence [] items_, 
		final int selectedIndex_, 
		final Action1<Integer> okAction_,
		final Action1<Boolean> cancelAction_)
	{
				
		// Null and empty arrays are rejected after the base constructor runs, so no dialog is
		// created without at least one item.
		super(context_, cancelable_, title_, cancelAction_);
		
		if (items_ == null)
			throw new CxNullArgumentException("items_");

		if (items_.length == 0)
			throw new CxInvalidArgumentException("items_", "Items array is empty");
		
		_items = items_;
		// Out-of-range starts fall back to the first item. With 3 items, 5 and -1 both become 0,
		// while 2 is kept.
		_selectedIndex = selectedIndex_ < 0 || selectedIndex_ >= items_.length ? 0 : selectedIndex_;
		_okAction = okAction_;
	}
	
	//==============================================================================================
	// Implementation of CxDialogSingleChoiceBase
	
	@Override
	protected void setupContentView()
	{
        LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflates the list layout into the base layout's contentPanel; the list view is then
		// found through the dialog.
		inflater.inflate(R.layout.dialog_list_view, (LinearLayout)findViewById(R.id.contentPanel)); 
        _listView = (ListView)findViewById(R.id.listView);
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(getContext(),  R.layout.dialog_single_choice_item, R.id.text, _items);

        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _listView.setAdapter(arrayAdapter);
        _listView.setSelection(_selectedIndex);
        // Checking the item, and not only scrolling to it, is what makes getCheckedItemPosition
        // return it if the user presses OK without touching the list.
        _listView.setItemChecked(_selectedIndex, true);        
	}
	
	@Override
	protected void onOkClick()
	{
		// The position is read before dismiss so the list state is taken as the user left it.
		final int selection = _listView.getCheckedItemPosition();
		dismiss();
		if (_okAction != null)
			_okAction.perform(selection);
	}
}
