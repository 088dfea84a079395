/*
 * GPS_POS is a latitude/longitude pair that passes through the binary data layer as two doubles,
 * latitude first. The reading constructor and read take them in the same order that write puts
 * them.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class GPS_POS implements BinarySerializable, BinaryDeserializable {
	public double Lat;
	public double Lon;

	public GPS_POS(final DataReaderLevel level_) throws IOException {
		this.Lat = level_.readDouble();
		this.Lon = level_.readDouble();
	}

	public GPS_POS(final double Lat_, final double Lon_) {
		this.Lat = Lat_;
		this.Lon = Lon_;
	}

	public GPS_POS() {
		this.Lat = 0;
		this.Lon = 0;
	}

	/**
	 * A position counts as empty when either coordinate is exactly zero, so (0, 37.6) is treated
	 * as empty just like the default (0, 0).
	 */
	boolean isEmpty(){
		return Lat == 0 || Lon == 0;
	}

	@Override
	public boolean write(final DataWriterLevel level_) throws IOException {
		level_.putDouble(this.Lat);
		level_.putDouble(this.Lon);
		// Always reports success; a failure shows up only as an IOException from the writer.
		return true;
	}

	@Override
	public boolean read(final DataReaderLevel level_) throws IOException {
		this.Lat = level_.readDouble();
		this.Lon = level_.readDouble();
		return true;
	}
}
