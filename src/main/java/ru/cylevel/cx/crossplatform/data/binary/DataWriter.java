/*
 * Hands out a stack of reusable DataWriterLevel objects over one output stream. The outermost
 * level writes straight to the stream given to setStream(), which must be set before get(). Each
 * deeper level buffers into its own ByteArrayOutputStream, and releasing it copies those bytes
 * into the level below as one sized block. Levels must be released in the reverse order of get(),
 * because releasing only decrements the depth counter.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class DataWriter 
{
	private OutputStream _stream;
	
	private Vector _writers=new Vector();
	
	/**
	 * _nextLevel is the current depth and _maxLevel the highest index created in _writers. For
	 * example, two get() calls give depth 2 and max 1; after one release, the next get() reuses
	 * the object at index 1 with a fresh buffer.
	 */
	private int _nextLevel=0;
	private int _maxLevel=-1;
	private boolean _hasBufferedStream=false;
	
	
	public DataWriter() {
	}
	
	public DataWriterLevel get()
	{
		if (_stream==null)
			throw new CxInvalidOperationException("Unable to get ParamsLevelWriter, OutputStream is not defined");
		
		boolean setTemporaryStream=this._nextLevel>0;
		DataWriterLevel result;
		if (this._nextLevel>this._maxLevel) {
			result=new DataWriterLevel(this);
			this._writers.addElement(result);
			this._maxLevel++;
			this._nextLevel++;
		} 
		else {
			result=(DataWriterLevel)this._writers.elementAt(this._nextLevel++);
		}
		
		if (setTemporaryStream)
			result.setStream( new ByteArrayOutputStream() );
		else
			result.setStream(this._stream);
		
		return result;
	}
	
	/**
	 * Вызывается из {@link DataWriterLevel#release()} для предоставления возможности уровню
	 * скопировать свои буфферы в вышележащий уровень.
	 * 
	 * @param item_
	 * @throws IOException
	 */
	
	protected void releaseLevel(DataWriterLevel item_) throws IOException
	{
		this._nextLevel--;
		
		OutputStream levelStream=item_.getStream();
		
		// Only a nested level has a stream other than the writer's own. The outermost level wrote
		// directly, so nothing is copied and getActiveLevel() is never reached at depth 0.
		if ( levelStream!=this._stream ) {
			ByteArrayOutputStream byteStream=(ByteArrayOutputStream)levelStream;
			
			DataWriterLevel activeLevel=this.getActiveLevel();
			byte[] data=byteStream.toByteArray();
			
			if (activeLevel!=null)
				activeLevel.writeInnerLevel(data);
			else
				throw new CxInvalidOperationException("Unable to get a parent level to save object data from temporary OutputStream");
		}
		
		item_.setStream(null);
	}
	
	private DataWriterLevel getActiveLevel() 
	{
		return (DataWriterLevel)this._writers.elementAt(this._nextLevel-1);
	}
	
	public void reset() throws IOException
	{
		// Releases the open levels from the deepest up. Each one flushes its pending flags and
		// values, and the bytes of each nested level reach the outer stream.
		if (this._nextLevel>0) {
			while (this._nextLevel>0) {
				DataWriterLevel level=getActiveLevel();
				if (level!=null)
					level.release();
				else
					break;
			}
		}
		
		if (this._hasBufferedStream) {
			if (this._stream!=null)
				this._stream.close();
			this._hasBufferedStream=false;
		}
		this._stream=null;
	}
	
	public void safeReset() 
	{
		// Unlike reset(), pending data is dropped: each level is popped and cleared without
		// writing, and close failures are only logged.
		if (this._nextLevel>0) {
			while (this._nextLevel>0) {
				DataWriterLevel level=getActiveLevel();
				if (level!=null) {
					this._nextLevel--;
					level.reset();
				}
				else
					break;
			}
		}
		this._nextLevel=0;
		if (this._hasBufferedStream) {
			if (this._stream!=null)
				try {
					this._stream.close();
				} catch (IOException e) {
					InternalLog.debug(e,"Error while closing DataWriter's BufferedOutputStream");
				}
			this._hasBufferedStream=false;
		}
		this._stream=null;
	}

	public void setStream(OutputStream stream_)
	{
		this._hasBufferedStream=false;
		this._stream=stream_;
	}
	
	protected void resetStream()
	{
		this._stream=null;
	}
	
	protected OutputStream getStream()
	{
		return this._stream;
	}
}
