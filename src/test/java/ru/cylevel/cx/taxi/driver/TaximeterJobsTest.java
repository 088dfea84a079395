package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.stubs.server.StubServer;

/**
 * The taximeter with GPS and the offline cache, from the app's start: Login, logged in to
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
	 * ############################## Taximeter ##################################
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
		assertTrue(_host.groupTexts(_host.currentPage()).toString(), _host.groupIndex(_host.currentPage(), "Трасса (Центр)") >= 0);
		double highway = distanceShown();

		_host.clickRow(_host.currentPage(), "Трасса (Центр)");
		chooseInLatestDialog("Город");
		_host.waitUntil(() -> _host.groupIndex(_host.currentPage(), "Город") >= 0, WAIT_MSEC);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		drive(55.775, 5);

		double town = distanceShown() - highway;
		assertEquals(30 * highway + 20 * town + 5, costShown(), 1.0);
	}

	/**
	 * cp 3 (TaximeterV2), tariff "По зонам": zones only, from "Центр" to "Север" 333, a service
	 * markup of 15 %, rounded up to tens, minimum 150. Inside "Центр" the row shows the minimum;
	 * once the car is in "Север" it shows 333 + 15 % = 382.95, rounded up to 390, which the
	 * stand-in records at closing with the zones and the markup in the ride's detail.
	 */
	@Test
	public void zoneRideFollowsZoneTableMarkupAndRounding() throws Exception
	{
		zoneRideFollowsZoneTableMarkupAndRounding(3);
	}

	/**
	 * The same at cp 4 (TaximeterV3).
	 */
	@Test
	public void zoneRideFollowsZoneTableMarkupAndRoundingAtCp4() throws Exception
	{
		zoneRideFollowsZoneTableMarkupAndRounding(4);
	}

	private void zoneRideFollowsZoneTableMarkupAndRounding(int cp_) throws Exception
	{
		logInAndGoOnline(cp_);
		position(LAT, LON, 0);
		long idOrder = takeOrderAndRun("new Поездка | address=ул. Тестовая, 1 | tariff=4", null);
		assertEquals(150.0, costShown(), 1e-9);
		drive(LAT, 5);
		_host.waitUntil(() -> costShown() == 390.0, WAIT_MSEC, () -> "cost " + costShown());

		_host.clickRow(_host.currentPage(), "Завершить заказ");
		_host.clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> _host.groupIndex(_host.currentPage(), "Оплачен") >= 0, WAIT_MSEC);
		_host.clickRow(_host.currentPage(), "Оплачен");
		_host.clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> serverState().contains(String.format("Заказ %d Поездка: Оплачен, машина 10, стоимость 390.0", idOrder)), WAIT_MSEC, this::serverState);
		String detail = server().command("detail " + idOrder);
		assertTrue(detail, detail.contains("Проезд из зоны \"Центр\" в зону \"Север\", стоимость 333.0"));
		assertTrue(detail, detail.contains("Наценки услуги:\r\n Сервисный сбор;"));
	}

	/**
	 * The app ends in the middle of a ride of about 10 km and starts again: the ride comes back
	 * from the offline cache with its distance and cost and goes on.
	 */
	@Test
	public void rideComesBackFromOfflineCacheAfterRestart() throws Exception
	{
		rideAbout10Km();
		double distance = distanceShown();
		long written = new Date().getTime();
		_host.waitUntil(() -> cacheFileTime() > written, WAIT_MSEC);

		restartApp();
		// the row shows 0 until the page's first refresh
		_host.waitUntil(() -> _host.currentPage() == _host.page("_pageCurrentOrder") && valuesRow() != null && distanceShown() > 0, WAIT_MSEC);
		assertEquals(distance, distanceShown(), 1e-9);
		assertEquals(20 * distance, costShown(), 0.1);
		drive(LAT + 0.09, 3);
		assertEquals(20 * distanceShown(), costShown(), 0.1);
	}

	/**
	 * GPS is off when the app starts again in the middle of a ride: the ride comes back from the
	 * offline cache without GPS, and the driver still closes it as paid.
	 */
	@Test
	public void rideBackWithoutGpsIsClosedAsPaid() throws Exception
	{
		long idOrder = rideAbout10Km();
		long written = new Date().getTime();
		_host.waitUntil(() -> cacheFileTime() > written, WAIT_MSEC);

		restartApp(false);
		_host.waitUntil(() -> _host.currentPage() == _host.page("_pageCurrentOrder") && _host.groupIndex(_host.currentPage(), "Завершить заказ") >= 0, WAIT_MSEC);
		_host.clickRow(_host.currentPage(), "Завершить заказ");
		_host.clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> _host.groupIndex(_host.currentPage(), "Оплачен") >= 0, WAIT_MSEC);
		_host.clickRow(_host.currentPage(), "Оплачен");
		_host.clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> serverState().contains(String.format("Заказ %d Поездка: Оплачен", idOrder)), WAIT_MSEC);
	}

	/**
	 * The server is gone when the driver closes the ride as paid: the app closes it offline and
	 * the closed order with its cost reaches the server when the app logs in again.
	 */
	@Test
	public void orderClosedOfflineReachesServerAtNextLogin() throws Exception
	{
		long idOrder = rideAbout10Km();
		server().stop();

		_host.clickRow(_host.currentPage(), "Завершить заказ");
		_host.clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> _host.groupIndex(_host.currentPage(), "Оплачен") >= 0, WAIT_MSEC);
		double cost = costShown();
		_host.clickRow(_host.currentPage(), "Оплачен");
		_host.clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> _host.currentPage() != _host.page("_pageCurrentOrder"), WAIT_MSEC);

		long written = new Date().getTime();
		_host.waitUntil(() -> cacheFileTime() > written, WAIT_MSEC);
		restartApp();
		_host.waitUntil(() -> serverState().contains(String.format("Заказ %d Поездка: Оплачен", idOrder)), WAIT_MSEC);
		Matcher m = Pattern.compile(String.format("Заказ %d Поездка: Оплачен, машина 10, стоимость ([0-9.]+)", idOrder)).matcher(serverState());
		assertTrue(serverState(), m.find());
		assertEquals(cost, Double.parseDouble(m.group(1)), 0.005);
	}

	/*
	 * ############################## GPS ########################################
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

	private void logIn(int cp_) throws IOException
	{
		_host.startServer(cp_);
		_host.saveConnectionAndLogIn("ivanov", "1234", true);
		_host.waitUntil(_host::modulesReady, WAIT_MSEC);
	}

	/**
	 * Logs in and goes online with the parking that the dialog offers (cp >= 2).
	 */
	private void logInAndGoOnline(int cp_) throws IOException
	{
		logIn(cp_);
		_host.clickGoOnline(cp_ >= 2);
		_host.waitUntil(() -> _host.menuRow("Уйти с линии") != null, WAIT_MSEC);
	}

	/**
	 * A new order from the dispatcher, taken from the active orders (10 minutes), the driver
	 * waits for the client and starts the ride.
	 */
	private long takeOrderAndRun(String command_, String area_)
	{
		long idOrder = _host.newOrder(command_);
		CxViewPage page = _host.openPage("_pageActiveOrders");
		_host.waitUntil(() -> _host.groupIndex(page, "Поездка") >= 0, WAIT_MSEC);
		_host.clickChildButton(page, _host.groupIndex(page, "Поездка"));
		chooseInLatestDialog("10 минут");
		_host.waitUntil(() -> _host.currentPage() == _host.page("_pageCurrentOrder") && _host.groupIndex(_host.currentPage(), "Ожидание клиента") >= 0, WAIT_MSEC);
		_host.clickRow(_host.currentPage(), "Ожидание клиента");
		_host.waitUntil(() -> _host.groupIndex(_host.currentPage(), "Выполнение") >= 0, WAIT_MSEC);
		_host.clickRow(_host.currentPage(), "Выполнение");
		if (area_ != null)
			chooseInLatestDialog(area_);
		_host.waitUntil(() -> valuesRow() != null, WAIT_MSEC);
		return idOrder;
	}

	/**
	 * Logged in at cp 4, the driver takes an order with tariff 1 and drives about 10 km of it.
	 */
	private long rideAbout10Km() throws IOException
	{
		logInAndGoOnline(4);
		position(LAT, LON, 0);
		long idOrder = takeOrderAndRun("new Поездка | address=ул. Тестовая, 1 | tariff=1", null);
		drive(LAT, 9);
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
		restartApp(true);
	}

	/**
	 * As {@link #restartApp()}, with GPS on or off at the new start; without GPS the driver
	 * connects without the taximeter.
	 */
	private void restartApp(boolean gps_) throws IOException
	{
		StubServer server = _host.server();
		int port = Integer.parseInt(_host.serverAddress().replaceAll(".*:(\\d+)/.*", "$1"));
		_host.close();
		// the ended process's session polled a moment ago: no 30 s wait for a second logon
		server.command("setting SecondLogonSeconds 0");
		server.start(port);
		_restartedServer = server;
		_host = new AppHost();
		_host.setGpsEnabled(gps_);
		_host.startLogin();
		_host.clickConnection("Стенд");
		if (!gps_)
			_host.clickDialogButton("Подключение");
		_host.awaitMainTabs(WAIT_MSEC);
		_host.waitUntil(_host::modulesReady, WAIT_MSEC);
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
		int index = _host.groupIndex(_host.page("_pageCurrentOrder"), "/");
		if (index < 0)
			return null;
		ExpandableListView list = AppHost.expandableList(_host.pageView(_host.page("_pageCurrentOrder")));
		View row = list.getExpandableListAdapter().getGroupView(index, false, null, list);
		return row.findViewById(R.id.text_cost_int) == null ? null : row;
	}

	private String valuesText(int id_)
	{
		View row = valuesRow();
		assertNotNull("No taximeter values row in " + _host.groupTexts(_host.page("_pageCurrentOrder")), row);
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

	private StubServer server()
	{
		return _restartedServer != null ? _restartedServer : _host.server();
	}

	private String serverState()
	{
		return server().command("state");
	}

	/**
	 * Waits for the latest list dialog of the app, checks the item that shows text_ and presses
	 * its OK (unlike AppHost.chooseInLatestDialog, which takes the dialog shown now by its items).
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
		_host.clickOk(dialog);
	}
}
