/*
 * Backs Markups with an ArrayList and exposes it as a typed GenericDataProxy. It also overrides
 * get, which elementAt reuses, and offers copyTo for appending the markups to a caller's list.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.Markups;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;

public class MarkupsSet extends Markups implements GenericDataProxy<Markup> {

	private List<Markup> _items = new ArrayList<>();

	/**
	 * Appends in list order without clearing destination_; with [a, b] here and [x] there,
	 * destination_ becomes [x, a, b]. A null destination throws CxNullArgumentException naming the
	 * parameter.
	 */
	public void copyTo(List<Markup> destination_) {
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		destination_.addAll(_items);
	}

	@Override
	protected void addElement(DataItem item_) {
		_items.add((Markup) item_);
	}

	/**
	 * Delegates to get, so an out-of-range index throws IndexOutOfBoundsException from the list.
	 */
	@Override
	protected DataItem elementAt(int location_) {
		return get(location_);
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
	protected boolean removeElement(Object element_) {
		return _items.remove((Markup) element_);
	}

	@Override
	public Markup get(int index_) {
		return _items.get(index_);
	}

	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}
	
	@Override
	public Markup first(String message_) {
		if(_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}
	
	@Override
	public Markup firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

	/**
	 * The live backing list; copyTo is the way to put the items into a separate list.
	 */
	@Override
	public List<Markup> getInnerList() {
		return _items;
	}
}
