/*
 * Editable proxy repository that builds DataProxy instances through the factory given at
 * construction and caches them in a two-level map. The outer map is keyed by view name and the
 * inner map by parameter values. Subclasses look proxies up with getExisting and store them with
 * putProxyToMaps, which creates a view's inner map on first use. The class also offers an equality
 * selector for GetDataRequestParamsEx and a helper that fails a request together with its clones.
 */
package ru.cylevel.cx.android.common.data;

import java.util.HashMap;
import java.util.Map;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyRepositoryEditable;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.Func2;

public abstract class DataProxyRepositoryCache extends DataProxyRepositoryEditable {
	/**
	 * Two requests count as equal only when the public-view flag matches and CxComparer.isEqual
	 * holds for view name, proxy type and parameters.
	 */
	public static final Func2<GetDataRequestParamsEx,GetDataRequestParamsEx,Boolean> SELECTOR_EQUAL_GET_DATA_PARAM=new Func2<GetDataRequestParamsEx,GetDataRequestParamsEx,Boolean>() {

		@Override
		public Boolean perform(GetDataRequestParamsEx queued_,GetDataRequestParamsEx new_) {
			return queued_.isPublicView==new_.isPublicView &&
					CxComparer.isEqual(queued_.viewName,new_.viewName) &&
					CxComparer.isEqual(queued_.getProxyType(),new_.getProxyType()) &&
					CxComparer.isEqual(queued_.getParams(),new_.getParams())?true:false;
		}
		
	};
	
	public DataProxyRepositoryCache(DataProxyFactory factory_) {
		_factory=factory_;
	}

	private final DataProxyFactory _factory;
	/**
	 * Maps view name to (parameter values to proxy); inner lookups depend on how
	 * ParameterValuesParcelable defines equals and hashCode.
	 */
	private Map<String,Map<ParameterValuesParcelable,DataProxy>> _existingProxies=new HashMap<String,Map<ParameterValuesParcelable,DataProxy> >();
	
	/**
	 * Fails a request and the clones attached to it with the same code and message.
	 */
	protected void processGetDataError(GetDataRequestParamsEx param_, int resultCode_, String message_) {
		param_.processError(resultCode_, message_);
		GetDataRequestParamsEx[] clones = param_.getClones();
		if (clones != null) {
			for (GetDataRequestParamsEx cloneParam : clones) {
				cloneParam.processError(resultCode_, message_);
			}
		}
	}

	protected DataProxy createProxy(String type_) {
		return _factory.createProxy(type_);
	}

	/**
	 * Returns null both when the view has no map yet and when that map has no entry for these
	 * parameters.
	 */
	protected DataProxy getExisting(String viewName_,ParameterValuesParcelable parameters_) {
		Map<ParameterValuesParcelable,DataProxy> list;
		DataProxy proxy=null;
		list=_existingProxies.get(viewName_);
		if(list!=null) {
			proxy=list.get(parameters_);
		}
		return proxy;
	}

	/**
	 * Replaces any map already held for the view, dropping its cached proxies from this cache.
	 */
	protected void addExisting(String viewName_,Map<ParameterValuesParcelable,DataProxy> map_) {
		_existingProxies.put(viewName_,map_);
	}

	protected Map<ParameterValuesParcelable,DataProxy> getExistingProxies(String viewName_) {
		return _existingProxies.get(viewName_);
	}

	/**
	 * A second call with the same view and equal parameters replaces the proxy stored earlier.
	 */
	protected void putProxyToMaps(DataProxy destination, String viewName, ParameterValuesParcelable proxyParams) {
		
		Map<ParameterValuesParcelable, DataProxy> map = getExistingProxies(viewName);
		
		if (map == null) {
			map = new HashMap<ParameterValuesParcelable, DataProxy>();
			addExisting(viewName, map);
		}
				
		map.put(proxyParams, destination);
	}
}
