/*
 * Drives the driver app under Robolectric through taking an order up to its closing stage and then
 * paying it by card, once with each answer the card service can give. It also checks how
 * AcquiringFactory maps acquiring types. Each payment test starts the server through AppHost, logs
 * in, goes online and walks the order's rows in order (waiting for the client, running, closing)
 * before pressing the card payment row. The card service answers unpaid unless a test calls
 * setAnswerPaid(true), and tearDown resets that static flag. The order's server-side state is read
 * by matching the text AppHost.serverState returns.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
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
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.stubs.acquiring.CardPaymentService;

/**
 * Card payment: from the app's start at cp 4, logged in to the stand-in as
 * ivanov (car 10), whose data gives acquiring type 1; the order is taken, run and fixed through
 * the app's own rows and dialogs, then paid by card through the provider's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealTabHost.class, AppHost.RealTabSpec.class })
public class CardPaymentTest
{
	// Upper bound in milliseconds for every waitUntil here; server round trips run off the main
	// thread, so each step is polled rather than awaited directly.
	private static final long WAIT_MSEC = 20000;
	// Caption of the row the current-order page shows once the order is closed and awaits payment;
	// it is both waited for and clicked.
	private static final String ROW_PAY_FROM_CARD = "Оплата картой";

	private final AppHost _host = new AppHost();

	@After
	public void tearDown()
	{
		// The flag lives statically in CardPaymentService and outlives the test, so it is reset
		// here to keep every test on the unpaid answer whatever order the tests run in.
		CardPaymentService.setAnswerPaid(false);
		_host.close();
	}

	@Test
	public void unpaidAnswerLeavesTheOrderOpenAndTellsTheDriver() throws Exception
	{
		long idOrder = takeOrderToClosing();
		CxViewPage page = _host.page("_pageCurrentOrder");
		// Captured before paying so the later equality proves the unpaid answer left the order's
		// server line unchanged.
		String stateBefore = serverOrderState(idOrder);

		Dialog result = payFromCard(page);

		// The actual text is passed as the assertion message, so a failure shows what the dialog
		// said.
		assertTrue(resultText(result), resultText(result).startsWith("Оплата картой не прошла"));
		// The click is followed by idle so the dismissal posted to the main looper has run before
		// isShowing is checked.
		result.findViewById(R.id.OkBtn).performClick();
		_host.idle();
		assertFalse(result.isShowing());
		// time enough for a close call, had one been started, to reach the server
		long until = Instant.now().toEpochMilli() + 2000;
		// The condition depends only on the clock, so this is a fixed pause of about 2 s and
		// WAIT_MSEC is never reached.
		_host.waitUntil(() -> Instant.now().toEpochMilli() > until, WAIT_MSEC);
		assertEquals(stateBefore, serverOrderState(idOrder));
		// The page still offers the row captioned "Оплачен", so the app did not close the order on
		// its side either.
		assertTrue(_host.groupIndex(page, "Оплачен") >= 0);
	}

	@Test
	public void paidAnswerClosesTheOrderAsPaidByCard() throws Exception
	{
		long idOrder = takeOrderToClosing();
		// Set only after takeOrderToClosing, so only the payment call itself sees the paid answer.
		CardPaymentService.setAnswerPaid(true);

		Dialog result = payFromCard(_host.page("_pageCurrentOrder"));

		assertTrue(resultText(result), resultText(result).startsWith("Заказ оплачен картой"));
		// The close reaches the server asynchronously, so the order's line is polled until its
		// state caption starts with the paid state.
		_host.waitUntil(() -> serverOrderState(idOrder).startsWith("Оплачен"), WAIT_MSEC);
		// "безналичный" in the same line shows the order was closed as a cashless payment, not
		// only marked paid.
		assertTrue(serverOrderState(idOrder), serverOrderState(idOrder).contains("безналичный"));
	}

	@Test
	public void typeZeroAndUnknownTypesGiveNoAcquiring()
	{
		// Only type 1 yields an acquiring; 0, null and an unknown 99 all give null, so callers
		// must handle a null result.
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
		_host.saveConnectionAndLogIn("ivanov", "1234", true);
		_host.waitUntil(_host::modulesReady, WAIT_MSEC);
		_host.clickGoOnline(true);
		// The server's own record for car 10 is polled, not the app's screen, because going online
		// is confirmed by the server.
		_host.waitUntil(() -> _host.serverCarState(10) == CarStates.Online, WAIT_MSEC);

		CxViewPage page = _host.takeOrder("ул. Ленина, 5", "10 минут");
		_host.clickRow(page, "Ожидание клиента");
		_host.waitUntil(() -> _host.groupIndex(page, "Выполнение") >= 0, WAIT_MSEC);
		_host.clickRow(page, "Выполнение");
		// The third argument builds the failure message from the server state and the page's row
		// texts, so a missing row shows what the page held instead.
		_host.waitUntil(() -> _host.groupIndex(page, "Завершить заказ") >= 0, WAIT_MSEC, () -> _host.serverState() + "\n" + _host.groupTexts(page));
		_host.clickRow(page, "Завершить заказ");
		_host.confirm("Завершить заказ?");
		_host.waitUntil(() -> _host.groupIndex(page, ROW_PAY_FROM_CARD) >= 0, WAIT_MSEC, () -> "No card payment row in " + _host.groupTexts(page));
		// The ID is fixed rather than read from the page, so serverOrderState must find this exact
		// number in the server text.
		return 1000;
	}

	/**
	 * Clicks the card payment row, confirms, and returns the result dialog.
	 */
	private Dialog payFromCard(CxViewPage page_)
	{
		_host.clickRow(page_, ROW_PAY_FROM_CARD);
		_host.confirm("Оплатить заказ с помощью кредитной карты?");
		// The latest dialog Robolectric recorded must be the showing result dialog with a
		// payResultText view; a leftover confirmation dialog would fail the assertion below.
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue("No payment result", result != null && result.isShowing() && result.findViewById(R.id.payResultText) != null);
		return result;
	}

	private static String resultText(Dialog dialog_)
	{
		// The cast relies on payFromCard having already checked that this view exists.
		return ((TextView)dialog_.findViewById(R.id.payResultText)).getText().toString();
	}

	/**
	 * The server's line of the order after its name: "state caption, машина N, ...".
	 */
	private String serverOrderState(long idOrder_)
	{
		// Matches "Заказ <id> ", then lazily any characters on that line up to the first ": ", and
		// captures the rest of the line; for "Заказ 1000 x: Оплачен, машина 10" the result is
		// "Оплачен, машина 10". The trailing space keeps order 1000 from matching "Заказ 10000".
		Matcher m = Pattern.compile("Заказ " + idOrder_ + " [^\\n]*?: ([^\\n]*)").matcher(_host.serverState());
		// No match gives an empty string rather than null, so callers can call startsWith and
		// contains on it directly.
		return m.find() ? m.group(1) : "";
	}
}
