package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Instant;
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

import ru.cylevel.cx.android.acquiring.AcquiringFactory;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.taxi.driver.ui.PageHome;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.stubs.acquiring.CardPaymentService;

/**
 * Issue 11, card payment (job 18): from the app's start at cp 4, logged in to the stand-in as
 * ivanov (car 10), whose data gives acquiring type 1; the order is taken, run and fixed through
 * the app's own rows and dialogs, then paid by card through the provider's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class CardPaymentTest
{
	private static final long WAIT_MSEC = 20000;
	private static final String ROW_PAY_FROM_CARD = "Оплата картой";

	private final AppHost _host = new AppHost();
	private UIContent _ui;

	@After
	public void tearDown()
	{
		CardPaymentService.setAnswerPaid(false);
		_host.close();
	}

	@Test
	public void unpaidAnswerLeavesTheOrderOpenAndTellsTheDriver() throws Exception
	{
		long idOrder = takeOrderToClosing();
		CxViewPage page = page("_pageCurrentOrder");
		String stateBefore = serverOrderState(idOrder);

		Dialog result = payFromCard(page);

		assertTrue(resultText(result), resultText(result).startsWith("Оплата картой не прошла"));
		result.findViewById(R.id.OkBtn).performClick();
		_host.idle();
		assertFalse(result.isShowing());
		// time enough for a close call, had one been started, to reach the server
		long until = Instant.now().toEpochMilli() + 2000;
		_host.waitUntil(() -> Instant.now().toEpochMilli() > until, WAIT_MSEC);
		assertEquals(stateBefore, serverOrderState(idOrder));
		assertTrue(groupIndex(page, "Оплачен") >= 0);
	}

	@Test
	public void paidAnswerClosesTheOrderAsPaidByCard() throws Exception
	{
		long idOrder = takeOrderToClosing();
		CardPaymentService.setAnswerPaid(true);

		Dialog result = payFromCard(page("_pageCurrentOrder"));

		assertTrue(resultText(result), resultText(result).startsWith("Заказ оплачен картой"));
		_host.waitUntil(() -> serverOrderState(idOrder).startsWith("Оплачен"), WAIT_MSEC);
		assertTrue(serverOrderState(idOrder), serverOrderState(idOrder).contains("безналичный"));
	}

	@Test
	public void typeZeroAndUnknownTypesGiveNoAcquiring()
	{
		assertNull(AcquiringFactory.CreateAcquiring(0));
		assertNull(AcquiringFactory.CreateAcquiring(null));
		assertNull(AcquiringFactory.CreateAcquiring(99));
		assertNotNull(AcquiringFactory.CreateAcquiring(1));
	}

	/*
	 * ############################## Helpers ####################################
	 */

	/**
	 * Logs in at cp 4, goes online, takes order 1000 of the stand-in's data, waits for the client,
	 * runs and fixes the order; returns the order's ID once the page shows the card payment row.
	 */
	private long takeOrderToClosing() throws IOException
	{
		_host.startServer(4);
		_host.saveConnection("Стенд", "ivanov", "1234");
		_host.startLogin();
		_host.logIn("Стенд", null);
		_ui = (UIContent)_host.uiContent();
		_host.waitUntil(() -> Boolean.TRUE.equals(_ui.getModulesReady()), WAIT_MSEC);
		_host.waitUntil(() -> menuRow("На линию") != null, WAIT_MSEC);
		menuRow("На линию").performClick();
		_host.idle();
		clickOk(ShadowDialog.getLatestDialog());
		_host.waitUntil(() -> serverCarState(10) == 2, WAIT_MSEC);

		CxViewPage active = openPage("_pageActiveOrders");
		_host.waitUntil(() -> groupIndex(active, "ул. Ленина, 5") >= 0, WAIT_MSEC);
		clickChildButton(active, groupIndex(active, "ул. Ленина, 5"));
		chooseInLatestDialog("10 минут");

		CxViewPage page = page("_pageCurrentOrder");
		_host.waitUntil(() -> currentPage() == page && groupIndex(page, "Ожидание клиента") >= 0, WAIT_MSEC);
		clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);
		clickRow(page, "Выполнение");
		_host.waitUntil(() -> groupIndex(page, "Завершить заказ") >= 0, WAIT_MSEC, () -> serverState() + "\n" + groupTexts(page));
		clickRow(page, "Завершить заказ");
		confirm("Завершить заказ?");
		_host.waitUntil(() -> groupIndex(page, ROW_PAY_FROM_CARD) >= 0, WAIT_MSEC, () -> "No card payment row in " + groupTexts(page));
		return 1000;
	}

	/**
	 * Clicks the card payment row, confirms, and returns the result dialog.
	 */
	private Dialog payFromCard(CxViewPage page_)
	{
		clickRow(page_, ROW_PAY_FROM_CARD);
		confirm("Оплатить заказ с помощью кредитной карты?");
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue("No payment result", result != null && result.isShowing() && result.findViewById(R.id.payResultText) != null);
		return result;
	}

	private static String resultText(Dialog dialog_)
	{
		return ((TextView)dialog_.findViewById(R.id.payResultText)).getText().toString();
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
	 * The server's line of the order after its name: "state caption, машина N, ...".
	 */
	private String serverOrderState(long idOrder_)
	{
		Matcher m = Pattern.compile("Заказ " + idOrder_ + " [^\\n]*?: ([^\\n]*)").matcher(serverState());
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

	private View menuRow(String text_)
	{
		PageHome home = null;
		for (CxViewPage page : (CxViewPage[])field(_ui, "_pages"))
			if (page instanceof PageHome)
				home = (PageHome)page;
		ListView list = (ListView)pageView(home).findViewById(R.id.listView);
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

	private void clickRow(CxViewPage page_, String text_)
	{
		int index = groupIndex(page_, text_);
		assertTrue("No row \"" + text_ + "\" in " + groupTexts(page_), index >= 0);
		ExpandableListView list = expandableList(pageView(page_));
		list.getExpandableListAdapter().getGroupView(index, false, null, list).performClick();
		_host.idle();
	}

	private void clickChildButton(CxViewPage page_, int group_)
	{
		ExpandableListView list = expandableList(pageView(page_));
		list.expandGroup(group_);
		View child = list.getExpandableListAdapter().getChildView(group_, 0, true, null, list);
		child.findViewById(R.id.cx_list_item_button).performClick();
		_host.idle();
	}

	private void chooseInLatestDialog(String text_)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("No dialog", dialog != null && dialog.isShowing());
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

	private void clickOk(Dialog dialog_)
	{
		assertNotNull("No dialog", dialog_);
		if (dialog_ instanceof AlertDialog)
			((AlertDialog)dialog_).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			dialog_.findViewById(R.id.button_ok).performClick();
		_host.idle();
	}

	private void confirm(String message_)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("No confirmation dialog", dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals(message_, shadowOf((AlertDialog)dialog).getMessage().toString());
		clickOk(dialog);
	}
}
