package ru.cylevel.cx.stubs.server;

import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_DateTime;
import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_Double;
import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_Int;
import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_Long;
import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_NDouble;
import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_NInt;
import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_NLong;
import static ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes.CT_String;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataViewDelta;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.GetDataRequestParams;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.taxi.data.DiscountCard;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.NewsItem;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublication;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.data.ParkingInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Car;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.stubs.server.StubState.Refusal;
import ru.cylevel.cx.stubs.server.StubState.SCar;
import ru.cylevel.cx.stubs.server.StubState.SOrder;
import ru.cylevel.cx.stubs.server.StubState.SParking;

/**
 * Stand-in for the dispatch server (stubs/server), not the real server: the views that the app
 * opens with /GetData, computed from the state, and their deltas for the long poll. An open view
 * instance keeps the field values it last sent; a delta is the difference to the values now:
 * inserts carry the whole item, updates carry a present flag per field (then the value) in the
 * order the app's collections read them in processUpdate, deletes carry the key only.
 */
final class StubViews
{
	/**
	 * A view instance opened by a session.
	 */
	static final class Instance
	{
		final String ID;
		final String View;
		final Map<String, Object> Params;
		private LinkedHashMap<Long, Object[]> _sent = new LinkedHashMap<Long, Object[]>();
		private int _cookie;

		Instance(String id_, String view_, Map<String, Object> params_)
		{
			ID = id_;
			View = view_;
			Params = params_;
		}
	}

	/*
	 * ############################## Views ######################################
	 */

	/**
	 * The items of the view for a session of content version cp_, in the layout its proxy reads.
	 */
	static List<DataItem> compute(StubState s_, String view_, Map<String, Object> p_, int cp_)
	{
		List<DataItem> result = new ArrayList<DataItem>();
		switch (view_ == null ? "" : view_) {
			case "Taxi.CarByDriver": {
				Long idDriver = param(p_, "inIDDriver");
				for (SCar c : s_.Cars.values())
					if (c.IDCurrentDriver != null && c.IDCurrentDriver.equals(idDriver))
						result.add(car(s_, c, cp_));
				break;
			}
			case "Taxi.OrderByCar": {
				Long idCar = param(p_, "inIDCar");
				for (SOrder o : s_.Orders.values())
					if (o.IDCar != null && o.IDCar.equals(idCar) && StubState.isOnCar(o.State))
						result.add(order(o, cp_));
				break;
			}
			case "Taxi.OrdersReserved": {
				Long idCar = param(p_, "inIDCar");
				for (SOrder o : s_.Orders.values()) {
					boolean isOwn = o.IDCar != null && o.IDCar.equals(idCar);
					if ((o.IsPrevious && o.State == OrderStates.Notassigned && (o.IDCar == null || isOwn))
						|| (o.State == OrderStates.Planned && isOwn))
						result.add(order(o, cp_));
				}
				break;
			}
			case "Taxi.OrdersDistibution":
				for (SOrder o : s_.Orders.values())
					if (o.State == OrderStates.Notassigned && !o.IsPrevious && o.IDCar == null)
						result.add(order(o, cp_));
				break;
			case "Taxi.OrdersHot": {
				Long idGroup = param(p_, "inIDGroup");
				Long idParking = param(p_, "inIDParking");
				for (SOrder o : s_.Orders.values())
					if (o.State == OrderStates.Hot && o.IDCar == null
						&& (idParking == null || o.IDParking == null || o.IDParking.equals(idParking))
						&& (idGroup == null || idGroup == 0 || o.IDGroup == null || o.IDGroup.equals(idGroup)))
						result.add(o);
				break;
			}
			case "Taxi.Markups":
				result.addAll(s_.Markups.values());
				break;
			case "Taxi.Markups.Active": {
				Long idOrder = param(p_, "inIDOrder");
				for (ActiveMarkup am : s_.ActiveMarkups)
					if (idOrder != null && am.IDOrder == idOrder)
						result.add(am);
				break;
			}
			case "Taxi.Destinations.Active": {
				SOrder o = s_.Orders.get(param(p_, "inIDOrder"));
				if (o != null)
					result.addAll(o.Destinations);
				break;
			}
			case "Taxi.Terminal.DiscountCard": {
				DiscountCard d = s_.DiscountCards.get(param(p_, "inID"));
				if (d != null)
					result.add(d);
				break;
			}
			case "Taxi.Terminal.Chat": {
				List<ChatMessage> messages = s_.Chat.get(param(p_, "inIDDriver"));
				if (messages != null)
					result.addAll(messages);
				break;
			}
			case "Taxi.DriverChatTemplates":
				result.addAll(s_.Templates);
				break;
			case "Taxi.Parkings.Info.Common":
				for (SParking p : s_.Parkings.values())
					result.add(parkingInfo(s_, p, null));
				break;
			case "Taxi.Parkings.Info.ByGroup": {
				Long idGroup = param(p_, "IDGroup");
				for (SParking p : s_.Parkings.values())
					result.add(parkingInfo(s_, p, idGroup));
				break;
			}
			case "Taxi.Parkings.Info.ByID":
			case "Taxi.Parkings.Info.ByGroupAndID": {
				SParking p = s_.Parkings.get(param(p_, "IDParking"));
				Long idGroup = param(p_, "IDGroup");
				if (p != null)
					result.add(parkingInfo(s_, p, idGroup));
				break;
			}
			case "Taxi.News.Publications": {
				Long idGroup = param(p_, "inIDGroup");
				for (NewsPublication p : s_.Publications.values()) {
					Long forGroup = ((StubState.StubPublication)p).IDGroup;
					if (idGroup == null || forGroup == null || forGroup.equals(idGroup))
						result.add(p);
				}
				break;
			}
			case "Taxi.News.ByID": {
				NewsItem n = s_.News.get(param(p_, "inID"));
				if (n != null)
					result.add(n);
				break;
			}
			default:
				throw new Refusal(GetDataRequestParams.RESULT_VIEW_NOT_FOUND, "Представление не найдено: " + view_);
		}
		return result;
	}

