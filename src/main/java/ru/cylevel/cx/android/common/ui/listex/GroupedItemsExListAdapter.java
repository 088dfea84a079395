/*
 * Grouped adapter for named items that draws each child row with the item's name and marks the
 * selected item with its own image. getChildView takes the item from the per-group lists built by
 * the base class, compares it with the selected item, builds the row, lets setupChild add to it
 * and remembers the selected row.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.utils.ItemConverter;

public class GroupedItemsExListAdapter<TItem extends NamedItem> extends GroupedItemsExListAdapterBase<TItem> {

	public GroupedItemsExListAdapter(Context context_, List<TItem> items_, ItemConverter<TItem, String> getGroupCaption_, int itemLayoutID_, int groupImageID_,
			int itemImageID_, int selectedItemImageID_) {
		super(context_, getGroupCaption_, itemLayoutID_, groupImageID_, itemImageID_, selectedItemImageID_);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TItem child = _children.get(groupPosition).get(childPosition);
		// Compared by reference: an equal but distinct instance is drawn as not selected.
		boolean isSelected = child == _selectedItem ? true : false;
		View view = createView(convertView, parent, isSelected ? _selectedItemImageID : _itemImageID, getItemName(child));
		setupChild(view, child);
		if (isSelected) {
			_lastSelectedView = view;
		}
		return view;
	}

	/**
	 * Shown text of a child row; subclasses override this to show something other than Name.
	 */
	protected String getItemName(TItem child_) {
		return child_.Name;
	}
	
}
