/*
 * Extends the named item with an IsDefault flag, which is read or written after the base fields
 * only when the base read or write reports success.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

public class NamedDefaultItem extends NamedItem
{
	public boolean IsDefault;
	
	public NamedDefaultItem()
	{
	}
	
	public NamedDefaultItem(UUID uuid_)
	{
		super(uuid_);
	}

	public boolean read( DataReaderLevel level_ ) throws IOException
	{
		boolean result=super.read( level_ );
		if ( result ) {
			this.IsDefault=level_.readBoolFromNInt();
		}
		return result;
	}
	
	public boolean write( DataWriterLevel level_ ) throws IOException
	{
		boolean result=super.write( level_ );
		if ( result ) {
			// Sent as an int, so true is putInt(1) (flag 11 and byte 1) and false is putInt(0)
			// (zero flag).
			level_.putBoolAsInt( this.IsDefault );
		}
		return result;
	}
	
	protected String getClassShortName()
	{
		return "NamedDefaultItem";
	}
	
    protected void appendPropertiesText(StringBuffer buf_) 
    {
    	super.appendPropertiesText(buf_);
		buf_.append(", IsDefault=").append(this.IsDefault);
    }
}