	/**
	 * A parameter the app has no value for comes as null; it matches nothing, so a view that
	 * selects by it is empty.
	 */
	private static Long param(Map<String, Object> p_, String name_)
	{
		Object value = p_.get(name_);
		return value == null ? null : Long.valueOf(((Number)value).longValue());
	}

	/**
	 * The car in the layout of the version: 1.1 for 0 and 1, 1.2 for 2, the newest from 3.
	 */
	private static Car car(StubState s_, SCar c_, int cp_)
	{
		if (cp_ >= 2) {
			c_.DefaultOrderCount = c_.IDParking == null ? null : s_.ordersOnParking(c_.IDParking, null);
			if (cp_ >= 3)
				return c_;
		}
		Car result = cp_ <= 1 ? new Car(null) : new ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car(null);
		result.ID = c_.ID;
		result.Name = c_.Name;
		result.State = c_.State;
		result.IDCurrentDriver = c_.IDCurrentDriver;
		result.IDParking = c_.IDParking;
		result.IDRoadsideTariff = c_.IDRoadsideTariff;
		if (cp_ == 2) {
			ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car r = (ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car)result;
			r.DefaultGroupID = c_.DefaultGroupID;
			r.DefaultParkNumber = c_.DefaultParkNumber;
			r.DefaultOrderCount = c_.DefaultOrderCount;
			r.IsReadyForAutoAssignment = c_.IsReadyForAutoAssignment;
		}
		return result;
	}

	/**
	 * The order in the layout of the version: 1.1 for 0 and 1, the newest from 2.
	 */
	private static Order order(SOrder o_, int cp_)
	{
		if (cp_ >= 2)
			return o_;
		Order result = new Order(null);
		result.ID = o_.ID;
		result.Name = o_.Name;
		result.State = o_.State;
		result.IDCar = o_.IDCar;
		result.Cost = o_.Cost;
		result.IsCashless = o_.IsCashless;
		result.IsDiscount = o_.IsDiscount;
		result.Important = o_.Important;
		result.NotifyResult = o_.NotifyResult;
		result.LastStateTime = o_.LastStateTime;
		result.DeliveryTime = o_.DeliveryTime;
		result.IDDiscountCard = o_.IDDiscountCard;
		result.IsPrevious = o_.IsPrevious;
		result.Phone = o_.Phone;
		result.RecallPhone = o_.RecallPhone;
		return result;
	}

	private static ParkingInfo parkingInfo(StubState s_, SParking p_, Long idGroup_)
	{
		ParkingInfo result = new ParkingInfo(null);
		result.ID = p_.ID;
		result.CarsCount = s_.carsOnParking(p_.ID);
		result.OrdersCount = s_.ordersOnParking(p_.ID, idGroup_);
		return result;
	}

