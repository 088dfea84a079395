package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.taxi.driver.ui.PageHome;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.stubs.server.StubServer;

/**
 * Jobs 21–22 (the taximeter with GPS, the offline cache) from the app's start: Login, logged in to
 * the stand-in as ivanov (car 10); positions come through Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class TaximeterJobsTest
{
	private static final long WAIT_MSEC = 20000;
	/** Start of the ride; 0.01 degree of latitude is about 1.11 km. */
	private static final double LAT = 55.75, LON = 37.61;

	private AppHost _host = new AppHost();
	private UIContent _ui;
	/** The server that restartApp started again (the host does not know it). */
	private StubServer _restartedServer;

	@After
	public void tearDown()
	{
		_host.close();
		if (_restartedServer != null)
			_restartedServer.stop();
		InternalClock.setInstance(null);
	}

	/**
	 * The app's clock following the main looper's clock, so that idleFor lets minutes pass for
	 * the taximeter.
	 */
	private static final class LooperClock extends InternalClock
	{
		private final long _shift = new Date().getTime() - SystemClock.uptimeMillis();

		@Override
		public Date getNow()
		{
			return new Date(_shift + SystemClock.uptimeMillis());
		}
	}

	/*
	 * ############################## 21. Taximeter ##############################
	 */

	/**
	 * cp 4 (TaximeterV3), tariff "Городской": minimum 150, 20 per km. Below 7.5 km the row shows
	 * the minimum; a ride of about 10 km shows its distance and 20 per km of it (the distance is
	 * shown with two places).
	 */
	@Test
	public void rideIsChargedByGpsDistanceAndMinimum() throws Exception
	{
		rideIsChargedByGpsDistanceAndMinimum(4);
	}

	/**
	 * The same at cp 0 (TaximeterV1, the tariff's counters on its root condition).
	 */
	@Test
	public void rideIsChargedByGpsDistanceAndMinimumAtCp0() throws Exception
	{
		rideIsChargedByGpsDistanceAndMinimum(0);
	}

	private void rideIsChargedByGpsDistanceAndMinimum(int cp_) throws Exception
	{
		logInAndGoOnline(cp_);
		position(LAT, LON, 0);
		takeOrderAndRun("new Поездка | address=ул. Тестовая, 1 | tariff=1", null);

		drive(LAT, 3);
		assertEquals(150.0, costShown(), 1e-9);
		drive(LAT + 0.03, 6);
		assertEquals(20 * distanceShown(), costShown(), 0.1);
	}

	/**
	 * cp 2 (TaximeterV2), tariff "Межгород" with the areas "Город" (20 per km, 5 per minute) and
	 * "Трасса" (30 per km): the driver chooses "Трасса" when the ride starts; the areas row shows
	 * it with the zone "Центр" where the car is; after about 5.6 km the driver changes to "Город"
	 * and goes on 1 minute later.
	 */
	@Test
	public void areaIsChosenAtStartAndChangedOnTheWay() throws Exception
	{
		logInAndGoOnline(2);
		InternalClock.setInstance(new LooperClock());
		position(55.725, LON, 0);
		takeOrderAndRun("new Поездка | address=ул. Тестовая, 1 | tariff=3", "Трасса");
		drive(55.725, 5);
		assertTrue(groupTexts(currentPage()).toString(), groupIndex(currentPage(), "Трасса (Центр)") >= 0);
		double highway = distanceShown();

		clickRow(currentPage(), "Трасса (Центр)");
		chooseInLatestDialog("Город");
		_host.waitUntil(() -> groupIndex(currentPage(), "Город") >= 0, WAIT_MSEC);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		drive(55.775, 5);

		double town = distanceShown() - highway;
		assertEquals(30 * highway + 20 * town + 5, costShown(), 1.0);
	}

	/**
	 * The app ends in the middle of a ride of about 10 km and starts again: the ride comes back
	 * from the offline cache with its distance and cost and goes on.
	 */
	@Test
	public void rideComesBackFromOfflineCacheAfterRestart() throws Exception
	{
		logInAndGoOnline(4);
		position(LAT, LON, 0);
		takeOrderAndRun("new Поездка | address=ул. Тестовая, 1 | tariff=1", null);
		drive(LAT, 9);
		double distance = distanceShown();
		long written = new Date().getTime();
		_host.waitUntil(() -> cacheFileTime() > written, WAIT_MSEC);

		restartApp();
		// the row shows 0 until the page's first refresh
		_host.waitUntil(() -> currentPage() == page("_pageCurrentOrder") && valuesRow() != null && distanceShown() > 0, WAIT_MSEC);
		assertEquals(distance, distanceShown(), 1e-9);
		assertEquals(20 * distance, costShown(), 0.1);
		drive(LAT + 0.09, 3);
		assertEquals(20 * distanceShown(), costShown(), 0.1);
	}

	/**
	 * The server is gone when the driver closes the ride as paid: the app closes it offline and
	 * the closed order with its cost reaches the server when the app logs in again.
	 */
	@Test
	public void orderClosedOfflineReachesServerAtNextLogin() throws Exception
	{
		logInAndGoOnline(4);
		position(LAT, LON, 0);
		long idOrder = takeOrderAndRun("new Поездка | address=ул. Тестовая, 1 | tariff=1", null);
		drive(LAT, 9);
		server().stop();

		clickRow(currentPage(), "Завершить заказ");
		clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> groupIndex(currentPage(), "Оплачен") >= 0, WAIT_MSEC);
		double cost = costShown();
		clickRow(currentPage(), "Оплачен");
		clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> currentPage() != page("_pageCurrentOrder"), WAIT_MSEC);

		long written = new Date().getTime();
		_host.waitUntil(() -> cacheFileTime() > written, WAIT_MSEC);
		restartApp();
		_host.waitUntil(() -> serverState().contains(String.format("Заказ %d Поездка: Оплачен", idOrder)), WAIT_MSEC);
		Matcher m = Pattern.compile(String.format("Заказ %d Поездка: Оплачен, машина 10, стоимость ([0-9.]+)", idOrder)).matcher(serverState());
		assertTrue(serverState(), m.find());
		assertEquals(cost, Double.parseDouble(m.group(1)), 0.005);
	}

	/*
	 * ############################## 22. GPS ####################################
	 */

	/**
	 * Two satellites seen, one of them in the fix, and 15 m/s: the values row shows 1 /2 and
	 * 54 km/h; the position goes to the server with the next /RequestCB.
	 */
	@Test
	public void satellitesAndSpeedAreShownAndPositionReachesServer() throws Exception
	{
		logInAndGoOnline(4);
		takeOrderAndRun("new Поездка | address=ул. Тестовая, 1 | tariff=1", null);
		shadowOf(locationManager()).simulateGnssStatus(new GnssStatus.Builder()
			.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
			.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 10f, 5f, 180f, false, false, false, false, 0f, false, 0f)
			.build());
		position(LAT, LON, 15);
		position(LAT + 0.001, LON, 15);
		_host.waitUntil(() -> "54".equals(valuesText(R.id.text_speed)), WAIT_MSEC);

		assertEquals("1", valuesText(R.id.text_sat_in_use));
		assertEquals("/2", valuesText(R.id.text_sat_total));
		server().command("chat 100 Как дела?");
		_host.waitUntil(() -> serverState().contains("место 55.751 37.61, скорость 54.0"), 40000);
	}

	/*
	 * ############################## Helpers ####################################
	 */

	private UIContent logIn(int cp_) throws IOException
	{
		_host.startServer(cp_);
		_host.saveConnection("Стенд", "ivanov", "1234");
		_host.startLogin();
		_host.logIn("Стенд", null);
		_ui = (UIContent)_host.uiContent();
		_host.waitUntil(() -> Boolean.TRUE.equals(_ui.getModulesReady()), WAIT_MSEC);
		return _ui;
	}

	/**
	 * Logs in and goes online with the parking that the dialog offers (cp >= 2).
	 */
	private UIContent logInAndGoOnline(int cp_) throws IOException
	{
		logIn(cp_);
		_host.waitUntil(() -> menuRow("На линию") != null, WAIT_MSEC);
		menuRow("На линию").performClick();
		_host.idle();
		if (cp_ >= 2)
			clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> menuRow("Уйти с линии") != null, WAIT_MSEC);
		return _ui;
	}

	/**
	 * A new order from the dispatcher, taken from the active orders (10 minutes), the driver
	 * waits for the client and starts the ride.
	 */
	private long takeOrderAndRun(String command_, String area_)
	{
		long idOrder = newOrder(command_);
		CxViewPage page = openPage("_pageActiveOrders");
		_host.waitUntil(() -> groupIndex(page, "Поездка") >= 0, WAIT_MSEC);
		clickChildButton(page, groupIndex(page, "Поездка"));
		chooseInLatestDialog("10 минут");
		_host.waitUntil(() -> currentPage() == page("_pageCurrentOrder") && groupIndex(currentPage(), "Ожидание клиента") >= 0, WAIT_MSEC);
		clickRow(currentPage(), "Ожидание клиента");
		_host.waitUntil(() -> groupIndex(currentPage(), "Выполнение") >= 0, WAIT_MSEC);
		clickRow(currentPage(), "Выполнение");
		if (area_ != null)
			chooseInLatestDialog(area_);
		_host.waitUntil(() -> valuesRow() != null, WAIT_MSEC);
		return idOrder;
	}

	/**
	 * The time in the name of the app's offline cache file (*.cxcache), 0 while there is none.
	 */
	private long cacheFileTime()
	{
		long result = 0;
		for (String name : _host.getApplication().fileList()) {
			Matcher m = Pattern.compile("(\\d+)\\.cxcache$").matcher(name);
			if (m.find())
				result = Math.max(result, Long.parseLong(m.group(1)));
		}
		return result;
	}

	/**
	 * The app's process ends (activities, service, GPS and the app's static state go) and the app
	 * starts again from Login against the same server, which keeps its state.
	 */
	private void restartApp() throws IOException
	{
		StubServer server = _host.server();
		int port = Integer.parseInt(_host.serverAddress().replaceAll(".*:(\\d+)/.*", "$1"));
		_host.close();
		// the ended process's session polled a moment ago: no 30 s wait for a second logon
		server.command("setting SecondLogonSeconds 0");
		server.start(port);
		_restartedServer = server;
		_host = new AppHost();
		_host.startLogin();
		_host.logIn("Стенд", null);
		_ui = (UIContent)_host.uiContent();
		_host.waitUntil(() -> Boolean.TRUE.equals(_ui.getModulesReady()), WAIT_MSEC);
	}

	private LocationManager locationManager()
	{
		return (LocationManager)_host.service().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Drives north from lat_ in steps of 0.01 degree (about 1.11 km) and waits until the values
	 * row shows the new distance.
	 */
	private void drive(double lat_, int steps_)
	{
		double before = valuesRow() == null ? 0 : distanceShown();
		for (int i = 1; i <= steps_; i++)
			position(lat_ + i * 0.01, LON, 15);
		_host.waitUntil(() -> distanceShown() > before + steps_ * 1.1, WAIT_MSEC);
	}

	/**
	 * A GPS fix 2 s after the previous one (accuracy 5 m), speed in m/s.
	 */
	private void position(double lat_, double lon_, float speed_)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat_);
		location.setLongitude(lon_);
		location.setAccuracy(5);
		location.setSpeed(speed_);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		_host.idle();
	}

	/**
	 * The taximeter values row of the current order page (null while there is none).
	 */
	private View valuesRow()
	{
		int index = groupIndex(page("_pageCurrentOrder"), "/");
		if (index < 0)
			return null;
		ExpandableListView list = expandableList(pageView(page("_pageCurrentOrder")));
		View row = list.getExpandableListAdapter().getGroupView(index, false, null, list);
		return row.findViewById(R.id.text_cost_int) == null ? null : row;
	}

	private String valuesText(int id_)
	{
		View row = valuesRow();
		assertNotNull("No taximeter values row in " + groupTexts(page("_pageCurrentOrder")), row);
		return ((TextView)row.findViewById(id_)).getText().toString();
	}

	private double distanceShown()
	{
		return Double.parseDouble(valuesText(R.id.text_total_distance).replace(',', '.'));
	}

	private double costShown()
	{
		return Double.parseDouble(valuesText(R.id.text_cost_int) + valuesText(R.id.text_cost_dec).replace(',', '.'));
	}

	private long newOrder(String command_)
	{
		String reply = server().command(command_);
		Matcher m = Pattern.compile("Заказ (\\d+)").matcher(reply);
		assertTrue(reply, m.find());
		return Long.parseLong(m.group(1));
	}

	private StubServer server()
	{
		return _restartedServer != null ? _restartedServer : _host.server();
	}

	private String serverState()
	{
		return server().command("state");
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner_, String name_)
	{
		for (Class<?> c = owner_.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name_);
				f.setAccessible(true);
				return (T)f.get(owner_);
			} catch (NoSuchFieldException e) {
				// in a superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError("No field " + name_);
	}

	private CxViewPage page(String fieldName_)
	{
		return field(_ui, fieldName_);
	}

	private CxViewPage currentPage()
	{
		return _ui.getCurrentPage();
	}

	/**
	 * Clicks the page's tab, as the driver does.
	 */
	private CxViewPage openPage(String fieldName_)
	{
		CxViewPage page = page(fieldName_);
		CxViewPage[] pages = field(_ui, "_pages");
		int index = java.util.Arrays.asList(pages).indexOf(page);
		View tab = _ui.getActivity().findViewById(android.R.id.tabs);
		((android.widget.TabWidget)tab).getChildTabViewAt(index).performClick();
		_host.idle();
		assertEquals(page, currentPage());
		return page;
	}

	private View pageView(CxViewPage page_)
	{
		View result = field(page_, "_view");
		assertNotNull("The page has no view: " + page_.getClass().getSimpleName(), result);
		return result;
	}

	private PageHome home()
	{
		for (CxViewPage page : (CxViewPage[])field(_ui, "_pages"))
			if (page instanceof PageHome)
				return (PageHome)page;
		throw new AssertionError("No home page");
	}

	/**
	 * The row of the Home menu that shows text_ (null when there is none).
	 */
	private View menuRow(String text_)
	{
		ListView list = (ListView)pageView(home()).findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (AppHost.texts(row).contains(text_))
				return row;
		}
		return null;
	}

	private static ExpandableListView expandableList(View root_)
	{
		if (root_ instanceof ExpandableListView)
			return (ExpandableListView)root_;
		if (root_ instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)root_).getChildCount(); i++) {
				ExpandableListView result = expandableList(((android.view.ViewGroup)root_).getChildAt(i));
				if (result != null)
					return result;
			}
		return null;
	}

	/**
	 * The texts of each group row of the page's expandable list, joined by " | ".
	 */
	private List<String> groupTexts(CxViewPage page_)
	{
		List<String> result = new ArrayList<String>();
		ExpandableListView list = expandableList(pageView(page_));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			result.add(String.join(" | ", AppHost.texts(adapter.getGroupView(i, false, null, list))));
		return result;
	}

	private int groupIndex(CxViewPage page_, String text_)
	{
		List<String> texts = groupTexts(page_);
		for (int i = 0; i < texts.size(); i++)
			if (texts.get(i).contains(text_))
				return i;
		return -1;
	}

	/**
	 * Clicks a row of the page's list (the row's own click listener).
	 */
	private void clickRow(CxViewPage page_, String text_)
	{
		int index = groupIndex(page_, text_);
		assertTrue("No row \"" + text_ + "\" in " + groupTexts(page_), index >= 0);
		ExpandableListView list = expandableList(pageView(page_));
		list.getExpandableListAdapter().getGroupView(index, false, null, list).performClick();
		_host.idle();
	}

	/**
	 * Expands the group and clicks the button of its child row (accept).
	 */
	private void clickChildButton(CxViewPage page_, int group_)
	{
		ExpandableListView list = expandableList(pageView(page_));
		list.expandGroup(group_);
		View child = list.getExpandableListAdapter().getChildView(group_, 0, true, null, list);
		child.findViewById(R.id.cx_list_item_button).performClick();
		_host.idle();
	}

	/**
	 * Checks the item text_ in the latest list dialog of the app and presses its OK.
	 */
	private void chooseInLatestDialog(String text_)
	{
		_host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), WAIT_MSEC);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView)dialog.findViewById(R.id.listView);
		assertNotNull("No list in the dialog", list);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (AppHost.texts(list.getAdapter().getView(i, null, list)).contains(text_))
				position = i;
		assertTrue("No item \"" + text_ + "\" in the dialog", position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		clickOk(dialog);
	}

	/**
	 * Presses OK of the dialog (the app's list dialogs and AlertDialogs).
	 */
	private void clickOk(Dialog dialog_)
	{
		assertNotNull("No dialog", dialog_);
		if (dialog_ instanceof AlertDialog)
			((AlertDialog)dialog_).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			dialog_.findViewById(R.id.button_ok).performClick();
		_host.idle();
	}
}
