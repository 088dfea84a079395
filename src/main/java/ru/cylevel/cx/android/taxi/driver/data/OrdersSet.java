/*
 * Keeps Order items in an ArrayList that all overridden Orders hooks share, and exposes it both as
 * a GenericDataProxy and through getIterable.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.Orders;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class OrdersSet extends Orders implements GenericDataProxy<Order> {
	
	private List<Order> _items = new ArrayList<>();

	/**
	 * Returns the same backing list typed as Iterable, for loops that need no indexing; it is
	 * still live, so its iterator can remove orders from this set.
	 */
	public Iterable<Order> getIterable() {
		return _items;
	}
	
	@Override
	public List<Order> getInnerList() {
		return _items;
	}
	
	/**
	 * A non-Order DataItem fails the cast with ClassCastException.
	 */
	@Override
	protected void addElement(DataItem item_) {
		_items.add((Order)item_);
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
		return _items.remove((Order)element_);
	}

	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}
	
	/**
	 * Throws CxInvalidOperationException with message_ on an empty set; otherwise returns the
	 * order at index 0.
	 */
	@Override
	public Order first(String message_) {
		if (_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	@Override
	public Order firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

}
