/*
 * A DataProxy whose items are found by their long ID, with storage left to subclasses through
 * addElement, elementAt, removeElementAt and removeElement. Full data goes through readData and
 * write. Deltas go through processDeltaInsert, processDeltaUpdate and processDeltaDelete, which
 * look items up by the first key value, and local transaction changes go through onChange. Every
 * change ends in notifyOnDelta, which calls the registered listeners outside the lock that guards
 * the listener list.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Прокси списка элементов с простым ключом: ID элемента (первое значение ключа строки дельты).<br>
 * Все данные: количество, затем строки, каждая читается readItem; write пишет их так же, поэтому
 * прокси можно передать целиком и прочитать заново. Хранение элементов - в наследнике.
 */
public abstract class SimpleKeyDataProxy extends DataProxy
{
	/**
	 * The key is a single long, the item ID; NamedItems builds its own field types from element 0.
	 */
	protected static final int[] DataItemFieldTypes={ CommonTypeCodes.CT_Long };

	/**
	 * Guarded by synchronizing on the Vector itself when adding, removing and notifying.
	 */
	private final Vector _deltaListeners=new Vector();

	/**
	 * Чтение полного элемента из данных или из строки вставки дельты.
	 */
	protected abstract DataItem readItem(DataReaderLevel level_,int index_,boolean fromDelta_) throws IOException;

	/**
	 * Чтение изменений элемента из строки обновления дельты. Ключ уже прочитан в row_.
	 */
	protected abstract void processUpdate(DeltaRow row_,DataReaderLevel level_,DataItem item_) throws IOException;

	protected abstract void addElement(DataItem item_);

	protected abstract DataItem elementAt(int location_);

	protected abstract void removeElementAt(int location_);

	protected abstract boolean removeElement(Object element_);

	/**
	 * Значение, записанное как int (putBoolAsInt): любое ненулевое - true.
	 */
	public static boolean readBoolFromInt(DataReaderLevel level_) throws IOException
	{
		return level_.readBoolFromInt();
	}

	/**
	 * Replaces all items. A null count leaves the list empty.
	 */
	protected void readData(DataReaderLevel level_) throws IOException
	{
		// The list is emptied before the count is read, so a failed read leaves it empty or partly
		// filled.
		removeAllElements();
		Integer count=level_.readNInt();
		if (count!=null)
			readData(level_,count.intValue());
	}

	/**
	 * Appends count_ items read one after another.
	 */
	public void readData(DataReaderLevel level_,int count_) throws IOException
	{
		// Indexes start at 0 on each call, even when the items are appended to a non-empty list.
		for (int i=0;i<count_;i++)
			addElement(readItem(level_,i,false));
	}

	/**
	 * The layout readData reads: the count, then each item as it writes itself.
	 */
	public boolean write(DataWriterLevel level_) throws IOException
	{
		int count=size();
		// The count is always non-null: an empty list writes 0, which readNInt reads back as 0, so
		// readData adds nothing.
		level_.putInt(count);
		for (int i=0;i<count;i++)
			elementAt(i).write(level_);
		return true;
	}

	public DataItem getDataItemByID(final long id_)
	{
		int count=size();
		// A linear scan that returns the first item with that ID, or null.
		for (int i=0;i<count;i++) {
			DataItem item=elementAt(i);
			if (item.ID==id_)
				return item;
		}
		return null;
	}

	public DataItem getDataItemByUUID(UUID uuid_)
	{
		if (uuid_==null)
			return null;
		int count=size();
		for (int i=0;i<count;i++) {
			DataItem item=elementAt(i);
			// Calling equals on the argument means items with a null UUID simply do not match.
			if (uuid_.equals(item.getUUID()))
				return item;
		}
		return null;
	}

	protected void processDeltaInsert(DeltaRow item_,DataReaderLevel level_) throws IOException
	{
		// Passes the current count as the index, taken before the item is added.
		DataItem item=readItem(level_,size(),true);
		addElement(item);
		notifyOnDelta(item,DeltaRow.UPDATE_KIND_INSERT);
	}

