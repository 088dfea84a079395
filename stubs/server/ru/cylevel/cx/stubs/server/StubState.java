package ru.cylevel.cx.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.Car;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.NewsItem;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublication;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxConditionV1;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxConditionV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxConditionV3;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV1;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV3;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV1;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV3;
import ru.cylevel.cx.crossplatform.taxi.taximeter.WaitingCounter;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneCostTable;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneCostTables;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo;

/**
 * Stand-in for the dispatch server (stubs/server), not the real server: its whole state. Drivers,
 * cars, orders, markups, chat, parkings, tariffs and plans, news and balance are read from a plain
 * data file (see data.txt) and changed by the app's calls and the dispatcher's commands. Every
 * access holds the lock of this object, and every change is followed by notifyAll, which wakes the
 * long polls so that they send the change as deltas.
 */
final class StubState
{
	/**
	 * A refused operation. Its text goes back to the app as the error of the call.
	 */
	static final class Refusal extends RuntimeException
	{
		/** RequestResult.INTERNAL_ERROR, or a GetData result code. */
		final int Code;

		Refusal(String message_)
		{
			this(RequestResult.INTERNAL_ERROR, message_);
		}

		Refusal(int code_, String message_)
		{
			super(message_);
			Code = code_;
		}
	}

	static final class Driver
	{
		long ID;
		String Login;
		String Password;
		String Name;
		double Balance;
		/** Taxi.GetAfterLogonInfo requests served (at logon and at each reconnect) */
		int AfterLogonRequests;
		final List<Long> Cars = new ArrayList<Long>();
		Long DefaultCar;
		Long ActivePlan;
		final List<Long> Plans = new ArrayList<Long>();
	}

	/**
	 * The newest car layout plus what only the server knows: where the car is.
	 */
	static final class SCar extends Car
	{
		Double Lat;
		Double Lon;
		Double Speed;
	}

	/**
	 * The newest order layout plus what only the server keeps.
	 */
	static final class SOrder extends Order
	{
		UUID RoadsideUUID;
		Long IDParking;
		Long IDTariff;
		Long IDTradingCar;
		Long ArrivalMinutes;
		Double Distance;
		final List<OrderAddress> Destinations = new ArrayList<OrderAddress>();
	}

	static final class SParking extends Parking
	{
		Integer Number;
	}

	static final class Plan
	{
		long ID;
		String Name;
		double Price;
	}

	static final class Zone
	{
		long ID;
		String Name;
		double[] Points;
	}

	/**
	 * A tariff of the data file: a minimum, a cost per km and per minute on the way, and waiting.
	 * create builds the taximeter tariff of the content version from it.
	 */
	/**
	 * An area (режим) of a tariff, with its own cost per km and per minute.
	 */
	static final class Area
	{
		long ID;
		String Name;
		double PerKm;
		double PerMinute;
	}

	static final class Tariff
	{
		long ID;
		String Name;
		double MinSum;
		double PerKm;
		double PerMinute;
		int WaitMin;
		double WaitCost;
		/** Areas (режимы) of the tariff: with any, the counters are theirs and not the root's. */
		final List<Area> Areas = new ArrayList<Area>();
		/** TaxRounder's method and precision for the cost. */
		int RoundMethod;
		int PrecisionType;
		/** UseZoneCostType and the costs between zones (version 1 on). */
		int UseZoneCost;
		ZoneCostTable ZoneCosts;
		/** IDs of the markups that every ride of the tariff gets (service markups). */
		final List<Long> ServiceMarkups = new ArrayList<Long>();

		ITaxTariff create(int cp_, Map<Long, Markup> markups_)
		{
			if (cp_ == 0) {
				TaxTariffV1 result = new TaxTariffV1();
				result.ID = ID;
				result.Name = Name;
				result.MinSum = MinSum;
				result.WaitMin = WaitMin;
				result.WaitInterval = 1;
				result.WaitCost = WaitCost;
				result.WaitMethod = WaitingCounter.CM_XMinusMinOrNull;
				result.RoundMethod = RoundMethod;
				result.PrecisionType = PrecisionType;
				result.ServiceMarkups = serviceMarkups(markups_);
				TaxConditionV1 root = new TaxConditionV1();
				root.Counters = new TaxCounterV1[] { counterV1(1, "Пробег", false, PerKm), counterV1(2, "Время", true, PerMinute) };
				if (!Areas.isEmpty()) {
					root.Counters = new TaxCounterV1[0];
					root.Children = new TaxConditionV1[Areas.size()];
					for (int i = 0; i < Areas.size(); i++) {
						TaxConditionV1 area = new TaxConditionV1(root);
						area.ID = Areas.get(i).ID;
						area.Name = Areas.get(i).Name;
						area.IsArea = true;
						area.Counters = new TaxCounterV1[] { counterV1(1, "Пробег", false, Areas.get(i).PerKm), counterV1(2, "Время", true, Areas.get(i).PerMinute) };
						area.Children = new TaxConditionV1[0];
						root.Children[i] = area;
					}
				}
				result.RootCondition = root;
				return result;
			}
			TaxTariffV2 result = cp_ == 4 ? new TaxTariffV3() : new TaxTariffV2(cp_ >= 2);
			result.ID = ID;
			result.Name = Name;
			result.MinSum = MinSum;
			result.WaitMin = WaitMin;
			result.WaitInterval = 1;
			result.WaitCost = WaitCost;
			result.WaitMethod = WaitingCounter.CM_XMinusMinOrNull;
			result.RoundMethod = RoundMethod;
			result.PrecisionType = PrecisionType;
			result.ServiceMarkups = serviceMarkups(markups_);
			result.UseZoneCost = UseZoneCost;
			result.ZonesCostInfo = ZoneCosts;
			TaxConditionV2 root = cp_ == 4 ? new TaxConditionV3() : new TaxConditionV2();
			root.Counters = countersV2(cp_ == 4, PerKm, PerMinute);
			if (!Areas.isEmpty()) {
				root.Counters = new TaxCounterV2[0];
				root.Children = new TaxConditionV2[Areas.size()];
				for (int i = 0; i < Areas.size(); i++) {
					Area a = Areas.get(i);
					TaxConditionV2 area = cp_ == 4 ? new TaxConditionV3(root) : new TaxConditionV2(root);
					area.ID = a.ID;
					area.Name = a.Name;
					area.ConditionType = TaxConditionV2.TaxConditionTypes.Area;
					area.Counters = countersV2(cp_ == 4, a.PerKm, a.PerMinute);
					area.Children = new TaxConditionV2[0];
					root.Children[i] = area;
				}
			}
			result.RootCondition = root;
			return result;
		}

