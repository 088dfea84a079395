/*
 * Binds the generic data-proxy wrapper to the UI-side repository. The repository comes from
 * ServiceHelper, log lines get a "UI: " prefix, and loading is handed to the repository with the
 * wrapper itself as the completion callback.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.GenericDataProxyWrapperBase;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.ui.DataProxyRepositoryUI;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.crossplatform.data.binary.OnReceiveDeltaListener;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

public abstract class GenericDataProxyWrapperUI<TItem>
        extends GenericDataProxyWrapperBase<TItem, DataProxyRepositoryUI>
        implements OnReceiveDeltaListener, DataActionCallback<GenericDataProxy<TItem>> {

    public GenericDataProxyWrapperUI(String typeName_, String viewName_, boolean isPublic_) {
        super(typeName_, viewName_, isPublic_);
    }



    @Override
    protected String getLogPrefix() {
        return "UI: ";
    }

    @Override
    protected DataProxyRepositoryUI getRepository() {
        return ServiceHelper.getDataRepositoryUI();
    }

    /**
     * Null parameters stay null rather than becoming an empty parcelable; otherwise they are
     * wrapped for the repository, which reports back through this object.
     */
    @Override
    protected boolean startLoad(ParamValue[] actualParams) {
        return getRepository().load(
                this._typeName, this._viewName, this._isPublic,
                actualParams == null ? null : new ParameterValuesParcelable(actualParams),
                this
        );
    }

}
