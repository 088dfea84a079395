/*
 * Keeps OrderAddress items in one ArrayList used by every overridden OrderAddresses hook, so
 * counts, lookups and removals stay consistent with getInnerList. It adds GenericDataProxy access
 * to the first item and the parameter values.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddresses;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class OrderAddressesSet  extends OrderAddresses implements GenericDataProxy<OrderAddress>{

	
	private List<OrderAddress> _items = new ArrayList<>();
	
	@Override
	protected void addElement(DataItem item_) {
		_items.add((OrderAddress)item_);
	}

	@Override
	protected DataItem elementAt(int location_) {
		return _items.get(location_);
	}

	@Override
	protected void removeAllElements() {
		_items.clear();
	}

	/**
	 * Index-based removal shifts later addresses down by one; an index outside 0..size()-1 throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	protected void removeElementAt(int location_) {
    	_items.remove(location_);
	}

	@Override
	public int size() {
		return _items.size();
	}

	/**
	 * Removes only the first equal address and returns false when none matches.
	 */
	@Override
	protected boolean removeElement(Object element_) {
		return _items.remove((OrderAddress)element_);
	}

	@Override
	public List<OrderAddress> getInnerList() {
		return _items;
	}

	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}

	@Override
	public OrderAddress first(String message_) {
		if (_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	/**
	 * Null means the set is empty, so callers must check before use.
	 */
	@Override
	public OrderAddress firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

}
