/*
 * Turns one remote call into the bytes of its reply. perform holds the StubState lock for the
 * whole call, answers Taxi.GetAfterLogonInfo through afterLogon and every other method through
 * call, and then wakes the threads waiting on the state. call reads the arguments through Args in
 * the order the app writes them, changes or queries StubState, and wraps the answer with content,
 * nLong, nDouble or string, each of which writes a success RequestResult first; a Refusal becomes
 * a RequestResult carrying its text. afterLogon applies the offline orders from the request first.
 * It then writes fields by content version, and from version 2 sends zones and parkings only when
 * the CRC the app reported differs.
 */
package ru.cylevel.cx.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.taxi.data.TariffsPlanInfo;
import ru.cylevel.cx.crossplatform.taxi.taximeter.GPS_POS;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.stubs.server.StubState.Driver;
import ru.cylevel.cx.stubs.server.StubState.Refusal;
import ru.cylevel.cx.stubs.server.StubState.SCar;
import ru.cylevel.cx.stubs.server.StubState.SOrder;
import ru.cylevel.cx.stubs.server.StubState.SParking;
import ru.cylevel.cx.stubs.server.StubState.Zone;

/**
 * Stand-in for the dispatch server (stubs/server), not the real server: the /RemoteCall methods
 * and the after-logon data. Arguments come as values only (BinarySerializableArgs), so each method
 * reads them with the types its caller in the app sends. A result is a RequestResult (0 or an
 * error text) and, by the method, a value or a nested level with content.
 */
final class StubCalls
{
	/**
	 * Performs one call under the state lock and returns the bytes of its result block.
	 */
	static byte[] perform(StubState s_, StubServer.Session session_, String method_, DataReaderLevel args_) throws IOException
	{
		synchronized (s_) {
			BinarySerializable result;
			try {
				if ("Taxi.GetAfterLogonInfo".equals(method_)) {
					long idUser = args_.readLong();
					if (idUser != session_.IDDriver)
						throw new Refusal("Пользователь не совпадает с сессией");
					return afterLogon(s_, session_.IDDriver, session_.ContentVersion, args_.readByteArray());
				}
				result = call(s_, session_, method_, new Args(args_));
			} catch (Refusal e) {
				result = new RequestResult(e.getMessage());
			} finally {
				s_.notifyAll();
			}
			return StubServer.bytes(result);
		}
	}

	/**
	 * Reads the argument values in order; a missing level reads as nulls.
	 */
	private static final class Args
	{
		private final DataReaderLevel _level;

		Args(DataReaderLevel level_)
		{
			_level = level_;
		}

		Long l() throws IOException
		{
			return _level == null ? null : _level.readNLong();
		}

		Integer i() throws IOException
		{
			return _level == null ? null : _level.readNInt();
		}

		Double d() throws IOException
		{
			return _level == null ? null : _level.readNDouble();
		}

		Boolean b() throws IOException
		{
			return _level == null ? null : _level.readNBool();
		}

		String s() throws IOException
		{
			return _level == null ? null : _level.readString();
		}

		UUID u() throws IOException
		{
			return _level == null ? null : _level.readUUID();
		}
	}