		private Markup[] serviceMarkups(Map<Long, Markup> markups_)
		{
			Markup[] result = new Markup[ServiceMarkups.size()];
			for (int i = 0; i < result.length; i++)
				if ((result[i] = markups_.get(ServiceMarkups.get(i))) == null)
					throw new Refusal("Наценка тарифа не найдена: " + ServiceMarkups.get(i));
			return result;
		}

		private static TaxCounterV1 counterV1(long id_, String name_, boolean isTime_, double cost_)
		{
			TaxCounterV1 result = new TaxCounterV1();
			result.ID = id_;
			result.Name = name_;
			result.IsTime = isTime_;
			result.Interval = 1;
			result.Cost = cost_;
			return result;
		}

		/** "Пробег" per km and "Время" per minute, as TaxCounterV3 for TaximeterV3. */
		private static TaxCounterV2[] countersV2(boolean v3_, double perKm_, double perMinute_)
		{
			return new TaxCounterV2[] { counterV2(v3_ ? new TaxCounterV3() : new TaxCounterV2(), 1, "Пробег", false, perKm_),
				counterV2(v3_ ? new TaxCounterV3() : new TaxCounterV2(), 2, "Время", true, perMinute_) };
		}

		private static TaxCounterV2 counterV2(TaxCounterV2 result_, long id_, String name_, boolean isTime_, double cost_)
		{
			result_.ID = id_;
			result_.Name = name_;
			result_.IsTime = isTime_;
			result_.Interval = 1;
			result_.Cost = cost_;
			return result_;
		}
	}

	final Map<String, String> Settings = new HashMap<String, String>();
	/** TerminalParams fields by name, as text: the builder sets those the version has. */
	final Map<String, String> Params = new LinkedHashMap<String, String>();
	final List<ParamValue> Extra = new ArrayList<ParamValue>();
	final Map<Long, Driver> Drivers = new LinkedHashMap<Long, Driver>();
	final Map<Long, SCar> Cars = new LinkedHashMap<Long, SCar>();
	final Map<Long, SOrder> Orders = new LinkedHashMap<Long, SOrder>();
	final Map<Long, SParking> Parkings = new LinkedHashMap<Long, SParking>();
	final Map<Long, Tariff> Tariffs = new LinkedHashMap<Long, Tariff>();
	final Map<Long, Plan> Plans = new LinkedHashMap<Long, Plan>();
	final Map<Long, Markup> Markups = new LinkedHashMap<Long, Markup>();
	final List<ActiveMarkup> ActiveMarkups = new ArrayList<ActiveMarkup>();
	final Map<Long, List<ChatMessage>> Chat = new HashMap<Long, List<ChatMessage>>();
	final List<NamedItem> Templates = new ArrayList<NamedItem>();
	final List<NamedItem> ArrivalTimes = new ArrayList<NamedItem>();
	final List<NamedItem> RunTimes = new ArrayList<NamedItem>();
	final Map<Long, DiscountCard> DiscountCards = new LinkedHashMap<Long, DiscountCard>();
	final List<Zone> Zones = new ArrayList<Zone>();
	final Map<Long, NewsPublication> Publications = new LinkedHashMap<Long, NewsPublication>();
	final Map<Long, NewsItem> News = new LinkedHashMap<Long, NewsItem>();

	private long _nextID = 100000;
	private int _contentVersion;
	private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(r_ -> {
		Thread result = new Thread(r_, "stub-trading");
		result.setDaemon(true);
		return result;
	});

	/*
	 * ############################## Data file ##################################
	 */

	/**
	 * One record a line, fields separated by '|', '#' starts a comment line. The record types and
	 * their fields are described at the top of stubs/server/data.txt.
	 */
	static StubState load(Path file_) throws IOException
	{
		StubState result = new StubState();
		int lineNumber = 0;
		for (String line : Files.readAllLines(file_, StandardCharsets.UTF_8)) {
			lineNumber++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			try {
				result.loadRecord(f);
			} catch (RuntimeException e) {
				throw new IOException(file_ + ":" + lineNumber + ": " + e, e);
			}
		}
		result._contentVersion = result.getIntSetting("ContentVersion", 4);
		return result;
	}

	/**
	 * A TerminalParams field by name, as text; the next logons get it.
	 */
	void setParam(String name_, String value_)
	{
		try {
			ru.cylevel.cx.crossplatform.taxi.data.TerminalParams.class.getField(name_);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("No such TerminalParams field: " + name_);
		}
		Params.put(name_, value_);
	}

