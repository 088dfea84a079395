/*
 * Records per-field edits to an item as old/new value pairs and serializes them as an update
 * request after DataModification's header and key fields. The field count and types come from
 * getFieldsTypes, which subclasses override. The three parallel arrays are sized from it once, so
 * it must return the same length on every call. setValue marks a field and keeps its first old
 * value, writeContent writes only the fields whose values differ, and readRequest rebuilds the
 * arrays from that stream.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Класс для редактирования данных
 */
public class DataItemEditable extends DataModification implements BinarySerializable {

	protected static final String[] DataItemFieldNames = { "ID" };

	/**
	 * These three arrays are indexed by field position and always have the same length.
	 */
	protected final Object[] _oldValues;
	protected final Object[] _newValues;
	protected final boolean[] _isChanged;

	public DataItemEditable(DataProxy dataProxy_, DataItem item_) {
		super(dataProxy_, item_);
		int fieldsCount = getFieldsCount();
		_newValues = new Object[fieldsCount];
		_oldValues = new Object[fieldsCount];
		_isChanged = new boolean[fieldsCount];
		InternalLog.debug("create ", this);
	}

	/**
	 * Создание без DataProxy и элемента, для чтения запроса
	 * 
	 * @param fieldsCount_
	 */
	protected DataItemEditable(int fieldsCount_) {
		_isChanged = new boolean[fieldsCount_];
		_newValues = new Object[fieldsCount_];
		_oldValues = new Object[fieldsCount_];
	}

	public String toString() {
		return new StringBuffer().append("DataItemEditable{").append("FieldsCount: ").append(getFieldsCount()).append(", FieldsNames").append(
				getFieldsNames()).append(", FieldsTypes").append(getFieldsTypes()).append(",_item=").append(getItem()).append('}').toString();
	}

	/**
	 * Only the first call for a field stores currentValue_, so the old value is the one from
	 * before any edit; later calls only replace the new value. For example, setting 1 and then 2
	 * over a current 0 leaves old 0 and new 2.
	 */
	protected void setValue(int columnIndex_, Object value_, Object currentValue_) {
		_newValues[columnIndex_] = value_;
		if (!_isChanged[columnIndex_]) {
			_isChanged[columnIndex_] = true;
			// Запоминаем Старое(текущее) значение
			_oldValues[columnIndex_] = currentValue_;
		}
	}

	/**
	 * Boxes both values through DataUtils before storing them, so isEqual later compares boxed
	 * objects with equals.
	 */
	protected void setValue(int columnIndex_, int value_, int currentValue_) {
		_newValues[columnIndex_] = DataUtils.getInt(value_);
		if (!_isChanged[columnIndex_]) {
			_isChanged[columnIndex_] = true;
			// Запоминаем Старое(текущее) значение
			_oldValues[columnIndex_] = DataUtils.getInt(currentValue_);
		}
	}

	protected void setValue(int columnIndex_, long value_, long currentValue_) {
		_newValues[columnIndex_] = DataUtils.getLong(value_);
		if (!_isChanged[columnIndex_]) {
			_isChanged[columnIndex_] = true;
			// Запоминаем Старое(текущее) значение
			_oldValues[columnIndex_] = DataUtils.getLong(currentValue_);
		}
	}

	protected void setValue(int columnIndex_, double value_, double currentValue_) {
		_newValues[columnIndex_] = DataUtils.getDouble(value_);
		if (!_isChanged[columnIndex_]) {
			_isChanged[columnIndex_] = true;
			// Запоминаем Старое(текущее) значение
			_oldValues[columnIndex_] = DataUtils.getDouble(currentValue_);
		}
	}

	protected void setValue(int columnIndex_, boolean value_, boolean currentValue_) {
		_newValues[columnIndex_] = DataUtils.getBool(value_);
		if (!_isChanged[columnIndex_]) {
			_isChanged[columnIndex_] = true;
			// Запоминаем Старое(текущее) значение
			_oldValues[columnIndex_] = DataUtils.getBool(currentValue_);
		}
	}

	/**
	 * Writes the field count, then one flag per field: true followed by the new and then the old
	 * value under that field's type code, or false. A field edited back to its original value is
	 * written as unchanged. The item's own serialized fields follow.
	 */
	protected void writeContent(DataWriterLevel writer_) throws IOException {
		writer_.putInt(getFieldsCount());
		Object newValue, oldValue;
		int fieldType;

		for (int i = 0; i < _isChanged.length; i++) {
			newValue = _newValues[i];
			oldValue = _oldValues[i];
			if (_isChanged[i] && !isEqual(oldValue, newValue)) {

				writer_.putBool(true);
				fieldType = getFieldType(i);
				writer_.putValue(newValue, fieldType);
				writer_.putValue(oldValue, fieldType);

			} else {
				writer_.putBool(false);
			}
		}
		getItem().write(writer_);
	}

	/**
	 * Key values come first, then the field count that writeContent puts. Then for each field
	 * there is a flag, followed when it is set by the new value and then the old value.
	 */
	public void readRequest(DataReaderLevel reader_) throws IOException {
		// Reads the UUID and ID in the order that DataModification.writeKeyFields writes them.
		readKeyValues(reader_);
		// The field count is read and discarded. The loop uses this object's own array length
		// instead, so both sides must share the same schema.
		reader_.readInt();
		int type;
		for (int i = 0; i < _isChanged.length; i++) {
			boolean modified = reader_.readBool();
			if (modified) {
				_isChanged[i] = true;
				type = getFieldType(i);
				_newValues[i] = readValue(reader_, type);
				_oldValues[i] = readValue(reader_, type);
			} else {
				_isChanged[i] = false;
			}
		}
	}

	/**
	 * True only when some field is flagged and its old and new values differ; a flag alone does
	 * not count.
	 */
	public boolean isChanged() {
		boolean result = false;
		for (int i = 0; i < _isChanged.length; i++) {
			if (_isChanged[i]) {
				if (!isEqual(_oldValues[i], _newValues[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
	 */
	protected boolean isEqual(Object val1_, Object val2_) {
		return val1_ != null ? val1_.equals(val2_) : val2_ == null;
	}

	/**
	 * Получение количества полей в этом DataProxy
	 */
	public int getFieldsCount() {
		return getFieldsTypes().length;
	}

	/**
	 * Получение типов полей Нельзя возвращать null Теоретически возможно
	 * возвращать пустой массив
	 * 
	 * @return типы полей
	 */
	protected int[] getFieldsTypes() {
		return SimpleKeyDataProxy.DataItemFieldTypes;
	}

	protected String[] getFieldsNames() {
		return DataItemFieldNames;
	}

	public int getUpdateKind() {
		return DeltaRow.UPDATE_KIND_UPDATE;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside the types array.
	 */
	private int getFieldType(int fieldIndex) {
		return getFieldsTypes()[fieldIndex];
	}
}
