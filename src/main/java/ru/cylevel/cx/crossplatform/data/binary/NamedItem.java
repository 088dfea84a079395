/*
 * A DataItem extended with a Name string. read and write let the base class handle its part first
 * and touch Name only when that succeeded, so the Name always follows the base data in the stream.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

/**
 * Запись с именем. read and write carry the ID, then the Name.
 */
public class NamedItem extends DataItem
{
	public String Name;

	public NamedItem()
	{
	}

	public NamedItem(UUID uuid_)
	{
		super(uuid_);
	}

	public NamedItem(long id_, String name_)
	{
		this.ID = id_;
		this.Name = name_;
	}

	/**
	 * Reads through the overridable read, so a subclass constructor that passes the level on
	 * gets its own fields read too. The item has no UUID.
	 */
	public NamedItem(DataReaderLevel level_) throws IOException
	{
		super((UUID) null);
		read(level_);
	}

	public String getName()
	{
		return this.Name;
	}

	public boolean read(DataReaderLevel level_) throws IOException
	{
		boolean result = super.read(level_);
		// A false result from the base leaves Name unread, so it keeps its earlier value.
		if (result)
			this.Name = level_.readString();
		return result;
	}

	public boolean write(DataWriterLevel level_) throws IOException
	{
		boolean result = super.write(level_);
		if (result)
			level_.putString(this.Name);
		return result;
	}

	protected String getClassShortName()
	{
		return "NamedItem";
	}

	protected void appendPropertiesText(StringBuffer buf_)
	{
		super.appendPropertiesText(buf_);
		buf_.append(", Name=");
		appendString(buf_, this.Name);
	}
}
