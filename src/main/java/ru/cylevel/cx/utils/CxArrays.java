package ru.cylevel.cx.utils;

import java.util.Collection;

import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxNullArgumentException;

/**
 * Работа с массивами и списками.
 */
public class CxArrays {

	/**
	 * Выбор первого элемента из массива по условию.
	 * @param source_
	 * Массив пунктов.
	 * @param selector_
	 * Проверяющий функтор.
	 * @return Первый элемент соответствующий условию.
	 */
	public static <TItem> TItem selectFirst(TItem[] source_, ItemSelector<TItem> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (selector_ == null)
			throw new CxNullArgumentException("selector_");

		// Returns on the first match. A null result means either no match or a matching null item,
		// and callers cannot tell these apart.
		for (TItem item: source_)
			if (selector_.allow(item))
				return item;

		return null;
	}

	/**
	 * Выбор первого элемента из массива по условию.
	 * @param source_
	 * Массив пунктов.
	 * @param selector_
	 * Проверяющий функтор.
	 * @return Первый элемент соответствующий условию.
	 */
	public static <TItem, TParam> TItem selectFirst(TItem[] source_, TParam param_, Func2<TItem, TParam, Boolean> selector_) {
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
	 * Поиск индекса объекта в массиве.
	 * @param array_
	 * Массив.
	 * @param item_
	 * Искомый элемент.
	 * @return Индекс.
	 * @throws CxException
	 *             В случае, если элемент отсуствует в массиве.
	 */
	public static <TItem> int indexOf(TItem[] array_, TItem item_) {
		// Arrays of any length compare their elements through
		// CxComparer.isEqualGeneric. This method never returns -1: an absent item throws
		// CxException, and a null array_ ends in NullPointerException.
		if (array_.length != 1) {
			for (int i = 0; i < array_.length; i++)
				if (CxComparer.isEqualGeneric(array_[i], item_))
					return i;
		}
		else if (CxComparer.isEqualGeneric(array_[0], item_))
			return 0;

		throw new CxException("Item is not presented in the array");
	}
	
	/**
	 * Поиск индекса объекта в массиве или исключение, если элемент отсуствует в массиве.
	 * @param array_
	 * Массив.
	 * @param item_
	 * Искомый элемент.
	 * @return Индекс.
	 * @throws CxException
	 *             В случае, если элемент отсуствует в массиве.
	 */
	public static <TItem> int indexOfOrException(TItem[] array_, TItem item_) throws CxException {
		int result = indexOf(array_, item_);
		if (result == -1)
			throw new CxException("Item is not presented in the array");
		return result;
	}

	/**
	 * Преобразование элементов исходного массива. Результирующий массив должен быть не меньше исходного.
	 * @param source_
	 * Исходный массив.
	 * @param destination_
	 * Результирующий массив.
	 * @param converter_
	 * Преобразователь.
	 * @return Результирующий массив.
	 */
	public static <TItem, TResult> TResult[] convert(TItem[] source_, TResult[] destination_, ItemConverter<TItem, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		// destination_ may be longer; slots past source_.length keep their old values.
		if (source_.length > destination_.length)
			throw new CxException("Length of source array is bigger than destination array");

		for (int i = 0; i < source_.length; i++)
			destination_[i] = converter_.convert(source_[i]);

		return destination_;
	}

	/**
	 * Преобразование элементов исходного массива. Результирующий массив должен быть не меньше исходного.
	 * @param source_
	 * Исходный массив.
	 * @param destination_
	 * Результирующий массив.
	 * @param converter_
	 * Преобразователь.
	 * @return Результирующий массив.
	 */
	public static <TItem, TParam, TResult> TResult[] convert(TItem[] source_, TResult[] destination_, TParam param_, Func2<TItem, TParam, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		if (source_.length > destination_.length)
			throw new CxException("Length of source array is bigger than destination array");

		int i = 0;
		// i tracks the next slot to write; slots of destination_ beyond source_.length are left
		// untouched.
		for (TItem item: source_) {
			destination_[i] = converter_.perform(item, param_);
			i++;
		}

		return destination_;
	}

	/**
	 * Преобразование элементов исходной коллекции. Результирующий массив должен быть не меньше исходной коллекции.
	 * @param source_
	 * Исходая коллекция.
	 * @param destination_
	 * Результирующий массив.
	 * @param converter_
	 * Преобразователь.
	 * @return Результирующий массив.
	 */
	public static <TItem, TResult> TResult[] convert(Collection<TItem> source_, TResult[] destination_, ItemConverter<TItem, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		// size() is read once before iterating, and the slot index follows the collection's
		// iteration order.
		if (source_.size() > destination_.length)
			throw new CxException("Length of source array is bigger than destination array");
		
		int i = 0;
		for (TItem item: source_) {
			destination_[i] = converter_.convert(item);
			i++;
		}

		return destination_;
	}

	/**
	 * Преобразование элементов исходной коллекции. Результирующий массив должен быть не меньше исходной коллекции.
	 * @param source_
	 * Исходая коллекция.
	 * @param destination_
	 * Результирующий массив.
	 * @param converter_
	 * Преобразователь.
	 * @return Результирующий массив.
	 */
	public static <TItem, TParam, TResult> TResult[] convert(Collection<TItem> source_, TResult[] destination_, TParam param_, Func2<TItem, TParam, TResult> converter_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		if (destination_ == null)
			throw new CxNullArgumentException("destination_");
		if (source_.size() > destination_.length)
			throw new CxException("Length of source array is bigger than destination array");
		
		int i = 0;
		for (TItem item: source_) {
			destination_[i] = converter_.perform(item, param_);
			i++;
		}

		return destination_;
	}
	
	/**
	 * Проверяет на полное соответствие два массива значений. 
	 * @param values1_ Первый массив значений.
	 * @param values2_ Второй массив значений.
	 * @return Результат сравнения.
	 */
	public static <TValue1, TValue2> boolean equals(TValue1[] values1_, TValue2[] values2_) {
		boolean result = false;
		// Two null arrays are equal; a null array never equals a non-null one.
		if (values1_ == null) {
			result = values2_ != null ? false : true; 
		}
		else {
			// Если длина массивов не равна, то они не могут быть одинаковыми. 
			if (values2_ == null || values1_.length != values2_.length)
				return result;
			
			for (int i = 0; i < values1_.length; i++) {
				TValue1 value1 = values1_[i];
				TValue2 value2 = values2_[i];
				
				// Stops at the first pair CxComparer.isEqual rejects, while result is still false.
				if (!CxComparer.isEqual(value1, value2))
					return result;
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Проверяет на полное соответствие два массива значений. 
	 * @param values1_ Первый массив значений.
	 * @param values2_ Второй массив значений.
	 * @return Результат сравнения.
	 */
	public static <TValue2> boolean equals(long[] values1_, TValue2[] values2_) {
		boolean result = false;
		// The same null and length rules apply as in the generic overload. Each long is compared
		// with its TValue2 element through CxComparer.isEqual.
		if (values1_ == null) {
			result = values2_ != null ? false : true; 
		}
		else {
			// Если длина массивов не равна, то они не могут быть одинаковыми. 
			if (values2_ == null || values1_.length != values2_.length)
				return result;
			
			for (int i = 0; i < values1_.length; i++) {
				long value1 = values1_[i];
				TValue2 value2 = values2_[i];
				
				if (!CxComparer.isEqual(value1, value2))
					return result;
			}
			result = true;
		}
		return result;
	}

	public static boolean anyFalse(boolean[] array_) {
		if (array_ == null)
			throw new CxNullArgumentException("array_");

		// An empty array gives false here, and anyTrue also gives false for one.
		for (int i = 0; i < array_.length; i++)
			if (!array_[i])
				return true;

		return false;
	}

	public static boolean anyTrue(boolean[] array_) {
		if (array_ == null)
			throw new CxNullArgumentException("array_");

		for (int i = 0; i < array_.length; i++)
			if (array_[i])
				return true;

		return false;
	}

	/**
	 * Relies on -1 from firstNotNull meaning none found. A null array_ throws
	 * CxNullArgumentException.
	 */
	public static <TValue> boolean anyNotNull(TValue[] array_) {
		return firstNotNull(array_) != -1;
	}

	public static <TValue> boolean anyNull(TValue[] array_) {
		return firstNull(array_) != -1;
	}

	public static <TValue> int firstNotNull(TValue[] array_) {
		if (array_ == null)
			throw new CxNullArgumentException("array_");

		for (int i = 0; i < array_.length; i++)
			if (array_[i] != null)
				return i;

		return -1;
	}

	/**
	 * Unlike firstNotNull, a null array_ here ends in NullPointerException rather than
	 * CxNullArgumentException, and anyNull inherits this.
	 */
	public static <TItem> int firstNull(TItem[] array_) {
		for (int i = 0; i < array_.length; i++)
			if (array_[i] == null)
				return i;

		return -1;
	}

	/**
	 * Проверка, все ли элементы массива удовлетворяют условию.
	 * @param source_
	 * Исходный массив.
	 * @param selector_
	 * Проверяющий функтор.
	 * @return Результат проверки.
	 */
	public static <TItem, TParam> boolean all(TItem[] source_, TParam param_, Func2<TItem, TParam, Boolean> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		
		// Unlike the collection overload, this passes null items to selector_. An empty array
		// gives true. A null result from selector_ fails on unboxing with NullPointerException.
		for (TItem item: source_)
			if (!selector_.perform(item, param_))
				return false;

		return true;
	}

	/**
	 * Проверка, есть ли в массиве элементы, удовлетворяющие условию.
	 * @param source_
	 * Исходный массив.
	 * @param selector_
	 * Проверяющий функтор.
	 * @return Результат проверки.
	 */
	public static <TItem, TParam> boolean any(TItem[] source_, TParam param_, Func2<TItem, TParam, Boolean> selector_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");
		
		// An empty array gives false, and null items are passed to selector_.
		for (TItem item: source_)
			if (selector_.perform(item, param_))
				return true;

		return false;
	}

	/**
	 * Проверка содержения в массиве искомого элемента.
	 * @param source_
	 * Массив.
	 * @param item_
	 * Искомый элемент.
	 * @return Результат проверки.
	 */
	public static <TItem> boolean contains(TItem[] source_, TItem item_) {
		if (source_ == null)
			throw new CxNullArgumentException("source_");

		for (TItem item: source_)
			if (CxComparer.isEqual(item, item_))
				return true;

		return false;
	}
	
	/**
	 * Проверка, все ли элементы коллекции удовлетворяют условию. Пустые (null) элементы считаются удовлетворяющими.
	 * @param source_
	 * Исходная коллекция.
	 * @param selector_
	 * Проверяющий функтор.
	 * @return Результат проверки.
	 */
    public static <TItem, TParam> boolean all(Collection<TItem> source_, TParam param_, Func2<TItem, TParam, Boolean> selector_) {
        if (source_ == null)
            throw new CxNullArgumentException("source_");
        
        // Null items are skipped and never reach selector_, so a collection holding only nulls
        // passes.
        for (TItem item: source_)
            if (item != null && !selector_.perform(item, param_))
                return false;

        return true;
    }

	/**
	 * Проверка, есть ли в коллекции элементы, удовлетворяющие условию. Пустые (null) элементы считаются удовлетворяющими.
	 * @param source_
	 * Исходная коллекция.
	 * @param selector_
	 * Проверяющий функтор.
	 * @return Результат проверки.
	 */
    public static <TItem, TParam> boolean any(Collection<TItem> source_, TParam param_, Func2<TItem, TParam, Boolean> selector_) {
        if (source_ == null)
            throw new CxNullArgumentException("source_");
        
        // A null item counts as a match and returns true without calling selector_.
        for (TItem item: source_)
            if (item == null || selector_.perform(item, param_))
                return true;

        return false;
    }

}
