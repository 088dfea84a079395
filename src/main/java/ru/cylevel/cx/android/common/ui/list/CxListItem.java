package ru.cylevel.cx.android.common.ui.list;

import android.view.View;

/**
 * A row of CxListAdapter. getButtonID and onButtonClick apply only when hasButton is true.
 */
public interface CxListItem {
    /**
     * id текстового поля
     */
    int getTextViewID();

    /**
     * id раскладки для текущего объекта
     */
    int getViewLayoutID();

    /**
     * текст текущего объекта
     */
    String getItemText();

    int getItemType();

    boolean hasButton();

    int getButtonID();

    void onButtonClick(View v);

    boolean allowClick();

    void onItemClick(View v);

    void setupView(View view_);
}