	/*
	 * ############################## Fields #####################################
	 */

	/**
	 * The fields of an update in the order the collection of the item reads them, with their
	 * type codes (CommonTypeCodes). The key (ID) is not among them.
	 */
	private static void fields(DataItem item_, List<Object> values_, List<Integer> types_)
	{
		if (item_ instanceof ActiveMarkup) {
			ActiveMarkup m = (ActiveMarkup)item_;
			add(values_, types_, CT_Long, m.IDOrder, CT_Long, m.IDMarkup, CT_Int, bit(m.ViewOnTerminal), CT_Int, bit(m.CanDelete), CT_Int, bit(m.AddedByTerminal));
		}
		else if (item_ instanceof ParkingInfo) {
			ParkingInfo p = (ParkingInfo)item_;
			add(values_, types_, CT_NInt, p.CarsCount, CT_NInt, p.OrdersCount);
		}
		else if (item_ instanceof NewsItem) {
			NewsItem n = (NewsItem)item_;
			add(values_, types_, CT_String, n.Category, CT_String, n.ContentUUID, CT_String, n.Content);
		}
		else if (item_ instanceof NewsPublication) {
			NewsPublication n = (NewsPublication)item_;
			add(values_, types_, CT_Long, n.IDNews, CT_Int, bit(n.IsImportant), CT_String, n.Category, CT_String, n.ContentUUID);
		}
		else if (item_ instanceof NamedItem) {
			add(values_, types_, CT_String, ((NamedItem)item_).Name);
			if (item_ instanceof Markup) {
				Markup m = (Markup)item_;
				add(values_, types_, CT_Int, m.Type, CT_Double, m.Value, CT_Int, m.Accessibility);
			}
			else if (item_ instanceof ChatMessage) {
				ChatMessage m = (ChatMessage)item_;
				add(values_, types_, CT_DateTime, m.Date, CT_Int, bit(m.IsIncoming), CT_Int, m.MessageType);
			}
			else if (item_ instanceof DiscountCard) {
				DiscountCard d = (DiscountCard)item_;
				add(values_, types_, CT_NLong, d.IDDiscountType, CT_NDouble, d.DiscountSum);
			}
			else if (item_ instanceof OrderAddress) {
				OrderAddress a = (OrderAddress)item_;
				add(values_, types_, CT_NDouble, a.Lat, CT_NDouble, a.Lon, CT_NInt, a.Number, CT_String, a.Entrance, CT_String, a.Apartment, CT_String, a.FastAddress,
					CT_String, a.Description);
			}
			else if (item_ instanceof Car) {
				Car c = (Car)item_;
				add(values_, types_, CT_Int, c.State, CT_NLong, c.IDCurrentDriver, CT_NLong, c.IDParking, CT_NLong, c.IDRoadsideTariff);
				if (item_ instanceof ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car) {
					ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car c2 = (ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car)item_;
					add(values_, types_, CT_NLong, c2.DefaultGroupID, CT_NInt, c2.DefaultParkNumber, CT_NInt, c2.DefaultOrderCount, CT_Int,
						bit(c2.IsReadyForAutoAssignment));
				}
				if (item_ instanceof ru.cylevel.cx.crossplatform.taxi.data.Car)
					add(values_, types_, CT_NLong, ((ru.cylevel.cx.crossplatform.taxi.data.Car)item_).IDReleaseParking);
			}
			else if (item_ instanceof Order) {
				Order o = (Order)item_;
				add(values_, types_, CT_Int, o.State, CT_NLong, o.IDCar, CT_NDouble, o.Cost, CT_Int, bit(o.IsCashless), CT_Int, bit(o.IsDiscount), CT_Int,
					bit(o.Important), CT_NInt, o.NotifyResult, CT_DateTime, o.LastStateTime, CT_DateTime, o.DeliveryTime, CT_NLong, o.IDDiscountCard, CT_Int,
					bit(o.IsPrevious), CT_String, o.Phone, CT_String, o.RecallPhone);
				if (item_ instanceof ru.cylevel.cx.crossplatform.taxi.data.Order) {
					ru.cylevel.cx.crossplatform.taxi.data.Order o2 = (ru.cylevel.cx.crossplatform.taxi.data.Order)item_;
					add(values_, types_, CT_NLong, o2.IDGroup, CT_String, o2.Delivery, CT_NDouble, o2.DeliveryLat, CT_NDouble, o2.DeliveryLon, CT_String,
						o2.DeliveryFastAddress, CT_String, o2.DeliveryDescription);
				}
			}
		}
	}

