/*
 * Drives the driver app's order screens end to end under Robolectric. Each test logs in through
 * AppHost and puts car 10 online, then steers the server with commands such as new, hot, assign,
 * plan and param, and steers the UI with clicks and dialog choices. Results are checked on both
 * sides: on the server through its text dump (serverOrderState, serverCarState) and in the UI
 * through page group and list texts. Server and UI change asynchronously, so every expectation is
 * a waitUntil poll bounded by WAIT_MSEC, often with a supplier whose text explains a timeout. A
 * test needing a server parameter starts the server before logIn, which then reuses it.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Orders from the app's start: Login, logged in to the stand-in as ivanov (car 10),
 * the dispatcher's commands of the stand-in making the server's side happen. With GPS off the app
 * works without the taximeter (the taximeter is another test's), so its order rows are the plain ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class OrderJobsTest
{
	// Upper bound in milliseconds for each polled wait; the trading test uses 30000 for the one
	// step that waits for trading to end.
	private static final long WAIT_MSEC = 20000;

	// A new instance per test; tearDown closes it so server and app state do not leak between
	// tests.
	private final AppHost _host = new AppHost();
	// Set by logIn; the call and navigator tests read its activity for the intents the app starts.
	private UIContent _ui;

	@After
	public void tearDown()
	{
		_host.close();
	}

	/*
	 * ############################## Active orders ##############################
	 */

	@Test
	public void newOrderAppearsInActiveOrdersWithSoundAndIsTakenWithArrivalTime() throws Exception
	{
		logInAndGoOnline(4, true);
		shadowOf(soundPool()).clearPlayed(); // the app's sound pool outlives a test
		CxViewPage page = _host.openPage("_pageActiveOrders");
		// Waiting for a known order first ensures the initial list is loaded, so the sound check
		// covers only the orders that were already there.
		_host.waitUntil(() -> _host.groupIndex(page, "ул. Ленина, 5") >= 0, WAIT_MSEC);
		assertFalse("no sound for the orders already there", shadowOf(soundPool()).wasResourcePlayed(R.raw.order_new_xylophone));
		// The server returns the new order's id, used below to read its state.
		long idOrder = _host.newOrder("new Тестовый заказ | address=ул. Тестовая, 1");

		_host.waitUntil(() -> _host.groupIndex(page, "Тестовый заказ") >= 0, WAIT_MSEC);
		assertTrue("the new-order sound", shadowOf(soundPool()).wasResourcePlayed(R.raw.order_new_xylophone));
		// The group's child button takes the order; choosing in the arrival-time dialog sets the
		// time the server records as время 10.
		_host.clickChildButton(page, _host.groupIndex(page, "Тестовый заказ"));
		_host.chooseInLatestDialog("10 минут");

		_host.waitUntil(() -> serverOrderState(idOrder).equals("Выехал, машина 10"), WAIT_MSEC);
		assertTrue(_host.serverState(), _host.serverState().contains("Тестовый заказ: Выехал, машина 10, стоимость null, время 10"));
		// Taking the order switches the app to the current-order page, whose first action is
		// waiting for the client.
		_host.waitUntil(() -> _host.currentPage() == _host.page("_pageCurrentOrder") && _host.groupIndex(_host.currentPage(), "Ожидание клиента") >= 0, WAIT_MSEC);
	}

	@Test
	public void orderTakenWithTradingGoesToTheCarWhenTradingEnds() throws Exception
	{
		_host.startServer(4);
		// Sent before login so the app sees order trading from the start; logIn reuses this
		// already started server.
		_host.server().command("param UseOrderTrading true");
		logInAndGoOnline(4, true);
		CxViewPage page = _host.openPage("_pageActiveOrders");
		_host.waitUntil(() -> _host.groupIndex(page, "пр. Мира, 12") >= 0, WAIT_MSEC);

		_host.clickChildButton(page, _host.groupIndex(page, "пр. Мира, 12"));
		_host.chooseInLatestDialog("5 минут");

		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Trading, WAIT_MSEC, () -> _host.serverState());
		// While trading runs the app keeps a dialog up; latestDialogMessage reads both progress
		// and alert dialogs.
		_host.waitUntil(() -> "Проводятся торги по заказу".equals(latestDialogMessage()), WAIT_MSEC, () -> "Dialog: " + latestDialogMessage());
		// Longer than WAIT_MSEC, because the assignment only follows the end of trading.
		_host.waitUntil(() -> serverOrderState(1001).equals("Назначен, машина 10"), 30000);
		// the assigned order is then accepted as in the assigned-order tests
		_host.waitUntil(() -> latestListDialogItems().contains("Отказ от заказа"), WAIT_MSEC);
	}

	/*
	 * ############################## Reserved and hot orders ####################
	 */

	@Test
	public void previousOrderIsReservedAndUnreserved() throws Exception
	{
		logInAndGoOnline(4, true);
		CxViewPage page = _host.openPage("_pageReservedOrders");
		// The order must sit below the available-orders header before it is reserved; comparing
		// indexes checks the section, not just that the order is present.
		_host.waitUntil(() -> _host.groupTexts(page).indexOf("Доступные заказы") >= 0
			&& _host.groupIndex(page, "ул. Садовая, 3") > _host.groupTexts(page).indexOf("Доступные заказы"), WAIT_MSEC, () -> _host.groupTexts(page).toString());

		_host.clickChildButton(page, _host.groupIndex(page, "ул. Садовая, 3"));
		_host.confirm("Принять заказ \"ул. Садовая, 3 → Рынок\"");
		// Reserving leaves the order undistributed but binds it to car 10, and the page moves it
		// directly under the reserved-orders header.
		_host.waitUntil(() -> serverOrderState(1002).equals("Не распределен, машина 10")
			&& _host.groupIndex(page, "ул. Садовая, 3") == _host.groupTexts(page).indexOf("Забронированные заказы") + 1, WAIT_MSEC,
			() -> serverOrderState(1002) + " " + _host.groupTexts(page));

		_host.clickChildButton(page, _host.groupIndex(page, "ул. Садовая, 3"));
		_host.confirm("Отказаться от заказа \"ул. Садовая, 3 → Рынок\"");
		// Unreserving clears the car, and the empty-section row takes the order's place.
		_host.waitUntil(() -> serverOrderState(1002).equals("Не распределен, машина null")
			&& _host.groupIndex(page, "Нет забронированных заказов") >= 0, WAIT_MSEC, () -> serverOrderState(1002) + " " + _host.groupTexts(page));
	}

	@Test
	public void plannedOrderIsShownAndRefused() throws Exception
	{
		logInAndGoOnline(4, true);
		CxViewPage page = _host.openPage("_pageReservedOrders");
		// Plans order 1001 for car 10 on the server; the page must show it as the first row of the
		// planned section.
		_host.server().command("plan 1001 10");
		_host.waitUntil(() -> _host.groupIndex(page, "пр. Мира, 12") == _host.groupTexts(page).indexOf("Запланированные заказы") + 1, WAIT_MSEC,
			() -> _host.groupTexts(page).toString());

		_host.clickChildButton(page, _host.groupIndex(page, "пр. Мира, 12"));
		_host.confirm("Отказаться от заказа \"пр. Мира, 12 → Вокзал\"");
		_host.waitUntil(() -> serverOrderState(1001).equals("Не распределен, машина null")
			&& _host.groupIndex(page, "Нет запланированных заказов") >= 0, WAIT_MSEC, () -> serverOrderState(1001) + " " + _host.groupTexts(page));
	}

	@Test
	public void hotOrderIsShownAtCp3AndTakenFromDistribution() throws Exception
	{
		logInAndGoOnline(3, true);
		CxViewPage page = _host.openPage("_pageReservedOrders");
		// The hot order is placed at the car's own parking, read from the server dump.
		long idOrder = _host.newOrder("hot Горящий заказ | parking=" + serverCarParking(10));

		_host.waitUntil(() -> _host.groupTexts(page).contains("Горящие заказы") && _host.groupIndex(page, "Горящий заказ") >= 0, WAIT_MSEC);
		_host.clickChildButton(page, _host.groupIndex(page, "Горящий заказ"));
		_host.confirm("Принять заказ \"Горящий заказ\"");
		_host.chooseInLatestDialog("15 минут");

		_host.waitUntil(() -> serverOrderState(idOrder).equals("Выехал, машина 10"), WAIT_MSEC);
	}

	@Test
	public void refusedReservationTellsTheServersReason() throws Exception
	{
		// The car takes another order first, so the server refuses the reservation, and the toast
		// shows the server's reason after the app's prefix.
		logInAndGoOnline(3, false);
		_host.takeOrder("ул. Ленина, 5", "5 минут");
		CxViewPage page = _host.openPage("_pageReservedOrders");
		_host.newOrder("hot Горящий заказ | parking=" + serverCarParking(10));
		_host.waitUntil(() -> _host.groupIndex(page, "Горящий заказ") >= 0, WAIT_MSEC, () -> _host.groupTexts(page).toString());

		_host.clickChildButton(page, _host.groupIndex(page, "Горящий заказ"));
		_host.confirm("Принять заказ \"Горящий заказ\"");

		_host.waitUntil(() -> "Не удалось зарезервировать заказ: Заказ нельзя забронировать".equals(ShadowToast.getTextOfLatestToast()), WAIT_MSEC,
			() -> "Toast: " + ShadowToast.getTextOfLatestToast());
	}

	/*
	 * ############################## Assigned order #############################
	 */

	@Test
	public void assignedOrderIsAcceptedWithArrivalTime() throws Exception
	{
		logInAndGoOnline(4, true);
		_host.server().command("assign 1000 10");

		// The dispatcher's assignment makes the app show a list dialog with arrival times and a
		// refusal item; seeing that item means the dialog is up.
		_host.waitUntil(() -> latestListDialogItems().contains("Отказ от заказа"), WAIT_MSEC);
		_host.chooseInLatestDialog("15 минут");

		_host.waitUntil(() -> serverOrderState(1000).equals("Выехал, машина 10"), WAIT_MSEC);
		// Choosing 15 minutes reaches the server as время 15; 450.0 is the order's cost there.
		assertTrue(_host.serverState(), _host.serverState().contains("Аэропорт: Выехал, машина 10, стоимость 450.0, время 15"));
		_host.waitUntil(() -> _host.currentPage() == _host.page("_pageCurrentOrder") && _host.groupIndex(_host.currentPage(), "Ожидание клиента") >= 0, WAIT_MSEC);
	}

	@Test
	public void assignedOrderIsRefused() throws Exception
	{
		logInAndGoOnline(4, true);
		_host.server().command("assign 1000 10");

		_host.waitUntil(() -> latestListDialogItems().contains("Отказ от заказа"), WAIT_MSEC);
		_host.chooseInLatestDialog("Отказ от заказа");

		// Refusing returns the order to undistributed with no car and puts the car back online.
		_host.waitUntil(() -> serverOrderState(1000).equals("Не распределен, машина null") && _host.serverCarState(10) == CarStates.Online, WAIT_MSEC);
		_host.waitUntil(() -> _host.menuRow("Уйти с линии") != null, WAIT_MSEC);
	}

	/*
	 * ############################## Current order ##############################
	 */

	@Test
	public void currentOrderGoesThroughWaitingRunningAndStandbyWithInfoAndCall() throws Exception
	{
		logInAndGoOnline(4, false);
		CxViewPage page = _host.takeOrder("ул. Ленина, 5", "5 минут");
		// On the current-order page the waiting action row comes before the order's description
		// row.
		assertTrue(_host.groupTexts(page).toString(), _host.groupIndex(page, "ул. Ленина, 5 → Аэропорт") > _host.groupIndex(page, "Ожидание клиента"));

		_host.clickRow(page, "Позвонить клиенту");
		_host.confirm("Позвонить клиенту?");
		// Confirming the call starts an ACTION_CALL activity carrying the client's number.
		Intent call = shadowOf(_ui.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+79001234567", call.getDataString());

		_host.clickRow(page, "Ожидание клиента");
		// Each step waits for both the server state and the next action row, so the following
		// click finds its row; after that, running and standby alternate, each offering the other.
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Ожидание клиента") && _host.groupIndex(page, "Клиент отказался") >= 0, WAIT_MSEC);
		_host.clickRow(page, "Выполнение");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Выполнение") && _host.groupIndex(page, "Простой") >= 0, WAIT_MSEC);
		_host.clickRow(page, "Простой");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Простой") && _host.groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);
		_host.clickRow(page, "Выполнение");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Выполнение") && _host.groupIndex(page, "Простой") >= 0, WAIT_MSEC);
	}

	@Test
	public void runningWithPlanningSendsRunTimeAndDestinationParking() throws Exception
	{
		_host.startServer(4);
		// With this parameter, starting a run first asks for a run time and then for the area
		// where the order ends.
		_host.server().command("param UseReleaseMechanic true");
		logInAndGoOnline(4, false);
		CxViewPage page = _host.takeOrder("ул. Ленина, 5", "5 минут");
		_host.clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> _host.groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);

		_host.clickRow(page, "Выполнение");
		_host.waitUntil(() -> latestListDialogItems().contains("1 час"), WAIT_MSEC);
		_host.chooseInLatestDialog("1 час");
		_host.waitUntil(() -> "Укажите район завершения заказа".equals(latestDialogTitle()), WAIT_MSEC);
		_host.clickOk(ShadowDialog.getLatestDialog());

		_host.waitUntil(() -> serverOrderState(1000).startsWith("Выполнение"), WAIT_MSEC);
		// The choice 1 час reaches the server as 60 minutes, and the chosen area as the parking
		// after the order.
		assertTrue(_host.serverState(), _host.serverState().contains(", время 60") && _host.serverState().contains(", стоянка после заказа "));
	}

	@Test
	public void driverAndClientRefusalsCancelTheOrder() throws Exception
	{
		logInAndGoOnline(4, false);
		// Two orders cover the two refusals: the driver refuses right after taking the first, and
		// the client refuses the second once waiting has started.
		CxViewPage page = _host.takeOrder("ул. Ленина, 5", "5 минут");
		_host.clickRow(page, "Отказ от заказа");
		_host.confirm("Отказаться от заказа?");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Отменен") && _host.menuRow("Уйти с линии") != null, WAIT_MSEC);

		// The second order shows on the same current-order page, so the page object from the first
		// order is reused.
		_host.takeOrder("пр. Мира, 12", "5 минут");
		_host.clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> _host.groupIndex(page, "Клиент отказался") >= 0, WAIT_MSEC);
		_host.clickRow(page, "Клиент отказался");
		_host.confirm("Клиент отказался от заказа?");
		_host.waitUntil(() -> serverOrderState(1001).startsWith("Отменен") && _host.serverCarState(10) == CarStates.Online, WAIT_MSEC);
	}

	@Test
	public void addressOpensTheChosenNavigator() throws Exception
	{
		logInAndGoOnline(4, false);
		// Choosing Google Maps as the navigator and showing on the map as the address action
		// decide which intent is checked below.
		choosePreference("Навигация: ", "Google Maps");
		choosePreference("При нажатии на адрес: ", "Показать на карте");
		// The address has no coordinates and contains an '&' and a comma, so the map query must
		// carry the escaped text.
		_host.newOrder("new Без координат | address=ул. Мира & Труда, 7");
		CxViewPage page = _host.takeOrder("Без координат", "5 минут");

		ExpandableListView list = AppHost.expandableList(_host.pageView(page));
		int group = _host.groupIndex(page, "Адреса");
		// After the group is expanded, its child view is built straight from the adapter rather
		// than found on screen.
		list.expandGroup(group);
		View child = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
		View address = null;
		// If several rows hold the address text, the last one wins.
		for (View row : rows(child))
			if (AppHost.texts(row).contains("ул. Мира & Труда, 7"))
				address = row;
		assertNotNull("No address row in " + AppHost.texts(child), address);
		address.performClick();
		_host.idle();

		Intent intent = shadowOf(_ui.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The address travels in the q parameter percent-encoded, with '&' as %26, the comma as
		// %2C and spaces as %20, so the '&' cannot split the query.
		assertEquals("http://maps.google.com/?q=%D1%83%D0%BB.%20%D0%9C%D0%B8%D1%80%D0%B0%20%26%20%D0%A2%D1%80%D1%83%D0%B4%D0%B0%2C%207",
			intent.getDataString());
	}

	/*
	 * ############################## Closing ####################################
	 */

	@Test
	public void fixedOrderGetsItsCostSetAndIsClosedPaid() throws Exception
	{
		logInAndGoOnline(4, false);
		CxViewPage page = runOrder("ул. Ленина, 5");
		_host.clickRow(page, "Завершить заказ");
		_host.confirm("Завершить заказ?");
		// Finishing a fixed-cost order offers a cost change and shows the current 450.
		_host.waitUntil(() -> _host.groupIndex(page, "Изменить стоимость") >= 0 && _host.groupIndex(page, "450") >= 0, WAIT_MSEC);

		_host.clickRow(page, "Изменить стоимость");
		AlertDialog input = (AlertDialog)ShadowDialog.getLatestDialog();
		android.widget.EditText text = (android.widget.EditText)shadowOf(input).getView();
		// The input dialog's view is the EditText itself; its text is sent when OK is pressed.
		text.setText("520.5");
		_host.clickOk(input);
		// The server keeps 520.5, while the page is only checked for a group showing 520.
		_host.waitUntil(() -> _host.serverState().contains("стоимость 520.5") && _host.groupIndex(page, "520") >= 0, WAIT_MSEC,
			() -> _host.serverState() + "\n" + _host.groupTexts(page) + "\n" + ShadowToast.getTextOfLatestToast());

		_host.clickRow(page, "Оплачен");
		_host.confirm("Закрыть заказ в состоянии \"Оплачен\"?");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Оплачен") && _host.menuRow("Уйти с линии") != null, WAIT_MSEC);
		assertTrue(_host.serverState(), _host.serverState().contains("баланс 1447.95"));
	}

	@Test
	public void orderWithDiscountCardShowsTheDiscountedCostAndIsClosedUnpaid() throws Exception
	{
		logInAndGoOnline(4, false);
		// A cost of 300 with discount card 1 comes out as 250.00 on the finished order's page.
		_host.newOrder("new Со скидкой | address=ул. Скидочная, 2 | cost=300 | discount=1");
		CxViewPage page = runOrder("Со скидкой");
		_host.clickRow(page, "Завершить заказ");
		_host.confirm("Завершить заказ?");
		_host.waitUntil(() -> _host.groupIndex(page, "Не оплачен") >= 0, WAIT_MSEC);
		assertTrue(_host.groupTexts(page).toString(), _host.groupIndex(page, "250.00") >= 0);

		_host.clickRow(page, "Не оплачен");
		_host.confirm("Закрыть заказ в состоянии \"Не оплачен\"?");
		// The server writes the unpaid state as one word, Неоплачен, unlike the page's button.
		_host.waitUntil(() -> _host.serverState().contains(": Неоплачен, машина 10") && _host.serverCarState(10) == CarStates.Online, WAIT_MSEC);
	}

	/*
	 * ############################## Roadside order #############################
	 */

	@Test
	public void roadsideOrderIsCreatedAndRunsToClosing() throws Exception
	{
		logInAndGoOnline(4, true);
		_host.openPage(_host.home());
		// the roadside tariff comes after the login (Taxi.GetTaxTariff)
		_host.waitUntil(() -> _host.menuRow("Заказ с бордюра") != null, WAIT_MSEC);
		_host.menuRow("Заказ с бордюра").performClick();
		_host.idle();
		// the stand-in's roadside tariff has the areas "В черте города" and "За городом"
		_host.chooseInLatestDialog("За городом");

		// A roadside order starts directly in running for car 10.
		_host.waitUntil(() -> _host.serverState().contains("Заказ с бордюра: Выполнение, машина 10"), WAIT_MSEC);
		CxViewPage page = _host.page("_pageCurrentOrder");
		_host.waitUntil(() -> _host.currentPage() == page && _host.groupIndex(page, "Заказ с бордюра") >= 0 && _host.groupIndex(page, "Завершить заказ") >= 0, WAIT_MSEC);
		assertTrue(_host.groupTexts(page).toString(), _host.groupIndex(page, "За городом") >= 0);

		_host.clickRow(page, "Завершить заказ");
		_host.confirm("Завершить заказ?");
		_host.waitUntil(() -> _host.groupIndex(page, "Оплачен") >= 0, WAIT_MSEC);
		_host.clickRow(page, "Оплачен");
		_host.confirm("Закрыть заказ в состоянии \"Оплачен\"?");
		_host.waitUntil(() -> _host.serverState().contains("Заказ с бордюра: Оплачен, машина 10") && _host.serverCarState(10) == CarStates.Online, WAIT_MSEC);
		// the area reaches the server in the taximeter's detail sent with the closing
		Matcher m = Pattern.compile("Заказ (\\d+) Заказ с бордюра").matcher(_host.serverState());
		assertTrue(m.find());
		String detail = _host.server().command("detail " + m.group(1));
		// The mode line of the detail must name the chosen area.
		assertTrue(detail, Pattern.compile("режим[^\\n]*\"За городом\", в ").matcher(detail).find());
	}

	/*
	 * ############################## Markups ####################################
	 */

	@Test
	public void markupsAreAddedAndRemovedAndTheCostFollows() throws Exception
	{
		logInAndGoOnline(4, false);
		CxViewPage order = _host.takeOrder("пр. Мира, 12", "5 минут");
		CxViewPage markups = _host.openPage("_pageMarkups");
		ListView list = (ListView)_host.pageView(markups).findViewById(R.id.listView);
		// Seeing both an available markup and the empty active section means the page has loaded.
		_host.waitUntil(() -> listRow(list, "Животное") != null && listRow(list, "Нет активных наценок") != null, WAIT_MSEC);

		// Each markup is confirmed and waited for before the next, so the next row lookup reads
		// fresh list texts.
		for (String name : new String[] { "Багаж", "Животное" }) {
			listRow(list, name).performClick();
			_host.idle();
			_host.confirm("Добавить наценку " + name + "?");
			_host.waitUntil(() -> activeMarkups(list).contains(name), WAIT_MSEC, () -> listTexts(list).toString());
		}
		// Matching the joined texts picks the active Животное row with its delete action, not the
		// available one.
		listRow(list, "Животное | Удалить").performClick();
		_host.idle();
		_host.confirm("Удалить наценку Животное?");
		_host.waitUntil(() -> activeMarkups(list).equals(java.util.Arrays.asList("Багаж")), WAIT_MSEC, () -> listTexts(list).toString());

		// the order's cost: the tariff's minimum 150 and the markup 50
		_host.openPage("_pageCurrentOrder");
		// The order is run and finished so that the page shows its cost including the markups.
		_host.clickRow(order, "Ожидание клиента");
		_host.waitUntil(() -> _host.groupIndex(order, "Выполнение") >= 0, WAIT_MSEC);
		_host.clickRow(order, "Выполнение");
		_host.waitUntil(() -> _host.groupIndex(order, "Завершить заказ") >= 0, WAIT_MSEC);
		_host.clickRow(order, "Завершить заказ");
		_host.confirm("Завершить заказ?");
		_host.waitUntil(() -> _host.groupIndex(order, "Оплачен") >= 0, WAIT_MSEC);
		assertTrue(_host.groupTexts(order).toString(), _host.groupIndex(order, "200.00") >= 0);
	}

	/*
	 * ############################## Helpers ####################################
	 */

	/**
	 * Takes the order and brings it to running (no taximeter: GPS off).
	 */
	private CxViewPage runOrder(String text_)
	{
		// Each wait on the next action row keeps the clicks in order; the page is returned once it
		// offers closing.
		CxViewPage page = _host.takeOrder(text_, "5 минут");
		_host.clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> _host.groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);
		_host.clickRow(page, "Выполнение");
		_host.waitUntil(() -> _host.groupIndex(page, "Завершить заказ") >= 0, WAIT_MSEC);
		return page;
	}

	/**
	 * Chooses item_ for the preference of the Home menu whose row starts with caption_.
	 */
	private void choosePreference(String caption_, String item_)
	{
		// Every row of the home list is built through the adapter and scanned, and the last row
		// whose text starts with the caption wins.
		ListView list = (ListView)_host.pageView(_host.home()).findViewById(R.id.listView);
		View row = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			for (String text : AppHost.texts(view))
				if (text.startsWith(caption_))
					row = view;
		}
		assertNotNull("No preference " + caption_, row);
		row.performClick();
		_host.idle();
		_host.chooseInLatestDialog(item_);
	}

	/**
	 * The names under "Текущие наценки" of the markups page.
	 */
	private static List<String> activeMarkups(ListView list_)
	{
		List<String> texts = listTexts(list_);
		List<String> result = new ArrayList<String>();
		// The rows between the two headers are the active markups; a row "Багаж | Удалить" yields
		// "Багаж". Both headers must be present, or subList gets a bad range.
		for (String text : texts.subList(texts.indexOf("Текущие наценки") + 1, texts.indexOf("Доступные наценки")))
			result.add(text.split(" \\| ")[0]);
		return result;
	}

	private static List<String> listTexts(ListView list_)
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list_.getAdapter().getCount(); i++)
			result.add(String.join(" | ", AppHost.texts(list_.getAdapter().getView(i, null, list_))));
		return result;
	}

	/**
	 * The rows that the addresses child puts into its content layout.
	 */
	private static List<View> rows(View child_)
	{
		// Only the direct children of layout_content_root are returned; each child is one row.
		android.view.ViewGroup root = (android.view.ViewGroup)child_.findViewById(R.id.layout_content_root);
		List<View> result = new ArrayList<View>();
		for (int i = 0; i < root.getChildCount(); i++)
			result.add(root.getChildAt(i));
		return result;
	}

	private static android.media.SoundPool soundPool()
	{
		try {
			// The pool is a static field of Sounds, read by reflection so the shadow checks the
			// same instance the app plays on; a missing field fails the test as an AssertionError.
			Field field = ru.cylevel.cx.android.taxi.driver.utils.Sounds.class.getDeclaredField("soundPool");
			field.setAccessible(true);
			return (android.media.SoundPool)field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Dialog shownDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric keeps the latest dialog even after it is dismissed, so only a dialog still
		// showing counts; otherwise this returns null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static String latestDialogMessage()
	{
		Dialog dialog = shownDialog();
		// ProgressDialog is tested first because it is a subclass of AlertDialog, and the
		// AlertDialog branch would otherwise take it too.
		if (dialog instanceof android.app.ProgressDialog) {
			CharSequence message = shadowOf((android.app.ProgressDialog)dialog).getMessage();
			return message == null ? null : message.toString();
		}
		if (dialog instanceof AlertDialog) {
			CharSequence message = shadowOf((AlertDialog)dialog).getMessage();
			return message == null ? null : message.toString();
		}
		// Returns null when no dialog is showing or it has no message, so the equals checks in
		// waits stay false.
		return null;
	}

	/**
	 * The title of the latest shown dialog of the app (its list dialogs and AlertDialogs).
	 */
	private static String latestDialogTitle()
	{
		Dialog dialog = shownDialog();
		if (dialog == null)
			return null;
		if (dialog instanceof AlertDialog)
			return String.valueOf(shadowOf((AlertDialog)dialog).getTitle());
		// A dialog that is not an AlertDialog has its title taken as the first text in its
		// window's view tree.
		List<String> texts = AppHost.texts(dialog.getWindow().getDecorView());
		return texts.isEmpty() ? null : texts.get(0);
	}

	/**
	 * The items of the latest shown list dialog of the app (empty when there is none).
	 */
	private static List<String> latestListDialogItems()
	{
		List<String> result = new ArrayList<String>();
		Dialog dialog = shownDialog();
		// Only a shown dialog holding the app's listView counts; otherwise the list stays empty,
		// so contains checks just keep polling.
		ListView list = dialog == null ? null : (ListView)dialog.findViewById(R.id.listView);
		if (list != null)
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				result.add(String.valueOf(list.getAdapter().getItem(i)));
		return result;
	}

	private long serverCarParking(long idCar_)
	{
		// Matches car 10's line in the dump, so "Машина 10 ... стоянка N" yields N; if there is no
		// match, the test fails and the whole dump is the message.
		Matcher m = Pattern.compile("Машина " + idCar_ + " [^\\n]*стоянка (\\d+)").matcher(_host.serverState());
		assertTrue(_host.serverState(), m.find());
		return Long.parseLong(m.group(1));
	}

	private UIContent logIn(int cp_, boolean gps_) throws IOException
	{
		// The server is started only when the test has not already started it to set parameters.
		if (_host.server() == null)
			_host.startServer(cp_);
		_ui = _host.saveConnectionAndLogIn("ivanov", "1234", gps_);
		// The app's modules load after login, and tests wait for them before touching pages.
		_host.waitUntil(_host::modulesReady, WAIT_MSEC);
		return _ui;
	}

	/**
	 * Logs in and goes online with the parking that the dialog offers (cp >= 2).
	 */
	private UIContent logInAndGoOnline(int cp_, boolean gps_) throws IOException
	{
		logIn(cp_, gps_);
		// Only from content version 2 does going online show a parking dialog, so its offered
		// parking is confirmed only then.
		_host.clickGoOnline(cp_ >= 2);
		// The trailing space in "Машина 10 " keeps a car such as 100 from matching, and the
		// leave-line menu row shows the app itself is online.
		_host.waitUntil(() -> _host.serverState().contains("Машина 10 ") && _host.serverCarState(10) == CarStates.Online && _host.menuRow("Уйти с линии") != null, WAIT_MSEC);
		return _ui;
	}

	/**
	 * "State caption, машина N" of an order on the server.
	 */
	private String serverOrderState(long idOrder_)
	{
		// The greedy part runs to the last ": " before a "state, машина N" pair, so "Заказ 1000
		// Аэропорт: Выехал, машина 10, стоимость 450.0, время 15" yields "Выехал, машина 10". No
		// match gives "", so equals and startsWith in waits never meet null.
		Matcher m = Pattern.compile("Заказ " + idOrder_ + " [^\\n]*: ([^,\\n]*, машина [^,\\n]*)").matcher(_host.serverState());
		return m.find() ? m.group(1) : "";
	}

	private static View listRow(ListView list_, String text_)
	{
		ListAdapter adapter = list_.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list_);
			// A row matches by any one of its texts or by all its texts joined with " | "; the
			// first match in adapter order is returned, or null if none.
			if (AppHost.texts(row).contains(text_) || String.join(" | ", AppHost.texts(row)).equals(text_))
				return row;
		}
		return null;
	}
}
