/*
 * Adapts the car module to protocol 1.3. After the inherited car-info update, it copies the
 * selected car's release-parking ID into the owner's content and clears the passenger count, and
 * it reads the default group ID from the owner's extra parameters.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_3;

import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.taxi.driver.service.v1_2.CarModule_1_2;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.taxi.data.Car;

/**
 * Версия протокола 1.3
 */
public class CarModule_1_3<TCar extends Car> extends CarModule_1_2<TCar, ServiceContent_1_3> {
    
    public CarModule_1_3(ServiceContent_1_3 owner_, NamedDefaultItem[] availableCars_, CxMainService service_,
            PropertyWithEventSynchronized<Long> propertyIDRoadsideOrderTaxTariff_, String carDataProxyTypeName_) {
        super(owner_, availableCars_, service_, propertyIDRoadsideOrderTaxTariff_, carDataProxyTypeName_);
    }
    
    @Override
    protected void updateCurrentCarInfo(TCar currentCar) {
        super.updateCurrentCarInfo(currentCar);
        
        // A null car clears the release parking; the passenger count below is reset on every car
        // change.
        getOwner().IDReleaseParking.set(currentCar == null ? null : currentCar.IDReleaseParking);
        getOwner().PassangersCount.set(null);
    }
    
    @Override
    protected Long getDefaultGroupID() {
        Long result = (Long) getOwner().getExtraParam("DefaultGroupID");
        // A missing "DefaultGroupID" extra gives 0L, never null.
        if (result == null) result = 0L;
        return result;
    }
    
}
