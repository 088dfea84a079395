/*
 * Session content for client protocol version 3: it reports version 3 and adds the
 * IDReleaseParking and PassangersCount properties. It reads named extra parameters and supplies
 * the version-1.3 car, orders and extra-functions modules through factory overrides. The orders
 * module reads the parking properties and the extra parameters and reacts to their changes.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_3;

import ru.cylevel.cx.android.common.service.CxInvalidPostLogonRequestResult;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.ServiceModule;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.taxi.driver.service.common.CarModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.ExtraFunctionsModule;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.android.taxi.driver.service.v1_2.ServiceContent_1_2;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;

public class ServiceContent_1_3 extends ServiceContent_1_2 {

    public ServiceContent_1_3(int applicationType_, String sessionID_, String login_, String address1_, String address2_, String password_, long role_,
            int extraDataVersion_, DataReaderLevel extraDataLevel_, CxMainService owner_) throws CxInvalidPostLogonRequestResult {
        super(applicationType_, sessionID_, login_, address1_, address2_, password_, role_, extraDataVersion_, extraDataLevel_, owner_);
    }

    @Override
    protected int getCPVersion() {
        // The protocol version reported by this content; ServiceContent_1_4 overrides it with 4.
        return 3;
    }

    public Object getExtraParam(String name_) {
        // Returns null instead of calling getExtra when no Extra data is present, so callers must
        // handle null; the numeric getters in OrdersModule_1_3 turn it into 0.
        return Params.get().Extra == null ? null : Params.get().getExtra(name_);
    }

    /**
     * Fallback parking for hot orders when IDCurrentParking is null; OrdersModule_1_3 re-checks
     * its hot-order view whenever this value changes.
     */
    public final PropertyWithEventSynchronized<Long> IDReleaseParking = new PropertyWithEventSynchronized<Long>("IDReleaseParking");

    public final PropertyWithEventSynchronized<Integer> PassangersCount = new PropertyWithEventSynchronized<Integer>("PassangersCount");

    @Override
    protected CarModuleBase createCarModule(CxMainService owner_, NamedDefaultItem[] cars, PropertyWithEventSynchronized<Long> idRoadsideTariffProperty_) {
        // "Taxi.Car" is the data object name handed to the car module.
        return new CarModule_1_3<>(this, cars, owner_, idRoadsideTariffProperty_, "Taxi.Car");
    }

    @Override
    protected OrdersModuleBase createOrdersModule(CxMainService owner_, ServiceContent<AfterLogonInfo, TerminalParams> oldContent_, boolean hasSameOrder_,
            AfterLogonInfo afterLogonInfo_) {
        // The previous orders module is passed on only when hasSameOrder_ is true; otherwise the
        // new module starts with null.
        return new OrdersModule_1_3(this, hasSameOrder_ ? oldContent_.getModuleOrders() : null, owner_, getRunOrArrivalTimes(afterLogonInfo_));
    }

    @Override
    protected ExtraFunctionsModule<AfterLogonInfo, TerminalParams, ServiceContent<AfterLogonInfo, TerminalParams>> createExtraFunctionsModule(ServiceModule oldModule_,
            CxMainService owner_) {
        return new ExtraFunctionsModule_1_3<>(this, oldModule_, owner_);
    }
}
