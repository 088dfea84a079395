/*
 * Item collection for NamedDefaultItem rows: full reads build each item from the stream, and delta
 * updates apply the base changes followed by an optional IsDefault change.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class NamedDefaultItems extends NamedItems
{
	protected static final int[] NamedDefaultItemFieldTypes=new int[]{
		NamedItemFieldTypes[0],
		NamedItemFieldTypes[1],
		CommonTypeCodes.CT_Bool
	};
	
	protected DataItem readItem(DataReaderLevel level_,int index_,boolean fromDelta_) throws IOException
	{
		// index_ and fromDelta_ are not used; each item is created with a null UUID before
		// reading.
		NamedDefaultItem result=new NamedDefaultItem((UUID)null);
		result.read(level_);
		return result;
	}
	
	protected void processUpdate(DeltaRow row_,DataReaderLevel level_,DataItem item_) throws IOException
	{
		super.processUpdate(row_,level_,item_);
		// A boolean marker tells whether an IsDefault value follows.
		if (level_.readBool()) 
			((NamedDefaultItem)item_).IsDefault=SimpleKeyDataProxy.readBoolFromInt(level_);
	}

	public String getDataType() 
	{
		return "NamedDefaultItem";
	}
	
	public int[] getFieldsTypes() 
	{
		return NamedDefaultItemFieldTypes;
	}
}
