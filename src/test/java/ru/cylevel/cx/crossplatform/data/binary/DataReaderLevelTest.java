/*
 * Round-trip tests for the binary format: values go out through a DataWriterLevel into a byte
 * array and come back through a DataReaderLevel over those bytes. They cover every common type
 * code, sized byte arrays, booleans stored as ints and the end of the data. They also cover nested
 * levels, which are skipped on release or end with CxEndOfLevelException.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class DataReaderLevelTest
{
	/**
	 * Calendar months are 0-based, so callers pass constants such as Calendar.JANUARY; clear
	 * leaves the fields that are not set at zero.
	 */
	private static Date date(int year_, int month_, int day_, int hour_, int minute_, int second_, int millisecond_)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year_, month_, day_, hour_, minute_, second_);
		cal.set(Calendar.MILLISECOND, millisecond_);
		return cal.getTime();
	}

	private static DataWriterLevel newWriter(ByteArrayOutputStream stream_)
	{
		DataWriter writer = new DataWriter();
		writer.setStream(stream_);
		return writer.get();
	}

	private static DataReaderLevel newReader(byte[] data_)
	{
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(data_));
		return reader.get();
	}

	/**
	 * Each type code in its zero, null, short and long forms, more than four values so that
	 * cached data waits for its flag byte, then the plain put methods.
	 */
	@Test
	public void readsBackEveryValueTypeAsWritten() throws IOException
	{
		// One two-byte UTF-8 character plus 300 'x' made by replacing 300 NUL chars: 301
		// characters and 302 bytes, for the long form of a string.
		String longText = "Ж" + new String(new char[300]).replace('\0', 'x');
		UUID uuid = UUID.fromString("ed09a3bb-680e-4eab-865f-a75ec6f3209d");
		// Each nullable type code gets a null followed by values. 300 does not fit a byte,
		// 3000000000 and -3000000000 lie outside int range, and Integer.MAX_VALUE checks a long at
		// that edge.
		Object[] values = {
			null,
			Byte.valueOf((byte) 0), Byte.valueOf((byte) -7),
			null, Byte.valueOf((byte) 100),
			Integer.valueOf(0), Integer.valueOf(-5), Integer.valueOf(300), Integer.valueOf(Integer.MIN_VALUE),
			null, Integer.valueOf(127),
			Long.valueOf(0), Long.valueOf(-2), Long.valueOf(3000000000L), Long.valueOf(-3000000000L),
			null, Long.valueOf(Integer.MAX_VALUE),
			Double.valueOf(0), Double.valueOf(-3.25),
			null, Double.valueOf(1e300),
			Boolean.TRUE, Boolean.FALSE,
			null, Boolean.TRUE, Boolean.FALSE,
			null, "", "Привет", longText,
			null, date(2013, Calendar.JANUARY, 14, 17, 24, 32, 408),
			null, date(2013, Calendar.JANUARY, 14, 0, 0, 0, 0),
			null, date(1970, Calendar.JANUARY, 1, 23, 59, 59, 999),
			null, uuid
		};
		// Parallel to values: index i of both arrays forms one write and one read, so the two
		// lengths must match.
		int[] types = {
			CommonTypeCodes.CT_Null,
			CommonTypeCodes.CT_SByte, CommonTypeCodes.CT_SByte,
			CommonTypeCodes.CT_NSByte, CommonTypeCodes.CT_NSByte,
			CommonTypeCodes.CT_Int, CommonTypeCodes.CT_Int, CommonTypeCodes.CT_Int, CommonTypeCodes.CT_Int,
			CommonTypeCodes.CT_NInt, CommonTypeCodes.CT_NInt,
			CommonTypeCodes.CT_Long, CommonTypeCodes.CT_Long, CommonTypeCodes.CT_Long, CommonTypeCodes.CT_Long,
			CommonTypeCodes.CT_NLong, CommonTypeCodes.CT_NLong,
			CommonTypeCodes.CT_Double, CommonTypeCodes.CT_Double,
			CommonTypeCodes.CT_NDouble, CommonTypeCodes.CT_NDouble,
			CommonTypeCodes.CT_Bool, CommonTypeCodes.CT_Bool,
			CommonTypeCodes.CT_NBool, CommonTypeCodes.CT_NBool, CommonTypeCodes.CT_NBool,
			CommonTypeCodes.CT_String, CommonTypeCodes.CT_String, CommonTypeCodes.CT_String, CommonTypeCodes.CT_String,
			CommonTypeCodes.CT_DateTime, CommonTypeCodes.CT_DateTime,
			CommonTypeCodes.CT_Date, CommonTypeCodes.CT_Date,
			CommonTypeCodes.CT_Time, CommonTypeCodes.CT_Time,
			CommonTypeCodes.CT_UUID, CommonTypeCodes.CT_UUID
		};
		byte[] shortBytes = { 1, -2, 3 };
		// 1000 bytes with only the last one set to 9, so a truncated or shifted read fails the
		// comparison.
		byte[] longBytes = new byte[1000];
		longBytes[999] = 9;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriterLevel writer = newWriter(stream);
		for (int i = 0; i < values.length; i++)
			writer.putValue(values[i], types[i]);
		// null and an empty array are written separately and read back as null and as a
		// zero-length array.
		writer.putWithSize(null);
		writer.putWithSize(new byte[0]);
		writer.putWithSize(shortBytes);
		writer.putWithSize(longBytes);
		writer.putBoolAsInt(true);
		writer.putBoolAsInt(false);
		writer.putNInt(null);
		writer.putInt(2);
		writer.putString("last");
		// Released before toByteArray, so values the level still holds back reach the stream.
		writer.release();
		byte[] data = stream.toByteArray();

		DataReaderLevel reader = newReader(data);
		// Reads use the same order and type codes as the writes. The CT_Date value is at midnight
		// and the CT_Time value lies on 1 January 1970, so equality holds whether or not each code
		// keeps the other part.
		for (int i = 0; i < values.length; i++)
			Assert.assertEquals("value " + i, values[i], reader.readValue(types[i]));
		Assert.assertNull(reader.readByteArray());
		Assert.assertArrayEquals(new byte[0], reader.readByteArray());
		Assert.assertArrayEquals(shortBytes, reader.readByteArray());
		Assert.assertArrayEquals(longBytes, reader.readByteArray());
		Assert.assertTrue(reader.readBoolFromInt());
		Assert.assertFalse(reader.readBoolFromInt());
		// The null written by putNInt reads as false, and the 2 written by putInt reads as true,
		// so the value 2, not only 1, counts as true.
		Assert.assertFalse(reader.readBoolFromNInt());
		Assert.assertTrue(reader.readBoolFromNInt());
		Assert.assertEquals("last", reader.readString());
		// Everything written was read: one more value needs a byte that is not there.
		try {
			reader.readInt();
			Assert.fail("read after the end of the data");
		} catch (IOException expected) {
		}
	}

	/**
	 * A nested level read only in part is skipped on release, so the parent reads on at the value
	 * written after the nested level.
	 */
	@Test
	public void releaseSkipsWhatTheNestedReaderLeftUnread() throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriterLevel writer = newWriter(stream);
		writer.putInt(1000);
		// The nested level comes from the outer writer's getWriter and is released before the
		// outer writer goes on with "after".
		DataWriterLevel inner = writer.getWriter().get();
		inner.putString("first");
		inner.putLong(5000000000L);
		inner.putString("never read");
		inner.putDouble(2.5);
		inner.putInt(7);
		inner.release();
		writer.putString("after");
		writer.release();

		DataReaderLevel reader = newReader(stream.toByteArray());
		Assert.assertEquals(1000, reader.readInt());
		DataReaderLevel innerReader = reader.getReader().get();
		Assert.assertEquals("first", innerReader.readString());
		Assert.assertEquals(5000000000L, innerReader.readLong());
		// Releasing after two of the five values skips "never read", 2.5 and 7, which leaves the
		// outer reader right at "after".
		innerReader.release();
		Assert.assertEquals("after", reader.readString());
	}

	@Test(expected = CxEndOfLevelException.class)
	public void readingPastTheEndOfNestedLevelThrows() throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriterLevel writer = newWriter(stream);
		DataWriterLevel inner = writer.getWriter().get();
		inner.putInt(300);
		inner.release();
		// Data follows the nested level, so the exception comes from the level's boundary and not
		// from running out of bytes.
		writer.putString("after");
		writer.release();

		DataReaderLevel innerReader = newReader(stream.toByteArray()).getReader().get();
		Assert.assertEquals(300, innerReader.readInt());
		innerReader.readString();
	}
}
