/*
 * Serializes an address record: the base named-item fields, then nullable latitude and longitude
 * and a free-text address string, with read mirroring write field for field.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class AddressInfo extends NamedItem
{
	public Double Lat;
	public Double Lon;
	public String FastAddress;

	/**
	 * Appends the three fields only when the base write succeeds; read expects this exact order.
	 */
	public boolean write(DataWriterLevel level_) throws IOException
	{
		if (super.write(level_))
		{
			level_.putNDouble(Lat);
			level_.putNDouble(Lon);
			level_.putString(FastAddress);
			return true;
		}
		else
			return false;
	}

	public boolean read(DataReaderLevel level_) throws IOException
	{
		if (super.read(level_))
		{
			Lat = level_.readNDouble();
			Lon = level_.readNDouble();
			FastAddress = level_.readString();
			return true;
		}
		else
			return false;
	}
}
