/*
 * Wraps a fixed list of argument values so they can be written as one binary block. On write, each
 * value goes to the level writer with a type code that CommonTypeCodes picks from the value's
 * runtime class. The convenience constructors build arrays of one to six items, and the array
 * constructor keeps the array reference it is given.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.utils.CxArrays;

public class BinarySerializableArgs implements BinarySerializable {
	/**
	 * May be null when the array constructor receives null; write then writes nothing and returns
	 * false.
	 */
	private final Object[] _values;
	public BinarySerializableArgs(Object value1_) {
		Object[] values = { value1_ };
		_values = values;
	}
	public BinarySerializableArgs(Object[] values_) {
		_values = values_;
	}
	public BinarySerializableArgs(Object value1_, Object value2_) {
		Object[] values = { value1_, value2_ };
		_values = values;
	}
	public BinarySerializableArgs(Object value1_, Object value2_, Object value3_) {
		Object[] values = { value1_, value2_, value3_ };
		_values = values;
	}
	public BinarySerializableArgs(Object value1_, Object value2_, Object value3_, Object value4_) {
		Object[] values = { value1_, value2_, value3_, value4_ };
		_values = values;
	}
	public BinarySerializableArgs(Object value1_, Object value2_, Object value3_, Object value4_, Object value5_) {
		Object[] values = { value1_, value2_, value3_, value4_, value5_ };
		_values = values;
	}
	public BinarySerializableArgs(Object value1_, Object value2_, Object value3_, Object value4_, Object value5_, Object value6_) {
		Object[] values = { value1_, value2_, value3_, value4_, value5_, value6_ };
		_values = values;
	}
	public Object[] getValues() {
		return _values;
	}
	/**
	 * Returns false and writes nothing for a null or empty array. Otherwise it writes every
	 * element in order, and a null element gets CT_Null. An element of an unsupported class makes
	 * getTypeCode throw after the earlier elements have already been written.
	 */
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean written = false;
		Object value;
		if (_values != null && _values.length != 0) {
			written = true;
			for (int i = 0; i < _values.length; i++) {
				value = _values[i];
				level_.putValue(value, CommonTypeCodes.getTypeCode(value));
			}
		}
		return written;
	}

	public String toString() {
		return new StringBuffer().append("BinarySerializableArgs{").append(CxArrays.toString(_values)).append("}").toString();
	}
}
