/*
 * Callback request that adds a latitude and a longitude, as two doubles, after the base request
 * fields; reading and writing use the same order.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;

public class CallbackRequestDataExtra extends CallbackRequestData {

	public double lat;
	public double lon;
	
	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean
			result;
		
		// The coordinates are written only if the base part wrote successfully, and the base
		// result is returned unchanged.
		if (result = super.write(level_)) {
			level_.putDouble(lat);
			level_.putDouble(lon);
		}
		return result;
	}
	
	/**
	 * Builds a new instance and fills it through read, so lat and lon come after the base fields.
	 */
	static public CallbackRequestDataExtra readObject(DataReaderLevel level_) throws IOException {
		CallbackRequestDataExtra 
			result = new CallbackRequestDataExtra();
		
		result.read(level_);
		
		return result;
	}

	@Override
	protected void read(DataReaderLevel level_) throws IOException {
		// There is no success check here, unlike write, so the coordinates are read after every
		// base read.
		super.read(level_);

		lat = level_.readDouble();
		lon = level_.readDouble();
	}
}
