/*
 * Contract for one node of a tariff's condition tree, serialisable to the binary stream and also
 * to a separate cache layout. A node is fed the trip's distance and the distance and time run.
 * CheckCondition tests it against area, optional zone, speed and the moving flag. The node
 * switches which child is active and reports a cost for a given distance and time run. Its
 * multipliers and all-distance or all-time flags are exposed in the same shape that
 * ITaxCounter.SetMultiplier takes.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * A node of a tariff's condition tree (TaxConditionV1, TaxConditionV2 and its successors). The
 * root has no parent and is always active; its children are switched by CheckCondition and
 * Activate.
 */
public interface ITaxCondition extends BinarySerializable {

	/**
	 * Reads what writeToCache wrote, so both sides of an implementation must keep the same field
	 * order.
	 */
	void readFromCache(DataReaderLevel level_) throws IOException;

	boolean writeToCache(DataWriterLevel level_) throws IOException;

	String GetName();

	String GetInfo(int level);

	String getShortInfo(int level);

	void Reset();

	void SetCurrDistance(double DistanceKm, double distRun, int timeRun);

	void SetStartDistance(double DistanceKm);

	boolean CheckCondition(long areaID, Long zoneID, int speed, boolean going);

	boolean CheckCondition(long areaID, Long zoneID, int speed, boolean exclisive, boolean recalc, boolean going);

	void Recalculate(int timeMin, float distanceKm, long areaID, Long zoneID, int speed);

	/**
	 * Activates the given child and deactivates the others; null deactivates all children.
	 */
	void Activate(ITaxCondition child);

	void Deactivate();

	double GetCost(double distRun, int timeRun);

	/**
	 * Adds a NamedItem for every area condition of the subtree.
	 */
	void collectAreaList(Vector areas);

	void StopHere();

	boolean HasGoingCondition();

	boolean HasRunningCondition();

	boolean GetAllDistance();

	boolean GetAllTime();

	double GetDistanceMultiplier();

	double GetTimeMultiplier();

	void SetIsActivated(boolean v);

	void SetLastActivationTime(Date v);

	boolean GetIsExclusive();

	ITaxCondition GetExclusiveChild();
}
