/*
 * Both methods receive the same item and yield the map key and the value separately.
 */
package ru.cylevel.cx.utils;

/**
 * Получает из элемента коллекции ключ и значение для словаря.
 */
public interface ItemEntryConverter<TItem, TKey, TValue> {

	TKey getKey(TItem item_);

	TValue getValue(TItem item_);
}
