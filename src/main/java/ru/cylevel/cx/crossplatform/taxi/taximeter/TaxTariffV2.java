/*
 * Holds a taxi tariff's settings (minimum sum, waiting parameters, rounding and precision codes,
 * zone-cost mode, service markups, a root condition and a zone cost table) and moves them to and
 * from the binary level format in two layouts. read/write handle the main stream and
 * readFromCache/writeToCache the cache stream. Each one first handles the base named-item data,
 * then the scalar block through readCommonProperties/writeCommonProperties, then the markups and
 * two nested levels. Besides filling the condition through its cache methods, the cache layout
 * puts the markups before the condition level instead of after it. The constructor flag decides
 * whether the OnlyFirstAndLast boolean is part of the scalar block, so reader and writer must be
 * built with the same flag.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.utils.CxArrays;

public class TaxTariffV2 extends NamedItem implements ITaxTariff {

    /**
     * Fixed at construction. When true, the scalar block carries one extra boolean for
     * OnlyFirstAndLast. When false, that field is neither written nor read and keeps its current
     * value.
     */
    private final boolean _readParamOnlyFistAndLast;

    @Override
    public boolean getReadParamOnlyFistAndLast() {
        return _readParamOnlyFistAndLast;
    }

    public TaxTariffV2(boolean readParamOnlyFistAndLast_) {
        _readParamOnlyFistAndLast = readParamOnlyFistAndLast_;
    }