	private void loadRecord(String[] f_) throws IOException
	{
		switch (f_[0]) {
			case "setting":
				Settings.put(f_[1], f_[2]);
				break;
			case "param":
				setParam(f_[1], f_[2]);
				break;
			case "extra":
				Extra.add(new ParamValue(f_[1], parseTyped(f_[2], f_[3])));
				break;
			case "driver": {
				Driver d = new Driver();
				d.ID = Long.parseLong(f_[1]);
				d.Login = f_[2];
				d.Password = f_[3];
				d.Name = f_[4];
				d.Balance = Double.parseDouble(f_[5]);
				addIDs(f_[6], d.Cars);
				d.DefaultCar = nLong(f_[7]);
				d.ActivePlan = nLong(f_[8]);
				addIDs(f_[9], d.Plans);
				Drivers.put(d.ID, d);
				break;
			}
			case "car": {
				SCar c = new SCar();
				c.ID = Long.parseLong(f_[1]);
				c.Name = f_[2];
				c.State = CarStates.Offline;
				c.IDRoadsideTariff = nLong(f_[3]);
				c.DefaultGroupID = nLong(f_[4]);
				c.DefaultParkNumber = nInt(f_[5]);
				Cars.put(c.ID, c);
				break;
			}
			case "parking": {
				SParking p = new SParking();
				p.ID = Long.parseLong(f_[1]);
				p.Name = f_[2];
				p.Latitude = nDouble(f_[3]);
				p.Longitude = nDouble(f_[4]);
				p.GroupCaption = nString(f_[5]);
				p.IsVisible = Boolean.parseBoolean(f_[6]);
				p.Number = nInt(f_[7]);
				Parkings.put(p.ID, p);
				break;
			}
			case "tariff": {
				Tariff t = new Tariff();
				t.ID = Long.parseLong(f_[1]);
				t.Name = f_[2];
				t.MinSum = Double.parseDouble(f_[3]);
				t.PerKm = Double.parseDouble(f_[4]);
				t.PerMinute = Double.parseDouble(f_[5]);
				t.WaitMin = Integer.parseInt(f_[6]);
				t.WaitCost = Double.parseDouble(f_[7]);
				if (f_.length > 8) {
					t.RoundMethod = Integer.parseInt(f_[8]);
					t.PrecisionType = Integer.parseInt(f_[9]);
					t.UseZoneCost = Integer.parseInt(f_[10]);
					t.ZoneCosts = zoneCosts(f_[11]);
					addIDs(f_[12], t.ServiceMarkups);
				}
				Tariffs.put(t.ID, t);
				break;
			}
			case "area": {
				Area a = new Area();
				a.ID = Long.parseLong(f_[2]);
				a.Name = f_[3];
				a.PerKm = Double.parseDouble(f_[4]);
				a.PerMinute = Double.parseDouble(f_[5]);
				Tariffs.get(Long.parseLong(f_[1])).Areas.add(a);
				break;
			}
			case "plan": {
				Plan p = new Plan();
				p.ID = Long.parseLong(f_[1]);
				p.Name = f_[2];
				p.Price = Double.parseDouble(f_[3]);
				Plans.put(p.ID, p);
				break;
			}
			case "markup": {
				Markup m = new Markup();
				m.ID = Long.parseLong(f_[1]);
				m.Name = f_[2];
				m.Type = Integer.parseInt(f_[3]);
				m.Value = Double.parseDouble(f_[4]);
				m.Accessibility = Integer.parseInt(f_[5]);
				Markups.put(m.ID, m);
				break;
			}
			case "order": {
				SOrder o = new SOrder();
				o.ID = Long.parseLong(f_[1]);
				o.Name = f_[2];
				o.State = Integer.parseInt(f_[3]);
				o.IDCar = nLong(f_[4]);
				o.Cost = nDouble(f_[5]);
				o.Phone = nString(f_[6]);
				o.Delivery = nString(f_[7]);
				o.DeliveryLat = nDouble(f_[8]);
				o.DeliveryLon = nDouble(f_[9]);
				o.IDGroup = nLong(f_[10]);
				o.IsPrevious = Boolean.parseBoolean(f_[11]);
				Integer minutes = nInt(f_[12]);
				o.DeliveryTime = minutes == null ? null : new Date(System.currentTimeMillis() + minutes * 60000L);
				o.IDParking = nLong(f_[13]);
				o.IDTariff = nLong(f_[14]);
				o.LastStateTime = new Date();
				Orders.put(o.ID, o);
				if (o.IDCar != null && isOnCar(o.State) && Cars.containsKey(o.IDCar))
					Cars.get(o.IDCar).State = o.State == OrderStates.Assigned ? CarStates.Assigned : CarStates.Order;
				break;
			}
			case "dest": {
				OrderAddress a = new OrderAddress();
				a.ID = Long.parseLong(f_[2]);
				a.Name = f_[3];
				a.Lat = nDouble(f_[4]);
				a.Lon = nDouble(f_[5]);
				a.FastAddress = a.Name;
				Orders.get(Long.valueOf(f_[1])).Destinations.add(a);
				break;
			}
			case "arrival":
				ArrivalTimes.add(new NamedItem(Long.parseLong(f_[1]), f_[2]));
				break;
			case "runtime":
				RunTimes.add(new NamedItem(Long.parseLong(f_[1]), f_[2]));
				break;
			case "template":
				Templates.add(new NamedItem(Long.parseLong(f_[1]), f_[2]));
				break;
			case "discount": {
				DiscountCard d = new DiscountCard();
				d.ID = Long.parseLong(f_[1]);
				d.Name = f_[2];
				d.IDDiscountType = nLong(f_[3]);
				d.DiscountSum = nDouble(f_[4]);
				DiscountCards.put(d.ID, d);
				break;
			}
			case "zone": {
				Zone z = new Zone();
				z.ID = Long.parseLong(f_[1]);
				z.Name = f_[2];
				String[] points = f_[3].split(";");
				z.Points = new double[points.length * 2];
				for (int i = 0; i < points.length; i++) {
					String[] latLon = points[i].trim().split("\\s+");
					z.Points[i * 2] = Double.parseDouble(latLon[0]);
					z.Points[i * 2 + 1] = Double.parseDouble(latLon[1]);
				}
				Zones.add(z);
				break;
			}
			case "news":
				addNews(Long.parseLong(f_[1]), f_[2], nString(f_[3]), Boolean.parseBoolean(f_[4]), nLong(f_[5]), f_[6]);
				break;
			case "chat":
				addChatMessage(Long.parseLong(f_[1]), f_[2], false, ChatMessage.Type.Message);
				break;
			default:
				throw new IllegalArgumentException("Unknown record type: " + f_[0]);
		}
	}

	/**
	 * The IDs of a list field "a,b" (blank items skipped) added to list_.
	 */
	private static void addIDs(String text_, List<Long> list_)
	{
		for (String id : text_.split(","))
			if (!id.trim().isEmpty())
				list_.add(Long.valueOf(id.trim()));
	}