	private static BinarySerializable call(StubState s_, StubServer.Session session_, String method_, Args a_) throws IOException
	{
		int cp = session_.ContentVersion;
		switch (method_) {
			case "Taxi.SetMovingTo": {
				Long idCar = a_.l(), idOrder = a_.l(), idArrivalTime = a_.l();
				Integer tradingTime = s_.setMovingTo(idCar, idOrder, idArrivalTime);
				boolean isRefusal = idArrivalTime != null && idArrivalTime == 0;
				return content(accepted(idOrder, tradingTime, tradingTime != null || isRefusal ? null : s_.taxTariff(idOrder, idCar, cp)));
			}
			case "Taxi.NewRoadsideOrder":
				return nLong(s_.newRoadsideOrder(a_.l(), a_.l(), a_.u()));
			case "Taxi.AddMarkupToOrder":
				s_.addMarkup(a_.l(), a_.l(), a_.l());
				return new RequestResult();
			case "Taxi.RemoveMarkupToOrder":
				s_.removeMarkup(a_.l(), a_.l(), a_.l());
				return new RequestResult();
			case "Taxi.ReserveOrder":
				s_.reserve(a_.l(), a_.l());
				return new RequestResult();
			case "Taxi.UnReserveOrder":
				s_.unreserve(a_.l(), a_.l());
				return new RequestResult();
			case "Taxi.SetOrderState":
				s_.setOrderState(a_.l(), a_.l(), a_.i(), a_.l(), a_.l());
				return new RequestResult();
			case "Taxi.CloseOrder": {
				Long idCar = a_.l(), idOrder = a_.l();
				Boolean isPaid = a_.b();
				String taximeterInfo = a_.s();
				Double cost = a_.d(), distance = a_.d();
				// from content version 4 the base cost and the card flag follow
				Double baseCost = cp >= 4 ? a_.d() : null;
				Boolean isPaidWithCard = cp >= 4 ? a_.b() : null;
				s_.closeOrder(idCar, idOrder, isPaid, taximeterInfo, cost, distance, baseCost, isPaidWithCard);
				return new RequestResult();
			}
			case "Taxi.GetTaxTariff": {
				Long idOrder = a_.l(), idCar = a_.l();
				return content(s_.taxTariff(idOrder, idCar, cp));
			}
			case "Taxi.GetAddressesInfo":
				return content(addresses(s_.order(a_.l())));
			case "Taxi.NeedSetDestinationParking": {
				final boolean value = s_.needSetDestinationParking(a_.l(), a_.l());
				return l_ -> {
					new RequestResult().write(l_);
					l_.putBool(value);
					return true;
				};
			}
			case "Taxi.GetParkingsInfo": {
				s_.car(a_.l());
				final List<ParkingInfo> parkings = new ArrayList<ParkingInfo>();
				for (SParking p : s_.Parkings.values())
					if (p.IsVisible)
						parkings.add(s_.parkingInfo(p));
				return content(l_ -> ArraySerializer.write(parkings.toArray(new ParkingInfo[parkings.size()]), l_) || true);
			}
			case "Taxi.GetCurrentParkingInfo": {
				SCar c = s_.car(a_.l());
				return content(c.IDParking == null ? null : s_.parkingInfo(s_.Parkings.get(c.IDParking)));
			}
			case "Taxi.GetParkingExtraInfo": {
				s_.car(a_.l());
				return string(s_.parkingExtraInfo(a_.l()));
			}
			case "Taxi.GetOrderCost":
				return nDouble(s_.getOrderCost(a_.l(), a_.l()));
			case "Taxi.SetOrderCost":
				s_.setOrderCost(a_.l(), a_.l(), a_.d());
				return new RequestResult();
			case "Taxi.SetOnline":
				return nLong(s_.setOnline(ownDriver(session_, a_.l()), a_.l(), a_.l()));
			case "Taxi.GetOnlineMessage":
				return string(s_.onlineMessage(a_.l()));
			case "Taxi.SetOffline":
				s_.setCarState(ownDriver(session_, a_.l()), a_.l(), CarStates.Offline);
				return new RequestResult();
			case "Taxi.SetPause":
				s_.setCarState(ownDriver(session_, a_.l()), a_.l(), CarStates.Pause);
				return new RequestResult();
			case "Taxi.SetBreak":
				s_.setCarState(ownDriver(session_, a_.l()), a_.l(), CarStates.Breakdown);
				return new RequestResult();
			case "Taxi.SetParking":
				s_.setParking(a_.l(), a_.l());
				return new RequestResult();
			case "Taxi.SetReadyForAutoAssignment":
				s_.setReadyForAutoAssignment(a_.l(), a_.b());
				return new RequestResult();
			case "Taxi.AddChatMessage":
				s_.addChatMessage(ownDriver(session_, a_.l()), a_.s(), true, ChatMessage.Type.Message);
				return new RequestResult();
			case "Taxi.Alert": {
				long idDriver = ownDriver(session_, a_.l());
				Long idCar = a_.l();
				Double lat = a_.d(), lon = a_.d(), speed = a_.d();
				s_.setLocation(idCar, lat, lon, speed);
				s_.addChatMessage(idDriver, "Тревога" + (lat == null ? "" : " (" + lat + ", " + lon + ")"), true, ChatMessage.Type.Alarm);
				return new RequestResult();
			}
			case "Taxi.RequestCall":
				s_.addChatMessage(ownDriver(session_, a_.l()), "Прошу перезвонить", true, ChatMessage.Type.Message);
				return new RequestResult();
			case "Taxi.RequestCallToClient": {
				long idDriver = ownDriver(session_, a_.l());
				SOrder o = s_.order(a_.l());
				s_.addChatMessage(idDriver, "Прошу соединить с клиентом заказа \"" + o.Name + "\"", true, ChatMessage.Type.Message);
				return new RequestResult();
			}
			case "Taxi.GetBalance":
				return nDouble(s_.driver(ownDriver(session_, a_.l())).Balance);
			case "Taxi.GetTariffsPlanInfo":
				return content(plans(s_, s_.driver(ownDriver(session_, a_.l()))));
			case "Taxi.SetActivePlan": {
				long idDriver = ownDriver(session_, a_.l());
				a_.l();
				s_.setActivePlan(idDriver, a_.l());
				return content(plans(s_, s_.driver(idDriver)));
			}
			case "Taxi.BuyTariffPlan": {
				long idDriver = ownDriver(session_, a_.l());
				a_.l();
				s_.buyPlan(idDriver, a_.l());
				return content(plans(s_, s_.driver(idDriver)));
			}
			default:
				throw new Refusal("Метод не поддерживается: " + method_);
		}
	}

