/*
 * Decodes order addresses for a named-item collection. readItem builds an OrderAddress from a full
 * record. processUpdate first lets the base apply its part of a delta, then reads a flag before
 * each of the seven address fields.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class OrderAddresses extends NamedItems {

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		// index_ and fromDelta_ do not affect the result. Each record yields a new item that
		// starts with a null UUID before read fills it from the stream.
		OrderAddress item = new OrderAddress(null);
		item.read(level_);
		return item;
	}
	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		super.processUpdate(row_, level_, item_);
		OrderAddress item = (OrderAddress)item_;
		// Flags come in the same order as in OrderAddress.write: Lat, Lon, Number, then the four
		// strings. A false flag reads nothing and keeps the old value.
		if (level_.readBool()) item.Lat = level_.readNDouble();
		if (level_.readBool()) item.Lon = level_.readNDouble();
		if (level_.readBool()) item.Number = level_.readNInt();
		if (level_.readBool()) item.Entrance = level_.readString();
		if (level_.readBool()) item.Apartment = level_.readString();
		if (level_.readBool()) item.FastAddress = level_.readString();
		if (level_.readBool()) item.Description = level_.readString();
	}

    public OrderAddresses() {
    }


    @Override
    public String getDataType() {
        return "Taxi.OrderAddress";
    }
}
