/*
 * Base record that carries a database long ID and a client-side UUID. Only the ID is serialized,
 * as a single long, by write and read. toString is final and builds "Name{properties}" from two
 * protected hooks that subclasses override.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

public class DataItem implements BinarySerializable, BinaryDeserializable {
	/**
	 * Первичный идентифиатор записи бд
	 */
	public long ID;
	private UUID _uuid;

	public DataItem() {
		// Each new item gets a random UUID, which DataModification.writeKeyFields sends next to
		// the ID.
		_uuid = UUID.randomUUID();
	}

	public DataItem(UUID uuid_) {
		_uuid = uuid_;
	}

	public UUID getUUID() {
		return _uuid;
	}

	public void setUUID(UUID _uuid) {
		this._uuid = _uuid;
	}

	/**
	 * Reads exactly one long to mirror write, so subclasses that extend the format must keep the
	 * same field order on both sides.
	 */
	public boolean read(DataReaderLevel r_) throws IOException {
		ID = r_.readLong();
		return true;
	}

	public boolean write(DataWriterLevel w_) throws IOException {
		w_.putLong(ID);
		return true;
	}

	public final String toString() {
		StringBuffer resText = new StringBuffer(getClassShortName());
		resText.append('{');
		appendPropertiesText(resText);
		resText.append('}');
		return resText.toString();
	}

	protected void appendPropertiesText(StringBuffer buf_) {
		if (_uuid != null) {
			buf_
					.append("UUID=")
					.append(_uuid)
					.append(", ")
			;
		}
		buf_.append("ID=").append(ID);
	}

	protected String getClassShortName() {
		return "DataItem";
	}

	/**
	 * Quotes non-null text and prints null without quotes, so a null value differs from the text
	 * "null" in the output.
	 */
	protected void appendString(StringBuffer buf_, String val_) {
		if (val_ == null) {
			buf_.append("null");
		} else {
			buf_.append('"').append(val_).append('"');
		}
	}

	/**
	 * Функция добавления информации о не нулловом поле
	 */
	protected void appendStringLength(StringBuffer buf_, String value_) {
		// Prints only the length, for example String(5) for "hello".
		if (value_ == null) {
			buf_.append("null");
		} else {
			buf_.append("String(").append(value_.length()).append(')');
		}
	}
}
