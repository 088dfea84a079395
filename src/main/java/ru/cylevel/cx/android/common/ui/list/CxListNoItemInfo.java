package ru.cylevel.cx.android.common.ui.list;

import ru.cylevel.cx.taxi.driver.R;

/**
 * элемент списка, несущий информацию об отсутствии элементов
 */
public class CxListNoItemInfo extends CxListItemBase {
	private String _text;// текстовое значение поля

	/**
	 * Leaves the text null, for which getViewLayoutID returns -1.
	 */
	public CxListNoItemInfo() {
		this(null);
	}

	/**
	 * при создании сохраняем текст
	 */
	public CxListNoItemInfo(String text_) {
		_text = text_;
	}

	/**
	 * Type 10, which CxARListAdapter checks for when it removes the placeholder.
	 */
	@Override
	public int getItemType() {
		return CxARListAdapter.ITEM_TYPE_NO_ITEMS_INFO;
	}

	@Override
	public int getViewLayoutID() {
		//если текстовое поле пустое
		return (_text == null) ? -1 : R.layout.cx_list_item_no_items;
	}

	@Override
	public int getTextViewID() {
		return R.id.cx_list_item_text;
	}

	@Override
	public String getItemText() {
		return _text;
	}
}
