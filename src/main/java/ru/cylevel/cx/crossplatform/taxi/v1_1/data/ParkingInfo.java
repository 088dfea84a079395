/*
 * Parking record serialized after the named-item base, holding a nullable order count, car count
 * and parking number plus a group caption. A static helper builds a one-line display label from
 * the name and counts.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class ParkingInfo extends NamedItem
{
	public Integer OrderCount = null;
	public Integer CarCount = null;
	public Integer ParkingNumber = null;
	public String GroupCaption;

	/**
	 * Builds the label as the name, or a placeholder when the name is null, followed by the
	 * non-null parts in brackets; the leading space is trimmed when the number is absent. For
	 * example, name North, number 7, two cars and no order count gives "North (№:7 Маш:2)", and
	 * with all three null the result is just "North".
	 */
	public static String getInfo(String name_, Integer parkingNumber_, Integer carCount_, Integer orderCount_)
	{
		StringBuffer name_b = new StringBuffer(name_ == null ? "<Нет названия>" : name_);
		String orders_cars_info = "";
		if (parkingNumber_ != null)
			orders_cars_info = "№:" + parkingNumber_;
		if (carCount_ != null)
			orders_cars_info += " Маш:" + carCount_;
		if (orderCount_ != null)
			orders_cars_info += " Зак:" + orderCount_;
		if (orders_cars_info.length() > 0)
			name_b.append(" (").append(orders_cars_info.trim()).append(')');
		return name_b.toString();
	}

	public boolean write(DataWriterLevel level_) throws IOException
	{
		if (super.write(level_))
		{
			level_.putNInt(OrderCount);
			level_.putNInt(CarCount);
			level_.putNInt(ParkingNumber);
			level_.putString(GroupCaption);
			return true;
		}
		else
			return false;
	}

	public boolean read(DataReaderLevel level_) throws IOException
	{
		if (super.read(level_))
		{
			OrderCount = level_.readNInt();
			CarCount = level_.readNInt();
			ParkingNumber = level_.readNInt();
			GroupCaption = level_.readString();
			return true;
		}
		else
			return false;
		
	}

	protected String getClassShortName()
	{
		return "ParkingInfo";
	}

	protected void appendPropertiesText(StringBuffer buf_)
	{
		super.appendPropertiesText(buf_);
		buf_.append(", OrderCount=").append(OrderCount);
		buf_.append(", CarCount=").append(CarCount);
		buf_.append(", ParkingNumber=").append(ParkingNumber);
		buf_.append(", GroupCaption=").append(GroupCaption);
	}
	
	/**
	 * Passes the values in the order getInfo expects, which differs from the field order.
	 */
	public static String getParkingInfoAsString(ParkingInfo item_)
	{
		return getInfo(item_.Name, item_.ParkingNumber, item_.CarCount, item_.OrderCount);
	}
}
