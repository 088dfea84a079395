/*
 * Lighter header row with the same separator type. A null text selects the plain light layout and
 * any other text selects the layout with text, where it is shown in android.R.id.title.
 */
package ru.cylevel.cx.android.common.ui.list;

import ru.cylevel.cx.taxi.driver.R;

public class CxListSeparatorLight extends CxListItemBase {

    public CxListSeparatorLight(String text_) {
        _text = text_;
    }

    @Override
    public int getItemType() {
        return CxListAdapter.ITEM_TYPE_SEPARATOR;
    }

    @Override
    public int getViewLayoutID() {
        return (_text == null) ? R.layout.cx_list_separator_light : R.layout.cx_list_separator_light_with_text;
    }

    @Override
    public int getTextViewID() {
        return android.R.id.title;
    }

    @Override
    public String getItemText() {
        return _text;
    }

    private String _text;
}
