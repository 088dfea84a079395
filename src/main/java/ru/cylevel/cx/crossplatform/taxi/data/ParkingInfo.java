/*
 * Holds car and order counts for one DataItem. The counts are written and read as two nullable
 * ints after the base fields.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class ParkingInfo extends DataItem {

	public Integer CarsCount;
	public Integer OrdersCount;
	
	/**
	 * Leaves both counts null until read fills them.
	 */
	public ParkingInfo() {
	}
	
	public ParkingInfo(UUID uuid_) {
		super(uuid_);
	}
	
	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		// If the base read returns false, both counts are left untouched and the false result is
		// passed to the caller.
		if(super.read(level_)) {
			this.CarsCount = level_.readNInt();
			this.OrdersCount = level_.readNInt();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		if(super.write(level_)) {
			level_.putNInt(this.CarsCount);
			level_.putNInt(this.OrdersCount);
			return true;
		} else {
			return false;
		}
	}

}
