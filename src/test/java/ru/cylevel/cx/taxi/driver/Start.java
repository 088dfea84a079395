/*
 * Runs one Robolectric test of the app's start through AppHost. It picks the server from the
 * cx.server property, or else starts a StubServer at content version 4. It then saves one
 * connection, starts Login, prints the version line and the connection rows, and checks them
 * against the package's versionName and the saved connection. AppHost owns the server and the
 * activities, so tearDown must close it after every test.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.taxi.login.Login;

/**
 * The app's start (README, "Start"): launches the launcher activity Login in its host, Robolectric,
 * with CxMainService started and bound as Android does it, and prints what the screen shows.
 * The server of the saved connection is the setting -Dcx.server=host:port/driver; without it the
 * host starts the dispatch-server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * The connection is saved under this name, and it must come back as the second row checked
	 * below.
	 */
	private static final String CONNECTION_NAME = "Стенд";

	private final AppHost _host = new AppHost();

	@After
	public void tearDown()
	{
		// Closes the activities, the service and any server the host started, so the next test
		// starts from nothing.
		_host.close();
	}

	@Test
	public void loginShowsTheVersionAndTheConnections() throws Exception
	{
		String server = System.getProperty("cx.server");
		if (server == null || server.isEmpty()) {
			// The argument is the content version the server answers with.
			_host.startServer(4);
			server = _host.serverAddress();
		}
		// The connection is saved before startLogin, so Login lists it when it first builds its
		// rows.
		_host.saveConnection(CONNECTION_NAME, "ivanov", "1234", server);
		Login login = _host.startLogin();

		List<String> version = AppHost.texts(login.findViewById(R.id.text_version));
		List<String> rows = _host.connectionTexts();
		System.out.println("\n===== Login (" + login.getTitle() + "), server " + server + " =====");
		for (String line : version)
			System.out.println(line);
		for (String line : rows)
			System.out.println("  [" + line + "]");
		System.out.println("=====\n");

		String versionName = login.getPackageManager().getPackageInfo(login.getPackageName(), 0).versionName;
		assertEquals(Arrays.asList("Версия: " + versionName), version);
		// The rows come in a fixed order: the "create connection" caption first, then each saved
		// connection, here only CONNECTION_NAME.
		assertEquals(Arrays.asList(login.getString(R.string.caption_create_connection), CONNECTION_NAME), rows);
		assertTrue("CxMainService is bound", ServiceHelper.hasServiceConnection());
	}
}
