/*
 * A car record serialized after the named-item base: an int state and three nullable ids for the
 * current driver, parking and roadside tariff, read and written in that same order.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class Car extends NamedItem
{
	public int State;
	public Long IDCurrentDriver;
	public Long IDParking;
	public Long IDRoadsideTariff;

	public Car()
	{
		super();
	}

	public Car(UUID uuid_)
	{
		super(uuid_);
	}

	/**
	 * Reads the car fields only when the base read succeeds; a failed base read leaves them
	 * untouched and returns false.
	 */
	public boolean read(DataReaderLevel level_) throws IOException
	{
		if (super.read(level_))
		{
			State = level_.readInt();
			IDCurrentDriver = level_.readNLong();
			IDParking = level_.readNLong();
			IDRoadsideTariff = level_.readNLong();
			return true;
		}
		else
			return false;
	}

	public boolean write(DataWriterLevel level_) throws IOException
	{
		if (super.write(level_))
		{
			level_.putInt(State);
			level_.putNLong(IDCurrentDriver);
			level_.putNLong(IDParking);
			level_.putNLong(IDRoadsideTariff);
			return true;
		}
		else
			return false;
	}

	protected void appendPropertiesText(StringBuffer buf_)
	{
		super.appendPropertiesText(buf_);
		buf_.append(", State=").append(State);
		buf_.append(", IDCurrentDriver=").append(IDCurrentDriver);
		buf_.append(", IDParking=").append(IDParking);
		buf_.append(", IDRoadsideTariff=").append(IDRoadsideTariff);
	}

	protected String getClassShortName()
	{
		return "Car";
	}

	/**
	 * Positional field indexes, with 0 and 1 for the base id and name, matching the order of the
	 * field type table in Cars.
	 */
	public static class Fields
	{
		public static final int ID = 0;
		public static final int Name = 1;
		public static final int State = 2;
		public static final int IDCurrentDriver = 3;
		public static final int IDParking = 4;
		public static final int IDRoadsideTariff = 5;
	}
}
