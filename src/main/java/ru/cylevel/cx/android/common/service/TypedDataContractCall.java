/*
 * Typed layer over DataContractRemoteCall for calls that carry a DataContractBinary contract and
 * an offline-contract flag. Subclasses read their own result type in readTypedResult and receive
 * it in onSuccessTyped. The final overrides route the base class's untyped hooks to these two
 * methods, so subclasses cannot bypass them.
 */
package ru.cylevel.cx.android.common.service;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataContractBinary;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.DataContractRemoteCall;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public abstract class TypedDataContractCall <TResult extends RequestResult> extends DataContractRemoteCall
{
	public TypedDataContractCall(
			final String methodName_, 
			final BinarySerializable parameters_, 
			final DataContractBinary contract_,
			final boolean allowOfflineContract_)
	{
		// Gives the call a fresh random id when the caller does not supply one.
		this(methodName_, UUID.randomUUID(), parameters_, contract_, allowOfflineContract_);
	}

	public TypedDataContractCall(
		final String methodName_, 
		final UUID id_, 
		final BinarySerializable parameters_, 
		final DataContractBinary contract_,
		final boolean allowOfflineContract_)
	{
		super(methodName_, id_, parameters_, contract_, allowOfflineContract_);
	}
	
	@Override
	public final RequestResult readResult(DataReaderLevel level_) throws IOException
	{
		return readTypedResult(level_);
	}

	public abstract TResult readTypedResult(final DataReaderLevel level_) throws IOException;
	
	/**
	 * The cast to TResult is unchecked because of erasure; it relies on the result object having
	 * come from readTypedResult.
	 */
	@Override
	protected final void onSuccess(RequestResult result_, boolean doneOnline_)
	{
		onSuccessTyped((TResult)result_, doneOnline_);
	}
	
	protected abstract void onSuccessTyped(TResult result_, boolean doneOnline_);
}
