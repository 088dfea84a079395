/*
 * Static helpers that move binary data between byte arrays, Base64 text or streams and the
 * DataReader/DataWriter level API. The item format comes from
 * BinaryDeserializable/BinarySerializable objects or from caller-supplied read/write callbacks.
 * Byte-array overloads wrap the data in an in-memory stream and mostly forward to the stream
 * overloads. Those create a fresh DataReader or DataWriter, bind it to the stream, take its top
 * level with get(), run the content or callback, then call reset(). Collections and arrays are
 * written as an int count followed by that many items, or as a null flag when the collection
 * itself is null.
 */
package ru.cylevel.cx.android.common.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.exception.CxException;

public class BinaryRWHelper {
	
	/**
	 * Decodes the Base64 text and reads a NamedItem collection with DataHelper.NAMED_ITEM_READER.
	 * Returns null for null text, for a null count in the data, or after an IOException, which is
	 * logged as a warning rather than rethrown.
	 */
	public static List<NamedItem> readNamedItemsFromB64(String dataB64_,final String name_) {
		byte[] bytes=dataB64_==null?null:Base64.decodeLines(dataB64_);
		List<NamedItem> values=null;
		try {
			if(bytes!=null) {
				values=BinaryRWHelper.readCollection(bytes,DataHelper.NAMED_ITEM_READER);
			}
		} catch (IOException e_) {
			CxLog.w(e_,"UI: Unable to read NamedItems collection from Base64");
		}
		return values;
	}

	/**
	 * Reads one value from a level; readCollection calls it once per item on the same level, so
	 * each call must consume exactly one item.
	 */
	public interface ReadAction<TResult> {
		TResult read(DataReaderLevel level_)
			throws IOException;
	}
	
	/**
	 * Same as ReadAction, but with one extra caller value passed through unchanged to each read.
	 */
	public interface ReadActionParameterized1<TParam1,TResult> {
		TResult read(DataReaderLevel level_,TParam1 param1_)
			throws IOException;
	}
	
	/**
	 * Same as ReadAction, but with two extra caller values passed through unchanged.
	 */
	public interface ReadActionParameterized2<TParam1,TParam2,TResult> {
		TResult read(DataReaderLevel level_,TParam1 param1_,TParam2 param2_)
			throws IOException;
	}
	
