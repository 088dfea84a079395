/*
 * Drives the Android side of the app under Robolectric. It builds the service, Login and MainTabs
 * controllers itself and steps them in Android's lifecycle order, hands queued startService
 * intents to the service, and pumps the main looper against real time while the stub server
 * answers HTTP on background threads. Calls follow one order: startServer, saveConnection,
 * startLogin, then logIn or awaitMainTabs. The later helpers reach into the last MainTabs'
 * UIContent and pages by reflection. close() tears all of this down and resets the static state of
 * ServiceHelper, ZonesManager and GpsService, which would otherwise outlive a test.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.ui.ApplicationUIContent;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.common.utils.TraceInfo;
import ru.cylevel.cx.android.taxi.driver.ui.PageHome;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.android.taxi.login.ConnectionInfo;
import ru.cylevel.cx.android.taxi.login.ConnectionInfoList;
import ru.cylevel.cx.android.taxi.login.Login;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZonesManager;
import ru.cylevel.cx.stubs.server.StubServer;

/**
 * The Android host of the app under Robolectric, shared by the job tests; it does what Android
 * does for the app and no more, the app's own code does the rest.
 * <ul>
 * <li>{@link #startServer(int)}: the dispatch-server stand-in (stubs/server) on a free loopback
 * port, with a fresh copy of stubs/server/data.txt, at a content version (cp 0..4);
 * {@link #server()} takes dispatcher commands, {@link #serverAddress()} is the "host:port/driver"
 * address that a connection names.</li>
 * <li>{@link #saveConnection}: writes the app's private file dataConnections, as Login keeps it,
 * before Login starts.</li>
 * <li>{@link #startLogin()}: launches the launcher activity Login. The host creates CxMainService
 * (Robolectric does not do it on startService/bindService), delivers onStartCommand for the
 * app's startService and hands the binder of onBind to the app's bindService (ServiceHelper gets
 * it in onServiceConnected). GPS is on unless {@link #setGpsEnabled}(false) came first.</li>
 * <li>{@link #logIn}: what a driver does: clicks the connection row, types the password when the
 * dialog asks for it, and creates MainTabs from the intent that Login starts;
 * {@link #uiContent()} is its UIContent.</li>
 * <li>{@link #waitUntil}: HTTP runs on real background threads that post to the main looper; this
 * runs the main looper, with its clock following real time, until the condition holds.</li>
 * <li>The steps that the job tests share, on the MainTabs of the last log-in:
 * {@link #saveConnectionAndLogIn} and {@link #modulesReady()}; going online ({@link #clickGoOnline},
 * {@link #goOnline()}) and {@link #takeOrder}; pages and their tabs ({@link #page}, {@link #openPage},
 * {@link #pageView}); the Home menu ({@link #menuRow}, {@link #menuRowStartingWith},
 * {@link #clickMenu}); a page's group rows ({@link #groupIndex}, {@link #clickRow},
 * {@link #clickChildButton}); the app's dialogs ({@link #chooseInLatestDialog}, {@link #clickOk},
 * {@link #confirm}); the stand-in's state ({@link #serverState()}, {@link #serverCarState},
 * {@link #newOrder}); {@link #field} reads what the app keeps private.</li>
 * <li>{@link #close()}: destroys the activities and the service, stops the server and ends the
 * app's "process" (ServiceHelper's static connection), so that tests don't leak into each
 * other.</li>
 * </ul>
 * MainTabs needs Android's real TabHost: a test class that reaches MainTabs names
 * {@link RealTabHost} and {@link RealTabSpec} as shadows (below), unless robolectric.properties
 * does. -Dcx.log=true prints the app's log. Usage:
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * &#64;Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
 * public class OnlineTest {
 *   private final AppHost _host = new AppHost();
 *   &#64;After public void tearDown() { _host.close(); }
 *   &#64;Test public void goesOnline() throws Exception {
 *     _host.startServer(4);                            // the stand-in at content version 4
 *     _host.saveConnection("Стенд", "ivanov", "1234"); // to _host.serverAddress()
 *     _host.startLogin();
 *     MainTabs main = _host.logIn("Стенд", null);      // null: the saved password
 *     UIContent ui = (UIContent)_host.uiContent();
 *     _host.waitUntil(_host::modulesReady, AppHost.WAIT_MSEC);
 *     _host.clickGoOnline(true);                       // OK in the parking dialog (cp &gt;= 2)
 *     _host.waitUntil(() -&gt; _host.serverCarState(10) == 2, AppHost.WAIT_MSEC);
 *     _host.newOrder("new Заказ | address=Ленина 1");   // the dispatcher's order, its ID
 *     CxViewPage order = _host.takeOrder("Ленина 1", "10 минут");
 *     _host.clickRow(order, "Ожидание клиента");
 *   }
 * }
 * </pre>
 */
public final class AppHost implements AutoCloseable
{
	/** The path that the app's server addresses end with (host:port/driver). */
	public static final String DRIVER_PATH = "/driver";

	/** How long the shared helpers below wait for the app (ms). */
	public static final long WAIT_MSEC = 20000;

