/*
 * Serializes a delivery address plus a list of destination addresses. The delivery address travels
 * in its own nested level so a reader can tell when it is absent. The destinations follow in the
 * outer level as a count-prefixed array.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class AddressesInfo implements BinarySerializable, BinaryDeserializable
{
	/**
	 * Shared instance with both fields left null.
	 */
	public static final AddressesInfo EMPTY = new AddressesInfo();
	
	public AddressInfo Delivery;
	public AddressInfo[] Destinations;

	public boolean write(DataWriterLevel level_) throws IOException
	{
		// The nested level is opened and released even when Delivery is null, leaving an empty
		// level that read turns back into null.
		DataWriterLevel nLevel_ = level_.getWriter().get();
		if (Delivery != null)
			Delivery.write(nLevel_);
		nLevel_.release();
		ArraySerializer.write(Destinations, level_);
		return true;
	}

	public boolean read(DataReaderLevel level_) throws IOException
	{
		DataReaderLevel nLevel_ = level_.getReader().get();
		if (nLevel_ != null)
		{
			Delivery = new AddressInfo();
			Delivery.read(nLevel_);
			nLevel_.release();
		}
		else
			Delivery = null;
		// A null count means the array itself was null, and a negative count is rejected before
		// any item is read.
		Integer itemCount_ = level_.readNInt();
		if (itemCount_ != null)
		{
			int count_ = itemCount_.intValue();
			if (count_ < 0)
				throw new IOException("Invalid item count: " + count_);
			Vector items_ = new Vector();
			for (int i_ = 0; i_ < count_; i_++)
			{
				AddressInfo item_ = new AddressInfo();
				item_.read(level_);
				items_.addElement(item_);
			}
			Destinations = new AddressInfo[items_.size()];
			items_.copyInto(Destinations);
		}
		else
			Destinations = null;
		return true;
	}
}
