/*
 * Static helpers that filter, count, split, convert, remove and group the items of arrays,
 * iterables and lists, using the caller's ItemSelector, ItemConverter, Func2 and
 * ItemEntryConverter callbacks. Every method first rejects a null source_ with
 * CxNullArgumentException naming the parameter, then walks the source once, in its iteration order
 * unless a reverse flag says otherwise. Methods that take destination lists append to them without
 * clearing, so earlier content stays in front. Methods that return a collection build a new
 * ArrayList, HashMap or TreeMap. No state is kept between calls.
 */
package ru.cylevel.cx.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.cylevel.cx.exception.CxNullArgumentException;

public class CxCollections {

	/**
	 * Appends each array element the selector accepts to destination_, in array order, and returns
	 * how many were appended. For example, [a, b, c] with a selector that accepts only b adds b
	 * after any existing content and returns 1. Null elements are passed to the selector
	 * unchanged.
	 */
	public static <TItem> int copy(TItem[] source_,
			List<TItem> destination_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		int counter = 0;
		for (int i = 0; i < source_.length; i++) {
			TItem item = source_[i];
			if (selector_.allow(item)) {
				destination_.add(item);
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Works the same way as the array form but for any Iterable; the result counts only the items
	 * added by this call, not the final size of destination_.
	 */
	public static <TItem> int copy(Iterable<TItem> source_,
			List<TItem> destination_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		int counter = 0;
		for (TItem item : source_)
			if (selector_.allow(item)) {
				destination_.add(item);
				counter++;
			}
		return counter;
	}

	/**
	 * Appends exactly one converted result per source item, null results included, and returns no
	 * count.
	 */
	public static <TItem, TResult> void copy(Iterable<TItem> source_,
			List<TResult> destination_,
			ItemConverter<TItem, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		if (converter_ == null)
			throw new CxNullArgumentException("converter_");

		for (TItem item : source_)
			destination_.add(converter_.convert(item));
	}

	/**
	 * The result always has one entry per source item, in source order, keeping null results.
	 */
	public static <TItem, TResult> List<TResult> convert(Iterable<TItem> source_,
			ItemConverter<TItem, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		ArrayList<TResult> destination = new ArrayList<TResult>();
		for (TItem item : source_)
			destination.add(converter_.convert(item));
		return destination;
	}

	public static <TItem, TResult> List<TResult> convert(TItem[] source_,
			ItemConverter<TItem, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		ArrayList<TResult> destination = new ArrayList<TResult>();
		for (TItem item : source_)
			destination.add(converter_.convert(item));
		return destination;
	}

	/**
	 * Unlike convert, null converter results are dropped, so three items mapped to x, null and y
	 * give [x, y].
	 */
	public static <TItem, TResult> List<TResult> selectValues(TItem[] source_,
			ItemConverter<TItem, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		ArrayList<TResult> destination = new ArrayList<TResult>();
		for (TItem item : source_) {
			TResult value = converter_.convert(item);
			if (value != null)
				destination.add(value);
		}
		return destination;
	}

	public static <TItem> List<TItem> select(Iterable<TItem> source_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		List<TItem> result = new ArrayList<TItem>();
		for (TItem item : source_)
			if (selector_.allow(item))
				result.add(item);
		return result;
	}

	public static <TItem> int count(Iterable<TItem> source_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		int cnt = 0;
		for (TItem item : source_)
			if (selector_.allow(item))
				cnt++;
		return cnt;
	}

	/**
	 * Stops at the first accepted item; a null return means either that no item matched or that
	 * the matching item was itself null.
	 */
	public static <TItem> TItem first(Iterable<TItem> source_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		for (TItem item : source_)
			if (selector_.allow(item))
				return item;
		return null;
	}

	/**
	 * param_ is handed unchanged to every perform call, so one selector can test all items against
	 * the same value.
	 */
	public static <TItem, TParam> TItem first(Iterable<TItem> source_,
			TParam param_,
			Func2<TItem, TParam, Boolean> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		for (TItem item : source_)
			if (selector_.perform(item, param_))
				return item;
		return null;
	}

	/**
	 * Returns as soon as one item matches, so the selector is not called for the rest of the
	 * source.
	 */
	public static <TItem> boolean any(Iterable<TItem> source_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		for (TItem item : source_)
			if (selector_.allow(item))
				return true;

		return false;
	}

	/**
	 * Each item lands in exactly one of the two lists, so the returned count plus the items added
	 * to otherItems_ equals the number of items visited.
	 */
	public static <TItem> int split(Iterable<TItem> source_,
			List<TItem> suitableItems_,
			List<TItem> otherItems_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		if (suitableItems_ == null)
			throw new CxNullArgumentException("suitableItems_");
		if (otherItems_ == null)
			throw new CxNullArgumentException("otherItems_");
		int suitableCount = 0;
		for (TItem item : source_) {
			if (selector_.allow(item)) {
				suitableItems_.add(item);
				suitableCount++;
			} else
				otherItems_.add(item);
		}
		return suitableCount;
	}
	/**
	 * @param source_
	 *            исходный список
	 * @param suitableItems_
	 *            подходящие по условию элементы
	 * @param otherItems_
	 *            неподходящие элементы
	 * @param reverseOrder_
	 *            обработать в обратном порядке
	 * @param selector_
	 * @return число подходящих по условию элементов
	 */
	public static <TItem> int split(List<TItem> source_,
			List<TItem> suitableItems_,
			List<TItem> otherItems_,
			boolean reverseOrder_, ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		if (suitableItems_ == null)
			throw new CxNullArgumentException("suitableItems_");
		if (otherItems_ == null)
			throw new CxNullArgumentException("otherItems_");
		int suitableCount = 0;
		// The reverse branch walks by index with get(i), and both output lists take the walk
		// order: [1, 2, 3] with an even-number selector gives suitable [2] and other [3, 1].
		if (reverseOrder_) {
			int size = source_.size();
			for (int i = size - 1; i >= 0; i--) {
				TItem item = source_.get(i);
				if (selector_.allow(item)) {
					suitableItems_.add(item);
					suitableCount++;
				} else
					otherItems_.add(item);
			}
		} else {
			for (TItem item : source_) {
				if (selector_.allow(item)) {
					suitableItems_.add(item);
					suitableCount++;
				} else
					otherItems_.add(item);
			}
		}
		return suitableCount;
	}

	/**
	 * @param source_
	 *            исходный список
	 * @param suitableItems_
	 *            подходящие по условию элементы
	 * @param otherItems_
	 *            неподходящие элементы
	 * @param reverseOrder_
	 *            обработать в обратном порядке
	 * @param selector_
	 * @return число подходящих по условию элементов
	 */
	public static <TItem, TResult> int convertAndSplit(List<TItem> source_,
			List<TResult> suitableItems_,
			List<TResult> otherItems_,
			boolean reverseOrder_, ItemSelector<TItem> selector_,
			ItemConverter<TItem,TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		if (suitableItems_ == null)
			throw new CxNullArgumentException("suitableItems_");
		if (otherItems_ == null)
			throw new CxNullArgumentException("otherItems_");
		int suitableCount = 0;
		if (reverseOrder_) {
			int size = source_.size();
			for (int i = size - 1; i >= 0; i--){
				TItem item = source_.get(i);
				// The conversion runs for every item before the selector, and the selector judges
				// the original item, not the converted value that is stored.
				TResult converted=converter_.convert(item);
				if (selector_.allow(item)) {
					suitableItems_.add(converted);
					suitableCount++;
				} else
					otherItems_.add(converted);
			}			
		} else {
			for (TItem item : source_) {
				TResult converted=converter_.convert(item);
				if (selector_.allow(item)) {
					suitableItems_.add(converted);
					suitableCount++;
				} else
					otherItems_.add(converted);
			}
		}
		return suitableCount;
	}

	/**
	 * @param source_
	 * @param itemsA_
	 *            элементы, для которых выполнился первый селектор
	 * @param itemsB_
	 *            элементы, для которых выполнился второй селектор
	 * @param itemsElse_
	 *            элементы, для которых не выполнился ни первый, ни второй
	 *            селектор
	 * @param selectorA_
	 * @param selectorB_
	 */
	public static <TItem> void split(Iterable<TItem> source_,
			List<TItem> itemsA_, List<TItem> itemsB_, List<TItem> itemsElse_,
			ItemSelector<TItem> selectorA_, ItemSelector<TItem> selectorB_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (itemsA_ == null)
			throw new CxNullArgumentException("itemsA_");
		if (itemsB_ == null)
			throw new CxNullArgumentException("itemsB_");
		if (selectorA_ == null)
			throw new CxNullArgumentException("selectorA_");
		if (selectorB_ == null)
			throw new CxNullArgumentException("selectorB_");
		for (TItem item : source_) {
			// selectorA_ is tried first, so an item accepted by both selectors goes only to
			// itemsA_, and selectorB_ is not called for it.
			if (selectorA_.allow(item)) {
				itemsA_.add(item);
			} else if (selectorB_.allow(item)) {
				itemsB_.add(item);
			} else {
				// itemsElse_ is optional; when it is null, items matched by neither selector are
				// simply dropped.
				if (itemsElse_ != null)
					itemsElse_.add(item);
			}
		}
	}

	public static <TItem> List<TItem> select(TItem[] source_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		List<TItem> result = new ArrayList<TItem>();
		for (TItem item : source_)
			if (selector_.allow(item))
				result.add(item);
		return result;
	}

	public static <TItem> int remove(Collection<TItem> source_,
			ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");
		int counter = 0;
		// Removal goes through the iterator, so the collection changes in step with the walk; the
		// collection's iterator must support remove.
		for (Iterator<TItem> it = source_.iterator(); it.hasNext();) {
			TItem item = it.next();
			if (selector_.allow(item)) {
				it.remove();
				counter++;
			}
		}
		return counter;
	}

	public static <TItem, TParam> int remove(Collection<TItem> source_,
			TParam param_,
			Func2<TItem, TParam, Boolean> func_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (func_ == null)
			throw new CxNullArgumentException("selector_");
		int counter = 0;
		// Works like the selector form, but each item is tested together with param_ through
		// func_.perform.
		for (Iterator<TItem> it = source_.iterator(); it.hasNext();) {
			TItem item = it.next();
			if (func_.perform(item, param_)) {
				it.remove();
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Заполнить массив значениями из коллекции
	 */
	@SuppressWarnings("unchecked")
	public static <TResult> TResult[] toArray(
			Collection<? extends TResult> source_, TResult[] array_) {
		if (array_ == null)
			throw new CxNullArgumentException("array_");
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		int size = source_.size();
		// A new array of the same component type is made only when array_ is too short. A longer
		// array is filled from index 0 and its slots past size keep their old values: with length
		// 5 and 3 items, indices 3 and 4 are untouched. Callers must use the returned array.
		if (array_.length < size)
			array_ = (TResult[]) Array.newInstance(array_.getClass().getComponentType(), size);
		int i = 0;
		for (TResult item : source_)
			array_[i++] = item;
		return array_;
	}

	public static <TItem, TKey, TValue> Map<TKey, TValue> toMap(
			Iterable<TItem> source_,
			ItemEntryConverter<TItem, TKey, TValue> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		HashMap<TKey, TValue> destination = new HashMap<TKey, TValue>();
		// getKey and getValue are called separately for each item. On a duplicate key the later
		// item overwrites the earlier one, so two items with key k leave the value of the second.
		for (TItem item : source_)
			destination.put(converter_.getKey(item), converter_.getValue(item));
		return destination;
	}

	public static <TItem, TKey, TValue> Map<TKey, TValue> toMap(TItem[] source_,
			ItemEntryConverter<TItem, TKey, TValue> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		HashMap<TKey, TValue> destination = new HashMap<TKey, TValue>();
		for (TItem item : source_)
			destination.put(converter_.getKey(item), converter_.getValue(item));
		return destination;
	}

	/**
	 * Groups items under keys taken from keySelector_, in a TreeMap ordered by the keys' natural
	 * order, each group keeping source order.
	 */
	public static <TKey extends Comparable<TKey>, TItem> Map<TKey, List<TItem>> group(
			Iterable<TItem> source_,
			ItemConverter<TItem, TKey> keySelector_, TKey nullReplacement_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (keySelector_ == null)
			throw new CxNullArgumentException("selector_");
		// A TreeMap with natural ordering cannot hold a null key, so null keys are mapped to this
		// required replacement.
		if (nullReplacement_ == null)
			throw new CxNullArgumentException("nullReplacement_");
		Map<TKey, List<TItem>> map = new TreeMap<TKey, List<TItem>>();
		// the list of the previous key is reused while consecutive items share it
		TKey lastKey = null;
		List<TItem> lastList = null;
		for (TItem item : source_) {
			TKey key = keySelector_.convert(item);
			if (key == null)
				key = nullReplacement_;
			// Keys A, A, B, A look up the map for the first A, reuse that list for the second A,
			// look up again for B and again for the last A, which finds A's existing list.
			if (!key.equals(lastKey)) {
				lastList = map.get(key);
				lastKey = key;
			}
			// A null list here means the key has no group yet, so the new list is registered and
			// cached for the following items.
			if (lastList == null) {
				lastList = new ArrayList<TItem>();
				map.put(key, lastList);
			}
			lastList.add(item);
		}
		return map;
	}

}
