/*
 * A dialog that shows NamedItem objects grouped under captions in an expandable list and returns
 * the chosen item rather than an index. The constructor rejects null or empty lists, builds a
 * GroupedItemsExListAdapter whose row setup also calls this class's overridable setupChild and
 * setupGroup hooks, and sets the initial selection. setupContentView inflates the list, attaches
 * that adapter, expands groups and listens for child taps. A tap records the selection in the
 * adapter and, in single-click mode, confirms at once through onOkClick, which dismisses the
 * dialog and hands the adapter's selected item to the OK callback.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.List;

import ru.cylevel.cx.android.common.ui.listex.GroupedItemsExListAdapter;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.ItemConverter;

public class CxGroupDialogSingleChoice<TItem extends NamedItem> extends CxDialogSingleChoiceBase {

    /**
     * Holds the items, their grouping and the current selection; onOkClick reads its result from
     * here.
     */
    protected final GroupedItemsExListAdapter<TItem> _adapter;
    private ExpandableListView _listViewEx;
    private final Action1<TItem> _okAction;
    /**
     * _expand opens every group on display instead of only the selected item's group; _singleClick
     * makes a tap confirm immediately.
     */
    private final boolean _expand, _singleClick; 
    
	/**
	 * Convenience constructor using the default captions and mustSelectItem_ true.
	 */
	public CxGroupDialogSingleChoice(Context context, boolean cancelable_, String title_, List<TItem> items_, int selectedIndex_, Action1<TItem> okAction_, final Action1<Boolean> cancelAction_, final ItemConverter<TItem, String> getGroupCaption_, final int groupImageID_, final int itemImageID_, final int selectedItemImageID_, boolean expand_, boolean singleClick_) {
        this(context, cancelable_, title_, items_, selectedIndex_, "Ок", "Отмена", okAction_, cancelAction_, getGroupCaption_, groupImageID_, itemImageID_, selectedItemImageID_, expand_, singleClick_, true);
    }
    
	public CxGroupDialogSingleChoice(Context context, boolean cancelable_, String title_, List<TItem> items_, int selectedIndex_, String okText_, String cancelText_, Action1<TItem> okAction_, final Action1<Boolean> cancelAction_, final ItemConverter<TItem, String> getGroupCaption_, final int groupImageID_, final int itemImageID_, final int selectedItemImageID_, boolean expand_, boolean singleClick_, boolean mustSelectItem_) {
		super(context, cancelable_, title_, okText_, cancelText_, cancelAction_);
		
        // Rejecting null and empty lists here guarantees at least one item exists when the
        // fallback selection below runs.
        if (items_ == null) throw new CxNullArgumentException("items_");
        if (items_.size() == 0) throw new CxInvalidArgumentException("items_", "Items list is empty");        
		
		// The adapter's own setup runs first and the dialog's hook second, so subclasses of this
		// dialog can decorate rows without subclassing the adapter.
		_adapter = new GroupedItemsExListAdapter<TItem>(context, items_, getGroupCaption_, -1, groupImageID_, itemImageID_, selectedItemImageID_) {
		    @Override
		    protected void setupChild(View view_, TItem child_) {
		    	super.setupChild(view_, child_);
		    	
		    	CxGroupDialogSingleChoice.this.setupChild(view_, child_);
		    }
		    
		    @Override
		    protected void setupGroup(View view_, String caption_) {
		    	super.setupGroup(view_, caption_);
		    	
		    	CxGroupDialogSingleChoice.this.setupGroup(view_, caption_);
		    }
		};
		
		_adapter.refreshData(items_);
		
        // A valid selectedIndex_ selects that element of items_; otherwise, with mustSelectItem_
        // set, the first child of the first group is chosen, as happens for selectedIndex_ -1 or 5
        // in a three-item list.
        if (selectedIndex_ >= 0 && selectedIndex_ < items_.size()) {
            _adapter.setSelectedItem(items_.get(selectedIndex_));
        } else if (_adapter.getGroupCount() > 0 && mustSelectItem_) {
        	_adapter.setSelectedItem(_adapter.getChildren().get(0).get(0));
        }
        
        _okAction = okAction_;
        _expand = expand_;
        _singleClick = singleClick_;        
	}
	
	@Override
	protected void setupContentView() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_view_ex, (LinearLayout)findViewById(R.id.contentPanel));
        
        _listViewEx = (ExpandableListView)findViewById(R.id.listViewEx);
        
        _listViewEx.setAdapter(_adapter);
        
        if (_expand) {
        	int groupCount = _adapter.getGroupCount();
        	for (int i = 0; i < groupCount; i++) {
        		_listViewEx.expandGroup(i);	
        	}	        	
        } else {
        	// Without _expand, only the group holding the selected item opens; with no selection,
        	// or a negative group index, every group stays collapsed.
        	TItem selectedItem = _adapter.getSelectedItem();
        	
        	int groupIndex = selectedItem != null ? _adapter.getGroupIndexByItem(selectedItem) : -1;
        	
        	if (groupIndex >= 0) {
        		_listViewEx.expandGroup(groupIndex);
        	}
        }
        
        _listViewEx.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				TItem item = _adapter.getChildren().get(groupPosition).get(childPosition);
				_adapter.setSelection(item, v);
				
				// In single-click mode the tap is also the confirmation; returning true marks the
				// click as handled.
				if (_singleClick) onOkClick();
				
				return true;
			}
		});
	}
	
	/**
	 * Empty hooks for subclasses, called after the adapter has set up each child or group row.
	 */
	protected void setupChild(View view_, TItem child_) {
	}
	
	protected void setupGroup(View view_, String caption_) {
	}
	
	@Override
	protected void onOkClick() {
		// Dismisses first, then reports whatever item the adapter currently holds as selected.
		dismiss();
		if (_okAction != null) _okAction.perform(_adapter.getSelectedItem());
	}
	
}
