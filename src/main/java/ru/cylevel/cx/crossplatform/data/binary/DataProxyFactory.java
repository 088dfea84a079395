/*
 * Returns a DataProxy for a type name, such as the "NamedItem" that NamedItems reports.
 */
package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Создает пустой прокси по имени типа данных (см. DataProxy.getDataType).
 */
public interface DataProxyFactory
{
	DataProxy createProxy(String type_);
}
