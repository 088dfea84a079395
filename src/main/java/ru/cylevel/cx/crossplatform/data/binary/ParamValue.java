/*
 * A name with a typed value, written as the name, the type code and the value, and read back by
 * readNew in the same order. The public constructors derive the type code from the value's class,
 * while readNew keeps the code read from the stream.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

/**
 * Именованное значение параметра. На линии: имя, код типа (CommonTypeCodes), значение.
 * Равенство по имени и значению: экземпляры служат элементами множеств и ключами кэша.
 */
public class ParamValue implements BinarySerializable
{
	private final String _name;
	private final Object _value;
	/**
	 * The type code is not part of equals or hashCode, so two params with the same name and value
	 * but different codes compare equal.
	 */
	private final int _typeCode;

	/**
	 * Параметр без значения (null).
	 */
	public ParamValue(String name_)
	{
		this(name_, null);
	}

	/**
	 * The type code comes from the runtime class of the value, so an unsupported class throws
	 * CxInvalidArgumentException here rather than at write time.
	 */
	public ParamValue(String name_, Object value_)
	{
		this(name_, value_, CommonTypeCodes.getTypeCode(value_));
	}

	private ParamValue(String name_, Object value_, int typeCode_)
	{
		_name = name_;
		_value = value_;
		_typeCode = typeCode_;
	}

	public static ParamValue fromObject(String name_, Object value_)
	{
		return new ParamValue(name_, value_);
	}

	/**
	 * Reads a value written by write, keeping the type code that came with it.
	 */
	public static ParamValue readNew(DataReaderLevel level_) throws IOException
	{
		String name = level_.readString();
		int typeCode = level_.readInt();
		Object value = level_.readValue(typeCode);
		return new ParamValue(name, value, typeCode);
	}

	public boolean write(DataWriterLevel level_) throws IOException
	{
		level_.putString(_name);
		// The code is written before the value so that readNew can choose the matching readValue
		// branch.
		level_.putInt(_typeCode);
		level_.putValue(_value, _typeCode);
		return true;
	}

	public String getName()
	{
		return _name;
	}

	public Object getValue()
	{
		return _value;
	}

	public int hashCode()
	{
		// Uses the same fields as equals in a 31-based combination, so equal params hash alike; a
		// null name or value counts as 0.
		int result = 31 + (_name == null ? 0 : _name.hashCode());
		return 31 * result + (_value == null ? 0 : _value.hashCode());
	}

	public boolean equals(Object obj_)
	{
		if (this == obj_)
			return true;
		if (!(obj_ instanceof ParamValue))
			return false;
		ParamValue other = (ParamValue) obj_;
		return (_name == null ? other._name == null : _name.equals(other._name))
				&& (_value == null ? other._value == null : _value.equals(other._value));
	}

	public String toString()
	{
		return new StringBuffer().append(_name).append('=').append(_value).toString();
	}
}
