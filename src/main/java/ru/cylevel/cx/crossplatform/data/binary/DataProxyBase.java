/*
 * The contract every data proxy offers: registering reload and delta listeners, with removal
 * reporting whether it succeeded, looking up an item by its long ID, and reference-counted
 * release.
 */
package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Общий интерфейс прокси списка данных: подписка на события, поиск элемента и освобождение.
 */
public interface DataProxyBase
{
	/**
	 * @return <code>true</code>, если освобождена последняя ссылка
	 */
	boolean release();

	void addOnReload(DataProxyReloadListener listener_);

	boolean removeOnReload(DataProxyReloadListener listener_);

	void addOnReceiveDelta(OnReceiveDeltaListener listener_);

	boolean removeOnReceiveDelta(OnReceiveDeltaListener listener_);

	DataItem getDataItemByID(long id_);

	/**
	 * Сообщает владельцу прокси об изменении данных.
	 */
	void performOnChanged();
}
