/*
 * Extends the 1.0 after-logon data with a list of taximeter zones and with 1.1 terminal
 * parameters. Whenever the base read calls readTermimalParams, the override builds the 1.1
 * parameters and keeps them for getTerminalParams_1_1. After the base data, read takes the zone
 * list from the end of the stream, and write puts it there.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneInfo;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

public class AfterLogonInfo extends ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo
{
	public AfterLogonInfo(int version_, DataReaderLevel level_) throws IOException
	{
		super(version_, level_);
	}

	public ZoneInfo[] ZonesInfoList;

	private TerminalParams _terminalParam;

	public TerminalParams getTerminalParams_1_1()
	{
		return _terminalParam;
	}

	public boolean write(DataWriterLevel level_) throws IOException
	{
		super.write(level_);
		ArraySerializer.write(ZonesInfoList, level_);
		return true;
	}

	public boolean read(DataReaderLevel level_) throws IOException
	{
		// Cleared first so that parameters from an earlier read are not returned if this read does
		// not reach readTermimalParams.
		_terminalParam = null;
		super.read(level_);
		readZones(level_);
		return true;
	}

	protected void readZones(DataReaderLevel level_) throws IOException
	{
		ZonesInfoList = readZonesInfo(level_);
	}

	/**
	 * Returns null for a null count and throws for a negative one; otherwise reads that many zones
	 * in sequence from the same level.
	 */
	public static ZoneInfo[] readZonesInfo(DataReaderLevel level_) throws IOException
	{
		Integer count_ = level_.readNInt();
		if (count_ == null)
			return null;
		else
		{
			int itemCount_ = count_.intValue();
			if (itemCount_ < 0)
				throw new IOException("Invalid item count: " + itemCount_);
			Vector read_ = new Vector();
			for (int i_ = 0; i_ < itemCount_; i_++)
			{
				ZoneInfo item_ = new ZoneInfo();
				item_.read(level_);
				read_.addElement(item_);
			}
			ZoneInfo[] items_ = new ZoneInfo[read_.size()];
			read_.copyInto(items_);
			return items_;
		}
	}

	protected ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams readTermimalParams(DataReaderLevel nLevel) throws IOException
	{
		_terminalParam = new ru.cylevel.cx.crossplatform.taxi.v1_1.data.TerminalParams();
		_terminalParam.read(nLevel);
		return _terminalParam;
	}

	/**
	 * Keys zones by their ID wrapped as a Long. A later zone with a duplicate ID replaces the
	 * earlier one, and a null list gives an empty table.
	 */
	public java.util.Hashtable getZonesAsHashTable()
	{
		Hashtable zones_ = new Hashtable();
		if (ZonesInfoList != null)
			for (int i_ = 0; i_ < ZonesInfoList.length; i_++)
			{
				ZoneInfo zone_ = ZonesInfoList[i_];
				zones_.put(DataUtils.getLong(zone_.ID), zone_);
			}
		return zones_;
	}

	protected String getPropertiesText()
	{
		return super.getPropertiesText() + ", ZonesInfoList" + (ZonesInfoList == null ? "=null" : (" length: " + (ZonesInfoList.length)));
	}
}
