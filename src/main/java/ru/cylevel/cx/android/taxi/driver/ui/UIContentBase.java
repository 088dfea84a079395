/*
 * Base for the driver app's main screen content: it builds the top bar (info text, alarm button,
 * call button), holds the tab pages and the home page, and sends every request to the background
 * service through ServiceHelper. Blocking calls go through serviceCall and the typed wrappers
 * built on serviceCallSingle. Asynchronous calls go through startCall, which shows the owner's
 * progress bar, and ServiceCallCB hides it again on success or error. When ServiceHelper raises
 * CxTerminateUIException, the UI detaches from the service and closes the owning activity.
 * createTopView must run before setTopViewState shows anything, and createPageHome must run before
 * onShow.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxService;
import ru.cylevel.cx.android.common.ui.ApplicationUIContent;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxStaticTabsAdapter;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.ui.ServiceAsyncCallCB;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemSelector;

public abstract class UIContentBase
	implements ApplicationUIContent
{
	/**
	 * Reference to this instance, passed as the owner of EMPTY_SERVICE_CALL_CB.
	 */
	protected final UIContentBase _me = this;

	// area: view contents
	private View _topView;
	private TextView _topViewText;
	private ImageButton _topViewWarn;
	private ImageButton _topViewCall;
	/**
	 * Filled by subclasses; getVisiblePages filters it.
	 */
	protected CxViewPage[] _pages;
	private CxStaticTabsAdapter _tabsAdapter;
	private PageHome _pageHome;

	private final MainTabs _owner;

	/**
	 * Keeps only pages whose isVisible returns true.
	 */
	private ItemSelector<CxViewPage> _visiblePagesSelector = new ItemSelector<CxViewPage>() {
		@Override
		public boolean allow(CxViewPage item_) {
			return item_.isVisible();
		}
	};

	/**
	 * The owner is required and a null owner throws CxNullArgumentException.
	 */
	public UIContentBase(MainTabs owner_)
	{
		if (owner_ == null)
			throw new CxNullArgumentException("owner_");
		_owner = owner_;
	}

	public boolean hasTopView() {
		return true;
	}

	public MainTabs getActivity() {
		return _owner;
	}

	public void setTabsVisible(boolean visible_) {
		getActivity().setTabsVisible(visible_);
	}

	/**
	 * Создание и инициализация представления верхней части интерфейса. После
	 * вызова этого метода можно получить ссылку на представления с помощью
	 * getTopView().
	 */
	public View createTopView(ViewGroup parent_) {
		LayoutInflater layoutInflater = (LayoutInflater) parent_.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to parent_ and returns parent_ itself,
		// so _topView is the parent and the lookups below search all of it.
		_topView = layoutInflater.inflate(R.layout.top_view, parent_);
		_topViewText = (TextView) _topView.findViewById(R.id.top_view_text_info);
		_topViewWarn = (ImageButton) _topView.findViewById(R.id.top_view_btn_warn);
		_topViewCall = (ImageButton) _topView.findViewById(R.id.top_view_btn_call);
		_topViewWarn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Alarm starts an asynchronous call with no parameters and the default callback,
				// which only hides the progress bar or shows the error as a toast.
				startCall("Taxi.Alert");
			}
		});
		_topViewCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both permissions are queried from the service when the button is clicked, not
				// reused from setTopViewState.
				Boolean canShowClientCall = canRequestClientCall();
				Boolean canShowDispatcherCall = canRequestCall();
				// When both calls are allowed, a dialog lets the driver choose. Otherwise the one
				// allowed call is requested directly, and if neither is allowed nothing happens.
				if (canShowDispatcherCall && canShowClientCall) {
					String[] items = {
							"Звонок диспетчеру", "Звонок клиенту"
					};
					CxDialogs.singleChoice(getActivity(), "Запросить звонок", items, 0, true,
							new Action1<Integer>() {

								@Override
								public void perform(Integer choice_) {
									// Index 0 is the first item, the dispatcher call; any other
									// index requests the client call.
									if (choice_ == 0) {
										requestCall();
									} else {
										requestCallToClient();
									}
								}
							}, null);
				} else {
					if (canShowDispatcherCall)
						requestCall();
					else if (canShowClientCall)
						requestCallToClient();
				}
			}
		});
		return _topView;
	}

	/**
	 * Asynchronous request whose callback confirms with a toast after the progress bar is hidden.
	 */
	private void requestCallToClient() {
		startCall("Taxi.RequestCallToClient", new ServiceCallCB(this) {

			@Override
			protected void onSuccess(Map<String, Object> results_, byte[] resultData_) {
				showToast("Заказан звонок клиенту");
			}
		});
	}

	private void requestCall() {
		startCall("Taxi.RequestCall", new ServiceCallCB(this) {

			@Override
			protected void onSuccess(Map<String, Object> results_, byte[] resultData_) {
				showToast("Заказан звонок диспетчерской");
			}
		});
	}

	/**
	 * Formats with MessageFormat before delegating, e.g. format "{0} orders" with argument 3 gives
	 * "3 orders".
	 */
	public void setTopViewState(boolean isOnline_, String format_, Object... args_) {
		setTopViewState(isOnline_, MessageFormat.format(format_, args_));
	}

	public void setTopViewState(boolean isOnline_, String text_) {
		// The null checks let this run safely before createTopView has set up the views.
		if (_topViewText != null)
			_topViewText.setText(text_);
		if (_topViewWarn != null)
			_topViewWarn.setVisibility(isOnline_ && canSendAlarm() ? View.VISIBLE : View.GONE);
		// The call button shows only when online and at least one call type is allowed. When
		// offline, neither permission query is sent. The alarm check above also skips canSendAlarm
		// when offline, because && short-circuits.
		boolean callsVisible = false;
		if (isOnline_)
			callsVisible = canRequestClientCall() || canRequestCall();
		if (_topViewCall != null)
			_topViewCall.setVisibility(callsVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each can method is a blocking service call returning its single Boolean result.
	 */
	public Boolean canRequestCall() {
		return serviceCallBool("Taxi.CanRequestCall");
	}

	public Boolean canRequestClientCall() {
		return serviceCallBool("Taxi.CanRequestClientCall");
	}

	public Boolean canSendAlarm() {
		return serviceCallBool("Taxi.CanSendAlarm");
	}

	/**
	 * Returns a new list of only the pages that pass _visiblePagesSelector.
	 */
	public List<CxViewPage> getVisiblePages() {
		return CxCollections.select(_pages, _visiblePagesSelector);
	}

	/**
	 * Hands the adapter to the home page, so createPageHome must have run first.
	 */
	public void onShow(CxStaticTabsAdapter tabsAdapter_) {
		_tabsAdapter = tabsAdapter_;
		_pageHome.setTabsAdapter(_tabsAdapter);
	}

	public CxStaticTabsAdapter getTabsAdapter() {
		return _tabsAdapter;
	}

	public View getTopView() {
		return _topView;
	}

	@Override
	public void showToast(String text_) {
		_owner.showToast(text_);
	}

	public void showToast(String format_, Object... values_) {
		_owner.showToast(format_, values_);
	}

	@Override
	public void suspend() {
		// Tells the current page it is hidden; does nothing when there is no adapter or no current
		// page.
		CxStaticTabsAdapter tabsAdapter = getTabsAdapter();
		CxViewPage page = tabsAdapter == null ? null : tabsAdapter.getCurrentPage();
		if (page != null)
			page.onHide();
	}

	/**
	 * Разъединение с сервисом
	 */
	protected void disconnect() {
		// Failures are logged, not rethrown. If disconnect throws, detachUIFromService is skipped.
		try {
			getService().disconnect();
			ServiceHelper.detachUIFromService();
		}
		catch (RemoteException ex) {
			CxLog.w(ex, "RemoteException while service call: disconnect");
		}
		catch (Exception ex) {
			CxLog.w(ex, "Exception while service call: disconnect");
		}
	}

	protected CxService getService() {
		return ServiceHelper.getService();
	}

	protected PageHome getPageHome() {
		return _pageHome;
	}

	/**
	 * Создание страницы "Главная"
	 * 
	 * @return страница "Главная"
	 */
	protected CxViewPage createPageHome(Context context_) {
		// Stored so that getPageHome and onShow can reach the same page.
		return (_pageHome = new PageHome(this, context_));
	}

	// service calls
	public ParamValue[] serviceCall(String methodName_, ParamValue... parameters_) {
		// A terminate exception tears down the UI and yields null instead of propagating.
		try {
			return ServiceHelper.serviceCall(methodName_, new ParameterValuesParcelable(parameters_));
		}
		catch (ServiceHelper.CxTerminateUIException ex) {
			onUITerminateException(ex);
			return null;
		}
	}

	public Map<String, Object> serviceCallAsMap(String methodName_, ParamValue... parameters_) {
		// A null result stays null; otherwise each value is keyed by its name.
		return getMapOrNull(serviceCall(methodName_, parameters_));
	}

	public Boolean serviceCallBool(String methodName_, ParamValue... parameters_) {
		// The typed wrappers only cast the single value, so a value of another type throws
		// ClassCastException.
		return (Boolean) serviceCallSingle(methodName_, parameters_);
	}

	public String serviceCallStr(String methodName_, ParamValue... parameters_) {
		return (String) serviceCallSingle(methodName_, parameters_);
	}

	public Integer serviceCallInt(String methodName_, ParamValue... parameters_) {
		return (Integer) serviceCallSingle(methodName_, parameters_);
	}

	public Long serviceCallLong(String methodName_, ParamValue... parameters_) {
		return (Long) serviceCallSingle(methodName_, parameters_);
	}

	public Double serviceCallDouble(String methodName_, ParamValue... parameters_) {
		return (Double) serviceCallSingle(methodName_, parameters_);
	}

	public Date serviceCallDate(String methodName_, ParamValue... parameters_) {
		return (Date) serviceCallSingle(methodName_, parameters_);
	}

	public String getParamString(String parameterName_) {
		// Reads a named setting through Common.GetParam; the wrapper chosen decides the expected
		// type.
		return serviceCallStr("Common.GetParam", new ParamValue("NAME", parameterName_));
	}

	public Integer getParamInt(String parameterName_) {
		return serviceCallInt("Common.GetParam", new ParamValue("NAME", parameterName_));
	}

	public Double getParamDouble(String parameterName_) {
		return serviceCallDouble("Common.GetParam", new ParamValue("NAME", parameterName_));
	}

	public Boolean getParamBool(String parameterName_) {
		return serviceCallBool("Common.GetParam", new ParamValue("NAME", parameterName_));
	}

	public Object serviceCallSingle(String methodName_, ParamValue... parameters_) {
		ParamValue[] values = serviceCall(methodName_, parameters_);
		// A null result, meaning the UI was torn down, throws. A wrong count is only logged and
		// yields null, e.g. two returned values give null.
		if (values == null) {
			throw new CxInvalidOperationException(
					"Single result is required for method serviceCallSingle({0}), actual: null", methodName_);
		}
		Object result = null;
		if (values.length != 1) {
			CxLog.w(
					new CxInvalidOperationException(
							"Single result is required for method serviceCallSingle({0}), actual: {1}", methodName_,
							Arrays.toString(values)),
					"Unable to process serivce call");
		} else {
			result = values[0].getValue();
		}
		return result;
	}

	private static Map<String, Object> getMapOrNull(ParamValue[] values)
	{
		if (values == null)
			return null;
		else {
			// When names repeat, the later value replaces the earlier one.
			final HashMap<String, Object> result = new HashMap<String, Object>();
			for (int i = 0; i < values.length; i++) {
				ParamValue paramValue = values[i];
				result.put(paramValue.getName(), paramValue.getValue());
			}
			return result;
		}

	}

	/**
	 * Uses the shared default callback. The progress bar is shown only if startCall returned
	 * without throwing.
	 */
	public void startCall(final String methodName_, final ParamValue... parameters_) {
		try {
			ServiceHelper.startCall(methodName_, parameters_, EMPTY_SERVICE_CALL_CB);
			_owner.showProgressBar();
		}
		catch (ServiceHelper.CxTerminateUIException ex) {
			onUITerminateException(ex);
		}
	}

	/**
	 * Each teardown step has its own catch, so the activity is still closed when detaching fails.
	 */
	private void onUITerminateException(ServiceHelper.CxTerminateUIException ex) {
		CxLog.w(ex, "Error while service async call");
		try {
			ServiceHelper.detachUIFromService();
		}
		catch (Exception detachEx) {
			CxLog.w(detachEx, "Error while detachUIFromService");
		}
		try {
			MainTabs activity = getActivity();
			if (activity != null)
				activity.close(false);
		}
		catch (Exception detachEx) {
			CxLog.w(detachEx, "Error while closing activity");
		}
	}

	public void startCall(final String methodName_, final ServiceCallCB cb_, final ParamValue... parameters_) {
		try {
			ServiceHelper.startCall(methodName_, parameters_, cb_);
			_owner.showProgressBar();
		}
		catch (ServiceHelper.CxTerminateUIException ex) {
			// Same teardown as onUITerminateException, but the terminate exception itself is not
			// logged.
			try {
				ServiceHelper.detachUIFromService();
			}
			catch (Exception detachEx) {
				CxLog.w(detachEx, "Error while detachUIFromService");
			}
			try {
				MainTabs activity = getActivity();
				if (activity != null)
					activity.close(false);
			}
			catch (Exception detachEx) {
				CxLog.w(detachEx, "Error while closing activity");
			}
		}
	}

	/**
	 * Shared callback that adds nothing beyond hiding the progress bar and showing errors.
	 */
	public final ServiceCallCB EMPTY_SERVICE_CALL_CB = new ServiceCallCB(_me);

	/**
	 * Callback для обработки результата вызова асинхронных сервисов.
	 */
	public static class ServiceCallCB
		implements ServiceAsyncCallCB
	{
		private UIContentBase _owner;

		public ServiceCallCB(UIContentBase owner_) {
			_owner = owner_;
		}

		@Override
		public final void onSuccess(ParamValue[] results_, byte[] resultData_) {
			try {
				_owner.getActivity().hideProgressBar();
			}
			finally {
				final HashMap<String, Object> result = new HashMap<String, Object>();
				for (int i = 0; i < results_.length; i++) {
					ParamValue paramValue = results_[i];
					result.put(paramValue.getName(), paramValue.getValue());
				}
				onSuccess(result, resultData_);
			}
		}

		/**
		 * Does nothing by default; subclasses override it to react to success.
		 */
		protected void onSuccess(Map<String, Object> results_, byte[] resultData_) {

		}

		@Override
		public void onError(String message_) {
			// Hides the progress bar and shows the service's message as a toast.
			_owner.getActivity().hideProgressBar();
			_owner.showToast(message_);
		}
	}
}
