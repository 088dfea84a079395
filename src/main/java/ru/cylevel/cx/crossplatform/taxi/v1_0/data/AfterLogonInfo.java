/*
 * Serializes IDDriver, CurrentState, the current car and order, a TerminalParams block in a nested
 * level, and the Cars and ArrivalTimes arrays. write and read walk the same sequence, except that
 * Version is written by write but not read by read; the constructor takes the already-read version
 * and then calls read. Two empty hooks run after ArrivalTimes on each side, so a subclass can
 * append fields in matching order.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_0.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.CxArrays;

public class AfterLogonInfo implements BinarySerializable, BinaryDeserializable
{
	public int Version;
	public long IDDriver;
	public int CurrentState;
	public Long CurrentCar;
	public Long CurrentOrder;
	public UUID CurrentOrderUUID;

	private TerminalParams _terminalParams_1_0;

	public TerminalParams getTerminalParams_1_0()
	{
		return _terminalParams_1_0;
	}


	public NamedDefaultItem[] Cars;
	public NamedItem[] ArrivalTimes;
	public NamedItem[] RunTimes;

	/**
	 * Deserializes at once, so level_ must already be past the Version value that write puts
	 * first.
	 */
	public AfterLogonInfo(int version,
						  DataReaderLevel level_) throws IOException
	{
		this.Version = version;
		read(level_);
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException
	{
		level_.putInt(Version);
		level_.putLong(IDDriver);
		level_.putInt(CurrentState);
		level_.putNLong(CurrentCar);
		level_.putNLong(CurrentOrder);
		level_.putUUID(CurrentOrderUUID);

		DataWriterLevel nLevel = level_.getWriter().get();
		writeTerminalParams(nLevel);
		nLevel.release();


		ArraySerializer.write(Cars, level_);


		ArraySerializer.write(ArrivalTimes, level_);


		afterWriteAriivalTimes(level_);

		return true;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException
	{
		// Starts at IDDriver because the constructor has already stored the version that precedes
		// it.
		IDDriver = level_.readLong();
		CurrentState = level_.readInt();
		CurrentCar = level_.readNLong();
		CurrentOrder = level_.readNLong();
		CurrentOrderUUID = level_.readUUID();

		// Cleared first so a missing nested level leaves no params from an earlier read on this
		// instance.
		_terminalParams_1_0 = null; 
		
		DataReaderLevel nLevel = level_.getReader().get();
		if (nLevel != null)
		{
			_terminalParams_1_0 = readTermimalParams(nLevel);
			nLevel.release();
		}
		
		// A null count gives a null Cars array, a count of 0 an empty one, and a count of n reads
		// n items from level_ in order.
		Integer cSize = level_.readNInt();
		if (cSize == null)
			Cars = null;
		else
		{
			Cars = new NamedDefaultItem[cSize];
			for (int i = 0; i < Cars.length; i++)
			{
				NamedDefaultItem newItem = new NamedDefaultItem((UUID) null);
				newItem.read(level_);
				Cars[i] = newItem;
			}
		}

		ArrivalTimes = readNamedItems(level_);

		// Runs last so subclass fields follow ArrivalTimes; it must read exactly what
		// afterWriteAriivalTimes writes.
		afterReadArrivalTimes(level_);
		
		return true;
	}

	protected void afterReadArrivalTimes(DataReaderLevel level_) throws IOException
	{
	}

	protected void afterWriteAriivalTimes(DataWriterLevel level_) throws IOException
	{
	}

	/**
	 * Same nullable-count scheme as Cars, but each NamedItem is built straight from level_ by its
	 * constructor.
	 */
	protected NamedItem[] readNamedItems(DataReaderLevel level_) throws IOException
	{
		Integer cSize;
		cSize = level_.readNInt();
		NamedItem[] result;
		if (cSize == null)
			result = null;
		else
		{
			result = new NamedItem[cSize];
			for (int i = 0; i < result.length; i++)
			{
				NamedItem newItem = new NamedItem(level_);
				result[i] = newItem;
			}
		}
		return result;
	}

	protected void writeTerminalParams(DataWriterLevel nLevel) throws IOException
	{
		// Dereferenced without a check, so the params must be set before write is called; read
		// sets them only when a nested level is present.
		_terminalParams_1_0.write(nLevel);
		
	}

	/**
	 * Assigns the field as well as returning it, so the caller's assignment in read stores the
	 * same object.
	 */
	protected TerminalParams readTermimalParams(final DataReaderLevel nLevel)
			throws IOException
	{
		_terminalParams_1_0 = new TerminalParams();
		_terminalParams_1_0.read(nLevel);
		return _terminalParams_1_0;
	}

	@Override
	public String toString()
	{
		// Wraps getPropertiesText as AfterLogonInfo{Version=..., IDDriver=...}, so an override of
		// getPropertiesText extends the printed list.
		return new StringBuffer()
				.append("AfterLogonInfo{")
				.append(getPropertiesText())
				.append('}').toString();
	}

	protected String getPropertiesText()
	{
		return new StringBuffer()
				.append("Version=").append(Version)
				.append(", IDDriver=").append(IDDriver)
				.append(", CurrentState=").append(CurrentState)
				.append(", CurrentCar=").append(CurrentCar)
				.append(", CurrentOrder=").append(CurrentOrder)
				.append(", CurrentOrderUUID=").append(CurrentOrderUUID)
				.append(", TerminalParam=").append(_terminalParams_1_0)
				.append(", Cars=").append(CxArrays.toString(Cars))
				.append(", ArrivalTimes=").append(CxArrays.toString(ArrivalTimes))
				.append(", RunTimes=").append(CxArrays.toString(RunTimes))
				.toString();
	}
}
