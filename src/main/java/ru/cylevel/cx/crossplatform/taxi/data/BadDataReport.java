/*
 * Immutable report about data that failed processing. It carries an error code, a message, the
 * bytes involved and two timestamps taken at construction, and it is serialized in that order.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.InternalClock;

public class BadDataReport implements BinarySerializable {
	public final int
		ErrorCode;
	
	public final String
		ErrorMessage;

	public final Date
		DateTimeLocal,
		DateTimeServer;
	
	public final byte[]
		Data;
	
	/*
	 * ***************************** API - Constructor ****************************
	 */
	public BadDataReport(int errorCode_, String errorMessage_, byte[] data_) {
		ErrorCode = errorCode_;
		ErrorMessage = errorMessage_;
		// Local time at the moment the report is built.
		DateTimeLocal = new Date();
		// Server time is taken from InternalClock only when an instance exists; otherwise the
		// field stays null.
		DateTimeServer = InternalClock.hasInstance() ? InternalClock.now() : null;
		Data = data_;
	}
	
	/*
	 * ***************************** BinarySerializable implementation ************
	 */
	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		level_.putInt(ErrorCode);
		level_.putString(ErrorMessage);
		level_.putDateTime(DateTimeLocal);
		level_.putDateTime(DateTimeServer);
		// The bytes go last, prefixed by their size.
		level_.putWithSize(Data);
		
		return true;
	}
}
