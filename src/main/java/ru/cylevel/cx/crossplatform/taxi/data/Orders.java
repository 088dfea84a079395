/*
 * Extends the v1_1 order proxy for the "Taxi.Order" data type. Full items are built as Order
 * instances filled by a single read. Delta updates apply the base class fields first and then six
 * more: IDGroup and the delivery address data.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class Orders extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.Orders {

	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		super.processUpdate(row_, level_, item_);
		Order item = (Order)item_;
		// Each field is preceded by a flag, and a value follows only when the flag is true. These
		// reads must therefore stay in this order and come after super.
		if(level_.readBool()) item.IDGroup = level_.readNLong();
		if(level_.readBool()) item.Delivery = level_.readString();
		if(level_.readBool()) item.DeliveryLat = level_.readNDouble();
		if(level_.readBool()) item.DeliveryLon = level_.readNDouble();
		if(level_.readBool()) item.DeliveryFastAddress = level_.readString();
		if(level_.readBool()) item.DeliveryDescription = level_.readString();
	}
	
	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		Order item = new Order(null);
		item.read(level_);
		return item;
	}
	
	@Override
	public String getDataType() {
		return "Taxi.Order";
	}

}
