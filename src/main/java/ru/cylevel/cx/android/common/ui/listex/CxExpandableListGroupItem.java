/*
 * Group row contract: a type code, an optional single child and a refresh hook.
 */
package ru.cylevel.cx.android.common.ui.listex;

public interface CxExpandableListGroupItem extends CxExpandableListBaseItem {
	
	int getItemType();

	boolean hasChild();
	CxExpandableListChildItem getChild();
	void refresh();
	
}
