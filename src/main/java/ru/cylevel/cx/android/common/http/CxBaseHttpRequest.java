/*
 * Abstract base for requests that keeps the connection context and supplies defaults: both data
 * flags true, one attempt, 15000 connect and request timeouts, and connection errors logged with
 * their step, yielding null.
 */
package ru.cylevel.cx.android.common.http;

import ru.cylevel.cx.android.common.utils.CxLog;

public abstract class CxBaseHttpRequest<TResult>
	implements CxHttpRequest<TResult>
{

	private CxConnection _context;

	public CxBaseHttpRequest(CxConnection context_)
	{
		super();
		_context = context_;
	}

	@Override
	public CxConnection getContext()
	{
		return _context;
	}

	@Override
	public boolean hasResultData()
	{
		return true;
	}

	@Override
	public boolean hasParametersData()
	{
		return true;
	}

	@Override
	public TResult handleConnectionError(int step_, Throwable e_)
	{
		CxLog.w(
			e_,
			"Error while HTTP request. Request step: " + Integer.toString(step_));

		return null;
	}

	@Override
	public int getConnectTimeout()
	{
		return 15000;
	}

	@Override
	public int getRequestTimeout()
	{
		return 15000;
	}

	@Override
	public int getAttemptsCount()
	{
		return 1;
	}

	@Override
	public int getMaxAttemptsDuration()
	{
		// Sums the two timeouts, so the defaults give 30000; overriding either timeout changes
		// this limit too.
		return getConnectTimeout() + getRequestTimeout();
	}

}