/** минимальная сумма (стоимость минимального заказа)*/
    public double MinSum;

    public int WaitMin;
    public int WaitMax;
    public int WaitInterval;
    public double WaitCost;
    /** только первая и последняя точки маршрута*/
    public boolean OnlyFirstAndLast;
    /**
     * Calls NamedItem.read directly, bypassing the read override in this class, so a subclass such
     * as TaxTariffV3 can read the base data and then supply its own body without running this
     * class's body first.
     */
    protected boolean superRead(DataReaderLevel level_) throws IOException
    {
        return super.read(level_);
    }

    @Override
    public boolean read(DataReaderLevel level_) throws IOException
    {
        // When the base item fails to read, false is returned and no tariff field is touched.
        if(super.read(level_)) {
            readCommonProperties(level_);
            // Order mirrors write: scalar block, condition level, markups, zone cost level. A null
            // nested level leaves RootCondition unchanged rather than clearing it.
            DataReaderLevel conditionLevel = level_.getReader().get();
            if (conditionLevel != null) {
                RootCondition = new TaxConditionV2(conditionLevel);
                conditionLevel.release();
            }
            ServiceMarkups = readMarkups(level_);
            DataReaderLevel zoneCostLevel = level_.getReader().get();
            if (zoneCostLevel != null) {
                ZonesCostInfo = new ZoneCostTable(zoneCostLevel);
                zoneCostLevel.release();
            }
            return true;
        }else{
            return false;
        }
    }

    
    @Override
    public boolean write(DataWriterLevel level_) throws IOException
    {
        if (super.write(level_)) {
            writeCommonProperties(level_);
            // Both nested levels are acquired and released whether or not their object is set;
            // only the content write is skipped when the object is null.
            DataWriterLevel conditionLevel = level_.getWriter().get();
            if (RootCondition != null) {
                RootCondition.write(conditionLevel);
            }
            conditionLevel.release();

            // Markups sit between the condition and zone cost levels in this layout, matching
            // read.
            writeMarkups(ServiceMarkups, level_);
            DataWriterLevel zoneCostLevel = level_.getWriter().get();
            if (ZonesCostInfo != null) {
                ZonesCostInfo.write(zoneCostLevel);
            }
            zoneCostLevel.release();
            return true;
        } else {
            return false;
        }
    }

    /** метод округления*/
    public int RoundMethod;
    public int PrecisionType;
    public ITaxCondition RootCondition;
    /** метод расчета стоимости ожидания */
    public int WaitMethod;
    public Markup[] ServiceMarkups = new Markup[0];
    public ZoneCostTable ZonesCostInfo;
    public int UseZoneCost;

    /**
     * Writes the zero flag for a null or empty array, otherwise the count followed by each markup
     * in index order; elements must be non-null because each is written directly.
     */
    protected static void writeMarkups(Markup[] obj, DataWriterLevel level_) throws IOException {
        if (obj == null || obj.length == 0) {
            level_.putFlagZero();
        } else {
            level_.putInt(obj.length);
            for (int i = 0; i < obj.length; i++) {
                obj[i].write(level_);
            }
        }
    }

    protected static Markup[] readMarkups(DataReaderLevel level_) throws IOException {
        Markup[] obj;
        // A null from readNInt yields an empty array rather than null, so ServiceMarkups is never
        // null after a read. A count of 3 builds three fresh Markup objects, each reading itself
        // from the same level in turn.
        Integer i = level_.readNInt();
        if (i != null) {
            obj = new Markup[i.intValue()];
            for (int j = 0; j < obj.length; j++) {
                Markup v = new Markup();
                v.read(level_);
                obj[j] = v;
            }
        } else {
            obj = new Markup[0];
        }
        return obj;
    }

    /**
     * Field order here defines the scalar block and must match readCommonProperties exactly:
     * MinSum, WaitMin, WaitMax, WaitInterval, WaitCost, WaitMethod, RoundMethod, PrecisionType,
     * UseZoneCost, then the optional boolean.
     */
    protected void writeCommonProperties(DataWriterLevel level_) throws IOException {
        level_.putDouble(MinSum);
        level_.putInt(WaitMin);
        level_.putInt(WaitMax);
        level_.putInt(WaitInterval);
        level_.putDouble(WaitCost);
        level_.putInt(WaitMethod);
        level_.putInt(RoundMethod);
        level_.putInt(PrecisionType);
        level_.putInt(UseZoneCost);
        // Written only when the constructor flag is set. A reader built with the other flag value
        // would misplace every later field by one boolean.
        if (_readParamOnlyFistAndLast) {
            level_.putBool(OnlyFirstAndLast);
        }
    }

    protected void readCommonProperties(DataReaderLevel level_) throws IOException {
        MinSum = level_.readDouble();
        WaitMin = level_.readInt();
        WaitMax = level_.readInt();
        WaitInterval = level_.readInt();
        WaitCost = level_.readDouble();
        WaitMethod = level_.readInt();
        RoundMethod = level_.readInt();
        PrecisionType = level_.readInt();
        UseZoneCost = level_.readInt();
        // Must mirror the writer's flag. For example, if data is written with the flag true and
        // read with it false, the boolean is left unread, so readMarkups starts at the wrong
        // position.
        if (_readParamOnlyFistAndLast) {
            OnlyFirstAndLast = level_.readBool();
        }
    }

    @Override
    public void readFromCache(DataReaderLevel level_) throws IOException {
        // Unlike read, nothing is returned, so a failed base read leaves every tariff field as it
        // was without telling the caller.
        if (super.read(level_)) {
            readCommonProperties(level_);
            // In the cache layout, markups come before the condition level, the reverse of read;
            // writeToCache keeps the same order.
            ServiceMarkups = readMarkups(level_);

            DataReaderLevel conditionLevel = level_.getReader().get();
            if (conditionLevel != null) {
                // The condition is created empty and filled through its own readFromCache instead
                // of the parsing constructor that read uses.
                RootCondition = new TaxConditionV2();
                RootCondition.readFromCache(conditionLevel);
                conditionLevel.release();
            }

            DataReaderLevel zoneCostLevel = level_.getReader().get();
            if (zoneCostLevel != null) {
                // The zone table is parsed the same way as in read, since writeToCache stores it
                // with the plain write.
                ZonesCostInfo = new ZoneCostTable(zoneCostLevel);
                zoneCostLevel.release();
            }
        }
    }

    @Override
    public void writeToCache(DataWriterLevel level_) throws IOException {
        if (super.write(level_)) {
            writeCommonProperties(level_);
            // Order must match readFromCache: scalar block, markups, condition level, zone cost
            // level.
            writeMarkups(ServiceMarkups, level_);

            DataWriterLevel conditionLevel = level_.getWriter().get();
            if (RootCondition != null) {
                RootCondition.writeToCache(conditionLevel);
            }
            conditionLevel.release();

            DataWriterLevel zoneCostLevel = level_.getWriter().get();
            if (ZonesCostInfo != null) {
                ZonesCostInfo.write(zoneCostLevel);
            }
            zoneCostLevel.release();
        }
    }

    @Override
    public String GetInfo()
    {
       // Text is the name, a minimum-cost suffix only when MinSum is positive, a newline, then the
       // root condition's info at nesting depth 0; RootCondition must be set before calling.
       return
            Name+
        ((MinSum>0) ?  " мин. стоимость: " + TaxCounterV2.formatCost(MinSum) : "") + "\n"+
        RootCondition.GetInfo(0);            
    }

    @Override
    public String getShortInfo()
    {
        // Same shape as GetInfo, but the text is built in a StringBuffer and the condition's short
        // form is used.
        StringBuffer b=new StringBuffer();
        b.append(Name);
        if (MinSum>0) {
            b.append(" мин. стоимость: ").append(TaxCounterV2.formatCost(MinSum));
        }
        b.append("\n");
        b.append(RootCondition.getShortInfo(0));
        return b.toString();
    }

    @Override
    protected void appendPropertiesText(StringBuffer buf_)
    {
        super.appendPropertiesText(buf_);
        // Appends these tariff fields after the base class text, with the markups rendered through
        // CxArrays.toString.
        buf_

            .append(", _readParamOnlyFistAndLast=")
            .append(_readParamOnlyFistAndLast)
            .append(", OnlyFirstAndLast=")
            .append(OnlyFirstAndLast)

            .append(", MinSum=")
            .append(MinSum)
            .append(", WaitMin=")
            .append(WaitMin)
            .append(", WaitMax=")
            .append(WaitMax)
            .append(", WaitInterval=")
            .append(WaitInterval)
            .append(", WaitCost=")
            .append(WaitCost)
            .append(", WaitMethod=")
            .append(WaitMethod)
            .append(", RootCondition=")
            .append(RootCondition)
            .append(", RoundMethod=")
            .append(RoundMethod)
            .append(", PrecisionType=")
            .append(PrecisionType)
            .append(", ServiceMarkups=")
            .append(CxArrays.toString(ServiceMarkups))
            ;
    }

    @Override
    protected String getClassShortName()
    {
        // Returns the label TaxCounter, which TaxTariffV3 also reports because it does not
        // override this method.
        return "TaxCounter";
    }

    @Override
    public double GetMinSum() {
        return MinSum;
    }

    @Override
    public String GetName() {
        return Name;
    }

    @Override
    public void SetMinSum(double value) {
        MinSum = value;
    }

    @Override
    public int GetWaitMin() {
        return WaitMin;
    }

    @Override
    public void SetWaitMin(int value)
    {
        WaitMin = value;
    }

    @Override
    public int GetWaitMax() {
        return WaitMax;
    }

    @Override
    public void SetWaitMax(int value) {
        WaitMax = value;
    }

    @Override
    public int GetWaitInterval() {
        return WaitInterval;
    }

    @Override
    public void SetWaitInterval(int value) {
        WaitInterval = value;
    }

    @Override
    public double GetWaitCost() {
        return WaitCost;
    }

    @Override
    public void SetWaitCost(double value) {
        WaitCost = value;
    }

    @Override
    public int GetWaitMethod() {
        return WaitMethod;
    }

    @Override
    public void SetWaitMethod(int value) {
        WaitMethod = value;
    }

    @Override
    public ITaxCondition GetRootCondition() {
        return RootCondition;
    }

    @Override
    public void SetRootCondition(ITaxCondition value) {
        RootCondition = value;
    }

    @Override
    public int GetRoundMethod() {
        return RoundMethod;
    }

    @Override
    public void SetRoundMethod(int value) {
        RoundMethod = value;
    }

    @Override
    public int GetPrecisionType() {
        return PrecisionType;
    }

    @Override
    public void setPrecisionType(int value) {
        PrecisionType = value;
    }

    @Override
    public Markup[] GetServiceMarkups() {
        // Returns the field's array itself, so changes to its elements affect this tariff.
        return ServiceMarkups;
    }

    @Override
    public void SetServiceMarkups(Markup[] value) {
        // Stores the reference as given; a null here is written by writeMarkups the same way as an
        // empty array.
        ServiceMarkups = value;
    }

    @Override
    public int GetUseZoneCost() {
        return UseZoneCost;
    }

    @Override
    public void SetUseZoneCost(int value) {
        UseZoneCost = value;
    }

    @Override
    public boolean GetOnlyFirstAndLast() {
        return OnlyFirstAndLast;
    }

    @Override
    public void SetOnlyFirstAndLast(boolean value) {
        OnlyFirstAndLast = value;
    }

    @Override
    public ZoneCostTable GetZonesCostInfo() {
        return ZonesCostInfo;
    }

    @Override
    public void SetZonesCostInfo(ZoneCostTable value) {
        ZonesCostInfo = value;
    }

    /**
     * Always creates a TaxTariffV2 with the OnlyFirstAndLast flag on, whatever this instance's
     * class or flag.
     */
    public ITaxTariff GetEmptyInstanse() {
        return new TaxTariffV2(true);
    }

    public static class CalculationMethods {
        private static final int Unknown = 0;
        private static final int XOrNull = 1;
        private static final int XOrMax = 2;
        private static final int XMinusMinOrNull = 3;
        private static final int XMinusMinOrMax = 4;
        private static final int MinOrNull = 6;
        private static final int MinOrMax = 7;
    }

    /**
     * Integer codes 0 to 3. None of the methods here check UseZoneCost against them, so any int is
     * stored and serialized as is.
     */
    public static class UseZoneCostType {
        public static final int Unknown = 0;
        public static final int None = 1;
        public static final int Zone = 2;
        public static final int ZoneAndCounters = 3;
    }
    
}
