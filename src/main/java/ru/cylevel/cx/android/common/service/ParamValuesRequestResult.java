/*
 * Request result that carries an optional array of ParamValue items after the base result fields.
 * Both read and write handle the shared header through RequestResult first and only then the
 * array, so the array always follows the header in the stream. When the base read or write reports
 * false, the array is not touched and false is passed on.
 */
package ru.cylevel.cx.android.common.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public class ParamValuesRequestResult
		extends
		RequestResult
{

	private ParamValue[]	_values;

	public ParamValuesRequestResult()
	{
		_values = null;
	}

	public ParamValuesRequestResult(DataReaderLevel level_)
			throws IOException
	{
		read(level_);
	}

	public ParamValuesRequestResult(ParamValue[] values_)
	{
		_values = values_;
	}

	@Override
	public boolean isSuccess()
	{
		// Any result code except INTERNAL_ERROR counts as success, so other error codes from the
		// base class still report true.
		return (resultCode != INTERNAL_ERROR);
	}

	@Override
	public boolean read(DataReaderLevel level_)
			throws IOException
	{
		if (!super.read(level_))
			return false;
		// A null length means the array was absent, which is kept distinct from an empty array
		// with a count of 0.
		Integer length = level_.readNInt();
		if (length == null)
		{
			_values = null;
		}
		else
		{
			final int count = length.intValue();
			if (count < 0)
				throw new IOException("Invalid array length: " + count);
			// Initial capacity is capped at 16, so a large length read from the stream is not
			// preallocated; the list grows only as items are actually read.
			final List<ParamValue> values = new ArrayList<ParamValue>(Math.min(count, 16));
			for (int index = 0; index < count; index++)
			{
				values.add(ParamValue.readNew(level_));
			}
			_values = values.toArray(new ParamValue[values.size()]);
		}
		return true;
	}

	@Override
	public boolean write(DataWriterLevel level_)
			throws IOException
	{
		if (!super.write(level_))
			return false;
		BinaryRWHelper.writeArray(_values, level_);
		return true;
	}

	public ParamValue[] getValues()
	{
		return _values;
	}

	@Override
	public String toString()
	{
		return "ParamValuesRequestResult {" + "_values=" + Arrays.toString(_values) + ", resultCode=" + resultCode
				+ ", errorMessage=" + errorMessage + "}";
	}

}
