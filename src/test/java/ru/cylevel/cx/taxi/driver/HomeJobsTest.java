/*
 * Drives the driver app end to end under Robolectric. Each test starts the AppHost server at a
 * content version, logs in through logIn, then sends server commands (assign, trade, param, news)
 * and taps the Home menu, top-bar buttons and dialogs. It polls with waitUntil until the top text,
 * the visible tabs or the server state catch up. The helpers read the screen through private
 * fields of UIContent and of the current order page, and find rows by text by walking
 * ExpandableListView adapters. _gps must be set before logIn and _ui is only usable after it.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;

/**
 * Main tabs by state, the Home menu, car, balance, news, preferences, alarm and call
 * requests, from the app's start: Login, logged in to the stand-in as ivanov (cars 10 and 11).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class HomeJobsTest
{
	// Upper bound for every waitUntil poll: the server and the UI update asynchronously, so each
	// check waits for its condition rather than asserting once.
	private static final long WAIT_MSEC = 20000;

	// One host per test, since JUnit builds a fresh instance for each test method; it owns the
	// started server and app and is released in tearDown.
	private final AppHost _host = new AppHost();
	// Set by logIn and replaced after the restart in the preferences test; every helper reads the
	// screen through it, so it is null until a login.
	private UIContent _ui;
	// Passed to saveConnectionAndLogIn, so a change only affects later logins; the markups test
	// clears it before calling logIn.
	private boolean _gps = true;

	@After
	public void tearDown()
	{
		// Runs after every test, failed ones included, so no server or app state leaks into the
		// next test.
		_host.close();
	}

	/*
	 * ############################## Tabs and top text by state ################
	 */

	@Test
	public void tabsAndTopTextFollowOfflineOnlineAssignedAndOrder() throws Exception
	{
		// The names helper turns page fields into tab tags, so each comparison checks both which
		// tabs are visible and their order in the tab bar.
		logIn(4);
		assertTrue(topText(), topText().startsWith("Не на линии"));
		assertEquals(names("_pageDriverTariff", "Home", "_pageChat"), visiblePages());

		goOnline();
		_host.waitUntil(() -> topText().startsWith("На линии"), WAIT_MSEC);
		assertEquals(names("_pageReservedOrders", "_pageActiveOrders", "Home", "_pageParkings", "_pageChat"), visiblePages());
		// Going online also switches to the active orders page, not only shows its tab.
		assertEquals(_host.page("_pageActiveOrders"), _ui.getCurrentPage());

		_host.server().command("assign 1000 10");
		_host.waitUntil(() -> topText().startsWith("Новый заказ"), WAIT_MSEC);
		// Choosing an arrival time in the new order dialog moves the order on; the current order
		// page then replaces active orders, and markups replaces parkings.
		_host.chooseInLatestDialog("10 минут");
		_host.waitUntil(() -> topText().startsWith("Выехал"), WAIT_MSEC);
		assertEquals(names("_pageReservedOrders", "_pageCurrentOrder", "Home", "_pageMarkups", "_pageChat"), visiblePages());
		assertEquals(_host.page("_pageCurrentOrder"), _ui.getCurrentPage());
	}

	@Test
	public void tradingShowsItsTextAndWaitDialogUntilTheOrderIsAssigned() throws Exception
	{
		logIn(4);
		goOnline();
		_host.server().command("trade 1001 10");
		_host.waitUntil(() -> topText().startsWith("Распределение закза"), WAIT_MSEC);
		// The same wait dialog instance is kept so that, after the assignment, it can be checked
		// as closed.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof android.app.ProgressDialog && wait.isShowing());
		assertTrue(AppHost.texts(wait.getWindow().getDecorView()).contains("Проводятся торги по заказу"));
		assertTrue(visiblePages().contains(_host.page("_pageActiveOrders").getTabTag()));

		// The dialog is checked only after the new order text appears, so the assignment has been
		// handled before the assertion.
		_host.server().command("assign 1001 10");
		_host.waitUntil(() -> topText().startsWith("Новый заказ"), WAIT_MSEC);
		assertFalse(wait.isShowing());
	}

	/**
	 * Online with no parking where the terminal params ask for one: only the parkings tab.
	 */
	@Test
	public void selectParkingStateShowsOnlyTheParkings() throws Exception
	{
		// The server is started here, not in logIn, so the param can be set before login;
		// logIn(-1) then skips starting another.
		_host.startServer(1);
		_host.server().command("param MustSelectParkingAfterOrder true");
		logIn(-1);
		clickMenu("На линию");
		_host.waitUntil(() -> topText().startsWith("Выберите стоянку"), WAIT_MSEC);
		assertEquals(names("_pageParkings"), visiblePages());
		assertEquals(_host.page("_pageParkings"), _ui.getCurrentPage());
	}

	/**
	 * The markups tab goes with an order that can still change: it is hidden once the order is
	 * fixed (no taximeter: GPS off).
	 */
	@Test
	public void markupsTabIsHiddenOnceTheOrderIsFixed() throws Exception
	{
		// Cleared before logIn, since the flag only reaches the app at login.
		_gps = false;
		logIn(4);
		goOnline();
		_host.server().command("assign 1000 10");
		_host.waitUntil(() -> topText().startsWith("Новый заказ"), WAIT_MSEC);
		_host.chooseInLatestDialog("5 минут");
		// Each order row click moves the order one step; each next row is awaited before clicking,
		// since it only appears once the state has changed.
		_host.waitUntil(() -> orderRow("Ожидание клиента") != null, WAIT_MSEC);
		orderRow("Ожидание клиента").performClick();
		_host.waitUntil(() -> orderRow("Выполнение") != null, WAIT_MSEC);
		orderRow("Выполнение").performClick();
		_host.waitUntil(() -> orderRow("Завершить заказ") != null, WAIT_MSEC);
		// Checked before finishing, so the test shows the markups tab was there while the order
		// could still change.
		assertTrue(visiblePages().contains(_host.page("_pageMarkups").getTabTag()));

		orderRow("Завершить заказ").performClick();
		// The finish has to be confirmed in a dialog before the order reaches its paid row.
		_host.confirm("Завершить заказ?");
		_host.waitUntil(() -> orderRow("Оплачен") != null, WAIT_MSEC);
		assertEquals(names("_pageReservedOrders", "_pageCurrentOrder", "Home", "_pageChat"), visiblePages());
	}

	/*
	 * ############################## Home menu ##################################
	 */

	@Test
	public void homeMenuGoesOnlineWithChosenParkingPausesBreaksDownGoesOfflineAndExits() throws Exception
	{
		logIn(4);
		clickMenu("На линию");
		Dialog parkings = ShadowDialog.getLatestDialog();
		// The parking chooser is an alert-style dialog; its title is read through the alertTitle
		// id.
		assertEquals("Укажите район", ((TextView)parkings.findViewById(R.id.alertTitle)).getText().toString());
		chooseGridItem(parkings, "Рынок");
		// The server's own state text must show the chosen parking before the top text is checked
		// for the parking name.
		_host.waitUntil(() -> _host.serverState().contains("состояние 2, водитель 100, стоянка 3"), WAIT_MSEC);
		_host.waitUntil(() -> topText().startsWith("На линии\nРынок"), WAIT_MSEC);

		clickMenu("Перерыв");
		// Each state change is checked on both sides in one condition: car 10's state on the
		// server and the top text in the app.
		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Pause && topText().startsWith("Перерыв"), WAIT_MSEC);
		// goOnline first returns to Home, since the menu items are clicked there.
		goOnline();
		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Online, WAIT_MSEC);
		clickMenu("Поломка");
		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Breakdown && topText().startsWith("Поломка"), WAIT_MSEC);
		clickMenu("Уйти с линии");
		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Offline && topText().startsWith("Не на линии"), WAIT_MSEC);

		clickMenu("Выход");
		// Exit needs a confirmation, after which the activity is finishing.
		_host.confirm("Отключиться от сервера?");
		assertTrue(_ui.getActivity().isFinishing());
	}

	/**
	 * At cp 1 the car's update brings no other change: going offline itself refreshes the screen.
	 */
	@Test
	public void goingOfflineAtCp1ShowsOfflineAtOnce() throws Exception
	{
		logIn(1);
		goOnline();
		_host.waitUntil(() -> topText().startsWith("На линии"), WAIT_MSEC);
		clickMenu("Уйти с линии");
		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Offline && topText().startsWith("Не на линии"), WAIT_MSEC);
	}

	/*
	 * ############################## Auto-assignment, car #######################
	 */

	@Test
	public void carIsChosenOfflineAndAutoAssignmentReadinessToggles() throws Exception
	{
		logIn(4);
		// The car is switched while offline; the following goOnline puts car 11 online, not car
		// 10.
		clickMenu("Машина: Лада Гранта А123ВС");
		_host.chooseInLatestDialog("Киа Рио В456ОР");
		_host.waitUntil(() -> _host.menuRowStartingWith("Машина: Киа Рио В456ОР") != null, WAIT_MSEC);

		goOnline();
		_host.waitUntil(() -> _host.serverCarState(11) == CarStates.Online, WAIT_MSEC);
		clickMenu("Автоназначение (не готов)");
		// The third argument builds text with the latest toast for the failure output, shown if
		// the row never changes.
		_host.waitUntil(() -> _host.menuRowStartingWith("Автоназначение (готов)") != null, WAIT_MSEC, () -> "Last toast: " + ShadowToast.getTextOfLatestToast());
		// (?s) lets .* cross line breaks in the multi-line server state, while [^\n]* keeps the
		// match inside car 11's own line.
		assertTrue(_host.serverState(), _host.serverState().matches("(?s).*Машина 11 [^\\n]*, готова к автоназначению.*"));
		clickMenu("Автоназначение (готов)");
		_host.waitUntil(() -> _host.menuRowStartingWith("Автоназначение (не готов)") != null, WAIT_MSEC);
		// Toggling back must remove the readiness from every car, so the whole state text is
		// searched.
		assertFalse(_host.serverState().contains("готова к автоназначению"));
	}

	/*
	 * ############################## Balance, news ##############################
	 */

	@Test
	public void balanceIsRequestedFromTheServer() throws Exception
	{
		logIn(4);
		clickMenu("Запросить баланс");
		_host.waitUntil(() -> _host.latestAlertMessage().startsWith("Ваш баланс: "), WAIT_MSEC);
		// The pattern accepts an optional separator before the thousands and an optional decimal
		// part with a comma or dot, so "1500" and "1 500,00" both pass.
		assertTrue(_host.latestAlertMessage(), _host.latestAlertMessage().matches("Ваш баланс: 1[  ]?500([.,]0+)?"));
	}

	@Test
	public void importantNewsPopsUpAndRubricItemIsReadAndMarkedDelivered() throws Exception
	{
		// Content version 3; this item is posted before login, with no important flag, and must
		// pop up by itself once the app connects.
		_host.startServer(3);
		_host.server().command("news Собрание водителей | category=Объявления | content=<p>В пятницу в 10:00</p>");
		logIn(-1);
		_host.waitUntil(() -> shownWebDialog() != null, WAIT_MSEC);
		assertEquals("Собрание водителей", title(shownWebDialog()));
		assertTrue(webContent(shownWebDialog()).contains("В пятницу в 10:00"));
		// The dialog is closed by its cancel button, then pending work is run through idle before
		// the next server command.
		shownWebDialog().findViewById(R.id.button_cancel).performClick();
		_host.idle();

		_host.server().command("news Расписание смен | category=Объявления | important=false | content=<p>График на неделю</p>");
		// Polls the service's undelivered publications until their text is longer than 4
		// characters; a null result becomes "null", length 4, and does not pass.
		_host.waitUntil(() -> String.valueOf(_ui.serviceCallStr("Taxi.GetUndeliveredPublications")).length() > 4, WAIT_MSEC);
		clickMenu("Новости");
		_host.waitUntil(() -> rubricDialog() != null, WAIT_MSEC);
		// Italic marks an unread item; the first item is no longer marked, since closing its popup
		// counted as reading it.
		assertTrue("An unread item is marked", isItalic(rubricItem("Расписание смен")));
		assertFalse("A read item is not marked", isItalic(rubricItem("Собрание водителей")));
		clickRubricItem("Расписание смен");
		_host.waitUntil(() -> shownWebDialog() != null, WAIT_MSEC);
		assertEquals("Расписание смен", title(shownWebDialog()));
		assertTrue(webContent(shownWebDialog()).contains("График на неделю"));
		shownWebDialog().findViewById(R.id.button_cancel).performClick();
		// Cancel returns to the rubric dialog; the row is looked up again so it is built from the
		// current adapter data.
		_host.waitUntil(() -> rubricDialog() != null, WAIT_MSEC);
		assertFalse("The item read is marked delivered", isItalic(rubricItem("Расписание смен")));
	}

	/*
	 * ############################## Preferences ################################
	 */

	@Test
	public void preferencesAreKeptInLocalParamsAndReadBackAfterRestart() throws Exception
	{
		logIn(4);
		clickMenu("Навигация");
		_host.chooseInLatestDialog("Google Maps");
		clickMenu("При нажатии на адрес");
		_host.chooseInLatestDialog("Показать на карте");
		clickMenu("Раскрывать группы стоянок");
		_host.chooseInLatestDialog("Вкл.");
		clickMenu("Отображение стоянок");
		_host.chooseInLatestDialog("3 столбца");
		clickMenu("Порядок отображения заказов (Бронь)");
		_host.chooseInLatestDialog("Время по убыванию");
		clickMenu("Заказ назначен");
		_host.chooseInLatestDialog("Сообщение");
		// The brightness row holds a seek bar; its listener is called directly with progress 45,
		// flagged as coming from the user.
		android.widget.SeekBar brightness = (android.widget.SeekBar)_host.menuRowStartingWith("Яркость").findViewById(R.id.seek_bar_value);
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 45, true);
		// The choices are written to LocalParams.dat in the app's files before the exit.
		assertTrue(_host.getApplication().getFileStreamPath("LocalParams.dat").exists());

		clickMenu("Выход");
		_host.confirm("Отключиться от сервера?");
		// Back to Login and in again through the saved connection; _ui is replaced, since the main
		// screen after this login is a new one.
		_host.returnToLogin();
		_host.logIn("Стенд", null);
		_ui = (UIContent)_host.uiContent();
		_host.waitUntil(() -> Boolean.TRUE.equals(_ui.getModulesReady()) && _host.menuRowStartingWith("Выход") != null, WAIT_MSEC);

		assertNotNull(_host.menuRowStartingWith("Навигация: Google Maps"));
		assertNotNull(_host.menuRowStartingWith("При нажатии на адрес: Показать на карте"));
		assertNotNull(_host.menuRowStartingWith("Раскрывать группы стоянок: Вкл."));
		assertNotNull(_host.menuRowStartingWith("Отображение стоянок: 3 столбца"));
		assertNotNull(_host.menuRowStartingWith("Порядок отображения заказов (Бронь): Время по убыванию"));
		assertTrue(AppHost.texts(_host.menuRowStartingWith("Заказ назначен")).contains("Режим: Сообщение"));
		// Brightness comes back as the window's attribute, 0.55 after progress 45 was set before
		// the restart.
		assertEquals(0.55f, _ui.getActivity().getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void ringtoneChosenInThePickerIsKeptForTheEvent() throws Exception
	{
		logIn(4);
		// The sound button sits on the event's own menu row, apart from the mode that clicking the
		// row sets.
		_host.menuRowStartingWith("Новый заказ").findViewById(R.id.button_select_sound).performClick();
		_host.idle();
		_host.chooseInLatestDialog("Рингтон");
		android.content.Intent picked = new android.content.Intent();
		picked.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse("content://media/internal/audio/media/7"));
		// Hands the picker's result back to the app and returns the intent the app started,
		// checked below to be the ringtone picker.
		android.content.Intent picker = _host.returnToMainTabs(android.app.Activity.RESULT_OK, picked);

		assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		_host.waitUntil(() -> AppHost.texts(_host.menuRowStartingWith("Новый заказ")).contains("Звук: Рингтон"), WAIT_MSEC);
		// The picked URI is stored under SOUND_ORDER_NEW exactly as returned.
		assertEquals("content://media/internal/audio/media/7", _ui.getParamString("SOUND_ORDER_NEW"));
	}

	/**
	 * Below features index 1 the sounds can't be set, but the notification modes can.
	 */
	@Test
	public void notificationModeIsSetWhereSoundsAreNotAllowed() throws Exception
	{
		logIn(1);
		clickMenu("Новый заказ");
		_host.chooseInLatestDialog("Нет");
		_host.waitUntil(() -> AppHost.texts(_host.menuRowStartingWith("Новый заказ")).contains("Режим: Нет"), WAIT_MSEC);
		// The chosen mode is stored as the integer 3 under NOTIFICATION_ORDER_NEW.
		assertEquals(Integer.valueOf(3), _ui.getParamInt("NOTIFICATION_ORDER_NEW"));
	}

	/*
	 * ############################## Alarm and call requests ####################
	 */

	@Test
	public void alarmAndCallRequestsReachTheServer() throws Exception
	{
		logIn(4);
		goOnline();
		// Both top-bar buttons are visible online at content version 4 with default params.
		View alarm = _ui.getTopView().findViewById(R.id.top_view_btn_warn);
		View call = _ui.getTopView().findViewById(R.id.top_view_btn_call);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		assertEquals(View.VISIBLE, call.getVisibility());

		alarm.performClick();
		_host.waitUntil(() -> _host.serverState().contains("от водителя 100 (Тревога): Тревога"), WAIT_MSEC);
		// With no order, the call button requests a dispatcher call at once; later, with an order,
		// it asks whom to call.
		call.performClick();
		_host.waitUntil(() -> "Заказан звонок диспетчерской".equals(ShadowToast.getTextOfLatestToast()), WAIT_MSEC);
		assertTrue(_host.serverState().contains("от водителя 100 (Сообщение): Прошу перезвонить"));

		_host.server().command("assign 1000 10");
		_host.waitUntil(() -> topText().startsWith("Новый заказ"), WAIT_MSEC);
		_host.chooseInLatestDialog("10 минут");
		_host.waitUntil(() -> topText().startsWith("Выехал"), WAIT_MSEC);
		call.performClick();
		_host.idle();
		_host.chooseInLatestDialog("Звонок клиенту");
		_host.waitUntil(() -> "Заказан звонок клиенту".equals(ShadowToast.getTextOfLatestToast()), WAIT_MSEC);
		assertTrue(_host.serverState().contains("от водителя 100 (Сообщение): Прошу соединить с клиентом заказа"));
	}

	@Test
	public void alarmAndCallButtonsAreHiddenWhereTheTerminalParamsForbidThem() throws Exception
	{
		_host.startServer(4);
		// Both params are set before login so the app reads them when it connects.
		_host.server().command("param CanSendAlarm false");
		_host.server().command("param CanRequestCall false");
		logIn(-1);
		goOnline();
		assertEquals(View.GONE, _ui.getTopView().findViewById(R.id.top_view_btn_warn).getVisibility());
		assertEquals(View.GONE, _ui.getTopView().findViewById(R.id.top_view_btn_call).getVisibility());
	}

	/*
	 * ############################## Helpers ####################################
	 */

	/**
	 * Logs in as ivanov at content version cp_ (-1: to the server already started).
	 */
	private UIContent logIn(int cp_) throws IOException
	{
		// A negative cp_ skips starting, for tests that start the server themselves to set params
		// or news first.
		if (cp_ >= 0)
			_host.startServer(cp_);
		_ui = _host.saveConnectionAndLogIn("ivanov", "1234", _gps);
		// Login counts as done when the modules are ready and the Home menu shows its exit row.
		_host.waitUntil(() -> _host.modulesReady() && _host.menuRowStartingWith("Выход") != null, WAIT_MSEC);
		return _ui;
	}

	/**
	 * AppHost.goOnline from the Home tab (opened first, as in clickMenu).
	 */
	private void goOnline()
	{
		showHome();
		_host.goOnline();
	}

	private String topText()
	{
		return ((TextView)_ui.getTopView().findViewById(R.id.top_view_text_info)).getText().toString();
	}

	private List<String> names(String... fieldNames_)
	{
		List<String> result = new ArrayList<String>();
		// Maps page field names of UIContent to their tab tags, so expectations are written as
		// page names yet compare with visiblePages.
		for (String name : fieldNames_)
			result.add(_host.page(name).getTabTag());
		return result;
	}

	/**
	 * The tags of the tabs that the tab bar shows, in order.
	 */
	private List<String> visiblePages()
	{
		List<String> result = new ArrayList<String>();
		// The i-th tab view of the widget is taken as the i-th page of UIContent's private _pages
		// array; hidden pages keep their tab view but not visible, so the result stays in page
		// order.
		android.widget.TabWidget tabs = (android.widget.TabWidget)_ui.getActivity().findViewById(android.R.id.tabs);
		CxViewPage[] pages = AppHost.field(_ui, "_pages");
		for (int i = 0; i < pages.length; i++)
			if (tabs.getChildTabViewAt(i).getVisibility() == View.VISIBLE)
				result.add(pages[i].getTabTag());
		return result;
	}

	/**
	 * Clicks the item of the Home menu from the Home tab (opened first, as in showHome).
	 */
	private void clickMenu(String text_)
	{
		showHome();
		_host.clickMenu(text_);
	}

	/**
	 * Opens the Home tab (as the driver does, when another page is shown).
	 */
	private void showHome()
	{
		// Compared by identity; Home is opened only when another page is current.
		if (_ui.getCurrentPage() != _host.home())
			_host.openPage("Home");
	}

	/**
	 * Clicks the cell that shows text_ in the app's parking grid dialog (grouped by parking
	 * groups) and presses its OK.
	 */
	private void chooseGridItem(Dialog dialog_, String text_)
	{
		ExpandableListView list = (ExpandableListView)dialog_.findViewById(R.id.listViewEx);
		// Each grid row holds up to three cells; a match in text cell i is clicked through layout
		// i of the same index.
		int[] cells = { R.id.text_1, R.id.text_2, R.id.text_3 };
		int[] layouts = { R.id.layout_1, R.id.layout_2, R.id.layout_3 };
		android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// Child views are built from the adapter rather than taken from the screen, so
				// cells in collapsed groups are found too.
				View row = adapter.getChildView(g, c, false, null, list);
				for (int i = 0; i < cells.length; i++) {
					TextView cell = (TextView)row.findViewById(cells[i]);
					// Invisible cells are skipped, so text left in an unused cell of a short row
					// can't match.
					if (cell != null && cell.getVisibility() == View.VISIBLE && text_.equals(cell.getText().toString())) {
						row.findViewById(layouts[i]).performClick();
						_host.clickOk(dialog_);
						return;
					}
				}
			}
		throw new AssertionError("No cell \"" + text_ + "\" in the dialog");
	}

	/**
	 * The app's web view dialog (a news item) while it is shown.
	 */
	private Dialog shownWebDialog()
	{
		// getShownDialogs also holds dialogs shown earlier; only those still showing and holding a
		// web view count.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.webView) != null)
				return dialog;
		return null;
	}

	private static String title(Dialog dialog_)
	{
		return ((TextView)dialog_.findViewById(R.id.alertTitle)).getText().toString();
	}

	private static String webContent(Dialog dialog_)
	{
		android.webkit.WebView view = (android.webkit.WebView)dialog_.findViewById(R.id.webView);
		// The shadow records the last loadDataWithBaseURL call; its data is the HTML as the app
		// passed it.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The news rubric dialog while it is shown.
	 */
	private Dialog rubricDialog()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.listViewEx) != null && "Рубрики".equals(title(dialog)))
				return dialog;
		return null;
	}

	/**
	 * The row of the rubric dialog that shows the item text_ (its group expanded).
	 */
	private View rubricItem(String text_)
	{
		long position = rubricItemPosition(text_);
		ExpandableListView list = (ExpandableListView)rubricDialog().findViewById(R.id.listViewEx);
		// A fresh view for the packed position is built from the adapter; it shows current data
		// but is not the view on screen.
		return list.getExpandableListAdapter().getChildView(ExpandableListView.getPackedPositionGroup(position),
			ExpandableListView.getPackedPositionChild(position), false, null, list);
	}

	private long rubricItemPosition(String text_)
	{
		ExpandableListView list = (ExpandableListView)rubricDialog().findViewById(R.id.listViewEx);
		android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (AppHost.texts(adapter.getChildView(g, c, false, null, list)).contains(text_))
					return ExpandableListView.getPackedPositionForChild(g, c);
		throw new AssertionError("No item \"" + text_ + "\" in the rubrics");
	}

	/**
	 * Taps the item text_ in the rubric dialog (its group expanded first, as the driver does).
	 */
	private void clickRubricItem(String text_)
	{
		long position = rubricItemPosition(text_);
		ExpandableListView list = (ExpandableListView)rubricDialog().findViewById(R.id.listViewEx);
		// The group is expanded first so the child is part of the flat list and
		// getFlatListPosition gives its place there.
		list.expandGroup(ExpandableListView.getPackedPositionGroup(position));
		int flat = list.getFlatListPosition(position);
		// performItemClick passes the row and its flat position to the list's click handling as a
		// tap would.
		list.performItemClick(rubricItem(text_), flat, 0);
		_host.idle();
	}

	private static boolean isItalic(View row_)
	{
		TextView text = (TextView)row_.findViewById(R.id.cx_list_item_text);
		// A null typeface counts as not italic; the bit test also accepts bold italic.
		return text.getTypeface() != null && (text.getTypeface().getStyle() & android.graphics.Typeface.ITALIC) != 0;
	}

	/**
	 * The group row of the current order page that shows text_ (null when there is none).
	 */
	private View orderRow(String text_)
	{
		// Reads the page's private _view; before the page is built it is null, the row counts as
		// absent and waitUntil keeps polling.
		View view = AppHost.field(_host.page("_pageCurrentOrder"), "_view");
		ExpandableListView list = view == null ? null : AppHost.expandableList(view);
		if (list == null)
			return null;
		android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Group views are built afresh from the adapter, so each poll sees the order's current
			// steps.
			View row = adapter.getGroupView(i, false, null, list);
			if (AppHost.texts(row).contains(text_))
				return row;
		}
		return null;
	}
}
