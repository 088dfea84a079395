/*
 * Two-section list adapter for choosing items: a header, the selected items with remove buttons, a
 * second header, then the available items with add buttons. Confirming a row's dialog calls
 * addCurrent or removeCurrent, which change the caller's selected list and the adapter rows
 * together. The code relies on a fixed row layout: position 0 is the selected header, positions 1
 * to n hold the n selected items in list order, and a no-items row sits at position 1 when n is 0.
 */
package ru.cylevel.cx.android.common.ui.list;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class CxARListAdapter<TItem extends NamedItem> extends CxListAdapter {
    /**
     * Type codes kept distinct from the base adapter's 1 and 2.
     */
    public static final int ITEM_TYPE_NO_ITEMS_INFO = 10,
            ITEM_TYPE_DATA_ITEM_ADD = 11, ITEM_TYPE_DATA_ITEM_REMOVE = 12;

    /**
     * The lists passed to the constructor are stored by reference, so addCurrent and removeCurrent
     * change the caller's selected list.
     */
    private List<TItem> _itemsSelected;//выбранные объекты
    private List<TItem> _itemsAvailable;//доступные объекты
    private String _selectedCaption;//заголовок выбранных объектов
    private String _availableCaption;//заголовок доступных объектов

    public CxARListAdapter(Context context, List<TItem> itemsAvailable_, List<TItem> itemsSelected_,
                           String selectedCaption_, String availableCaption_) {
        super(context);

        _itemsSelected = itemsSelected_;
        _itemsAvailable = itemsAvailable_;
        _selectedCaption = selectedCaption_;
        _availableCaption = availableCaption_;

        fillItemsList();
    }

    /**
     * заполняет(перезаполняет) коллекции выбранных и доступных объектов
     */
    public void fillItemsList() {
        // The count check must run after the selected rows and before the second header, so that a
        // placeholder lands at position 1.
        clear();
        add(new CxListSeparator(_selectedCaption));
        addItems(_itemsSelected, false);

        checkCurrentCount();

        add(new CxListSeparator(_availableCaption));
        addItems(_itemsAvailable, true);
    }

    public void addItems(List<TItem> items_, boolean isAdd_) {
        // Null entries get no row.
        for (TItem item : items_) {
            if (item == null)
                continue;

            add(new CxInternalDataItemAddRemove<TItem>(this, item, isAdd_));
        }
    }

    /**
     * удаляет элементы из списка выбранных
     */
    public boolean removeCurrent(TItem item_) {
        // Uses the first equal entry, and row index + 1 skips the header; for example, removing
        // the second of three selected items removes row 2.
        int index = _itemsSelected.indexOf(item_);
        if (index >= 0) {
            _itemsSelected.remove(index);
            remove(getItem(index + 1));

            checkCurrentCount();

            return true;
        }

        return false;
    }

    /**
     * Inserts the placeholder when the selected list has just become empty, and removes it when
     * the count is 1, which is the count right after the first item is added to an empty list.
     */
    private void checkCurrentCount() {
        int count = _itemsSelected.size();

        if (count == 0)
            insert(new CxListNoItemInfo(), 1);
        else if (count == 1) {
            CxListItem item = getItem(1);

            if (item.getItemType() == ITEM_TYPE_NO_ITEMS_INFO)
                remove(item);
        }
    }

    /**
     * добавляет элементы в список выбранных
     */
    public void addCurrent(TItem item_) {
        // Example: with no selected items the rows are header, placeholder, header; adding x
        // removes the placeholder at 1 and then inserts x at position size() = 1, right after any
        // existing selected rows. The item's row among the available items stays.
        _itemsSelected.add(item_);

        checkCurrentCount();

        insert(new CxInternalDataItemAddRemove<TItem>(this, item_, false), _itemsSelected.size());
    }

    /**
     * Row that asks for confirmation before moving its item; both the row itself and its button
     * open the dialog, and the answer calls back into the owning adapter.
     */
    static class CxInternalDataItemAddRemove<TItem extends NamedItem> extends CxListDataItemAddRemove {
        CxARListAdapter<TItem> _owner;
        TItem _typedItem;

        public CxInternalDataItemAddRemove(CxARListAdapter<TItem> owner_, TItem dataItem_, boolean isAdd_) {
            super(dataItem_, isAdd_);

            _owner = owner_;
            _typedItem = dataItem_;
        }

        @Override
        public void onButtonClick(View v) {
            onItemClick(v);
        }

        @Override
        public boolean allowClick() {
            return true;
        }

        @Override
        public void onItemClick(View v) {
            CxDialogs.confirm(_owner.getContext(),
                    new StringBuilder(_isAdd ? "Добавить элемент \"" : "Удалить элемент \"").append(_typedItem.Name).append("\"?").toString(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (_isAdd) {
                                _owner.addCurrent(_typedItem);
                            } else {
                                _owner.removeCurrent(_typedItem);
                            }
                        }
                    });
        }
    }
}
