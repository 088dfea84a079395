package ru.cylevel.cx.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializableArgs;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyRepository;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.GetDataRequestParams;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.CallbackResponseData;
import ru.cylevel.cx.crossplatform.data.communication.LoginRequestData;
import ru.cylevel.cx.crossplatform.data.communication.LoginResponseData;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonRequestData;
import ru.cylevel.cx.crossplatform.taxi.data.CallbackRequestDataExtra;
import ru.cylevel.cx.crossplatform.taxi.data.Car;
import ru.cylevel.cx.crossplatform.taxi.data.Cars;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.Orders;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;

/**
 * The dispatch-server stand-in (stubs/server) answers in what the app's own classes read.
 */
public class StubServerTest
{
	private StubServer _server;
	private String _base;

	@Before
	public void setUp() throws IOException
	{
		_server = new StubServer(Paths.get("stubs/server/data.txt"));
		_base = "http://127.0.0.1:" + _server.start(0);
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void loginAnswersTheAfterLogonInfoOfTheContentVersion() throws IOException
	{
		assertEquals(LoginResponseData.LR_Invalid, login("ivanov", "wrong").resultCode);
		for (final int cp : new int[] { 0, 4 }) {
			_server.setContentVersion(cp);
			LoginResponseData response = login("ivanov", "1234");
			assertEquals(LoginResponseData.LR_Ok, response.resultCode);
			AfterLogonInfo info = StubServer.read(response.extraData, l_ -> {
				assertTrue(new RequestResult(l_).isSuccess());
				DataReaderLevel content = l_.getReader().get();
				int version = content.readInt();
				assertEquals(cp, version);
				return cp == 0 ? new AfterLogonInfo(version, content)
					: new ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo(version, content);
			});
			assertEquals(100, info.IDDriver);
			assertEquals(2, info.Cars.length);
			assertTrue(info.getTerminalParams_1_0().CanGoOnline);
			if (cp == 4)
				assertEquals(3, ((ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo)info).Parkings.length);
		}
	}

	@Test
	public void newOrderOfTheDispatcherReachesTheOrdersViewAsDelta() throws IOException
	{
		String session = login("ivanov", "1234").sessionID;
		TestRepository repository = new TestRepository();
		TestOrders orders = new TestOrders();
		getData(session, repository, orders, "Taxi.OrdersDistibution", new ParamValue("inIDCar", 10L));
		assertEquals(2, orders.size());

		_server.command("new ул. Тверская, 1 | phone=+79000000000");
		assertTrue(requestCB(session, repository).isSuccess());

		assertEquals(3, orders.size());
		assertEquals("ул. Тверская, 1", ((Order)orders.Items.get(2)).Name);
	}

	@Test
	public void setOnlineBindsTheCarThatTheDriverViewThenShows() throws IOException
	{
		String session = login("ivanov", "1234").sessionID;
		TestRepository repository = new TestRepository();
		TestCars cars = new TestCars();
		getData(session, repository, cars, "Taxi.CarByDriver", new ParamValue("inIDDriver", 100L));
		assertEquals(0, cars.size());

		final SimpleRemoteCall call = new TestCall("Taxi.SetOnline", new BinarySerializableArgs(100L, 10L, 1L));
		Long idCar = StubServer.read(post("/RemoteCall", session, l_ -> {
			l_.putInt(1);
			l_.putString(call.getMethodName());
			return call.write(l_);
		}), l_ -> {
			DataReaderLevel result = l_.getReader().get();
			assertTrue(new RequestResult(result).isSuccess());
			Long value = result.readNLong();
			result.release();
			return value;
		});
		assertEquals(Long.valueOf(10), idCar);
		assertTrue(requestCB(session, repository).isSuccess());

		assertEquals(1, cars.size());
		assertEquals(2, ((Car)cars.Items.get(0)).State);
		assertEquals(Long.valueOf(1), ((Car)cars.Items.get(0)).IDParking);
	}

	/*
	 * ############################## Helpers ####################################
	 */

	private LoginResponseData login(String login_, String password_) throws IOException
	{
		final LoginRequestData request = new LoginRequestData();
		request.login = login_;
		request.password = password_;
		request.requestExtraData = true;
		request.extraData = StubServer.bytes(new AfterLogonRequestData((byte[])null));
		return StubServer.read(post("/Login", null, request), l_ -> {
			LoginResponseData result = new LoginResponseData();
			result.read(l_);
			return result;
		});
	}

	private void getData(String session_, final TestRepository repository_, final DataProxy proxy_, String view_,
		ParamValue... params_) throws IOException
	{
		final GetDataRequestParams request = new GetDataRequestParams();
		request.viewName = view_;
		request.isPublicView = true;
		request.params = params_;
		StubServer.read(post("/GetData", session_, l_ -> {
			l_.putInt(1);
			return request.write(l_);
		}), l_ -> {
			assertEquals(GetDataRequestParams.RESULT_OK, l_.readInt());
			String id = l_.readString();
			DataReaderLevel data = l_.getReader().get();
			repository_.add(proxy_, id, data);
			data.release();
			return null;
		});
	}

	private CallbackResponseData requestCB(String session_, TestRepository repository_) throws IOException
	{
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(post("/RequestCB", session_, new CallbackRequestDataExtra())));
		return CallbackResponseData.read(repository_, reader);
	}

	private byte[] post(String path_, String session_, BinarySerializable body_) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(_base + path_).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if (session_ != null)
			connection.setRequestProperty("Cookie", "JSESSIONID=" + session_);
		connection.getOutputStream().write(StubServer.bytes(body_));
		assertEquals(200, connection.getResponseCode());
		return connection.getInputStream().readAllBytes();
	}

	private static final class TestRepository extends DataProxyRepository
	{
		void add(DataProxy proxy_, String id_, DataReaderLevel level_) throws IOException
		{
			initializeNewProxy(proxy_, id_, null, null, level_);
		}

		@Override
		protected void onProxyReleased(DataProxy proxy_)
		{
		}
	}

	private static final class TestOrders extends Orders
	{
		final Vector<DataItem> Items = new Vector<DataItem>();

		protected void addElement(DataItem item_) { Items.add(item_); }
		protected DataItem elementAt(int location_) { return Items.get(location_); }
		protected void removeElementAt(int location_) { Items.remove(location_); }
		protected boolean removeElement(Object element_) { return Items.remove(element_); }
		public int size() { return Items.size(); }
		protected void removeAllElements() { Items.clear(); }
	}

	private static final class TestCars extends Cars
	{
		final Vector<DataItem> Items = new Vector<DataItem>();

		protected void addElement(DataItem item_) { Items.add(item_); }
		protected DataItem elementAt(int location_) { return Items.get(location_); }
		protected void removeElementAt(int location_) { Items.remove(location_); }
		protected boolean removeElement(Object element_) { return Items.remove(element_); }
		public int size() { return Items.size(); }
		protected void removeAllElements() { Items.clear(); }
	}

	private static final class TestCall extends SimpleRemoteCall
	{
		TestCall(String methodName_, BinarySerializable parameters_)
		{
			super(methodName_, parameters_);
		}

		protected void onError(String errorMessage_, boolean isConnectionError_) { }
		protected void onSuccess(RequestResult result_, boolean isServerResult_) { }
		public RequestResult readResult(DataReaderLevel level_) { return null; }
	}
}