	/**
	 * Must be the name under which Login keeps its connections; saveConnection checks, reads and
	 * rewrites this private file.
	 */
	private static final String FILE_NAME_CONNECTIONS = "dataConnections";
	/**
	 * The real milliseconds each waitUntil round sleeps, and also how far it then advances the
	 * looper's clock, so looper time keeps pace with wall time.
	 */
	private static final long STEP_MSEC = 20;

	private StubServer _server;
	/**
	 * The temporary copy the server works on; close deletes it.
	 */
	private Path _dataFile;
	/**
	 * Null until startServer, so calling the three-argument saveConnection before it stores a null
	 * server.
	 */
	private String _serverAddress;
	/**
	 * Remembered so that startLogin applies the last setting again before Login is created.
	 */
	private boolean _gpsEnabled = true;
	/**
	 * Created once per host by createService and reused afterwards; null until the first
	 * startLogin.
	 */
	private ServiceController<CxMainService> _service;
	/**
	 * The last startId handed to onStartCommand; the first delivered start gets 1.
	 */
	private int _startID;
	/**
	 * An identity set, so each ServiceConnection object counts once as a bind whatever its equals
	 * says; deliverServiceStarts skips one queued intent per new connection only.
	 */
	private final Set<ServiceConnection> _connectionsSeen = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
	private ActivityController<Login> _login;
	private ActivityController<MainTabs> _main;
	/**
	 * Kept for returnToLogin, which hands this same intent back to Login together with MainTabs'
	 * result.
	 */
	private Intent _mainIntent;

	/**
	 * With -Dcx.log=true, android.util.Log goes to standard output, and close() prints the app's
	 * own log files (CxLog).
	 */
	public AppHost()
	{
		// The property must read "true", in any case, for logging to be switched on.
		if (Boolean.getBoolean("cx.log"))
			ShadowLog.stream = System.out;
	}

	public Application getApplication()
	{
		return RuntimeEnvironment.getApplication();
	}

	/*
	 * ############################## Server #####################################
	 */

	/**
	 * Starts the stand-in on 127.0.0.1 (a free port) with a fresh copy of stubs/server/data.txt
	 * at content version cp_. Returns the port.
	 */
	public int startServer(int cp_) throws IOException
	{
		// The server gets a fresh copy each time, so whatever it writes stays out of
		// stubs/server/data.txt; the relative path depends on the working directory of the test
		// run.
		_dataFile = Files.createTempFile("stub-data", ".txt");
		Files.copy(Paths.get("stubs/server/data.txt"), _dataFile, StandardCopyOption.REPLACE_EXISTING);
		_server = new StubServer(_dataFile);
		_server.setContentVersion(cp_);
		// Port 0 lets the system pick a free port; the port actually bound comes back and goes
		// into the address.
		int port = _server.start(0);
		_serverAddress = "127.0.0.1:" + port + DRIVER_PATH;
		return port;
	}

	public StubServer server()
	{
		return _server;
	}

	/**
	 * The address of the started stand-in, in the form a connection keeps (host:port/driver).
	 */
	public String serverAddress()
	{
		return _serverAddress;
	}

	/** The stand-in's state as its command "state" tells it. */
	public String serverState()
	{
		// Each call asks the server anew; nothing is cached.
		return _server.command("state");
	}

	/** The state number of the car idCar_ on the stand-in (-1 while it has none). */
	public int serverCarState(long idCar_)
	{
		// [^\n]* keeps the match inside one line, and the space after the ID keeps car 10 from
		// matching car 100. A line like "Машина 10 x: состояние 2" gives 2, and the first matching
		// line wins.
		Matcher m = Pattern.compile("Машина " + idCar_ + " [^\\n]*: состояние (\\d+)").matcher(serverState());
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** Gives the dispatcher's command command_ (e.g. "new ...") and returns the ID of the order that it made. */
	public long newOrder(String command_)
	{
		String reply = _server.command(command_);
		Matcher m = Pattern.compile("Заказ (\\d+)").matcher(reply);
		// The reply is the assertion message, so a failing command shows what the server said; the
		// first "Заказ <digits>" in it gives the ID.
		assertTrue(reply, m.find());
		return Long.parseLong(m.group(1));
	}

	/*
	 * ############################## Connections ################################
	 */

	/**
	 * Saves a connection to serverAddress() (see the overload).
	 */
	public ConnectionInfo saveConnection(String name_, String login_, String password_) throws IOException
	{
		// Uses the address of the last startServer, so call that first.
		return saveConnection(name_, login_, password_, _serverAddress);
	}

	/**
	 * Appends a connection to the app's file dataConnections, written as Login writes it (its
	 * list starts with the null "new connection" row). Call before startLogin.
	 */
	public ConnectionInfo saveConnection(String name_, String login_, String password_, String server1_) throws IOException
	{
		ConnectionInfoList items = new ConnectionInfoList();
		// The list begins with the null row, then any connections already in the file, then the
		// new one, and the file is rewritten whole; repeated calls therefore keep earlier
		// connections as far as read returns them.
		items.add(null);
		if (getApplication().getFileStreamPath(FILE_NAME_CONNECTIONS).exists())
			items.addAll(ConnectionInfoList.read(Files.readAllBytes(getApplication().getFileStreamPath(FILE_NAME_CONNECTIONS).toPath())));
		ConnectionInfo result = new ConnectionInfo();
		result.Name = name_;
		result.Login = login_;
		result.Password = password_;
		result.Server1 = server1_;
		items.add(result);
		// The stream is closed even when writing fails; MODE_PRIVATE replaces the file's content.
		try (FileOutputStream stream = getApplication().openFileOutput(FILE_NAME_CONNECTIONS, Context.MODE_PRIVATE)) {
			BinaryRWHelper.write(stream, items::write);
		}
		return result;
	}

	/*
	 * ############################## Start ######################################
	 */

	/**
	 * GPS on or off in Robolectric's LocationManager (the app asks the provider "gps").
	 */
	public void setGpsEnabled(boolean value_)
	{
		_gpsEnabled = value_;
		LocationManager manager = (LocationManager)getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Enabling also turns location on as a whole when it is off; disabling only turns the gps
		// provider off and leaves that setting alone.
		if (value_ && !manager.isLocationEnabled())
			shadowOf(manager).setLocationEnabled(true);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, value_);
	}

