/*
 * Single-choice dialog that shows items in rows of several items each. The constructor splits the
 * items into rows and finds the row of the preselected item. A custom adapter lets each row draw
 * itself. Tapping an item in a row marks it current through updateSelectedItem, which rechecks
 * that row in the list. OK turns the checked row and its current item back into an index in the
 * original list before passing it to the action.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.cylevel.cx.android.common.ui.listex.GroupedListItemBase;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;

public abstract class CxDialogSingleChoiceGrouped<TItem extends NamedItem> extends CxDialogSingleChoiceBase
{
	//==============================================================================================
	// Fields
	
	private final Action1<Integer> _okAction;
	
	private final LayoutInflater _inflater;
    private final List<GroupedListItem> _listItems;
    private final ArrayAdapter<GroupedListItem> _adapter;
    
	private ListView _listView;
    /**
     * Row index, not item index; it stays 0 when the preselected item is not in the list.
     */
    private int _selectedIndex;
    
	//==============================================================================================
	// Constructor
	
	protected CxDialogSingleChoiceGrouped(
		final Context context_, 
		final boolean cancelable_, 
		final String title_, 
		final List<TItem> items_, 
		final TItem selectedItem_,
		final Action1<Integer> okAction_,
		final Action1<Boolean> cancelAction_,
		final int itemsPerRow_)
	{
		super(context_, cancelable_, title_, cancelAction_);
		if (items_ == null)
			throw new CxNullArgumentException("items_");

		if (items_.isEmpty())
			throw new CxInvalidArgumentException("items_", "Items list is empty");

		_okAction = okAction_;

		// Kept for getView, which inflates row views when the list has none to reuse.
		_inflater = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Создаем список элементов
		_listItems = new ArrayList<GroupedListItem>();
		// Each pass fills one row from the shared iterator, so the last row may have empty null
		// slots. Example: 7 items, 3 per row give rows of items 0–2, 3–5, and 6 followed by two
		// nulls.
		final Iterator<TItem> iterator = items_.iterator();
		while (iterator.hasNext())
		{
			// Очередная группа из массива
			final TItem [] groupItems = createItemsArray(itemsPerRow_);
			
			// Заполняем массив и устанавливаем текущий индекс
			int groupCurrentIndex = -1; 
			for (int j = 0; j < groupItems.length && iterator.hasNext(); j++)
			{
				final TItem item = iterator.next();
				groupItems[j] = item;
				// Matches by reference, not by equals. With the rows above, preselecting item 4
				// sets that row's current index to 1 and _selectedIndex to row 1.
				if (selectedItem_ == item)
				{
					groupCurrentIndex = j;
					_selectedIndex = _listItems.size(); 
				}
			}
			
			_listItems.add(new GroupedListItem(groupCurrentIndex, groupItems));
		}
		
		_adapter = new ArrayAdapter<GroupedListItem>(getContext(), R.layout.cx_list_item_grouped , R.id.text, _listItems)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = convertView;
				if (view == null)
					view = _inflater.inflate(R.layout.cx_list_item_grouped, parent, false);
				
				// The guard reads the field because the anonymous adapter is built before _adapter
				// is assigned.
				if (_adapter != null)
				{
					final GroupedListItem item = _adapter.getItem(position);
					if (item != null)
					{
						item.setupView(view);
					}
				}

				return view;
			}
		};
	}
	
	/**
	 * Supplied by subclasses because Java cannot create an array of the generic TItem type here;
	 * its length sets the row width.
	 */
	protected abstract TItem [] createItemsArray(int itemsPerRow_);
	
	//==============================================================================================
	// Implementation of CxDialogSingleChoiceBase
	
	@Override
	protected void setupContentView()
	{
        LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.dialog_list_view, (LinearLayout)findViewById(R.id.contentPanel)); 
        _listView = (ListView)findViewById(R.id.listView);
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _listView.setAdapter(_adapter);
        _listView.setSelection(_selectedIndex);
        _listView.setItemChecked(_selectedIndex, true);        
	}
	
	@Override
	protected void onOkClick()
	{
		// The checked position is a row; the action gets the index in items_ of the item chosen in
		// that row (the row's first item when none is marked).
		final int row = _listView.getCheckedItemPosition();
		final GroupedListItem rowItem = _listItems.get(row);
		// With 3 items per row, row 1 and current index 1 give 1 * 3 + 1 = 4. Every row array
		// comes from createItemsArray with the same width, so this multiplication recovers the
		// original position.
		final int selection = row * rowItem.Items.length + Math.max(rowItem.getCurrentIndex(), 0);
		dismiss();
		if (_okAction != null)
			_okAction.perform(selection);
	}
	
	//==============================================================================================
	// Group item
	
	private void updateSelectedItem(final TItem item_)
	{
		if (_listItems == null)
			return;
		
		int index = 0;
		for (GroupedListItem groupItem : _listItems)
		{
			// Every row is asked whether it holds the item's ID; a row that answers true becomes
			// the checked row, and the list scroll and check are updated only once the list view
			// exists.
			if (groupItem.checkIsCurrent(item_ == null ? null : item_.ID))
			{
				_selectedIndex = index;
				
				if (_listView != null)
				{
					_listView.setSelection(_selectedIndex);
			        _listView.setItemChecked(_selectedIndex, true);        
				}
			} 
			index++;
		}
		
		// Redraws all rows so the rows that are no longer current lose their marking.
		if (_adapter != null)
			_adapter.notifyDataSetChanged();
	}

	//==============================================================================================
	// Support class
	
	class GroupedListItem extends GroupedListItemBase<TItem>
	{
		public GroupedListItem(final int currentIndex_, final TItem [] items_)
		{
			super(null, currentIndex_, items_);
		}

		@Override
		protected ClickListenerBase[] createClickListeners()
		{
			// One listener per slot, for row positions 0 to 2.
			return new ClickListenerBase []
			{
				new ClickListener(0),
				new ClickListener(1),
				new ClickListener(2)
			};
		}
		
		class ClickListener extends ClickListenerBase
		{
			public ClickListener(int index_)
			{
				super(index_);
			}

			@Override
			public void onClick(View v)
			{
				final TItem item = Items[_index];
				// Empty slots in a partly filled last row are ignored.
				if (item != null)
					updateSelectedItem(item);
			}
		}
	}
}
