/*
 * Holds separate binary writer and reader pairs for a GetData channel and a callback channel, so
 * the two kinds of request do not share serialization state. Each put method binds its channel's
 * writer to the given stream, writes through a level and then resets the writer. On IOException it
 * calls safeReset instead and rethrows the error wrapped in CxException. CallbackHandler runs
 * callback repeatedly on whatever thread it is given.
 */
package ru.cylevel.cx.android.common.service;

import java.io.IOException;
import java.io.OutputStream;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.exception.CxException;

public class ServerConnection
{
	public static final String		GET_DATA_PATH		= "GetData";
	public static final String		REQUEST_CB_PATH		= "RequestCB";

	public static final int			GET_DATA_TIMEOUT	= 5 * 1000;
	public static final int			CONNECT_TIME_OUT	= 5000;
	public static final int			CALLBACK_TIMEOUT	= 35000;

	public static final int			CALLBACKS_ITERVAL	= 2000;

	protected DataWriter			_getDataWriter		= new DataWriter();
	protected DataReader			_getDataReader		= new DataReader();

	protected DataWriter			_callbackWriter		= new DataWriter();
	protected DataReader			_callbackReader		= new DataReader();

	private boolean					_isActive;

	public ServerConnection(String server1_, String server2_, String login_, String password_)
	{
	}

	public boolean isActive()
	{
		return _isActive;
	}

	/**
	 * The GetData parameters consist only of the proxy's ID string.
	 */
	protected void putGetDataParams(DataProxy proxy_, OutputStream stream_)
	{
		DataWriter w = _getDataWriter;
		w.setStream(stream_);
		DataWriterLevel l = w.get();
		try
		{
			l.putString(proxy_.getID());
			w.reset();
		} catch (IOException x)
		{
			w.safeReset();
			throw new CxException(x, "Connection error while sending GetData parameters");
		}
	}

	protected synchronized void doGetData(DataProxy proxy_)
	{
		
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public synchronized void callback()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * The callback request body is whatever the data object writes to the level; the writer
	 * handling matches putGetDataParams but uses the callback writer.
	 */
	protected void putCallbackRequestData(OutputStream stream_, CallbackRequestData data_)
	{
		DataWriter w = _callbackWriter;
		w.setStream(stream_);
		DataWriterLevel l = w.get();
		try
		{
			data_.write(l);
			w.reset();
		} catch (IOException x)
		{
			w.safeReset();
			throw new CxException(x, "Connection error while sending CallbackRequest parameters");
		}
	}

	class CallbackHandler
			implements
			Runnable
	{
		// polls callbacks until the first failure
		@Override
		public void run()
		{
			boolean runFlag = true;
			while (runFlag)
			{
				try
				{
					callback();
				} catch (Exception x)
				{
					// Catching Exception also covers runtime exceptions, so any failure thrown by
					// callback ends the loop, and the exception itself is dropped.
					runFlag = false;
				}
			}
		}
	}
}