	/**
	 * A zone cost table "from to cost;..." between zone IDs, null for an empty text.
	 */
	private static ZoneCostTable zoneCosts(String text_) throws IOException
	{
		if (text_.isEmpty())
			return null;
		List<Long> ids = new ArrayList<Long>();
		List<String[]> cells = new ArrayList<String[]>();
		for (String cell : text_.split(";")) {
			String[] c = cell.trim().split("\\s+");
			cells.add(c);
			for (int i = 0; i < 2; i++)
				if (!ids.contains(Long.valueOf(c[i])))
					ids.add(Long.valueOf(c[i]));
		}
		long[] zones = new long[ids.size()];
		for (int i = 0; i < zones.length; i++)
			zones[i] = ids.get(i);
		double[][] costs = new double[zones.length][zones.length];
		for (String[] c : cells)
			costs[ids.indexOf(Long.valueOf(c[0]))][ids.indexOf(Long.valueOf(c[1]))] = Double.parseDouble(c[2]);
		return ZoneCostTables.create(zones, costs);
	}

	private static Object parseTyped(String type_, String value_)
	{
		if (value_.isEmpty())
			return null;
		switch (type_) {
			case "long": return Long.valueOf(value_);
			case "int": return Integer.valueOf(value_);
			case "double": return Double.valueOf(value_);
			case "bool": return Boolean.valueOf(value_);
			case "string": return value_;
			default: throw new IllegalArgumentException("Unknown value type: " + type_);
		}
	}

	static Long nLong(String value_)
	{
		return value_ == null || value_.isEmpty() ? null : Long.valueOf(value_);
	}

	static Integer nInt(String value_)
	{
		return value_ == null || value_.isEmpty() ? null : Integer.valueOf(value_);
	}

	static Double nDouble(String value_)
	{
		return value_ == null || value_.isEmpty() ? null : Double.valueOf(value_);
	}

	static String nString(String value_)
	{
		return value_ == null || value_.isEmpty() ? null : value_;
	}

	int getIntSetting(String name_, int default_)
	{
		String value = Settings.get(name_);
		return value == null ? default_ : Integer.parseInt(value);
	}

	double getDoubleSetting(String name_, double default_)
	{
		String value = Settings.get(name_);
		return value == null ? default_ : Double.parseDouble(value);
	}

	boolean getParam(String name_)
	{
		return Boolean.parseBoolean(Params.get(name_));
	}

	int getContentVersion()
	{
		return _contentVersion;
	}

	void setContentVersion(int value_)
	{
		if (value_ < 0 || value_ > 4)
			throw new Refusal("Версия контента должна быть от 0 до 4: " + value_);
		_contentVersion = value_;
	}

	long newID()
	{
		return _nextID++;
	}

	/*
	 * ############################## Look-ups ###################################
	 */

	static boolean isOnCar(int orderState_)
	{
		return orderState_ == OrderStates.Assigned || OrderStates.isActiveOrMovingToOrder(orderState_);
	}

	Driver driver(Long id_)
	{
		Driver result = id_ == null ? null : Drivers.get(id_);
		if (result == null)
			throw new Refusal("Водитель не найден: " + id_);
		return result;
	}

	SCar car(Long id_)
	{
		SCar result = id_ == null ? null : Cars.get(id_);
		if (result == null)
			throw new Refusal("Машина не найдена: " + id_);
		return result;
	}

	SOrder order(Long id_)
	{
		SOrder result = id_ == null ? null : Orders.get(id_);
		if (result == null)
			throw new Refusal("Заказ не найден: " + id_);
		return result;
	}

	/**
	 * The order of the car: assigned to it, or on the way, waiting, running, standing or fixed.
	 */
	SOrder currentOrder(long idCar_)
	{
		for (SOrder o : Orders.values())
			if (o.IDCar != null && o.IDCar == idCar_ && isOnCar(o.State))
				return o;
		return null;
	}

	/**
	 * The order must be the car's own one on the way or later.
	 */
	private SOrder carOrder(Long idCar_, Long idOrder_)
	{
		SOrder o = order(idOrder_);
		if (o.IDCar == null || idCar_ == null || o.IDCar.longValue() != idCar_.longValue() || !isOnCar(o.State))
			throw new Refusal("Заказ " + idOrder_ + " не является текущим заказом машины");
		return o;
	}

	/**
	 * The driver's car: the one bound to the driver by going online, else none.
	 */
	SCar carOfDriver(long idDriver_)
	{
		for (SCar c : Cars.values())
			if (c.IDCurrentDriver != null && c.IDCurrentDriver == idDriver_)
				return c;
		return null;
	}

	Tariff tariff(Long id_)
	{
		Tariff result = id_ == null ? null : Tariffs.get(id_);
		if (result == null && !Tariffs.isEmpty())
			result = Tariffs.values().iterator().next();
		return result;
	}

	/**
	 * Cars on the parking that are online there: free, assigned, on a pause or in trading.
	 */
	int carsOnParking(long idParking_)
	{
		int result = 0;
		for (SCar c : Cars.values())
			if (c.IDParking != null && c.IDParking == idParking_ && (c.State == CarStates.Online || c.State == CarStates.Pause || c.State == CarStates.Assigned || c.State == CarStates.Trading))
				result++;
		return result;
	}

	/**
	 * Orders waiting for a car at the parking (in distribution or hot), of the group when one is
	 * given.
	 */
	int ordersOnParking(long idParking_, Long idGroup_)
	{
		int result = 0;
		for (SOrder o : Orders.values())
			if (o.IDParking != null && o.IDParking == idParking_ && o.IDCar == null
				&& (o.State == OrderStates.Notassigned || o.State == OrderStates.Hot)
				&& (idGroup_ == null || idGroup_ == 0 || o.IDGroup == null || o.IDGroup.equals(idGroup_)))
				result++;
		return result;
	}

	ParkingInfo parkingInfo(SParking p_)
	{
		ParkingInfo result = new ParkingInfo();
		result.ID = p_.ID;
		result.Name = p_.Name;
		result.CarCount = carsOnParking(p_.ID);
		result.OrderCount = ordersOnParking(p_.ID, null);
		result.ParkingNumber = p_.Number;
		result.GroupCaption = p_.GroupCaption;
		return result;
	}

