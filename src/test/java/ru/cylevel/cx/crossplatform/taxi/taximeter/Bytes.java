/*
 * Round-trips objects through the binary layer for the taximeter tests. write serializes an object
 * into a byte array, and reader wraps such an array so that a fresh object's read can decode it.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Writes objects with the binary layer and reads them back, as the server answer and the offline
 * cache do.
 */
final class Bytes {

	static byte[] write(BinarySerializable item_) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter();
		writer.setStream(stream);
		DataWriterLevel level = writer.get();
		item_.write(level);
		// The array is taken only after release(), which ends writing on this level.
		level.release();
		return stream.toByteArray();
	}

	static DataReaderLevel reader(byte[] data_) {
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(data_));
		// Each call builds its own DataReader, so two readers never share a position.
		return reader.get();
	}
}
