/*
 * Base for car collections that receive full rows and delta updates for Car items under the data
 * type name Taxi.Car_1_1.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class Cars extends NamedItems
{
	/**
	 * One type code per field, indexed like Car.Fields; the first two come from the base
	 * named-item table.
	 */
	protected static final int[] CarFieldTypes = new int[]
	{
			NamedItemFieldTypes[0],
			NamedItemFieldTypes[1],
			CommonTypeCodes.CT_NInt,
			CommonTypeCodes.CT_NLong,
			CommonTypeCodes.CT_NLong,
			CommonTypeCodes.CT_NLong
	};

	public String getDataType()
	{
		return "Taxi.Car_1_1";
	}

	public int[] getFieldsTypes()
	{
		return CarFieldTypes;
	}

	/**
	 * After the base fields, each car field is preceded by a flag. Only flagged fields are read
	 * and replaced, in the fixed order state, driver, parking, tariff.
	 */
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException
	{
		super.processUpdate(row_, level_, item_);
		Car car_ = (Car)item_;
		if (level_.readBool())
			car_.State = level_.readInt();
		if (level_.readBool())
			car_.IDCurrentDriver = level_.readNLong();
		if (level_.readBool())
			car_.IDParking = level_.readNLong();
		if (level_.readBool())
			car_.IDRoadsideTariff = level_.readNLong();
	}

	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException
	{
		Car car_ = new Car(null);
		car_.read(level_);
		return car_;
	}
}