	/**
	 * Cost of the order: its own cost, or the tariff minimum, plus the markups on it.
	 */
	double orderCost(SOrder o_)
	{
		Tariff t = tariff(o_.IDTariff);
		double base = o_.Cost != null ? o_.Cost : t == null ? 0 : t.MinSum;
		double result = base;
		for (ActiveMarkup am : ActiveMarkups)
			if (am.IDOrder == o_.ID) {
				Markup m = Markups.get(am.IDMarkup);
				if (m != null)
					result += m.Type == Markup.Types.Percent ? base * m.Value / 100 : m.Value;
			}
		return Math.round(result * 100) / 100.0;
	}

	/*
	 * ############################## Car ########################################
	 */

	long setOnline(long idDriver_, Long idCar_, Long idParking_)
	{
		Driver d = driver(idDriver_);
		SCar c = car(idCar_);
		if (!d.Cars.contains(c.ID))
			throw new Refusal("Машина \"" + c.Name + "\" недоступна водителю");
		if (c.IDCurrentDriver != null && c.IDCurrentDriver != idDriver_ && c.State != CarStates.Offline)
			throw new Refusal("Машина \"" + c.Name + "\" уже на линии с другим водителем");
		if (currentOrder(c.ID) != null)
			throw new Refusal("Машина на заказе");
		for (SCar other : Cars.values())
			if (other != c && other.IDCurrentDriver != null && other.IDCurrentDriver == idDriver_) {
				other.IDCurrentDriver = null;
				other.State = CarStates.Offline;
				other.IDParking = null;
			}
		if (idParking_ != null && idParking_ > 0)
			c.IDParking = parkingOrNull(idParking_);
		c.IDCurrentDriver = idDriver_;
		c.State = CarStates.Online;
		return c.ID;
	}

	private Long parkingOrNull(Long id_)
	{
		if (!Parkings.containsKey(id_))
			throw new Refusal("Стоянка не найдена: " + id_);
		return id_;
	}

	String onlineMessage(Long idCar_)
	{
		SCar c = car(idCar_);
		Driver d = c.IDCurrentDriver == null ? null : Drivers.get(c.IDCurrentDriver);
		SParking p = c.IDParking == null ? null : Parkings.get(c.IDParking);
		return "Машина \"" + c.Name + "\" на линии" + (p == null ? "" : ", стоянка \"" + p.Name + "\"")
			+ (d == null ? "" : String.format(". Баланс: %.2f", d.Balance));
	}

	void setCarState(long idDriver_, Long idCar_, int state_)
	{
		SCar c = car(idCar_);
		if (c.IDCurrentDriver == null || c.IDCurrentDriver != idDriver_)
			throw new Refusal("Машина \"" + c.Name + "\" не закреплена за водителем");
		if (currentOrder(c.ID) != null)
			throw new Refusal("Машина на заказе");
		c.State = state_;
		if (state_ == CarStates.Offline)
			c.IDParking = null;
		dropTrading(c.ID);
	}

	void setParking(Long idCar_, Long idParking_)
	{
		car(idCar_).IDParking = parkingOrNull(idParking_);
	}

	void setReadyForAutoAssignment(Long idCar_, Boolean value_)
	{
		car(idCar_).IsReadyForAutoAssignment = Boolean.TRUE.equals(value_);
	}

	void setLocation(Long idCar_, Double lat_, Double lon_, Double speed_)
	{
		SCar c = idCar_ == null ? null : Cars.get(idCar_);
		if (c != null) {
			c.Lat = lat_;
			c.Lon = lon_;
			c.Speed = speed_;
		}
	}

	String parkingExtraInfo(Long idParking_)
	{
		SParking p = Parkings.get(parkingOrNull(idParking_));
		StringBuilder result = new StringBuilder("Стоянка \"").append(p.Name).append("\"\nМашин: ")
			.append(carsOnParking(p.ID)).append(", заказов: ").append(ordersOnParking(p.ID, null));
		for (SCar c : Cars.values())
			if (c.IDParking != null && c.IDParking == p.ID && c.State != CarStates.Offline)
				result.append('\n').append(c.Name);
		return result.toString();
	}

	/*
	 * ############################## Orders #####################################
	 */

	/**
	 * Taxi.SetMovingTo: arrival 0 refuses the assigned order; else the car accepts its assigned
	 * order or takes one from distribution (or the hot list), through trading when the terminal
	 * params say so. Returns the trading time in seconds, or null.
	 */
	Integer setMovingTo(Long idCar_, Long idOrder_, Long idArrivalTime_)
	{
		SCar c = car(idCar_);
		SOrder o = order(idOrder_);
		boolean isOwn = o.IDCar != null && o.IDCar == c.ID;
		if (idArrivalTime_ != null && idArrivalTime_ == 0) {
			if (!isOwn || o.State != OrderStates.Assigned)
				throw new Refusal("Заказ не назначен машине");
			o.IDCar = null;
			setOrderState(o, OrderStates.Notassigned);
			c.State = CarStates.Online;
			return null;
		}
		if (isOwn && o.State == OrderStates.Assigned) {
			o.ArrivalMinutes = idArrivalTime_;
			setOrderState(o, OrderStates.MovingTo);
			c.State = CarStates.Order;
			return null;
		}
		if (o.IDCar != null || (o.State != OrderStates.Notassigned && o.State != OrderStates.Hot))
			throw new Refusal("Заказ уже недоступен");
		if (c.State != CarStates.Online)
			throw new Refusal("Машина не свободна");
		if (currentOrder(c.ID) != null)
			throw new Refusal("Уже есть активный заказ");
		if (getParam("UseOrderTrading"))
			return startTrading(o, c);
		o.IDCar = c.ID;
		o.ArrivalMinutes = idArrivalTime_;
		setOrderState(o, OrderStates.MovingTo);
		dropTrading(c.ID);
		c.State = CarStates.Order;
		return null;
	}

