/*
 * Contract for a taxi meter that is fed the ride's live inputs (speed, distance, area, markups,
 * waiting start) and driven through start, going, waiting and stop transitions. It is then queried
 * for its state, tariff, area list, text summaries and cost, and it serializes through the binary
 * data layer.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;

public interface ITaximeter extends BinarySerializable, BinaryDeserializable {

	void setCurrentMarkups(Markup[] currentMarkups);

	void setCurrSpeed(int speed);

	void setCurrDistance(double distance);

	void setCurrArea(long areaID);

	void stop();

	void goingStop();

	void setStartWaitingTime(Date date);

	void stopWaiting();

	void startWaiting();

	void goingStart();

	void start();

	NamedItem[] getAreaList();

	Long getCurrentAreaID();

	boolean isWaiting();

	boolean isStarted();

	String getShortInfo();

	String getInfo();

	ITaxTariff getTariff();

	double getCost();

	double getBaseCost();
}
