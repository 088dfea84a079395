/*
 * Ordered list of connection profiles that serializes as a count followed by each profile's own
 * binary record, and rebuilds from that layout. The static read parses a byte array into a new
 * list, while the instance read methods append to an existing list.
 */
package ru.cylevel.cx.android.taxi.login;

import java.io.IOException;
import java.util.ArrayList;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class ConnectionInfoList extends ArrayList<ConnectionInfo> implements BinarySerializable {

	/**
	 * With at most one entry, only a null flag is written and false is returned. Otherwise the
	 * count is written, followed by each non-null item in list order.
	 */
	@Override
	public boolean write(final DataWriterLevel level_) throws IOException {
		int size = size();
		if (size > 1) {
			level_.putInt(size - 1);
			for (ConnectionInfo item : this) {
				if(item != null){
					item.write(level_);
				}
			}
			return true;
		} else {
			level_.putFlagNull();
			return false;
		}
	}

	public static ConnectionInfoList read(final byte[] data_) throws IOException {
		return BinaryRWHelper.read(data_, new BinaryRWHelper.ReadAction<ConnectionInfoList>() {
			@Override
			public ConnectionInfoList read(final DataReaderLevel level_) throws IOException {
				ConnectionInfoList result = new ConnectionInfoList();
				result.read(level_);
				return result;
			}
		});
	}

	public void read(final DataReader reader_) throws IOException {
		read(reader_.get());
	}

	/**
	 * Appends count profiles read one after another. Each ConnectionInfo constructor throws on an
	 * unsupported version, which stops the load partway with the earlier items already added.
	 */
	public void read(final DataReaderLevel level_) throws IOException {
		int count = level_.readInt();
		for (int i = 0; i < count; i++) {
			add(new ConnectionInfo(level_));
		}
	}

}
