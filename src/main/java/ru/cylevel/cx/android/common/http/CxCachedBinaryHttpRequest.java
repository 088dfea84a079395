/*
 * Returns the raw response body as a byte array instead of parsed binary data. Its handleSuccess
 * reads the stream itself, so handleResponseSuccess is not reached through it and just returns
 * null. Error responses and both timeouts are logged with the URL and give null.
 */
package ru.cylevel.cx.android.common.http;

import java.io.IOException;
import java.io.InputStream;

import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.utils.IOUtils;
import ru.cylevel.cx.exception.CxException;

public abstract class CxCachedBinaryHttpRequest
	extends CxBinaryHttpRequest<byte[]>
{

	public CxCachedBinaryHttpRequest(CxConnection context_)
	{
		super(context_);
	}

	@Override
	public byte[] handleErrorResponse(int responseCode_)
	{
		CxLog.w(
			"Error while request to the server. Response code: {0} URL: {1}",
			Integer.valueOf(responseCode_),
			getUrl());

		return null;
	}

	@Override
	public byte[] handleConnectionTimeout(Throwable e_)
	{
		CxLog.w(
			"Error while request to the server. Connection timeout occurred. URL: {0}",
			getUrl());

		return null;
	}

	@Override
	public byte[] handleReadTimeout(Throwable e_)
	{
		CxLog.w(
			"Error while request to the server. Read timeout occurred. URL: {0}",
			getUrl());

		return null;
	}

	@Override
	public byte[] handleSuccess(InputStream inputStream_, int contentLength_)
	{
		try
		{
			byte[] res;

			// A non-positive length reads the stream to its end; a positive one fills a buffer of
			// exactly that size.
			if (contentLength_ <= 0)
			{
				res = IOUtils.toByteArray(inputStream_);
			}
			else
			{
				res = new byte[contentLength_];

				// read until the buffer is full or the stream ends
				int offset = 0;
				// If the stream ends before the declared length, the body is incomplete and
				// reading fails.
				while (offset < res.length)
				{
					// read may return fewer bytes than asked, so offset advances by each count;
					// with 1000 declared, reads of 600 then 400 fill the buffer and any bytes past
					// 1000 stay unread.
					int count = inputStream_.read(res, offset, res.length - offset);
					if (count < 0)
					{
						throw new IOException(
							"Stream ended after " + offset + " of " + res.length + " bytes");
					}
					offset += count;
				}
			}

			return res;
		}
		catch (IOException e)
		{
			// Both the short-stream IOException and read failures surface as the unchecked
			// CxException.
			throw new CxException(e, "Error while reading data from input stream");
		}
	}

	@Override
	protected byte[] handleResponseSuccess(DataReaderLevel readerLevel_)
		throws IOException
	{
		return null;
	}
}
