/*
 * Decodes typed values from its DataReader's stream in a compact flag-prefixed form. Each read
 * method takes one 2-bit flag through readFlag, which pulls a new flag byte only on every fourth
 * call, and then reads the value's bytes through readUnsignedByte or readBytes. Both of these
 * advance _position and check it against _lengthLimit, so a nested level cannot read past the size
 * its parent announced. A level is bounded with setLengthLimit, read, and then reset, so the
 * parent goes on at the next value with a clean flag state.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.utils.BitConverter;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

/**
 * Reads what DataWriterLevel writes. A flag byte holds four 2-bit flags, lowest bits first, and
 * precedes the data of those four values, so a new flag byte is read when the previous four flags
 * are used up. Flags: 00 data, 01 null, 10 zero, 11 short form.
 */
public class DataReaderLevel
{
	/**
	 * Разрешает ждать, пока поток отдаст весь запрошенный буфер (несколько вызовов read). Без
	 * него неполное чтение считается ошибкой.
	 */
	public static boolean ALLOW_WAIT_BUFFER_COMPLETION=false;

	/**
	 * These are compared with the 2 bits readFlag extracts; which flags are legal depends on the
	 * type being read.
	 */
	private static final int FLAG_DATA=0x0;
	private static final int FLAG_NULL=0x1;
	private static final int FLAG_ZERO=0x2;
	private static final int FLAG_SHORT=0x3;

	/**
	 * Дата, на которую читается значение времени без даты.
	 */
	private static final int TIME_ONLY_DATE=(1970 << 9) | (1 << 5) | 1;

	private DataReader _reader;

	/**
	 * _currentFlag holds the last flag byte read. _currentShift is 0, 2, 4 or 6, the bit offset of
	 * the next flag, and 0 means a new flag byte must be read.
	 */
	private int _currentFlag=0;
	private int _currentShift=0;

	/**
	 * -1 for the top level, which reads to the end of the stream. An inner level is bounded to
	 * the size its parent read.
	 */
	private int _lengthLimit=-1;
	/**
	 * Bytes this level has consumed since setLengthLimit, counting the whole size of any nested
	 * level announced by readInnerLevelSize.
	 */
	private int _position=0;

	protected DataReaderLevel(DataReader owner_)
	{
		this._reader=owner_;
	}

	public DataReader getReader()
	{
		return this._reader;
	}

	protected void setLengthLimit(int lengthLimit_)
	{
		// The position restarts at zero, so the limit counts from the start of the nested data.
		this._lengthLimit=lengthLimit_;
		this._position=0;
	}

	/**
	 * Reads the size of a nested level: null for the null flag, 0 for the zero flag. The nested
	 * data that follows counts as read by this level, so the nested level may leave it half
	 * read.
	 */
	public Integer readInnerLevelSize() throws IOException
	{
		Integer result;
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			result=null;
		else if (flag==FLAG_ZERO)
			result=Integer.valueOf(0);
		else {
			// The short flag gives a one-byte size and the data flag a four-byte size. Example:
			// with limit 100, position 20 and size 30, the size passes checkLength and the
			// position moves to 50 before any nested byte is read.
			int size=this.readSize(flag);
			this.checkLength(size);
			this._position+=size;
			result=Integer.valueOf(size);
		}
		return result;
	}

	/**
	 * Skips what is left of a bounded level, so its parent goes on at the next value.
	 */
	protected void reset() throws IOException
	{
		try {
			// Skipping is needed only when the level is bounded and not fully read; a top level,
			// whose limit is -1, skips nothing.
			if (this._lengthLimit>=0 && this._position<this._lengthLimit)
				this.skip(this._lengthLimit-this._position);
		} finally {
			// The finally block clears the state even if skipping fails, so the next use of this
			// level reads a new flag byte and starts unbounded.
			this._currentFlag=0;
			this._currentShift=0;
			this._lengthLimit=-1;
			this._position=0;
		}
	}

	public void release()
	{
		this.getReader().releaseLevel(this);
	}

	public boolean readBool() throws IOException
	{
		int flag=this.readFlag();
		// True is the data flag and false is the zero flag, and no bytes follow either one; the
		// null and short flags throw.
		if (flag==FLAG_DATA)
			return true;
		if (flag==FLAG_ZERO)
			return false;
		throw newInvalidFlag(flag,"bool");
	}

