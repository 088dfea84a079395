/*
 * Reads a count-prefixed list of parkings; there is no write side.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

public class ParkingsInfo implements BinaryDeserializable
{
	public ParkingInfo[] Parkings;

	public boolean read(DataReaderLevel level_) throws IOException
	{
		// A null count leaves Parkings as it was, and a negative count throws; otherwise each item
		// is read in turn from the same level.
		Integer itemCount_ = level_.readNInt();
		{
			if (itemCount_ != null)
			{
				int count_ = itemCount_.intValue();
				if (count_ < 0)
					throw new IOException("Invalid item count: " + count_);
				Vector items_ = new Vector();
				for (int i_ = 0; i_ < count_; i_++)
				{
					ParkingInfo item_ = new ParkingInfo();
					item_.read(level_);
					items_.addElement(item_);
				}
				Parkings = new ParkingInfo[items_.size()];
				items_.copyInto(Parkings);
			}
		}
		return true;
	}
}
