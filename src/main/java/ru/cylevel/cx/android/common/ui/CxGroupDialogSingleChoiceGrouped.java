/*
 * Shows a single-choice dialog whose items are grouped under captions and laid out in rows of a
 * fixed number of items inside an expandable list. The constructor checks its arguments, builds
 * the adapter and then calls load. load groups the items, packs each group into row objects and
 * hands the resulting map to the adapter. Tapping an item in a row selects that row through
 * updateSelectedItem, and OK dismisses the dialog and passes the chosen item to the callback.
 * Subclasses supply only the typed array factory createItemsArray.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.android.common.ui.listex.GroupedItemsExListAdapterBase;
import ru.cylevel.cx.android.common.ui.listex.GroupedListItemBase;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemConverter;

public abstract class CxGroupDialogSingleChoiceGrouped<TItem extends NamedItem> extends CxDialogSingleChoiceBase {
    /**
     * Passed to the adapter as the way to read a row's group caption; it returns the caption the
     * row was created with in load.
     */
    private final ItemConverter<GroupedListItemBase<TItem>, String> GET_GROUP_CAPTION = new ItemConverter<GroupedListItemBase<TItem>, String>() {

    	public String convert(GroupedListItemBase<TItem> item_) {
    		return item_.GroupCaption;
    	}
    };

    private final Action1<TItem> _okAction;

    /**
     * Maps each group caption to its rows; rebuilt by load and scanned by updateSelectedItem to
     * find the row holding the chosen item.
     */
    private Map<String, List<GroupedListItemBase<TItem>>> _groupedItems;

    private final GroupedItemsExListAdapterBase<GroupedListItemBase<TItem>> _adapter;

    private ExpandableListView _listViewEx;

    private final boolean _expand;

    private final int _itemsPerRow;

    private final ItemConverter<TItem, String> _getItemGroup;

    protected CxGroupDialogSingleChoiceGrouped(Context context_, boolean cancelable_, String title_, List<TItem> items_, TItem selectedItem_, Action1<TItem> okAction_, Action1<Boolean> cancelAction_, ItemConverter<TItem, String> getItemGroup_, int groupImageID_, int itemImageID_, int selectedItemImageID_, boolean expand_, int itemsPerRow_) {
        super(context_, cancelable_, title_, cancelAction_);

        if(getItemGroup_ == null)
            throw new CxNullArgumentException("getItemGroup_");
        if(items_ == null) throw new CxNullArgumentException("items_");
        // An empty list is rejected as well as null, so the dialog is never built with nothing to
        // choose.
        if(items_.size() == 0) throw new CxInvalidArgumentException("items_","Items list is empty");

        _okAction = okAction_;
        _expand = expand_;
        _itemsPerRow = itemsPerRow_;
        _getItemGroup = getItemGroup_;
        // The adapter is built before load runs, because load and updateSelectedItem hand their
        // data and selection to it. Each child view is inflated fresh rather than reusing
        // convertView_. The row that is the adapter's selected row, compared by reference, is
        // remembered as the last selected view.
        _adapter = new GroupedItemsExListAdapterBase<GroupedListItemBase<TItem>>(context_, GET_GROUP_CAPTION, -1, groupImageID_, itemImageID_, selectedItemImageID_) {
            @Override
            public View getChildView(final int groupPosition_, final int childPosition_, boolean isLastChild_, View convertView_, ViewGroup parent_) {
                GroupedListItemBase<TItem> group = _children.get(groupPosition_).get(childPosition_);

                boolean selected = group == _selectedItem;
                View result = _inflater.inflate(R.layout.cx_list_item_grouped, null);
                group.setupView(result);
                if(selected) _lastSelectedView = result;

                return result;
            }

        };

        load(items_, selectedItem_);
    }

    /**
     * Walks every row of every group and passes to the adapter each row whose checkIsCurrent
     * accepts the item's ID, or null when no item is given. It then redraws the list so the new
     * selection shows.
     */
    private void updateSelectedItem(TItem item_) {

        if(_adapter != null) {
            for(List<GroupedListItemBase<TItem>> gitems : _groupedItems.values()) {
                for(GroupedListItemBase<TItem> item : gitems)
                    if(item.checkIsCurrent(
                            item_ == null ? null : item_.ID))_adapter.setSelectedItem(item);
            }

            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needed because a generic TItem array cannot be created directly in Java; load calls it once
     * per row with _itemsPerRow as the length.
     */
    protected abstract TItem[] createItemsArray(int capacityCount_);

    private void load(List<TItem> items_, TItem selected_) {
        Map<String, List<TItem>> gitems = CxCollections.group(items_, _getItemGroup, "<Без наименования>");

        _groupedItems = new HashMap<String, List<GroupedListItemBase<TItem>>>();

        for (Map.Entry<String, List<TItem>> entry : gitems.entrySet()) {
            List<TItem> groupItems = entry.getValue();

            // Capacity is the row count plus one spare. _itemsPerRow must be above zero, as zero
            // makes this division throw ArithmeticException.
            List<GroupedListItemBase<TItem>> groups = new ArrayList<GroupedListItemBase<TItem>>(groupItems.size() / _itemsPerRow + 1);

            Iterator<TItem> iterator = entry.getValue().iterator();
            // Cuts the group into rows of _itemsPerRow: 7 items at 3 per row give rows of 3, 3 and
            // 1, and the last array keeps nulls in its two unused slots. currentIndex stays -1
            // unless the selected item, matched by reference, falls in the row.
            while (iterator.hasNext()) {
                int currentIndex = -1;

                TItem[] items = createItemsArray(_itemsPerRow);
                for (int i = 0; i < items.length && iterator.hasNext(); i++) {
                    TItem item = iterator.next();
                    items[i] = item;
                    if (item == selected_) {
                        currentIndex = i;
                    }

                }

                GroupedListItemBase<TItem> group = new GroupedListItem(entry.getKey(), currentIndex, items);
                groups.add(group);
            }

            _groupedItems.put(entry.getKey(), groups);
        }

        // The map goes to the adapter only after every group's rows exist, and the initial
        // selection is marked afterwards.
        if(_adapter != null) {
            _adapter.refreshData(_groupedItems);
            updateSelectedItem(selected_);
        }
    }

	@Override
	protected void setupContentView() {
		LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_view_ex,
				(LinearLayout)findViewById(R.id.contentPanel));

		_listViewEx = (ExpandableListView)findViewById(R.id.listViewEx);
		_listViewEx.setAdapter(_adapter);

        // With _expand every group is opened; otherwise only the group holding the selected row,
        // if there is one, is opened.
        if(_expand) {
            int groupCount = _adapter.getGroupCount();
            for(int i = 0; i < groupCount; i++)
                _listViewEx.expandGroup(i);

        } else {
            GroupedListItemBase<TItem> selectedItem = _adapter.getSelectedItem();
            int groupIndex = selectedItem != null ? _adapter.getGroupIndexByItem(selectedItem) : -1;
            if(groupIndex >= 0)
                _listViewEx.expandGroup(groupIndex);
        }
	}

	@Override
	protected void onOkClick() {
		// The dialog is dismissed before the callback runs. The callback is skipped when no row is
		// selected or the selected row reports no item.
		dismiss();
        if(_okAction != null) {
            GroupedListItemBase<TItem> selectedItem = _adapter.getSelectedItem();
            TItem resultingItem = selectedItem != null ? selectedItem.getSelectedItem() : null;
            if(resultingItem != null) _okAction.perform(resultingItem);
        }
	}

    private class GroupedListItem extends GroupedListItemBase<TItem> {

        public GroupedListItem(String groupCaption_, int currentIndex_, TItem[] items_) {
            super(groupCaption_, currentIndex_, items_);
        }

        @Override
        protected ClickListenerBase[] createClickListeners() {
            // One listener is made for each of the slot indexes 0 to 2 of a row.
            return new ClickListenerBase[]{new ClickListener(0), new ClickListener(1), new ClickListener(2)};
        }

        class ClickListener extends ClickListenerBase {
            public ClickListener(int index_) {
                super(index_);
            }

            @Override
            public void onClick(View v) {
                // A tap on an empty slot of a short last row finds null and changes nothing;
                // otherwise the tapped item becomes the dialog's selection.
                TItem item = Items[_index];
                if(item != null)
                    CxGroupDialogSingleChoiceGrouped.this.updateSelectedItem(item);
            }
        }
    }
}
