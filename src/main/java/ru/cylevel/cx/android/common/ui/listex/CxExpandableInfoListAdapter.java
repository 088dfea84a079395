/*
 * Expandable-list adapter over a flat list of row objects, where each group row has zero or one
 * child. The list view asks for counts and views by position, which index straight into that list.
 * Each view is inflated fresh from the row's layout, tagged with the row and filled by the row's
 * setupView. The add and remove methods edit the list in place and call notifyDataSetChanged only
 * when asked, so callers can make several edits and notify once.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.exception.CxInvalidOperationException;

public class CxExpandableInfoListAdapter extends BaseExpandableListAdapter  {

	/**
	 * Values returned by getItemType; the add/remove subclass looks for ITEM_TYPE_EMPTY_ITEM to
	 * find its placeholder row.
	 */
	public static final int ITEM_TYPE_SEPARATOR = 1;
	public static final int ITEM_TYPE_EMPTY_ITEM = 2;
	public static final int ITEM_TYPE_CONTENT_ITEM = 3;
	
	private final Context _context;
	
	protected ExpandableListView _owner;	
	private final List<CxExpandableListGroupItem> _items;

	
	/**
	 * The given list is used directly, not copied; null gives an empty list.
	 */
	public CxExpandableInfoListAdapter(Context context_, List<CxExpandableListGroupItem> items_) {
		_context = context_;
		if (items_ == null) {
			_items = new ArrayList<CxExpandableListGroupItem>();
		}
		else {
			_items = items_;
		}
	}
	
	
	
	/**
	 * A negative location appends. Otherwise the row is inserted at that index and later rows
	 * shift down; an index above the size throws from List.add.
	 */
	public void addGroup(CxExpandableListGroupItem item_, int location_, boolean refresh_) {
		if (location_ >= 0) {
			_items.add(location_, item_);
		}
		else {
			_items.add(item_);
		}
		if (refresh_) {
			notifyDataSetChanged();
		}
	}

	public void addEmptyItem(int location_, String title_, String text_, boolean refresh_) {
		if (location_ >= 0) {
			_items.add(location_, new CxExpandableListEmptyItem(title_, text_));
		}
		else {
			_items.add(new CxExpandableListEmptyItem(title_, text_));
		}
		if (refresh_) {
			notifyDataSetChanged();
		}
	}

	public void addSeparator(int location_, String title_, boolean refresh_) {
		if (location_ >= 0) {
			_items.add(location_, new CxExpandableListSeparatorItem(title_));
		}
		else {
			_items.add(new CxExpandableListSeparatorItem(title_));
		}
		if (refresh_) {
			notifyDataSetChanged();
		}
	}
	
	public void remove(int location_, boolean refresh_) {
		_items.remove(location_);
		if (refresh_) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Collapses the row at its current index before removing it, so the list view does not keep
	 * that position expanded. Returns false when the row is not in the list; matching uses equals.
	 */
	public boolean remove(CxExpandableListGroupItem item_, boolean refresh_) {
		if (_owner != null) {
			int groupPos = _items.indexOf(item_);
			if (groupPos >= 0) {
				_owner.collapseGroup(groupPos);
			}
		}
		if (_items.remove(item_)) {
			if (refresh_) {
				notifyDataSetChanged();
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public int getGroupCount() {
		return _items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getItem(groupPosition).hasChild() ? 1 : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getItem(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItem(groupPosition).getChild();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		CxExpandableListGroupItem item = getItem(groupPosition);
		return item == null ? null : getView(item);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return getView(getItem(groupPosition).getChild());
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * convertView is never passed here, so each call inflates a new view; a null row throws
	 * CxInvalidOperationException.
	 */
	protected View getView(CxExpandableListBaseItem item) {

		if (item == null) {
			throw new CxInvalidOperationException("Item cannot be null");
		}

		View v = getInflater().inflate(item.getLayoutID(), null);
		v.setTag(item);
		item.setupView(v);

		return v;
	}

	protected Context getContext() {
		return _context;
	}
	
	
    /**
     * Out-of-range positions give null rather than throwing, and getGroupView then returns null.
     */
    protected CxExpandableListGroupItem getItem(int position_) {
    	return _items.size() > position_ && position_ >= 0 ?_items.get(position_) : null;
	}
    
    private LayoutInflater getInflater() {
    	return (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

}
