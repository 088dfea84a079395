/*
 * Logs a driver in end to end under Robolectric: AppHost starts the server at a given content
 * version, saves a connection, opens Login and logs in through it, returning the MainTabs
 * activity. Both tests share logIn and differ only in that version.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.cylevel.cx.android.common.service.CxServiceState;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;

/**
 * A driver logs in from Login to the dispatch-server stand-in and MainTabs shows its pages,
 * at the lowest and the highest content version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class LoginTest
{
	// A new instance per test, since JUnit makes one for each; tearDown closes it so nothing
	// carries into the next test.
	private final AppHost _host = new AppHost();

	@After
	public void tearDown()
	{
		_host.close();
	}

	@Test
	public void logsInAtContentVersion0() throws Exception
	{
		logIn(0);
	}

	@Test
	public void logsInAtContentVersion4() throws Exception
	{
		logIn(4);
	}

	private void logIn(int cp_) throws Exception
	{
		_host.startServer(cp_);
		_host.saveConnection("Стенд", "ivanov", "1234");
		_host.startLogin();
		MainTabs main = _host.logIn("Стенд", null);

		assertFalse(main.isFinishing());
		// After login the service must be connected, the driver's UIContent must be installed and
		// the tab widget must hold at least one page.
		assertEquals(CxServiceState.Connected, ServiceHelper.getService().getState());
		assertTrue(_host.uiContent() instanceof UIContent);
		assertTrue(((TabWidget)main.findViewById(android.R.id.tabs)).getTabCount() > 0);
	}
}
