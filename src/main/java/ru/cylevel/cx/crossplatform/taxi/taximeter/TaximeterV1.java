/*
 * Keeps the state of a taxi fare meter: the tariff, odometer distance, speed, current area, a
 * waiting counter and markups on the order. Distance, speed and area updates are passed to the
 * tariff's root condition, which is re-checked only while the meter is started. getCost adds the
 * waiting charge to the condition cost, applies service markups and then order markups, enforces
 * the tariff minimum and rounds the result. write and read store and restore this state in one
 * fixed field order.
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
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class TaximeterV1 implements ITaximeter {

    private ITaxTariff Tariff;
    private double DistanceKm;
    private boolean IsStarted;
    private WaitingCounter WaitCounter;
    private int LastSpeed;
    private long LastAreaID;
    private NamedItem[] AreaList;
    private Markup[] CurrentMarkups;

    public static final int OFFLINE_DATA_VERSION = 1;

    /**
     * Rebuilds the meter from a cache stream through read, which also recreates the tariff.
     */
    public TaximeterV1(DataReaderLevel reader) throws IOException {
        read(reader);
    }

    public TaximeterV1(ITaxTariff tariff) {
        InternalLog.log("TAXIMETR: Создание тарифа ", tariff.GetName());
        DistanceKm = 0;
        IsStarted = false;
        Tariff = tariff;
        LastAreaID = 0;
        LastSpeed = 0;
        // The wait counter and the area list both read the tariff, so Tariff must be assigned
        // before these two calls.
        createWaitCounter();
        fillAreaList();
        CurrentMarkups = null;
    }

    @Override
    public ITaxTariff getTariff() {
        return Tariff;
    }

    @Override
    public boolean isStarted() {
        return IsStarted;
    }

    @Override
    public void setCurrentMarkups(Markup[] markups) {
        CurrentMarkups = markups;
        InternalLog.log("TAXIMETR: Установили наценки на заказе: ", CxArrays.toString(CurrentMarkups));
    }

    @Override
    public void setStartWaitingTime(Date startWaitingTime) {
        InternalLog.log("TAXIMETR: Установили время начала ожидания: ", startWaitingTime);
        WaitCounter.SetStartTime(startWaitingTime);
    }

    @Override
    public void startWaiting() {
        InternalLog.log("TAXIMETR: Режим ожидания включен");
        WaitCounter.Start();
    }

    @Override
    public void stopWaiting() {
        InternalLog.log("TAXIMETR: Режим ожидания выключен");
        WaitCounter.Stop();
    }

    @Override
    public boolean isWaiting() {
        return WaitCounter.isStarted();
    }

    @Override
    public NamedItem[] getAreaList() {
        return AreaList;
    }

    // Изменилось текущее расстояние
    @Override
    public void setCurrDistance(double distKm) {
        InternalLog.log("TAXIMETR: Текущее расстояние " + distKm);
        DistanceKm = distKm;
        // The two zero arguments leave run distance and run time unused here; the condition is
        // checked only while started.
        Tariff.GetRootCondition().SetCurrDistance(DistanceKm, 0, 0);
        if (IsStarted)
            Tariff.GetRootCondition().CheckCondition(LastAreaID, null, LastSpeed, false);
    }

    // Изменилась текущая скорость
    @Override
    public void setCurrSpeed(int currSpeed) {
        // A repeated speed is ignored, with no log entry and no condition check.
        if (LastSpeed != currSpeed) {
            InternalLog.log("TAXIMETR: Текущая скорость " + currSpeed);
            LastSpeed = currSpeed;
            if (IsStarted)
                Tariff.GetRootCondition().CheckCondition(LastAreaID, null, LastSpeed, false);
        }
    }

    // Получение информации
    @Override
    public String getInfo() {
        String info = Tariff.GetInfo();
        // A tariff text without a trailing newline gets two, so a blank line always separates it
        // from the waiting text.
        if (!info.endsWith("\n"))
            info += "\n\n";
        else
            info += "\n";
        info += WaitCounter.GetInfo();
        info = getMarkupsInfo(CurrentMarkups, info);
        info += "\n\nИтого: "
                                        + TaxCounterV1.FORMAT_COST.format(getCost());
        return info;
    }

    /**
     * Returns info unchanged for a null or empty array; otherwise each markup adds " name;" after
     * a heading.
     */
    protected String getMarkupsInfo(Markup[] markups, String info) {
        if (markups != null && markups.length > 0) {
            info += "\n\nНаценки на заказе:\n";
            for (Markup markup : markups)
                info += " " + markup.getName() + ";";
        }
        return info;
    }

    @Override
    public String getShortInfo() {
        String info = Tariff.getShortInfo();

        if (!info.endsWith("\n"))
            info += "\n";
        info += WaitCounter.GetInfo();
        info = getMarkupsInfo(CurrentMarkups, info);
        info += "\n\nИтого: "
                                                + TaxCounterV1.FORMAT_COST.format(getCost());
        return info;
    }

    @Override
    public void setCurrArea(long areaID) {
        InternalLog.log("TAXIMETR: Текущая местность " + areaID);
        LastAreaID = areaID;
        if (IsStarted)
            Tariff.GetRootCondition().CheckCondition(LastAreaID, null, LastSpeed, false);
    }

    @Override
    public Long getCurrentAreaID() {
        // An area id of 0 means no area and is returned as null.
        return LastAreaID == 0 ? null : DataUtils.getLong(LastAreaID);
    }

    /**
     * Derives speed in km/h with integer division, e.g. 10 km in 20 min gives 10*60/20 = 30; with
     * timeMin 0 the last speed is kept. The start/stop pair leaves the meter stopped afterwards,
     * even if it was running before.
     */
    public void recalculate(int timeMin, int distanceKm) {
        InternalLog.log("TAXIMETR: перерасчет по времени " + timeMin
                + " мин. и расстоянию " + distanceKm);
        start();
        int speed = LastSpeed;
        if (timeMin != 0)
            speed = (distanceKm * 60) / timeMin;
        Tariff.GetRootCondition().Recalculate(timeMin, distanceKm, LastAreaID, null, speed);
        stop();
    }

    @Override
    public void start() {
        InternalLog.log("TAXIMETR: Старт выполнения");
        IsStarted = true;
    }

    @Override
    public void stop() {
        InternalLog.log("TAXIMETR: Стоп выполнения");
        // The active condition is cleared before the started flag is dropped.
        Tariff.GetRootCondition().Activate(null);
        IsStarted = false;
    }

    /**
     * Clears speed, distance and condition state only; the started flag, area, waiting counter and
     * markups are kept.
     */
    public void reset() {
        InternalLog.log("TAXIMETR: Reset");
        LastSpeed = 0;
        DistanceKm = 0;
        Tariff.GetRootCondition().Reset();
    }

    @Override
    public double getBaseCost() {
        return getCost();
    }

    // Получение стоимости проезда по тарифу
    @Override
    public double getCost() {
        // Re-checking first makes the active condition match the current area and speed before its
        // cost is read.
        if (IsStarted)
            Tariff.GetRootCondition().CheckCondition(LastAreaID, null, LastSpeed, false);
        // Рассчитываем значение таксометра
        double Value = WaitCounter.GetValue();
        Value += Tariff.GetRootCondition().GetCost(0, 0);

        Markup[] serviceMarkups = Tariff.GetServiceMarkups();

        // Рассчитываем наценки
        int smLen = 0;
        if (serviceMarkups != null)
            smLen = serviceMarkups.length;
        int i;

        // На сумму фиксировано
        for (i = 0; i < smLen; i++) {
            Markup markup = serviceMarkups[i];
            if (markup.Type == Markup.Types.Sum)
                Value += markup.Value;
        }

        // На процент
        for (i = 0; i < smLen; i++) {
            Markup markup = serviceMarkups[i];
            if (markup.Type == Markup.Types.Percent)
                Value += (markup.Value / 100.00) * Value;
        }
        // Текущие наценки на заказе
        if (CurrentMarkups != null) {
            int markupsLen = CurrentMarkups.length;
            // На сумму фиксировано
            for (i = 0; i < markupsLen; i++) {
                Markup markup = CurrentMarkups[i];
                if (markup.Type == Markup.Types.Sum)
                    Value += markup.Value;
            }
            // На процент
            for (i = 0; i < markupsLen; i++) {
                Markup markup = CurrentMarkups[i];
                if (markup.Type == Markup.Types.Percent)
                    Value += (markup.Value / 100.00) * Value;
            }
        }   
        // A total below the tariff minimum is replaced by the minimum, and the chosen value is
        // then rounded by the tariff's method and precision.
        if (Value < Tariff.GetMinSum())
            return TaxRounder.GetRoundValue(Tariff.GetMinSum(), Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
        else
            return TaxRounder.GetRoundValue(Value, Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
    }

    @Override
    public boolean write(DataWriterLevel cache) throws IOException {
        InternalLog.log("TAXIMETR: Сохранение в кеш");
        Tariff.writeToCache(cache);
        TaxTariffV1.writeMarkups(CurrentMarkups, cache);
        WaitCounter.writeToCache(cache);
        cache.putDouble(DistanceKm);
        cache.putBool(IsStarted);
        cache.putLong(LastAreaID);
        cache.putInt(LastSpeed);
        return true;
    }

    @Override
    public boolean read(DataReaderLevel cache) throws IOException {
        InternalLog.log("TAXIMETR: Загрузка из кеша");
        // A cached meter is always restored with a TaxTariffV1. The wait counter is recreated
        // after the tariff so it takes the restored wait parameters, and the area list is rebuilt
        // from the tariff rather than stored.
        Tariff = new TaxTariffV1();
        Tariff.readFromCache(cache);
        CurrentMarkups = TaxTariffV1.readMarkups(cache);
        createWaitCounter();
        WaitCounter.readFromCache(cache);
        DistanceKm = cache.readDouble();
        IsStarted = cache.readBool();
        LastAreaID = cache.readLong();
        LastSpeed = cache.readInt();
        fillAreaList();
        return true;
    }

    private void fillAreaList() {
        // The root condition fills a raw Vector; every element must be a NamedItem or the cast
        // below throws ClassCastException.
        Vector areas = new Vector();
        Tariff.GetRootCondition().collectAreaList(areas);
        AreaList = new NamedItem[areas.size()];
        for (int i = 0, ilen = areas.size(); i < ilen; i++)
            AreaList[i] = (NamedItem) areas.elementAt(i);
    }

    @Override
    public void goingStart() {
        
    }

    @Override
    public void goingStop() {
        
    }

    private void createWaitCounter() {
        // Builds a fresh counter from the tariff's wait settings, discarding any state the
        // previous counter held.
        WaitCounter = new WaitingCounter(Tariff.GetWaitMin(),
                Tariff.GetWaitMax(), Tariff.GetWaitInterval(),
                Tariff.GetWaitCost(), Tariff.GetWaitMethod());
    }
    
}
