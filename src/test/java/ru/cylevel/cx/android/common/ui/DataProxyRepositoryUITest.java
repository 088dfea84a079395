/*
 * Robolectric test of DataProxyRepositoryUI against a proxy CxService. The proxy accepts load with
 * a known task ID. A failed task with that ID is then fed to processGetDataResult, and the
 * callback's record of it is checked.
 */
package ru.cylevel.cx.android.common.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsTyped;
import ru.cylevel.cx.android.common.service.CxService;
import ru.cylevel.cx.android.common.service.CxServiceTask;
import ru.cylevel.cx.android.taxi.driver.data.MarkupsSet;
import ru.cylevel.cx.android.taxi.driver.data.TaxiDataProxyFactory;

/**
 * A load the service accepted and then failed reaches the page's callback as an error, so the page
 * can drop its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProxyRepositoryUITest
{
	@Test
	public void failedLoadReachesCallbackAsError()
	{
		final UUID taskID = UUID.randomUUID();
		// A dynamic proxy answers only load, returning one accepted task. Any other service method
		// throws, so the test also fails if the repository calls something else.
		final CxService service = (CxService)Proxy.newProxyInstance(CxService.class.getClassLoader(), new Class<?>[] { CxService.class },
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy_, Method method_, Object[] args_) {
					if (method_.getName().equals("load"))
						return new CxServiceTask[] { CxServiceTask.createAccepted(taskID) };
					throw new UnsupportedOperationException(method_.getName());
				}
			});
		// getService is overridden so the repository talks to the proxy.
		DataProxyRepositoryUI repository = new DataProxyRepositoryUI(null, new TaxiDataProxyFactory()) {
			@Override
			protected CxService getService() {
				return service;
			}
		};
		// One-element array, because the anonymous callback cannot assign a local variable.
		final String[] error = { null };
		GetDataRequestParamsEx params = GetDataRequestParamsTyped.newLocal("Taxi.Markup", "Taxi.Markups", new DataActionCallback<MarkupsSet>() {
			@Override
			public void onSuccess(MarkupsSet result_) {
				error[0] = "success";
			}

			@Override
			public void onError(boolean isConnectionError_, String message_) {
				error[0] = isConnectionError_ + ": " + message_;
			}
		});

		assertEquals(0, repository.load(params));
		// The fail task reuses taskID and sets the connection-error flag, which shows up as "true"
		// in the recorded text.
		repository.processGetDataResult(CxServiceTask.createFail(taskID, true, "Ошибка подключения"));

		assertEquals("true: Ошибка подключения", error[0]);
	}
}
