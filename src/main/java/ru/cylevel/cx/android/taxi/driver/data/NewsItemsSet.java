/*
 * Keeps NewsItem elements in an ArrayList that the overridden NewsItems storage hooks all work on,
 * and exposes it through GenericDataProxy as a live list, a first item and parameter values.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.NewsItem;
import ru.cylevel.cx.crossplatform.taxi.data.NewsItems;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class NewsItemsSet extends NewsItems implements GenericDataProxy<NewsItem> {
	
	private List<NewsItem> _items = new ArrayList<>();
	
	/**
	 * Hands out the backing list itself, so adding through it skips addElement.
	 */
	@Override
	public List<NewsItem> getInnerList() {
		return _items;
	}
	
	@Override
	protected void addElement(DataItem item_) {
		_items.add((NewsItem)item_);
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
	protected boolean removeElement(Object element_) {
		return _items.remove((NewsItem)element_);
	}

	/**
	 * Use this when an empty set is an error: it throws CxInvalidOperationException with message_,
	 * while firstOrNull returns null.
	 */
	@Override
	public NewsItem first(String message_) {
		if(_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	@Override
	public NewsItem firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

	/**
	 * Null when no parameters are attached; otherwise the parameters object must be a
	 * ParameterValuesParcelable.
	 */
	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}

}
