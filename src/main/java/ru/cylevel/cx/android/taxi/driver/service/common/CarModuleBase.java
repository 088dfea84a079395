/*
 * Declares a service module that produces Parking arrays, either from given v1_1 ParkingInfo
 * entries or with no input.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

import ru.cylevel.cx.android.common.service.ServiceModule;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo;

public interface CarModuleBase extends ServiceModule {
	Parking[] getParkings(ParkingInfo[] parkingsInfo);
	Parking[] getParkings();
}
