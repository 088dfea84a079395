/*
 * A taxi meter that builds a trip fare from waiting time, zone-to-zone costs and the tariff's root
 * condition, then applies markups, a minimum sum and rounding. Callers push the distance, speed
 * and area in through setters, and while the meter is started most of these updates re-run the
 * root condition's CheckCondition with the current area, zone and speed. start() records the
 * starting distance and time and subscribes to the ZonesManager zone property, so each zone change
 * is appended to ZonesIDList; stop() freezes the stop marks and unsubscribes. write and read save
 * and restore the state in one fixed field order. getInfo and getShortInfo turn the same cost
 * pieces into readable text.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.utils.CxArrays;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;
import ru.cylevel.cx.crossplatform.utils.PropertyWithEventSynchronizedLong;
import ru.cylevel.cx.crossplatform.utils.VectorSerializer;

public class TaximeterV2 implements ITaximeter
{
	public static final int OFFLINE_DATA_VERSION = 2;

	/**
	 * Passed to the TaxTariffV2 constructor in read, so a tariff restored from the cache is
	 * rebuilt with the same setting.
	 */
	protected boolean _readParamOnlyFistAndLast;

	/**
	 * Absolute distance reading from the latest setCurrDistance; the trip distance is derived from
	 * it and the start and stop marks in GetDistanceKm.
	 */
	protected double DistanceKm;
	protected int LastSpeed;

	protected boolean IsStarted;

	protected ITaxTariff Tariff;

	/**
	 * Zero means no area is known yet; getCurrentAreaID reports it as null and setCurrArea logs it
	 * with a null origin name.
	 */
	protected long LastAreaID;
	protected NamedItem[] AreaList;

	protected WaitingCounter WaitCounter;

	protected Markup[] CurrentMarkups;

	/**
	 * Zone IDs entered while started, in order of entry; a zone re-entered after another is listed
	 * again, and the zone cost is summed over this sequence.
	 */
	protected Vector ZonesIDList;

	/**
	 * Area transitions used only for getInfo text; write and read do not store it, so a restored
	 * meter starts with an empty log.
	 */
	protected Vector AreaLog;
	
	protected Long CurrentZoneID;
	protected Date StartTime, StopTime;
	/**
	 * A value of -1 marks "not set"; GetDistanceKm treats any negative start or stop value as
	 * absent.
	 */
	protected double StartDistanceKm, StopDistanceKm;

	/**
	 * Forwards ZonesManager zone changes to SetNewZoneID; it is registered by start and by read
	 * when the saved state was running, and removed by stop.
	 */
	protected PropertyWithEventSynchronizedLong.Listener onZoneListener = new PropertyWithEventSynchronizedLong.Listener() {
		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {
			SetNewZoneID(newValue_);
		}
	};
	
	/**
	 * Restores a meter from cached data; read never touches AreaLog, so creating the log after
	 * read is enough.
	 */
	public TaximeterV2(boolean readOnlyFistAndLast_, DataReaderLevel level_) throws IOException
	{
		_readParamOnlyFistAndLast = readOnlyFistAndLast_;
		read(level_);
		AreaLog = new Vector();
	}

	/**
	 * Builds a fresh, stopped meter; Tariff must be assigned before createWaitCounter and
	 * fillAreaList, because both read from it.
	 */
	public TaximeterV2(ITaxTariff tariff)
	{
		InternalLog.log("TAXIMETR: Создание тарифа ", tariff.GetName());

		_readParamOnlyFistAndLast = tariff.getReadParamOnlyFistAndLast();
		DistanceKm = 0;
		IsStarted = false;

		Tariff = tariff;
		
		LastAreaID = 0;
		LastSpeed = 0;

		createWaitCounter();

		fillAreaList();

		CurrentMarkups = null;

		ZonesIDList = new Vector();

		AreaLog = new Vector();
		
		CurrentZoneID = null;
		StartDistanceKm = -1;
		StopDistanceKm = -1;
		StartTime = null;
		StopTime = null;
	}

	@Override
	public ITaxTariff getTariff()
	{
		return Tariff;
	}

	@Override
	public boolean isStarted()
	{
		return IsStarted;
	}

	@Override
	public void setCurrentMarkups(Markup[] currentMarkups)
	{
		CurrentMarkups = currentMarkups;
		InternalLog.log("TAXIMETR: Установили наценки на заказе: ", CxArrays.toString(CurrentMarkups));
	}

	@Override
	public void setStartWaitingTime(Date startWatingTime)
	{
		InternalLog.log("TAXIMETR: Установили время начала ожидания: ", startWatingTime);
		WaitCounter.SetStartTime(startWatingTime);
	}

	@Override
	public void startWaiting()
	{
		InternalLog.log("TAXIMETR: Режим ожидания включен");
		WaitCounter.Start();
	}

	@Override
	public void stopWaiting()
	{
		InternalLog.log("TAXIMETR: Режим ожидания выключен");
		WaitCounter.Stop();
	}

	@Override
	public boolean isWaiting()
	{
		return WaitCounter.isStarted();
	}
	
	@Override
	public void goingStart(){}
	@Override
	public void goingStop(){}

	@Override
	public NamedItem[] getAreaList()
	{
		return AreaList;
	}

	/**
	 * Returns null when there are no areas, a fixed fallback text when the id is not in the list,
	 * and the matching name otherwise.
	 */
	public String GetAreaName(long id)
	{
		if (AreaList == null || AreaList.length == 0)
		{
			return null;
		}

		for (int i = 0; i < AreaList.length; i++)
		{
			if (AreaList[i].ID == id)
			{
				return AreaList[i].getName();
			}
		}

		return "Режим не определен";
	}

	@Override
	public void setCurrDistance(double distanceKm)
	{
		InternalLog.log("TAXIMETR: Текущее растояние " + distanceKm);
		DistanceKm = distanceKm;

		// The root condition receives the absolute reading, the trip distance and the run minutes
		// even while stopped; only the condition check is limited to a running meter.
		Tariff.GetRootCondition().SetCurrDistance(DistanceKm, GetDistanceKm(), GetRunTimeMinuts());

		if (IsStarted)
		{
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
		}
	}

	@Override
	public void setCurrSpeed(int speed)
	{
		// Repeating the same speed is ignored, so it causes neither a log entry nor a condition
		// check.
		if (LastSpeed != speed)
		{
			InternalLog.log("TAXIMETR: Текущая скорость " + speed);
			LastSpeed = speed;

			if (IsStarted)
			{
				Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed,  false);
			}
		}
	}

	@Override
	public double getBaseCost()
	{
		return getCost(true);
	}

	@Override
	public String getInfo()
	{
		String info = "";

		// The zone text is shown unless zone costs are off (None), and the tariff text is shown
		// unless costs are zone-only (Zone); any other mode shows both.
		if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.None)
		{
			info += getCostInfoByZones(false, Tariff.GetOnlyFirstAndLast());
		}

		if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.Zone)
		{
			info += Tariff.GetInfo();
		}

		// Guarantees one blank line before the waiting block, whether or not the text above
		// already ended with a newline.
		if (!info.endsWith("\n"))
		{
			info += "\n\n";
		}
		else
		{
			info += "\n";
		}

		info += WaitCounter.GetInfo();

		info = getMarkupsInfo(Tariff.GetServiceMarkups(), info, true);
		info = getMarkupsInfo(CurrentMarkups, info, false);

		// getCost() runs CheckCondition while started, so building the text can also change the
		// condition state.
		info += "\n\nИтого: " + TaxCounterV2.formatCost(getCost());

		return info + getAreaChangeInfo();
	}

	/**
	 * Appends a heading and then each markup name followed by ';'; a null or empty array returns
	 * the text unchanged.
	 */
	protected String getMarkupsInfo(Markup[] markups, String info, boolean service)
	{
		if (markups != null && markups.length > 0)
		{
			if (!service)
			{
				info += "\n\nНаценки на заказе:\n";
			}
			else
			{
				info += "\n\nНаценки услуги:\n";
			}
			for (Markup markup : markups)
			{
				info += " " + markup.getName() + ";";
			}
		}

		return info;
	}

	@Override
	public String getShortInfo()
	{
		String info = "";

		if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.None)
		{
			info += getCostInfoByZones(true, Tariff.GetOnlyFirstAndLast());
		}

		if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.Zone)
		{
			info += Tariff.getShortInfo();
		}

		if (!info.endsWith("\n"))
		{
			info += "\n";
		}

		info += WaitCounter.GetInfo();

		info = getMarkupsInfo(CurrentMarkups, info, false);

		info += "\n\nИтого: " + TaxCounterV2.formatCost(getCost());

		return info;
	}

	@Override
	public void setCurrArea(long areaID)
	{
		InternalLog.log("TAXIMETR: Текущая местность " + areaID);
		// A log entry is added only on a real change; the first known area gets a null origin
		// name.
		if (LastAreaID != areaID)
		{
			String NameFrom;
			if (LastAreaID == 0)
				NameFrom = null;
			else
				NameFrom = GetAreaName(LastAreaID);
			String NameTo = GetAreaName(areaID);
			AreaLogItem item = new AreaLogItem(NameFrom, NameTo, InternalClock.now());
			AreaLog.add(item);
		}

		LastAreaID = areaID;
		if (IsStarted)
		{
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
		}
	}

	@Override
	public Long getCurrentAreaID()
	{
		return LastAreaID == 0 ? null : DataUtils.getLong(LastAreaID);
	}

	/**
	 * Replays a whole trip at once between start() and stop(); these reset StartTime and set both
	 * distance marks to the current DistanceKm, and they also subscribe and unsubscribe the zone
	 * listener.
	 */
	public void recalculate(int timeMin, int distanceKm)
	{
		InternalLog.log("TAXIMETR: перерасчет по времени " + timeMin + " мин. и расстоянию " + distanceKm);
		start();

		int speed = LastSpeed;

		if (timeMin != 0)
		{
			// Integer km/h: 15 km in 30 min gives 15*60/30 = 30, and 10 km in 7 min gives 600/7 =
			// 85 after truncation; a zero time keeps LastSpeed, so there is no division by zero.
			speed = (distanceKm * 60) / timeMin;
		}

		Tariff.GetRootCondition().Recalculate(timeMin, distanceKm, LastAreaID, CurrentZoneID, speed);

		stop();
	}

	@Override
	public void start()
	{
		InternalLog.log("TAXIMETR: Старт выполнения");
		// Calling start again overwrites the earlier start marks, so trip distance and time
		// restart from this point.
		IsStarted = true;
		StartDistanceKm = DistanceKm;
		StartTime = InternalClock.now();
		StopDistanceKm = -1;
		StopTime = null;
		// The current zone is applied after IsStarted is set, so a zone that differs from
		// CurrentZoneID is recorded in ZonesIDList before the listener takes over further changes.
		SetNewZoneID(ZonesManager.getInstance().getCurrentZoneID());
		ZonesManager.getInstance().CurrentZoneID.register(onZoneListener);
	}
	
	@Override
	public void stop()
	{
		InternalLog.log("TAXIMETR: Стоп выполнения");
		// The condition is deactivated while IsStarted is still true; the stop marks that follow
		// freeze GetDistanceKm and GetRunTimeMinuts.
		Tariff.GetRootCondition().Activate(null);
		
		IsStarted = false;
		
		StopDistanceKm = DistanceKm;
		StopTime = InternalClock.now();
		
		ZonesManager.getInstance().CurrentZoneID.unregister(onZoneListener);
	}

	/**
	 * Clears only speed, distance, the condition state and the start and stop marks; ZonesIDList,
	 * AreaLog, the markups and the waiting counter keep their contents.
	 */
	public void reset()
	{
		InternalLog.log("TAXIMETR: Reset");
		LastSpeed = 0;
		DistanceKm = 0;

		Tariff.GetRootCondition().Reset();

		StartDistanceKm = -1;
		StopDistanceKm = -1;
		StartTime = null;
		StopTime = null;
	}

	@Override
	public double getCost()
	{
		return getCost(false);
	}

	/**
	 * Sums the waiting cost, the zone cost and the root-condition cost, applies markups, then
	 * enforces the minimum and rounds. Example: waiting 50 plus condition 200 plus a 30 sum markup
	 * gives 280, and a 10% markup makes 308; with MinSum 400 the result is rounded 400.
	 */
	public double getCost(boolean baseCost)
	{
		if (IsStarted)
		{
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
		}

		double cost = WaitCounter.GetValue();

		if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.None)
			cost += GetCostByZones(Tariff.GetOnlyFirstAndLast());

		if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.Zone)
			cost += Tariff.GetRootCondition().GetCost(GetDistanceKm(), GetRunTimeMinuts());
		cost = CalcMarkups(cost, baseCost);

		// The minimum is compared with the unrounded cost, and the minimum itself also goes
		// through rounding.
		return cost < Tariff.GetMinSum() ? TaxRounder.GetRoundValue(Tariff.GetMinSum(), Tariff.GetRoundMethod(), Tariff.GetPrecisionType()) : TaxRounder.GetRoundValue(cost, Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
	}

	/**
	 * The field order here must match read exactly, because the reader consumes values by
	 * position.
	 */
	@Override
	public boolean write(DataWriterLevel level_) throws IOException
	{
		InternalLog.log("TAXIMETR: Сохранение в кеш");
		Tariff.writeToCache(level_);

        TaxTariffV2.writeMarkups(CurrentMarkups, level_);

		WaitCounter.writeToCache(level_);

		level_.putDouble(DistanceKm);
		level_.putBool(IsStarted);
		level_.putLong(LastAreaID);
		level_.putInt(LastSpeed);
		VectorSerializer.writeLong(ZonesIDList,level_);

		level_.putNLong(CurrentZoneID);
		level_.putDateTime(StartTime);
		level_.putDateTime(StopTime);
		level_.putDouble(StartDistanceKm);
		level_.putDouble(StopDistanceKm);

		return true;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException
	{
		InternalLog.log("TAXIMETR: Загрузка из кеша");
		// A new tariff object is built from the cache instead of keeping an existing one.
		Tariff = new TaxTariffV2(_readParamOnlyFistAndLast);
		Tariff.readFromCache(level_);

        CurrentMarkups = TaxTariffV2.readMarkups(level_);

		// The counter is recreated from the restored tariff's waiting parameters before its own
		// saved state is read.
		createWaitCounter();
		WaitCounter.readFromCache(level_);

		DistanceKm = level_.readDouble();
		IsStarted = level_.readBool();
		LastAreaID = level_.readLong();
		LastSpeed = level_.readInt();

		// The area list is not stored; it is rebuilt from the restored tariff's conditions.
		fillAreaList();

		ZonesIDList = VectorSerializer.readLong(level_);

		CurrentZoneID = level_.readNLong();
		StartTime = level_.readDateTime();
		StopTime = level_.readDateTime();
		StartDistanceKm = level_.readDouble();
		StopDistanceKm = level_.readDouble();

		// A meter saved while running resumes listening, and the restored StartTime keeps its run
		// time counting from the original start.
		if (IsStarted)
			ZonesManager.getInstance().CurrentZoneID.register(onZoneListener);
		
		return true;
	}

	protected void fillAreaList()
	{
		Vector areas = new Vector();

		Tariff.GetRootCondition().collectAreaList(areas);

		AreaList = new NamedItem[areas.size()];

		for (int i = 0, length = areas.size(); i < length; i++)
		{
			AreaList[i] = (NamedItem) areas.elementAt(i);
		}
	}

	protected void createWaitCounter()
	{
		WaitCounter = new WaitingCounter(Tariff.GetWaitMin(), Tariff.GetWaitMax(), Tariff.GetWaitInterval(), Tariff.GetWaitCost(), Tariff.GetWaitMethod());
	}

	// Fixed-sum markups (type 1) are added first, then percentage markups (type 2)
	protected double CalcMarkups(double cost, boolean baseCost)
	{
		// With baseCost set, only markups flagged UseInBaseCost apply. All service markups are
		// applied before the order markups, so an order percentage also applies to the
		// service-adjusted sum. Example: 100 plus a 20 service sum gives 120, a 10% service markup
		// makes 132, and a 5% order markup makes 138.6.
		Markup[] serviceMarkup = Tariff.GetServiceMarkups();

		int count = 0;

		if (serviceMarkup != null)
		{
			count = serviceMarkup.length;
		}

		for (int i = 0; i < count; i++)
		{
			Markup markup = serviceMarkup[i];

			if (markup.Type == Markup.Types.Sum && (!baseCost || (baseCost && markup.UseInBaseCost)))
			{
				cost += markup.Value;
			}
		}

		for (int i = 0; i < count; i++)
		{
			Markup markup = serviceMarkup[i];

			if (markup.Type == Markup.Types.Percent && (!baseCost || (baseCost && markup.UseInBaseCost)))
			{
				cost += cost * (markup.Value / 100.0);
			}
		}

		if (CurrentMarkups != null)
		{
			count = CurrentMarkups.length;
			for (int i = 0; i < count; i++)
			{
				Markup markup = CurrentMarkups[i];

				if (markup.Type == Markup.Types.Sum && (!baseCost || (baseCost && markup.UseInBaseCost)))
				{
					cost += markup.Value;
				}
			}

			for (int i = 0; i < count; i++)
			{
				Markup markup = CurrentMarkups[i];

				if (markup.Type == Markup.Types.Percent && (!baseCost || (baseCost && markup.UseInBaseCost)))
				{
					cost += cost * (markup.Value / 100.0);
				}
			}
		}

		return cost;
	}

	public void SetNewZoneID(Long zoneID)
	{
		// This null-safe comparison lets only a real change through; a change to null updates
		// CurrentZoneID but adds nothing to the list, so leaving a zone and then re-entering it
		// appends that zone again.
		if (CurrentZoneID != null ? !CurrentZoneID.equals(zoneID) : zoneID != null)
		{
			CurrentZoneID = zoneID;
			if (IsStarted)
			{
				// Restored data may leave the list null, so it is created on first use.
				if (ZonesIDList == null)
					ZonesIDList = new Vector();

				if (CurrentZoneID != null)
					ZonesIDList.addElement(CurrentZoneID);

				Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
			}
		}
	}

	// Sums zone-to-zone costs over the visited zones, or only first-to-last when OnlyFirstAndLast is set
	public double GetCostByZones(boolean OnlyFirstAndLast)
	{
		int ZoneListSize;

		// Returns zero when there is no cost table or no recorded zone. A single zone is charged
		// as a trip from that zone to itself. For zones [A,B,A], the full path costs
		// cost(A,B)+cost(B,A), while first-and-last costs cost(A,A).
		if (Tariff.GetZonesCostInfo() == null)
			return 0;

		if ((ZonesIDList == null) || (ZonesIDList.isEmpty()))
			return 0;

		ZoneListSize = ZonesIDList.size();

		if (ZoneListSize == 1)
		{
			Long elementLong = (Long) ZonesIDList.firstElement();

			if (elementLong == null)
			{
				InternalLog.log("WARNING: elementLong == null in GetCostByZones()");
				return 0;
			}

			return (Tariff.GetZonesCostInfo().GetCost(elementLong, elementLong));
		}
		else
		{
			double cost = 0;

			if (!OnlyFirstAndLast)
			{
				Long OutElementLong = (Long) ZonesIDList.firstElement();
				if (OutElementLong == null)
				{
					InternalLog.log("WARNING: OutElementLong == null in GetCostByZones()");
					return 0;
				}
				for (int i = 1; i < ZoneListSize; i++)
				{
					Long InElementLong = (Long) ZonesIDList.elementAt(i);
					if (InElementLong == null)
					{
						InternalLog.log("WARNING: OutElementLong == null in GetCostByZones()");
						// A null in the middle stops the walk and returns the legs summed so far.
						return cost;
					}
					cost += Tariff.GetZonesCostInfo().GetCost(OutElementLong, InElementLong);
					OutElementLong = InElementLong;
				}
				return cost;
			}
			else
			{
				Object ElementObject = ZonesIDList.firstElement();
				Long firstLong = (Long) ElementObject;

				ElementObject = ZonesIDList.lastElement();
				Long lastLong = (Long) ElementObject;

				if (firstLong == null)
				{
					InternalLog.log("WARNING: firstLong == null in GetCostByZones()");
					return 0;
				}

				if (lastLong == null)
				{
					InternalLog.log("WARNING: lastLong == null in GetCostByZones()");
					return 0;
				}

				return (Tariff.GetZonesCostInfo().GetCost(firstLong, lastLong));
			}
		}
	}

	/**
	 * Concatenates each transition's text after a blank line, and returns an empty string when
	 * there is no log or it has no entries.
	 */
	private String getAreaChangeInfo()
	{
		if (AreaLog == null)
			return "";

		String info = "\n\n";

		int AreaLogSize = AreaLog.size();

		if (AreaLogSize == 0)
			return "";

		for (int i = 0; i < AreaLogSize; i++)
		{
			AreaLogItem logItem = (AreaLogItem) AreaLog.elementAt(i);
			info += logItem.GetText();
		}

		return info;
	}

	/**
	 * Follows the same cases as GetCostByZones but returns text instead of a number. short_
	 * selects the compact wording. Only the full-path case ends with a total line, and any null
	 * zone ID yields a fixed error text.
	 */
	private String getCostInfoByZones(boolean short_, boolean OnlyFirstAndLast)
	{
		int ZoneListSize;

		if (Tariff.GetZonesCostInfo() == null)
			return "Таблица стоимости зон не указана\n";

		if ((ZonesIDList == null) || (ZonesIDList.isEmpty()))
			return "Движение вне ценовых зон\n";

		String info = "";

		ZoneListSize = ZonesIDList.size();

		if (ZoneListSize == 1)
		{
			Long elementLong = (Long) ZonesIDList.firstElement();

			if (elementLong == null)
			{
				InternalLog.log("WARNING: elementLong == null in GetCostByZones()");
				return "Не удалось рассчитать стоимость движения по ценовым зонам";
			}

			double cost = Tariff.GetZonesCostInfo().GetCost(elementLong, elementLong);

			String nameOut = ZonesManager.getInstance().getZoneName(elementLong);

			if (short_)
				info += "Проезд по \"" + nameOut + "\", " + cost + "\n";
			else
				info += "Проезд внутри зоны \"" + nameOut + "\", стоимость " + cost + "\n";
		}
		else
		{
			double cost = 0;

			if (!OnlyFirstAndLast)
			{
				Long OutElementLong = (Long) ZonesIDList.firstElement();
				if (OutElementLong == null)
				{
					InternalLog.log("WARNING: OutElementLong == null in GetCostByZones()");
					return "Не удалось рассчитать стоимость движения по ценовым зонам";
				}
				for (int i = 1; i < ZoneListSize; i++)
				{
					Long InElementLong = (Long) ZonesIDList.elementAt(i);
					if (InElementLong == null)
					{
						InternalLog.log("WARNING: OutElementLong == null in GetCostByZones()");
						return "Не удалось рассчитать стоимость движения по ценовым зонам";
					}

					double itemCost = Tariff.GetZonesCostInfo().GetCost(OutElementLong, InElementLong);

					cost += itemCost;

					String nameOut = ZonesManager.getInstance().getZoneName(OutElementLong);
					String nameIn = ZonesManager.getInstance().getZoneName(InElementLong);

					if (short_)
						info += "Из \"" + nameOut + "\" в \"" + nameIn + "\", " + itemCost + "\n";
					else
						info += "Проезд из зоны \"" + nameOut + "\" в зону \"" + nameIn + "\", стоимость " + itemCost + "\n";

					OutElementLong = InElementLong;
				}

				return info + "Итого по зонам: " + cost + "\n";
			}
			else
			{
				Object ElementObject = ZonesIDList.firstElement();
				Long firstLong = (Long) ElementObject;

				ElementObject = ZonesIDList.lastElement();
				Long lastLong = (Long) ElementObject;

				if (firstLong == null)
				{
					InternalLog.log("WARNING: OutElementLong == null in GetCostByZones()");
					return "Не удалось рассчитать стоимость движения по ценовым зонам";
				}

				if (lastLong == null)
				{
					InternalLog.log("WARNING: OutElementLong == null in GetCostByZones()");
					return "Не удалось рассчитать стоимость движения по ценовым зонам";
				}

				double itemCost = Tariff.GetZonesCostInfo().GetCost(firstLong, lastLong);

				String nameOut = ZonesManager.getInstance().getZoneName(firstLong);
				String nameIn = ZonesManager.getInstance().getZoneName(lastLong);

				if (short_)
					info += "Из \"" + nameOut + "\" в \"" + nameIn + "\", " + itemCost + "\n";
				else
					info += "Проезд из зоны \"" + nameOut + "\" в зону \"" + nameIn + "\", стоимость " + itemCost + "\n";
			}

			return info;
		}

		return info;
	}

	/**
	 * Whole minutes from start to stop, or from start to now while running; zero before the first
	 * start.
	 */
	int GetRunTimeMinuts()
	{
		if (StartTime == null)
			return 0;

		if (StopTime == null)
			return (int) CxDate.getDiffMinutes(StartTime, InternalClock.now());

		return (int) CxDate.getDiffMinutes(StartTime, StopTime);
	}

	/**
	 * Trip distance; for example, a start mark of 12.5 and a current reading of 20 give 7.5, and
	 * after stop the frozen stop mark replaces the current reading.
	 */
	double GetDistanceKm()
	{
		if (StartDistanceKm < 0)
			return 0;

		if (StopDistanceKm < 0)
			return DistanceKm - StartDistanceKm;

		return StopDistanceKm - StartDistanceKm;
	}
	
}