	public static void read(byte[] data_,BinaryDeserializable content_) 
		throws IOException {
		// The in-memory stream is closed in the finally block, so it is closed even when
		// content_.read throws.
		InputStream stream=new ByteArrayInputStream(data_);
		try {
			BinaryRWHelper.read(stream,content_);
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Reads a single object from the stream's top level; the boolean that content_.read returns is
	 * discarded.
	 */
	public static void read(InputStream stream_,BinaryDeserializable content_)
		throws IOException {
		DataReader reader=new DataReader();
		try {
			reader.setStream(stream_);
			DataReaderLevel level=reader.get();
			content_.read(level);
		} finally {
			// reset() runs in finally, so the reader is reset whether or not the content read
			// succeeds.
			reader.reset();
		}
	}
	
	public static<TResult> TResult read(byte[] data_,ReadAction<TResult> reader_) 
		throws IOException {
		InputStream stream=new ByteArrayInputStream(data_);
		try {
			return BinaryRWHelper.read(stream,reader_);
		} finally {
			stream.close();
		}
	}
	
	public static<TResult> TResult read(InputStream stream_,ReadAction<TResult> reader_) 
		throws IOException {
		DataReader reader=new DataReader();
		try {
			reader.setStream(stream_);
			DataReaderLevel level=reader.get();
			return reader_.read(level);
		} finally {
			reader.reset();
		}
	}
	
	/**
	 * Unlike the single-argument byte[] overloads, this one sets up the reader inline over the
	 * array instead of forwarding to a stream overload.
	 */
	public static<TResult,TParam1> TResult read(
			byte[] data_,TParam1 param1_,
			ReadActionParameterized1<TParam1,TResult> reader_) 
		throws IOException {
		InputStream stream=new ByteArrayInputStream(data_);
		DataReader reader=new DataReader();
		try {
			reader.setStream(stream);
			DataReaderLevel level=reader.get();
			return reader_.read(level,param1_);
		} finally {
			reader.reset();
		}
	}
	
	public static<TResult,TParam1,TParam2> TResult read(
			byte[] data_,TParam1 param1_,TParam2 param2_,
			ReadActionParameterized2<TParam1,TParam2,TResult> reader_) 
		throws IOException {
		InputStream stream=new ByteArrayInputStream(data_);
		DataReader reader=new DataReader();
		try {
			reader.setStream(stream);
			DataReaderLevel level=reader.get();
			return reader_.read(level,param1_,param2_);
		} finally {
			reader.reset();
		}
	}
	
	public static<TResult> List<TResult> readCollection(byte[] data_,ReadAction<TResult> reader_) 
		throws IOException {
		InputStream stream=new ByteArrayInputStream(data_);
		try {
			return BinaryRWHelper.readCollection(stream,reader_);
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Here reset() is not in a finally block; it runs only after the whole collection is read, and
	 * exceptions from reader_ propagate directly.
	 */
	public static<TResult> List<TResult> readCollection(InputStream stream_,ReadAction<TResult> reader_) 
		throws IOException {
		DataReader reader=new DataReader();
		reader.setStream(stream_);
		DataReaderLevel level=reader.get();
		List<TResult> content=readCollection(level,reader_);
		reader.reset();
		return content;
	}
	
	/**
	 * A null count from readNInt gives a null result rather than an empty list, and a count of 0
	 * gives an empty list. A count of 3 calls reader_ three times in order, appending each result.
	 */
	public static<TResult> ArrayList<TResult> readCollection(DataReaderLevel level_,ReadAction<TResult> reader_)
		throws IOException {
		Integer nCount=level_.readNInt();
		ArrayList<TResult> content=null;
		if(nCount==null) {
			content=null;
		} else {
			int count=nCount;
			content=new ArrayList<TResult>();
			for(int i=0;i<count;i++) {
				content.add(reader_.read(level_));
			}
		}
		return content;
	}
	
	public static<TResult> int readCollection(byte[] data_,Collection<TResult> collection_,ReadAction<TResult> reader_) 
		throws IOException {
		InputStream stream=new ByteArrayInputStream(data_);
		try {
			return readCollection(stream, collection_, reader_);
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Appends to the caller's collection instead of building a new one and returns how many items
	 * were added. It returns -1 and leaves the collection untouched when the count is null. For
	 * example, a collection holding 2 items read against a stored count of 3 ends with 5 items,
	 * and the method returns 3.
	 */
	public static<TResult> int readCollection(InputStream stream_,Collection<TResult> collection_,ReadAction<TResult> reader_) 
		throws IOException {
		DataReader reader=new DataReader();
		reader.setStream(stream_);
		DataReaderLevel level=reader.get();
		Integer nCount=level.readNInt();
		int itemsRead=-1;
		if(nCount==null) {
			itemsRead=-1;
		} else {
			int count=nCount;
			for(int i=0;i<count;i++) {
				collection_.add(reader_.read(level));
			}
			itemsRead=count;
			reader.reset();
		}
		return itemsRead;
	}
	
	/**
	 * Writes a payload directly to a level; used by write(WriteAction) and write(OutputStream,
	 * WriteAction).
	 */
	public interface WriteAction {
		void write(DataWriterLevel level_)
			throws IOException;
	}
	
	/**
	 * The byte[]-returning write overloads fill a growing in-memory buffer through the matching
	 * stream overload and return a copy of its bytes.
	 */
	public static byte[] write(BinarySerializable object_)
		throws IOException {
		ByteArrayOutputStream stream=null;
		try {
			stream=new ByteArrayOutputStream();
			BinaryRWHelper.write(stream,object_);
			return stream.toByteArray();
		} finally {
			stream.close();
		}
	}
	
	public static<TItem extends BinarySerializable> byte[] write(TItem[] objects_)
		throws IOException {
		ByteArrayOutputStream stream=null;
		try {
			stream=new ByteArrayOutputStream();
			BinaryRWHelper.write(stream,objects_);
			return stream.toByteArray();
		} finally {
			stream.close();
		}
	}
	
	public static byte[] write(WriteAction writer_)
		throws IOException {
		ByteArrayOutputStream stream=null;
		try {
			stream=new ByteArrayOutputStream();
			BinaryRWHelper.write(stream,writer_);
			return stream.toByteArray();
		} finally {
			stream.close();
		}
	}
	
	/**
	 * The object is written with putSerializable on the top level; reset() follows only if the
	 * write does not throw.
	 */
	public static void write(OutputStream stream_,BinarySerializable object_) 
		throws IOException {
		DataWriter writer=new DataWriter();
		writer.setStream(stream_);
		DataWriterLevel level=writer.get();
		level.putSerializable(object_);
		writer.reset();
	}
	
	public static void write(OutputStream stream_,WriteAction writer_)
		throws IOException {
		DataWriter writer=new DataWriter();
		writer.setStream(stream_);
		DataWriterLevel level=writer.get();
		writer_.write(level);
		writer.reset();
	}
	
	public static<TValue extends BinarySerializable> byte[] write(Collection<TValue> objects_) 
		throws IOException {
		ByteArrayOutputStream stream=null;
		try {
			stream=new ByteArrayOutputStream();
			write(stream,objects_);
			return stream.toByteArray();
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Each call creates its own DataWriter, so calls made one after another share no writer state.
	 */
	public static<TValue extends BinarySerializable> void write(OutputStream stream_,Collection<TValue> objects_)
		throws IOException {
		write(stream_,new DataWriter(),objects_);
	}
	
	public static<TValue extends BinarySerializable> void write(OutputStream stream_,TValue[] objects_) 
		throws IOException {
		write(stream_,new DataWriter(),objects_);
	}
	
	/**
	 * Any Throwable from writing, checked or not, triggers safeReset and is rethrown wrapped in
	 * CxException, so this overload declares no checked exception.
	 */
	public static<TValue extends BinarySerializable> void write(OutputStream stream_,DataWriter writer_,Collection<TValue> objects_) {
		writer_.setStream(stream_);
		try {
			DataWriterLevel level=writer_.get();
			writeCollection(objects_,level);
			writer_.reset();
		} catch(Throwable e_) {
			writer_.safeReset();
			throw new CxException(e_, "Error while writing data");
		}
	}
	
	/**
	 * Layout: putFlagNull for a null collection, otherwise putInt(size) followed by each element's
	 * own write in iteration order. For example, a list of two items gives int 2, item0, item1.
	 * The count is size() whatever each element's write returns.
	 */
	public static<TValue extends BinarySerializable> void writeCollection(Collection<TValue> objects_,DataWriterLevel level) 
			throws IOException {
		if(objects_==null) {
			level.putFlagNull();
		} else {
			level.putInt(objects_.size());
			for(TValue value : objects_) {
				value.write(level);
			}
		}
	}

	/**
	 * Array counterpart of the collection overload, with the same wrapping of any failure into
	 * CxException.
	 */
	public static<TValue extends BinarySerializable> void write(OutputStream stream_,DataWriter writer_,TValue[] objects_) {
		writer_.setStream(stream_);
		try {
			DataWriterLevel level=writer_.get();
			writeArray(objects_,level);
			writer_.reset();
		} catch(Throwable e_) {
			writer_.safeReset();
			throw new CxException(e_, "Error while writing data");
		}
	}
	
	/**
	 * Uses the same layout as writeCollection: a null flag, or the length followed by each element
	 * in index order.
	 */
	public static<TValue extends BinarySerializable> void writeArray(TValue[] objects_,DataWriterLevel level_)
			throws IOException {
		if(objects_==null) {
			level_.putFlagNull();
		} else {
			level_.putInt(objects_.length);
			for(TValue value : objects_) {
				value.write(level_);
			}
		}
	}
	
	public interface WriteActionParameterized1<TParam1> {
		void write(DataWriterLevel level_,TParam1 param1_)
			throws IOException;
	}
	
	/**
	 * Uses the same count-then-items layout, but each item is written by writer_, so TValue need
	 * not be BinarySerializable.
	 */
	public static<TValue> void writeArray(TValue[] objects_,DataWriterLevel level_,WriteActionParameterized1<TValue> writer_)
			throws IOException {
		if(objects_==null) {
			level_.putFlagNull();
		} else {
			level_.putInt(objects_.length);
			for(TValue value : objects_) {
				writer_.write(level_,value);
			}
		}
	}
	
	/**
	 * Collection form of the callback-based writeArray: a null flag, or size() followed by writer_
	 * output for each element in iteration order.
	 */
	public static<TValue> void writeCollection(Collection<TValue> objects_,DataWriterLevel level_,WriteActionParameterized1<TValue> writer_)
			throws IOException {
		if(objects_==null) {
			level_.putFlagNull();
		} else {
			level_.putInt(objects_.size());
			for(TValue value : objects_) {
				writer_.write(level_,value);
			}
		}
	}
}
