package ru.cylevel.cx.android.common.service;

import static org.junit.Assert.assertEquals;

import android.os.ParcelUuid;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.taxi.driver.AppHost;

/**
 * CxService carries a sync call and an async call, through the binder that Login got from the host
 * (Parcels both ways), into CxMainService logged in to the dispatch-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CxServiceTest
{
	/**
	 * One host per test instance; tearDown closes it even when an assertion fails.
	 */
	private final AppHost _host = new AppHost();

	@After
	public void tearDown()
	{
		_host.close();
	}

	@Test
	public void syncAndAsyncCallsReachTheService() throws Exception
	{
		// The 4 passed here is the value that the later GetCPVersion assertion expects.
		_host.startServer(4);
		_host.startLogin();
		final CxService service = ServiceHelper.getService();
		final AtomicBoolean loggedIn = new AtomicBoolean();
		service.connect("http://" + _host.serverAddress(), null, "ivanov", "1234", new LogonCallback()
		{
			@Override
			public void processOK()
			{
				loggedIn.set(true);
			}
		});
		// The calls below need a completed logon, so the test blocks on the flag set in processOK.
		_host.waitUntil(loggedIn::get, 20000);

		ParameterValuesParcelable version = service.serviceCall("Taxi.GetCPVersion", null);
		assertEquals(4, version.createValuesArray()[0].getValue());

		final AtomicReference<CxServiceTask> result = new AtomicReference<CxServiceTask>();
		// The client is attached before startCall, so processCallResult has a receiver when the
		// result arrives; the other callbacks are ignored.
		service.attachUI(new CxServiceClient.Stub()
		{
			@Override
			public void processCallResult(CxServiceTask task_, ParameterValuesParcelable results_, byte[] resultData_)
			{
				result.set(task_);
			}

			@Override
			public void processLoadDataResponse(CxServiceTask task_)
			{
			}

			@Override
			public void dataChanged(String instanceID_)
			{
			}

			@Override
			public void refreshUI(boolean isOnline_, boolean modulesReady_)
			{
			}

			@Override
			public void notify(String id_, String message_)
			{
			}
		});
		// A fresh UUID lets the test check that the delivered result belongs to this call.
		UUID id = UUID.randomUUID();
		service.startCall(new ParcelUuid(id), "Taxi.AddChatMessage", new ParameterValuesParcelable(new ParamValue("TEXT", "Еду")));
		_host.waitUntil(() -> result.get() != null, 10000);
		assertEquals(id, result.get().getID());
		// The failure message carries the task's error description, so a failed run shows why the
		// state differs.
		assertEquals("Done: " + result.get().getErrorDescription(), 2, result.get().getState());
	}

	/**
	 * No-op base, so the anonymous callback above overrides only processOK.
	 */
	private static class LogonCallback extends CxServiceLogonCallback.Stub
	{
		@Override
		public void processOK()
		{
		}

		@Override
		public void processUpdateRequired()
		{
		}

		@Override
		public void processInvalidPassword()
		{
		}

		@Override
		public void processError(String message_)
		{
		}

		@Override
		public void processSecondLogon(String message_)
		{
		}
	}
}
