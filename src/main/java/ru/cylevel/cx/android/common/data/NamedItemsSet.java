/*
 * Backs NamedItems with an ArrayList and exposes it through the GenericDataProxy interface. The
 * base class fills and empties the list through the element hooks. Callers read the list itself,
 * the first item or the parameters as an array.
 */
package ru.cylevel.cx.android.common.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class NamedItemsSet extends NamedItems implements GenericDataProxy<NamedItem> {
    private List<NamedItem> _items = new ArrayList<NamedItem>();

	@Override
	protected void addElement(DataItem item_) {
		// Items that are not NamedItem fail the cast with ClassCastException.
		_items.add((NamedItem)item_);
	}

	@Override
	protected DataItem elementAt(int location_) {
		return _items.get(location_);
	}

	@Override
	protected void removeAllElements() {
		_items.clear();
	}

	@Override
	protected void removeElementAt(int location_) {
		_items.remove(location_);
	}

	@Override
	public int size() {
		return _items.size();
	}

    @Override
	public List<NamedItem> getInnerList() {
		return _items;
	}

	@Override
	protected boolean removeElement(Object element_) {
		return _items.remove(element_);
	}

	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}

	@Override
	public NamedItem first(String message_) {
		if(_items.isEmpty())
            throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	@Override
	public NamedItem firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}
}