	/**
	 * Launches Login as the launcher does.
	 */
	public Login startLogin()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return startLogin(intent);
	}

	/**
	 * Launches Login with the given intent (e.g. a VIEW intent with a connection link); its
	 * component is set to Login.
	 */
	public Login startLogin(Intent intent_)
	{
		// GPS state and the service must be in place before Login.create: the service's binder is
		// registered before Login binds, and Login sees the chosen GPS state.
		setGpsEnabled(_gpsEnabled);
		createService();
		// Overwrites any component the caller set, so the intent always starts Login.
		intent_.setComponent(new ComponentName(getApplication(), Login.class));
		_login = Robolectric.buildActivity(Login.class, intent_);
		_login.create();
		// Login.onCreate asked for startService and bindService; Android starts the service before
		// the posted onServiceConnected comes
		deliverServiceStarts();
		_login.start().postCreate(null).resume().visible();
		// Runs what Login posted while coming up, including onServiceConnected.
		idle();
		return _login.get();
	}

	/**
	 * What Android does when the app first starts or binds CxMainService: the service is created
	 * and the binder of its onBind is what bindService connects to.
	 */
	private void createService()
	{
		// Later calls keep the existing service, so logging in again talks to the same
		// CxMainService.
		if (_service != null)
			return;
		Intent intent = new Intent(getApplication(), CxMainService.class);
		_service = Robolectric.buildService(CxMainService.class, intent).create();
		IBinder binder = _service.get().onBind(intent);
		// Every bindService for this component now receives this binder, the one onBind returned.
		shadowOf(getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
	}

	/**
	 * Delivers onStartCommand for each startService of CxMainService that the app made.
	 */
	private void deliverServiceStarts()
	{
		// Robolectric lists each bindService among the started services too: one per new connection
		int binds = 0;
		// Bound and unbound connections both count: a connection the app has already released
		// still made one bindService.
		List<ServiceConnection> connections = new ArrayList<ServiceConnection>(shadowOf(getApplication()).getBoundServiceConnections());
		connections.addAll(shadowOf(getApplication()).getUnboundServiceConnections());
		for (ServiceConnection connection : connections)
			if (_connectionsSeen.add(connection))
				binds++;
		// The first intents in the queue are skipped, one per new bind, whatever they are; only
		// then do CxMainService intents reach onStartCommand. Example: Login binds once and starts
		// once, so the queue holds two intents; the first is skipped and the second runs
		// startCommand(0, 1). Intents for other components are taken off the queue and dropped.
		for (Intent intent = shadowOf(getApplication()).getNextStartedService(); intent != null; intent = shadowOf(getApplication()).getNextStartedService())
			if (binds > 0)
				binds--;
			else if (_service != null && intent.getComponent() != null && CxMainService.class.getName().equals(intent.getComponent().getClassName()))
				_service.withIntent(intent).startCommand(0, ++_startID);
	}

	public Login login()
	{
		return _login == null ? null : _login.get();
	}

	public CxMainService service()
	{
		return _service == null ? null : _service.get();
	}

	/*
	 * ############################## Log in #####################################
	 */

	/**
	 * Logs in as a driver does and returns MainTabs: clicks the row of the connection, enters
	 * password_ when Login asks for it (null: the connection keeps its password) and waits for
	 * MainTabs. Fails with the last toast when MainTabs does not come within 20 s.
	 */
	public MainTabs logIn(String connectionName_, String password_)
	{
		clickConnection(connectionName_);
		// A null password skips the dialog step entirely; otherwise the dialog gets 5 s to appear
		// before the wait fails.
		if (password_ != null) {
			waitUntil(() -> passwordDialog() != null, 5000);
			answerPassword(password_, false);
		}
		return awaitMainTabs(WAIT_MSEC);
	}

	/**
	 * The rows of Login's connection list, as the list shows them.
	 */
	public List<View> connectionRows()
	{
		ListView list = (ListView)_login.get().findViewById(R.id.listView1);
		// While the list holds fewer child views than the adapter has items, an explicit 480 x
		// 4000 measure and layout makes it build rows; rows that would lie below 4000 px are still
		// not built.
		if (list.getChildCount() < list.getAdapter().getCount()) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
		}
		List<View> result = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			result.add(list.getChildAt(i));
		return result;
	}

	/**
	 * The texts of all rows of Login's connection list, in order.
	 */
	public List<String> connectionTexts()
	{
		List<String> result = new ArrayList<String>();
		for (View row : connectionRows())
			result.addAll(texts(row));
		return result;
	}

	/**
	 * The row of Login's list whose caption is name_; fails when there is none.
	 */
	public View connectionRow(String name_)
	{
		for (View row : connectionRows()) {
			// Only the item_caption text counts, compared whole; rows without a caption view are
			// passed over, and the first match is returned.
			TextView caption = (TextView)row.findViewById(R.id.item_caption);
			if (caption != null && name_.equals(caption.getText().toString()))
				return row;
		}
		throw new AssertionError("Login shows no connection \"" + name_ + "\"");
	}

	/**
	 * Clicks the row of Login's list that shows name_ (the app's own click listener).
	 */
	public void clickConnection(String name_)
	{
		connectionRow(name_).performClick();
		// idle lets whatever the click listener posted run before the caller looks again.
		idle();
	}

	/**
	 * The password dialog of Login, when it is shown.
	 */
	public Dialog passwordDialog()
	{
		// All shown dialogs are searched, not just the latest, and only one that is still showing
		// and has the password field counts.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.text_password) != null)
				return dialog;
		return null;
	}

	/**
	 * Types the password into Login's password dialog, ticks "remember" as asked (when the dialog
	 * has it) and presses OK.
	 */
	public void answerPassword(String password_, boolean remember_)
	{
		Dialog dialog = passwordDialog();
		assertNotNull("No password dialog", dialog);
		((EditText)dialog.findViewById(R.id.text_password)).setText(password_);
		View remember = dialog.findViewById(R.id.check_remember);
		// The checkbox is optional: when the dialog has none, remember_ is ignored.
		if (remember instanceof android.widget.CheckBox)
			((android.widget.CheckBox)remember).setChecked(remember_);
		// Searches the whole window, so any visible view with exactly this text is clicked.
		clickText(dialog.getWindow().getDecorView(), "Ок");
		idle();
	}

	/**
	 * Clicks the button with text_ in the latest shown dialog (e.g. "Подключение" in the GPS
	 * question).
	 */
	public void clickDialogButton(String text_)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("No dialog", dialog);
		clickText(dialog.getWindow().getDecorView(), text_);
		idle();
	}

	/**
	 * Clicks the first shown view in root_ whose text is text_ (a button, a row's text...).
	 */
	public static void clickText(View root_, String text_)
	{
		View view = findText(root_, text_);
		// The failure message lists every visible text under root_, to show what was there
		// instead.
		assertNotNull("No \"" + text_ + "\" in " + texts(root_), view);
		view.performClick();
	}

	private static View findText(View view_, String text_)
	{
		// Searches depth first in child order. An invisible view hides its whole subtree, and the
		// text must match exactly; a null text compares as "null".
		if (view_.getVisibility() != View.VISIBLE)
			return null;
		if (view_ instanceof TextView && text_.equals(String.valueOf(((TextView)view_).getText())))
			return view_;
		if (view_ instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view_).getChildCount(); i++) {
				View result = findText(((ViewGroup)view_).getChildAt(i), text_);
				if (result != null)
					return result;
			}
		return null;
	}

	/**
	 * Waits until Login starts MainTabs and creates MainTabs from that intent, as Android does.
	 */
	public MainTabs awaitMainTabs(long timeoutMs_)
	{
		// An array holder, because the lambda may only capture an effectively final variable.
		final IntentForResult[] started = new IntentForResult[1];
		waitUntil(() -> {
			// Each poll takes the next started activity off Login's queue; activities that are not
			// MainTabs are consumed and not seen again.
			IntentForResult next = shadowOf(_login.get()).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null
				&& MainTabs.class.getName().equals(next.intent.getComponent().getClassName()))
				started[0] = next;
			return started[0] != null;
		}, timeoutMs_, () -> "Login did not start MainTabs; last toast: " + ShadowToast.getTextOfLatestToast());
		// Checked before MainTabs is built, so a missing shadow fails with the configuration to
		// add rather than somewhere inside MainTabs.
		checkRealTabHost();
		_mainIntent = started[0].intent;
		_main = Robolectric.buildActivity(MainTabs.class, _mainIntent);
		// Android's order: the caller pauses, the new activity comes up, the caller stops
		_login.pause();
		// setup runs create, start, postCreate, resume and visible.
		_main.setup();
		_login.stop();
		idle();
		return _main.get();
	}

	public MainTabs mainTabs()
	{
		return _main == null ? null : _main.get();
	}

	/**
	 * The UI content of MainTabs (UIContent for the taxi driver).
	 */
	public ApplicationUIContent uiContent()
	{
		try {
			// Reads MainTabs' private _applicationContent; if that field is renamed, every helper
			// below fails with an AssertionError.
			Field field = MainTabs.class.getDeclaredField("_applicationContent");
			field.setAccessible(true);
			return (ApplicationUIContent)field.get(_main.get());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The UIContent of MainTabs as the taxi driver's UI (see uiContent()). */
	private UIContent taxiUIContent()
	{
		return (UIContent)uiContent();
	}

	/**
	 * After MainTabs finished (e.g. "Выход"): destroys it and hands its result to Login's
	 * onActivityResult, as Android does.
	 */
	public Login returnToLogin()
	{
		Activity main = _main.get();
		_main.pause();
		// Login gets the intent that started MainTabs, together with the result code and data that
		// the finished MainTabs set.
		shadowOf(_login.get()).receiveResult(_mainIntent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		_login.restart().resume();
		_main.stop().destroy();
		// Cleared, so mainTabs() returns null and a later awaitMainTabs builds a new controller.
		_main = null;
		idle();
		return _login.get();
	}

	/**
	 * MainTabs started another activity for a result (e.g. the ringtone picker), which returns
	 * resultCode_ and data_: MainTabs pauses and stops while that one is shown, then restarts,
	 * gets the result and resumes, as Android does. Returns the intent that MainTabs started.
	 */
	public Intent returnToMainTabs(int resultCode_, Intent data_)
	{
		IntentForResult started = shadowOf(_main.get()).getNextStartedActivityForResult();
		// Fails when MainTabs started nothing for a result; the started intent is consumed from
		// its queue.
		assertNotNull("MainTabs started no activity for a result", started);
		_main.pause().stop();
		// Running idle while MainTabs is stopped lets posted work run in that state before it
		// restarts.
		idle();
		_main.restart();
		shadowOf(_main.get()).receiveResult(started.intent, resultCode_, data_);
		_main.resume();
		idle();
		return started.intent;
	}


	/*
	 * ############################## The driver's steps #########################
	 */

	/**
	 * Saves the connection "Стенд" (login_, password_) to the started stand-in, starts Login with
	 * GPS on or off and logs in; without GPS it answers Login's GPS question with "Подключение"
	 * (no taximeter). Returns the UIContent of MainTabs; wait for {@link #modulesReady()} next.
	 */
	public UIContent saveConnectionAndLogIn(String login_, String password_, boolean gps_) throws IOException
	{
		// Unlike logIn, no password dialog is answered here; the password is only saved with the
		// connection.
		saveConnection("Стенд", login_, password_);
		setGpsEnabled(gps_);
		startLogin();
		clickConnection("Стенд");
		if (!gps_)
			clickDialogButton("Подключение"); // Login's GPS question: connect without the taximeter
		awaitMainTabs(WAIT_MSEC);
		return taxiUIContent();
	}

	/** Whether the modules of the UIContent of MainTabs are ready. */
	public boolean modulesReady()
	{
		// Boolean.TRUE.equals makes a null answer, meaning not known yet, count as not ready.
		return Boolean.TRUE.equals(taxiUIContent().getModulesReady());
	}

	/**
	 * Waits until the Home menu offers "На линию", clicks it and, when parkingDialog_ (cp >= 2),
	 * presses OK in the parking dialog; the caller waits for what going online changes.
	 */
	public void clickGoOnline(boolean parkingDialog_)
	{
		// menuRow fails while Home has no view, so this wait needs Home's view to be built
		// already.
		waitUntil(() -> menuRow("На линию") != null, WAIT_MSEC);
		menuRow("На линию").performClick();
		idle();
		// Takes the latest dialog without checking that it still shows; clickOk fails when there
		// is none.
		if (parkingDialog_)
			clickOk(ShadowDialog.getLatestDialog());
	}

	/**
	 * "На линию" in the Home menu, OK in the parking dialog when one is shown (cp >= 2), then waits
	 * until the menu offers "Уйти с линии".
	 */
	public void goOnline()
	{
		clickMenu("На линию");
		// The dialog is pressed only while it shows, so here it is optional, unlike in
		// clickGoOnline.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			clickOk(ShadowDialog.getLatestDialog());
		// A row starting with "Уйти с линии" marks going online as done.
		waitUntil(() -> menuRowStartingWith("Уйти с линии") != null, WAIT_MSEC);
	}

	/**
	 * Takes the order whose row shows text_ from the active orders with the arrival time; returns
	 * the current order page once it shows the order.
	 */
	public CxViewPage takeOrder(String text_, String arrivalTime_)
	{
		CxViewPage page = openPage("_pageActiveOrders");
		// The order's row can appear later than the order itself, so its index is looked up again
		// after the wait.
		waitUntil(() -> groupIndex(page, text_) >= 0, WAIT_MSEC);
		// The child button of the order's group takes the order; the arrival time is then chosen
		// in the dialog that follows.
		clickChildButton(page, groupIndex(page, text_));
		chooseInLatestDialog(arrivalTime_);
		CxViewPage result = page("_pageCurrentOrder");
		// Done when MainTabs shows the current order page and that page has the "Ожидание клиента"
		// row.
		waitUntil(() -> currentPage() == result && groupIndex(result, "Ожидание клиента") >= 0, WAIT_MSEC);
		return result;
	}

	/*
	 * ############################## Pages of MainTabs ##########################
	 */

	/** The page that UIContent keeps in its field fieldName_ ("Home": the Home page). */
	public CxViewPage page(String fieldName_)
	{
		// Home is found by its type among the pages, not through a field.
		if ("Home".equals(fieldName_))
			return home();
		// Any other name is read as a private field of the UIContent.
		return field(taxiUIContent(), fieldName_);
	}

	/** The page that MainTabs shows. */
	public CxViewPage currentPage()
	{
		return taxiUIContent().getCurrentPage();
	}

	/** The Home page (PageHome) among the pages of UIContent. */
	public PageHome home()
	{
		// The first PageHome in _pages is returned.
		for (CxViewPage page : (CxViewPage[])field(taxiUIContent(), "_pages"))
			if (page instanceof PageHome)
				return (PageHome)page;
		throw new AssertionError("No home page");
	}

	/** Clicks the tab of the page in UIContent's field fieldName_, as the driver does (see the overload). */
	public CxViewPage openPage(String fieldName_)
	{
		return openPage(page(fieldName_));
	}

	/** Clicks the page's tab, as the driver does, and checks that MainTabs shows the page. */
	public CxViewPage openPage(CxViewPage page_)
	{
		CxViewPage[] pages = field(taxiUIContent(), "_pages");
		// The tab index is the page's position in _pages, so the tabs are taken to be in that
		// order.
		int index = Arrays.asList(pages).indexOf(page_);
		// the tabs follow the driver's state, which the service may still be changing: as a
		// driver does, tap the tab again while another page shows
		waitUntil(() -> {
			View tab = ((TabWidget)taxiUIContent().getActivity().findViewById(android.R.id.tabs)).getChildTabViewAt(index);
			// Clicks only while another page shows and the tab is visible, so a hidden tab is
			// simply waited for until the driver's state shows it.
			if ((currentPage() != page_) && (tab.getVisibility() == View.VISIBLE))
				tab.performClick();
			idle();
			return currentPage() == page_;
		}, WAIT_MSEC, () -> "MainTabs shows " + currentPage() + ", not " + page_);
		return page_;
	}

	/** The view of the page, as the pager made it; fails while there is none. */
	public View pageView(CxViewPage page_)
	{
		// _view stays null until the pager has built the page's view.
		View result = field(page_, "_view");
		assertNotNull("The page has no view: " + page_.getClass().getSimpleName(), result);
		return result;
	}

	/*
	 * ############################## Home menu ##################################
	 */

	/**
	 * The row of the Home menu that shows text_ (one of its texts), as the list builds it; null
	 * when there is none. Fails while Home has no view.
	 */
	public View menuRow(String text_)
	{
		// pageView fails while Home has no view, unlike menuRowStartingWith, which returns null
		// then.
		ListView list = (ListView)pageView(home()).findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built anew through the adapter with no view to reuse, so rows off screen
			// are found too; text_ must equal one of the row's texts.
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text_))
				return row;
		}
		return null;
	}

	/**
	 * The row of the Home menu with a text that starts with text_, as the list builds it; null when
	 * there is none or Home has no view yet.
	 */
	public View menuRowStartingWith(String text_)
	{
		// The field is read directly rather than through pageView, so a missing view gives null
		// and polling can go on.
		View view = field(home(), "_view");
		if (view == null)
			return null;
		ListView list = (ListView)view.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			for (String text : texts(row))
				if (text.startsWith(text_))
					return row;
		}
		return null;
	}

	/** Clicks the row of the Home menu that starts with text_ (whichever page is shown). */
	public void clickMenu(String text_)
	{
		// the menu follows the driver's state, which reaches the UI after the server's answer
		waitUntil(() -> menuRowStartingWith(text_) != null, WAIT_MSEC, () -> "No menu item \"" + text_ + "\"");
		// Looked up again, because the row built during the wait is not kept.
		menuRowStartingWith(text_).performClick();
		idle();
	}

	/*
	 * ############################## Group rows of a page #######################
	 */

	/** The first ExpandableListView in the view tree root_ (null when there is none). */
	public static ExpandableListView expandableList(View root_)
	{
		// The root itself is checked first, then the children depth first; visibility is not
		// checked here.
		if (root_ instanceof ExpandableListView)
			return (ExpandableListView)root_;
		if (root_ instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root_).getChildCount(); i++) {
				ExpandableListView result = expandableList(((ViewGroup)root_).getChildAt(i));
				if (result != null)
					return result;
			}
		return null;
	}

	/** The texts of each group row of the page's expandable list, joined by " | ". */
	public List<String> groupTexts(CxViewPage page_)
	{
		List<String> result = new ArrayList<String>();
		ExpandableListView list = expandableList(pageView(page_));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group views are built anew, collapsed and with no view to reuse, and their texts are
		// joined: ["Ленина 1", "10 минут"] becomes "Ленина 1 | 10 минут".
		for (int i = 0; i < adapter.getGroupCount(); i++)
			result.add(String.join(" | ", texts(adapter.getGroupView(i, false, null, list))));
		return result;
	}

	/** The index of the page's first group row whose texts contain text_ (-1 when there is none). */
	public int groupIndex(CxViewPage page_, String text_)
	{
		List<String> texts = groupTexts(page_);
		// A substring test on the joined text, so text_ may be part of one text or even span the
		// separator.
		for (int i = 0; i < texts.size(); i++)
			if (texts.get(i).contains(text_))
				return i;
		return -1;
	}

	/** Clicks the page's group row that shows text_ (the row's own click listener); fails when there is none. */
	public void clickRow(CxViewPage page_, String text_)
	{
		int index = groupIndex(page_, text_);
		assertTrue("No row \"" + text_ + "\" in " + groupTexts(page_), index >= 0);
		ExpandableListView list = expandableList(pageView(page_));
		// The click goes to a freshly built group view and its own listener, not through the
		// list's group click handling.
		list.getExpandableListAdapter().getGroupView(index, false, null, list).performClick();
		idle();
	}

	/** Expands the group and clicks the button of its child row (accept, refuse). */
	public void clickChildButton(CxViewPage page_, int group_)
	{
		ExpandableListView list = expandableList(pageView(page_));
		// The group is expanded first; then its first child row is built and that row's
		// cx_list_item_button is clicked.
		list.expandGroup(group_);
		View child = list.getExpandableListAdapter().getChildView(group_, 0, true, null, list);
		child.findViewById(R.id.cx_list_item_button).performClick();
		idle();
	}

	/*
	 * ############################## The app's dialogs ##########################
	 */

	/** Checks the item text_ in the latest list dialog of the app (shown now) and presses its OK. */
	public void chooseInLatestDialog(String text_)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("No dialog", dialog);
		assertTrue("The dialog is not shown", dialog.isShowing());
		ListView list = (ListView)dialog.findViewById(R.id.listView);
		assertNotNull("No list in the dialog", list);
		int position = -1;
		// String.valueOf of each item must equal text_. The loop does not stop at a match, so
		// among equal items the last one is chosen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text_.equals(String.valueOf(list.getAdapter().getItem(i))))
				position = i;
		assertTrue("No item \"" + text_ + "\" in the dialog", position >= 0);
		// The position is passed as the row ID too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		clickOk(dialog);
	}

	/** Presses OK of the dialog (the app's list dialogs and AlertDialogs). */
	public void clickOk(Dialog dialog_)
	{
		assertNotNull("No dialog", dialog_);
		// AlertDialogs are pressed on their positive button; other dialogs on the button_ok view
		// they hold.
		if (dialog_ instanceof AlertDialog)
			((AlertDialog)dialog_).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			dialog_.findViewById(R.id.button_ok).performClick();
		idle();
	}

	/** The message of the latest AlertDialog while it is shown ("" otherwise). */
	public String latestAlertMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns "" both when the latest dialog is not an AlertDialog and when it no longer
		// shows, so confirm then fails with an empty text.
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
			return "";
		CharSequence message = shadowOf((AlertDialog)dialog).getMessage();
		return message == null ? "" : message.toString();
	}

	/** Checks that the shown AlertDialog asks message_ and presses its OK. */
	public void confirm(String message_)
	{
		assertEquals(message_, latestAlertMessage());
		clickOk(ShadowDialog.getLatestDialog());
	}

	/*
	 * ############################## Looper #####################################
	 */

	/**
	 * Runs what is due on the main looper, and delivers the app's service starts.
	 */
	public void idle()
	{
		// Runs only tasks that are already due, without moving the looper's clock; delivering
		// starts afterwards passes on any startService calls those tasks made.
		shadowOf(Looper.getMainLooper()).idle();
		deliverServiceStarts();
	}

	/**
	 * Runs the main looper until condition_ holds; the looper's clock goes on with real time.
	 * Fails after timeoutMs_ of real time.
	 */
	public void waitUntil(BooleanSupplier condition_, long timeoutMs_)
	{
		waitUntil(condition_, timeoutMs_, () -> "Condition not met within " + timeoutMs_ + " ms");
	}

	/**
	 * message_ is only called when the wait fails.
	 */
	public void waitUntil(BooleanSupplier condition_, long timeoutMs_, java.util.function.Supplier<String> message_)
	{
		// Robolectric replaces System.currentTimeMillis in app and test code: real time from Instant
		long deadline = Instant.now().toEpochMilli() + timeoutMs_;
		while (true) {
			// Pending work runs before each check, and the condition is checked before the
			// deadline, so a condition that holds in the last round still passes.
			idle();
			if (condition_.getAsBoolean())
				return;
			if (Instant.now().toEpochMilli() > deadline)
				fail(message_.get());
			try {
				// The real sleep lets the background HTTP threads answer; the looper's clock then
				// moves by the same 20 ms so that delayed posts come due.
				Thread.sleep(STEP_MSEC);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MSEC));
		}
	}

	/*
	 * ############################## End ########################################
	 */

	/**
	 * Destroys the activities and the service, stops the server and ends the app's process state.
	 */
	@Override
	public void close()
	{
		// The log files are read from TraceInfo.FILES_PATH as UTF-8; a file that does not exist is
		// skipped.
		if (Boolean.getBoolean("cx.log") && TraceInfo.FILES_PATH != null)
			for (String name : new String[] { "LogUI.log", "LogService.log" })
				try {
					System.out.println(new String(Files.readAllBytes(Paths.get(TraceInfo.FILES_PATH, name)), "UTF-8"));
				} catch (IOException e) {
					// no such log
				}
		try {
			// Torn down in reverse order of creation: MainTabs, then Login, then the service; idle
			// lets their posted work run.
			if (_main != null)
				_main.close();
			if (_login != null)
				_login.close();
			if (_service != null)
				_service.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Runs even when a teardown step throws: the fields are cleared, the server is
			// stopped, the temporary copy is deleted and process state is reset, so none of it
			// carries into the next test.
			_main = null;
			_login = null;
			_service = null;
			if (_server != null)
				_server.stop();
			_server = null;
			try {
				if (_dataFile != null)
					Files.deleteIfExists(_dataFile);
			} catch (IOException e) {
				// a temporary file
			}
			endProcess();
		}
	}

	/**
	 * The app's process ends with the test: ServiceHelper's static connection state goes with it
	 * (Robolectric keeps static fields of app classes from test to test).
	 */
	private static void endProcess()
	{
		try {
			// These are ServiceHelper's private static fields, named as they stand; if one is
			// renamed, close fails with an AssertionError.
			for (String name : new String[] { "_serviceCreateCallback", "_serviceConection" }) {
				Field field = ServiceHelper.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
			// The calls map is emptied in place, not replaced.
			Field calls = ServiceHelper.class.getDeclaredField("_serviceCalls");
			calls.setAccessible(true);
			((java.util.Map<?, ?>)calls.get(null)).clear();
			// the taximeter's ZonesManager (with the zone it found the car in) starts anew
			Field zones = ZonesManager.class.getDeclaredField("instance");
			zones.setAccessible(true);
			Constructor<ZonesManager> newZones = ZonesManager.class.getDeclaredConstructor();
			newZones.setAccessible(true);
			// ZonesManager's private constructor makes a new object that replaces the static
			// instance.
			zones.set(null, newZones.newInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// and so does GpsService's instance (the service keeps it unless it exits)
		ru.cylevel.cx.android.gpsservice.GpsService.deinitialize();
	}

	/*
	 * ############################## TabHost ####################################
	 */

	/**
	 * Robolectric's own TabHost shadow keeps tabs aside (its TabWidget gets no tab views); with
	 * this one, TabHost and its TabSpec run Android's real code, as MainTabs needs. Named in
	 * src/test/resources/robolectric.properties (shadows=...) or in {@code @Config(shadows = ...)}.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup
	{
	}

	/**
	 * No members here either: with nothing shadowed, TabSpec runs its own Android code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}

	private void checkRealTabHost()
	{
		// A throwaway TabHost shows which shadow Robolectric attaches; anything other than
		// RealTabHost fails with the configuration to add.
		if (!(Shadow.extract(new TabHost(getApplication())) instanceof RealTabHost))
			fail("TabHost runs on Robolectric's fake shadow: the test needs @Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })"
				+ " or robolectric.properties shadows=ru.cylevel.cx.taxi.driver.AppHost$RealTabHost,ru.cylevel.cx.taxi.driver.AppHost$RealTabSpec");
	}

	/**
	 * The value of the field name_ of owner_ (declared in its class or a superclass), for what the
	 * app keeps private (pages, views).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner_, String name_)
	{
		// Walks from the object's class up through its superclasses. The first class that declares
		// name_ wins, so a subclass field hides a superclass field of the same name.
		for (Class<?> c = owner_.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name_);
				f.setAccessible(true);
				// The cast is unchecked, so a wrong expected type fails at the caller with a
				// ClassCastException.
				return (T)f.get(owner_);
			} catch (NoSuchFieldException e) {
				// in a superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError("No field " + name_);
	}

	/**
	 * The texts that a view tree shows (TextViews and their subclasses, visible ones), in order.
	 */
	public static List<String> texts(View root_)
	{
		List<String> result = new ArrayList<String>();
		collectTexts(root_, result);
		return result;
	}

	private static void collectTexts(View view_, List<String> result_)
	{
		// An invisible view hides its whole subtree, and empty texts are left out; a view's own
		// text comes before its children's texts.
		if (view_.getVisibility() != View.VISIBLE)
			return;
		if (view_ instanceof TextView) {
			CharSequence text = ((TextView)view_).getText();
			if (text != null && text.length() > 0)
				result_.add(text.toString());
		}
		if (view_ instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view_).getChildCount(); i++)
				collectTexts(((ViewGroup)view_).getChildAt(i), result_);
	}
}
