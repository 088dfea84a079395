/*
 * Typed layer over SimpleRemoteCall. Final overrides send result reading to readTypedResult and
 * success to onSuccessTyped, so subclasses work only with their own RequestResult subtype.
 */
package ru.cylevel.cx.android.common.service;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;

public abstract class TypedRemoteCall <TResult extends RequestResult> extends SimpleRemoteCall
{
	public TypedRemoteCall(final String methodName_, final BinarySerializable parameters_)
	{
		super(methodName_, parameters_);
	}

	public TypedRemoteCall(final String methodName_, final UUID id_, final BinarySerializable parameters_)
	{
		super(methodName_, id_, parameters_);
	}
	
	@Override
	public final RequestResult readResult(DataReaderLevel level_) throws IOException
	{
		return readTypedResult(level_);
	}

	public abstract TResult readTypedResult(final DataReaderLevel level_) throws IOException;
	
	/**
	 * The unchecked cast holds because readResult only ever returns what readTypedResult produced.
	 */
	@Override
	protected final void onSuccess(RequestResult result_, boolean doneOnline_)
	{
		onSuccessTyped((TResult)result_, doneOnline_);
	}
	
	protected abstract void onSuccessTyped(TResult result_, boolean doneOnline_);
}
