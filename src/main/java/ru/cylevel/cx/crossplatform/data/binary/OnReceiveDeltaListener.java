/*
 * SimpleKeyDataProxy calls one of these methods for each changed item, after the change has been
 * applied to its list.
 */
package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Прослушиватель изменений элементов прокси, пришедших в дельте или внесенных локально.
 */
public interface OnReceiveDeltaListener
{
	void onDeltaInsert(DataProxy owner_, DataItem item_);

	void onDeltaUpdate(DataProxy owner_, DataItem item_);

	void onDeltaDelete(DataProxy owner_, DataItem item_);
}
