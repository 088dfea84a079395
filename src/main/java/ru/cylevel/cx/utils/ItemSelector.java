/*
 * Single-method predicate over TItem, suited to filtering collections.
 */
package ru.cylevel.cx.utils;

/**
 * Отбирает элементы коллекции: true, если элемент подходит.
 */
public interface ItemSelector<TItem> {

	boolean allow(TItem item_);
}
