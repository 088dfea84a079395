/*
 * Text group row that adds a second text and an optional left image. It keeps the extra text view
 * found in setupView, so refreshExtraText can update it later without binding the view again.
 * Until the first setupView that reference is null and the call does nothing.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;

public class CxExpandableListGroupItemDoubleText<TChild extends CxExpandableListChildItem> 
extends CxExpandableListGroupItemText<TChild> {
	
    protected TextView _viewExtraText;
    protected String _extraText;
    protected int _imageID;

	
	public CxExpandableListGroupItemDoubleText(String text_, String extraText_, TChild child_, int layoutID_) {
		super(text_, child_, layoutID_);
		_extraText = extraText_;
		_imageID = -1;
	}
	
	
	public CxExpandableListGroupItemDoubleText(String text_, String extraText_, TChild child_, int layoutID_, int imageID_) {
		super(text_, child_, layoutID_);
		_extraText = extraText_;
		_imageID = imageID_;
	}
	
	
	@Override
	public void setupView(View view_) {
		super.setupView(view_);
		
        _viewExtraText = (TextView) view_.findViewById(R.id.text_extra);
        refreshExtraText();

        ImageView image = (ImageView) view_.findViewById(R.id.cx_list_item_left_image);
        if (image != null) {
        	// Only positive ids show the image. The default -1 from the four-argument constructor
        	// hides it, and layouts without the image view are skipped.
        	if (_imageID > 0) {
        		image.setImageResource(_imageID);
        		image.setVisibility(View.VISIBLE);
        	}
        	else {
        		image.setVisibility(View.GONE);
        	}
        }
	}

	protected void refreshExtraText() {
		if (_viewExtraText != null) {
			_viewExtraText.setText(_extraText);
		}		
	}
	
}
