/*
 * Builds a ZoneCostTable by writing the ids, the row count and each row into one binary level,
 * then reading those bytes back.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

/**
 * Part of the dispatch-server stand-in (stubs/server), in the taximeter's package because the
 * table's reading constructor is package-private: a tariff's zone cost table, written as the
 * server sends it and read by the app's own code.
 */
public final class ZoneCostTables
{
	/**
	 * costs_[from][to] for the zones ids_.
	 */
	public static ZoneCostTable create(long[] ids_, double[][] costs_) throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter();
		writer.setStream(stream);
		DataWriterLevel level = writer.get();
		ArraySerializer.write(ids_, level);
		level.putInt(costs_.length);
		for (double[] row : costs_)
			ArraySerializer.write(row, level);
		level.release();
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(stream.toByteArray()));
		return new ZoneCostTable(reader.get());
	}
}
