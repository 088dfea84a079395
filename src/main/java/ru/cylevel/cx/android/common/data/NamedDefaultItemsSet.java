/*
 * Backs NamedDefaultItems with an ArrayList, supplying the storage hooks the base class calls to
 * add, get and remove elements. addElement casts each item to NamedDefaultItem, so any other
 * DataItem type fails there with a ClassCastException.
 */
package ru.cylevel.cx.android.common.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItems;

public class NamedDefaultItemsSet extends NamedDefaultItems {
	private List<NamedDefaultItem> _items = new ArrayList<NamedDefaultItem>();

	@Override
	protected void addElement(DataItem item_) {
		_items.add((NamedDefaultItem)item_);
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
		// An index outside 0..size()-1 throws IndexOutOfBoundsException from the list.
		_items.remove(location_);
	}

	@Override
	public int size() {
		return _items.size();
	}

	/**
	 * Removes only the first equal element and reports whether one was found.
	 */
	@Override
	protected boolean removeElement(Object element_) {
		return _items.remove(element_);
	}
}
