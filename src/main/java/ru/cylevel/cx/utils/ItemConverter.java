/*
 * Maps each TItem to a TResult, one item per convert call.
 */
package ru.cylevel.cx.utils;

/**
 * Преобразует элемент коллекции в значение другого типа.
 */
public interface ItemConverter<TItem, TResult> {

	TResult convert(TItem item_);
}
