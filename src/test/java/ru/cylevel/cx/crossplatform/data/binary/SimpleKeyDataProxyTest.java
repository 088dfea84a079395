/*
 * Tests of NamedItems as a data proxy. A full write read into another instance replaces its
 * contents. Delta rows insert, update and delete items while an OnReceiveDeltaListener records
 * each change. A Vector-backed subclass provides the storage and a names() dump used by the
 * assertions.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class SimpleKeyDataProxyTest
{
	/**
	 * NamedItems kept in a Vector, as the platform sets keep them in their lists.
	 */
	private static class VectorNamedItems extends NamedItems
	{
		/**
		 * Raw Vector holding the DataItem elements that the overrides below cast back.
		 */
		private final Vector _items = new Vector();

		protected void addElement(DataItem item_)
		{
			_items.addElement(item_);
		}

		protected DataItem elementAt(int location_)
		{
			return (DataItem) _items.elementAt(location_);
		}

		protected void removeElementAt(int location_)
		{
			_items.removeElementAt(location_);
		}

		protected boolean removeElement(Object element_)
		{
			return _items.removeElement(element_);
		}

		protected void removeAllElements()
		{
			_items.removeAllElements();
		}

		public int size()
		{
			return _items.size();
		}

		/**
		 * Lists the items as ID:Name pairs separated by spaces, with a null Name shown as null,
		 * for example "1:one 3:three".
		 */
		String names()
		{
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < size(); i++)
				result.append(elementAt(i).ID).append(':').append(((NamedItem) elementAt(i)).Name).append(' ');
			return result.toString().trim();
		}
	}

	private static DataReaderLevel newReader(ByteArrayOutputStream stream_)
	{
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(stream_.toByteArray()));
		return reader.get();
	}

	private static DataWriterLevel newWriter(ByteArrayOutputStream stream_)
	{
		DataWriter writer = new DataWriter();
		writer.setStream(stream_);
		return writer.get();
	}

	@Test
	public void writtenProxyReadsBackIntoAnotherOne() throws IOException
	{
		VectorNamedItems source = new VectorNamedItems();
		// Cases: a Cyrillic name, a null name, and an ID of 3000000000, beyond int range, with an
		// empty name.
		source.addElement(new NamedItem(1, "Первый"));
		source.addElement(new NamedItem(2, null));
		source.addElement(new NamedItem(3000000000L, ""));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriterLevel writer = newWriter(stream);
		source.write(writer);
		writer.release();

		VectorNamedItems copy = new VectorNamedItems();
		// The stale item 9 must be gone afterwards, which shows that readData replaces the
		// contents rather than appending to them.
		copy.addElement(new NamedItem(9, "old"));
		copy.readData(newReader(stream));
		// "2:null" shows the null Name came back as null rather than as an empty string, and
		// "3000000000:" shows the empty one.
		Assert.assertEquals("1:Первый 2:null 3000000000:", copy.names());
	}

	/**
	 * Insert carries the whole item, update a flag and the new Name, delete only the key; each
	 * change reaches the listener.
	 */
	@Test
	public void deltaRowsChangeItemsAndTellListeners() throws IOException
	{
		VectorNamedItems proxy = new VectorNamedItems();
		proxy.addElement(new NamedItem(1, "one"));
		proxy.addElement(new NamedItem(2, "two"));
		final List events = new ArrayList();
		proxy.addOnReceiveDelta(new OnReceiveDeltaListener()
		{
			public void onDeltaInsert(DataProxy owner_, DataItem item_)
			{
				events.add("insert " + item_.ID);
			}

			public void onDeltaUpdate(DataProxy owner_, DataItem item_)
			{
				events.add("update " + item_.ID);
			}

			public void onDeltaDelete(DataProxy owner_, DataItem item_)
			{
				events.add("delete " + item_.ID);
			}
		});

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriterLevel writer = newWriter(stream);
		// Each row is a kind byte, then the key as a long array through ArraySerializer, then the
		// payload for that kind.
		writer.putByte(DeltaRow.UPDATE_KIND_INSERT);
		ArraySerializer.write(new long[] { 3 }, writer);
		new NamedItem(3, "three").write(writer);
		writer.putByte(DeltaRow.UPDATE_KIND_UPDATE);
		ArraySerializer.write(new long[] { 1 }, writer);
		writer.putBool(true);
		writer.putString("ONE");
		writer.putByte(DeltaRow.UPDATE_KIND_UPDATE);
		ArraySerializer.write(new long[] { 3 }, writer);
		// A false flag is followed by no Name, so item 3 keeps "three" and still raises an update
		// event.
		writer.putBool(false);
		writer.putByte(DeltaRow.UPDATE_KIND_DELETE);
		ArraySerializer.write(new long[] { 2 }, writer);
		writer.release();

		// 4 is the number of rows written above.
		proxy.readDelta(newReader(stream), 4);
		Assert.assertEquals("1:ONE 3:three", proxy.names());
		// Events arrive in row order, one per row, including the update that left the Name
		// unchanged.
		Assert.assertEquals("[insert 3, update 1, update 3, delete 2]", events.toString());
	}
}
