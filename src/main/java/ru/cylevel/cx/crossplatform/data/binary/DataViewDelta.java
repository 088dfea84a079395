/*
 * Writes and reads one view delta: a view identifier, a cookie and a row count followed by rows.
 * Writing sends the rows directly. Reading is split in two: read() takes only the header, and
 * readRows() must follow on the same reader so that the DataProxy registered in the owner under
 * viewID reads the row data itself.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.utils.CxArrays;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public final class DataViewDelta implements BinarySerializable
{
	public String viewID;
	
	public int cookie;
	/**
	 * Количество строк в дельте. 0 означает, что строк нет
	 * (rows==null).
	 */
	public int count;
	
	public DeltaRow[] rows;
	
	/**
	 * Repository that readRows() searches for the target proxy and then notifies. Only the
	 * one-argument constructor sets it, so readRows() with a positive count needs an object built
	 * that way.
	 */
	protected DataProxyRepository _owner;
	
	public DataViewDelta() 
	{
	}
	
	public DataViewDelta(DataProxyRepository owner_) 
	{
		_owner=owner_;
	}
	
	/**
	 * Запись стандартных полей.
	 * Возвращает true, если были записаны строки.
	 */
	
	public boolean write(DataWriterLevel level_) throws IOException
	{
		level_.putString(viewID);
		
		level_.putInt(this.cookie);

		boolean wroteToPacket;
		// Present rows are written as their count and then each row. A null array is written as
		// the null flag, which read() turns into count 0.
		if (this.rows!=null) {
			level_.putInt(rows.length);
			for (int i=0;i<rows.length;i++)
				rows[i].write(level_);
			wroteToPacket=true;
		} else {
			level_.putFlagNull();
			wroteToPacket=false;
		}
		return wroteToPacket;
	}
	
	public void read(DataReaderLevel level_) throws IOException
	{
		this.viewID=level_.readString();
		
		this.cookie=level_.readInt();

		Integer nCount=level_.readNInt();
		
		this.count=nCount==null?0:nCount.intValue();
	}

	/**
	 * Читаем строки. Ищем в созданных ранее DataProxy по тексту в поле ViewDelta.viewID
	 * Вызываем метод обработки измений на них. 
	 * 
	 * @param level_
	 * @throws CxInvalidArgumentException
	 * @throws IOException
	 */
	public void readRows(DataReaderLevel level_) throws CxInvalidArgumentException, IOException
	{
		if (this.count>0) {
			InternalLog.debug("DataViewDelta.readRows: ",String.valueOf(count)," rows where read for DataProxy: ",viewID);

			// The rows are read by the proxy and are not stored in rows. When no proxy is
			// registered, only a log entry is made here, and dataProxyChanged is still called with
			// the null proxy.
			DataProxy proxy=this._owner.tryGet(this.viewID);
			
			InternalLog.debug("DataViewDelta.readRows: Start processing ",
				String.valueOf(count)," rows. DataProxy: ",proxy);
			
			if (proxy!=null) 
			    proxy.readDelta(level_,count);
			else
				InternalLog.log("Unable to receive delta for DataProxy ",this.viewID,
						". DataProxy is not registered. Attempting to skip this updates");

			this._owner.dataProxyChanged(proxy,true);
		} 
		else {
			this.rows=null;
		}
	}
	
	public String toString() 
	{
		return new StringBuffer()
			.append( "DataViewDelta{" )
			.append( "viewID=" ).append( this.viewID )
			.append( ", cookie=" ).append( this.cookie )
			.append( ", count=" ).append( this.count )
			.append( ", rows=" ).append( CxArrays.toString( this.rows ) )
			.append( '}' )
			.toString();
	}
}
