/*
 * Adapts the stream-based request contract to binary data: subclasses write parameters to a
 * DataWriterLevel and parse the response from a DataReaderLevel. The DataWriter and DataReader are
 * created on first use and kept in fields, so every later call on the same instance reuses them
 * after pointing them at the new stream.
 */
package ru.cylevel.cx.android.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.exception.CxException;

public abstract class CxBinaryHttpRequest<TResult>
	extends CxBaseHttpRequest<TResult>
{

	private DataReader _reader = null;
	private DataWriter _writer = null;

	public CxBinaryHttpRequest(CxConnection context_)
	{
		super(context_);
	}

	@Override
	public String getUserAgent()
	{
		return "CxBinC";
	}

	@Override
	public void writeParamsData(OutputStream outputStream_)
	{
		DataWriter writer = _writer;

		if (writer == null)
		{
			writer = new DataWriter();
			_writer = writer;
		}

		writer.setStream(outputStream_);

		DataWriterLevel level = writer.get();

		try
		{
			writeParamsData(level);

			// Reset only after a successful write; on failure safeReset runs instead and the
			// IOException is rethrown as the unchecked CxException.
			writer.reset();
		}
		catch (IOException ioException)
		{
			writer.safeReset();

			throw new CxException(
				ioException,
				"Error while reading response data");
		}
	}

	@Override
	public TResult handleSuccess(InputStream inputStream_, int contentLength_)
	{
		TResult res;

		// When the request declares no result data, the stream is never wrapped and subclasses
		// receive null as the reader level.
		if (hasResultData())
		{
			DataReader reader = _reader;

			if (reader == null)
			{
				reader = new DataReader();
				_reader = reader;
			}

			reader.setStream(inputStream_);

			DataReaderLevel level = reader.get();

			try
			{
				res = handleResponseSuccess(level);
			}
			catch (Exception exception)
			{

				// Any exception from the subclass, not only IOException, is wrapped here.
				throw new CxException(
					exception,
					"Error while reading response data");
			}
			finally
			{
				// Runs whether parsing returned or threw, so the reused reader is reset before the
				// next call.
				reader.reset();
			}
		}
		else
		{
			try
			{
				res = handleResponseSuccess(null);
			}
			catch (Exception exception)
			{
				throw new CxException(
					exception,
					"Internal error while handling response");
			}
		}

		return res;
	}

	protected abstract void writeParamsData(DataWriterLevel writerLevel_)
		throws IOException;

	protected abstract TResult handleResponseSuccess(
			DataReaderLevel readerLevel_)
		throws IOException;

}
