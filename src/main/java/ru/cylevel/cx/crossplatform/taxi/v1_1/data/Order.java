/*
 * Models a taxi order that is exchanged over the wire and is also kept in a local cache with its
 * pending changes. read and write share the common properties block and add the discount card, the
 * previous flag and the phones. writeToCache writes the same common block with the local UUID, the
 * taximeter text and three lazily created change lists: recorded state transitions, markups added
 * locally, and ids of markups to remove. Locally created orders and markups get negative ids from
 * decreasing counters, which is how removeMarkup tells local markups from server ones.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;
import ru.cylevel.cx.crossplatform.utils.VectorSerializer;

public class Order extends NamedItem
{
	public int State;
	public Long IDCar;
	public Double Cost;
	public boolean IsCashless;
	public boolean IsDiscount;
	public boolean Important;
	public Integer NotifyResult;
	public Date LastStateTime;
	public Date DeliveryTime;
	public Long IDDiscountCard;
	public boolean IsPrevious;
	public String Phone;
	public String RecallPhone;
	public String TaximeterInfo;
	/**
	 * The three change lists are created together by checkCache on first use and stay null until
	 * then.
	 */
	private Vector _cachedStates;
	private Vector _addedMarkups;
	private Vector _removedMarkups;
	/**
	 * Per-order counter for local markup ids: the first added markup gets -1000, the next -1001.
	 */
	private long _lastCachedMarkupID = -1000;
	/**
	 * Shared by all orders; roadside orders take -10000, -10001 and so on, so their ids stay
	 * negative.
	 */
	private static long _lastCachedOrderID = -10000;

	public Order()
	{
		super();
	}

	public Order(UUID uuid_)
	{
		super(uuid_);
	}

	public boolean read(DataReaderLevel level_) throws IOException
	{
		readCommonProperties(level_);
		IDDiscountCard = level_.readNLong();
		IsPrevious = level_.readBoolFromNInt();
		Phone = level_.readString();
		RecallPhone = level_.readString();
		return true;
	}

	public boolean write(DataWriterLevel level_) throws IOException
	{
		writeCommonProperties(level_);
		level_.putNLong(IDDiscountCard);
		level_.putBoolAsInt(IsPrevious);
		level_.putString(Phone);
		level_.putString(RecallPhone);
		return true;
	}

	/**
	 * Field order here must match writeCommonProperties and the flagged update order in Orders.
	 */
	protected void readCommonProperties(DataReaderLevel level_) throws IOException
	{
		super.read(level_);
		State = level_.readInt();
		IDCar = level_.readNLong();
		Cost = level_.readNDouble();
		IsCashless = level_.readBoolFromNInt();
		IsDiscount = level_.readBoolFromNInt();
		Important = level_.readBoolFromNInt();
		NotifyResult = level_.readNInt();
		LastStateTime = level_.readDateTime();
		DeliveryTime = level_.readDateTime();
	}

	protected void writeCommonProperties(DataWriterLevel level_) throws IOException
	{
		super.write(level_);
		level_.putInt(State);
		level_.putNLong(IDCar);
		level_.putNDouble(Cost);
		level_.putBoolAsInt(IsCashless);
		level_.putBoolAsInt(IsDiscount);
		level_.putBoolAsInt(Important);
		level_.putNInt(NotifyResult);
		level_.putDateTime(LastStateTime);
		level_.putDateTime(DeliveryTime);
	}

	public void writeToCache(DataWriterLevel level_) throws IOException
	{
		// The UUID is written only for orders without a positive id, that is, local ones; a server
		// order stores a null UUID.
		UUID orderUUID = ID > 0 ? (UUID)null : getUUID();
		level_.putUUID(orderUUID);
		writeCommonProperties(level_);
		level_.putString(TaximeterInfo);
		VectorSerializer.writeSerializable(_cachedStates, level_);
		VectorSerializer.writeSerializable(_addedMarkups, level_);
		VectorSerializer.writeLong(_removedMarkups, level_);
	}

	public String getDataType()
	{
		return "Taxi.Order";
	}

	public static Order createRoadsideOrder_1_1(UUID roadsideOrderID_, long idRoadside_)
	{
		Order order_ = new Order(roadsideOrderID_);
		processRoadsideOrder(order_, idRoadside_);
		return order_;
	}
	
	/**
	 * Assigns the next negative id, a fixed name, the current time as delivery time and the given
	 * roadside car id. It then steps the state through Waiting to Running, so each change that
	 * differs from the current state is recorded in the cache with its time.
	 */
	protected static void processRoadsideOrder(Order order_, long idRoadside_)
	{
		order_.ID = _lastCachedOrderID--;
		order_.Name = "Заказ с бордюра";
		order_.DeliveryTime = InternalClock.now();
		order_.IDCar = DataUtils.getLong(idRoadside_);
		order_.setState(OrderStates.Waiting);
		order_.setState(OrderStates.Running);
	}

	/**
	 * Does nothing when the state is unchanged; otherwise it updates LastStateTime and the cache
	 * with the same timestamp and logs the previous value.
	 */
	public void setState(int state_)
	{
		int oldValue_ = State;
		if (oldValue_ != state_)
		{
			State = state_;
			Date now_ = InternalClock.now();
			LastStateTime = now_;
			addCachedState(new StateInfo(state_, now_));
			InternalLog.log("Order state changed (OldValue: ", DataUtils.getInt(oldValue_), ", Order: ", toString(), ")");
		}
	}

	public void addCachedState(StateInfo item_)
	{
		checkCache();
		_cachedStates.addElement(item_);
	}

	public long addCachedMarkup(long idMarkup_)
	{
		checkCache();
		AddedMarkupInfo markupInfo_ = new AddedMarkupInfo(idMarkup_);
		_addedMarkups.addElement(markupInfo_);
		return markupInfo_.ID;
	}

	/**
	 * Ids at or below zero name locally added markups: the first match is dropped from the added
	 * list, nothing is queued for removal, and an unknown local id is ignored. Positive ids are
	 * server markups and are queued once each in the removed list.
	 */
	public void removeMarkup(long idActiveMarkup_)
	{
		checkCache();
		if (idActiveMarkup_ <= 0)
		{
			int count_ = _addedMarkups.size();
			for (int i_ = 0; i_ < count_; i_++)
			{
				AddedMarkupInfo markupInfo_ = (AddedMarkupInfo)_addedMarkups.elementAt(i_);
				if (markupInfo_.ID == idActiveMarkup_)
				{
					_addedMarkups.removeElementAt(i_);
					return;
				}
			}
			return;
		}
		Long objValue_ = DataUtils.getLong(idActiveMarkup_);
		if (!_removedMarkups.contains(objValue_))
			_removedMarkups.addElement(objValue_);
	}

	private void checkCache()
	{
		if (_cachedStates == null)
		{
			_cachedStates = new Vector();
			_addedMarkups = new Vector();
			_removedMarkups = new Vector();
		}
	}

	/**
	 * A state transition with its time, written as an int and then a date-time.
	 */
	public static final class StateInfo implements BinarySerializable, BinaryDeserializable
	{
		public int State;
		public Date DateTime;

		public StateInfo(int state_, Date dateTime_)
		{
			State = state_;
			DateTime = dateTime_;
		}

		public StateInfo(DataReaderLevel level_) throws IOException
		{
			read(level_);
		}

		public boolean write(DataWriterLevel level_) throws IOException
		{
			level_.putInt(State);
			level_.putDateTime(DateTime);
			return true;
		}

		public boolean read(DataReaderLevel level_) throws IOException
		{
			State = level_.readInt();
			DateTime = level_.readDateTime();
			return false;
		}
	}

	protected void appendPropertiesText(StringBuffer buf_)
	{
		super.appendPropertiesText(buf_);
		buf_.append(", State=").append(State);
		buf_.append(", IDCar=").append(IDCar);
		buf_.append(", Cost=").append(Cost);
		buf_.append(", IsCashless=").append(IsCashless);
		buf_.append(", IsDiscount=").append(IsDiscount);
		buf_.append(", Important=").append(Important);
		buf_.append(", NotifyResult=").append(NotifyResult);
		buf_.append(", LastStateTime=").append(LastStateTime);
		buf_.append(", DeliveryTime=").append(DeliveryTime);
		buf_.append(", IDDiscountCard=").append(IDDiscountCard);
		buf_.append(", IsPrevious=").append(IsPrevious);
	}

	protected String getClassShortName()
	{
		return "Order";
	}

	/**
	 * Inner class, so each instance draws its ID from the owning order's counter. write stores a
	 * fresh random UUID and the markup id, but not ID.
	 */
	class AddedMarkupInfo implements BinarySerializable
	{
		private final UUID _uuid = UUID.randomUUID();
		public final long ID = _lastCachedMarkupID--;
		public final long IDMarkup;

		public AddedMarkupInfo(long idMarkup_)
		{
			IDMarkup = idMarkup_;
		}

		public boolean write(DataWriterLevel level_) throws IOException
		{
			level_.putUUID(_uuid);
			level_.putLong(IDMarkup);
			return true;
		}
	}
}
