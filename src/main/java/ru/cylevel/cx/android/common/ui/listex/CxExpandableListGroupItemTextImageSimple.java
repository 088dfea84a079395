/*
 * Group row with text and a left image that may be absent. A null image ID hides the image view
 * with GONE, so the text takes its place; any other ID is set and made visible. Constructors
 * without a layout use the left-image list layout.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.ImageView;

import ru.cylevel.cx.taxi.driver.R;

public class CxExpandableListGroupItemTextImageSimple<TChild extends CxExpandableListChildItem> extends
		CxExpandableListGroupItemText<TChild> {

	private Integer _imageID;
	
	public CxExpandableListGroupItemTextImageSimple(String text_, Integer imageID_) {
		this(text_, null, imageID_, R.layout.cx_list_item_with_left_image);
	}
	
	public CxExpandableListGroupItemTextImageSimple(String text_, Integer imageID_, int layoutID_) {
		this(text_, null, imageID_, layoutID_);
	}
	
	public CxExpandableListGroupItemTextImageSimple(String text_, TChild child_, Integer imageID_, int layoutID_) {
		super(text_, child_, layoutID_);
		_imageID = imageID_;
	}

	@Override
	public void setupView(View view_) {
		super.setupView(view_);
		ImageView image = (ImageView) view_.findViewById(R.id.cx_list_item_left_image);
		// The else below belongs to the inner if, so when the layout has no image view nothing is
		// changed at all.
		if (image != null)
		if (_imageID != null) {
			image.setImageResource(_imageID);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
	}

}
