/*
 * Expandable-list adapter that shows items grouped under captions, with the groups sorted by
 * caption. Data enters through refreshData, which sets _map and rebuilds two parallel structures:
 * _groups, the sorted captions, and _children, the item list for the caption at the same index.
 * All position-based methods read these two, so refreshData must be called before a list uses the
 * adapter. Rows come from createView, which inflates a new row each time and fills its image and
 * text, and the selected item is kept for subclasses to mark.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemConverter;

public abstract class GroupedItemsExListAdapterBase<TItem> extends BaseExpandableListAdapter {

	protected String[] _groups;
	protected List<List<TItem>> _children;
	protected TItem _selectedItem;
	protected final Context _context;
	protected final int _itemLayoutID;
	protected final int _selectedItemImageID;
	protected final int _itemImageID;
	protected final int _groupImageID;
	protected final ItemConverter<TItem, String> _getGroupCaption;
	protected Map<String, List<TItem>> _map;
	protected final LayoutInflater _inflater;
	protected View _lastSelectedView;

	public GroupedItemsExListAdapterBase(Context context_, ItemConverter<TItem, String> getGroupCaption_,
			int itemLayoutID_, int groupImageID_,
			int itemImageID_, int selectedItemImageID_) {
		_getGroupCaption = getGroupCaption_;
		_context = context_;
		_groupImageID = groupImageID_;
		_itemImageID = itemImageID_;
		_selectedItemImageID = selectedItemImageID_;
		// A zero or negative layout ID falls back to the default grouped single-choice item
		// layout.
		_itemLayoutID = itemLayoutID_ <= 0 ? R.layout.dialog_single_choice_grouped_item : itemLayoutID_;
		_inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	/**
	 * Neither refreshData overload notifies the list; a list already on screen shows the new
	 * groups only after notifyDataSetChanged.
	 */
	public void refreshData(List<TItem> items_) {
		// Items are grouped by the caption that _getGroupCaption computes for each item, with the
		// literal passed along to the grouping helper.
		_map = CxCollections.group(items_, _getGroupCaption, "<Без наименования>");
		refresh();
	}

	/**
	 * The map is kept as given, not copied.
	 */
	public void refreshData(Map<String, List<TItem>> map_) {
		_map = map_;
		refresh();
	}

	/**
	 * Returns null for a caption that is not a key of the map.
	 */
	public List<TItem> getGroupItems(String group_) {
		return _map.get(group_);
	}

	private void refresh() {
		// сортируем группы
		Set<Map.Entry<String, List<TItem>>> entrySet = _map.entrySet();
		// The array is sized to the map, and the captions are then sorted in natural String order,
		// e.g. keys "b" and "a" give ["a", "b"]; _children is built from that sorted array, so
		// index i in both refers to the same group.
		_groups = CxArrays.convert(entrySet, new String[_map.size()],
			new ItemConverter<Map.Entry<String, List<TItem>>, String>() {
				@Override
				public String convert(Map.Entry<String, List<TItem>> item_) {
					return item_.getKey();
				}
			});
		Arrays.sort(_groups);
		// устанавливаем данные в адаптер
		_children = CxCollections.convert(_groups, new ItemConverter<String, List<TItem>>() {

			@Override
			public List<TItem> convert(String item_) {
				return _map.get(item_);
			}

		});
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// An explicit group image takes precedence; otherwise the folder icon follows the expand
		// state, open when expanded.
		int imageID = _groupImageID > 0 ? _groupImageID : (isExpanded ? R.drawable.art_014_folder_open : R.drawable.art_001_folder);
		String caption = _groups[groupPosition];
		View result = createView(convertView, parent, imageID, caption);
		setupGroup(result, caption);
		return result;
	}
	
	protected void setupGroup(View result_, String caption_) {
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return _groups.length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _groups[groupPosition];
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _children.get(groupPosition).size();
	}

	protected void setupChild(View convertView, TItem child) {	
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return _children.get(groupPosition).get(childPosition);
	}

	public void setSelectedItem(TItem value_) {
		_selectedItem = value_;
	}

	/**
	 * Stores the item and row, then notifyDataSetChanged makes the list redraw so getChildView can
	 * show the selected image on the new item.
	 */
	public void setSelection(TItem item, View v) {
		setSelectedItem(item);
		if (_lastSelectedView != v) {
			_lastSelectedView = v;
		}
		notifyDataSetChanged();
	}

	public TItem getSelectedItem() {
		return _selectedItem;
	}

	public int getGroupImageID() {
		return _groupImageID;
	}

	public int getItemImageID() {
		return _itemImageID;
	}

	public int getSelectedItemImageID() {
		return _selectedItemImageID;
	}

	/**
	 * Linear scan using contains, which compares with equals, unlike the reference check in the
	 * child adapter; returns the first matching group index, or -1 when no group holds the item.
	 */
	public int getGroupIndexByItem(TItem item_) {
		int size = _children.size();
		for (int i = 0; i < size; i++) {
			List<TItem> items = _children.get(i);
			if (items.contains(item_)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * convertView and parent are ignored: each call inflates a new row with no parent and clears
	 * its tag.
	 */
	public View createView(View convertView, ViewGroup parent, int imageID_, String caption_) {
		View v = _inflater.inflate(_itemLayoutID, null);
		setImage(v, imageID_);
		refreshText(v, caption_);
		v.setTag(null);
		return v;
	}

	public void refreshText(View view_, String text_) {
		TextView viewText = (TextView) view_.findViewById(R.id.cx_list_item_text);
		if (viewText != null) {
			viewText.setText(text_);
		}
	}

	public void setImage(View view_, int imageID_) {
		ImageView image = (ImageView) view_.findViewById(R.id.cx_list_item_left_image);
		if (image != null) {
			// An image ID of zero or below hides the image view, so 0 means no image.
			if (imageID_ > 0) {
				image.setImageResource(imageID_);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}

	public List<List<TItem>> getChildren() {
		return _children;
	}
	
}
