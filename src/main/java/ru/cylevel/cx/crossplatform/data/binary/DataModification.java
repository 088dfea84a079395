/*
 * Base for change messages on a data proxy. write puts a header (update kind, state, proxy ID),
 * then the key fields (UUID and ID), then either the subclass's request content or a response made
 * of current values. Whether _currentValues is set decides which of the two forms is written, and
 * getFieldsTypes supplies the type codes for response values. On the reading side, readResponse
 * checks the state and proxy ID and then restores the key values.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

public abstract class DataModification implements BinarySerializable {

	public static final int STATE_SEND = 1;
	public static final int STATE_APPLIED = 2;
	public static final int STATE_SKIPPED = 3;
	public static final int STATE_ERROR = 4;
	/**
	 * Starts at 0, which matches none of the STATE_ constants until setIsApplied or readResponse
	 * assigns it.
	 */
	private int _state;
	private final DataItem _item;
	private DataProxy _dataProxy;
	/**
	 * Captured once at construction; it is written into every header and compared against incoming
	 * IDs in readResponse.
	 */
	private String _dataProxyID;
	private UUID _uuid;
	/**
	 * Filled by readKeyValues with exactly one element, the record ID, and null until a key has
	 * been read.
	 */
	private long[] _keyValues;
	/**
	 * When non-null, write sends a response built from these values instead of the request
	 * content, and element 0 must be a Long because it is used as the key ID.
	 */
	protected Object[] _currentValues;

	public DataModification(DataProxy dataProxy_, DataItem item_) {
		if (dataProxy_ == null)
			throw new CxNullArgumentException("dataProxy_");
		// Rejects a proxy whose ID is null, empty or whitespace, because that ID goes into every
		// message header.
		if (DataUtils.isNullOrWhiteSpace(dataProxy_.getID()))
			throw new CxInvalidArgumentException("dataProxy_", "DataProxy must be active and have valid identifier");
		if (item_ == null)
			throw new CxNullArgumentException("item_");
		_dataProxy = dataProxy_;
		_dataProxyID = dataProxy_.getID();
		_item = item_;
	}

	/**
	 * <code>DataModification</code> instances created with this constructor can be
	 * used only for read operations.
	 */
	protected DataModification() {
		// Leaves the item, proxy and proxy ID null, and writeKeyFields and readResponse use those
		// fields, which is why these instances only serve reading.
		_item = null;
	}

	public int getState() {
		return _state;
	}

	public boolean isApplied() {
		return _state == STATE_APPLIED;
	}

	public void setIsApplied(boolean _isApplied) {
		_state = _isApplied ? STATE_APPLIED : STATE_SKIPPED;
	}

	/**
	 * A null array marks the change as skipped; a non-null array marks it applied and makes the
	 * next write produce a response.
	 */
	public void setIsApplied(Object[] currentValues_) {
		setIsApplied(currentValues_ != null);
		_currentValues = currentValues_;
	}

	public final boolean write(DataWriterLevel writer_) throws IOException {
		// A missing current-values array means this object is still a request.
		boolean request = _currentValues == null;
		writer_.putInt(getUpdateKind());
		writer_.putInt(getState());
		writer_.putString(_dataProxyID);
		writeKeyFields(writer_, request);
		if (request)
			writeContent(writer_);
		else
			writeResponse(writer_);
		return true;
	}

	/**
	 * Чтение входящего сообщения DataModification
	 * 
	 */
	public boolean readResponse(DataReaderLevel reader_) throws IOException {
		// The proxy ID and key values follow only for the applied state; for any other state
		// nothing more is consumed.
		_state = reader_.readInt();
		if (_state == STATE_APPLIED) {
			String dataProxyID = reader_.readString();
			// A different proxy ID throws CxInvalidOperationException before any key values are
			// read.
			if (!_dataProxyID.equals(dataProxyID)) {
				throw new CxInvalidOperationException(new StringBuffer().append(
						"Original operation ProxyName differs from new declaration, check modifications order. Original:").append(_dataProxyID)
						.append(" New:").append(dataProxyID).toString());
			}
			readKeyValues(reader_);
		}
		return isApplied();
	}

	/**
	 * Имелись ли изменения в DataModification.
	 * 
	 * В случае если нет не следует пытаться обновлять данные.
	 */
	public boolean isChanged() {
		// Subclasses may override this; here every modification counts as changed.
		return true;
	}

	public long[] getKeyValues() {
		return _keyValues;
	}

	/**
	 * @return <code>UUID</code> or <code>null</code> if <code>UUID</code> wasn't
	 *         initialized.
	 */
	public UUID getUuid() {
		return _uuid;
	}

	public DataItem getItem() {
		return _item;
	}

	protected DataProxy getDataProxy() {
		return _dataProxy;
	}

	/**
	 * Writes one value per element of _currentValues, each under the type at the same index, so
	 * the types array must be at least as long.
	 */
	protected void writeResponse(DataWriterLevel writer_) throws IOException {
		int[] typeCodes = getFieldsTypes();
		for (int i = 0; i < _currentValues.length; i++) {
			writer_.putValue(_currentValues[i], typeCodes[i]);
		}
	}

	/**
	 * The key fields are the item's UUID and then one long, which is the item's ID for a request
	 * or element 0 of _currentValues for a response. readKeyValues reads the same two values back.
	 */
	protected void writeKeyFields(DataWriterLevel writer_, boolean request_) throws IOException {
		DataItem currentItem = _item;
		writer_.putUUID(currentItem.getUUID());
		if (request_) {
			writer_.putLong(currentItem.ID);
		} else {
			writer_.putLong((Long) _currentValues[0]);
		}
	}

	protected void readKeyValues(DataReaderLevel reader_) throws IOException {
		_uuid = reader_.readUUID();
		_keyValues = new long[1];
		_keyValues[0] = reader_.readLong();
	}

	protected abstract int[] getFieldsTypes();

	/**
	 * Запись содержимого запроса после заголовка и ключевых полей
	 */
	protected abstract void writeContent(DataWriterLevel writer_) throws IOException;

	public String getDataProxyID() {
		return _dataProxyID;
	}

	public abstract int getUpdateKind();

	/**
	 * Each nullable code and its plain code share one N-reader, so both forms are accepted.
	 * CT_Null, CT_Date, CT_Time and CT_UUID are not handled and throw. For example, type 5
	 * (CT_Int) is read through readNInt.
	 */
	protected static Object readValue(DataReaderLevel reader_, int type) throws CxInvalidArgumentException, IOException {
		Object result;
		if (type == CommonTypeCodes.CT_NBool || type == CommonTypeCodes.CT_Bool) {
			result = reader_.readNBool();
		} else if (type == CommonTypeCodes.CT_NSByte || type == CommonTypeCodes.CT_SByte) {
			result = reader_.readNSByte();
		} else if (type == CommonTypeCodes.CT_NInt || type == CommonTypeCodes.CT_Int) {
			result = reader_.readNInt();
		} else if (type == CommonTypeCodes.CT_NLong || type == CommonTypeCodes.CT_Long) {
			result = reader_.readNLong();
		} else if (type == CommonTypeCodes.CT_NDouble || type == CommonTypeCodes.CT_Double) {
			result = reader_.readNDouble();
		} else if (type == CommonTypeCodes.CT_String) {
			result = reader_.readString();
		} else if (type == CommonTypeCodes.CT_DateTime) {
			result = reader_.readDateTime();
		} else {
			throw new CxInvalidArgumentException("value_", new StringBuffer().append("Тип ").append(type).append(" не поддерживается").toString());
		}
		return result;
	}
}
