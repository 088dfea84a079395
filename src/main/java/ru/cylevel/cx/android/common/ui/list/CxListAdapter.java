/*
 * Builds each row's view from the CxListItem at that position: the item supplies the layout, text
 * view, button and click behaviour, and the adapter only inflates the layout and wires them up.
 */
package ru.cylevel.cx.android.common.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import ru.cylevel.cx.exception.CxInvalidOperationException;

public class CxListAdapter extends ArrayAdapter<CxListItem> {
    public static final int ITEM_TYPE_SEPARATOR = 1;
    public static final int ITEM_TYPE_DATA_ITEM = 2;

    public CxListAdapter(Context context) {
        // The -1 resource is never used, since getView inflates each item's own layout.
        super(context, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CxListItem item = getItem(position);

        if (item == null)
            throw new CxInvalidOperationException("Item cannot be null");

        // convertView is not reused, so every call inflates a new view.
        View view = getInflater().inflate(item.getViewLayoutID(), null);

        TextView textView = (TextView) view.findViewById(item.getTextViewID());
        if (textView != null)
            textView.setText(item.getItemText());

        if (item.allowClick()) {
            view.setOnClickListener(new View.OnClickListener() {
                private final CxListItem _item = item;

                public void onClick(View v) {
                    _item.onItemClick(v);
                }
            });

        }

        if (item.hasButton()) {
            Button button = (Button) view.findViewById(item.getButtonID());
            button.setOnClickListener(new View.OnClickListener() {
                private final CxListItem _item = item;

                public void onClick(View v) {
                    _item.onButtonClick(v);
                }
            });
        }

        // setupView runs last, after text and listeners are set, so an item can adjust the
        // finished view.
        item.setupView(view);

        return view;
    }

    private LayoutInflater getInflater() {
        return (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).allowClick();
    }
}