	private static long ownDriver(StubServer.Session session_, Long idDriver_)
	{
		if (idDriver_ == null || idDriver_ != session_.IDDriver)
			throw new Refusal("Водитель не совпадает с сессией");
		return idDriver_;
	}

	/*
	 * ############################## Results ####################################
	 */

	/**
	 * RequestResult then a nested level with the content; null content leaves it empty.
	 */
	private static BinarySerializable content(final BinarySerializable content_)
	{
		return l_ -> {
			new RequestResult().write(l_);
			DataWriterLevel inner = l_.getWriter().get();
			if (content_ != null)
				content_.write(inner);
			inner.release();
			return true;
		};
	}

	private static BinarySerializable nLong(final Long value_)
	{
		return l_ -> {
			new RequestResult().write(l_);
			l_.putNLong(value_);
			return true;
		};
	}

	private static BinarySerializable nDouble(final Double value_)
	{
		return l_ -> {
			new RequestResult().write(l_);
			l_.putNDouble(value_);
			return true;
		};
	}

	private static BinarySerializable string(final String value_)
	{
		return l_ -> {
			new RequestResult().write(l_);
			l_.putString(value_);
			return true;
		};
	}

	/**
	 * The accepted order with the tariff of the content version (its class writes the tariff).
	 */
	private static AcceptedOrderInfo accepted(Long idOrder_, Integer tradingTime_, final ITaxTariff tariff_)
	{
		AcceptedOrderInfo result = new AcceptedOrderInfo()
		{
			@Override
			protected void writeTaxTariff(DataWriterLevel level_) throws IOException
			{
				if (tariff_ != null)
					tariff_.write(level_);
			}
		};
		result.OrderID = idOrder_;
		result.TradingTime = tradingTime_;
		return result;
	}

	private static AddressesInfo addresses(SOrder o_)
	{
		AddressesInfo result = new AddressesInfo();
		if (o_.Delivery != null) {
			result.Delivery = address(o_.ID, o_.Delivery, o_.DeliveryLat, o_.DeliveryLon, o_.DeliveryFastAddress);
		}
		result.Destinations = new AddressInfo[o_.Destinations.size()];
		for (int i = 0; i < result.Destinations.length; i++) {
			ru.cylevel.cx.crossplatform.taxi.data.OrderAddress a = o_.Destinations.get(i);
			result.Destinations[i] = address(a.ID, a.Name, a.Lat, a.Lon, a.FastAddress);
		}
		return result;
	}

	private static AddressInfo address(long id_, String name_, Double lat_, Double lon_, String fastAddress_)
	{
		AddressInfo result = new AddressInfo();
		result.ID = id_;
		result.Name = name_;
		result.Lat = lat_;
		result.Lon = lon_;
		result.FastAddress = fastAddress_;
		return result;
	}

