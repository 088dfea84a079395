/*
 * Holds at most one loaded GenericDataProxy for a named view and keeps it in step with the
 * parameters a subclass reports. startLoad() skips loading when the held view's parameters equal
 * getParameters(); otherwise it closes the view and calls the abstract startLoad(params). The
 * loaded proxy arrives in onSuccess, which keeps it only if its parameters still match, then
 * subscribes to delta and reload events. close() unsubscribes and releases the held proxy; the
 * delta, reload and error callbacks only log. The _view field is the shared state every path reads
 * or replaces.
 */
package ru.cylevel.cx.android.common.data;

import java.util.Arrays;
import java.util.List;

import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyReloadListener;
import ru.cylevel.cx.crossplatform.data.binary.OnReceiveDeltaListener;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.utils.CxArrays;

public abstract class GenericDataProxyWrapperBase<TItem,TRepo extends DataProxyRepositoryCache> 
	implements OnReceiveDeltaListener,DataActionCallback<GenericDataProxy<TItem>>,DataProxyReloadListener {
	
	/**
	 * Null when nothing is loaded; the proxy held here is unsubscribed and released by close().
	 */
	protected GenericDataProxy<TItem> _view;
	protected final String _typeName;
	protected final String _viewName;
	protected final boolean _isPublic;
	
	public GenericDataProxyWrapperBase(String typeName_,String viewName_, boolean isPublic_) {
		_typeName=typeName_;
		_viewName=viewName_;
		_isPublic=isPublic_;
	}
	
	protected abstract TRepo getRepository();
	protected abstract boolean startLoad(ParamValue[] params_);
	protected abstract ParamValue[] getParameters();
	protected abstract String getLogPrefix();
	
	public GenericDataProxy<TItem> get() {
		return _view;
	}
	
	/**
	 * Replaces _view directly, without closing the previous instance and without subscribing to
	 * delta or reload events.
	 */
	public void setOfflineInstance(GenericDataProxy<TItem> proxy_) {
		_view=proxy_;
		CxLog.d(20, "{0}View({1}) Set offline instance: {2}", getLogPrefix(), _viewName, proxy_==null?"<null>":proxy_);
	}

	/**
	 * Returns false without loading when the parameters already match; otherwise it returns the
	 * subclass startLoad result. For example, a held view with [a, b] and current parameters [b,
	 * a] compare equal, so no load starts.
	 */
	public boolean startLoad() {
		boolean result=false;
		GenericDataProxy<TItem> currentValue=_view;
		ParamValue[] actualParams=getParameters();
		if(currentValue!=null) {
			final ParamValue[] currentViewParams=currentValue.getParams();
			if(isEqualParameters(currentViewParams,actualParams)) {
				CxLog.d(30, "{0}View({1}) do not load (has actual parameters)", getLogPrefix(), _viewName);
				return result;
			}
		}
		// The old view is closed before the new load begins, so hasView() stays false until
		// onSuccess accepts a result.
		close();
		final String spars=getParamsStr(actualParams);
		CxLog.d(20, "{0}View({1}) is loading. Params: {2}", getLogPrefix(), _viewName, spars);
		result=startLoad(actualParams);
		return result;
	}
	
	private String getParamsStr(ParamValue[] actualParams) {
		return actualParams==null || actualParams.length==0?"<No params>":Arrays.toString(actualParams);
	}

	/**
	 * _view is cleared before unsubscribing, so calls made during cleanup see no view. The nested
	 * finally blocks make removeOnReload and release run even if an earlier removal throws.
	 */
	public void close() {
		GenericDataProxy<TItem> currentValue=_view;
		_view=null;
		if(currentValue!=null) {
			CxLog.d(20,"{0}View({1}) is closing", getLogPrefix(), _viewName);
			
			try {
				currentValue.removeOnReceiveDelta(this);
			} finally {
				try {
					currentValue.removeOnReload(this);
				} finally {
					currentValue.release();
				}
			}
		}
	}
	
	@Override
	public void onDeltaInsert(DataProxy owner_, DataItem item_) {
		CxLog.d(20, "{0}View({1}).Insert: {2}", getLogPrefix(), _viewName, item_);
	}

	@Override
	public void onDeltaUpdate(DataProxy owner_, DataItem item_) {
		CxLog.d(20, "{0}View({1}).Update: {2}", getLogPrefix(), _viewName, item_);
	}

	@Override
	public void onDeltaDelete(DataProxy owner_, DataItem item_) {
		CxLog.d(20, "{0}View({1}).Delete: {2}", getLogPrefix(), _viewName, item_);
	}

	@Override
	public void onSuccess(GenericDataProxy<TItem> result_) {
		if(_view!=result_) {
			final ParamValue[] resultParams=result_.getParams();
			final ParamValue[] actualParams=getParameters();
			// Parameters are compared with the current getParameters() because they may have
			// changed while the load was running. On a mismatch the result is released and the
			// held view is left as it is.
			if(isEqualParameters(resultParams,actualParams)) {
				close();
				_view=result_;
				final String spars=getParamsStr(resultParams);
				List<TItem> innerList=result_.getInnerList();
				CxLog.d(20, "{0}View({1}) is loaded Params: {2} rows count: {3}", getLogPrefix(),
						_viewName, spars, innerList==null?"null":innerList.size());
				
				// The subclass hooks run just before and after the listeners are attached to the
				// new view.
				beforeSubscribeOnDelta();
				_view.addOnReceiveDelta(this);
				_view.addOnReload(this);
				afterSubscribeOnDelta();
			} else {
				CxLog.d(30, "{0}View({1}) is closing after load. Not actual parameters. Current: {2} Loaded: {3}", getLogPrefix(),
						_viewName, Arrays.toString(actualParams), Arrays.toString(resultParams));
				result_.release();
			}
		} else {
			result_.release();
		}
	}

	public boolean hasView() {
		return _view!=null;
	}
	
	protected void beforeSubscribeOnDelta() {
		
	}
	
	protected void afterSubscribeOnDelta() {
		
	}

	@Override
	public void onError(boolean isConnectionError_, String message_) {
		CxLog.w("{0}View({1}) Unable to load. IsConnectionError: {2}, Message: {3}", getLogPrefix(),
				_viewName, isConnectionError_, message_);
	}

	@Override
	public void beforeReload(DataProxy proxy_) {
		CxLog.d(20,"{0}View({1}) will be reloaded rows count: {2}", getLogPrefix(), _viewName, proxy_==null?"null":proxy_.size());
	}

	@Override
	public void afterReload(DataProxy proxy_) {
		CxLog.d(20,"{0}View({1}) is reloaded rows count: {2}", getLogPrefix(), _viewName, proxy_==null?"null":proxy_.size());
	}
	
	/**
	 * Order-insensitive comparison: null and empty arrays count as equal. Two non-empty arrays
	 * must have the same length, and each element of the first must be found in the second through
	 * CxArrays.contains.
	 */
	private boolean isEqualParameters(ParamValue[] paramsA_,ParamValue[] paramsB_) {
		final boolean isEmptyParamsA=paramsA_==null || paramsA_.length==0?true:false;
		final boolean isEmptyParamsB=paramsB_==null || paramsB_.length==0?true:false;
		if(isEmptyParamsA && isEmptyParamsB) {
			return true;
		} else {
			if(!isEmptyParamsA && !isEmptyParamsB) {
				if(paramsA_.length==paramsB_.length) {
					for(ParamValue param : paramsA_) {
						if(!CxArrays.contains(paramsB_, param)) {
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}
	
}
