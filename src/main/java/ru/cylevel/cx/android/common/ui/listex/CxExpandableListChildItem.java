/*
 * A child row that may carry a button and handles its clicks.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;

public interface CxExpandableListChildItem extends CxExpandableListBaseItem, View.OnClickListener {
	
	boolean hasButton();
	int getButtonID();
	
}
