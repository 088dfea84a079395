/*
 * Post-logon data in the newest layout. It extends the v1.1 form with a zones CRC, a parking list
 * kept in a nested level, a parkings CRC, a richer terminal params object and run times. write and
 * read put the new fields after the base fields in one order: zones CRC, nested parkings block,
 * then parkings CRC. Base hooks are overridden so that nested zones, terminal params and run times
 * are parsed into this version's types.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class AfterLogonInfo extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.AfterLogonInfo {
	public Parking[]
		Parkings;
	public Integer
		ParkingsCRC,
		ZonesInfoCRC;			
	
	private TerminalParams
		_terminalParam;
	
	/*
	 * **************************** API - Constructor **************************
	 */
	public AfterLogonInfo(int version_, DataReaderLevel level_) throws IOException {
		super(version_, level_);
	}
	
	/*
	 * **************************** API - Properties ***************************
	 */
	public TerminalParams getTerminalParams() {
		return _terminalParam;
	}
	
	/*
	 * ************************** BinarySerializable ***************************
	 */
	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		super.write(level_);

		// Зоны
		level_.putNInt(ZonesInfoCRC);

		// Парковки
		DataWriterLevel
			inner = level_.getWriter().get();

		// Parkings go into a nested writer level that is released before the parkings CRC is
		// written, which is the layout readParkings expects.
		ArraySerializer.write(Parkings, inner);

		inner.release();

		level_.putNInt(ParkingsCRC);

		return true;
	}
	
	/*
	 * ****************************** Internals ********************************
	 */
	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		// Cleared first so that terminal params from an earlier read are not kept if this read
		// never reaches readTermimalParams.
		_terminalParam = null;

		super.read(level_);

		ZonesInfoCRC = level_.readNInt();
		
		readParkings(level_);		
		
		ParkingsCRC = level_.readNInt();

		return true;
	}
	
	@Override
	protected void readZones(DataReaderLevel level_) throws IOException {
		DataReaderLevel
			inner = level_.getReader().get();

		// When the nested level is missing, the zone list is set to null instead of keeping values
		// from a previous read.
		if (inner != null) {
			super.readZones(inner);

			inner.release();
		} else {
			ZonesInfoList = null;
		}
	}
	
	/**
	 * Reads a nested level holding a nullable length, then that many Parking records. A null
	 * length gives a null array, and a length of 3 gives three entries read in order. If the
	 * nested level itself is missing, Parkings is left as it was.
	 */
	protected void readParkings(DataReaderLevel level_) throws IOException {
		DataReaderLevel
			inner = level_.getReader().get();

		if (inner != null) {
			Integer
				length = inner.readNInt();

			if (length == null) {
				Parkings = null;
			} else {
				Parkings = new Parking[length];

				for (int i = 0; i < Parkings.length; i++) {
					Parking
						newItem = new Parking();
					
					newItem.read(inner);
					
					Parkings[i] = newItem;
				}
			}

			inner.release();
		}
	}
	
	@Override
	protected ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams readTermimalParams(DataReaderLevel nLevel)
			throws IOException {
		// Keeps the subclass instance for getTerminalParams and returns it, so the caller receives
		// it as the base terminal params type.
		_terminalParam = new TerminalParams();
		_terminalParam.read(nLevel);
		return _terminalParam;
	}

	@Override
	protected void afterReadArrivalTimes(DataReaderLevel level_) throws IOException {
		// Run times are read as named items right after the arrival times, and the matching write
		// hook serializes them with ArraySerializer.
		RunTimes = readNamedItems(level_);
	}

	@Override
	protected void afterWriteAriivalTimes(DataWriterLevel level_) throws IOException {
		ArraySerializer.write(RunTimes, level_);
	}
	
}
