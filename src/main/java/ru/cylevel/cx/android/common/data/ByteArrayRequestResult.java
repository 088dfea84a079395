/*
 * Request result carrying one byte array, written with a size prefix by putWithSize and read back
 * with readByteArray.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public class ByteArrayRequestResult extends RequestResult {
	private byte[] _value;
	
	public ByteArrayRequestResult() {
	}

	public ByteArrayRequestResult(byte[] value_) {
		_value=value_;
	}

	public byte[] getValue() {
		return _value;
	}

	/**
	 * Reads at construction and ignores read's result; if the base part reports false, _value
	 * stays null.
	 */
	public ByteArrayRequestResult(DataReaderLevel level_)
			throws IOException {
		super();
		read(level_);
	}
	
	

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		if(super.read(level_)) {
			_value=level_.readByteArray();
			return true;
		}
		return false;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		// The byte payload follows the base fields and is only written when the base write reports
		// success, which mirrors read.
		if(super.write(level_)) {
			level_.putWithSize(_value);
			return true;
		}
		return false;
	}
}
