/*
 * Contract for a tariff object that keeps its pricing settings as getter and setter pairs. It is
 * readable and writable both on the binary stream and in a separate cache layout. It holds the
 * root ITaxCondition of its condition tree and a ZoneCostTable, beside service markups and the
 * waiting and rounding parameters.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;

/**
 * A taximeter tariff (TaxTariffV1, TaxTariffV2 and its successors): the minimum sum, waiting and
 * rounding parameters, the root of the condition tree, service markups and the zone costs.
 */
public interface ITaxTariff extends BinarySerializable, BinaryDeserializable {

	/**
	 * The cache layout differs from the one of read and write.
	 */
	void readFromCache(DataReaderLevel level_) throws IOException;

	/**
	 * Produces the cache layout that readFromCache reads back, so the two must stay in step; it is
	 * not interchangeable with write.
	 */
	void writeToCache(DataWriterLevel level_) throws IOException;

	String GetName();

	String GetInfo();

	String getShortInfo();

	double GetMinSum();

	void SetMinSum(double minSum);

	int GetWaitMin();

	void SetWaitMin(int waitMin);

	int GetWaitMax();

	void SetWaitMax(int waitMax);

	int GetWaitInterval();

	void SetWaitInterval(int waitInterval);

	double GetWaitCost();

	void SetWaitCost(double waitCost);

	int GetWaitMethod();

	void SetWaitMethod(int waitMethod);

	ITaxCondition GetRootCondition();

	void SetRootCondition(ITaxCondition rootCondition);

	int GetRoundMethod();

	void SetRoundMethod(int roundMethod);

	int GetPrecisionType();

	void setPrecisionType(int precisionType);

	Markup[] GetServiceMarkups();

	void SetServiceMarkups(Markup[] serviceMarkups);

	int GetUseZoneCost();

	void SetUseZoneCost(int useZoneCost);

	boolean GetOnlyFirstAndLast();

	void SetOnlyFirstAndLast(boolean onlyFirstAndLast);

	ZoneCostTable GetZonesCostInfo();

	void SetZonesCostInfo(ZoneCostTable zonesCostInfo);

	/**
	 * Whether OnlyFirstAndLast is part of the serialised common properties.
	 */
	boolean getReadParamOnlyFistAndLast();
}