	/**
	 * The car bids for the order (car state 8). When the trading time runs out the order goes to
	 * the car, unless it was taken meanwhile.
	 */
	int startTrading(final SOrder o_, final SCar c_)
	{
		if (o_.IDCar != null)
			throw new Refusal("Заказ уже недоступен");
		if (o_.IDTradingCar != null && o_.IDTradingCar != c_.ID)
			throw new Refusal("Заказ уже в торгах");
		if (c_.State != CarStates.Online)
			throw new Refusal("Машина не свободна");
		int seconds = getIntSetting("TradingSeconds", 20);
		o_.IDTradingCar = c_.ID;
		c_.State = CarStates.Trading;
		_timer.schedule(() -> {
			synchronized (StubState.this) {
				if (o_.IDCar == null && c_.State == CarStates.Trading && Long.valueOf(c_.ID).equals(o_.IDTradingCar)) {
					assign(o_, c_);
					StubState.this.notifyAll();
				}
			}
		}, seconds, TimeUnit.SECONDS);
		return seconds;
	}

	/**
	 * The order is assigned to the car (order state 2, car state 7).
	 */
	void assign(SOrder o_, SCar c_)
	{
		if (o_.IDCar != null && o_.IDCar != c_.ID)
			throw new Refusal("Заказ уже у другой машины");
		if (c_.State != CarStates.Online && c_.State != CarStates.Trading)
			throw new Refusal("Машина \"" + c_.Name + "\" не свободна (состояние " + c_.State + ")");
		if (currentOrder(c_.ID) != null)
			throw new Refusal("У машины уже есть заказ");
		o_.IDCar = c_.ID;
		setOrderState(o_, OrderStates.Assigned);
		dropTrading(c_.ID);
		c_.State = CarStates.Assigned;
	}

	/**
	 * The dispatcher plans the order for the car (order state 11); the car keeps its state and
	 * sees the order among its planned ones until it refuses it (Taxi.UnReserveOrder).
	 */
	void plan(SOrder o_, SCar c_)
	{
		if (o_.IDCar != null && o_.IDCar != c_.ID)
			throw new Refusal("Заказ уже у другой машины");
		if (o_.State != OrderStates.Notassigned && o_.State != OrderStates.Planned)
			throw new Refusal("Заказ нельзя запланировать: " + OrderStates.getStateCaption(o_.State));
		o_.IDCar = c_.ID;
		setOrderState(o_, OrderStates.Planned);
	}

	/**
	 * Cars that bid for an order taken by someone else go back to free.
	 */
	private void dropTrading(long idCar_)
	{
		for (SOrder o : Orders.values())
			if (o.IDTradingCar != null && (o.IDCar != null || o.IDTradingCar == idCar_)) {
				SCar bidder = Cars.get(o.IDTradingCar);
				o.IDTradingCar = null;
				if (bidder != null && bidder.ID != idCar_ && bidder.State == CarStates.Trading)
					bidder.State = CarStates.Online;
			}
	}

	private void setOrderState(SOrder o_, int state_)
	{
		o_.State = state_;
		o_.LastStateTime = new Date();
	}

	void setOrderState(Long idCar_, Long idOrder_, Integer state_, Long idArrivalTime_, Long idParking_)
	{
		SOrder o = carOrder(idCar_, idOrder_);
		int state = state_ == null ? 0 : state_;
		if (state != OrderStates.MovingTo && state != OrderStates.Waiting && state != OrderStates.Running
			&& state != OrderStates.Standby && state != OrderStates.Canceled && state != OrderStates.Fixed)
			throw new Refusal("Недопустимое состояние заказа: " + OrderStates.getStateCaption(state));
		SCar c = car(idCar_);
		if (idArrivalTime_ != null)
			o.ArrivalMinutes = idArrivalTime_;
		if (idParking_ != null)
			c.IDReleaseParking = parkingOrNull(idParking_);
		setOrderState(o, state);
		c.State = state == OrderStates.Canceled ? CarStates.Online : CarStates.Order;
	}

	long newRoadsideOrder(Long idCar_, Long idDriver_, UUID uuid_)
	{
		for (SOrder o : Orders.values())
			if (uuid_ != null && uuid_.equals(o.RoadsideUUID))
				return o.ID;
		SCar c = car(idCar_);
		if (c.IDCurrentDriver == null || !c.IDCurrentDriver.equals(idDriver_))
			throw new Refusal("Машина не закреплена за водителем");
		if (c.State != CarStates.Online)
			throw new Refusal("Машина не свободна");
		SOrder o = new SOrder();
		o.ID = newID();
		o.Name = "Заказ с бордюра";
		o.RoadsideUUID = uuid_;
		o.IDCar = c.ID;
		o.IDTariff = c.IDRoadsideTariff;
		o.IDGroup = c.DefaultGroupID;
		o.DeliveryTime = new Date();
		setOrderState(o, OrderStates.Running);
		Orders.put(o.ID, o);
		c.State = CarStates.Order;
		return o.ID;
	}

	void addMarkup(Long idCar_, Long idOrder_, Long idMarkup_)
	{
		SOrder o = carOrder(idCar_, idOrder_);
		if (idMarkup_ == null || !Markups.containsKey(idMarkup_))
			throw new Refusal("Наценка не найдена: " + idMarkup_);
		putMarkup(o.ID, idMarkup_);
	}

	/**
	 * A markup the driver put on the order: shown, and the driver may remove it.
	 */
	private void putMarkup(long idOrder_, long idMarkup_)
	{
		ActiveMarkup am = new ActiveMarkup();
		am.ID = newID();
		am.IDOrder = idOrder_;
		am.IDMarkup = idMarkup_;
		am.ViewOnTerminal = true;
		am.CanDelete = true;
		am.AddedByTerminal = true;
		ActiveMarkups.add(am);
	}

