/*
 * Drives the taxi driver app end to end under Robolectric through AppHost, from login to the
 * parkings, tariff plans, chat, sounds and notices, crash and bad-data logs, and news pages. Each
 * test starts the host's server at a given cp level, logs in through a saved connection and waits
 * until the modules are ready and the menu has its exit row. It then taps tabs, rows, buttons and
 * dialogs as a driver would. It checks what the UI, toasts, sound pool, notification manager, app
 * files and the server's state text show. _host is per test, and _ui is set only by logIn. setUp
 * resets LogAndExceptionHandler's static registration so every test behaves as a new process, and
 * tearDown closes the host. The list helpers read rows through the adapters rather than from
 * laid-out children, so rows that are off screen count as well.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.GenericDataProxyWrapperBase;
import ru.cylevel.cx.android.common.service.CachedDataUtils;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.utils.DefaultExceptionHandler;
import ru.cylevel.cx.android.common.utils.LogAndExceptionHandler;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.android.taxi.driver.ui.UIContentBase;
import ru.cylevel.cx.android.taxi.driver.utils.Sounds;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublication;

/**
 * Parkings, driver tariff plans, chat, sounds and notices, crash and bad-data logs,
 * from the app's start: Login, logged in to the stand-in as ivanov (car 10, balance 1500, plan
 * "Смена 12 часов" bought and active).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class PagesJobsTest
{
	// The limit, in milliseconds, that every waitUntil in this class is given.
	private static final long WAIT_MSEC = 20000;

	// JUnit makes a new instance of the class for each test, so every test has its own host and
	// shares nothing with the others.
	private final AppHost _host = new AppHost();
	// Set only by logIn, so tests that never call it (the crash and bad-data tests) leave it null
	// and can't use showPage or pageView.
	private UIContent _ui;

	/**
	 * Each test is a new process of the app (its log goes to the test's files).
	 */
	@Before
	public void setUp() throws ReflectiveOperationException
	{
		// LogAndExceptionHandler keeps its once-per-process registration in static fields that
		// outlive a test in the same JVM; without this reset, later tests would skip registering
		// the log and handler.
		newProcess();
	}

	@After
	public void tearDown()
	{
		// Runs after failures too, so the next test never finds this test's host still open.
		_host.close();
	}

	/*
	 * ############################## Parkings ###################################
	 */

	/**
	 * cp >= 2: the grid of parkings grouped by their groups, as many a row as the preferences
	 * say, with cars and orders counts; a tap sets the parking, the info button shows what the
	 * server says of it.
	 */
	@Test
	public void parkingGridShowsCountsSetsTheParkingAndShowsItsInfo() throws Exception
	{
		// cp 4 is at least 2, so the parkings page is the grid rather than the cp 1 tree.
		logIn(4);
		_host.goOnline();
		_host.clickMenu("Отображение стоянок");
		// The column count is chosen before the page is shown, so the rows are built with three
		// cells: one row holds Вокзал and Рынок and the other holds Аэропорт alone, which gives
		// the two rows checked below.
		_host.chooseInLatestDialog("3 столбца");
		showPage("_pageParkings");
		ExpandableListView list = pageView("_pageParkings").findViewById(R.id.parkings_exlist);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (View row : parkingRows(list))
			rows.add(cellNames(row));
		assertEquals(2, rows.size());
		assertTrue(rows.toString(), rows.contains(Arrays.asList("Вокзал", "Рынок")) && rows.contains(Arrays.asList("Аэропорт")));
		// Orders counts read "-" until the server's counts arrive, so the asserts wait for the
		// first real value.
		_host.waitUntil(() -> !"-".equals(cellText(list, "Вокзал", R.id.text_orders_1)), WAIT_MSEC);
		assertEquals("1", cellText(list, "Вокзал", R.id.text_orders_1));
		assertEquals("1", cellText(list, "Рынок", R.id.text_orders_1));

		// A tap on the cell's layout sets the driver's parking; the server's state then records
		// driver 100 on parking 3, and the cars count of Рынок goes from 0 to 1.
		clickCell(list, "Рынок", R.id.layout_1);
		_host.waitUntil(() -> _host.serverState().contains("водитель 100, стоянка 3"), WAIT_MSEC);
		_host.waitUntil(() -> "1".equals(cellText(list, "Рынок", R.id.text_cars_1)), WAIT_MSEC);

		// The info button asks the server, and the alert is built from its answer: the name, then
		// the cars and orders counts, then the car on the parking.
		clickCell(list, "Рынок", R.id.button_info_1);
		_host.waitUntil(() -> _host.latestAlertMessage().startsWith("Стоянка \"Рынок\""), WAIT_MSEC);
		assertEquals("Стоянка \"Рынок\"\nМашин: 1, заказов: 1\nЛада Гранта А123ВС", _host.latestAlertMessage());
	}

	/**
	 * cp < 2: PageParkings_1_1, a tree of the parkings by group (a list without groups); a tap on
	 * a parking sets it.
	 */
	@Test
	public void parkingTreeAtCp1SetsTheParking() throws Exception
	{
		logIn(1);
		_host.goOnline();
		showPage("_pageParkings");
		ExpandableListView list = pageView("_pageParkings").findViewById(R.id.parkings_exlist);
		// The adapter is absent or empty until the parkings load, so the wait needs both checks.
		_host.waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0, WAIT_MSEC);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			groups.addAll(AppHost.texts(adapter.getGroupView(g, false, null, list)));
		assertTrue(groups.toString(), groups.contains("Центр") && groups.contains("Пригород"));

		// treeChild gives a packed position, which is unpacked into the group and child indexes
		// that the adapter calls take.
		long position = treeChild(list, "Аэропорт");
		int group = ExpandableListView.getPackedPositionGroup(position);
		int child = ExpandableListView.getPackedPositionChild(position);
		View row = adapter.getChildView(group, child, false, null, list);
		// The group is expanded first, so its child has a flat position in the list for
		// performItemClick.
		list.expandGroup(group);
		// performItemClick goes through the list's own click handling, as a tap does, with the
		// child's row view and id.
		list.performItemClick(row, list.getFlatListPosition(position), adapter.getChildId(group, child));
		_host.waitUntil(() -> _host.serverState().contains("водитель 100, стоянка 2"), WAIT_MSEC);
	}

	/*
	 * ############################## Driver tariff plans ########################
	 */

	@Test
	public void tariffPlanIsBoughtThenMadeActive() throws Exception
	{
		logIn(4);
		showPage("_pageDriverTariff");
		ExpandableListView list = pageView("_pageDriverTariff").findViewById(R.id.exListView);
		// The three section rows are there on their own; more than three rows means the plans have
		// arrived.
		_host.waitUntil(() -> tariffRows(list).size() > 3, WAIT_MSEC);
		assertEquals(Arrays.asList("Активный тариф", "Смена 12 часов (300.00)", "Приобретенные тарифы", "Смена 12 часов (300.00)",
			"Доступные тарифы", "Смена 12 часов (300.00)", "Сутки (500.00)"), tariffRows(list));

		// Tapping a plan under the available section asks for a purchase confirmation, which
		// confirm answers.
		clickTariffRow(list, "Доступные тарифы", "Сутки (500.00)");
		_host.confirm("Купить тариф Сутки (500.00)?");
		// A purchase is seen when the plan shows in any row above the available section, which
		// means among the active or bought plans.
		_host.waitUntil(() -> tariffRows(list).subList(0, tariffRows(list).indexOf("Доступные тарифы")).contains("Сутки (500.00)"), WAIT_MSEC);
		// 1500 less the 500 of the plan leaves 1000; (?s) lets .* span the lines of the state
		// text, and [.,] accepts either decimal separator.
		assertTrue(_host.serverState(), _host.serverState().matches("(?s).*Водитель 100 [^\\n]*: баланс 1000[.,]00.*"));

		clickTariffRow(list, "Приобретенные тарифы", "Сутки (500.00)");
		_host.confirm("Активировать тариф Сутки (500.00)?");
		// Row 1 is the one under the active plan header, so it names the plan that is now active.
		_host.waitUntil(() -> "Сутки (500.00)".equals(tariffRows(list).get(1)), WAIT_MSEC);
	}

	/**
	 * Offline the tariffs page's call fails; a later call starts a new load instead of waiting for
	 * the failed one.
	 */
	@Test
	public void tariffPlansLoadAgainAfterAFailedLoad() throws Exception
	{
		logIn(4);
		// The server is stopped and the test waits until the UI reports itself offline, so both
		// calls below fail.
		_host.server().stop();
		_host.waitUntil(() -> Boolean.FALSE.equals(_ui.getIsOnline()), WAIT_MSEC);
		List<String> errors = new ArrayList<String>();
		// Collects every error message, so the test can tell the outcome of the first call from
		// that of the second.
		UIContentBase.ServiceCallCB callback = new UIContentBase.ServiceCallCB(_ui) {
			@Override
			public void onError(String message_)
			{
				errors.add(message_);
			}
		};

		_ui.startCall("Taxi.GetTariffs", callback);
		_host.waitUntil(() -> errors.size() == 1, WAIT_MSEC);
		// The same call is started again after the failure; if it waited for the failed load
		// instead of making a new one, errors would stay at one and the wait below would time out.
		_ui.startCall("Taxi.GetTariffs", callback);
		_host.waitUntil(() -> errors.size() == 2, WAIT_MSEC);
		assertTrue(errors.get(1), errors.get(1).startsWith("Не удалось загрузить информацию о тарифных планах"));
	}

	/**
	 * A driver with no plans sees the placeholders; a plan dearer than the balance is not bought,
	 * and the server's refusal is shown.
	 */
	@Test
	public void tariffPlanDearerThanTheBalanceIsRefused() throws Exception
	{
		// An account with no plans and, by the assert at the end, a balance of 200: less than the
		// 500 of the plan it tries to buy.
		logIn(4, "petrov", "4321");
		showPage("_pageDriverTariff");
		ExpandableListView list = pageView("_pageDriverTariff").findViewById(R.id.exListView);
		_host.waitUntil(() -> tariffRows(list).size() > 3, WAIT_MSEC);
		List<String> rows = Arrays.asList("Активный тариф", "Отсутствует активный тариф", "Приобретенные тарифы",
			"Нет приобретенных тарифов", "Доступные тарифы", "Смена 12 часов (300.00)", "Сутки (500.00)");
		assertEquals(rows, tariffRows(list));

		clickTariffRow(list, "Доступные тарифы", "Сутки (500.00)");
		_host.confirm("Купить тариф Сутки (500.00)?");
		// String.valueOf turns a missing toast into "null", so the wait goes on instead of
		// throwing until the refusal toast appears.
		_host.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Не удалось приобрести тарифный план: "), WAIT_MSEC);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Недостаточно средств"));
		// A refused purchase leaves the rows and the balance exactly as they were.
		assertEquals(rows, tariffRows(list));
		assertTrue(_host.serverState(), _host.serverState().matches("(?s).*Водитель 101 [^\\n]*: баланс 200[.,]00.*"));
	}

	/*
	 * ############################## Chat #######################################
	 */

	@Test
	public void chatSendsTextButNotBlankAndFillsTemplates() throws Exception
	{
		logIn(4);
		showPage("_pageChat");
		View view = pageView("_pageChat");
		ListView messages = view.findViewById(R.id.chat_messages_list);
		_host.waitUntil(() -> chatTexts(messages).contains("Добрый день! Удачной смены."), WAIT_MSEC);
		EditText text = view.findViewById(R.id.chat_message_text);

		// A text of spaces alone is sent first; the count below shows that only the real message
		// reached the server.
		text.setText("   ");
		view.findViewById(R.id.chat_btn_send).performClick();
		text.setText("Буду через 10 минут");
		view.findViewById(R.id.chat_btn_send).performClick();
		_host.waitUntil(() -> chatTexts(messages).contains("Буду через 10 минут"), WAIT_MSEC);
		// A sent message empties the input field.
		assertEquals("", text.getText().toString());
		// Exactly one message from driver 100 in the server's state proves the blank text was
		// never sent.
		assertEquals(1, count(_host.serverState(), "от водителя 100 (Сообщение)"));

		View templates = view.findViewById(R.id.chat_btn_templates);
		assertEquals(View.VISIBLE, templates.getVisibility());
		templates.performClick();
		// The templates dialog is shown only once the looper runs, so the test idles before
		// choosing in it.
		_host.idle();
		_host.chooseInLatestDialog("Подъехал, жду");
		// The chosen template goes into the input field and is not sent.
		assertEquals("Подъехал, жду", text.getText().toString());
	}

	/*
	 * ############################## Sounds and notices ########################
	 */

	/**
	 * A message from the dispatcher appears in the chat with its sound and notice: sound and
	 * a toast by default, the sound alone once "Звук" is chosen for "Сообщение" in the
	 * preferences.
	 */
	@Test
	public void dispatcherMessageAppearsWithSoundAndNoticeByTheChosenMode() throws Exception
	{
		logIn(4);
		showPage("_pageChat");
		ListView messages = pageView("_pageChat").findViewById(R.id.chat_messages_list);
		_host.waitUntil(() -> chatTexts(messages).contains("Добрый день! Удачной смены."), WAIT_MSEC);

		// The server command pushes a dispatcher message to driver 100, which the service delivers
		// to the chat.
		_host.server().command("chat 100 Подъезжайте к вокзалу");
		_host.waitUntil(() -> chatTexts(messages).contains("Подъезжайте к вокзалу"), WAIT_MSEC);
		_host.waitUntil(() -> "Новое сообщение:\nПодъезжайте к вокзалу".equals(ShadowToast.getTextOfLatestToast()), WAIT_MSEC);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.message_new));

		showPage("Home");
		_host.clickMenu("Сообщение");
		_host.chooseInLatestDialog("Звук");
		// The played sounds are cleared and the toast count is noted, so the checks below see only
		// the second message.
		shadowOf(soundPool()).clearPlayed();
		int toasts = ShadowToast.shownToastCount();
		_host.server().command("chat 100 Заказ у вокзала снят");
		_host.waitUntil(() -> shadowOf(soundPool()).wasResourcePlayed(R.raw.message_new), WAIT_MSEC);
		// Idling gives any toast time to show, so an unchanged count proves that sound-only mode
		// showed none.
		_host.idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/**
	 * While MainTabs is away (no UI attached) the service shows its notice in the status bar; it
	 * goes when the UI comes back.
	 */
	@Test
	public void statusBarNoticeIsShownWhileNoUiIsAttached() throws Exception
	{
		logIn(4);
		NotificationManager manager = (NotificationManager)_host.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// No status bar notice is shown while MainTabs is attached.
		assertEquals(0, shadowOf(manager).size());

		// Pausing and stopping MainTabs detaches the UI from the service, which then shows its
		// notice.
		mainTabs().pause().stop();
		_host.waitUntil(() -> shadowOf(manager).size() == 1, WAIT_MSEC);
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		// The notice's title is the app's local_service_started string.
		assertEquals(_host.getApplication().getText(R.string.local_service_started).toString(),
			String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)));

		// Restarting and resuming MainTabs attaches the UI again, and the notice is removed.
		mainTabs().restart().resume();
		_host.waitUntil(() -> shadowOf(manager).size() == 0, WAIT_MSEC);
	}

	/*
	 * ############################## Crash and bad-data logs ###################
	 */

	/**
	 * The app's handler writes an uncaught exception to its log (a ".log" file, which is sent
	 * with the logs) and to a ".stacktrace" file, then hands it to the platform's handler.
	 */
	@Test
	public void uncaughtExceptionIsWrittenToTheLog() throws Exception
	{
		// The app replaces the JVM-wide default handler, so the one in place before the test is
		// kept and restored in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// what Android's runtime puts in place before the app starts
		Thread.setDefaultUncaughtExceptionHandler((t_, e_) -> handedOn.add(e_));
		try {
			_host.startServer(4);
			_host.saveConnection("Стенд", "ivanov", "1234");
			_host.startLogin();
			// The crash must come after the app has installed DefaultExceptionHandler during
			// startup, or the app's handler would never see it.
			_host.waitUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler, WAIT_MSEC);

			// The exception is thrown on its own thread, so it is uncaught there and goes to the
			// default handler rather than failing the test thread.
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("Сбой для проверки");
			}, "crash");
			crash.start();
			// The handler runs on the crash thread before that thread ends, so join makes sure the
			// log, the trace file and the handed-on list are written before they are checked.
			crash.join();

			// Exactly one exception reached the earlier handler: the app's handler passed it on
			// once.
			assertEquals(1, handedOn.size());
			assertEquals("Сбой для проверки", handedOn.get(0).getMessage());
			// the app's log: LogUI.log or, where the service's process registered first, LogService.log
			StringBuilder log = new StringBuilder();
			// Every ".log" file is read and joined, since which of the two log files the app wrote
			// depends on which process registered first.
			for (String name : _host.getApplication().getFilesDir().list((dir_, name_) -> name_.endsWith(".log")))
				log.append(appText(name));
			assertTrue(log.toString(), log.indexOf("CxUnhandledException") >= 0 && log.indexOf("java.lang.IllegalStateException: Сбой для проверки") >= 0);
			String[] traces = _host.getApplication().getFilesDir().list((dir_, name_) -> name_.endsWith(".stacktrace"));
			// A single ".stacktrace" file holds the trace.
			assertEquals(1, traces.length);
			assertTrue(appText(traces[0]).contains("java.lang.IllegalStateException: Сбой для проверки"));
		} finally {
			// Put back even when an assert fails, so other tests keep the JVM's handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * Offline data kept in the cache that the server can't take (here cut short: it names one order
	 * and holds none): the login fails and the app keeps the data with the server's answer in a
	 * ".cxbaddata" file, which is sent with the logs.
	 */
	@Test
	public void offlineDataTheServerRefusesIsKeptAsBadDataReport() throws Exception
	{
		_host.startServer(4);
		_host.saveConnection("Стенд", "ivanov", "1234");
		// The payload is built value by value; its last value is a count of one with nothing after
		// it, so the server can't read the data.
		byte[] offline = BinaryRWHelper.write(l_ -> {
			l_.putNLong(10L);
			l_.putNLong(100L);
			l_.putNInt(1);
		});
		// named as the app names the cache of its connection (the address as it connects to it)
		String cache = CachedDataUtils.getFileNameStart("http://" + _host.serverAddress(), "ivanov") + new Date().getTime() + CachedDataUtils.CACHE_FILE_END;
		try (FileOutputStream out = _host.getApplication().openFileOutput(cache, Context.MODE_PRIVATE)) {
			// The cache file holds an int of 1 followed by the payload written with its size.
			BinaryRWHelper.write(out, l_ -> {
				l_.putInt(1);
				l_.putWithSize(offline);
			});
		}
		// The exact bytes of the file are kept, to compare them with the copy inside the report.
		byte[] cached = Files.readAllBytes(_host.getApplication().getFileStreamPath(cache).toPath());

		_host.startLogin();
		// Choosing the connection starts the login, which sends the cached offline data to the
		// server.
		_host.clickConnection("Стенд");
		// The report's name is derived from the cache file's name.
		File report = _host.getApplication().getFileStreamPath(CachedDataUtils.getBadDataFileName(cache));
		_host.waitUntil(report::exists, WAIT_MSEC);

		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(Files.readAllBytes(report.toPath())));
		// The report is read in the order it was written: result code, message, two date-times,
		// then the cached bytes.
		DataReaderLevel level = reader.get();
		assertEquals(RequestResult.INTERNAL_ERROR, level.readInt());
		assertTrue(level.readString().startsWith("Не удалось принять данные, сохраненные без связи"));
		assertNotNull(level.readDateTime());
		// The second date-time is read only to reach the bytes after it.
		level.readDateTime();
		assertTrue(Arrays.equals(cached, level.readByteArray()));
		// The login failed, so MainTabs was never started.
		assertNull(_host.mainTabs());
	}

	/*
	 * ############################## News withdrawn while away #################
	 */

	/**
	 * An important news item withdrawn while the driver is away (no UI attached) does not pop up
	 * when the UI comes back: the module drops it from the publications it keeps
	 * (ExtraFunctionsModule_1_3.onDeltaDelete).
	 */
	@Test
	public void withdrawnImportantNewsDoesNotPopUp() throws Exception
	{
		logIn(3);
		// The UI is detached first, so the news item arrives while the driver is away.
		mainTabs().pause().stop();
		// The server's answer to the news command contains "Новость <id> "; the group captures the
		// id of the new item.
		Matcher m = Pattern.compile("Новость (\\d+) ")
			.matcher(_host.server().command("news Собрание водителей | content=<p>В пятницу в 10:00</p>"));
		assertTrue(m.find());
		final long id = Long.parseLong(m.group(1));
		// The service must hold the item before it is withdrawn, and must have dropped it before
		// the UI comes back.
		_host.waitUntil(() -> servicePublications().contains(id), WAIT_MSEC);
		_host.server().command("unnews " + id);
		_host.waitUntil(() -> !servicePublications().contains(id), WAIT_MSEC);

		mainTabs().restart().resume();
		// A second item published after the UI returns proves that news dialogs do pop up, so a
		// single title means the withdrawn item never did.
		_host.server().command("news Смена графика | content=<p>С понедельника</p>");
		_host.waitUntil(() -> !webDialogTitles().isEmpty(), WAIT_MSEC);
		assertEquals(Collections.singletonList("Смена графика"), webDialogTitles());
	}

	/*
	 * ############################## Helpers ####################################
	 */

	private UIContent logIn(int cp_) throws IOException
	{
		// The default account of the tests: car 10, balance 1500, one plan bought and active.
		return logIn(cp_, "ivanov", "1234");
	}

	private UIContent logIn(int cp_, String login_, String password_) throws IOException
	{
		// The server must be running at level cp_ before the login starts.
		_host.startServer(cp_);
		_ui = _host.saveConnectionAndLogIn(login_, password_, true);
		// Login counts as finished only when the modules are ready and the menu has its exit row.
		_host.waitUntil(() -> _host.modulesReady() && _host.menuRowStartingWith("Выход") != null, WAIT_MSEC);
		return _ui;
	}

	/**
	 * The view of a page, as the pager made it.
	 */
	private View pageView(String fieldName_)
	{
		// page finds the page by the name of its field in the UI, and pageView gives the view that
		// the pager built for it.
		return _host.pageView(_host.page(fieldName_));
	}

	/**
	 * Taps the tab of the page, as the driver does.
	 */
	private void showPage(String fieldName_)
	{
		CxViewPage page = _host.page(fieldName_);
		// _pages is in tab order, so a page's index in it is the index of its tab.
		CxViewPage[] pages = AppHost.field(_ui, "_pages");
		TabWidget tabs = (TabWidget)_ui.getActivity().findViewById(android.R.id.tabs);
		for (int i = 0; i < pages.length; i++)
			if (pages[i] == page) {
				// A page whose tab is hidden is not offered at this cp, so tapping it would not
				// show what a driver sees.
				assertEquals("The tab is not shown", View.VISIBLE, tabs.getChildTabViewAt(i).getVisibility());
				tabs.getChildTabViewAt(i).performClick();
				// The tab switch takes effect only once the looper runs.
				_host.idle();
				assertEquals(page, _ui.getCurrentPage());
				return;
			}
		throw new AssertionError("No page " + fieldName_);
	}

	/*
	 * The parking grid: rows of three cells (text_N, text_cars_N, text_orders_N, button_info_N
	 * in layout_N), in groups or in a flat list.
	 */

	private static final int[] CELL_TEXTS = { R.id.text_1, R.id.text_2, R.id.text_3 };

	// Maps the first-cell id of a column kind to that kind's id in cell cell_ (0 to 2):
	// (R.id.text_cars_1, 2) gives R.id.text_cars_3; any other id1_ fails.
	private static int cellIndex(int id1_, int cell_)
	{
		int[][] ids = { { R.id.text_1, R.id.text_2, R.id.text_3 }, { R.id.text_cars_1, R.id.text_cars_2, R.id.text_cars_3 },
			{ R.id.text_orders_1, R.id.text_orders_2, R.id.text_orders_3 }, { R.id.button_info_1, R.id.button_info_2, R.id.button_info_3 },
			{ R.id.layout_1, R.id.layout_2, R.id.layout_3 } };
		for (int[] row : ids)
			if (row[0] == id1_)
				return row[cell_];
		throw new AssertionError("Not a cell view");
	}

	/**
	 * The rows of the parking list as its adapter makes them (children of the groups, or the
	 * groups of the flat list).
	 */
	private static List<View> parkingRows(ExpandableListView list_)
	{
		List<View> result = new ArrayList<View>();
		ExpandableListAdapter adapter = list_.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// A group with no children is itself a row, as in the flat list; a group with children
			// adds only its children.
			if (adapter.getChildrenCount(g) == 0)
				result.add(adapter.getGroupView(g, false, null, list_));
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				result.add(adapter.getChildView(g, c, false, null, list_));
		}
		return result;
	}

	/**
	 * The view id1_ (the view of the first cell: R.id.text_cars_1 ...) of the cell that shows the
	 * parking name_.
	 */
	private static View cellView(ExpandableListView list_, String name_, int id1_)
	{
		// Only cells whose layout is shown are matched, since a row with fewer parkings than
		// columns hides its extra cells; rows without the text ids are passed over.
		for (View row : parkingRows(list_))
			for (int i = 0; i < CELL_TEXTS.length; i++) {
				TextView text = (TextView)row.findViewById(CELL_TEXTS[i]);
				if (text != null && row.findViewById(cellIndex(R.id.layout_1, i)).getVisibility() == View.VISIBLE
					&& name_.equals(text.getText().toString()))
					return row.findViewById(cellIndex(id1_, i));
			}
		throw new AssertionError("No parking \"" + name_ + "\" in the list");
	}

	/**
	 * The names of the parkings a grid row shows, in its cells' order.
	 */
	private static List<String> cellNames(View row_)
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < CELL_TEXTS.length; i++)
			if (row_.findViewById(cellIndex(R.id.layout_1, i)).getVisibility() == View.VISIBLE)
				result.add(((TextView)row_.findViewById(CELL_TEXTS[i])).getText().toString());
		return result;
	}

	private static String cellText(ExpandableListView list_, String name_, int id1_)
	{
		return ((TextView)cellView(list_, name_, id1_)).getText().toString();
	}

	private void clickCell(ExpandableListView list_, String name_, int id1_)
	{
		cellView(list_, name_, id1_).performClick();
		_host.idle();
	}

	private static int count(String text_, String part_)
	{
		int result = 0;
		// Each search starts one character after the previous match, so overlapping matches count:
		// "aaa" holds "aa" twice.
		for (int i = text_.indexOf(part_); i >= 0; i = text_.indexOf(part_, i + 1))
			result++;
		return result;
	}

	/**
	 * The sound pool of the app's Sounds.
	 */
	private static SoundPool soundPool()
	{
		try {
			// Sounds keeps its pool in a static field, which is read by reflection; a null value
			// means Sounds was never initialized.
			Field f = Sounds.class.getDeclaredField("soundPool");
			f.setAccessible(true);
			SoundPool result = (SoundPool)f.get(null);
			assertNotNull("Sounds are not initialized", result);
			return result;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The texts of the chat messages as the list shows them.
	 */
	private static List<String> chatTexts(ListView list_)
	{
		List<String> result = new ArrayList<String>();
		ListAdapter adapter = list_.getAdapter();
		// A list with no adapter yet gives an empty list; rows without a message_text view are
		// skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView text = (TextView)adapter.getView(i, null, list_).findViewById(R.id.message_text);
			if (text != null)
				result.add(text.getText().toString());
		}
		return result;
	}

	/**
	 * The rows of the tariff page, each by its first text.
	 */
	private static List<String> tariffRows(ExpandableListView list_)
	{
		List<String> result = new ArrayList<String>();
		ExpandableListAdapter adapter = list_.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> texts = AppHost.texts(adapter.getGroupView(g, false, null, list_));
			// A row with no text still adds an entry, so every index in the result is the group's
			// position, which clickTariffRow relies on.
			result.add(texts.isEmpty() ? "" : texts.get(0));
		}
		return result;
	}

	/**
	 * Taps the row name_ below the separator section_.
	 */
	private void clickTariffRow(ExpandableListView list_, String section_, String name_)
	{
		List<String> rows = tariffRows(list_);
		// The search starts just after the section header, so the same plan listed in an earlier
		// section is not tapped; a missing section gives -1 and the search starts at row 0.
		for (int g = rows.indexOf(section_) + 1; g < rows.size(); g++)
			if (name_.equals(rows.get(g))) {
				// The click goes to a new group view from the adapter, the same view that the list
				// would show for that row.
				list_.getExpandableListAdapter().getGroupView(g, false, null, list_).performClick();
				_host.idle();
				return;
			}
		throw new AssertionError("No tariff \"" + name_ + "\" in " + rows);
	}

	/**
	 * The packed position of the parking name_ in the tree of PageParkings_1_1.
	 */
	private static long treeChild(ExpandableListView list_, String name_)
	{
		ExpandableListAdapter adapter = list_.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				for (String text : AppHost.texts(adapter.getChildView(g, c, false, null, list_)))
					if (text.startsWith(name_))
						return ExpandableListView.getPackedPositionForChild(g, c);
		throw new AssertionError("No parking \"" + name_ + "\" in the tree");
	}

	/**
	 * A new process of the app: what LogAndExceptionHandler registered once per process is gone.
	 */
	private static void newProcess() throws ReflectiveOperationException
	{
		// _isRegistered becomes false and stackTraceFileList becomes null, so the next
		// registration runs as it does in a fresh process.
		for (String name : new String[] { "_isRegistered", "stackTraceFileList" }) {
			Field f = LogAndExceptionHandler.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, "_isRegistered".equals(name) ? (Object)Boolean.FALSE : null);
		}
	}

	private String appText(String name_) throws IOException
	{
		// The logs hold Cyrillic text, so they are decoded as UTF-8.
		return new String(Files.readAllBytes(_host.getApplication().getFileStreamPath(name_).toPath()), "UTF-8");
	}

	/**
	 * The controller of MainTabs that the host drives.
	 */
	private ActivityController<?> mainTabs()
	{
		// The host's _main field, the controller through which the tests pause, stop, restart and
		// resume MainTabs.
		return AppHost.field(_host, "_main");
	}

	/**
	 * The IDs of the publications in the service's news view.
	 */
	private List<Long> servicePublications()
	{
		ServiceContent<?, ?> content = (ServiceContent<?, ?>)_host.service().getContent();
		// The news view is read from the extra functions module's field; a missing view or value
		// gives an empty list.
		GenericDataProxyWrapperBase<?, ?> view = AppHost.field(content.getExtraFunctionsModule(), "_viewNewsPublications");
		List<Long> result = new ArrayList<Long>();
		if (view != null && view.get() != null)
			for (Object p : view.get().getInnerList())
				result.add(((NewsPublication)p).ID);
		return result;
	}

	/**
	 * The titles of the news items (web view dialogs) shown so far.
	 */
	private static List<String> webDialogTitles()
	{
		List<String> result = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.webView) != null)
				result.add(((TextView)dialog.findViewById(R.id.alertTitle)).getText().toString());
		return result;
	}
}
