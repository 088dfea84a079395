/*
 * Extends the v1_1 order with a group id and pick-up details: a free-form delivery string,
 * optional coordinates, a short address and a description. write and read add these after
 * everything the v1_1 order handles, so the newer fields sit at the end of the record.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class Order extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order {

	public Long IDGroup;

	//	pick-up
	public String Delivery;
	public Double DeliveryLat;
	public Double DeliveryLon;
	public String DeliveryFastAddress;
	public String DeliveryDescription;


	public Order() {
	}

	public Order(UUID uuid_) {
		super(uuid_);
	}


	/**
	 * Creates the order with the given UUID and passes it to processRoadsideOrder, inherited from
	 * the v1_1 order, together with the car id.
	 */
	public static Order createRoadsideOrder(UUID uuid_, long idCar_) {
		Order order = new Order(uuid_);
		processRoadsideOrder(order, idCar_);
		return order;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean result = false;
		if (super.write(level_)) {
			// Boxed values use the nullable putNLong and putNDouble forms. These six writes run in
			// the same order as the reads in read.
			level_.putNLong(IDGroup);
			level_.putString(Delivery);
			level_.putNDouble(DeliveryLat);
			level_.putNDouble(DeliveryLon);
			level_.putString(DeliveryFastAddress);
			level_.putString(DeliveryDescription);
			result = true;
		}
		return result;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		boolean result = false;
		if (super.read(level_)) {
			IDGroup = level_.readNLong();			
			Delivery = level_.readString();
			DeliveryLat = level_.readNDouble();
			DeliveryLon = level_.readNDouble();
			DeliveryFastAddress = level_.readString();
			DeliveryDescription = level_.readString();
			result = true;
		}
		return result;
	}


	@Override
	protected void appendPropertiesText(StringBuffer buf_) {
		// Delivery is left out of the text form, while the other added fields are appended.
		super.appendPropertiesText(buf_);
		buf_.append(", IDGroup=").append(IDGroup);
		buf_.append(", DeliveryLat=").append(DeliveryLat);
		buf_.append(", DeliveryLon=").append(DeliveryLon);
		buf_.append(", DeliveryFastAddress=").append(DeliveryFastAddress);
		buf_.append(", DeliveryDescription=").append(DeliveryDescription);
	}
}
