/*
 * Builds the version 1_1 session content: the base ServiceContent constructor parses the
 * after-logon info and calls these factories to create the order, car and public-property modules.
 * Unlike 1_0, it uses PublicPropertiesModule_1_1 so going offline follows the terminal parameters.
 * After the parameters are read, it loads the zone table into the ZonesManager singleton, which
 * the orders module then uses together with GPS positions. The reported CP version is 1.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_1;

import java.io.IOException;
import java.util.Hashtable;

import ru.cylevel.cx.android.common.service.CxInvalidPostLogonRequestResult;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.taxi.driver.service.common.CarModule;
import ru.cylevel.cx.android.taxi.driver.service.common.CarModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.PublicPropertiesModule;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZonesManager;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Car;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.TerminalParams;

public class ServiceContent_1_1 extends ServiceContent<AfterLogonInfo, TerminalParams> implements BinarySerializable, BinaryDeserializable
{
	public ServiceContent_1_1(int applicationType_, String sessionID_, String login_, String address1_, String address2_, String password_, long role_, int extraDataVersion_, DataReaderLevel extraDataLevel_, CxMainService owner_) throws CxInvalidPostLogonRequestResult
	{
		// Parsing and module creation take place inside the base constructor, which may reject the
		// logon data with CxInvalidPostLogonRequestResult.
		super(applicationType_, sessionID_, login_, address1_, address2_, password_, role_, extraDataVersion_, extraDataLevel_, owner_);
	}

	@Override
	protected OrdersModuleBase createOrdersModule(CxMainService owner_, ServiceContent<AfterLogonInfo, TerminalParams> oldContent, boolean hasSameOrder, AfterLogonInfo afterLogonInfo_)
	{
		// Keeps the previous orders module only when hasSameOrder is true. It passes RunTimes when
		// present and falls back to ArrivalTimes otherwise.
		return new OrdersModule_1_1(this, (hasSameOrder ? oldContent.getModuleOrders() : null), owner_, (afterLogonInfo_.RunTimes == null ? afterLogonInfo_.ArrivalTimes : afterLogonInfo_.RunTimes));
	}
	
	@Override
	protected CarModuleBase createCarModule(CxMainService owner_, NamedDefaultItem[] cars, PropertyWithEventSynchronized<Long> idRoadsideTariffProperty_)
	{
		return new CarModule<Car, AfterLogonInfo, TerminalParams, ServiceContent_1_1>(this, cars, owner_, idRoadsideTariffProperty_, "Taxi.Car_1_1");
	}

	@Override
	protected PublicPropertiesModule<AfterLogonInfo, TerminalParams> createPropertiesModule(AfterLogonInfo afterLogonInfo_, TerminalParams params_)
	{
		// The version-specific module receives both time lists unchanged, and either list may be
		// null.
		return new PublicPropertiesModule_1_1(this, afterLogonInfo_.ArrivalTimes, afterLogonInfo_.RunTimes);
	}
	
	@Override
	protected void afterReadParameters()
	{
		// The table comes from the after-logon info just read, so this hook depends on that
		// parsing having finished.
		Hashtable zonesInfo = getAfterLogonInfo().getZonesAsHashTable();
		// Logs whether the table is missing or how many entries it has, for example "New zones
		// info size: 12" for 12 zones.
		CxLog.w(zonesInfo == null ? "New zones info is null" : "New zones info size: " + zonesInfo.size());
		// The table is passed on even when it is null, replacing whatever zone info the singleton
		// held before.
		ZonesManager.getInstance().setNewZoneInfo(zonesInfo);
	}
	
	@Override
	protected AfterLogonInfo readAfterLogonInfo(int extraDataVersion_,DataReaderLevel extraDataLevel_) throws IOException
	{
		return new AfterLogonInfo(extraDataVersion_, extraDataLevel_);
	}
	
	@Override
	protected TerminalParams getTerminalParams()
	{
		// Uses the 1_1 view of the terminal parameters, which carries the CanGoOffline flag that
		// PublicPropertiesModule_1_1 reads.
		return getAfterLogonInfo().getTerminalParams_1_1();
	}

	@Override
	protected int getCPVersion()
	{
		return 1;
	}
}
