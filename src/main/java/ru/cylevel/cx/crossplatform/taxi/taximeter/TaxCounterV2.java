/*
 * Implements ITaxCounter on top of TaxCounterV1's pricing scheme and adds trip-distance and
 * trip-time windows. updateSum charges only when the condition chosen by CondDistance and CondTime
 * holds, combining "Value above Min" with "distance in DistMin..DistMax" and "time in
 * TimeMin..TimeMax". When a window first opens, Value is captured, and under Or that captured
 * value can lower the point from which intervals are counted. Stepping, rounding, caching and
 * formatting follow TaxCounterV1. Min and Max are doubles here, and the window settings and
 * captured values are added to the stream.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.CxFormat;

public class TaxCounterV2 extends NamedItem implements ITaxCounter {

	public boolean IsTime;
	public double Min;
	public double Max;
	public int Interval;
	public int RoundType;
	public double Cost;

	//Доп параметры добавленые для работы по времени и расстоянию
	public int CondDistance;
	public double DistMin;
	public double DistMax;
	public int CondTime;
	public double TimeMin;
	public double TimeMax;


	protected double Value;
	/**
	 * -1 means not yet captured. updateSum sets these once when a window opens, and the cache
	 * methods persist them.
	 */
	protected double ValueOnDistance = -1;
	protected double ValueOnTime = -1;

	protected double PrevValue;
	protected double Sum;

	/**
	 * Codes for CondDistance and CondTime. Only And and Or change updateSum; Unknown, None and any
	 * other value ignore that window.
	 */
	public static class TaxCountersCondition {

		/** Неопределенно */
		public static final int Unknown = 0;

		/** По месту */
		public static final int None = 1;

		/** Совместно */
		public static final int And = 2;

		/** Раздельно */
		public static final int Or = 3;


	}


	////////////////////////////
	public TaxCounterV2(DataReaderLevel level) throws IOException {

		read(level);
	}
	////////////////////////////
	public TaxCounterV2() {
	}
	////////////////////////////
	@Override
	public boolean read(DataReaderLevel level) throws IOException {


		// The six window settings follow the V1-style fields. write and the cache methods must
		// keep this same order.
		if (super.read(level)) {
			IsTime = level.readBool();

			Min = level.readDouble();
			Max = level.readDouble();
			Interval = level.readInt();
			RoundType = level.readInt();
			Cost = level.readDouble();

			CondDistance = level.readInt();
			DistMin = level.readDouble();
			DistMax = level.readDouble();
			CondTime = level.readInt();
			TimeMin = level.readDouble();
			TimeMax = level.readDouble();

			return true;
		} else {
			return false;
		}
	}
	////////////////////////////
	@Override
	public boolean write(DataWriterLevel level) throws IOException {
		super.write(level);
		level.putBool(IsTime);

		level.putDouble(Min);
		level.putDouble(Max);
		level.putInt(Interval);
		level.putInt(RoundType);
		level.putDouble(Cost);
		level.putInt(CondDistance);
		level.putDouble(DistMin);
		level.putDouble(DistMax);
		level.putInt(CondTime);
		level.putDouble(TimeMin);
		level.putDouble(TimeMax);

		return true;
	}
	////////////////////////////
	@Override
	public void writeToCache(DataWriterLevel level) throws IOException {

		write(level);

		// The runtime values follow the settings, and the two captured values come last.
		// readFromCache reads them in the same order.
		level.putDouble(Value);
		level.putDouble(PrevValue);
		level.putDouble(Sum);
		level.putDouble(ValueOnDistance);
		level.putDouble(ValueOnTime);


	}
	////////////////////////////
	@Override
	public void readFromCache(DataReaderLevel level) throws IOException {
		read(level);
		Value = level.readDouble();
		PrevValue = level.readDouble();
		Sum = level.readDouble();
		ValueOnDistance = level.readDouble();
		ValueOnTime = level.readDouble();
	}
	////////////////////////////
	@Override
	public String GetInfo() {
		if (IsTime) {
			return new StringBuffer().append("Счетчик \"").append(Name).append("\" ").append(getTimeFromMinutes(Value)).append(" сумма ").append(getSumAsStr()).toString();
		} else {
			return new StringBuffer().append("Счетчик \"").append(Name).append("\" ").append(getDistance()).append(" км. сумма ").append(getSumAsStr()).toString();
		}
	}
	////////////////////////////
	protected String getDistance() {
		return formatDistance(Value);
	}

	////////////////////////////
	public static String formatDistance(double value) {
		
		return CxFormat.format(value, 0, 0, 2);
	}

	////////////////////////////
	@Override
	public String getShortInfo() {
		if (IsTime) {
			return new StringBuffer().append(Name).append(" ").append(getTimeFromMinutes(Value)).append(" сумма ").append(getSumAsStr()).toString();
		} else {
			return new StringBuffer().append(Name).append(" ").append(getDistance()).append(" км. сумма ").append(getSumAsStr()).toString();
		}
	}

	////////////////////////////
	protected String getSumAsStr() {

		return formatCost(Sum);
	}
	////////////////////////////
	public static String formatCost(double value) {
		return CxFormat.format(value, 0, 2);
	}
	////////////////////////////
	public static String getTimeFromMinutes(double value) {
		// Same conversion as TaxCounterV1: 2.5 minutes gives "02:30", and partial seconds are
		// truncated.
		final int minutes = (int) value;
		final int seconds = (int)((value - minutes) * 60.0D);
		return new StringBuffer().append(formatTimeSection(minutes)).append(":").append(formatTimeSection(seconds)).toString();

	}


	////////////////////////////
	protected static String formatTimeSection(int seconds) {
	
		return CxFormat.format(seconds, 2);
	}
	////////////////////////////
	@Override
	public void FixCounter() {

		PrevValue = Value;
	}

	////////////////////////////
	@Override
	public void SetCurrentStepValue(double stepValue, double distRun, int timeRun) {
		// Replaces the current step on top of the fixed base, then reprices using the trip
		// distance and time passed in.
		Value = PrevValue + stepValue;
		updateSum(distRun, timeRun);
	}

	////////////////////////////
	@Override
	public double getSum() {
		return Sum;
	}


	/////////////////////
	protected double getActualValue() {
		return (Max > 0) ? Math.min(Value, Max) : Value;
	}

	@Override
	public void updateSum(double distRun, int timeRun) {
		// Value must be strictly above Min and the distance strictly above DistMin, but the time
		// only needs to reach TimeMin. A maximum of 0 leaves the window open at the top.
		boolean periodCond = false;
		if (Min < Value) {
			periodCond = true;
		}
		boolean distCond = false;
		if ((DistMin < distRun) && ((distRun <= DistMax) || (DistMax == 0))) {
			distCond = true;
		}
		boolean timeCond = false;
		if ((TimeMin <= timeRun) && ((timeRun <= TimeMax) || (TimeMax == 0))) {
			timeCond = true;
		}



		// Captured only once. The captured value stays even after the condition stops holding, and
		// only Reset clears it.
		if ((distCond) && (ValueOnDistance < 0)) {
			ValueOnDistance = Value;
		}
		if ((timeCond) && (ValueOnTime < 0)) {
			ValueOnTime = Value;
		}
		// With no And or Or for distance, only periodCond decides, and Min remains the starting
		// point.
		boolean GoodCond = periodCond;

		double MinByCond = Min;

		switch (CondDistance) {
		case TaxCountersCondition.And:
			GoodCond = periodCond && distCond;
			break;
		case TaxCountersCondition.Or:                                 
			GoodCond = periodCond || distCond;			
			// For example, take Min 5, Interval 1, Cost 10 and Or with DistMin 3. If Value is 2
			// when the distance passes 3, then 2 is captured. At Value 4, periodCond is false but
			// distCond is true, so 4 − 2 = 2 intervals are charged and Sum is 20.
			if ((ValueOnDistance >= 0) && (ValueOnDistance < MinByCond) ) {
				MinByCond = ValueOnDistance;
			}
			break;
		}

		// The time rule combines with the distance result: And for distance with Or for time gives
		// (period and distance) or time. Or also lets the time capture lower MinByCond further.
		switch (CondTime) {
		case TaxCountersCondition.And:
			GoodCond = GoodCond && timeCond;
			break;
		case TaxCountersCondition.Or:
			GoodCond = GoodCond || timeCond;
			if ((ValueOnTime >= 0) && (ValueOnTime < MinByCond) ) { 
				MinByCond = ValueOnTime;
			}
			break;
		}

		if (GoodCond) {
			// The charged quantity is the capped Value minus MinByCond, then rounded by the same
			// rules as TaxCounterV1.
			double cvalue = getActualValue() - MinByCond;

			double count = ((Interval > 1) ? (cvalue / (double) Interval) : cvalue);
			int testerMath = (int) count;

			switch (RoundType) {
			case TaxCounterV1.RoubdType_MATH:
				if (Interval > 1) {
					if ((count - testerMath) >= 0.5d) {
						count = ++testerMath;
					} else {
						count = testerMath;
					}
				}
				break;
			case TaxCounterV1.RoubdType_UP:
				if ((count - testerMath) > 0)
					count = ++testerMath;
				break;
			case TaxCounterV1.RoubdType_DOWN:
				count = testerMath;
				break;
			}

			Sum = Cost * count;
		} else {
			Sum = 0;
		}

	}

	////////////////////////////
	@Override
	public void Reset() {
		// Also clears the captured values, so the next trip captures them again.
		Value = 0;
		PrevValue = 0;
		Sum = 0;
		ValueOnDistance = -1;
		ValueOnTime = -1;
	}
	////////////////////////////
	/////////////////////
	@Override
	protected void appendPropertiesText(StringBuffer buf) {
		super.appendPropertiesText(buf);
		// Lists only the fields shared with TaxCounterV1; the window settings and captured values
		// do not appear in the text.
		buf.append(", IsTime=")
		.append(IsTime)
		
		.append(", Min=")
		.append(Min)
		
		.append(", Max=")
		.append(Max)
		
		.append(", Interval=")
		.append(Interval)
		
		.append(", RoundType=")
		.append(RoundType)
		
		.append(", Cost=")
		.append(Cost)
		
		.append(", Value=")
		.append(Value)
		
		.append(", PrevValue=")
		.append(PrevValue)
		
		.append(", Sum=")
		.append(Sum);
		
		
	}

	////////////////////////////	
	@Override
	public void SetMultiplier( double DistanceMultiplier,
			boolean AllDistance, double TimeMultiplier, boolean AllTime) {
		// Пока не используется
		
	}
	////////////////////////////
	@Override
	public boolean GetIsTime() {
		return IsTime;
	}
	////////////////////////////
	@Override
	public double GetMin() {
		// The getters return the raw settings: GetMin and GetMax give Min and Max without the
		// capping or the captured-value lowering that updateSum applies.
		return Min;
	}
	////////////////////////////
	@Override
	public double GetMax() {
		return Max;
	}
	////////////////////////////
	@Override
	public int GetInterval() {
		return Interval;
	}
	////////////////////////////
	@Override
	public int GetRoundType() {
		return RoundType;
	}
	////////////////////////////
	@Override
	public double GetCost() {
		return Cost;
	}
	
////////////////////////////
	@Override
	public int GetCondDistance() {
		return CondDistance;
	}
	////////////////////////////
	@Override
	public double GetDistMin() {
		return DistMin;
	}
	////////////////////////////
	@Override
	public double GetDistMax() {
		return DistMax;
	}
	////////////////////////////
	@Override
	public int GetCondTime() {
		return CondTime;
	}
	////////////////////////////
	@Override
	public double GetTimeMin() {
		return TimeMin;
	}
	////////////////////////////
	@Override
	public double GetTimeMax() {
		return TimeMax;
	}
	
	
	
	////////////////////////////	
	@Override
	protected String getClassShortName() {
		return "TaxCounter";
	}
	
	
	

}
