/*
 * Holds the ParkingInfo items of a ParkingInfos collection in a private ArrayList and maps the
 * base class's protected element hooks onto it. It also offers indexed reads, first-element access
 * and copying into a caller's list. getParams converts stored parameters into a ParamValue array.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ParkingInfo;
import ru.cylevel.cx.crossplatform.taxi.data.ParkingInfos;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;

public class ParkingInfoSet extends ParkingInfos implements GenericDataProxy<ParkingInfo> {
	private List<ParkingInfo> _items = new ArrayList<ParkingInfo>();

	public ParkingInfoSet() {
	}

	/**
	 * Appends every item in current order and does not clear the destination first, so calling it
	 * twice duplicates entries. A null destination throws CxNullArgumentException instead of
	 * failing on addAll.
	 */
	public void copyTo(List<ParkingInfo> destination_) {
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		destination_.addAll(_items);
	}

	public List<ParkingInfo> getInnerList() {
		return _items;
	}

	protected void addElement(DataItem item_) {
		_items.add((ParkingInfo) item_);
	}

	@Override
	protected DataItem elementAt(int location_) {
		// Goes through get, so a bad index throws the list's IndexOutOfBoundsException exactly as
		// a direct get call does.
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

	public int size() {
		return _items.size();
	}

	@Override
	protected boolean removeElement(Object element_) {
		return _items.remove((ParkingInfo) element_);
	}

	public ParkingInfo get(int index_) {
		return _items.get(index_);
	}

	@Override
	public ParamValue[] getParams() {
		// A non-null getParameters() result must be a ParameterValuesParcelable or the cast throws
		// ClassCastException.
		return getParameters() == null ? null : ((ParameterValuesParcelable) getParameters()).createValuesArray();
	}

	@Override
	public ParkingInfo firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

	@Override
	public ParkingInfo first(String message_) {
		if(_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		
		return _items.get(0);
	}
}
