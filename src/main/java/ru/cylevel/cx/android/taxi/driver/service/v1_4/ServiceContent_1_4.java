/*
 * Session content for client protocol version 4: it differs from the 1.3 content only in the
 * version it reports and in creating OrdersModule_1_4. The car and extra-functions modules, the
 * extra parameters and the parking properties are all inherited unchanged.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_4;

import ru.cylevel.cx.android.common.service.CxInvalidPostLogonRequestResult;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.android.taxi.driver.service.v1_3.ServiceContent_1_3;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;

public class ServiceContent_1_4 extends ServiceContent_1_3 {

    public ServiceContent_1_4(int applicationType_, String sessionID_, String login_, String address1_, String address2_, String password_, long role_,
            int extraDataVersion_, DataReaderLevel extraDataLevel_, CxMainService owner_) throws CxInvalidPostLogonRequestResult {
        super(applicationType_, sessionID_, login_, address1_, address2_, password_, role_, extraDataVersion_, extraDataLevel_, owner_);
    }

    @Override
    protected int getCPVersion() {
        return 4;
    }

    @Override
    protected OrdersModuleBase createOrdersModule(CxMainService owner_, ServiceContent<AfterLogonInfo, TerminalParams> oldContent_, boolean hasSameOrder_,
            AfterLogonInfo afterLogonInfo_) {
        // Uses the same carry-over rule as the 1.3 content: the old orders module is reused only
        // when hasSameOrder_ is true.
        return new OrdersModule_1_4(this, hasSameOrder_ ? oldContent_.getModuleOrders() : null, owner_, getRunOrArrivalTimes(afterLogonInfo_));
    }
}
