/*
 * Minimal row contract: a layout to inflate and a method that fills it.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.view.View;

public interface CxExpandableListBaseItem {

	int getLayoutID();
	void setupView(View view_);
	
}
