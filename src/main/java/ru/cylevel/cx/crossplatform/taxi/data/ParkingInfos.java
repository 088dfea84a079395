/*
 * Proxy for "Taxi.ParkingInfo" items. Full rows become ParkingInfo objects created with a null
 * UUID and filled by read. Delta rows update the two counts in place.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.SimpleKeyDataProxy;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class ParkingInfos extends SimpleKeyDataProxy {

	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		// Unlike Orders, this does not call super.processUpdate. Each count is read only when its
		// preceding flag is true, so a false flag keeps the old value.
		ParkingInfo item = (ParkingInfo)item_;
		if(level_.readBool()) item.CarsCount = level_.readNInt();
		if(level_.readBool()) item.OrdersCount = level_.readNInt();
	}

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		ParkingInfo item = new ParkingInfo(null);
		item.read(level_);
		return item;
	}

	@Override
	public String getDataType() {
		return "Taxi.ParkingInfo";
	}

}
