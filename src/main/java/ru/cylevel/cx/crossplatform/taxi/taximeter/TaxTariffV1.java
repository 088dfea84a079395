/*
 * Holds one taxi tariff (minimum sum, waiting parameters, rounding settings, a root condition tree
 * and service markups) and serializes it in two layouts. read and write store the scalars, then
 * the condition in a nested level built through the TaxConditionV1 level constructor, then the
 * markups. readFromCache and writeToCache store the scalars, then the markups, then the condition
 * through its own cache methods. Each reader must follow its writer's order exactly. The zone-cost
 * and first-and-last accessors are fixed: getters return 0, false or null and setters do nothing.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.utils.CxArrays;

public class TaxTariffV1 extends NamedItem implements ITaxTariff
{
    /**
     * Private codes that cannot be used outside this file.
     */
    public static class CalculationMethods 
    {
        private static final int Unknown = 0;
        private static final int XOrNull = 1;
        private static final int XOrMax = 2;
        private static final int XMinusMinOrNull = 3;
        private static final int XMinusMinOrMax = 4;
        private static final int MinOrNull = 6;
        private static final int MinOrMax = 7;
    }
    
    /**
     * Shared instance returned by GetEmptyInstanse; its fields are public, so any change to it is
     * seen by every holder.
     */
    public static final TaxTariffV1 EMPTY_INSTANCE = new TaxTariffV1();

    /**
     * Starts empty rather than null; readMarkups also yields an empty array when no count is
     * stored.
     */
    public Markup[] ServiceMarkups = new Markup[0];
    
    public double MinSum; 
    public int WaitMin;
    public int WaitMax;
    public int WaitInterval;
    public double WaitCost;
    public int WaitMethod;
    public ITaxCondition RootCondition;
    public int RoundMethod;
    public int PrecisionType;


    public boolean read(DataReaderLevel level_) throws IOException
    {
        if (super.read(level_)) {
            // Same fields in the same order as readCommonProperties and writeCommonProperties.
            MinSum = level_.readDouble();
            WaitMin = level_.readInt();
            WaitMax = level_.readInt();
            WaitInterval = level_.readInt();
            WaitCost = level_.readDouble();
            WaitMethod = level_.readInt();
            RoundMethod = level_.readInt();
            PrecisionType = level_.readInt();
            // A null nested level leaves RootCondition as it was; a present one is released after
            // the condition is read from it.
            DataReaderLevel conditionLevel = level_.getReader().get();

            if (conditionLevel != null)//продолжаем считывать
            {
                RootCondition = new TaxConditionV1(conditionLevel);
                conditionLevel.release();
            }
            ServiceMarkups = readMarkups(level_);
            return true;
        } else
            return false;
    }

    public boolean write(DataWriterLevel level_) throws IOException
    {
        if (super.write(level_))
        {
            writeCommonProperties(level_);
            // The nested level is obtained and released whether or not RootCondition is set.
            DataWriterLevel conditionLevel = level_.getWriter().get();
            if (RootCondition != null)
                RootCondition.write(conditionLevel);
            conditionLevel.release();
            writeMarkups(ServiceMarkups, level_);
            return true;
        }
        else
            return false;
    }

    protected static void writeMarkups(Markup[] markups, DataWriterLevel level_) throws IOException {
        // Null and empty arrays are written alike, as a zero flag instead of a count.
        if ((markups == null) || (markups.length == 0))
            level_.putFlagZero();
        else
        {
            level_.putInt(markups.length);
            for (int i=0; i<markups.length; i++)
                markups[i].write(level_);
        }
    }

    protected static Markup[] readMarkups(DataReaderLevel level_) throws IOException {

        // A null count yields an empty array; otherwise that many Markup records are read in
        // order, each into a fresh instance.
        Integer length = level_.readNInt();

        Markup[] markups;

        if (length != null) {
            markups = new Markup[length];
            for (int i = 0; i < markups.length; i++)
            { Markup newItem = new Markup();
              newItem.read(level_);
              markups[i] = newItem;
            }
        }
        else//если количество значений не определено то просто пустой массив
            markups = new Markup[0];

        return markups;
    }

    protected void writeCommonProperties(DataWriterLevel level_) throws IOException
    {
        level_.putDouble(MinSum);
        level_.putInt(WaitMin);
        level_.putInt(WaitMax);
        level_.putInt(WaitInterval);
        level_.putDouble(WaitCost);
        level_.putInt(WaitMethod);
        level_.putInt(RoundMethod);
        level_.putInt(PrecisionType);
    }

    protected void readCommonProperties(DataReaderLevel level_) throws IOException
    {
        MinSum = level_.readDouble();
        WaitMin = level_.readInt();
        WaitMax = level_.readInt();
        WaitInterval = level_.readInt();
        WaitCost = level_.readDouble();
        WaitMethod = level_.readInt();
        RoundMethod = level_.readInt();
        PrecisionType = level_.readInt();
    }

    public void readFromCache(DataReaderLevel level_) throws IOException
    {
        // The named-item part uses super.read, mirroring the super.write in writeToCache, and
        // nothing more is read when it returns false.
        if (super.read(level_)) {

            readCommonProperties(level_);

            // Markups come before the condition here, the reverse of read, to match writeToCache.
            ServiceMarkups = readMarkups(level_);

            DataReaderLevel conditionLevel = level_.getReader().get();

            if (conditionLevel != null)//продолжаем считывать
            { RootCondition = new TaxConditionV1();
              RootCondition.readFromCache(conditionLevel);
              conditionLevel.release();
            }
        }
    }
    
    public void writeToCache(DataWriterLevel level_) throws IOException
    {
        if (super.write(level_))
        {
            writeCommonProperties(level_);

            writeMarkups(ServiceMarkups, level_);

            DataWriterLevel conditionLevel = level_.getWriter().get();
            if (RootCondition != null)
                RootCondition.writeToCache(conditionLevel);
            conditionLevel.release();
        }
    }


	public String GetInfo()
	{
		// RootCondition is dereferenced without a check, so it must be set; the minimum cost
		// appears only when MinSum is positive.
		return new StringBuffer().append(this.Name).append(
				((MinSum>0)?(" мин. стоимость: "+ TaxCounterV1.FORMAT_COST.format(MinSum)):"")).append("\n").append(RootCondition.GetInfo(0)).toString();
	}

    public String getShortInfo()
    {
        return new StringBuffer().append(this.Name).append(
                ((MinSum>0)?(" мин. стоимость: "+ TaxCounterV1.FORMAT_COST.format(MinSum)):"")).
                append("\n").append(RootCondition.getShortInfo(0)).toString();
    }

    protected void appendPropertiesText(StringBuffer buf_)
    {
        super.appendPropertiesText(buf_);
        buf_.append(", MinSum=").append(MinSum).append(", WaitMin=")
                .append(WaitMin).append(", WaitMax=").append(WaitMax)
                .append(", WaitInterval=").append(WaitInterval)
                .append(", WaitCost=").append(WaitCost).append(", WaitMethod=")
                .append(WaitMethod).append(", RootCondition=")
                .append(RootCondition).append(", RoundMethod=")
                .append(RoundMethod).append(", PrecisionType=")
                .append(PrecisionType)
                .append(", ServiceMarkups=")
                .append(CxArrays.toString(ServiceMarkups));
    }

    
    protected String getClassShortName()
    {
        return "TaxCounter";
    }


	public String GetName()
	{
		return Name;
	}

	public  double GetMinSum()
	{
		return MinSum;
	}

	public  void SetMinSum(double minSum)
	{
		MinSum=minSum;
	}

	public  int GetWaitMin()
	{
		return WaitMin;
	}

	public  void SetWaitMin(int waitMin)
	{
		WaitMin=waitMin;
	}

	public  int GetWaitMax()
	{
		return WaitMax;
	}

	public  void SetWaitMax(int waitMax)
	{
		WaitMax=waitMax;
	}

	public  int GetWaitInterval()
	{
		return WaitInterval;
	}

	public  void SetWaitInterval(int waitInterval)
	{
		WaitInterval=waitInterval;
	}

	public  double GetWaitCost()
	{
		return WaitCost;
	}

	public  void SetWaitCost(double waitCost)
	{
		WaitCost=waitCost;
	}

	public  int GetWaitMethod()
	{
		return WaitMethod;
	}

	public  void SetWaitMethod(int waitMethod)
	{
		WaitMethod=waitMethod;
	}

	public  ITaxCondition GetRootCondition()
	{
		return RootCondition;
	}

	public  void SetRootCondition(ITaxCondition rootCondition)
	{
		RootCondition=rootCondition;
	}

	public  int GetRoundMethod()
	{
		return RoundMethod;
	}

	public  void SetRoundMethod(int roundMethod)
	{
		RoundMethod=roundMethod;
	}

	public  int GetPrecisionType()
	{
		return PrecisionType;
	}

    public  void setPrecisionType(int precisionType)
	{
		PrecisionType=precisionType;
	}

	  public  Markup[] GetServiceMarkups()
	  {
	     return ServiceMarkups;
	  }

	  public  void SetServiceMarkups(Markup[] serviceMarkups)
	  {
	      ServiceMarkups = serviceMarkups;
	  }

	/**
	 * This tariff has no zone costs: the getter returns 0 and the setter ignores its argument.
	 */
	public int GetUseZoneCost() {
		return 0;
	}

	public void SetUseZoneCost(int useZoneCost) {
	}

    public boolean GetOnlyFirstAndLast(){
        return false;
    }
    
    public void SetOnlyFirstAndLast(boolean onlyFirstAndLast){
    }

	public ZoneCostTable GetZonesCostInfo() {
		return null;
	}

	public void SetZonesCostInfo(ZoneCostTable zonesCostInfo) {
	}

    /**
     * Returns the shared instance, not a new one.
     */
    public ITaxTariff GetEmptyInstanse(){
        return EMPTY_INSTANCE;
    }

    public boolean getReadParamOnlyFistAndLast()
    {
          return false;
    }

}