	private static TariffsPlanInfo plans(StubState s_, Driver d_)
	{
		TariffsPlanInfo result = new TariffsPlanInfo();
		StubState.Plan active = d_.ActivePlan == null ? null : s_.Plans.get(d_.ActivePlan);
		result.ActivetedPlan = active == null ? null : s_.planItem(active);
		List<NamedItem> all = new ArrayList<NamedItem>();
		List<NamedItem> purchased = new ArrayList<NamedItem>();
		for (StubState.Plan p : s_.Plans.values()) {
			all.add(s_.planItem(p));
			if (d_.Plans.contains(p.ID))
				purchased.add(s_.planItem(p));
		}
		result.TariffPlanList = all.toArray(new NamedItem[all.size()]);
		result.PurchasedPlanList = purchased.toArray(new NamedItem[purchased.size()]);
		return result;
	}

	/*
	 * ############################## After logon ################################
	 */

	/**
	 * The after-logon bytes: RequestResult 0, then a nested level with the content version and the
	 * AfterLogonInfo of that version as the app reads it (crossplatform/taxi/v1_0, v1_1, data).
	 * The request (AfterLogonRequestData) is applied first: the offline orders it carries, and the
	 * CRCs of the zones and parkings the app has cached, which are then not sent again.
	 */
	static byte[] afterLogon(final StubState s_, long idDriver_, final int cp_, byte[] request_) throws IOException
	{
		final Map<String, Object> params;
		try {
			params = applyAfterLogonRequest(s_, request_);
		} catch (IOException | RuntimeException e) {
			// Offline data that can't be read is refused in the reply (the app keeps it as a bad-data report)
			return StubServer.bytes(new RequestResult("Не удалось принять данные, сохраненные без связи: " + e.getMessage()));
		}
		final Driver d = s_.driver(idDriver_);
		d.AfterLogonRequests++;
		final SCar car = s_.carOfDriver(d.ID);
		final SOrder order = car == null ? null : s_.currentOrder(car.ID);
		final NamedDefaultItem[] cars = new NamedDefaultItem[d.Cars.size()];
		for (int i = 0; i < cars.length; i++) {
			SCar c = s_.car(d.Cars.get(i));
			cars[i] = new NamedDefaultItem();
			cars[i].ID = c.ID;
			cars[i].Name = c.Name;
			cars[i].IsDefault = d.DefaultCar != null && d.DefaultCar == c.ID;
		}
		final BinarySerializable zones = l_ -> {
			l_.putInt(s_.Zones.size());
			for (Zone z : s_.Zones) {
				GPS_POS[] points = new GPS_POS[z.Points.length / 2];
				for (int i = 0; i < points.length; i++)
					points[i] = new GPS_POS(z.Points[i * 2], z.Points[i * 2 + 1]);
				new NamedItem(z.ID, z.Name).write(l_);
				ArraySerializer.write(points, l_);
			}
			return true;
		};
		final BinarySerializable parkings = l_ -> ArraySerializer.write(s_.Parkings.values().toArray(new SParking[0]), l_) || true;
		final int zonesCRC = crc(zones);
		final int parkingsCRC = crc(parkings);
		return StubServer.bytes(l_ -> {
			new RequestResult().write(l_);
			DataWriterLevel c = l_.getWriter().get();
			c.putInt(cp_);
			c.putLong(d.ID);
			c.putInt(car == null ? CarStates.Offline : car.State);
			c.putNLong(car == null ? null : car.ID);
			c.putNLong(order == null ? null : order.ID);
			c.putUUID(order == null ? null : order.RoadsideUUID);
			DataWriterLevel tp = c.getWriter().get();
			terminalParams(s_, cp_).write(tp);
			tp.release();
			ArraySerializer.write(cars, c);
			ArraySerializer.write(namedItems(s_.ArrivalTimes), c);
			if (cp_ == 1)
				zones.write(c);
			if (cp_ >= 2) {
				ArraySerializer.write(namedItems(s_.RunTimes), c);
				DataWriterLevel inner = c.getWriter().get();
				if (!Integer.valueOf(zonesCRC).equals(params.get("ZonesCRC")))
					zones.write(inner);
				inner.release();
				c.putNInt(zonesCRC);
				inner = c.getWriter().get();
				if (!Integer.valueOf(parkingsCRC).equals(params.get("ParkingsCRC")))
					parkings.write(inner);
				inner.release();
				c.putNInt(parkingsCRC);
			}
			c.release();
			return true;
		});
	}

