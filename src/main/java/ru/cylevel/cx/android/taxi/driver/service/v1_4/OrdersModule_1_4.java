/*
 * Version-1.4 orders module that keeps all of the 1.3 hot-order behaviour and replaces only the
 * taximeter and tariff factories. Every version number it returns is 3: the V3 taximeter and
 * tariff, the offline data version, the empty tariff and the accepted-order info.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_4;

import java.io.IOException;

import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.v1_3.OrdersModule_1_3;
import ru.cylevel.cx.android.taxi.driver.service.v1_3.ServiceContent_1_3;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV3;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximeterV3;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximetrFactory;

public class OrdersModule_1_4 extends OrdersModule_1_3 {

    public OrdersModule_1_4(ServiceContent_1_3 owner_, OrdersModuleBase oldModule_, CxMainService service_, NamedItem[] runTimes_) {
        super(owner_, oldModule_, service_, runTimes_);
    }

    @Override
    protected ITaximeter createTaximeter(DataReaderLevel levelTaximeter_) throws IOException {
        // Restores a V3 taximeter from stored data, matching the offline data version of 3.
        return new TaximeterV3(levelTaximeter_);
    }

    @Override
    protected ITaxTariff createTaxTariff() {
        return new TaxTariffV3();
    }

    @Override
    protected ITaximeter createTaximeter(ITaxTariff taxTarrif_) {
        return new TaximeterV3(taxTarrif_);
    }

    @Override
    protected int getTaximeterOfflineDataVersion() {
        return 3;
    }

    @Override
    protected ITaxTariff getTaxTariffEmptyInstance() {
        // Supplies an empty V3 tariff, so code that expects a tariff object has one even when no
        // tariff has been loaded.
        return TaximetrFactory.GetEmptyTariff(3, true);
    }

    @Override
    protected AcceptedOrderInfo createAcceptedOrderInfo() {
        // Accepted-order info is created for version 3, in line with the taximeter and tariff
        // factories.
        return new AcceptedOrderInfo(true, 3);
    }
}
