/*
 * Abstract group row with text and an optional left image that handles taps on the whole row
 * itself, with subclasses supplying onClick. Constructors that take no layout use the left-image
 * list layout. setupView lets the parent fill the text, sets the image only when the layout has an
 * image view, and then registers this object as the row's click listener.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.ImageView;

import ru.cylevel.cx.taxi.driver.R;

public abstract class CxExpandableListGroupItemTextImageClickable<TChild extends CxExpandableListChildItem> extends
		CxExpandableListGroupItemText<TChild> implements View.OnClickListener {

	private int _imageID;

	public CxExpandableListGroupItemTextImageClickable(String text_, TChild child_, int imageID_) {
		super(text_, child_, R.layout.cx_list_item_with_left_image);
		_imageID = imageID_;
	}
	
	public CxExpandableListGroupItemTextImageClickable(String text_, int imageID_) {
		this(text_, null, imageID_, R.layout.cx_list_item_with_left_image);
	}

	public CxExpandableListGroupItemTextImageClickable(String text_, int imageID_, int layoutID_) {
		this(text_, null, imageID_, layoutID_);
	}
	
	public CxExpandableListGroupItemTextImageClickable(String text_, TChild child_, int imageID_, int layoutID_) {
		super(text_, child_, layoutID_);
		_imageID = imageID_;
	}

	@Override
	public void setupView(View view_) {
		super.setupView(view_);
		ImageView image = (ImageView) view_.findViewById(R.id.cx_list_item_left_image);
		if (image != null) {
			image.setImageResource(_imageID);
		}
		view_.setOnClickListener(this);
	}

}