	private static NamedItem[] namedItems(List<NamedItem> items_)
	{
		return items_.isEmpty() ? null : items_.toArray(new NamedItem[items_.size()]);
	}

	private static int crc(BinarySerializable content_) throws IOException
	{
		CRC32 result = new CRC32();
		result.update(StubServer.bytes(content_));
		return (int)result.getValue();
	}

	/**
	 * Terminal params of the version's class, with the fields of the data file it has.
	 */
	static TerminalParams terminalParams(StubState s_, int cp_)
	{
		TerminalParams result = cp_ == 0 ? new TerminalParams()
			: cp_ == 1 ? new ru.cylevel.cx.crossplatform.taxi.v1_1.data.TerminalParams()
			: new ru.cylevel.cx.crossplatform.taxi.data.TerminalParams();
		for (Map.Entry<String, String> e : s_.Params.entrySet()) {
			Field f;
			try {
				f = result.getClass().getField(e.getKey());
			} catch (NoSuchFieldException ex) {
				continue;
			}
			try {
				if (f.getType() == boolean.class)
					f.setBoolean(result, Boolean.parseBoolean(e.getValue()));
				else
					f.setInt(result, Integer.parseInt(e.getValue()));
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		}
		if (result instanceof ru.cylevel.cx.crossplatform.taxi.data.TerminalParams)
			((ru.cylevel.cx.crossplatform.taxi.data.TerminalParams)result).Extra = s_.Extra.toArray(new ParamValue[s_.Extra.size()]);
		return result;
	}

	/**
	 * Reads AfterLogonRequestData (as its write lays it out) and applies the offline orders.
	 * Returns its params by name.
	 */
	private static Map<String, Object> applyAfterLogonRequest(StubState s_, byte[] request_) throws IOException
	{
		Map<String, Object> result = new HashMap<String, Object>();
		if (request_ == null || request_.length == 0)
			return result;
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(request_));
		try {
			DataReaderLevel level = reader.get();
			level.readBool(); // IsTaximeter
			DataReaderLevel offline = level.getReader().get();
			if (offline != null) {
				Long idCar = offline.readNLong();
				offline.readNLong(); // IDDriver
				Integer count = offline.readNInt();
				for (int i = 0; count != null && i < count; i++) {
					CachedOrder o = new CachedOrder();
					o.readFromCache(offline);
					s_.applyOfflineOrder(idCar, o, o.CachedUUID, o.AddedMarkups, o.RemovedMarkups);
				}
				offline.release();
			}
			Integer count = level.readNInt();
			for (int i = 0; count != null && i < count; i++) {
				ParamValue p = ParamValue.readNew(level);
				result.put(p.getName(), p.getValue());
			}
		} finally {
			reader.reset();
		}
		return result;
	}

	/**
	 * An order as Order.writeToCache writes it.
	 */
	private static final class CachedOrder extends Order
	{
		UUID CachedUUID;
		final List<Long> AddedMarkups = new ArrayList<Long>();
		final List<Long> RemovedMarkups = new ArrayList<Long>();

		CachedOrder()
		{
			super((UUID)null);
		}

		void readFromCache(DataReaderLevel level_) throws IOException
		{
			CachedUUID = level_.readUUID();
			readCommonProperties(level_);
			TaximeterInfo = level_.readString();
			Integer count = level_.readNInt();
			for (int i = 0; count != null && i < count; i++)
				new StateInfo(level_);
			count = level_.readNInt();
			for (int i = 0; count != null && i < count; i++) {
				level_.readUUID();
				AddedMarkups.add(level_.readLong());
			}
			count = level_.readNInt();
			for (int i = 0; count != null && i < count; i++)
				RemovedMarkups.add(level_.readNLong());
		}
	}
}
