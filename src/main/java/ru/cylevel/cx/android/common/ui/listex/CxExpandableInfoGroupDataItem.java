/*
 * Base for a content row that carries a data item and always has exactly one child, created
 * together with the row. When the child view is set up and childHasButton is true, the child
 * becomes the button's click listener. A click then shows a confirmation dialog whose OK and
 * Cancel buttons call onDialogOk and onDialogCancel, both empty here. Subclasses supply the child
 * layout, the button id and the dialog text.
 */
package ru.cylevel.cx.android.common.ui.listex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public abstract class CxExpandableInfoGroupDataItem<TItem extends NamedItem> implements CxExpandableListGroupItem {

	private final Context _context;
	private final TItem _dataItem;
	private final CxExpandableInfoChildDataItem<TItem> _child;
	
	public CxExpandableInfoGroupDataItem(Context context_, TItem dataItem_) {
		_context = context_;
		_dataItem = dataItem_;
		_child = new CxExpandableInfoChildDataItem<TItem>(this);
	}
	
	public void setupChildView(View view_) {
		if (childHasButton()) {
			// The view with getChildButtonID must be a Button in the child layout, since it is
			// cast directly.
			Button button = (Button) view_.findViewById(getChildButtonID());
			button.setOnClickListener(_child);
		}
	}
	
	@Override
	public int getItemType() {
		return CxExpandableInfoListAdapter.ITEM_TYPE_CONTENT_ITEM;
	}

	@Override
	public boolean hasChild() {
		return true;
	}

	@Override
	public CxExpandableListChildItem getChild() {
		return _child;
	}

	protected abstract int getChildLayoutID();

	public abstract boolean childHasButton();
	
	public abstract int getChildButtonID();
	
	protected TItem getDataItem() {
		return _dataItem;
	}


	@Override
	public void refresh() {
	}
	
	protected void handleButtonClick(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setTitle("Подтверждение");
		// The message is fetched from getDialogText on each click.
		dialog.setMessage(getDialogText());
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {               
            @Override
            public void onClick(DialogInterface dialog_, int which_) {
            	onDialogOk();
            }
        });
		
		dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {               
            @Override
            public void onClick(DialogInterface dialog_, int which_) {
            	onDialogCancel();
            }
        });
		
		dialog.show();
	}
	
	public abstract String getDialogText();

	protected void onDialogOk() {
	}
	
	protected void onDialogCancel() {
	}


	protected Context getContext() {
		return _context;
	}

}
