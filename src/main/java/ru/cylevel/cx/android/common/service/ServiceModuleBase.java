/*
 * Base class for service modules owned by a ServiceContentBase. It gives empty defaults for start,
 * stop and method registration, and tracks whether the module is ready or processing, reporting
 * each change to the owner. It also forwards call results and UI refreshes to that owner. Remote
 * calls built on the inner RemoteCallEx report success or failure for their id through the same
 * owner, so every notification a module emits goes through _owner.
 */
package ru.cylevel.cx.android.common.service;

import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializableArgs;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.utils.CxComparer;

public abstract class ServiceModuleBase implements ServiceModule
{
	//==============================================================================================
	// Fields
	
	private final ServiceContentBase _owner;
	/**
	 * Text last passed to setProcessing. setReady clears it, and it is compared against new text
	 * to suppress repeated processing reports.
	 */
	private String _processingInfo;
	/**
	 * Starts false, so the first setReady after construction always notifies the owner.
	 */
	private boolean _isReady = false;
	
	//==============================================================================================
	// Constructor
	
	public ServiceModuleBase(final ServiceContentBase owner_)
	{
		_owner = owner_;
	}
	
	@Override
	public void start(){}

	@Override
	public void stop(){}

	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_) {}
	
	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {}

	protected void setReady()
	{
		_processingInfo = null;
		// Only the change from not ready to ready is reported, so a second setReady in a row is
		// silent.
		if (! _isReady)
		{
			_owner.moduleReady(this);
			_isReady = true;
		}
	}

	protected void setProcessing(final String info_)
	{
		final boolean isChanged = ! CxComparer.isEqual(_processingInfo, info_);
		// Reports when the module leaves the ready state or when the text changes while
		// processing. From ready: setProcessing("A") notifies, a second "A" does nothing, and "B"
		// notifies again. On a fresh module, setProcessing(null) does nothing, because the module
		// is neither ready nor does the text change.
		if (_isReady || isChanged)
		{
			_processingInfo = info_;
			_isReady = false;
			_owner.moduleProcessing(this, info_);			
		}
	}
	
	public boolean isReady() { return _isReady; }
	
	protected void setModuleFailure(final String cause_)
	{
		_owner.moduleFailure(this, cause_);
	}

	public DataProxyRepositoryHttp getProxyRepository() { return _owner.getProxyRepository(); }
	
	public RemoteCallController getRemoteCallController() { return _owner.getRemoteCallController(); }
	
	//==============================================================================================
	// Proxy methods
	
	public void refreshUI(final boolean online_, final boolean dataReceived_)
	{
		_owner.refreshUI(online_, dataReceived_);
	}
	
	public void callSuccess(final UUID id_, final ParamValue... values_)
	{
		_owner.callSuccess(id_, values_);
	}
	
	public void callSuccess(final UUID id_, final byte[] resultData_, final ParamValue... values_)
	{
		_owner.callSuccess(id_, resultData_, values_);
	}
	
	public void callSuccess(final UUID id_, final byte[] resultData_)
	{
		_owner.callSuccess(id_, resultData_);
	}
	
	public void callSuccess(final UUID id_)
	{
		_owner.callSuccess(id_);
	}
	
	public void callFailed(final UUID id_, final String message_, final boolean isConnectionError_)
	{
		_owner.callFailed(id_, message_, isConnectionError_);
	}

	//==============================================================================================
	// Support classes
	
	// Simple remote call with client notifying option.
	public abstract class RemoteCallEx<TResult extends RequestResult> extends TypedRemoteCall<TResult>
	{
		/**
		 * Subject of the failure message prefix; when it is null, a generic prefix is used
		 * instead.
		 */
		private String _actionCaption;
		
		public RemoteCallEx(
			final String methodName_, 
			final UUID id_, 
			final String actionCaption_,
			final Object... args_)
		{
			// Wraps the loose arguments in BinarySerializableArgs so both constructors reach
			// TypedRemoteCall with a single BinarySerializable.
			this(methodName_, id_, actionCaption_, new BinarySerializableArgs(args_));
		}

		public RemoteCallEx(final String methodName_, final UUID id_, final String operationCaption_, final BinarySerializable parameters_)
		{
			super(methodName_, id_, parameters_);
			_actionCaption = operationCaption_;
		}
		
		/**
		 * Success reports only the call id to the owner; the typed result and the online flag are
		 * not passed on.
		 */
		@Override
		protected void onSuccessTyped(TResult result_, boolean doneOnline_)
		{
			callSuccess(getID());
		}
		
		@Override
		protected void onError(String errorMessage_, boolean isConnectionError_)
		{
			// The final text is the caption prefix followed by the error message. When the message
			// is null, a connection-error or unknown-error text is substituted, chosen by
			// isConnectionError_.
			final StringBuilder builder = new StringBuilder(getMessageStart()); 
			if (errorMessage_ == null)
			{
				if (isConnectionError_)
					errorMessage_ = "Ошибка связи";
				else
					errorMessage_ = "Неизвестная ошибка";
			}
			
			final String message = builder.append(errorMessage_).toString();
			callFailed(getID(), message, isConnectionError_);
		}
		
		private String getMessageStart()
		{
			return _actionCaption != null ? "Не удалось " + _actionCaption + ": " : "Не удалось выполнить операцию: ";
		}

	}
}
