/*
 * Hosts the tabbed main screen and ties it to the background service through ServiceHelper.
 * onCreate first blocks briefly until the service is connected and active. It then asks the
 * service for the Cross Platform version and builds the matching UIContent, whose top view and
 * pages fill the TabHost and ViewPager through CxStaticTabsAdapter. onResume must succeed in
 * attachService before the adapter finishes initializing and the content is shown; onPause
 * suspends the content and detaches from the service. Callers can also start one activity for a
 * result at a time, with the callback kept until onActivityResult sees the matching request code.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.Date;

import ru.cylevel.cx.android.common.service.CxService;
import ru.cylevel.cx.android.common.service.CxServiceState;
import ru.cylevel.cx.android.common.utils.CPInternalLog;
import ru.cylevel.cx.android.common.utils.Clock;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.LogAndExceptionHandler;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action2;

public class MainTabs extends CxActivity {
    //инициируем класс для логирования действий
    static {
        // Runs once when the class is loaded, before any instance exists.
        CPInternalLog.init();
    }

    /**
     * Static, so one clock is shared by every instance; attachService resets it to the server time
     * on each successful attach.
     */
    private static final Clock _clock = new Clock();
    private ApplicationUIContent _applicationContent;
    private ViewPager _viewPager;
    private TabHost _tabHost;
    private TabWidget _tabs;
    private CxStaticTabsAdapter _tabsAdapter;

    /**
     * Lock guarding _currentRequestCode and _currentRequestCallback, which together mark the
     * single pending request; both null means none is pending.
     */
    private Object _syncStartActivityForResult = new Object();
    private Integer _currentRequestCode;
    private Action2<Intent, Integer> _currentRequestCallback;

    private Handler _handler;

    public MainTabs() {
        super();
        CxLog.d(10, "UI: Main activity is created");
        // Created in the constructor, so it is bound to the Looper of the thread that constructs
        // the activity.
        _handler = new Handler();
    }

    public Handler getHandler() {
        return _handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        CxLog.d(30, "UI: {0}.onCreate", getClass().getName());

        LogAndExceptionHandler.register(this, true);
        //добавляет окну флаг FLAG_KEEP_SCREEN_ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_tabs);

        // createContent can block for roughly three seconds while polling the service, and returns
        // null when it has closed the activity; in that case no tabs, pager or adapter are set up.
        _applicationContent = createContent();
        //если Контент загружен
        if (_applicationContent != null) {
            _tabHost = (TabHost) findViewById(android.R.id.tabhost);
            _tabs = (TabWidget) findViewById(android.R.id.tabs);

            _tabHost.setup();

            _viewPager = (ViewPager) findViewById(R.id.pager);
            _tabsAdapter = new CxStaticTabsAdapter(this, _tabHost, _viewPager);

            // The top area stays hidden unless the content provides a top view.
            if (_applicationContent.hasTopView()) {
                ViewGroup topViewLayout = (ViewGroup) findViewById(R.id.main_tabs_top_content);
                topViewLayout.setVisibility(View.VISIBLE);

                _applicationContent.createTopView(topViewLayout);
            }

            CxViewPage[] pages = _applicationContent.getPages(this);

            for (CxViewPage page : pages) {
                _tabsAdapter.addTab(page);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        CxLog.d(30, "UI: {0}.onStart", getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        CxLog.d(30, "UI: {0}.onResume", getClass().getName());

        // The adapter is finished and the content shown only once the service is attached; on
        // failure attachService has already called finish.
        if (attachService()) {
            _tabsAdapter.endInitialize();
            _applicationContent.onShow(_tabsAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Failures while suspending or detaching are only logged, so pausing always completes;
        // super.onPause has already run by this point.
        try {
            CxLog.d(30, "UI: {0}.onPause", getClass().getName());

            _applicationContent.suspend();

            detachService();
        } catch (Exception ex) {
            CxLog.w(ex, "Exception while MainTabs.onPause");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        CxLog.d(30, "UI: {0}.onStop", getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CxLog.d(30, "UI: {0}.onDestroy", getClass().getName());

    }

    @Override
    public void refreshUI(boolean isOnline_, boolean modulesReady_) {
        super.refreshUI(isOnline_, modulesReady_);

        // Content is null when createContent closed the activity, so the refresh is only logged.
        if (_applicationContent != null)
            _applicationContent.refreshUI(isOnline_, modulesReady_);
        else
            CxLog.d(20, "UI: MainTabs.refreshUI Unable to refresh (_applicationContent is null)");

    }

    @Override
    public void onBackPressed() {
        // While the progress bar is shown, Back is swallowed; otherwise canExit decides whether
        // the default Back handling runs at all.
        if (isProgressBarVisible()) {
            CxLog.w("UI: Attempt to exit application by pressing \"Back\" button, when progress bar is visible");

            return;
        }

        CxLog.d(30, "UI  {0}.onBackPressed", getClass().getName());

        if (_applicationContent.canExit(this)) {
            super.onBackPressed();
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden tabs take no layout space.
     */
    public void setTabsVisible(boolean visible_) {
        _tabs.setVisibility(visible_ ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Menu key is consumed even when the progress bar suppresses the menu, so the default
        // key handling never sees it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!isProgressBarVisible()) {
                _applicationContent.showMenu();
            }

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns true only when a service connection exists, the service object is available and its
     * state is Offline or Connected; the UI is then attached and the shared clock set from the
     * server time. Every other path finishes the activity and returns false, and a missing
     * connection also sets ACTIVITY_RESULT_SERVICE_STOPPED as the result.
     */
    public boolean attachService()
    {
        if (!ServiceHelper.hasServiceConnection()) {
            setResult(ServiceHelper.ACTIVITY_RESULT_SERVICE_STOPPED);
            finish();
        } else {
            CxService service = null;
            try {
                service = ServiceHelper.tryGetService();
                // A null service is turned into an exception so it takes the same log-and-finish
                // path as a failed lookup.
                if (service == null)
                    throw new CxInvalidOperationException("Service connection is not initialized");

            } catch (Exception ex) {
                CxLog.w(ex, "Unable to get access to the service. Activity will be finished");

                finish();

                return false;
            }

            CxServiceState state = null;
            try {
                state = service.getState();
            } catch (RemoteException ex) {
                CxLog.w(ex, "Unable to get service state. Activity will be finished");

                finish();

                return false;
            }

            if (state != CxServiceState.Offline && state != CxServiceState.Connected) {
                CxLog.w("Unable to start main activity with service state: " + state);
                finish();
            } else {
                ServiceHelper.attachUIToService(this);

                // getServerTime returns null when the service call returns nothing or is
                // terminated.
                _clock.setup(getServerTime());

                return true;
            }
        }

        return false;
    }

    public void detachService() {
        ServiceHelper.detachUIFromService();
    }

    /**
     * Waits for the connection with up to 10 pauses of 200 ms, then for an active service with up
     * to 10 pauses of 100 ms, which is about three seconds in the worst case. If either wait runs
     * out, or the version call returns null, it closes the activity and returns null. Otherwise it
     * returns a UIContent built for the reported version.
     */
    private ApplicationUIContent createContent() {
        Integer cpVersion = null;//версия Cross Platform

        ApplicationUIContent result = null;

        int counter = 0;
        //ожидание соединения с сервисом
        while (!ServiceHelper.hasServiceConnection() && counter < 10) {
            counter++;


            CxLog.w("MainTabs.createContent: Waiting for service connection");

            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
            }
        }

        //если соединение не установлено
        if (counter >= 10) {
            CxLog.w("MainTabs.createContent: No service connection, will close activity");

            showToast("Приложению не удалось подключиться к службе");

            close(true);
            //если соединение установлено
        } else {
            // The counter is reused for the second wait; it is checked before being incremented,
            // so the activity check runs for counter values 0 through 10, eleven calls in all.
            counter = 0;

            //Ожидаем активности сервиса
            while (true) {
                //в случае активности сервиса прерываем цикл
                Boolean isActive = (Boolean) serviceCallSingle("Common.IsServiceActive", true);
                if (Boolean.TRUE.equals(isActive))
                    break;
                //если период ожидания прошел закрываем форму
                if (counter >= 10)
                    break;

                counter++;


                CxLog.w("MainTabs.createContent: Waiting for active service");

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            //если за отведенное время сервис не активировался, предупреждаем и закрываем форму
            if (counter >= 10) {
                CxLog.w("MainTabs.createContent: Service is inactive, will close activity");

                showToast("Приложению не удалось подключиться к службе");

                close(true);
            } else {
                //запрашиваем версию Cross Platforms
                cpVersion = (Integer) serviceCallSingle("Taxi.GetCPVersion", false);

                //для версий ниже 2 используется Taxi.Order_1_1, для версий 2-4 - Taxi.Order
                if (cpVersion != null) {
                    if (cpVersion < 2) {
                        result = new UIContent(this, "Taxi.Order_1_1", cpVersion);
                    } else if (cpVersion == 2 || cpVersion == 3 || cpVersion == 4) {
                        result = new UIContent(this, "Taxi.Order", cpVersion);
                    } else
                        throw new CxInvalidOperationException("Inavlid crossplatform version: " + cpVersion);
                } else {
                    close(true);
                }


            }
        }

        return result;
    }

    private Date getServerTime() {
        return (Date) serviceCallSingle("Common.GetTime", false);
    }

    /**
     * Calls a service method with no arguments and returns the value of the first returned
     * ParamValue, or null when the call returns null. A CxTerminateUIException closes the activity
     * with close(false) unless ignoreTerminateUI_ is set, and null is returned either way.
     */
    private Object serviceCallSingle(String methodName_, boolean ignoreTerminateUI_) {
        Object value = null;

        try {
            ParamValue[] values = ServiceHelper.serviceCall(methodName_, null);
            if (values != null)
                value = values[0].getValue();
        } catch (ServiceHelper.CxTerminateUIException e) {
            if (!ignoreTerminateUI_)
                close(false);
        }

        return value;
    }

    /**
     * Only one request may be pending: a second call before onActivityResult consumes the first
     * throws CxInvalidOperationException. A null intent or callback is rejected before any state
     * changes.
     */
    public void startActivityForResult(Intent intent_, int requestCode_, Action2<Intent, Integer> onResult_) {
        if (intent_ == null)
            throw new CxNullArgumentException("intent_");
        if (onResult_ == null)
            throw new CxNullArgumentException("onResult_");

        synchronized (_syncStartActivityForResult) {
            if (_currentRequestCode != null || _currentRequestCallback != null)
                throw new CxInvalidOperationException("There is an active startActivityForResult request");

            _currentRequestCode = requestCode_;
            _currentRequestCallback = onResult_;

            startActivityForResult(intent_, requestCode_);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The callback is taken and cleared under the lock but run outside it, so it may start a
        // new request. A result whose code doesn't match the pending one leaves that request in
        // place.
        Action2<Intent, Integer> cb = null;
        synchronized (_syncStartActivityForResult) {
            if (_currentRequestCode != null && _currentRequestCode.intValue() == requestCode) {
                cb = _currentRequestCallback;
                _currentRequestCode = null;
                _currentRequestCallback = null;
            }
        }

        if (cb != null)
            cb.perform(data, resultCode);
    }

    /**
     * Reads without the lock; returns null when no request is pending.
     */
    public Action2<Intent, Integer> getCurrentRequestCallback() {
        return _currentRequestCallback;
    }


}
