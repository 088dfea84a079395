/*
 * Holds a fixed list of argument values and writes them as a binary payload, tagging each value
 * with the type code CommonTypeCodes returns for it.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.exception.CxNullArgumentException;

public class BinarySerializableArgs implements BinarySerializable {
	private final Object[] _values;
	
	/**
	 * A null array is rejected; the given array is stored as-is, without being copied.
	 */
	public BinarySerializableArgs(Object... values_) {
		if(values_==null) {
			throw new CxNullArgumentException("values_");
		}
		_values=values_;
	}

	public Object[] getValues() {
		return _values;
	}

	@Override
	public boolean write(DataWriterLevel level_)
			throws IOException {
		// An empty argument list writes nothing and reports false; otherwise every value is
		// written in order and the method returns true.
		if(_values==null || _values.length==0) {
			return false;
		}
		for(Object arg : _values) {
			level_.putValue(arg,CommonTypeCodes.getTypeCode(arg));
		}
		return true;
	}
	
	
}
