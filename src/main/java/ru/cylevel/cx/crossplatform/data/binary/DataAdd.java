/*
 * Describes the insert of a new item: the base class writes the header and key fields, and
 * writeContent then appends the item's own serialized fields.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;

public class DataAdd extends DataModification {

	private DataItem _item;

	public DataAdd(DataProxy dataProxy_, DataItem item_) {
		super(dataProxy_, item_);
		if (item_ == null)
			throw new CxNullArgumentException("item_");
		_item = item_;
	}

	public int getUpdateKind() {
		return DeltaRow.UPDATE_KIND_INSERT;
	}

	protected void writeContent(DataWriterLevel writer_) throws IOException {
		_item.write(writer_);
	}

	/**
	 * Always throws. DataModification.writeResponse calls this method, so a DataAdd can be written
	 * only as a request, that is, while no current values are set.
	 */
	protected int[] getFieldsTypes() {
		throw new CxInvalidOperationException("FieldsTypes is not supported in DataAdd class");
	}

}
