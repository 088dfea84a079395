/*
 * Child row that shows a left image and a text in the left-image layout and has no button.
 * setupView sets the image, fills the text and, while supportsOnClick returns true, makes the text
 * view call onClick, which does nothing here. Subclasses override onClick to act on taps, or
 * return false from supportsOnClick to leave the text without a listener.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;

public class CxExpandableListImageChildItem implements CxExpandableListChildItem {

	private int _imageID;
	private String _text;

	public CxExpandableListImageChildItem(int imageID_, String text_) {
		_imageID = imageID_;
		_text = text_;
	}

	@Override
	public int getLayoutID() {
		return R.layout.cx_list_item_with_left_image;
	};

	@Override
	public void setupView(View view_) {
		ImageView image = (ImageView) view_.findViewById(R.id.cx_list_item_left_image);
		image.setImageResource(_imageID);
		TextView text = (TextView) view_.findViewById(R.id.cx_list_item_text);
		if (text != null) {
			text.setText(_text);
			if (supportsOnClick()) {
				text.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	protected boolean supportsOnClick() {
		return true;
	}

	@Override
	public boolean hasButton() {
		return false;
	}

	@Override
	public int getButtonID() {
		return 0;
	}
}
