package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.CxServiceState;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.android.taxi.login.ConnectionInfo;
import ru.cylevel.cx.android.taxi.login.ConnectionInfoForm;
import ru.cylevel.cx.android.taxi.login.ConnectionInfoList;
import ru.cylevel.cx.android.taxi.login.Login;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.communication.LoginRequestData;
import ru.cylevel.cx.crossplatform.data.communication.LoginResponseData;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.CallbackRequestDataExtra;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;

/**
 * Connections on Login and in ConnectionInfoForm, links, sending logs, logging
 * in with its outcomes, exit and the service's own reconnect, run from Login against the
 * dispatch-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class ConnectionJobsTest
{
	// Upper bound in milliseconds for every poll in this class.
	private static final long WAIT_MSEC = 20000;
	// These messages are matched by exact equality in findDialog, so they must stay character for
	// character the same as the app's texts.
	private static final String MESSAGE_UPDATE_REQUIRED = "Для подключения к данному серверу необходимо обновить приложение.\nПерейти в Google Play?";
	private static final String MESSAGE_SEND_LOGS = "ВНИМАНИЕ! Объем передаваемой информации может достигнуть нескольких мегабайт,"
		+ "рекомендуется использовать высокоскоростное безлимитное подключение или Wi-Fi.\nПосле отправки файлы будут удалены, продолжить?";

	private final AppHost _host = new AppHost();

	@After
	public void tearDown()
	{
		_host.close();
	}

	/*
	 * ############################## Start ######################################
	 */

	@Test
	public void loginShowsVersionAndSavedConnections() throws Exception
	{
		_host.startServer(4);
		_host.saveConnection("Первое", "ivanov", "1234");
		_host.saveConnection("Второе", "petrov", null);
		Login login = _host.startLogin();

		assertEquals("Версия: 1.0", ((TextView)login.findViewById(R.id.text_version)).getText().toString());
		// The list always starts with the create-connection caption, followed by the saved
		// connections in the order they were saved.
		assertEquals(Arrays.asList(login.getString(R.string.caption_create_connection), "Первое", "Второе"), _host.connectionTexts());
	}

	/*
	 * ############################## Create #####################################
	 */

	@Test
	public void createdConnectionIsListedAndSaved() throws Exception
	{
		_host.startServer(4);
		_host.startLogin();
		ConnectionInfoForm form = openNewForm();
		fill(form, "Новое", "petrov", "4321", _host.serverAddress());
		form.findViewById(R.id.button_ok).performClick();
		// Clicking OK only finishes the form; returnFromForm delivers its result so that Login
		// adds the new item to its list.
		returnFromForm(form);

		assertTrue(_host.connectionTexts().contains("Новое"));
		// savedConnection forces Login's onPause first, so the file already holds the new item
		// when it is read.
		ConnectionInfo saved = savedConnection("Новое");
		assertEquals("petrov", saved.Login);
		assertEquals("4321", saved.Password);
		assertEquals(_host.serverAddress(), saved.Server1);
	}

	@Test
	public void formRefusesEmptyLoginThenEmptyServer() throws Exception
	{
		_host.startServer(4);
		_host.startLogin();
		ConnectionInfoForm form = openNewForm();
		String empty = form.getString(R.string.error_is_empty);

		// The login is a single space and is refused like an empty one, and the form stays open.
		fill(form, "Новое", " ", "", "");
		form.findViewById(R.id.button_ok).performClick();
		assertEquals(empty, String.valueOf(edit(form, R.id.value_login).getError()));
		assertFalse(form.isFinishing());

		// Once the login is valid the error moves to the first server field, so the login is
		// checked before the server.
		edit(form, R.id.value_login).setText("petrov");
		form.findViewById(R.id.button_ok).performClick();
		assertEquals(empty, String.valueOf(edit(form, R.id.value_server1).getError()));
		assertFalse(form.isFinishing());
	}

	@Test
	public void unusualServerAddressAsksFirst() throws Exception
	{
		_host.startServer(4);
		_host.startLogin();
		ConnectionInfoForm form = openNewForm();
		// A bare host without the port and path that serverAddress carries (host:port/path) makes
		// the form ask before accepting.
		fill(form, "Новое", "petrov", "", "127.0.0.1");

		form.findViewById(R.id.button_ok).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(question).getMessage().toString().startsWith("Обычно адрес сервера имеет формат"));
		// The negative answer keeps the form open so the address can be changed.
		press(question, AlertDialog.BUTTON_NEGATIVE); // "Изменить"
		assertFalse(form.isFinishing());

		form.findViewById(R.id.button_ok).performClick();
		// Accepting the same address finishes the form with RESULT_INSERT, because it was opened
		// for a new connection.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // "Применить"
		assertTrue(form.isFinishing());
		assertEquals(ConnectionInfoForm.RESULT_INSERT, shadowOf(form).getResultCode());
	}

	/*
	 * ############################## Edit, copy, remove #########################
	 */

	@Test
	public void settingsPasswordGuardsEditing() throws Exception
	{
		_host.startServer(4);
		// A settings password with both modes enabled, so the form opens only after the right
		// password is entered.
		saveConnection("Защищённое", "ivanov", "1234", "секрет", ConnectionInfo.EDIT_MODE_ENABLE, ConnectionInfo.EDIT_MODE_ENABLE);
		Login login = _host.startLogin();

		clickOptions("Защищённое");
		enterSettingsPassword("не тот");
		assertEquals("Некорректный пароль", ShadowToast.getTextOfLatestToast());
		// A wrong password shows a toast and starts no form, so nothing is queued for startedForm.
		assertNull(shadowOf(login).getNextStartedActivityForResult());

		clickOptions("Защищённое");
		enterSettingsPassword("секрет");
		ConnectionInfoForm form = startedForm();
		assertEquals("ivanov", edit(form, R.id.value_login).getText().toString());
		edit(form, R.id.value_name).setText("Переименованное");
		form.findViewById(R.id.button_ok).performClick();
		returnFromForm(form);

		assertEquals(Arrays.asList(login.getString(R.string.caption_create_connection), "Переименованное"), _host.connectionTexts());
	}

	@Test
	public void formKeepsFieldsTheConnectionLocks() throws Exception
	{
		_host.startServer(4);
		// The login is locked and the addresses are hidden, while the name stays editable.
		ConnectionInfo info = saveConnection("Выданное", "ivanov", "1234", null, ConnectionInfo.EDIT_MODE_DISABLE,
			ConnectionInfo.EDIT_MODE_HIDDEN);
		_host.startLogin();

		clickOptions("Выданное");
		ConnectionInfoForm form = startedForm();
		assertFalse(edit(form, R.id.value_login).isEnabled());
		assertEquals(View.GONE, edit(form, R.id.value_server1).getVisibility());
		assertEquals(View.GONE, edit(form, R.id.value_server2).getVisibility());
		assertTrue(edit(form, R.id.value_name).isEnabled());
		form.findViewById(R.id.button_ok).performClick();
		returnFromForm(form);

		// The hidden address fields are saved with the value already stored, not emptied.
		assertEquals(info.Server1, savedConnection("Выданное").Server1);
	}

	@Test
	public void copyGetsNewIdAndName() throws Exception
	{
		_host.startServer(4);
		ConnectionInfo original = _host.saveConnection("Стенд", "ivanov", "1234");
		Login login = _host.startLogin();

		clickOptions("Стенд");
		ConnectionInfoForm form = startedForm();
		form.findViewById(R.id.button_copy).performClick();
		// The positive answer confirms the copy; the form finishes and Login saves the copy under
		// the name plus " Копия".
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		returnFromForm(form);

		assertEquals("Подключение успешно скопировано.\nНовое наименование: Стенд Копия", ShadowToast.getTextOfLatestToast());
		// Login opens the copy for editing at once
		ConnectionInfoForm copyForm = startedForm();
		assertEquals("Стенд Копия", edit(copyForm, R.id.value_name).getText().toString());
		// Cancelling the copy's form still needs returnFromForm, so the finished form's result is
		// consumed and the list refreshed.
		copyForm.findViewById(R.id.button_cancel).performClick();
		returnFromForm(copyForm);

		assertEquals(Arrays.asList(login.getString(R.string.caption_create_connection), "Стенд", "Стенд Копия"), _host.connectionTexts());
		ConnectionInfo copy = savedConnection("Стенд Копия");
		// The copy gets an ID of its own, while the original keeps its ID.
		assertNotEquals(original.ID, copy.ID);
		assertEquals(original.ID, savedConnection("Стенд").ID);
	}

	@Test
	public void removedConnectionLeavesTheList() throws Exception
	{
		_host.startServer(4);
		_host.saveConnection("Первое", "ivanov", "1234");
		_host.saveConnection("Второе", "petrov", "4321");
		Login login = _host.startLogin();

		clickOptions("Второе");
		ConnectionInfoForm form = startedForm();
		form.findViewById(R.id.button_remove).performClick();
		// Removal happens only after the confirmation's positive answer.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		returnFromForm(form);

		assertEquals(Arrays.asList(login.getString(R.string.caption_create_connection), "Первое"), _host.connectionTexts());
		// The file holds one connection afterwards, matching the single row after the create row.
		assertEquals(1, savedConnections().size());
	}

	/*
	 * ############################## Link #######################################
	 */

	@Test
	public void linkAddsConnection() throws Exception
	{
		_host.startServer(4);
		ConnectionInfo info = connection("Из ссылки", "petrov", _host.serverAddress());
		// The link carries info's serialized bytes, and the added connection keeps its ID, as
		// checked below.
		startLoginWithLink(info);

		// The question quotes the name and shows Server1 exactly as encoded in the link.
		press(dialog("Применить параметры подключения \"Из ссылки\"?\nСервер: " + _host.serverAddress()), AlertDialog.BUTTON_POSITIVE);
		_host.idle();

		assertEquals("Подключение \"Из ссылки\" добавлено успешно", ShadowToast.getTextOfLatestToast());
		assertTrue(_host.connectionTexts().contains("Из ссылки"));
		assertEquals(info.ID, savedConnection("Из ссылки").ID);
	}

	@Test
	public void linkUpdatesConnectionWithItsId() throws Exception
	{
		_host.startServer(4);
		ConnectionInfo saved = _host.saveConnection("Стенд", "ivanov", "1234");
		ConnectionInfo info = connection("Стенд новый", "ivanov", "10.0.0.1:8080/driver");
		// A link whose ID equals a saved connection's ID updates that connection instead of adding
		// one, so the count stays 1 and Server1 is replaced.
		info.ID = saved.ID;
		startLoginWithLink(info);

		press(dialog("Применить параметры подключения \"Стенд новый\"?\nСервер: 10.0.0.1:8080/driver"), AlertDialog.BUTTON_POSITIVE);
		_host.idle();

		assertEquals("Подключение \"Стенд новый\" обновлено успешно", ShadowToast.getTextOfLatestToast());
		assertEquals(1, savedConnections().size());
		assertEquals("10.0.0.1:8080/driver", savedConnection("Стенд новый").Server1);
	}

	@Test
	public void linkWithoutIdIsRefused() throws Exception
	{
		_host.startServer(4);
		ConnectionInfo info = connection("Без идентификатора", "petrov", _host.serverAddress());
		// Without an ID the link is refused with a toast before any question, and only the create
		// row is listed.
		info.ID = null;
		startLoginWithLink(info);

		assertEquals("Некорректные параметры подключения. Не указан идентификатор", ShadowToast.getTextOfLatestToast());
		assertEquals(1, _host.connectionTexts().size());
	}

	@Test
	public void cutLinkLeavesLoginWithItsList() throws Exception
	{
		_host.startServer(4);
		// Only the first five characters of the Base64 text are passed, so the link's data cannot
		// be read; Login stays open with its list unchanged.
		String data = Base64.encodeLines(connection("Обрезанная", "petrov", _host.serverAddress()).toByteArray());
		Login login = startLoginWithLink(data.substring(0, 5));

		assertFalse(login.isFinishing());
		assertEquals(1, _host.connectionTexts().size());
	}

	/*
	 * ############################## Send logs ##################################
	 */

	@Test
	public void logsGoToServerWithTheirCount() throws Exception
	{
		_host.startServer(4);
		// A random login gives a fresh server directory for received logs, so files from earlier
		// runs are not counted.
		String login = "logs" + UUID.randomUUID().toString().substring(0, 8);
		// The directory is created beforehand so Files.list below works even when nothing arrives.
		Path stored = storedLogs(login);
		_host.saveConnection("Стенд", login, "1234");
		// Files ending in .log and .cxbaddata are sent, and the .txt file is left alone.
		writeAppFile("trip.log", "поездка");
		writeAppFile("order.cxbaddata", "плохие данные");
		writeAppFile("notes.txt", "не лог");
		_host.startLogin();

		sendLogs("Стенд");
		_host.waitUntil(() -> informationText() != null && informationText().startsWith("Отправлено файлов: "), WAIT_MSEC);

		List<String> contents = new ArrayList<String>();
		try (Stream<Path> files = Files.list(stored)) {
			files.forEach(p_ -> contents.add(read(p_)));
		}
		// The count in the message equals the files the server stored, for example 2 for trip.log
		// and order.cxbaddata.
		assertEquals("Отправлено файлов: " + contents.size(), informationText());
		assertTrue(contents.contains("поездка"));
		assertTrue(contents.contains("плохие данные"));
		assertFalse(contents.contains("не лог"));
		// Sent files are deleted from the app's files, while files of other types remain.
		assertFalse(appFile("trip.log").exists());
		assertTrue(appFile("notes.txt").exists());
	}

	@Test
	public void logsStayWhenTheServerIsUnreachable() throws Exception
	{
		// freePort yields a port nobody listens on, so sending fails; the count is 0 and the log
		// file is kept.
		_host.saveConnection("Стенд", "ivanov", "1234", "127.0.0.1:" + freePort() + "/driver");
		writeAppFile("trip.log", "поездка");
		_host.startLogin();

		sendLogs("Стенд");
		_host.waitUntil(() -> "Отправлено файлов: 0".equals(informationText()), WAIT_MSEC);

		assertTrue(appFile("trip.log").exists());
	}

	@Test
	public void stopButtonStopsSendingLogs() throws Exception
	{
		_host.startServer(4);
		String login = "logs" + UUID.randomUUID().toString().substring(0, 8);
		Path stored = storedLogs(login);
		_host.saveConnection("Стенд", login, "1234");
		// Each of the 30 files holds 100000 'ж' characters, 2 bytes each in UTF-8, so 200000 bytes
		// per file and 6000000 bytes in all, which keeps sending busy long enough to press stop.
		int count = 30;
		char[] text = new char[100000];
		Arrays.fill(text, 'ж');
		for (int i = 0; i < count; i++)
			writeAppFile("part" + i + ".log", new String(text));
		_host.startLogin();

		clickOptions("Стенд");
		ConnectionInfoForm form = startedForm();
		form.findViewById(R.id.button_send_logs).performClick();
		_host.idle();
		// Clicked directly rather than through press, which would idle the looper and could let
		// sending finish before the progress dialog is caught.
		dialog(MESSAGE_SEND_LOGS).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the button's click: sending starts
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Операция выполняется", shadowOf(progress).getTitle().toString());
		press(progress, AlertDialog.BUTTON_POSITIVE); // "Остановить"
		// The pause lets the background sending notice the stop before idle delivers its end to
		// the main looper.
		Thread.sleep(1000);
		_host.idle();

		assertFalse(progress.isShowing());
		// A stopped send shows no Information dialog.
		assertNull(informationText());
		long sent;
		try (Stream<Path> files = Files.list(stored)) {
			sent = files.count();
		}
		int left = 0;
		for (String name : _host.getApplication().fileList())
			if (name.startsWith("part"))
				left++;
		// Some files must remain unsent, and every file is either stored on the server or still in
		// the app, so sent plus left equals 30.
		assertTrue("sent " + sent, sent < count);
		assertEquals(count, sent + left);
	}

	/*
	 * ############################## Log in #####################################
	 */

	@Test
	public void rememberedPasswordIsKept() throws Exception
	{
		_host.startServer(4);
		// No saved password, so clicking the connection makes the app ask for one.
		_host.saveConnection("Стенд", "ivanov", null);
		_host.startLogin();

		_host.clickConnection("Стенд");
		_host.waitUntil(() -> _host.passwordDialog() != null, WAIT_MSEC);
		// The answer is given with remembering on, so the password is written into the saved
		// connection.
		_host.answerPassword("1234", true);
		MainTabs main = _host.awaitMainTabs(WAIT_MSEC);

		assertFalse(main.isFinishing());
		assertEquals(CxServiceState.Connected, ServiceHelper.getService().getState());
		assertTrue(_host.uiContent() instanceof UIContent);
		assertEquals("1234", savedConnection("Стенд").Password);
	}

	@Test
	public void passwordNotRememberedIsNotKept() throws Exception
	{
		_host.startServer(4);
		_host.saveConnection("Стенд", "ivanov", null);
		_host.startLogin();

		_host.logIn("Стенд", "1234");

		// Password is still null, so the answer given by _host.logIn was not remembered.
		assertNull(savedConnection("Стенд").Password);
	}

	@Test
	public void wrongPasswordIsReported() throws Exception
	{
		_host.startServer(4);
		// A wrong password for a login the server knows.
		_host.saveConnection("Стенд", "ivanov", "0000");
		_host.startLogin();

		_host.clickConnection("Стенд");

		awaitToast("Неверный логин или пароль");
	}

	@Test
	public void secondLogonIsReported() throws Exception
	{
		_host.startServer(4);
		_host.saveConnection("Стенд", "ivanov", "1234");
		// Another client logs in with the same login and keeps its long poll open, so the server
		// refuses this second logon.
		Thread otherPhone = otherPhoneLogsIn("ivanov", "1234");
		try {
			_host.startLogin();
			_host.clickConnection("Стенд");

			awaitToast("Под данной учетной записью уже произведен вход в систему, повторите попытку через 30 секунд");
		} finally {
			// Interrupted in finally so the polling thread ends even when the test fails; it
			// checks the flag only between posts.
			otherPhone.interrupt();
		}
	}

	@Test
	public void unreachableServerIsReported() throws Exception
	{
		_host.startServer(4);
		_host.saveConnection("Стенд", "ivanov", "1234", "127.0.0.1:" + freePort() + "/driver");
		_host.startLogin();

		_host.clickConnection("Стенд");

		awaitToast("Не удалось подключиться к серверу");
	}

	@Test
	public void updateRequiredOffersTheStoreLink() throws Exception
	{
		_host.startServer(4);
		// The server now requires version 2, while the app reports 1.0 (as the first test
		// asserts), so logging in answers that an update is required.
		_host.server().command("setting MinApplicationVersion 2");
		_host.saveConnection("Стенд", "ivanov", "1234");
		Login login = _host.startLogin();

		_host.clickConnection("Стенд");
		_host.waitUntil(() -> findDialog(MESSAGE_UPDATE_REQUIRED) != null, WAIT_MSEC);
		press(dialog(MESSAGE_UPDATE_REQUIRED), AlertDialog.BUTTON_POSITIVE);

		// The positive answer starts an ACTION_VIEW intent with the store URI for the app's
		// package.
		Intent store = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=ru.cylevel.cx.taxi.driver", store.getDataString());
	}

	@Test
	public void cancelledLoginLogsTheSessionOut() throws Exception
	{
		_host.startServer(4);
		_host.saveConnection("Стенд", "ivanov", "1234");
		Login login = _host.startLogin();

		_host.clickConnection("Стенд");
		// the server logs the driver in; before the answer reaches the app the driver leaves
		// Login, which cancels connecting
		long deadline = System.nanoTime() + WAIT_MSEC * 1000000L;
		while (serverSessions() == 0 && System.nanoTime() < deadline)
			Thread.sleep(10);
		assertEquals(1, serverSessions());
		// Pausing Login cancels the connection; the server session then drops to 0 and no activity
		// is started.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(login);

		_host.waitUntil(() -> serverSessions() == 0, WAIT_MSEC);
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	/*
	 * ############################## Exit, reconnect ############################
	 */

	@Test
	public void exitWhenOfflineLogsOut() throws Exception
	{
		logIn(4);
		MainTabs main = _host.mainTabs();

		main.onBackPressed();
		_host.idle();
		// Offline, the back press only asks whether to disconnect.
		press(dialog("Отключиться от сервера?"), AlertDialog.BUTTON_POSITIVE);
		_host.idle();

		assertTrue(main.isFinishing());
		_host.waitUntil(() -> serverSessions() == 0, WAIT_MSEC);
		assertNull(_host.service().getConnection());
	}

	@Test
	public void exitWhenOnlineGoesOfflineFirst() throws Exception
	{
		logIn(4);
		goOnline();
		MainTabs main = _host.mainTabs();

		_host.menuRow("Выход").performClick();
		_host.idle();
		// Online, exit asks a different question; afterwards the car is offline on the server and
		// the session is closed.
		press(dialog("Уйти с линии и отключиться?"), AlertDialog.BUTTON_POSITIVE);

		_host.waitUntil(() -> main.isFinishing() && serverSessions() == 0, WAIT_MSEC);
		assertEquals(CarStates.Offline, _host.serverCarState(10));
	}

	@Test
	public void exitWithAssignedOrderIsRefused() throws Exception
	{
		UIContent ui = logIn(4);
		goOnline();
		// The server command creates an order, and its reply contains "Заказ N"; that N is then
		// assigned to car 10.
		Matcher order = Pattern.compile("Заказ (\\d+)").matcher(_host.server().command("new Выход | address=Ленина 1"));
		assertTrue(order.find());
		_host.server().command("assign " + order.group(1) + " 10");
		// The app's own state is polled through serviceCallSingle; Integer.valueOf is used because
		// the call returns an object that is compared with equals.
		_host.waitUntil(() -> Integer.valueOf(CarStates.Assigned).equals(ui.serviceCallSingle("Taxi.GetCurrentState")), WAIT_MSEC);

		_host.mainTabs().onBackPressed();
		_host.idle();

		// The back press is refused with a toast, the main screen stays open and the session
		// remains on the server.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Невозможно выйти из приложения при назначенном заказе"));
		assertFalse(_host.mainTabs().isFinishing());
		assertEquals(1, serverSessions());
	}

	@Test
	public void serviceReconnectsWhenServerComesBack() throws Exception
	{
		UIContent ui = logIn(4);
		String session = _host.service().getConnection().getSessionID();
		TextView top = (TextView)_host.mainTabs().findViewById(R.id.top_view_text_info);
		int port = Integer.parseInt(_host.serverAddress().replaceAll(".*:(\\d+)/.*", "$1"));
		// The server's count of Taxi.GetAfterLogonInfo requests for driver 100 before the outage.
		int afterLogon = afterLogonRequests(100);

		_host.server().stop();
		// The top bar shows "Нет связи" once the service notices the server is gone.
		_host.waitUntil(() -> top.getText().toString().startsWith("Нет связи"), WAIT_MSEC);
		_host.server().start(port);
		// the next attempt comes after a pause of the service's own
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

		_host.waitUntil(() -> !top.getText().toString().startsWith("Нет связи")
			&& _host.service().getConnection() != null && _host.service().getConnection().isOnline(), WAIT_MSEC);
		// The same session ID shows the service resumed its session rather than logging in again.
		assertEquals(session, _host.service().getConnection().getSessionID());
		assertEquals(1, serverSessions());
		// the reconnect asked Taxi.GetAfterLogonInfo once more
		assertEquals(afterLogon + 1, afterLogonRequests(100));
		assertEquals(Boolean.TRUE, ui.getIsOnline());
	}

	@Test
	public void disconnectCancelsTheWaitingReconnect() throws Exception
	{
		logIn(4);
		int port = Integer.parseInt(_host.serverAddress().replaceAll(".*:(\\d+)/.*", "$1"));
		_host.server().stop();
		// the first attempt failed and the next one waits for the service's pause
		_host.waitUntil(() -> {
			// The service's _reconnectTask being FINISHED means one attempt has ended and the next
			// one is pending.
			AsyncTask<?, ?, ?> task = AppHost.field(_host.service(), "_reconnectTask");
			return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
		}, WAIT_MSEC);

		_host.server().start(port);
		// Disconnecting while the next attempt waits must cancel it.
		_host.service().disconnect();
		// offline, the service logs out on the app's side only
		_host.server().command("drop 100");
		// Moving the looper clock 11 s and sleeping 2 s gives any remaining attempt time to run;
		// the server must then still hold no session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Thread.sleep(2000);
		_host.idle();

		assertEquals(0, serverSessions());
	}

	@Test
	public void serviceLogsInAgainWhenServerDropsTheSession() throws Exception
	{
		UIContent ui = logIn(4);
		String session = _host.service().getConnection().getSessionID();

		// The server drops the session, and the service logs in again with a new session ID while
		// keeping one session on the server.
		_host.server().command("drop 100");

		_host.waitUntil(() -> _host.service().getConnection() != null && _host.service().getConnection().isOnline()
			&& !session.equals(_host.service().getConnection().getSessionID()), WAIT_MSEC);
		assertEquals(1, serverSessions());
		assertEquals(Boolean.TRUE, ui.getIsOnline());
	}

	@Test
	public void callWaitingAtDisconnectFailsWithoutConnection() throws Exception
	{
		logIn(4);
		CxMainService service = _host.service();
		List<String> errors = new ArrayList<String>();
		service.startRemoteCall(remoteCall("Taxi.First", errors));
		service.startRemoteCall(remoteCall("Taxi.Second", errors)); // waits for the first one
		Thread.sleep(500); // the first one's answer is on its way to the main looper

		service.disconnect();

		// The text matches onError's format, method name plus ": " plus the error message.
		_host.waitUntil(() -> errors.contains("Taxi.Second: Отсутствует подключение к серверу"), WAIT_MSEC, () -> "errors: " + errors);
	}

	/**
	 * A call of a method the server doesn't know; its error goes to errors_.
	 */
	private static RemoteCall remoteCall(String method_, List<String> errors_)
	{
		// Results are read into a bare RequestResult and successes are ignored, so only errors
		// leave a trace in errors_.
		return new SimpleRemoteCall(method_, level_ -> true) {
			@Override
			public RequestResult readResult(DataReaderLevel level_) throws IOException
			{
				return new RequestResult(level_);
			}

			@Override
			protected void onSuccess(RequestResult result_, boolean isServerResult_)
			{
			}

			@Override
			protected void onError(String errorMessage_, boolean isConnectionError_)
			{
				errors_.add(getMethodName() + ": " + errorMessage_);
			}
		};
	}

	/*
	 * ############################## Helpers ####################################
	 */

	private UIContent logIn(int cp_) throws IOException
	{
		_host.startServer(cp_);
		UIContent ui = _host.saveConnectionAndLogIn("ivanov", "1234", true);
		// Tests begin only after the main screen's modules are ready.
		_host.waitUntil(_host::modulesReady, WAIT_MSEC);
		return ui;
	}

	/**
	 * Goes online with the parking that the dialog offers.
	 */
	private void goOnline()
	{
		_host.clickGoOnline(true);
		// Waits for both the server's Online state and the "Уйти с линии" menu row, so the app's
		// screen has caught up as well.
		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Online && _host.menuRow("Уйти с линии") != null, WAIT_MSEC);
	}

	/** Taxi.GetAfterLogonInfo requests the stand-in served to the driver idDriver_. */
	private int afterLogonRequests(long idDriver_)
	{
		// For "Водитель 100 ..., запросов после входа 3" the result is 3; the greedy match
		// backtracks to the last such phrase on the driver's line.
		Matcher m = Pattern.compile("Водитель " + idDriver_ + " [^\\n]*, запросов после входа (\\d+)").matcher(_host.serverState());
		assertTrue(_host.serverState(), m.find());
		return Integer.parseInt(m.group(1));
	}

	private int serverSessions()
	{
		// The first "Сессий: N" in the server state gives the number of open sessions.
		Matcher m = Pattern.compile("Сессий: (\\d+)").matcher(_host.serverState());
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	private void awaitToast(String text_)
	{
		// Only the latest toast is compared, so the wanted text must not be followed by another
		// toast.
		_host.waitUntil(() -> text_.equals(ShadowToast.getTextOfLatestToast()), WAIT_MSEC,
			() -> "Toast \"" + text_ + "\" not shown; last toast: " + ShadowToast.getTextOfLatestToast());
	}

	private void clickOptions(String name_)
	{
		// The options button inside the row is clicked, not the row itself, which clickConnection
		// uses to connect.
		_host.connectionRow(name_).findViewById(R.id.button_options).performClick();
		_host.idle();
	}

	/**
	 * The shown dialog with the message message_.
	 */
	private static AlertDialog dialog(String message_)
	{
		AlertDialog result = findDialog(message_);
		assertNotNull("No dialog \"" + message_ + "\"", result);
		return result;
	}

	private static AlertDialog findDialog(String message_)
	{
		// All shown dialogs are scanned, not only the latest, because several may be open; the
		// message must match exactly.
		for (Dialog each : ShadowDialog.getShownDialogs())
			if (each instanceof AlertDialog && each.isShowing()
				&& message_.equals(String.valueOf(shadowOf((AlertDialog)each).getMessage())))
				return (AlertDialog)each;
		return null;
	}

	/**
	 * Presses a button of a dialog; the dialog handles it through the main looper.
	 */
	private void press(AlertDialog dialog_, int which_)
	{
		assertNotNull("No dialog", dialog_);
		// The click is followed by idle so the handler posted to the main looper runs before the
		// next check.
		dialog_.getButton(which_).performClick();
		_host.idle();
	}

	private void enterSettingsPassword(String password_)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must be the settings-password prompt, or the password would go
		// elsewhere.
		assertEquals("Введите пароль для доступа к параметрам", shadowOf(dialog).getTitle().toString());
		((EditText)dialog.findViewById(R.id.text_password)).setText(password_);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		_host.idle();
	}

	private ConnectionInfoForm openNewForm()
	{
		// The create row is found by its caption among the connection rows.
		for (View row : _host.connectionRows())
			if (AppHost.texts(row).contains(_host.login().getString(R.string.caption_create_connection))) {
				row.performClick();
				_host.idle();
				return startedForm();
			}
		throw new AssertionError("No row to create a connection");
	}

	// Set by startedForm and read by returnFromForm; the next startedForm overwrites it.
	private IntentForResult _formIntent;

	/**
	 * Creates ConnectionInfoForm from the intent Login started, as Android does.
	 */
	private ConnectionInfoForm startedForm()
	{
		// Each call takes the next recorded intent, so each started form is fetched once.
		_formIntent = shadowOf(_host.login()).getNextStartedActivityForResult();
		assertNotNull("Login started nothing", _formIntent);
		assertEquals(ConnectionInfoForm.class.getName(), _formIntent.intent.getComponent().getClassName());
		ActivityController<ConnectionInfoForm> form = Robolectric.buildActivity(ConnectionInfoForm.class, _formIntent.intent);
		// setup runs the form's lifecycle up to resumed, as a real start would.
		return form.setup().get();
	}

	/**
	 * Hands the finished form's result to Login's onActivityResult, as Android does.
	 */
	private void returnFromForm(ConnectionInfoForm form_)
	{
		assertTrue("The form is still open", form_.isFinishing());
		// The original intent is handed back with the form's result code and data, so Login can
		// match the result to its request.
		shadowOf(_host.login()).receiveResult(_formIntent.intent, shadowOf(form_).getResultCode(), shadowOf(form_).getResultIntent());
		_host.idle();
	}

	private static EditText edit(ConnectionInfoForm form_, int id_)
	{
		return (EditText)form_.findViewById(id_);
	}

	private static void fill(ConnectionInfoForm form_, String name_, String login_, String password_, String server1_)
	{
		edit(form_, R.id.value_name).setText(name_);
		edit(form_, R.id.value_login).setText(login_);
		edit(form_, R.id.value_password).setText(password_);
		edit(form_, R.id.value_server1).setText(server1_);
	}

	private static ConnectionInfo connection(String name_, String login_, String server1_)
	{
		ConnectionInfo result = new ConnectionInfo();
		result.Name = name_;
		result.Login = login_;
		result.Server1 = server1_;
		return result;
	}

	/**
	 * Saves a connection with a settings password and edit modes, as a link or an operator gives it.
	 */
	private ConnectionInfo saveConnection(String name_, String login_, String password_, String settingsPassword_, int loginMode_,
		int addressMode_) throws IOException
	{
		_host.saveConnection(name_, login_, password_);
		ConnectionInfoList items = new ConnectionInfoList();
		// The list begins with a null element before the saved items; the connection just saved is
		// last, at size - 1.
		items.add(null);
		items.addAll(savedConnections());
		ConnectionInfo result = items.get(items.size() - 1);
		result.SettingsPassword = settingsPassword_;
		result.LoginMode = loginMode_;
		result.AddressMode = addressMode_;
		// The changed list overwrites dataConnections; tests call this before startLogin so Login
		// reads the new modes.
		try (FileOutputStream stream = _host.getApplication().openFileOutput("dataConnections", Context.MODE_PRIVATE)) {
			BinaryRWHelper.write(stream, items::write);
		}
		return result;
	}

	/**
	 * The connections in the app's file dataConnections, after Login saved them (it does in
	 * onPause).
	 */
	private List<ConnectionInfo> savedConnections() throws IOException
	{
		Login login = _host.login();
		// onPause is forced only for an open Login with a window, so a finished Login's last write
		// is read as it stands.
		if (login != null && login.getWindow() != null && !login.isFinishing())
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(login);
		File file = _host.getApplication().getFileStreamPath("dataConnections");
		return ConnectionInfoList.read(Files.readAllBytes(file.toPath()));
	}

	private ConnectionInfo savedConnection(String name_) throws IOException
	{
		for (ConnectionInfo each : savedConnections())
			if (name_.equals(each.Name))
				return each;
		throw new AssertionError("No saved connection \"" + name_ + "\"");
	}

	private Login startLoginWithLink(ConnectionInfo info_)
	{
		return startLoginWithLink(Base64.encodeLines(info_.toByteArray()));
	}

	private Login startLoginWithLink(String data_)
	{
		Uri uri = new Uri.Builder().scheme("ru.cylevel.cx.taxi.driver").authority("connection")
			.appendPath("ADD").appendPath(data_).build();
		return _host.startLogin(new Intent(Intent.ACTION_VIEW, uri));
	}

	/*
	 * Logs
	 */

	private void sendLogs(String name_)
	{
		clickOptions(name_);
		ConnectionInfoForm form = startedForm();
		form.findViewById(R.id.button_send_logs).performClick();
		_host.idle();
		press(dialog(MESSAGE_SEND_LOGS), AlertDialog.BUTTON_POSITIVE);
	}

	private static String informationText()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog titled "Информация" counts; otherwise null, so callers can poll
		// until it appears.
		if (dialog == null || !dialog.isShowing() || !"Информация".equals(String.valueOf(shadowOf(dialog).getTitle())))
			return null;
		return shadowOf(dialog).getMessage().toString();
	}

	private static Path storedLogs(String login_) throws IOException
	{
		// The test reads the logs the server received for login_ from the directory
		// cx-stub-logs/<login_> under the system temp directory.
		Path result = Paths.get(System.getProperty("java.io.tmpdir"), "cx-stub-logs", login_);
		Files.createDirectories(result);
		return result;
	}

	private File appFile(String name_)
	{
		return _host.getApplication().getFileStreamPath(name_);
	}

	private void writeAppFile(String name_, String text_) throws IOException
	{
		try (OutputStream stream = _host.getApplication().openFileOutput(name_, Context.MODE_PRIVATE)) {
			stream.write(text_.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(Path path_)
	{
		try {
			return new String(Files.readAllBytes(path_), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/*
	 * The other phone
	 */

	/**
	 * Another phone of the driver logs in and keeps its long poll open (a thread; interrupt it to
	 * end it).
	 */
	private Thread otherPhoneLogsIn(String login_, String password_) throws IOException
	{
		LoginRequestData request = new LoginRequestData();
		request.login = login_;
		request.password = password_;
		request.extraData = new byte[0];
		LoginResponseData response = new LoginResponseData();
		DataReader reader = new DataReader();
		// The request is posted to /Login without a session, and the answer bytes are parsed as a
		// LoginResponseData.
		reader.setStream(new ByteArrayInputStream(post("/Login", null, request)));
		response.read(reader.get());
		reader.reset();
		// The result code goes into the message when the server refuses the login.
		assertTrue("the other phone is not logged in: " + response.resultCode, response.isSuccess());
		final String session = response.sessionID;
		Thread result = new Thread(() -> {
			// Each post to /RequestCB carries the session cookie and is repeated until the thread
			// is interrupted; an IOException ends the thread.
			while (!Thread.currentThread().isInterrupted())
				try {
					post("/RequestCB", session, new CallbackRequestDataExtra());
				} catch (IOException e) {
					return;
				}
		});
		// As a daemon thread it cannot keep the JVM alive if it is never interrupted.
		result.setDaemon(true);
		result.start();
		// A 5 s deadline in nanoseconds; the loop yields until the server state shows one session,
		// then sleeps 300 ms more.
		long deadline = System.nanoTime() + 5000 * 1000000L;
		while (!_host.serverState().contains("Сессий: 1") && System.nanoTime() < deadline)
			Thread.yield();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return result;
	}

	private byte[] post(String path_, String session_, BinarySerializable body_) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL("http://" + _host.serverAddress() + path_).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		// The session is passed as the JSESSIONID cookie; the login request goes without one.
		if (session_ != null)
			connection.setRequestProperty("Cookie", "JSESSIONID=" + session_);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter();
		writer.setStream(bytes);
		// The body is serialized into memory first, then written to the connection in one piece.
		body_.write(writer.get());
		writer.reset();
		try (OutputStream out = connection.getOutputStream()) {
			out.write(bytes.toByteArray());
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static int freePort() throws IOException
	{
		// Port 0 lets the system choose a free port; the socket closes on return, so nothing
		// listens there afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
