package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;
import ru.cylevel.cx.crossplatform.utils.PropertyWithEventSynchronizedLong;

/**
 * Singleton tracking which zone the GPS position is in. A move into another zone is applied only
 * after more than TimeLimit seconds since that zone was first detected.
 */
public class ZonesManager {
	/**
	 * Экземпляр класса менеджер.
	 * 
	 */
	static private ZonesManager instance = new ZonesManager();

	/**
	 * Получить экземпляр менеджера.
	 * 
	 * @return экземпляр менеджера
	 */
	public static ZonesManager getInstance() {
		return instance;
	}

	/**
	 * Конструктор.
	 * 
	 */
	private ZonesManager() {
		CurrentZoneID = new PropertyWithEventSynchronizedLong("CurrentZoneID",	null);
	}

	/**
	 * Идентификатор текущей зоны.
	 * 
	 */
	public PropertyWithEventSynchronizedLong CurrentZoneID;

	private Hashtable ZonesInfoList;

	/**
	 * Время в секундах, через которое применяется смена зоны.
	 * 
	 */
	private int TimeLimit = 30;

	/**
	 * Время обнаружения следующей зоны.
	 * 
	 */
	private Date lastChangeZoneTime = CxDate.createEmptyDateCalendar().getTime();

	/**
	 * Идентификатор следующей зоны.
	 * 
	 */
	private Long nextZoneID = null;

	/**
	 * Задать время до смены зоны.
	 * 
	 * @param timeLimit_
	 * 			  время в секундах.
	 */
	public void setTimeLimit(int timeLimit_) {
		InternalLog.debug("ZM::SetTimeLimit = " + timeLimit_);
		TimeLimit = timeLimit_;
	}

	/**
	 * Задать новые параметры зоны.
	 * 
	 * @param ZonesInfoList_
	 *             Список переменных зоны.
	 */
	public void setNewZoneInfo(Hashtable ZonesInfoList_) {
		ZonesInfoList = ZonesInfoList_;
	}

	/**
	 * Задать  Gps.
	 * 
	 * @param lat_  lat parametr.
	 * @param lon_  lon parametr.
	 */
	public void setGPSPos(double lat_, double lon_) {
		setGPSPos(new GPS_POS(lat_, lon_));
	}

	/**
	 * Задать позицию GPS.
	 * 
	 * @param pos_
	 *            Gps.
	 */
	public void setGPSPos(GPS_POS pos_) {

		// setNewZoneInfo must have been called before the first position. Staying inside the
		// current zone changes nothing and keeps any pending candidate.
		Long zoneID = CurrentZoneID.get();

		ZoneInfo zi = null;
		if (zoneID != null)
			zi = (ZoneInfo) ZonesInfoList.get(zoneID);

		if (zi == null || zi.CheckCoordinate(pos_) == false) {	
			zoneID = nextZoneID;
			zi = null;
			if (zoneID != null)
				zi = (ZoneInfo) ZonesInfoList.get(zoneID);
			// Still inside the pending candidate: switch once TimeLimit seconds have passed since
			// it was first seen.
			if (zi != null && zi.CheckCoordinate(pos_) == true) {				
				if (CxDate.getSecondSince(lastChangeZoneTime) > TimeLimit)
					ChangeZoneByGPS();
				return;
			} 
			else {

				// The Hashtable order decides which zone wins when polygons overlap. Each new
				// candidate restarts the timer.
				Enumeration iEnum = ZonesInfoList.elements();
				while (iEnum.hasMoreElements()) {
					zi = (ZoneInfo) iEnum.nextElement();
					if (zi.CheckCoordinate(pos_)) {
						nextZoneID = new Long(zi.ID);
						InternalLog.debug("ZM::SetGPSPos new zone by gps, timer start IDZone = " + nextZoneID);
						// With no current zone, the first matching zone is applied at once.
						lastChangeZoneTime=InternalClock.now();
						// new zone
						if (CurrentZoneID.isNull())
							ChangeZoneByGPS();
						return;
					}
				}
				// Outside every zone, the current zone is cleared immediately, without the delay.
				nextZoneID = null;
				ChangeZoneByGPS();
			}
		}
	}

	/**
	 * Сменить зона gps.
	 */
	private void ChangeZoneByGPS() {
		if (nextZoneID != CurrentZoneID.get()) {
			InternalLog.debug("ZM::ChangeZoneByGPS idZone = " + nextZoneID);
			CurrentZoneID.set(nextZoneID);
		}
	}

	/**
	 * Получить название зоны.
	 * 
	 * @param idZone
	 *            Id зона
	 * @return название зоны
	 */
	public String getZoneName(Long idZone) {
		ZoneInfo zi = null;
		if (idZone != null)
			zi = (ZoneInfo) ZonesInfoList.get(idZone);
		return (zi == null) ? "Зона не определена" : zi.Name;
	}

	/**
	 * Получить идентификатор текущей зоны.
	 * 
	 * @return Id зона
	 */
	public Long getCurrentZoneID() {
		return CurrentZoneID.get();
	}

}
