/*
 * Holds active markups in an ArrayList and plugs that list into the storage hooks inherited from
 * ActiveMarkups, so adding, reading and removing elements all go through one in-memory list. The
 * GenericDataProxy methods expose that same list, its first element and the parameter values.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkups;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class ActiveMarkupsSet extends ActiveMarkups implements GenericDataProxy<ActiveMarkup> {

	private List<ActiveMarkup> _items = new ArrayList<>();
	
	/**
	 * Returns the live list itself, so changes made through it change this set.
	 */
	@Override
	public List<ActiveMarkup> getInnerList() {
		return _items;
	}
	
	@Override
	protected void addElement(DataItem item_) {
		_items.add((ActiveMarkup)item_);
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
		return _items.remove((ActiveMarkup)element_);
	}

	/**
	 * Yields null when no parameters are set; otherwise getParameters() must be a
	 * ParameterValuesParcelable, or the cast throws ClassCastException.
	 */
	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}

	@Override
	public ActiveMarkup first(String message_) {
		if(_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	@Override
	public ActiveMarkup firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

}
