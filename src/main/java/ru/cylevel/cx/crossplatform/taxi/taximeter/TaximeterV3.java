/*
 * Extends the inherited meter with a going mode that runs before the trip. Separate odometer and
 * clock marks are kept for it, and -1 or null means the mark is not recorded. While going,
 * distance updates give the root condition going distance and going minutes, and conditions are
 * checked only if the tariff has a going condition. goingStart and goingStop open and close this
 * mode and register or unregister the zone listener; start switches to run mode and stop closes
 * it. write and read append the going fields after the inherited layout.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;
import ru.cylevel.cx.crossplatform.utils.VectorSerializer;

public class TaximeterV3 extends TaximeterV2 {
    
    public static final int OFFLINE_DATA_VERSION = 3;
    
    protected boolean IsGoing; // Режим подачи
    protected double StartGoingKm; // Значение показания одометра на момент начала режима подачи
    protected double StopGoingKm; // Значение показания одометра на момент окончания режима подачи
    protected Date StartGoingTime; // Дата и время старта режима подачи
    protected Date StopGoingTime; // Дата и время окончания режима подачи

    public TaximeterV3(DataReaderLevel reader) throws IOException {
        super(true, reader);
    }
    
    public TaximeterV3(ITaxTariff tariff) {
        super(tariff);
        IsGoing = false;
        // -1 marks an unrecorded odometer value; GetGoingKm relies on it.
        StartGoingKm = -1;
        StopGoingKm = -1;
        StartGoingTime = null;
        StopGoingTime = null;
    }

    // Изменилось текущее расстояние
    public void setCurrDistance(double distKm) {
        // The odometer reading is stored in both modes; only what is passed to the condition
        // differs.
        DistanceKm = distKm;
        if (!IsGoing) {
            InternalLog.log(
                    "TAXIMETR: Текущее расстояние выполнения " + distKm);
            Tariff.GetRootCondition().SetCurrDistance(DistanceKm, GetDistanceKm(), GetRunTimeMinuts()); // Передаем пройденное расстояние и время выполнения
            if (IsStarted)
                Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
            
        } else {
            InternalLog.log(
                    "TAXIMETR: Текущее расстояние подачи " + distKm);
            // The check here depends only on a going condition existing, not on the started flag.
            Tariff.GetRootCondition().SetCurrDistance(DistanceKm, GetGoingKm(), GetGoingTimeMinuts()); // Передаем пройденное расстояние и время подачи
            if (Tariff.GetRootCondition().HasGoingCondition())
                Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
        }
    }

    /**
     * Gives 0 before going starts, minutes up to now while going, and the fixed span once stopped;
     * the value is truncated to int.
     */
    public int GetGoingTimeMinuts() {
        if (StartGoingTime == null)
            return 0;
        if (StopGoingTime == null)
            return (int) CxDate.getDiffMinutes(StartGoingTime, InternalClock.now());
        return (int) CxDate.getDiffMinutes(StartGoingTime, StopGoingTime);
    }
    
    /**
     * With going started at 12.5 km and the odometer now at 15.0, this gives 2.5; after a stop at
     * 16.0 it stays at 3.5.
     */
    public double GetGoingKm() {
        if (StartGoingKm < 0)
            return 0;
        if (StopGoingKm < 0)
            return DistanceKm - StartGoingKm;
        return StopGoingKm - StartGoingKm;
    }

    // Изменилась текущая скорость 
    public void setCurrSpeed(int currSpeed) {
        if (LastSpeed != currSpeed) {
            InternalLog.log(
                    "TAXIMETR: Текущая скорость " + currSpeed + " IsGoing = " + IsGoing + " IsStarted = " + IsStarted);
            LastSpeed = currSpeed;
            // В режиме подачи условия проверяются, только если у тарифа есть условие на подачу
            if (IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition()))
                Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
        }
    }

    public void setCurrArea(long areaID) {
        InternalLog.log(
                "TAXIMETR: Текущий режим " + areaID 
                + " IsGoing = " + IsGoing + " IsStarted = " + IsStarted);
        // Записываем смену режима в журнал
        if ((IsStarted || IsGoing) && LastAreaID != areaID) {
            String NameFrom;
            if (LastAreaID == 0) {
                NameFrom = null;
            } else {
                NameFrom = GetAreaName(LastAreaID);
            }
            String NameTo = GetAreaName(areaID);
            AreaLogItem item = new AreaLogItem(NameFrom, NameTo, InternalClock.now());
            AreaLog.add(item);        
        }
        
        // Updated after logging so the log item gets the old area's name as its source.
        LastAreaID = areaID;

        // В режиме подачи условия проверяются, только если у тарифа есть условие на подачу
        if (IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition()))
            Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
    }
    
    public void start() {
        // Подача уже задала CurrentZoneID, не занося зону в список; пока список пуст, сбрасываем
        // её, чтобы super.start() записал зону посадки.
        if (ZonesIDList == null || ZonesIDList.isEmpty())
            CurrentZoneID = null;
        super.start();
        IsGoing = false; // после старта таксометр в режиме выполнения, режим подачи отключаем
    }

    public void stop() {
        InternalLog.log(
                "TAXIMETR: Стоп выполнения");
        // StopHere runs only if the trip was running. getCost runs while the started flag is still
        // set, so it re-checks conditions before they are deactivated.
        if (IsStarted)
            Tariff.GetRootCondition().StopHere();
        getCost();
        Tariff.GetRootCondition().Activate(null);
        IsStarted = false;
        StopDistanceKm = DistanceKm; // запоминаем значение одометра на момент остановки
        StopTime = InternalClock.now();
        // Zone updates stop reaching this meter once the trip ends.
        ZonesManager.getInstance().CurrentZoneID.unregister(onZoneListener);
    }
    
    /**
     * Going marks go back to their unrecorded values along with the inherited reset.
     */
    public void reset() {
        super.reset();
        IsGoing = false;
        StartGoingKm = -1;
        StopGoingKm = -1;
        StartGoingTime = null;
        StopGoingTime = null;
        
    }
    
    public double getCost() {
        return getCost(false);        
    }
    
    /**
     * Waiting cost is always included. Zone cost is added unless the type is None, and condition
     * cost unless it is Zone, so any other type adds both.
     */
    public double getCost(boolean base) {
        if (IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition()))
            Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
        double Value = WaitCounter.GetValue();
        
        if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.None) {
            Value += GetCostByZones(Tariff.GetOnlyFirstAndLast());
        }
        if (Tariff.GetUseZoneCost() != TaxTariffV2.UseZoneCostType.Zone) {
            Value += Tariff.GetRootCondition().GetCost(GetDistanceKm(), GetRunTimeMinuts());  
        }
        
        // наценки к стоимости 
        Value = CalcMarkups(Value, base);
                
        // The minimum applies after markups, and the chosen value is then rounded.
        if (Value < Tariff.GetMinSum())
            return TaxRounder.GetRoundValue(Tariff.GetMinSum(), Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
        else
            return TaxRounder.GetRoundValue(Value, Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
    }
    
    public double getBaseCost() {
        // базовая цена рассчитывается сразу в округленном виде
        return getCost(true);
    }
    
    /**
     * The going fields come after everything the inherited write emits; read consumes them in this
     * same order.
     */
    public boolean write(DataWriterLevel cache) throws IOException {
        super.write(cache);
        cache.putBool(IsGoing);
        cache.putDateTime(StartGoingTime);
        cache.putDateTime(StopGoingTime);
        cache.putDouble(StartGoingKm);
        cache.putDouble(StopGoingKm);
        return true;
    }    
    
    public boolean read(DataReaderLevel cache) throws IOException {
        InternalLog.log(
                "TAXIMETR: Загрузка из кеша");
        // Reads the inherited layout field by field instead of calling super.read, restoring a
        // TaxTariffV3. Any change to the inherited write order must be mirrored here.
        Tariff = new TaxTariffV3();
        Tariff.readFromCache(cache);
        CurrentMarkups = TaxTariffV2.readMarkups(cache);
        
        createWaitCounter();
        WaitCounter.readFromCache(cache);
        DistanceKm = cache.readDouble();
        IsStarted = cache.readBool();
        LastAreaID = cache.readLong();
        LastSpeed = cache.readInt();
        fillAreaList();
        ZonesIDList = VectorSerializer.readLong(cache);
        CurrentZoneID = cache.readNLong();
        StartTime = cache.readDateTime();
        StopTime = cache.readDateTime();
        StartDistanceKm = cache.readDouble();
        StopDistanceKm = cache.readDouble();
        
        IsGoing = cache.readBool();
        StartGoingTime = cache.readDateTime();
        StopGoingTime = cache.readDateTime();
        StartGoingKm = cache.readDouble();
        StopGoingKm = cache.readDouble();
        // A meter restored while running or going must get zone updates again.
        if (IsStarted || IsGoing)
            ZonesManager.getInstance().CurrentZoneID.register(onZoneListener);
        return true;
    }    
    
    public void SetNewZoneID(Long newZone) {        
        // A zone is treated as new only when it differs from the current one, with both null
        // counting as equal.
        if ((CurrentZoneID != null) ? !CurrentZoneID.equals(newZone) : newZone != null) {
            CurrentZoneID = newZone;
            // В режиме подачи условия проверяются, только если у тарифа есть условие на подачу
            if (IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition())) {
                // Zones are added to the route list only while running, never while going, and a
                // null zone is not added.
                if (IsStarted) {
                    if (ZonesIDList == null) {
                        ZonesIDList = new Vector<Long>();
                    }

                    if (CurrentZoneID != null)
                        ZonesIDList.addElement(CurrentZoneID);
                }
                Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
            }
        }
    }

    public void goingStart() {
        if (!IsGoing) {
            InternalLog.log(
                    "TAXIMETR: Старт подачи");
            // Guarded by IsGoing, so a repeated call leaves the going marks unchanged.
            IsStarted = false; // сбрасываем признак режима выполнения
            IsGoing = true;
            StartGoingKm = DistanceKm; // запоминаем значение одометра на момент начала подачи
            StartGoingTime = InternalClock.now();
            // The current zone is set before the listener is registered, so the condition sees a
            // zone at once.
            SetNewZoneID(ZonesManager.getInstance().getCurrentZoneID());
            ZonesManager.getInstance().CurrentZoneID.register(onZoneListener);
        }
    }

    public void goingStop() {
        if (IsGoing) {
            InternalLog.log(
                    "TAXIMETR: Стоп подачи");
            // Deactivates the condition and freezes the going marks, so the going distance and
            // minutes stop changing.
            Tariff.GetRootCondition().Activate(null);
            IsStarted = false;
            IsGoing = false;
            StopGoingKm = DistanceKm; // запоминаем значение одометра на момент окончания подачи
            StopGoingTime = InternalClock.now();
            ZonesManager.getInstance().CurrentZoneID.unregister(onZoneListener);
        }
    }
}
