/*
 * Stores DiscountCard items for the DiscountCards parent in an ArrayList that all overridden hooks
 * share, and exposes it through GenericDataProxy. For example, after adding cards A then B,
 * elementAt(1) is B, first returns A, and removeElementAt(0) leaves only B.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCards;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class DiscountCardsSet extends DiscountCards implements GenericDataProxy<DiscountCard> {
	
	private List<DiscountCard> _items = new ArrayList<>();


	@Override
	protected void addElement(DataItem item_) {
		_items.add((DiscountCard)item_);		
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
		return _items.remove((DiscountCard)element_);
	}

	/**
	 * Throws CxInvalidOperationException with message_ when no card is held; otherwise returns the
	 * card at index 0.
	 */
	@Override
	public DiscountCard first(String message_) {
		if (_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	@Override
	public DiscountCard firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

	/**
	 * Null parameters give a null array rather than an empty one.
	 */
	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}

	/**
	 * Returns the backing list, not a copy.
	 */
	@Override
	public List<DiscountCard> getInnerList() {
		return _items;
	}
	
}
