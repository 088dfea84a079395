/*
 * Base for order collections that receive full rows and delta updates for Order items under the
 * data type name Taxi.Order_1_1.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class Orders extends NamedItems
{
	public String getDataType()
	{
		return "Taxi.Order_1_1";
	}

	/**
	 * Each field after the base ones arrives with a leading flag and is read only when the flag is
	 * set, in the same order Order.read uses; TaximeterInfo and the cache lists are never touched
	 * here. For example, a delta flagging only State and Cost reads a flag and an int, a false
	 * flag, a flag and a double, then ten false flags.
	 */
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException
	{
		super.processUpdate(row_, level_, item_);
		Order order_ = (Order)item_;
		if (level_.readBool())
			order_.State = level_.readInt();
		if (level_.readBool())
			order_.IDCar = level_.readNLong();
		if (level_.readBool())
			order_.Cost = level_.readNDouble();
		if (level_.readBool())
			order_.IsCashless = level_.readBoolFromNInt();
		if (level_.readBool())
			order_.IsDiscount = level_.readBoolFromNInt();
		if (level_.readBool())
			order_.Important = level_.readBoolFromNInt();
		if (level_.readBool())
			order_.NotifyResult = level_.readNInt();
		if (level_.readBool())
			order_.LastStateTime = level_.readDateTime();
		if (level_.readBool())
			order_.DeliveryTime = level_.readDateTime();
		if (level_.readBool())
			order_.IDDiscountCard = level_.readNLong();
		if (level_.readBool())
			order_.IsPrevious = level_.readBoolFromNInt();
		if (level_.readBool())
			order_.Phone = level_.readString();
		if (level_.readBool())
			order_.RecallPhone = level_.readString();
	}

	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException
	{
		Order order_ = new Order(null);
		order_.read(level_);
		return order_;
	}
}
