/*
 * Binds the common proxy-wrapper base to an HTTP repository fixed at construction. A load request
 * passes the wrapper's type name, view name and public flag, plus optional parameters, to that
 * repository. The wrapper itself is registered as the callback for the result.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.GenericDataProxyWrapperBase;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.DataProxyRepositoryHttp;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.crossplatform.data.binary.OnReceiveDeltaListener;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

public abstract class GenericDataProxyWrapper<TItem> extends GenericDataProxyWrapperBase<TItem, DataProxyRepositoryHttp> implements OnReceiveDeltaListener, DataActionCallback<GenericDataProxy<TItem>> {

	private final DataProxyRepositoryHttp _repository;
	
	public GenericDataProxyWrapper(String typeName_, String viewName_, boolean isPublic_, DataProxyRepositoryHttp repository_) {
		super(typeName_, viewName_, isPublic_);
		_repository = repository_;
	}

	@Override
	protected boolean startLoad(ParamValue[] actualParams) {
		// Null parameters pass through as null; otherwise they are wrapped in a
		// ParameterValuesParcelable. The repository's boolean is returned unchanged.
		return getRepository().load(_typeName, _viewName, _isPublic, actualParams == null ? null : new ParameterValuesParcelable(actualParams), this);
	}
	
	@Override
	protected String getLogPrefix() {
		// Marks log lines written by the base class as coming from the service side.
		return "Service: ";
	}

	@Override
	protected DataProxyRepositoryHttp getRepository() {
		return _repository;
	}
	
}
