/*
 * Counts one taximeter component (distance or time, chosen by IsTime) and turns its accumulated
 * value into a cost sum. SetCurrentStepValue advances Value from PrevValue and calls updateSum,
 * which checks the distance and time conditions, derives a billable count through GetCount and the
 * configured CalculationMethod, divides it by Interval, rounds it with RoundCounter and multiplies
 * it by Cost. FixCounter and SetMultiplier split the value into a part charged at the plain cost
 * and a part charged with a multiplier, and fixedByMultiplier freezes that split.
 * CalculationMethod is stored in the main record after the parent's fields, while the split values
 * are stored only in the cache record.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class TaxCounterV3 extends TaxCounterV2
{
	/**
	 * Part of the value that the multiplier applies to: the current step after FixCounter, or the
	 * whole Value when SetMultiplier is called with the all flag.
	 */
	private double ValueForMulti = 0;	
	/**
	 * Part of the value charged at the plain cost; FixCounter copies Value here while no
	 * multiplier is fixed.
	 */
	private double ValueWithoutMilti = 0;
	/**
	 * Current multiplier, where 1 means none; every branch that depends on it tests it with != 1.
	 */
	private double Multiplier = 1;
	/**
	 * When true, updateSum multiplies the whole Value; when false, only ValueForMulti is
	 * multiplied.
	 */
	private boolean MultiplyAll = false;	
	/**
	 * Set by SetMultiplier when the multiplier differs from 1 and cleared when it is 1 or on
	 * Reset. It is not part of the cache record and is derived from the multiplier on restore.
	 */
	private boolean fixedByMultiplier = false;
	
	/**
	 * Selects the GetCount branch; read and write persist it after the parent's fields.
	 */
	public int CalculationMethod=CalculationMethods.XMinusMinOrMax;
	
	/**
	 * Codes for CalculationMethod; there is no code 5, and any code without a case makes GetCount
	 * return the amount unchanged.
	 */
	public static class CalculationMethods 
	{
		public static final int Unknown = 0;
		public static final int XOrNull = 1;
		public static final int XOrMax = 2;
		public static final int XMinusMinOrNull = 3;
		public static final int XMinusMinOrMax = 4;
		public static final int MinOrNull = 6;
		public static final int MinOrMax = 7;
	}
	
	public TaxCounterV3() { }
	
	/**
	 * Fills the counter from a main record only, so the split values keep their field defaults
	 * until readFromCache runs.
	 */
	public TaxCounterV3(DataReaderLevel level_) throws IOException
	{
	    read(level_);
	}
	
	
    @Override
    public boolean read(DataReaderLevel level_) throws IOException
    {
        if (super.read(level_))
        {
            // Read after the parent's fields, matching write, so both methods must keep this
            // order.
            CalculationMethod = level_.readInt();
            return true;
        }
        else
            return false;
    }
	
    @Override
    public boolean write(DataWriterLevel level_) throws IOException
    {
        if (super.write(level_))
        {
            level_.putInt(CalculationMethod);
            return true;
        }
        else
            return false;
    }
    
  @Override
  public void writeToCache(DataWriterLevel level_) throws IOException
  { 
	  super.writeToCache(level_);
	  
	  // These four values follow the parent's cache data in this order, and readFromCache reads
	  // them back in the same order.
	  level_.putDouble(ValueForMulti);
	  level_.putDouble(ValueWithoutMilti);
	  level_.putDouble(Multiplier);
	  level_.putBool(MultiplyAll);
  } 
  
  @Override
  public void readFromCache(DataReaderLevel level_) throws IOException
  { 
	  super.readFromCache(level_);
	   
	  ValueForMulti  = level_.readDouble();
	  ValueWithoutMilti = level_.readDouble();
	  Multiplier = level_.readDouble();
	  MultiplyAll = level_.readBool();
	  // fixedByMultiplier is not stored, so it is rebuilt from the multiplier by the same rule
	  // that SetMultiplier uses.
	  fixedByMultiplier = Multiplier != 1;
  } 
  

  
	public String GetInfo()
	{
		// With a multiplier set, the text shows the unmultiplied part and the part under the
		// current condition instead of the total Value.
		if (IsTime)
		{
			if (Multiplier != 1)
			           
			return new StringBuffer().append("Счетчик \"").append(Name)
	                .append("\" ").append(TaxCounterV2.getTimeFromMinutes(ValueWithoutMilti)).append(" завершение в данном условии ")
	                .append(TaxCounterV2.getTimeFromMinutes(ValueForMulti)).
	                append(" сумма ").append(getSumAsStr()).toString();
	              		
			else
				return new StringBuffer().append("Счетчик \"").append(Name)
				.append("\" ").append(TaxCounterV2.getTimeFromMinutes(Value)).append(" сумма ").
				append(getSumAsStr()).toString();
		}
		else
		{
			if (Multiplier != 1)
				return new StringBuffer().append("Счетчик \"").append(Name)
                .append("\" ").append(TaxCounterV2.formatDistance(ValueWithoutMilti)).append(" км. завершение в данном условии ")
                .append(TaxCounterV2.formatDistance(ValueForMulti)).
                append(" км. сумма ").append(getSumAsStr()).toString();
			else
				return new StringBuffer().append("Счетчик \"").append(Name).
				append("\" ").append(TaxCounterV2.formatDistance(Value)).append(" км. сумма ").append(getSumAsStr()).toString();
		}  
	}

	public void FixCounter()
	{
		super.FixCounter();
		// Once a multiplier is fixed the split is kept, so later fixes do not move the multiplied
		// part back into the plain part.
		if (!fixedByMultiplier)
		{
			// Example: Value 12 at the fix gives ValueWithoutMilti 12 and ValueForMulti 0; a
			// following step of 3 then sets ValueForMulti to 3.
			ValueWithoutMilti = Value;
			ValueForMulti = 0;
		}
		
	}

	public void SetCurrentStepValue(double stepValue, double distRun, int timeRun)
	{
		// While a multiplier is fixed, Value and ValueForMulti stay as they are; only the sum is
		// recomputed for the new distance and time.
		if (!fixedByMultiplier)
		{
			Value = PrevValue + stepValue;
			ValueForMulti = stepValue;
		}
		updateSum(distRun, timeRun);
	}

	public void Reset()
	{
		// -1 in ValueOnDistance and ValueOnTime marks them as not yet captured, which updateSum
		// tests with < 0.
		Value = 0;
		PrevValue = 0;
		Sum = 0;
		ValueForMulti = 0;
		ValueWithoutMilti = 0;
		Multiplier = 1;
		MultiplyAll = false;
		fixedByMultiplier = false;
		ValueOnDistance = -1;
		ValueOnTime = -1;
	}
	
	public void SetMultiplier(double DistanceMultiplier, boolean AllDistance, double TimeMultiplier, boolean AllTime)
	{  
		// Only the pair for this counter's kind is taken; the other pair is ignored.
		if (IsTime)
		{
			Multiplier = TimeMultiplier;
			MultiplyAll = AllTime;
		}
		else
		{
			Multiplier = DistanceMultiplier;
			MultiplyAll = AllDistance;
		}
		InternalLog.log(new StringBuffer().
		append("TAXIMETR: SetMultiplier name = ").append(Name).
		append(" Multiplier = ").append(Multiplier).
		append(" MultiplyAll = ").append(MultiplyAll).toString()
		);
				
		fixedByMultiplier = false;
		// fixedByMultiplier is true exactly when Multiplier differs from 1, so setting 1 lifts the
		// freeze.
		if (Multiplier != 1)
		{
			fixedByMultiplier = true;
			
			// With the all flag the whole current Value moves into the multiplied part; without it
			// the split from the last FixCounter stays.
			if (MultiplyAll)
			{
				ValueForMulti = Value;
				ValueWithoutMilti = 0;
			}
			
		}
	}


    public void updateSum(double distRun, int timeRun)
    {
        // Distance has to exceed DistMin strictly while time may equal TimeMin; a zero maximum
        // means no upper bound.
        boolean isDistCond = (DistMin < distRun) && ((distRun <= DistMax) || (DistMax == 0));
        boolean isTimeCond = (TimeMin <= timeRun) && ((timeRun <= TimeMax) || (TimeMax == 0));
        boolean isAllCondition;
        double MinByCond = Min;

        // Only the first moment each condition holds is recorded, because later calls see a
        // non-negative value.
        if (isDistCond && ValueOnDistance < 0)//Сохраняем значения при наступлении соответствующих условий.
            ValueOnDistance = Value;
        if (isTimeCond && ValueOnTime < 0)
            ValueOnTime = Value;


        // The base test is whether Value yields a positive count against Min; And conditions then
        // narrow it and Or conditions widen it.
        isAllCondition = GetCount(Value, Min) > 0;


        switch (CondDistance) { //дальше корректируем переменную с учетом первого условия
            case TaxCountersCondition.And:
                isAllCondition = isAllCondition && isDistCond;
                break;
            case TaxCountersCondition.Or:
                isAllCondition = isAllCondition || isDistCond;
                // For Or, counting may start from the value at which the distance condition began
                // if that is below Min. Example: Min 5 and the condition met at Value 3 make
                // MinByCond 3.
                if (ValueOnDistance >= 0 && ValueOnDistance < MinByCond)
                    MinByCond = ValueOnDistance;  //Присваиваем к минимальной сумме
                break;

            default:
                break;
        }

        switch (CondTime) { //дальше корректируем переменную с учетом второго условия
            case TaxCountersCondition.And:
                isAllCondition = isAllCondition && isTimeCond;
                break;
            case TaxCountersCondition.Or:
                isAllCondition = isAllCondition || isTimeCond;
                if (ValueOnTime >= 0 && ValueOnTime < MinByCond)
                    MinByCond = ValueOnTime;
                break;

            default:
                break;
        }

        if (isAllCondition)
        {
            // The multiplied part is counted against 0, while the plain part and the total are
            // counted against MinByCond.
            double cvalueForMulti = GetCount(ValueForMulti, 0);
            double cvalueWOMulti = GetCount(ValueWithoutMilti, MinByCond);
            double cvalue = GetCount(Value, MinByCond);

            //проверяем, не выставлен ли интервал
            if (Interval > 1) //если да, делим на интервал
            {
                cvalueForMulti = cvalueForMulti / Interval;
                cvalueWOMulti = cvalueWOMulti / Interval;
                cvalue = cvalue / Interval;
            }

            // Truncated whole parts that RoundCounter compares each count with.
            int tester = (int) cvalue;
            int testerForM = (int) cvalueForMulti;
            int testerWOM = (int) cvalueWOMulti;

            cvalue = RoundCounter(cvalue, tester);
            cvalueForMulti = RoundCounter(cvalueForMulti, testerForM);
            cvalueWOMulti = RoundCounter(cvalueWOMulti, testerWOM);


            // Example with Cost 10: plain count 4 and multiplied count 2 at multiplier 1.5 give 40
            // + 30 = 70; with the all flag a total count of 6 gives 90.
            if (Multiplier != 1) {
                if (MultiplyAll) {
                    Sum = Cost * cvalue * Multiplier;
                } else {
                    Sum = Cost * cvalueWOMulti + Cost * cvalueForMulti * Multiplier;
                }
            } else {
                Sum = Cost * cvalue;
            }

        } else {
            // The sum drops to 0 whenever the combined condition fails, rather than keeping its
            // last value.
            Sum = 0;
        }
    }
				
	
	/**
	 * Rounds one count by RoundType: UP turns 2.3 into 3, DOWN turns it into 2, and MATH rounds
	 * half up only when Interval is above 1, otherwise leaving 2.3.
	 */
	private double RoundCounter(double count, int testerMath)
	{
		switch (RoundType)
		{
			case TaxCounterV1.RoubdType_UP:
				if (count-testerMath > 0)
					count = testerMath+1;
				break;

			case TaxCounterV1.RoubdType_DOWN: 
				count = testerMath;
				break;

			case TaxCounterV1.RoubdType_MATH:
				if (Interval > 1)
					if (count-testerMath >= 0.5)
						count = (testerMath+1);
					else
						count = testerMath;
				break;

			default:
				break;
		}
		return count;
	}
				
			

	
	@Override
	protected double getActualValue(){  	                                        
	    // A positive Max caps the value; Max 0 means no cap.
	    return (Max > 0) ? Math.min(Value, Max) : Value;	    
	}
	
	protected double getActualValueWOMulti(){  		
	    return (Max > 0) ? Math.min(ValueWithoutMilti, Max) : ValueWithoutMilti;	    
	}
	
	
		
	/**
	 * Maps a raw amount to a billable count by CalculationMethod. Example with minimum 2 and Max
	 * 10: XMinusMinOrMax gives 5 for 7 and 8 for 12, XOrNull gives 7 and 0, and MinOrMax gives 2
	 * for 1.
	 */
	public double GetCount(double amount, double minByCond) {
		
		switch (CalculationMethod)
		{			
			case CalculationMethods.XOrNull:
				amount= XOrNullMethod(amount, minByCond);
				break;
				
			case CalculationMethods.XOrMax: 
				amount= XOrMaxMethod(amount, minByCond);
				break;
				
			case CalculationMethods.XMinusMinOrNull:
				amount = XMinusMinOrNullMethod(amount, minByCond);
				break;
				
			case CalculationMethods.XMinusMinOrMax:
				amount = XMinusMinOrMaxMethod(amount, minByCond);
				break;
				
			case CalculationMethods.MinOrNull:
				amount = MinMinToMaxToZero(amount, minByCond);
				break;
				
			case CalculationMethods.MinOrMax:
				amount = MinMintoMaxMax(amount, minByCond);
				break;
			case CalculationMethods.Unknown:
			default:
				break;
	
		}
		return amount;
	}

	private boolean AmountInRange(double amount, double minByCond) {
		// Inclusive at both ends; Max 0 removes the upper end.
		return (amount >= minByCond) && ((amount <= Max) || (Max == 0));
	}	
	
	private double XMinusMinOrMaxMethod(double amount, double minByCond) {
		double result = 0;
		
		// Below the minimum the result stays 0; above Max it is capped at Max minus the minimum.
		if (AmountInRange(amount, minByCond))
			result = amount - minByCond;
		else
			if (amount > Max)
				if ((amount - minByCond) >= 0)
					result = Max - minByCond;
		return result;
	}
	
	
	/**
	 * Unlike MinMintoMaxMax, an amount above a nonzero Max gives 0 rather than Max.
	 */
	private double MinMinToMaxToZero(double amount, double minByCond) {
		double result;
		
		if (amount < minByCond)//ниже минимума возвращается минимум
			result = minByCond;
		else //только вот на положительных определить границу
			if (amount > Max && Max != 0)
				result = 0;
			else
				result = amount;
		return result;
	}
	
		

	private double MinMintoMaxMax(double amount, double minByCond) {
		double result;
		
		if (amount < minByCond)//ниже минимума возвращается минимум
			result = minByCond;
		else //только вот на положительных определить границу
			if (amount > Max && Max != 0)
				result = Max;
			else
				result = amount;
		return result;
	}
	
	private double XMinusMinOrNullMethod(double amount, double minByCond) {
		return AmountInRange(amount, minByCond) ? ( amount - minByCond) : 0;
	}
	
	private double XOrMaxMethod(double amount, double minByCond) {
		// Out of range gives Max when the amount is above Max and not below the minimum, and 0
		// otherwise; in range the amount passes through unchanged.
		if (!AmountInRange(amount, minByCond))
			if (amount > Max)
				if ((amount - minByCond) >= 0)
					amount = Max;
				else
					amount = 0;
			else
				amount = 0;
        return amount;
	}
	
	private double XOrNullMethod(double amount, double minByCond) {
		return !AmountInRange(amount, minByCond) ? 0 : amount;
	}
	
}
