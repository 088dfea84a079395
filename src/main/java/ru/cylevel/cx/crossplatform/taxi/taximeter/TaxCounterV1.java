/*
 * Prices a single measured quantity, which is minutes when IsTime is set and kilometres otherwise,
 * as the info strings format it. Sum is Cost times the number of charged intervals above Min, with
 * the value capped at Max. The counter advances in steps: FixCounter saves Value as PrevValue,
 * SetCurrentStepValue sets Value to that base plus the current step and recomputes Sum, and Reset
 * zeroes all three. read and write carry only the tariff settings, while writeToCache and
 * readFromCache add the running values after them.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.text.DecimalFormat;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class TaxCounterV1 extends NamedItem {

	public boolean IsTime;
	public int Min;
	public int Max;
	public int Interval;
	public int RoundType;
	public double Cost;
	/**
	 * Runtime state is not part of read or write. Only the cache methods persist it, in the order
	 * Value, PrevValue, Sum.
	 */
	private double Value;
	private double PrevValue;
	private double Sum;

	/**
	 * These are the RoundType codes used by UpdateSum. Any other value leaves the interval count
	 * unrounded.
	 */
	public static final int RoubdType_MATH = 1;
	public static final int RoubdType_UP = 2;
	public static final int RoubdType_DOWN = 3;


	/**
	 * "0.00" always shows two decimals, "00" pads to two digits, and "0.##" shows at most two
	 * decimals.
	 */
	public static final DecimalFormat FORMAT_COST = new DecimalFormat("0.00");
	public static final DecimalFormat FORMAT_TIME_SECTION = new DecimalFormat("00");
	public static final DecimalFormat FORMAT_DISTANCE = new DecimalFormat("0.##");


	public TaxCounterV1(DataReaderLevel level) throws IOException {

		read(level);
	}
////////////////////////////
	public TaxCounterV1() {
	}
////////////////////////////
	@Override
	public boolean read(DataReaderLevel level) throws IOException {


		// The counter settings are read only when the base item read succeeds. On false, they keep
		// their previous values.
		if (super.read(level)) {
			IsTime = level.readBool();
			Min = level.readInt();
			Max = level.readInt();
			Interval = level.readInt();
			RoundType = level.readInt();
			Cost = level.readDouble();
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
		level.putInt(Min);
		level.putInt(Max);
		level.putInt(Interval);
		level.putInt(RoundType);
		level.putDouble(Cost);
		return true;
	}
////////////////////////////
	public void writeToCache(DataWriterLevel level) throws IOException {

		write(level);
		
		level.putDouble(Value);
		level.putDouble(PrevValue);
		level.putDouble(Sum);
		
		
	}

	public void readFromCache(DataReaderLevel level) throws IOException {
		read(level);
		Value = level.readDouble();
		PrevValue = level.readDouble();
		Sum = level.readDouble();
	}
	public String GetInfo() {
		if (IsTime) {
			return new StringBuffer().append("Счетчик \"").append(Name).append("\" ").append(getTimeFromMinutes(Value)).append(" сумма ").append(FORMAT_COST.format(Sum)).toString();
		} else {
			return new StringBuffer().append("Счетчик \"").append(Name).append("\" ").append(FORMAT_DISTANCE.format(Value)).append(" км. сумма ").append(FORMAT_COST.format(Sum)).toString();
		}
	}

	public String getShortInfo() {
		if (IsTime) {
			return new StringBuffer().append(Name).append(" ").append(getTimeFromMinutes(Value)).append(" сумма ").append(FORMAT_COST.format(Sum)).toString();
		} else {
			return new StringBuffer().append(Name).append(" ").append(FORMAT_DISTANCE.format(Value)).append(" км. сумма ").append(FORMAT_COST.format(Sum)).toString();
		}
	}
////////////////////////////
	public static String getTimeFromMinutes(double value) {
		// Converts fractional minutes to mm:ss and truncates partial seconds. For example, 2.5
		// gives "02:30", and 1.999 gives 59.94 seconds, shown as "01:59".
		final int minutes = (int) value;
		final int seconds = (int)((value - minutes) * 60.0D);
		return new StringBuffer().append(FORMAT_TIME_SECTION.format(minutes)).append(":").append(FORMAT_TIME_SECTION.format(seconds)).toString();

	}
////////////////////////////
	public void FixCounter() {
		// Fixes the current value as the base for the next step. Until this is called again,
		// SetCurrentStepValue replaces the step instead of adding to it: after fixing at 3, two
		// calls with 1.0 leave Value at 4.
		PrevValue = Value;
	}
////////////////////////////
	public void SetCurrentStepValue(double stepValue) {
		Value = PrevValue + stepValue;
		UpdateSum();
	}
////////////////////////////
	public double GetSum() {
		return Sum;
	}

	////////////////////////////
	private void UpdateSum() {
		// A value at or below Min costs nothing. For example, Min 2, Interval 3, Cost 10 and Value
		// 9.5 give 7.5/3 = 2.5 intervals. That rounds to 3 under UP or MATH and to 2 under DOWN,
		// so Sum is 30 or 20.
		if (Value > Min) {
			double cvalue = getActualValue() - Min;
			double count = ((Interval > 1) ? (cvalue / (double) Interval)
					: cvalue);
			int testerMath;
			testerMath = (int) count;

			switch (RoundType) {
			case RoubdType_MATH:
				// With an Interval of 1 or less, MATH leaves the count fractional, so the quantity
				// is charged in proportion.
				if (Interval > 1) {
					if ((count - testerMath) >= 0.5d) {
						count = ++testerMath;
					} else {
						count = testerMath;
					}
				}
				break;
			case RoubdType_UP:
				if ((count - testerMath) > 0)
					count = ++testerMath;
				break;
			case RoubdType_DOWN:
				count = testerMath;
				break;
			}

			Sum = Cost * count;
		} else {
			Sum = 0;
		}

	}

	/////////////////////
	protected double getActualValue() {
		// A Max of 0 or less means no cap. With Max 8 and Value 9.5, the charge uses 8.
		return (Max > 0) ? Math.min(Value, Max) : Value;
	}

	/////////////////////
	@Override
	protected void appendPropertiesText(StringBuffer buf) {
		super.appendPropertiesText(buf);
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
	/////////////////////
	@Override
	protected String getClassShortName() {
		return "TaxCounter";
	}
	////////////////////////////
	void Reset() {
		Value = 0;
		PrevValue = 0;
		Sum = 0;

	}

}
