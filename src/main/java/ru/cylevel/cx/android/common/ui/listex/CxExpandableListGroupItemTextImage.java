/*
 * Group row that adds a left image to its parent's text row: after the parent's setupView, the
 * image view in the row gets the resource ID passed to the constructor, so the given layout must
 * contain that view.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.ImageView;

import ru.cylevel.cx.taxi.driver.R;

public class CxExpandableListGroupItemTextImage<TChild extends CxExpandableListChildItem> extends
		CxExpandableListGroupItemText<TChild> {

	private int _imageID;

	public CxExpandableListGroupItemTextImage(String text_, TChild child_, int layoutID_, int imageID_) {
		super(text_, child_, layoutID_);
		_imageID = imageID_;
	}

	@Override
	public void setupView(View view_) {
		super.setupView(view_);
		ImageView image = (ImageView) view_.findViewById(R.id.cx_list_item_left_image);
		image.setImageResource(_imageID);
	}

}