	private static Integer bit(boolean value_)
	{
		return value_ ? 1 : 0;
	}

	/**
	 * Pairs of type code and value.
	 */
	private static void add(List<Object> values_, List<Integer> types_, Object... pairs_)
	{
		for (int i = 0; i < pairs_.length; i += 2) {
			types_.add((Integer)pairs_[i]);
			values_.add(pairs_[i + 1]);
		}
	}

	private static Object[] values(DataItem item_)
	{
		List<Object> values = new ArrayList<Object>();
		fields(item_, values, new ArrayList<Integer>());
		return values.toArray();
	}

	/*
	 * ############################## Whole data and deltas ######################
	 */

	/**
	 * The whole data of the view as SimpleKeyDataProxy reads it: the count, then the items. What
	 * is written becomes what the instance has sent.
	 */
	static void writeWhole(Instance instance_, List<DataItem> items_, DataWriterLevel level_) throws IOException
	{
		LinkedHashMap<Long, Object[]> sent = new LinkedHashMap<Long, Object[]>();
		level_.putInt(items_.size());
		for (DataItem item : items_) {
			item.write(level_);
			sent.put(item.ID, values(item));
		}
		instance_._sent = sent;
	}

	/**
	 * The change of the view since what the instance has sent, or null when there is none. The
	 * returned delta becomes what the instance has sent.
	 */
	static DataViewDelta diff(Instance instance_, List<DataItem> items_)
	{
		List<DeltaRow> rows = new ArrayList<DeltaRow>();
		LinkedHashMap<Long, Object[]> now = new LinkedHashMap<Long, Object[]>();
		for (DataItem item : items_)
			now.put(item.ID, values(item));
		for (Long id : instance_._sent.keySet())
			if (!now.containsKey(id))
				rows.add(new Row(DeltaRow.UPDATE_KIND_DELETE, id, null, null, null));
		for (DataItem item : items_) {
			Object[] old = instance_._sent.get(item.ID);
			Object[] current = now.get(item.ID);
			if (old == null)
				rows.add(new Row(DeltaRow.UPDATE_KIND_INSERT, item.ID, item, null, null));
			else if (!Arrays.equals(old, current)) {
				boolean[] changed = new boolean[current.length];
				for (int i = 0; i < current.length; i++)
					changed[i] = !Objects.equals(old[i], current[i]);
				rows.add(new Row(DeltaRow.UPDATE_KIND_UPDATE, item.ID, item, changed, current));
			}
		}
		if (rows.isEmpty())
			return null;
		instance_._sent = now;
		DataViewDelta result = new DataViewDelta();
		result.viewID = instance_.ID;
		result.cookie = ++instance_._cookie;
		result.rows = rows.toArray(new DeltaRow[rows.size()]);
		result.count = result.rows.length;
		return result;
	}

	/**
	 * A delta row that writes its item: whole for an insert, the changed fields for an update.
	 */
	private static final class Row extends DeltaRow
	{
		private final DataItem _item;
		private final boolean[] _changed;
		private final Object[] _values;

		Row(int kind_, long id_, DataItem item_, boolean[] changed_, Object[] values_)
		{
			isInsert = kind_ == UPDATE_KIND_INSERT;
			isUpdate = kind_ == UPDATE_KIND_UPDATE;
			isDelete = kind_ == UPDATE_KIND_DELETE;
			keyValues = new long[] { id_ };
			_item = item_;
			_changed = changed_;
			_values = values_;
		}

		@Override
		protected void putInsert(DataWriterLevel level_) throws IOException
		{
			_item.write(level_);
		}

		@Override
		protected void putUpdate(DataWriterLevel level_) throws IOException
		{
			List<Integer> types = new ArrayList<Integer>();
			fields(_item, new ArrayList<Object>(), types);
			for (int i = 0; i < _values.length; i++) {
				level_.putBool(_changed[i]);
				if (_changed[i])
					level_.putValue(_values[i], types.get(i));
			}
		}
	}
}
