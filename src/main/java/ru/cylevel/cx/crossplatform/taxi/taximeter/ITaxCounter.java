/*
 * Contract for a counter that builds a sum from either distance or time, as GetIsTime tells.
 * Callers push the current step value with the distance and time run, refresh the sum with
 * updateSum, read it with getSum and clear it with Reset. The getters expose its range, interval,
 * rounding type and cost, and the distance and time bounds of its condition.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * A time or distance counter of a tariff condition (TaxCounterV2 and its successors).
 */
public interface ITaxCounter extends BinarySerializable {

	void readFromCache(DataReaderLevel level) throws IOException;

	void writeToCache(DataWriterLevel level) throws IOException;

	String GetInfo();

	String getShortInfo();

	void FixCounter();

	void SetCurrentStepValue(double stepValue, double distRun, int timeRun);

	void updateSum(double distRun, int timeRun);

	double getSum();

	void Reset();

	void SetMultiplier(double DistanceMultiplier, boolean AllDistance, double TimeMultiplier, boolean AllTime);

	boolean GetIsTime();

	double GetMin();

	double GetMax();

	int GetInterval();

	int GetRoundType();

	double GetCost();

	int GetCondDistance();

	double GetDistMin();

	double GetDistMax();

	int GetCondTime();

	double GetTimeMin();

	double GetTimeMax();
}
