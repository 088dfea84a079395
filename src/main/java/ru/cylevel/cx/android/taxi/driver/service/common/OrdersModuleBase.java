/*
 * Declares an orders service module that can be written to and restored from binary form. It
 * exposes IDRoadsideOrderTaxTariff as a synchronized Long property with change events, a flag for
 * whether to write to cache, and offline data as bytes.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

import ru.cylevel.cx.android.common.service.ServiceModule;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;

public interface OrdersModuleBase extends ServiceModule, BinarySerializable, BinaryDeserializable {
	PropertyWithEventSynchronized<Long> getIDRoadsideOrderTaxTariffProperty();
	boolean shouldWriteToCache();
	byte[] getOfflineData();
}
