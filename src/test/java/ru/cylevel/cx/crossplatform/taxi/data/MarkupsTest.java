/*
 * Checks that MarkupsSet.processUpdate decodes a hand-written binary update into an existing
 * Markup. The test writes values with a DataWriter level, reads them back through a DataReader
 * over the same bytes, and then asserts the markup's Type and UseInBaseCost.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import ru.cylevel.cx.android.taxi.driver.data.MarkupsSet;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class MarkupsTest {

	/**
	 * An update that makes a markup 10 percent outside the base cost sends type 102, as
	 * Markup.write does.
	 */
	@Test
	public void updatedTypeIsDecodedLikeReadMarkup() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter();
		writer.setStream(stream);
		DataWriterLevel level = writer.get();
		level.putBool(false);
		level.putBool(true);
		// The order bool, bool, int, bool, bool has to match the order in which the values are
		// read back; one value more or fewer shifts every later read.
		level.putInt(Markup.Types.Percent + 100);
		level.putBool(false);
		level.putBool(false);
		level.release();
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(stream.toByteArray()));
		Markup markup = new Markup();
		// Sum is set first, so the assertion on Percent shows that the update changed the type.
		markup.Type = Markup.Types.Sum;

		new MarkupsSet().processUpdate(null, reader.get(), markup);

		assertEquals(Markup.Types.Percent, markup.Type);
		assertFalse(markup.UseInBaseCost);
	}
}
