/*
 * Checks that ParamValuesRequestResult parses a fixed byte array, read through
 * BinaryRWHelper.read, into a zero result code, no error message and three named values: a long, a
 * Date and a UUID. The anonymous ReadAction passes the reader level to the constructor. The
 * assertions then check the values by index, in order.
 */
package ru.cylevel.cx.android.common.service;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

public class ParamValuesRequestResultTest
{

	@Test
	public void test()
	{
		// The bytes are the serialized input. Any change to them must come with matching changes
		// to every expectation below, or the test fails.
		final byte[] data = new byte[] { (byte) -10, (byte) 3, (byte) 6, (byte) 73, (byte) 68, (byte) 85, (byte) 115,
				(byte) 101, (byte) 114, (byte) -1, (byte) 7, (byte) 82, (byte) 77, (byte) -13, (byte) 78, (byte) 8,
				(byte) 68, (byte) 97, (byte) 116, (byte) 101, (byte) 84, (byte) 105, (byte) 109, (byte) 101, (byte) 16,
				(byte) -4, (byte) 24, (byte) 78, (byte) -68, (byte) 3, (byte) 46, (byte) -70, (byte) 15, (byte) 0,
				(byte) 4, (byte) 71, (byte) 117, (byte) 105, (byte) 100, (byte) 19, (byte) 36, (byte) 101, (byte) 100,
				(byte) 48, (byte) 57, (byte) 97, (byte) 51, (byte) 98, (byte) 98, (byte) 45, (byte) 54, (byte) 56,
				(byte) 48, (byte) 101, (byte) 45, (byte) 52, (byte) 101, (byte) 97, (byte) 98, (byte) 45, (byte) 56,
				(byte) 54, (byte) 53, (byte) 102, (byte) 45, (byte) 97, (byte) 55, (byte) 53, (byte) 101, (byte) 99,
				(byte) 54, (byte) 102, (byte) 51, (byte) 50, (byte) 48, (byte) 57, (byte) 100 };
		try
		{
			// The constructor consumes the reader level through read(), so the whole byte array is
			// parsed as one ParamValuesRequestResult.
			final ParamValuesRequestResult d = BinaryRWHelper.read(data,
					new BinaryRWHelper.ReadAction<ParamValuesRequestResult>()
					{

						@Override
						public ParamValuesRequestResult read(DataReaderLevel level_)
								throws IOException
						{
							// Whatever this returns is what BinaryRWHelper.read gives back as d.
							return new ParamValuesRequestResult(level_);
						}

					});
			// Result 0 and no error text, then three values: IDUser as a long, a DateTime (time int
			// 62672408, date int 1030702 = 2013 << 9 | 1 << 5 | 14) and a Guid.
			Assert.assertEquals(0, d.resultCode);
			Assert.assertNull(d.errorMessage);
			final ParamValue[] values = d.getValues();
			// The length is checked first, so a wrong count fails with a clear message rather than
			// an index error below.
			Assert.assertEquals(3, values.length);

			Assert.assertEquals("IDUser", values[0].getName());
			// The expected value must be boxed as a Long, because assertEquals compares objects
			// and a Long never equals an Integer.
			Assert.assertEquals(Long.valueOf(1324567890L), values[0].getValue());

			Assert.assertEquals("DateTime", values[1].getName());
			// Calendar.getInstance uses the JVM default time zone, so the hour and minute checks
			// read the Date's fields in that zone.
			final Calendar dateTime = Calendar.getInstance();
			dateTime.setTime((Date) values[1].getValue());
			Assert.assertEquals(2013, dateTime.get(Calendar.YEAR));
			// Calendar months count from zero, so January is 0.
			Assert.assertEquals(Calendar.JANUARY, dateTime.get(Calendar.MONTH));
			Assert.assertEquals(14, dateTime.get(Calendar.DAY_OF_MONTH));
			Assert.assertEquals(17, dateTime.get(Calendar.HOUR_OF_DAY));
			Assert.assertEquals(24, dateTime.get(Calendar.MINUTE));
			Assert.assertEquals(32, dateTime.get(Calendar.SECOND));
			Assert.assertEquals(408, dateTime.get(Calendar.MILLISECOND));

			Assert.assertEquals("Guid", values[2].getName());
			// UUID equality compares the 128-bit value, so any Guid parsed to the same value
			// passes whatever its text case.
			Assert.assertEquals(UUID.fromString("ed09a3bb-680e-4eab-865f-a75ec6f3209d"), values[2].getValue());
		}
		catch (IOException e)
		{
			// Any IOException while parsing fails the test with its message instead of ending it
			// as an error.
			Assert.fail(e.toString());
		}
	}
}
