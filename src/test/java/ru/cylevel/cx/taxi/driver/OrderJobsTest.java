package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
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
import ru.cylevel.cx.android.taxi.driver.ui.PageHome;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;

/**
 * Jobs 14–20 (orders) from the app's start: Login, logged in to the stand-in as ivanov (car 10),
 * the dispatcher's commands of the stand-in making the server's side happen. With GPS off the app
 * works without the taximeter (job 21 is another test's), so its order rows are the plain ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class OrderJobsTest
{
	private static final long WAIT_MSEC = 20000;

	private final AppHost _host = new AppHost();
	private UIContent _ui;

	@After
	public void tearDown()
	{
		_host.close();
	}

	/*
	 * ############################## 14. Active orders ##########################
	 */

	@Test
	public void newOrderAppearsInActiveOrdersWithSoundAndIsTakenWithArrivalTime() throws Exception
	{
		logInAndGoOnline(4, true);
		shadowOf(soundPool()).clearPlayed(); // the app's sound pool outlives a test
		CxViewPage page = openPage("_pageActiveOrders");
		_host.waitUntil(() -> groupIndex(page, "ул. Ленина, 5") >= 0, WAIT_MSEC);
		assertFalse("no sound for the orders already there", shadowOf(soundPool()).wasResourcePlayed(R.raw.order_new_xylophone));
		long idOrder = newOrder("new Тестовый заказ | address=ул. Тестовая, 1");

		_host.waitUntil(() -> groupIndex(page, "Тестовый заказ") >= 0, WAIT_MSEC);
		assertTrue("the new-order sound", shadowOf(soundPool()).wasResourcePlayed(R.raw.order_new_xylophone));
		clickChildButton(page, groupIndex(page, "Тестовый заказ"));
		chooseInLatestDialog("10 минут");

		_host.waitUntil(() -> serverOrderState(idOrder).equals("Выехал, машина 10"), WAIT_MSEC);
		assertTrue(serverState(), serverState().contains("Тестовый заказ: Выехал, машина 10, стоимость null, время 10"));
		_host.waitUntil(() -> currentPage() == page("_pageCurrentOrder") && groupIndex(currentPage(), "Ожидание клиента") >= 0, WAIT_MSEC);
	}

	@Test
	public void orderTakenWithTradingGoesToTheCarWhenTradingEnds() throws Exception
	{
		_host.startServer(4);
		_host.server().command("param UseOrderTrading true");
		logInAndGoOnline(4, true);
		CxViewPage page = openPage("_pageActiveOrders");
		_host.waitUntil(() -> groupIndex(page, "пр. Мира, 12") >= 0, WAIT_MSEC);

		clickChildButton(page, groupIndex(page, "пр. Мира, 12"));
		chooseInLatestDialog("5 минут");

		_host.waitUntil(() -> serverCarState(10) == 8, WAIT_MSEC, () -> serverState());
		_host.waitUntil(() -> "Проводятся торги по заказу".equals(latestDialogMessage()), WAIT_MSEC, () -> "Dialog: " + latestDialogMessage());
		_host.waitUntil(() -> serverOrderState(1001).equals("Назначен, машина 10"), 30000);
		// the assigned order is then accepted as job 16
		_host.waitUntil(() -> latestListDialogItems().contains("Отказ от заказа"), WAIT_MSEC);
	}

	/*
	 * ############################## 15. Reserved and hot orders ################
	 */

	@Test
	public void previousOrderIsReservedAndUnreserved() throws Exception
	{
		logInAndGoOnline(4, true);
		CxViewPage page = openPage("_pageReservedOrders");
		_host.waitUntil(() -> groupTexts(page).indexOf("Доступные заказы") >= 0
			&& groupIndex(page, "ул. Садовая, 3") > groupTexts(page).indexOf("Доступные заказы"), WAIT_MSEC, () -> groupTexts(page).toString());

		clickChildButton(page, groupIndex(page, "ул. Садовая, 3"));
		confirm("Принять заказ \"ул. Садовая, 3 → Рынок\"");
		_host.waitUntil(() -> serverOrderState(1002).equals("Не распределен, машина 10")
			&& groupIndex(page, "ул. Садовая, 3") == groupTexts(page).indexOf("Забронированные заказы") + 1, WAIT_MSEC,
			() -> serverOrderState(1002) + " " + groupTexts(page));

		clickChildButton(page, groupIndex(page, "ул. Садовая, 3"));
		confirm("Отказаться от заказа \"ул. Садовая, 3 → Рынок\"");
		_host.waitUntil(() -> serverOrderState(1002).equals("Не распределен, машина null")
			&& groupIndex(page, "Нет забронированных заказов") >= 0, WAIT_MSEC, () -> serverOrderState(1002) + " " + groupTexts(page));
	}

	@Test
	public void plannedOrderIsShownAndRefused() throws Exception
	{
		logInAndGoOnline(4, true);
		CxViewPage page = openPage("_pageReservedOrders");
		_host.server().command("plan 1001 10");
		_host.waitUntil(() -> groupIndex(page, "пр. Мира, 12") == groupTexts(page).indexOf("Запланированные заказы") + 1, WAIT_MSEC,
			() -> groupTexts(page).toString());

		clickChildButton(page, groupIndex(page, "пр. Мира, 12"));
		confirm("Отказаться от заказа \"пр. Мира, 12 → Вокзал\"");
		_host.waitUntil(() -> serverOrderState(1001).equals("Не распределен, машина null")
			&& groupIndex(page, "Нет запланированных заказов") >= 0, WAIT_MSEC, () -> serverOrderState(1001) + " " + groupTexts(page));
	}

	@Test
	public void hotOrderIsShownAtCp3AndTakenFromDistribution() throws Exception
	{
		logInAndGoOnline(3, true);
		CxViewPage page = openPage("_pageReservedOrders");
		long idOrder = newOrder("hot Горящий заказ | parking=" + serverCarParking(10));

		_host.waitUntil(() -> groupTexts(page).contains("Горящие заказы") && groupIndex(page, "Горящий заказ") >= 0, WAIT_MSEC);
		clickChildButton(page, groupIndex(page, "Горящий заказ"));
		confirm("Принять заказ \"Горящий заказ\"");
		chooseInLatestDialog("15 минут");

		_host.waitUntil(() -> serverOrderState(idOrder).equals("Выехал, машина 10"), WAIT_MSEC);
	}

	@Test
	public void refusedReservationTellsTheServersReason() throws Exception
	{
		logInAndGoOnline(3, false);
		takeOrder("ул. Ленина, 5", "5 минут");
		CxViewPage page = openPage("_pageReservedOrders");
		newOrder("hot Горящий заказ | parking=" + serverCarParking(10));
		_host.waitUntil(() -> groupIndex(page, "Горящий заказ") >= 0, WAIT_MSEC, () -> groupTexts(page).toString());

		clickChildButton(page, groupIndex(page, "Горящий заказ"));
		confirm("Принять заказ \"Горящий заказ\"");

		_host.waitUntil(() -> "Не удалось зарезервировать заказ: Заказ нельзя забронировать".equals(ShadowToast.getTextOfLatestToast()), WAIT_MSEC,
			() -> "Toast: " + ShadowToast.getTextOfLatestToast());
	}

	/*
	 * ############################## 16. Assigned order #########################
	 */

	@Test
	public void assignedOrderIsAcceptedWithArrivalTime() throws Exception
	{
		logInAndGoOnline(4, true);
		_host.server().command("assign 1000 10");

		_host.waitUntil(() -> latestListDialogItems().contains("Отказ от заказа"), WAIT_MSEC);
		chooseInLatestDialog("15 минут");

		_host.waitUntil(() -> serverOrderState(1000).equals("Выехал, машина 10"), WAIT_MSEC);
		assertTrue(serverState(), serverState().contains("Аэропорт: Выехал, машина 10, стоимость 450.0, время 15"));
		_host.waitUntil(() -> currentPage() == page("_pageCurrentOrder") && groupIndex(currentPage(), "Ожидание клиента") >= 0, WAIT_MSEC);
	}

	@Test
	public void assignedOrderIsRefused() throws Exception
	{
		logInAndGoOnline(4, true);
		_host.server().command("assign 1000 10");

		_host.waitUntil(() -> latestListDialogItems().contains("Отказ от заказа"), WAIT_MSEC);
		chooseInLatestDialog("Отказ от заказа");

		_host.waitUntil(() -> serverOrderState(1000).equals("Не распределен, машина null") && serverCarState(10) == 2, WAIT_MSEC);
		_host.waitUntil(() -> menuRow("Уйти с линии") != null, WAIT_MSEC);
	}

	/*
	 * ############################## 17. Current order ##########################
	 */

	@Test
	public void currentOrderGoesThroughWaitingRunningAndStandbyWithInfoAndCall() throws Exception
	{
		logInAndGoOnline(4, false);
		CxViewPage page = takeOrder("ул. Ленина, 5", "5 минут");
		assertTrue(groupTexts(page).toString(), groupIndex(page, "ул. Ленина, 5 → Аэропорт") > groupIndex(page, "Ожидание клиента"));

		clickRow(page, "Позвонить клиенту");
		confirm("Позвонить клиенту?");
		Intent call = shadowOf(_ui.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+79001234567", call.getDataString());

		clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Ожидание клиента") && groupIndex(page, "Клиент отказался") >= 0, WAIT_MSEC);
		clickRow(page, "Выполнение");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Выполнение") && groupIndex(page, "Простой") >= 0, WAIT_MSEC);
		clickRow(page, "Простой");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Простой") && groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);
		clickRow(page, "Выполнение");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Выполнение") && groupIndex(page, "Простой") >= 0, WAIT_MSEC);
	}

	@Test
	public void runningWithPlanningSendsRunTimeAndDestinationParking() throws Exception
	{
		_host.startServer(4);
		_host.server().command("param UseReleaseMechanic true");
		logInAndGoOnline(4, false);
		CxViewPage page = takeOrder("ул. Ленина, 5", "5 минут");
		clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);

		clickRow(page, "Выполнение");
		_host.waitUntil(() -> latestListDialogItems().contains("1 час"), WAIT_MSEC);
		chooseInLatestDialog("1 час");
		_host.waitUntil(() -> "Укажите район завершения заказа".equals(latestDialogTitle()), WAIT_MSEC);
		clickOk(ShadowDialog.getLatestDialog());

		_host.waitUntil(() -> serverOrderState(1000).startsWith("Выполнение"), WAIT_MSEC);
		assertTrue(serverState(), serverState().contains(", время 60") && serverState().contains(", стоянка после заказа "));
	}

	@Test
	public void driverAndClientRefusalsCancelTheOrder() throws Exception
	{
		logInAndGoOnline(4, false);
		CxViewPage page = takeOrder("ул. Ленина, 5", "5 минут");
		clickRow(page, "Отказ от заказа");
		confirm("Отказаться от заказа?");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Отменен") && menuRow("Уйти с линии") != null, WAIT_MSEC);

		takeOrder("пр. Мира, 12", "5 минут");
		clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> groupIndex(page, "Клиент отказался") >= 0, WAIT_MSEC);
		clickRow(page, "Клиент отказался");
		confirm("Клиент отказался от заказа?");
		_host.waitUntil(() -> serverOrderState(1001).startsWith("Отменен") && serverCarState(10) == 2, WAIT_MSEC);
	}

	@Test
	public void addressOpensTheChosenNavigator() throws Exception
	{
		logInAndGoOnline(4, false);
		choosePreference("Навигация: ", "Google Maps");
		choosePreference("При нажатии на адрес: ", "Показать на карте");
		newOrder("new Без координат | address=ул. Мира & Труда, 7");
		CxViewPage page = takeOrder("Без координат", "5 минут");

		ExpandableListView list = expandableList(pageView(page));
		int group = groupIndex(page, "Адреса");
		list.expandGroup(group);
		View child = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
		View address = null;
		for (View row : rows(child))
			if (AppHost.texts(row).contains("ул. Мира & Труда, 7"))
				address = row;
		assertNotNull("No address row in " + AppHost.texts(child), address);
		address.performClick();
		_host.idle();

		Intent intent = shadowOf(_ui.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://maps.google.com/?q=%D1%83%D0%BB.%20%D0%9C%D0%B8%D1%80%D0%B0%20%26%20%D0%A2%D1%80%D1%83%D0%B4%D0%B0%2C%207",
			intent.getDataString());
	}

	/*
	 * ############################## 18. Closing ################################
	 */

	@Test
	public void fixedOrderGetsItsCostSetAndIsClosedPaid() throws Exception
	{
		logInAndGoOnline(4, false);
		CxViewPage page = runOrder("ул. Ленина, 5");
		clickRow(page, "Завершить заказ");
		confirm("Завершить заказ?");
		_host.waitUntil(() -> groupIndex(page, "Изменить стоимость") >= 0 && groupIndex(page, "450") >= 0, WAIT_MSEC);

		clickRow(page, "Изменить стоимость");
		AlertDialog input = (AlertDialog)ShadowDialog.getLatestDialog();
		android.widget.EditText text = (android.widget.EditText)shadowOf(input).getView();
		text.setText("520.5");
		clickOk(input);
		_host.waitUntil(() -> serverState().contains("стоимость 520.5") && groupIndex(page, "520") >= 0, WAIT_MSEC,
			() -> serverState() + "\n" + groupTexts(page) + "\n" + ShadowToast.getTextOfLatestToast());

		clickRow(page, "Оплачен");
		confirm("Закрыть заказ в состоянии \"Оплачен\"?");
		_host.waitUntil(() -> serverOrderState(1000).startsWith("Оплачен") && menuRow("Уйти с линии") != null, WAIT_MSEC);
		assertTrue(serverState(), serverState().contains("баланс 1447.95"));
	}

	@Test
	public void orderWithDiscountCardShowsTheDiscountedCostAndIsClosedUnpaid() throws Exception
	{
		logInAndGoOnline(4, false);
		newOrder("new Со скидкой | address=ул. Скидочная, 2 | cost=300 | discount=1");
		CxViewPage page = runOrder("Со скидкой");
		clickRow(page, "Завершить заказ");
		confirm("Завершить заказ?");
		_host.waitUntil(() -> groupIndex(page, "Не оплачен") >= 0, WAIT_MSEC);
		assertTrue(groupTexts(page).toString(), groupIndex(page, "250.00") >= 0);

		clickRow(page, "Не оплачен");
		confirm("Закрыть заказ в состоянии \"Не оплачен\"?");
		_host.waitUntil(() -> serverState().contains(": Неоплачен, машина 10") && serverCarState(10) == 2, WAIT_MSEC);
	}

	/*
	 * ############################## 19. Roadside order #########################
	 */

	@Test
	public void roadsideOrderIsCreatedAndRunsToClosing() throws Exception
	{
		logInAndGoOnline(4, true);
		openPage(home());
		// the roadside tariff comes after the login (Taxi.GetTaxTariff)
		_host.waitUntil(() -> menuRow("Заказ с бордюра") != null, WAIT_MSEC);
		menuRow("Заказ с бордюра").performClick();
		_host.idle();
		// the stand-in's roadside tariff has one area, which the app takes without asking

		_host.waitUntil(() -> serverState().contains("Заказ с бордюра: Выполнение, машина 10"), WAIT_MSEC);
		CxViewPage page = page("_pageCurrentOrder");
		_host.waitUntil(() -> currentPage() == page && groupIndex(page, "Заказ с бордюра") >= 0 && groupIndex(page, "Завершить заказ") >= 0, WAIT_MSEC);

		clickRow(page, "Завершить заказ");
		confirm("Завершить заказ?");
		_host.waitUntil(() -> groupIndex(page, "Оплачен") >= 0, WAIT_MSEC);
		clickRow(page, "Оплачен");
		confirm("Закрыть заказ в состоянии \"Оплачен\"?");
		_host.waitUntil(() -> serverState().contains("Заказ с бордюра: Оплачен, машина 10") && serverCarState(10) == 2, WAIT_MSEC);
	}

	/*
	 * ############################## 20. Markups ################################
	 */

	@Test
	public void markupsAreAddedAndRemovedAndTheCostFollows() throws Exception
	{
		logInAndGoOnline(4, false);
		CxViewPage order = takeOrder("пр. Мира, 12", "5 минут");
		CxViewPage markups = openPage("_pageMarkups");
		ListView list = (ListView)pageView(markups).findViewById(R.id.listView);
		_host.waitUntil(() -> listRow(list, "Животное") != null && listRow(list, "Нет активных наценок") != null, WAIT_MSEC);

		for (String name : new String[] { "Багаж", "Животное" }) {
			listRow(list, name).performClick();
			_host.idle();
			confirm("Добавить наценку " + name + "?");
			_host.waitUntil(() -> activeMarkups(list).contains(name), WAIT_MSEC, () -> listTexts(list).toString());
		}
		listRow(list, "Животное | Удалить").performClick();
		_host.idle();
		confirm("Удалить наценку Животное?");
		_host.waitUntil(() -> activeMarkups(list).equals(java.util.Arrays.asList("Багаж")), WAIT_MSEC, () -> listTexts(list).toString());

		// the order's cost: the tariff's minimum 150 and the markup 50
		openPage("_pageCurrentOrder");
		clickRow(order, "Ожидание клиента");
		_host.waitUntil(() -> groupIndex(order, "Выполнение") >= 0, WAIT_MSEC);
		clickRow(order, "Выполнение");
		_host.waitUntil(() -> groupIndex(order, "Завершить заказ") >= 0, WAIT_MSEC);
		clickRow(order, "Завершить заказ");
		confirm("Завершить заказ?");
		_host.waitUntil(() -> groupIndex(order, "Оплачен") >= 0, WAIT_MSEC);
		assertTrue(groupTexts(order).toString(), groupIndex(order, "200.00") >= 0);
	}

	/*
	 * ############################## Helpers ####################################
	 */

	/**
	 * Takes the order whose row shows text_ from the active orders with the arrival time; returns
	 * the current order page once it shows the order.
	 */
	private CxViewPage takeOrder(String text_, String arrivalTime_)
	{
		CxViewPage page = openPage("_pageActiveOrders");
		_host.waitUntil(() -> groupIndex(page, text_) >= 0, WAIT_MSEC);
		clickChildButton(page, groupIndex(page, text_));
		chooseInLatestDialog(arrivalTime_);
		CxViewPage result = page("_pageCurrentOrder");
		_host.waitUntil(() -> currentPage() == result && groupIndex(result, "Ожидание клиента") >= 0, WAIT_MSEC);
		return result;
	}

	/**
	 * Takes the order and brings it to running (no taximeter: GPS off).
	 */
	private CxViewPage runOrder(String text_)
	{
		CxViewPage page = takeOrder(text_, "5 минут");
		clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);
		clickRow(page, "Выполнение");
		_host.waitUntil(() -> groupIndex(page, "Завершить заказ") >= 0, WAIT_MSEC);
		return page;
	}

	/**
	 * Chooses item_ for the preference of the Home menu whose row starts with caption_.
	 */
	private void choosePreference(String caption_, String item_)
	{
		ListView list = (ListView)pageView(home()).findViewById(R.id.listView);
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
		chooseInLatestDialog(item_);
	}

	/**
	 * The names under "Текущие наценки" of the markups page.
	 */
	private static List<String> activeMarkups(ListView list_)
	{
		List<String> texts = listTexts(list_);
		List<String> result = new ArrayList<String>();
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
		android.view.ViewGroup root = (android.view.ViewGroup)child_.findViewById(R.id.layout_content_root);
		List<View> result = new ArrayList<View>();
		for (int i = 0; i < root.getChildCount(); i++)
			result.add(root.getChildAt(i));
		return result;
	}

	private static android.media.SoundPool soundPool()
	{
		try {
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
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static String latestDialogMessage()
	{
		Dialog dialog = shownDialog();
		if (dialog instanceof android.app.ProgressDialog) {
			CharSequence message = shadowOf((android.app.ProgressDialog)dialog).getMessage();
			return message == null ? null : message.toString();
		}
		if (dialog instanceof AlertDialog) {
			CharSequence message = shadowOf((AlertDialog)dialog).getMessage();
			return message == null ? null : message.toString();
		}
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
		ListView list = dialog == null ? null : (ListView)dialog.findViewById(R.id.listView);
		if (list != null)
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				result.add(String.valueOf(list.getAdapter().getItem(i)));
		return result;
	}

	private long serverCarParking(long idCar_)
	{
		Matcher m = Pattern.compile("Машина " + idCar_ + " [^\\n]*стоянка (\\d+)").matcher(serverState());
		assertTrue(serverState(), m.find());
		return Long.parseLong(m.group(1));
	}

	private UIContent logIn(int cp_, boolean gps_) throws IOException
	{
		if (_host.server() == null)
			_host.startServer(cp_);
		_host.saveConnection("Стенд", "ivanov", "1234");
		_host.setGpsEnabled(gps_);
		_host.startLogin();
		_host.clickConnection("Стенд");
		if (!gps_)
			_host.clickDialogButton("Подключение"); // Login's GPS question: connect without the taximeter
		_host.awaitMainTabs(WAIT_MSEC);
		_ui = (UIContent)_host.uiContent();
		_host.waitUntil(() -> Boolean.TRUE.equals(_ui.getModulesReady()), WAIT_MSEC);
		return _ui;
	}

	/**
	 * Logs in and goes online with the parking that the dialog offers (cp >= 2).
	 */
	private UIContent logInAndGoOnline(int cp_, boolean gps_) throws IOException
	{
		logIn(cp_, gps_);
		_host.waitUntil(() -> menuRow("На линию") != null, WAIT_MSEC);
		menuRow("На линию").performClick();
		_host.idle();
		if (cp_ >= 2)
			clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> serverState().contains("Машина 10 ") && serverCarState(10) == 2 && menuRow("Уйти с линии") != null, WAIT_MSEC);
		return _ui;
	}

	private long newOrder(String command_)
	{
		String reply = _host.server().command(command_);
		Matcher m = Pattern.compile("Заказ (\\d+)").matcher(reply);
		assertTrue(reply, m.find());
		return Long.parseLong(m.group(1));
	}

	private String serverState()
	{
		return _host.server().command("state");
	}

	private int serverCarState(long idCar_)
	{
		Matcher m = Pattern.compile("Машина " + idCar_ + " [^\\n]*: состояние (\\d+)").matcher(serverState());
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/**
	 * "State caption, машина N" of an order on the server.
	 */
	private String serverOrderState(long idOrder_)
	{
		Matcher m = Pattern.compile("Заказ " + idOrder_ + " [^\\n]*: ([^,\\n]*, машина [^,\\n]*)").matcher(serverState());
		return m.find() ? m.group(1) : "";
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
		return openPage(page(fieldName_));
	}

	private CxViewPage openPage(CxViewPage page)
	{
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
	 * The row of the Home menu that shows text_, as the list builds it (null when there is none).
	 */
	private View menuRow(String text_)
	{
		ListView list = (ListView)pageView(home()).findViewById(R.id.listView);
		return listRow(list, text_);
	}

	private static View listRow(ListView list_, String text_)
	{
		ListAdapter adapter = list_.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list_);
			if (AppHost.texts(row).contains(text_) || String.join(" | ", AppHost.texts(row)).equals(text_))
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

	private View groupRow(CxViewPage page_, String text_)
	{
		int index = groupIndex(page_, text_);
		assertTrue("No row \"" + text_ + "\" in " + groupTexts(page_), index >= 0);
		ExpandableListView list = expandableList(pageView(page_));
		return list.getExpandableListAdapter().getGroupView(index, false, null, list);
	}

	/**
	 * Clicks a row of the page's list (the row's own click listener).
	 */
	private void clickRow(CxViewPage page_, String text_)
	{
		groupRow(page_, text_).performClick();
		_host.idle();
	}

	/**
	 * Expands the group and clicks the button of its child row (accept, refuse).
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
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("No dialog", dialog);
		assertTrue("The dialog is not shown", dialog.isShowing());
		ListView list = (ListView)dialog.findViewById(R.id.listView);
		assertNotNull("No list in the dialog", list);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text_.equals(String.valueOf(list.getAdapter().getItem(i))))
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

	/**
	 * Confirms the latest AlertDialog of the app after checking its message.
	 */
	private void confirm(String message_)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("No confirmation dialog", dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals(message_, shadowOf((AlertDialog)dialog).getMessage().toString());
		clickOk(dialog);
	}
}
