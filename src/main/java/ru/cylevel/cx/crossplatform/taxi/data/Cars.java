/*
 * Abstract proxy for the "Taxi.Car" data type. It builds the extended Car items and adds the
 * release parking id to the v1.2 delta handling.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class Cars extends ru.cylevel.cx.crossplatform.taxi.v1_2.data.Cars {

	/*
	 * *************************** Internals ***************************************
	 */	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		// The base fields are consumed first, so the extra presence flag and value must come last
		// in the delta row.
		super.processUpdate(row_, level_, item_);
		
		Car
			item = (Car)item_;
		
		// A false presence flag leaves IDReleaseParking as it was; a true flag reads a nullable
		// long, which may set it to null.
		if (level_.readBool()) {
			item.IDReleaseParking = level_.readNLong();
		}
	}
	
	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		// Every row, delta or not, is parsed with a full Car read.
		final Car
			result = new Car(null);
		
		result.read(level_);

		return result;
	}
	
	/*
	 * ############################## DataProxy-es ###############################
	 */
	@Override
	public String getDataType() {
		return "Taxi.Car";
	}
}