	/**
	 * idActiveMarkup_ is the ID of the markup on the order (ActiveMarkup), as the app sends it.
	 */
	void removeMarkup(Long idCar_, Long idOrder_, Long idActiveMarkup_)
	{
		SOrder o = carOrder(idCar_, idOrder_);
		for (ActiveMarkup am : ActiveMarkups)
			if (am.IDOrder == o.ID && idActiveMarkup_ != null && am.ID == idActiveMarkup_) {
				if (!am.CanDelete)
					throw new Refusal("Эту наценку удалить нельзя");
				ActiveMarkups.remove(am);
				return;
			}
		throw new Refusal("Наценка заказа не найдена: " + idActiveMarkup_);
	}

	void reserve(Long idCar_, Long idOrder_)
	{
		SCar c = car(idCar_);
		SOrder o = order(idOrder_);
		if (!o.IsPrevious || o.IDCar != null || o.State != OrderStates.Notassigned)
			throw new Refusal("Заказ нельзя забронировать");
		o.IDCar = c.ID;
	}

	void unreserve(Long idCar_, Long idOrder_)
	{
		SOrder o = order(idOrder_);
		if (o.IDCar == null || idCar_ == null || o.IDCar.longValue() != idCar_.longValue()
			|| (o.State != OrderStates.Notassigned && o.State != OrderStates.Planned))
			throw new Refusal("Заказ не забронирован машиной");
		o.IDCar = null;
		if (o.State == OrderStates.Planned)
			setOrderState(o, OrderStates.Notassigned);
	}

	/**
	 * A negative cost before content version 4 means a payment by card.
	 */
	void closeOrder(Long idCar_, Long idOrder_, Boolean isPaid_, String taximeterInfo_, Double cost_, Double distance_,
		Double baseCost_, Boolean isPaidWithCard_)
	{
		SOrder o = carOrder(idCar_, idOrder_);
		boolean paid = Boolean.TRUE.equals(isPaid_);
		Double cost = cost_;
		if (cost != null && cost < 0) {
			cost = cost == -1 ? null : -cost;
			o.IsCashless = true;
		}
		if (Boolean.TRUE.equals(isPaidWithCard_))
			o.IsCashless = true;
		if (cost == null)
			cost = baseCost_ != null ? baseCost_ : orderCost(o);
		o.Cost = cost;
		o.TaximeterInfo = taximeterInfo_;
		o.Distance = distance_;
		setOrderState(o, paid ? OrderStates.Paid : OrderStates.Unpaid);
		SCar c = car(idCar_);
		c.State = CarStates.Online;
		Driver d = c.IDCurrentDriver == null ? null : Drivers.get(c.IDCurrentDriver);
		if (d != null && paid)
			d.Balance -= Math.round(cost * getDoubleSetting("CommissionPercent", 0)) / 100.0;
	}

	/**
	 * Taxi.GetOrderCost fixes the order: the app shows it as fixed (12) with this cost once it
	 * comes, and the order on the server keeps both, else the next change of the order (its view
	 * carries state and cost) takes them back. A fixed order keeps its cost.
	 */
	double getOrderCost(Long idCar_, Long idOrder_)
	{
		SOrder o = carOrder(idCar_, idOrder_);
		if (o.State != OrderStates.Fixed) {
			o.Cost = orderCost(o);
			setOrderState(o, OrderStates.Fixed);
		}
		return o.Cost;
	}

	void setOrderCost(Long idCar_, Long idOrder_, Double cost_)
	{
		if (cost_ == null || cost_ < 0)
			throw new Refusal("Некорректная стоимость");
		carOrder(idCar_, idOrder_).Cost = cost_;
	}

	boolean needSetDestinationParking(Long idCar_, Long idOrder_)
	{
		carOrder(idCar_, idOrder_);
		return getParam("UseReleaseMechanic") && car(idCar_).IDReleaseParking == null;
	}

	/**
	 * The tariff of the order, or else the car's tariff for roadside orders.
	 */
	ITaxTariff taxTariff(Long idOrder_, Long idCar_, int cp_)
	{
		Long idTariff = idOrder_ != null ? order(idOrder_).IDTariff : car(idCar_).IDRoadsideTariff;
		Tariff t = tariff(idTariff);
		if (t == null)
			throw new Refusal("Тариф не найден");
		return t.create(cp_, Markups);
	}

	/*
	 * ############################## Offline orders #############################
	 */

	/**
	 * What the app did with an order while offline: the last state, cost, taximeter detail and
	 * markups. Orders with ID 0 or less are roadside orders made offline, known by their UUID.
	 */
	void applyOfflineOrder(Long idCar_, ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order cached_, UUID uuid_,
		List<Long> addedMarkups_, List<Long> removedMarkups_)
	{
		SOrder o = cached_.ID > 0 ? Orders.get(cached_.ID) : null;
		if (o == null && uuid_ != null)
			for (SOrder each : Orders.values())
				if (uuid_.equals(each.RoadsideUUID))
					o = each;
		if (o == null) {
			if (cached_.ID > 0 || idCar_ == null || !Cars.containsKey(idCar_))
				return;
			o = new SOrder();
			o.ID = newID();
			o.RoadsideUUID = uuid_;
			o.Name = cached_.Name;
			o.IDCar = idCar_;
			o.IDTariff = Cars.get(idCar_).IDRoadsideTariff;
			o.DeliveryTime = cached_.DeliveryTime;
			Orders.put(o.ID, o);
		}
		if (o.State != OrderStates.Paid && o.State != OrderStates.Unpaid && o.State != OrderStates.Canceled) {
			o.State = cached_.State;
			o.LastStateTime = cached_.LastStateTime;
		}
		if (cached_.Cost != null)
			o.Cost = cached_.Cost < 0 ? -cached_.Cost : cached_.Cost;
		if (cached_.TaximeterInfo != null)
			o.TaximeterInfo = cached_.TaximeterInfo;
		for (Long idMarkup : addedMarkups_)
			if (Markups.containsKey(idMarkup))
				putMarkup(o.ID, idMarkup);
		for (Long idActive : removedMarkups_)
			ActiveMarkups.removeIf(am_ -> am_.ID == idActive && am_.CanDelete);
		SCar c = o.IDCar == null ? null : Cars.get(o.IDCar);
		if (c != null && !isOnCar(o.State) && c.State == CarStates.Order)
			c.State = CarStates.Online;
	}

