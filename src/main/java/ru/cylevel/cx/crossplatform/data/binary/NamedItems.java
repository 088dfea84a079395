/*
 * A proxy whose items are NamedItem objects. Full rows and delta inserts read the ID and Name
 * through NamedItem.read, and delta updates change only the Name when a flag says so; storage is
 * left to subclasses.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

/**
 * Прокси списка NamedItem.
 */
public abstract class NamedItems extends SimpleKeyDataProxy
{
	/**
	 * ID, then Name. The order must match NamedItemEditable.NamedItemFieldNames.
	 */
	protected static final int[] NamedItemFieldTypes=new int[]{
		DataItemFieldTypes[0],
		CommonTypeCodes.CT_String
	};

	protected DataItem readItem(DataReaderLevel level_,int index_,boolean fromDelta_) throws IOException
	{
		// The index and the delta origin are ignored, because every row has the same layout.
		NamedItem result=new NamedItem((UUID)null);
		result.read(level_);
		return result;
	}

	/**
	 * A bool marker says whether a new Name follows; when it is false the Name is kept.
	 */
	protected void processUpdate(DeltaRow row_,DataReaderLevel level_,DataItem item_) throws IOException
	{
		if (level_.readBool())
			((NamedItem)item_).Name=level_.readString();
	}

	public String getDataType()
	{
		return "NamedItem";
	}

	public int[] getFieldsTypes()
	{
		return NamedItemFieldTypes;
	}
}
