/*
 * Stores NewsPublication items in an ArrayList behind the NewsPublications storage hooks and adds
 * static helpers for working with them. CONVERTER_COPY turns each item into a copy whose
 * TmpIsDelivered flag starts as the opposite of IsImportant, and the selectors then filter by that
 * flag, by importance or by ID. So after conversion the important items are the ones
 * SELECTOR_IS_UNDELIVERED lets through, until something sets the flag.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublication;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublications;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.Func2;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;

public class NewsPublicationSet extends NewsPublications implements GenericDataProxy<NewsPublication> {
		
	private List<NewsPublication> _items = new ArrayList<>();
	
	/**
	 * Returns the live list; changes made through it bypass addElement and removeElement.
	 */
	@Override
	public List<NewsPublication> getInnerList() {
		return _items;
	}
	
	@Override
	protected void addElement(DataItem item_) {
		_items.add((NewsPublication)item_);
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
		return _items.remove((NewsPublication)element_);
	}

	@Override
	public NewsPublication first(String message_) {
		if (_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	@Override
	public NewsPublication firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}
	
	/**
	 * Sets the flag on the result of item_.copy(): an important item gets TmpIsDelivered false, an
	 * ordinary one true. A null item_ throws NullPointerException.
	 */
	public static NewsPublication copyAndSetDefaultIsDelivered(NewsPublication item_) {
		NewsPublication copy = item_.copy();
		copy.TmpIsDelivered = !copy.IsImportant;
		return copy;
	}

	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}
	

	/**
	 * Conversion is copyAndSetDefaultIsDelivered, so each converted item carries the default
	 * delivery flag.
	 */
	public static final ItemConverter<NewsPublication, NewsPublication> CONVERTER_COPY =
		new ItemConverter<NewsPublication, NewsPublication>() {
	
		@Override
		public NewsPublication convert(NewsPublication item_) {
			return copyAndSetDefaultIsDelivered(item_);
		}
	};
	
	/**
	 * Yields true when the item's ID equals the Long passed as param_.
	 */
	public static final Func2<NewsPublication, Long, Boolean> SELECTOR_BY_ID =
		new Func2<NewsPublication, Long, Boolean>() {

		@Override
		public Boolean perform(NewsPublication item_, Long param_) {
			return item_.ID == param_ ? true : false;
		}
	};
	
	/**
	 * Passes items whose TmpIsDelivered is false.
	 */
	public static final ItemSelector<NewsPublication> SELECTOR_IS_UNDELIVERED = new ItemSelector<NewsPublication>() {

		@Override
		public boolean allow(NewsPublication item_) {
			return !item_.TmpIsDelivered;
		}
	};
	
	public static final ItemSelector<NewsPublication> SELECTOR_IS_IMPORTANT = new ItemSelector<NewsPublication>() {
		
		@Override
		public boolean allow(NewsPublication item_) {
			return item_.IsImportant;
		}
	};
	
	/**
	 * The exact complement of SELECTOR_IS_IMPORTANT: each item passes exactly one of the two.
	 */
	public static final ItemSelector<NewsPublication> SELECTOR_IS_NOT_IMPORTANT = new ItemSelector<NewsPublication>() {
		
		@Override
		public boolean allow(NewsPublication item_) {
			return !item_.IsImportant;
		}
	};
}
