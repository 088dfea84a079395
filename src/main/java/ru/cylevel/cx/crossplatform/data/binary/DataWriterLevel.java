/*
 * Encodes values compactly: each value gets a 2-bit flag (null 01, zero 10, short 11, data 00),
 * four flags are packed into one byte with the first flag in the low bits, and the payloads of
 * those values follow in order. The flag byte must come before its payloads, so payloads of the
 * first three values in a group are held in _arrays or _values. When the fourth flag completes the
 * byte, the flag byte and the cached payloads are written, and the fourth payload goes straight to
 * the stream. DataWriter supplies the stream, and release() closes a partial group and returns the
 * level.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.utils.BitConverter;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

public class DataWriterLevel
{
	private DataWriter _writer;
	
	private OutputStream _stream;
	/**
	 * Flag bits gathered for the current group. _currentShift is the bit position of the next flag
	 * (0, 2, 4 or 6), and 0 after a flag means the group byte has just been written.
	 */
	private int _currentFlag=0;
	private int _currentShift=0;
	
	/**
	 * Pending payloads of the current group, indexed by _valueIndex. A non-null array slot is
	 * written whole; a null slot means the low byte of _values at that index is written instead.
	 * putDateTime caches two entries for one flag, so slots can outnumber pending flags.
	 */
	private byte[][] _arrays={ null, null, null, null, null, null };
	
	private int[] _values=new int[6]; // кэш короткого целого
	private int _valueIndex=0;

	protected DataWriterLevel(DataWriter owner_) 
	{
		this._writer=owner_;
	}
	
	public DataWriter getWriter()
	{
		return this._writer;
	}
	
	public boolean putFlagNull() throws IOException
	{
		return putFlag( 0x1 ); // 01
	}
	
	public boolean putFlagZero() throws IOException
	{
		return putFlag( 0x2 ); // 10
	}

	public boolean putFlagShort() throws IOException
	{
		return putFlag( 0x3 ); // 11
	}
	
	public boolean putFlagData() throws IOException
	{
		return putFlag( 0x0 ); // 00
	}

	
	public void putSerializable( BinarySerializable object_ ) throws IOException
	{
		if (object_==null)
			this.putFlagNull();
		else
			object_.write(this);
	}

	/**
	 * Заносим массив байт с флагом данных.
	 * Возвращает true, если массив записан сразу в поток.
	 * @param value_
	 * @throws IOException
	 */
	protected boolean putData( byte[] value_ ) throws IOException
	{
		boolean toStream=this.putFlag(0x0); // 00
		this.putData(value_, toStream);
		return toStream;
	}

	/**
	 * Заносим массив без флага: сразу в поток, если набор флагов
	 * завершён, иначе в кэш массивов.
	 * @param value_
	 * @throws IOException
	 */
	protected void putDataWithoutFlag(byte[] value_) throws IOException
	{
		// Meant to follow a flag call. If that flag closed the group, the payload goes right after
		// the flushed group; otherwise it joins the cache.
		if ( this.hasCompleteBuffer() )
			this.getStream().write(value_);
		else
			this._arrays[this._valueIndex++]=value_;
	}

	/**
	 * Заносим данные в кэш массивов если еще не набран баффер с флагами
	 * @param value_
	 * @param toStream_
	 * @throws IOException
	 */
	private void putData( byte[] value_, boolean toStream_ ) throws IOException
	{
		if (toStream_)
			this.getStream().write(value_);
		else
			this._arrays[this._valueIndex++]=value_;
	}

	/**
	 * Adds a flag at the current shift. The fourth flag wraps the shift to 0, writes the flag byte
	 * and then the cached payloads, and returns true so the caller writes its own payload after
	 * them. Example: putInt(5), putInt(0), putString(null), putInt(300) give flags 11, 10, 01, 00,
	 * that is byte 0x1B, then the cached byte 5, then the bytes of 300.
	 */
	private boolean putFlag( int flag_ ) throws IOException
	{
		this._currentFlag |= flag_ << this._currentShift;
		
		this._currentShift=(this._currentShift+2) % 8;
		boolean result;
		if (this.hasCompleteBuffer()) {
			this.writeCurrentFlag();
			this.flushBuffer();
			result=true;
		} 
		else {
			result=false;
		}
		return result;
	}
	
	public void putWithSize( byte[] data_ ) throws IOException
	{
		// Null gives the null flag and an empty array gives the zero flag, neither with a payload.
		// Otherwise the length is written as an unsigned count, and the bytes follow it in the
		// stream or in the cache, depending on whether the length's flag closed the group.
		if ( data_==null )
			putFlagNull();
		else if ( data_.length==0 )
			putFlagZero();
		else if (this.putUIntInternal( data_.length ))
			getStream().write( data_ );
		else
			this._arrays[this._valueIndex++]=data_;
	}

	public void putBool( boolean value_ ) throws IOException
	{
		// Booleans carry no payload: true is the data flag 00 alone and false is the zero flag 10.
		if ( value_ )
			this.putFlag( 0x0 ); // 00
 		else 
 			putFlagZero(); // 0
	}

	public void putNBool( Boolean value_ ) throws IOException
	{
		if ( value_==null )
			putFlagNull();
		else 
		if ( value_.booleanValue() )
			this.putFlag( 0x0 ); // 00
 		else 
 			putFlagZero(); // 0
	}
	
	public void putBoolAsInt( boolean value_ ) throws IOException
	{
		this.putInt( value_?1:0 );
	}
	
	public void putByte( int byte_ ) throws IOException
	{
		// A non-zero byte takes the data flag and one byte; the cached copy is masked to 0..255.
		if ( byte_==0 )
			putFlagZero();
		else if ( this.putFlag( 0x0 ) ) // 00
	        this.getStream().write( (byte)byte_ );
		else
			this._values[this._valueIndex++]=byte_ & 0xFF; // Без знака
	}
	
	public void putSByte( byte byte_ ) throws IOException
	{
		if ( byte_==0 )
			putFlagZero();
		else if ( this.putFlag( 0x0 ) ) // 00
	        this.getStream().write( byte_ );
		else
			this._values[this._valueIndex++]=byte_ & 0xFF;
	}
	
	public void putInt( int value_ ) throws IOException
	{
		this.putIntInternal(value_);
	}

	/**
	 * Функоция возвращает статус того, был ли записан пакет в поток.
	 * 
	 * @param value_
	 * @return Был ли записан пакет данных в поток.
	 * @throws IOException
	 */
	
	private boolean putIntInternal( int value_ ) throws IOException
	{
        // Returns true when the payload went to the stream (or, for zero, when its flag closed the
        // group) and false when it was cached. Zero takes only flag 10, -128..127 takes flag 11
        // and one byte, and anything else takes flag 00 and the BitConverter bytes of the int.
        boolean result=true;
		if ( value_==0 )
			result=putFlagZero();
		else if (this.isShortSignedNumber( value_ )) {
			if (this.putFlag(0x3) ) { // 11
		        this.getStream().write( (byte)value_ );
			}
			else {
				this._values[this._valueIndex++]=value_;
				result=false;
			}
		}
		else {
			if (this.putFlag( 0x0 ) ) // 00
		        this.getStream().write( BitConverter.getBytes( value_ ) );
			else {
				this._arrays[this._valueIndex++]=BitConverter.getBytes( value_ );
				result=false;
			}
		}
		return result;
	}

	private boolean putUIntInternal( int value_ ) throws IOException
	{
        boolean result=true;
		if ( value_==0 )
			result=putFlagZero();
		else if (value_<=0xFF) {
			if (this.putFlag(0x3) ) { // 11
		        this.getStream().write( (byte)value_ );
			}
			else {
				this._values[this._valueIndex++]=value_;
				result=false;
			}
		}
		else {
			if (this.putFlag( 0x0 ) ) // 00
		        this.getStream().write( BitConverter.getBytes( value_ ) );
			else {
				this._arrays[this._valueIndex++]=BitConverter.getBytes( value_ );
				result=false;
			}
		}
		return result;
	}
	
	public void putLong( long value_ ) throws IOException
	{
		if ( value_==0 )
			putFlagZero();
		else if (Math.abs(value_)<=Integer.MAX_VALUE) {
			if (this.putFlag(0x3)) // 11
			    getStream().write( BitConverter.getBytes( (int)value_ ) );
			else
				this._arrays[this._valueIndex++]=BitConverter.getBytes( (int)value_ );
		}
		else {
			if (this.putFlag( 0x0 ) ) // 00
		        this.getStream().write( BitConverter.getBytes( value_ ) );
			else
				this._arrays[this._valueIndex++]=BitConverter.getBytes( value_ );
		}
	}
	
	public void putDouble( double value_ ) throws IOException
	{
		if ( value_==0. )
			putFlagZero();
		else if (this.putFlag( 0x0 )) // 00
		    this.getStream().write( BitConverter.getBytes( value_ ) );
		else
			this._arrays[this._valueIndex++]=BitConverter.getBytes( value_ );
	}
	
	private boolean isShortSignedNumber( int value_ )
	{
		return value_<=127 && value_>=-128;
	}
	
	public void putNByte( Integer byte_ ) throws IOException
	{
		if ( byte_==null )
			putFlagNull();
		else
			putByte( byte_.intValue() );
	}
	
	public void putNSByte( Byte byte_ ) throws IOException
	{
		if ( byte_==null )
			putFlagNull();
		else
			putSByte( byte_.byteValue() );
	}
	
	public void putNInt( Integer value_ ) throws IOException
	{
		if ( value_==null )
			putFlagNull();
		else
			putInt( value_.intValue() );
	}
	
	public void putNLong( Long value_ ) throws IOException
	{
		if ( value_==null )
			putFlagNull();
		else
			putLong( value_.longValue() );
	}
	
	public void putNDouble( Double value_ ) throws IOException
	{
		if ( value_==null )
			putFlagNull();
		else
			putDouble( value_.doubleValue() );
	}
	
	public void putString( String value_ ) throws IOException
	{
		// An empty string is the zero flag through putInt(0). Otherwise the length of the
		// DataUtils bytes is written and the bytes follow it, kept next to the length by the same
		// stream-or-cache choice as putWithSize.
		if ( value_==null )
			putFlagNull();
		else if ( value_.length()==0 )
			this.putInt(0);
		else {
			byte[] buffer=DataUtils.getBytes( value_ );
			int length=buffer.length;
			if (this.putUIntInternal( length ))
				getStream().write( buffer );
			else
				this._arrays[this._valueIndex++]=buffer;
		}
	}
	
	/**
	 * Stores the buffered bytes of a nested level as one sized block; DataWriter calls this on the
	 * parent level.
	 */
	void writeInnerLevel(byte[] data_) throws IOException
	{
		this.putWithSize(data_);
	}

	public void putDateTime( Date dateTime_ ) throws IOException
	{
		if ( dateTime_==null )
			putFlagNull();
		else {
			Calendar cal=Calendar.getInstance();
			cal.setTime( dateTime_ );
			// The inner putData runs first: it writes the data flag and the time bytes, and its
			// result puts the date bytes right after them. A date-time is therefore one flag
			// followed by the time bytes and then the date bytes.
			this.putData(BitConverter.getBytes(DataUtils.getDateAsInt(cal)), 
					this.putData(BitConverter.getBytes(DataUtils.getTimeAsInt(cal))));
		}
	}
	
	public void putDate( Date date_ ) throws IOException
	{
		if ( date_==null )
			putFlagNull();
		else {
			Calendar cal=Calendar.getInstance();
			cal.setTime(date_);
			this.putData(BitConverter.getBytes(DataUtils.getDateAsInt(cal)));
		}
	}
	
	public void putTime( Date time_ ) throws IOException
	{
		if ( time_==null )
			putFlagNull();
		else {
			Calendar cal=Calendar.getInstance();
			cal.setTime(time_);
			this.putData(BitConverter.getBytes(DataUtils.getTimeAsInt(cal)));
		}
	}
	
	public void putUUID( UUID id_ ) throws IOException
	{
		if ( id_==null )
			putFlagNull();
		else
			putString( id_.toString() );
	}

	public void release() throws IOException
	{
		try {
			// A partial group is closed by writing its flag byte, with the unused higher pairs
			// left as zero bits, and then the cached payloads. The finally block hands the level
			// back to the writer even when writing fails.
			if (!this.hasCompleteBuffer())
				this.writeCurrentFlag();
			this.flushBuffer();
		} finally {
			this.getWriter().releaseLevel(this);
		}
	}
	
	protected void reset()
	{
		this._currentFlag=0;
		this._currentShift=0;
		this._valueIndex=0;
		this._arrays[0]=null;
		this._arrays[1]=null;
		this._arrays[2]=null;
		this._arrays[3]=null;
		this._arrays[4]=null;
		this._arrays[5]=null;
	}

	/**
	 * Dispatches on a CommonTypeCodes value. Plain numeric and bool codes reject null through
	 * checkNull, while the other codes write the null flag for null. A value of the wrong class is
	 * reported as CxInvalidArgumentException.
	 */
	public void putValue(Object value_,int typeCode_) throws IOException
	{
		try {
			switch (typeCode_) {
				case CommonTypeCodes.CT_Null:
					this.putFlagNull();
					break;
				case CommonTypeCodes.CT_SByte:
					this.putSByte(this.getByteValue(value_,typeCode_));
					break;
				case CommonTypeCodes.CT_NSByte:
					this.putNSByte((Byte)value_);
					break;
				case CommonTypeCodes.CT_Int:
					this.putInt(this.getIntValue(value_,typeCode_));
					break;
				case CommonTypeCodes.CT_NInt:
					this.putNInt((Integer)value_);
					break;
				case CommonTypeCodes.CT_Long:
					this.putLong(this.getLongValue(value_,typeCode_));
					break;
				case CommonTypeCodes.CT_NLong:
					this.putNLong((Long)value_);
					break;
				case CommonTypeCodes.CT_Double:
					this.putDouble(this.getDoubleValue(value_,typeCode_));
					break;
				case CommonTypeCodes.CT_NDouble:
					this.putNDouble((Double)value_);
					break;
				case CommonTypeCodes.CT_Bool:
					this.checkNull(value_,typeCode_);
					this.putBool(((Boolean)value_).booleanValue());
					break;
				case CommonTypeCodes.CT_NBool:
					this.putNBool((Boolean)value_);
					break;
				case CommonTypeCodes.CT_String:
					this.putString((String)value_);
					break;
				case CommonTypeCodes.CT_DateTime:
					this.putDateTime((Date)value_);
					break;
				case CommonTypeCodes.CT_Date:
					this.putDate((Date)value_);
					break;
				case CommonTypeCodes.CT_Time:
					this.putTime((Date)value_);
					break;
				case CommonTypeCodes.CT_UUID:
					this.putUUID((UUID)value_);
					break;
				default:
					throw new CxInvalidArgumentException("typeCode_", "Type is not supported TypeCode: "+typeCode_);
			}
		} catch (ClassCastException e) {
			throw new CxInvalidArgumentException("value_", "Unable to cast value "+value_+" to the destination type. TypeCode: "+typeCode_);
		}
	}
	
	private Byte getByteValue(Object value_,int typeCode_) throws CxInvalidArgumentException
	{
		this.checkNull(value_,typeCode_);
		return (Byte)value_;
	}
	
	private Integer getIntValue(Object value_,int typeCode_) throws CxInvalidArgumentException
	{
		this.checkNull(value_,typeCode_);
		return (Integer)value_;
	}
	
	private Long getLongValue(Object value_,int typeCode_) throws CxInvalidArgumentException
	{
		this.checkNull(value_,typeCode_);
		return (Long)value_;
	}
	
	private Double getDoubleValue(Object value_,int typeCode_) throws CxInvalidArgumentException
	{
		this.checkNull(value_,typeCode_);
		return (Double)value_;
	}
	
	private void checkNull(Object value_,int typeCode_) throws CxInvalidArgumentException
	{
		if (value_==null)
			throw new CxInvalidArgumentException("value_", "Null values not allowed. TypeCode: "+typeCode_);
	}

	private void writeCurrentFlag() throws IOException
	{
		this.getStream().write( this._currentFlag );
		this._currentFlag=0;
	}

	protected boolean hasCompleteBuffer()
	{
		return this._currentShift==0;
	}
	
	/**
	 * True when only one flag slot is left, so the next flag completes the group.
	 */
	boolean isLastItemInPacket()
	{
		return this._currentShift==6;
	}
	
	private void flushBuffer() throws IOException
	{
		try {
	        // Writes entries in insertion order. reset() in the finally block clears the group
	        // even if a write fails.
	        for (int i=0;i<this._valueIndex;i++) {
	            byte[] array=this._arrays[i];
	            if (array!=null)
	            	getStream().write(array);
	            else
	            	getStream().write((byte)_values[i]);
	        }
		} finally {
			this.reset();
		}
	}
	
	protected OutputStream getStream()
	{
		return _stream;
	}
	
	protected void setStream(OutputStream value_)
	{
		this._stream=value_;
	}
}
