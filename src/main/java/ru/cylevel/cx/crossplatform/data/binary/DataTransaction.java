/*
 * Collects DataModification operations for one editable repository under a random UUID. Callers
 * add operations and then call notifyOnModify. That call drops the operations that change nothing,
 * applies the rest to their proxies, and reports whether anything is left to send.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;

/**
 * Набор изменений данных прокси одного репозитория, отправляемых на сервер вместе.
 */
public class DataTransaction
{
	private final UUID _id;
	private final DataProxyRepositoryEditable _owner;
	/**
	 * Insertion order is the order in which notifyOnModify applies the changes.
	 */
	private final Vector<DataModification> _operations=new Vector<DataModification>();

	public DataTransaction(DataProxyRepositoryEditable owner_)
	{
		if (owner_==null)
			throw new CxNullArgumentException("owner_");
		_id=UUID.randomUUID();
		_owner=owner_;
	}

	public UUID getId()
	{
		return _id;
	}

	public void addOperation(DataModification operation_)
	{
		if (operation_==null)
			throw new CxNullArgumentException("operation_");
		_operations.addElement(operation_);
	}

	/**
	 * Operations in the order they were added, unchanged ones included until notifyOnModify drops
	 * them.
	 */
	public List<DataModification> getOperations()
	{
		return Collections.unmodifiableList(_operations);
	}

	/**
	 * Drops the operations that change nothing and applies the rest to their proxies, whose
	 * listeners are told at once. Returns whether any operation is left to send.
	 */
	public boolean notifyOnModify()
	{
		// The loop walks backwards so that removing an element does not shift the next one to
		// check past the loop index.
		for (int i=_operations.size()-1;i>=0;i--) {
			if (!_operations.elementAt(i).isChanged())
				_operations.removeElementAt(i);
		}
		int count=_operations.size();
		for (int i=0;i<count;i++) {
			DataModification operation=_operations.elementAt(i);
			DataProxy proxy=operation.getDataProxy();
			// Each operation notifies its proxy separately, so a proxy with three operations gets
			// onChange and performOnChanged three times.
			proxy.onChange(operation.getItem(),operation.getUpdateKind());
			proxy.performOnChanged();
		}
		return count>0;
	}

	public String toString()
	{
		return "DataTransaction{ID="+_id+", Operations="+_operations.size()+"}";
	}
}