	/**
	 * The update data can only be read into an existing item, so an unknown key fails the rest of
	 * the delta instead of misreading it.
	 */
	protected void processDeltaUpdate(DeltaRow item_,DataReaderLevel level_) throws IOException
	{
		// keyValues[0] holds the ID; this class does not use the other key values.
		long id=item_.keyValues[0];
		DataItem item=getDataItemByID(id);
		if (item==null)
			throw new CxInvalidOperationException("Unable to update item with ID: "+id+". Item is not found in "+this);
		processUpdate(item_,level_,item);
		// Listeners hear of the update only after processUpdate has read the changed fields into
		// the item.
		notifyOnDelta(item,DeltaRow.UPDATE_KIND_UPDATE);
	}

	/**
	 * A delete row carries only the key; an unknown key is logged and skipped.
	 */
	protected void processDeltaDelete(DeltaRow item_)
	{
		// Nothing is read from the level for a delete, so no data follows the key.
		long id=item_.keyValues[0];
		DataItem item=getDataItemByID(id);
		if (item==null) {
			InternalLog.log("Unable to delete item with ID: ",String.valueOf(id),". Item is not found in ",this);
			return;
		}
		removeElement(item);
		notifyOnDelta(item,DeltaRow.UPDATE_KIND_DELETE);
	}

	/**
	 * Локальное изменение из транзакции (kind_ - код DeltaRow.UPDATE_KIND_*): вставленный элемент
	 * добавляется в список, подписчики извещаются так же, как при дельте.
	 */
	protected void onChange(DataItem item_,int kind_)
	{
		// An update kind neither adds nor removes anything: the item is already in the list, and
		// listeners are only told of the change.
		if (kind_==DeltaRow.UPDATE_KIND_INSERT)
			addElement(item_);
		else if (kind_==DeltaRow.UPDATE_KIND_DELETE)
			removeElement(item_);
		notifyOnDelta(item_,kind_);
	}

	public void addOnReceiveDelta(OnReceiveDeltaListener listener_)
	{
		if (listener_==null)
			throw new CxNullArgumentException("listener_");
		synchronized (_deltaListeners) {
			_deltaListeners.addElement(listener_);
		}
	}

	public boolean removeOnReceiveDelta(OnReceiveDeltaListener listener_)
	{
		if (listener_==null)
			throw new CxNullArgumentException("listener_");
		synchronized (_deltaListeners) {
			return _deltaListeners.removeElement(listener_);
		}
	}

	/**
	 * Listeners are called on a copy of the list, so they may unsubscribe while being called. An
	 * error in one listener is logged and does not stop the others.
	 */
	protected void notifyOnDelta(DataItem item_,int kind_)
	{
		Object[] listeners;
		synchronized (_deltaListeners) {
			// The list is copied under the lock and the listeners are called outside it, so a
			// listener added during notification is not called in this round.
			listeners=new Object[_deltaListeners.size()];
			_deltaListeners.copyInto(listeners);
		}
		for (int i=0;i<listeners.length;i++) {
			OnReceiveDeltaListener listener=(OnReceiveDeltaListener)listeners[i];
			try {
				// An unknown kind calls no listener method.
				if (kind_==DeltaRow.UPDATE_KIND_INSERT)
					listener.onDeltaInsert(this,item_);
				else if (kind_==DeltaRow.UPDATE_KIND_UPDATE)
					listener.onDeltaUpdate(this,item_);
				else if (kind_==DeltaRow.UPDATE_KIND_DELETE)
					listener.onDeltaDelete(this,item_);
			} catch (Exception exception) {
				// Only Exception is caught, so an Error thrown by a listener stops the
				// notification.
				InternalLog.log(exception,"Error while OnReceiveDelta notification. Listener ",listener," Item: ",item_);
			}
		}
	}

	public int[] getFieldsTypes()
	{
		return DataItemFieldTypes;
	}
}