	public Boolean readNBool() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		if (flag==FLAG_DATA)
			return Boolean.TRUE;
		if (flag==FLAG_ZERO)
			return Boolean.FALSE;
		throw newInvalidFlag(flag,"bool");
	}

	/**
	 * Mirror of putBoolAsInt: any non-zero int is true.
	 */
	public boolean readBoolFromInt() throws IOException
	{
		return this.readInt()!=0;
	}

	/**
	 * Null reads as false.
	 */
	public boolean readBoolFromNInt() throws IOException
	{
		Integer value=this.readNInt();
		return value!=null && value.intValue()!=0;
	}

	public int readInt() throws IOException
	{
		int flag=this.readFlag();
		// Null is rejected for a non-nullable int; the zero, short and data flags are decoded by
		// readIntData.
		if (flag==FLAG_NULL)
			throw newInvalidFlag(flag,"int");
		return this.readIntData(flag);
	}

	public Integer readNInt() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		return Integer.valueOf(this.readIntData(flag));
	}

	public long readLong() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			throw newInvalidFlag(flag,"long");
		return this.readLongData(flag);
	}

	public Long readNLong() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		return Long.valueOf(this.readLongData(flag));
	}

	public double readDouble() throws IOException
	{
		int flag=this.readFlag();
		// A double has no short form, so only the data flag (eight bytes) or the zero flag is
		// accepted.
		if (flag==FLAG_NULL || flag==FLAG_SHORT)
			throw newInvalidFlag(flag,"double");
		return this.readDoubleData(flag);
	}

	public Double readNDouble() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		if (flag==FLAG_SHORT)
			throw newInvalidFlag(flag,"double");
		return Double.valueOf(this.readDoubleData(flag));
	}

	public byte readSByte() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			throw newInvalidFlag(flag,"sbyte");
		// The data flag and the short flag both read one byte here; only the zero flag gives 0
		// without reading.
		return this.readByteData(flag);
	}

	public Byte readNSByte() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		return Byte.valueOf(this.readByteData(flag));
	}

	/**
	 * The zero flag is the empty string, distinct from null. The size counts UTF-8 bytes.
	 */
	public String readString() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		if (flag==FLAG_ZERO)
			return "";
		return DataUtils.getString(this.readBytes(this.readSize(flag)));
	}

	public byte[] readByteArray() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		if (flag==FLAG_ZERO)
			return new byte[0];
		return this.readBytes(this.readSize(flag));
	}

	/**
	 * The time int comes first, then the date int, both in the local time zone.
	 */
	public Date readDateTime() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		// Only the data flag is valid, because a date-time has no zero or short form.
		if (flag!=FLAG_DATA)
			throw newInvalidFlag(flag,"DateTime");
		// Both ints are full four-byte fields with no flags of their own.
		int time=this.readInt32();
		int date=this.readInt32();
		return DataUtils.getDateTime(date,time);
	}

	/**
	 * Reachable only through readValue. The date int is combined with a time of 0, while readTime
	 * below uses the fixed TIME_ONLY_DATE as its date.
	 */
	private Date readDate() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		if (flag!=FLAG_DATA)
			throw newInvalidFlag(flag,"Date");
		return DataUtils.getDateTime(this.readInt32(),0);
	}

	private Date readTime() throws IOException
	{
		int flag=this.readFlag();
		if (flag==FLAG_NULL)
			return null;
		if (flag!=FLAG_DATA)
			throw newInvalidFlag(flag,"Time");
		return DataUtils.getDateTime(TIME_ONLY_DATE,this.readInt32());
	}

	/**
	 * A UUID travels as its string form.
	 */
	public UUID readUUID() throws IOException
	{
		String value=this.readString();
		// UUID.fromString throws IllegalArgumentException on text that is not a UUID, and that
		// exception is not caught here.
		return value==null?null:UUID.fromString(value);
	}

	/**
	 * Mirror of DataWriterLevel.putValue. Non-null codes give boxed values; code 0 reads the null
	 * flag and gives null.
	 */
	public Object readValue(int typeCode_) throws IOException
	{
		switch (typeCode_) {
			case CommonTypeCodes.CT_Null:
				// Code 0 still consumes a flag, and that flag must be the null flag, so the stream
				// stays aligned with the writer.
				int flag=this.readFlag();
				if (flag!=FLAG_NULL)
					throw newInvalidFlag(flag,"null");
				return null;
			case CommonTypeCodes.CT_SByte:
				return Byte.valueOf(this.readSByte());
			case CommonTypeCodes.CT_NSByte:
				return this.readNSByte();
			case CommonTypeCodes.CT_Int:
				return DataUtils.getInt(this.readInt());
			case CommonTypeCodes.CT_NInt:
				return this.readNInt();
			case CommonTypeCodes.CT_Long:
				return DataUtils.getLong(this.readLong());
			case CommonTypeCodes.CT_NLong:
				return this.readNLong();
			case CommonTypeCodes.CT_Double:
				return DataUtils.getDouble(this.readDouble());
			case CommonTypeCodes.CT_NDouble:
				return this.readNDouble();
			case CommonTypeCodes.CT_Bool:
				return DataUtils.getBool(this.readBool());
			case CommonTypeCodes.CT_NBool:
				return this.readNBool();
			case CommonTypeCodes.CT_String:
				return this.readString();
			case CommonTypeCodes.CT_DateTime:
				return this.readDateTime();
			case CommonTypeCodes.CT_Date:
				return this.readDate();
			case CommonTypeCodes.CT_Time:
				return this.readTime();
			case CommonTypeCodes.CT_UUID:
				return this.readUUID();
			default:
				// An unknown code throws an argument error rather than an IOException, before
				// anything is read from the stream.
				throw new CxInvalidArgumentException("typeCode_", "Type is not supported TypeCode: "+typeCode_);
		}
	}

	/**
	 * 10 is 0, 11 one signed byte, 00 four bytes.
	 */
	private int readIntData(int flag_) throws IOException
	{
		if (flag_==FLAG_ZERO)
			return 0;
		if (flag_==FLAG_SHORT)
			return (byte)this.readUnsignedByte();
		return this.readInt32();
	}

	/**
	 * 10 is 0, 11 four bytes, 00 eight bytes.
	 */
	private long readLongData(int flag_) throws IOException
	{
		if (flag_==FLAG_ZERO)
			return 0L;
		if (flag_==FLAG_SHORT)
			return this.readInt32();
		byte[] data=this.readBytes(8);
		return BitConverter.toInt64(data[0],data[1],data[2],data[3],data[4],data[5],data[6],data[7]);
	}

	private double readDoubleData(int flag_) throws IOException
	{
		if (flag_==FLAG_ZERO)
			return 0.;
		byte[] data=this.readBytes(8);
		return BitConverter.toDouble(data[0],data[1],data[2],data[3],data[4],data[5],data[6],data[7]);
	}

	private byte readByteData(int flag_) throws IOException
	{
		if (flag_==FLAG_ZERO)
			return 0;
		return (byte)this.readUnsignedByte();
	}

	/**
	 * Sizes: 11 is one unsigned byte, 00 four bytes.
	 */
	private int readSize(int flag_) throws IOException
	{
		int size;
		if (flag_==FLAG_SHORT)
			size=this.readUnsignedByte();
		else
			size=this.readInt32();
		// Only the four-byte form can be negative; rejecting it here keeps a later new byte[size]
		// from failing.
		if (size<0)
			throw new IOException("Invalid data size: "+size);
		return size;
	}

	private int readInt32() throws IOException
	{
		byte[] data=this.readBytes(4);
		return BitConverter.toInt32(data[0],data[1],data[2],data[3]);
	}

	private int readFlag() throws IOException
	{
		// Example: flag byte 0x1B (binary 00011011) gives 3 (short), 2 (zero), 1 (null) and 0
		// (data) over four calls, while the shift goes 0, 2, 4, 6 and back to 0; only the first of
		// those calls reads the byte.
		if (this._currentShift==0)
			this._currentFlag=this.readUnsignedByte();
		int flag=(this._currentFlag >> this._currentShift) & 0x3;
		this._currentShift=(this._currentShift+2) % 8;
		return flag;
	}

	private int readUnsignedByte() throws IOException
	{
		// The limit is checked before reading, so a bounded level never consumes a byte beyond it.
		this.checkLength(1);
		int value=this.getStream().read();
		if (value<0)
			throw new EOFException("Unexpected end of stream");
		this._position++;
		return value;
	}

	private byte[] readBytes(int length_) throws IOException
	{
		// The check comes before the allocation, so in a bounded level an oversized length taken
		// from the data fails with CxEndOfLevelException.
		this.checkLength(length_);
		byte[] buffer=new byte[length_];
		InputStream stream=this.getStream();
		int offset=0;
		// Without ALLOW_WAIT_BUFFER_COMPLETION the loop runs once, so a stream that returns fewer
		// bytes in a single call fails with "Incomplete buffer". With the flag set, reading
		// repeats until the buffer is full or the stream ends.
		do {
			int count=stream.read(buffer,offset,length_-offset);
			if (count<0)
				throw new EOFException("Unexpected end of stream");
			offset+=count;
		} while (offset<length_ && ALLOW_WAIT_BUFFER_COMPLETION);
		if (offset<length_)
			throw new IOException("Incomplete buffer: "+offset+" of "+length_+" bytes is read");
		this._position+=length_;
		return buffer;
	}

	private void skip(int length_) throws IOException
	{
		InputStream stream=this.getStream();
		int left=length_;
		while (left>0) {
			// InputStream.skip may skip fewer bytes or none at all; in that case one byte is read
			// to tell a stall from the end of the stream.
			long skipped=stream.skip(left);
			if (skipped<=0) {
				if (stream.read()<0)
					throw new EOFException("Unexpected end of stream");
				skipped=1;
			}
			left-=(int)skipped;
		}
		// skip does not call checkLength; reset only asks it for what is left below the limit.
		this._position+=length_;
	}

	private void checkLength(int length_) throws CxEndOfLevelException
	{
		// Example with limit 10: at position 10, any request gives the no-argument exception
		// because the level is used up; at position 8, a request of 4 gives the exception carrying
		// limit 10 and end 12.
		if (this._lengthLimit>=0 && this._position+length_>this._lengthLimit) {
			if (this._position>=this._lengthLimit)
				throw new CxEndOfLevelException();
			throw new CxEndOfLevelException(this._lengthLimit,this._position+length_);
		}
	}

	private static IOException newInvalidFlag(int flag_,String typeName_)
	{
		return new IOException("Unexpected flag "+flag_+" for a value of type "+typeName_);
	}

	/**
	 * Levels read the stream their DataReader returns, and _position counts only what this level
	 * consumed.
	 */
	protected InputStream getStream()
	{
		return this._reader.getStream();
	}
}
