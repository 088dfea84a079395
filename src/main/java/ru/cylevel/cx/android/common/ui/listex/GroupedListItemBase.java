/*
 * Model of one list row that holds up to three items side by side under a group caption and tracks
 * which of them is current. setupView fills the fixed slots text_1 to text_3 inside layout_1 to
 * layout_3: each non-null item's slot is shown with its name, the click listener for its index and
 * a background that marks the current index, while null items and unused slots are hidden.
 * checkIsCurrent sets the current index from an item ID, and getSelectedItem returns the item at
 * that index or null.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.taxi.driver.R;

public abstract class GroupedListItemBase<TItem extends NamedItem> {

	private final int[] _viewText = { R.id.text_1, R.id.text_2, R.id.text_3 };
	private final int[] _layout = { R.id.layout_1, R.id.layout_2, R.id.layout_3 };
	/**
	 * Field initializers run before the constructor body, so createClickListeners is called while
	 * Items and subclass fields are still unset; it must return at least one listener per shown
	 * slot.
	 */
	private final View.OnClickListener[] _viewClickListeners = createClickListeners();
	public final TItem[] Items;
	public final String GroupCaption;
	private int _currentIndex;

	public GroupedListItemBase(String groupCaption_, int currentIndex_, TItem... items_) {
		Items = items_;
		GroupCaption = groupCaption_;
		_currentIndex = currentIndex_;
	}

	public boolean checkIsCurrent(Long idCurrentItem_) {
		// Reset first, so a null ID or an ID that matches no item leaves the index at -1.
		_currentIndex = -1;
		if (idCurrentItem_ != null) {
			for (int i = 0; i < Items.length; i++) {
				TItem item = Items[i];
				if (item != null && idCurrentItem_.equals(item.ID)) {
					_currentIndex = i;
					return true;
				}
			}
		}
		return false;
	}
	
	public TItem getSelectedItem() {
		// The range check makes -1, or any out-of-range value given to setCurrentIndex, return
		// null.
		return _currentIndex >= 0 && _currentIndex < Items.length ? Items[_currentIndex] : null;
	}

	public int getCurrentIndex() {
		return _currentIndex;
	}
	
	public void setCurrentIndex(int value_) {
		_currentIndex = value_;
	}

	public void setupView(View view_) {
		// Items may hold at most three entries, the length of the ID arrays indexed here.
		for (int i = 0; i < Items.length; i++) {
			TItem item = Items[i];
			if (item == null) {
				hideItem(view_, i);
			} else {
				setupItem(view_, i, item);
			}
		}
		// Hides the slots past the item count, e.g. with two items only layout_3 is hidden.
		for (int i = Items.length; i < _layout.length; i++) {
			hideItem(view_, i);
		}
	}

	protected void hideItem(View view_, int index_) {
		setVisible(view_, _layout[index_], false);
	}
	
	protected void setupItem(View rootView_, int index_, TItem item_) {
		View layout = setVisible(rootView_, _layout[index_], true);
		if (layout != null) {
			layout.setOnClickListener(_viewClickListeners[index_]);	
			layout.setBackgroundResource(_currentIndex == index_ ? getSelectedItemBackground() : R.drawable.cx_list_item_grouped);
		}
		setText(rootView_, _viewText[index_],  item_.Name);
	}
	
	protected int getSelectedItemBackground() {
		return R.drawable.cx_list_item_grouped_selected;
	}

	protected TextView setText(View rootView_, int viewID_,  String text_) {
		TextView viewText = (TextView) rootView_.findViewById(viewID_);
		if (viewText != null) {
			viewText.setText(text_);
		}		
		return viewText;
	}
	
	protected View setVisible(View root_, int viewID_, boolean value) {
		View view = root_.findViewById(viewID_);
		if (view != null) {
			view.setVisibility(value ? android.view.View.VISIBLE : android.view.View.GONE);
		}
		return view;
	}
	
	protected abstract ClickListenerBase[] createClickListeners();
	
	/**
	 * Listener that keeps the slot index it was created for, so subclasses can tell which item was
	 * tapped; onClick does nothing here.
	 */
	public static class ClickListenerBase implements View.OnClickListener {
		protected final int _index;
		public ClickListenerBase(int index_) {
			_index = index_;
		}
		@Override
		public void onClick(View v) {
		}
	}
	
}
