/*
 * Default row behaviour for CxListItem: no button, not clickable, and empty click and view hooks,
 * leaving text, type and ids to subclasses.
 */
package ru.cylevel.cx.android.common.ui.list;

import android.view.View;

import ru.cylevel.cx.exception.CxInvalidOperationException;

public abstract class CxListItemBase implements CxListItem {
    @Override
    public boolean hasButton() {
        return false;
    }

    /**
     * Throws in every case: CxInvalidOperationException when there is no button, and
     * UnsupportedOperationException when a subclass reports a button but doesn't override this
     * method.
     */
    @Override
    public int getButtonID() {
        if (!hasButton())
            throw new CxInvalidOperationException("Button is not supported");

        throw new UnsupportedOperationException();
    }

    /**
     * With a button the default does nothing; without one a click is treated as an error.
     */
    @Override
    public void onButtonClick(View v) {
        if (!hasButton())
            throw new CxInvalidOperationException("Button is not supported");
    }

    @Override
    public boolean allowClick() {
        return false;
    }

    @Override
    public void onItemClick(View v) {
    }

    @Override
    public void setupView(View view_) {
    }

    @Override
    public abstract String getItemText();

    @Override
    public abstract int getItemType();

    @Override
    public abstract int getTextViewID();

    @Override
    public abstract int getViewLayoutID();
}
