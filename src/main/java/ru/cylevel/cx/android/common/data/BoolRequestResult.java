/*
 * Request result that carries one boolean, serialized after the base RequestResult fields and only
 * when the base part reads or writes successfully.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public class BoolRequestResult extends RequestResult {
	private boolean _value;
	
	public BoolRequestResult() {
	}

	public BoolRequestResult(boolean value_) {
		_value=value_;
	}

	public boolean getValue() {
		return _value;
	}

	/**
	 * Reads at construction; the result of read is ignored, so when the base part reports false,
	 * _value stays at its default of false.
	 */
	public BoolRequestResult(DataReaderLevel level_)
			throws IOException {
		super();
		read(level_);
	}
	
	

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		// The boolean is read only after a successful base read, which matches write appending it
		// only after a successful base write.
		if(super.read(level_)) {
			_value=level_.readBool();
			return true;
		}
		return false;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		if(super.write(level_)) {
			level_.putBool(_value);
			return true;
		}
		return false;
	}
}
