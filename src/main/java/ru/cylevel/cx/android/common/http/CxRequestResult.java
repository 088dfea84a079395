/*
 * Holds one request outcome, without setters: an RR_ result code, the content, the HTTP response
 * code and any throwable, all fixed at construction.
 */
package ru.cylevel.cx.android.common.http;

public class CxRequestResult<TContent>
{

	public static final int RR_UNDEFINED = 0;
	public static final int RR_OK = 1;
	public static final int RR_INVALID_RESULT = 2;
	public static final int RR_TIMEOUT = 3;
	public static final int RR_CONNECTION_ERROR = 4;
	public static final int RR_INTERNAL_ERROR = 5;
	public static final int RR_INVALID_URL = 6;

	private int _result;

	private TContent _content;

	private int _responseCode;

	private Throwable _throwable;

	public CxRequestResult(
			int result_,
			TContent content_,
			int responseCode_,
			Throwable throwable_)
	{
		super();

		_result = result_;
		_content = content_;
		_responseCode = responseCode_;
		_throwable = throwable_;
	}

	public TContent getContent()
	{
		return _content;
	}

	/**
	 * Any other code, including RR_UNDEFINED, counts as not OK; content and throwable are not
	 * checked here.
	 */
	public boolean isOk()
	{
		return (_result == RR_OK);
	}

	public int getResult()
	{
		return _result;
	}

	public int getResponseCode()
	{
		return _responseCode;
	}

	public Throwable getException()
	{
		return _throwable;
	}

}