	/*
	 * ############################## Chat, news, plans ##########################
	 */

	/**
	 * IsIncoming is seen from the server: true for what the driver sends.
	 */
	ChatMessage addChatMessage(long idDriver_, String text_, boolean isIncoming_, int type_)
	{
		driver(idDriver_);
		if (text_ == null || text_.trim().isEmpty())
			throw new Refusal("Пустое сообщение");
		ChatMessage m = new ChatMessage();
		m.ID = newID();
		m.Name = text_;
		m.Date = new Date();
		m.IsIncoming = isIncoming_;
		m.MessageType = type_;
		Chat.computeIfAbsent(idDriver_, k_ -> new ArrayList<ChatMessage>()).add(m);
		return m;
	}

	NewsPublication addNews(long id_, String title_, String category_, boolean isImportant_, Long idGroup_, String content_)
	{
		NewsItem item = new NewsItem();
		item.ID = id_;
		item.Name = title_;
		item.Category = category_;
		item.ContentUUID = UUID.randomUUID().toString().replace("-", "");
		item.Content = content_;
		News.put(item.ID, item);
		NewsPublication p = new StubPublication(idGroup_);
		p.ID = id_;
		p.Name = title_;
		p.IDNews = id_;
		p.IsImportant = isImportant_;
		p.Category = category_;
		p.ContentUUID = item.ContentUUID;
		Publications.put(p.ID, p);
		return p;
	}

	/**
	 * A publication and the group it is for (none: every group).
	 */
	static final class StubPublication extends NewsPublication
	{
		final Long IDGroup;

		StubPublication(Long idGroup_)
		{
			IDGroup = idGroup_;
		}
	}

	NamedItem planItem(Plan p_)
	{
		return new NamedItem(p_.ID, p_.Name + String.format(" (%.2f)", p_.Price));
	}

	/**
	 * Taxi.BuyTariffPlan: the price is taken from the balance.
	 */
	void buyPlan(Long idDriver_, Long idPlan_)
	{
		Driver d = driver(idDriver_);
		Plan p = idPlan_ == null ? null : Plans.get(idPlan_);
		if (p == null)
			throw new Refusal("Тарифный план не найден: " + idPlan_);
		if (d.Balance < p.Price)
			throw new Refusal(String.format("Недостаточно средств: баланс %.2f, цена %.2f", d.Balance, p.Price));
		d.Balance -= p.Price;
		if (!d.Plans.contains(p.ID))
			d.Plans.add(p.ID);
	}

	void setActivePlan(Long idDriver_, Long idPlan_)
	{
		Driver d = driver(idDriver_);
		if (idPlan_ == null || !d.Plans.contains(idPlan_))
			throw new Refusal("Тарифный план не приобретен");
		d.ActivePlan = idPlan_;
	}

	/*
	 * ############################## Dispatcher #################################
	 */

	/**
	 * A new order from the dispatcher: options are key=value parts after the name (phone,
	 * address, lat, lon, group, parking, cost, tariff, minutes, previous, important, discount).
	 */
	SOrder newOrder(String name_, Map<String, String> options_, int state_)
	{
		if (name_ == null || name_.isEmpty())
			throw new Refusal("Не указано название заказа");
		SOrder o = new SOrder();
		o.ID = newID();
		o.Name = name_;
		o.Phone = options_.get("phone");
		o.Delivery = options_.containsKey("address") ? options_.get("address") : name_;
		o.DeliveryFastAddress = o.Delivery;
		o.DeliveryLat = nDouble(options_.get("lat"));
		o.DeliveryLon = nDouble(options_.get("lon"));
		o.IDGroup = nLong(options_.get("group"));
		o.IDParking = options_.containsKey("parking") ? parkingOrNull(nLong(options_.get("parking"))) : null;
		o.Cost = nDouble(options_.get("cost"));
		o.IDTariff = nLong(options_.get("tariff"));
		o.IsPrevious = Boolean.parseBoolean(options_.get("previous"));
		o.Important = Boolean.parseBoolean(options_.get("important"));
		o.IDDiscountCard = nLong(options_.get("discount"));
		o.IsDiscount = o.IDDiscountCard != null;
		Integer minutes = nInt(options_.get("minutes"));
		o.DeliveryTime = new Date(System.currentTimeMillis() + (minutes == null ? 0 : minutes) * 60000L);
		setOrderState(o, state_);
		Orders.put(o.ID, o);
		return o;
	}

	String describe()
	{
		StringBuilder result = new StringBuilder("Версия контента: ").append(_contentVersion);
		for (Driver d : Drivers.values())
			result.append(String.format("%nВодитель %d %s (%s): баланс %.2f, запросов после входа %d", d.ID, d.Name, d.Login, d.Balance,
				d.AfterLogonRequests));
		for (SCar c : Cars.values())
			result.append(String.format("%nМашина %d %s: состояние %d, водитель %s, стоянка %s, место %s %s, скорость %s%s%s", c.ID, c.Name, c.State,
				c.IDCurrentDriver, c.IDParking, c.Lat, c.Lon, c.Speed, c.IsReadyForAutoAssignment ? ", готова к автоназначению" : "",
				c.IDReleaseParking != null ? ", стоянка после заказа " + c.IDReleaseParking : ""));
		for (SOrder o : Orders.values())
			result.append(String.format("%nЗаказ %d %s: %s, машина %s, стоимость %s%s%s", o.ID, o.Name,
				OrderStates.getStateCaption(o.State), o.IDCar, o.Cost, o.IsCashless ? ", безналичный" : "",
				o.ArrivalMinutes != null ? ", время " + o.ArrivalMinutes : ""));
		for (Map.Entry<Long, List<ChatMessage>> chat : Chat.entrySet())
			for (ChatMessage m : chat.getValue())
				result.append(String.format("%nСообщение %d %s %d (%s): %s", m.ID, m.IsIncoming ? "от водителя" : "водителю", chat.getKey(),
					ChatMessage.Type.getCaption(m.MessageType), m.Name));
		return result.toString();
	}
}
