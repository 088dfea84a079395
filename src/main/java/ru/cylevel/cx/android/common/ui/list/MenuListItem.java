/*
 * Base for menu rows in a list. It fixes the row layout, reports the row as a data item and
 * whether it can be clicked, and after the base class has set up the view, puts the given image
 * into the row's image view. The shorter constructors fall back first to a layout with a left
 * image and then to no image at all.
 */
package ru.cylevel.cx.android.common.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;

public abstract class MenuListItem extends CxListItemBase {

	private final boolean _allowClick;
	private final int _layoutResourceID;
	private final int _imageViewID;	private final Integer _imageResourceID;
		
	public MenuListItem(boolean allowClick_, int layoutResourceID_, int imageViewID_,Integer imageResourceID_) {
		_allowClick = allowClick_;
		_layoutResourceID = layoutResourceID_;
		_imageViewID = imageViewID_;		_imageResourceID = imageResourceID_;
	}
	
	public MenuListItem(boolean allowClick_, Integer imageResourceID_) {
		this(allowClick_, R.layout.cx_list_item_with_left_image, R.id.cx_list_item_left_image, imageResourceID_);
	}
	
	public MenuListItem(boolean allowClick_) {
		this(allowClick_, null);
	}
	
	
	
	public boolean isVisible() {
		return true;
	}
	
	
	@Override
	public int getViewLayoutID() {
		return _layoutResourceID;
	}
	
	@Override
	public int getItemType() {
		return CxListAdapter.ITEM_TYPE_DATA_ITEM;
	}

	
	@Override
	public int getTextViewID() {
		return R.id.cx_list_item_text;
	}

	protected int getImageViewID() {
		return _imageViewID;
	}
	
	@Override
	public boolean allowClick() {
		return _allowClick;
	}

	
	@Override
	public void setupView(View view_) {
		// Base setup runs first; with a null image resource the layout's image view is left as it
		// is.
		super.setupView(view_);		if (_imageResourceID != null) {
			ImageView image = (ImageView) view_.findViewById(getImageViewID());
			image.setImageResource(_imageResourceID);
		}
	}
	
	
	/**
	 * Returns null and sets nothing when the view has no child with viewID_.
	 */
	protected TextView setText(View owner_, int viewID_, String value_) {
		TextView view = (TextView) owner_.findViewById(viewID_);
		if (view != null) {
			view.setText(value_);
		}
		return view;
	}
	
}
