/*
 * Builds the version 1_0 session content: the constructor hands the logon data to ServiceContent,
 * which then calls the factory methods below to parse the after-logon info and to create the
 * order, car and public-property modules. Terminal parameters come from the 1_0 view of the parsed
 * after-logon info, and the reported CP version is 0.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_0;

import java.io.IOException;

import ru.cylevel.cx.android.common.service.CxInvalidPostLogonRequestResult;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.taxi.driver.service.common.CarModule;
import ru.cylevel.cx.android.taxi.driver.service.common.CarModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.PublicPropertiesModule;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Car;

public class ServiceContent_1_0 extends ServiceContent<AfterLogonInfo, TerminalParams>
{
	public ServiceContent_1_0(int applicationType_, String sessionID_, String login_, String address1_, String address2_, String password_, long role_, int extraDataVersion_, DataReaderLevel extraDataLevel_, CxMainService owner_) throws CxInvalidPostLogonRequestResult
	{
		// All parsing and module creation happen in the base constructor, which may reject the
		// logon data with CxInvalidPostLogonRequestResult.
		super(applicationType_, sessionID_, login_, address1_, address2_, password_, role_, extraDataVersion_, extraDataLevel_, owner_);
	}

	@Override
	protected OrdersModuleBase createOrdersModule(CxMainService owner_, ServiceContent<AfterLogonInfo, TerminalParams> oldContent, boolean hasSameOrder, AfterLogonInfo afterLogonInfo_)
	{
		// Reuses the previous session's orders module only when hasSameOrder is true, so an order
		// in progress survives a new session. Otherwise it passes null. The time list is RunTimes
		// when present, else ArrivalTimes. For example, with RunTimes null and ArrivalTimes
		// holding 4 items, the module receives those 4 items.
		return new OrdersModule_1_0(this, (hasSameOrder ? oldContent.getModuleOrders() : null), owner_, (afterLogonInfo_.RunTimes == null ? afterLogonInfo_.ArrivalTimes : afterLogonInfo_.RunTimes));
	}
	
	@Override
	protected CarModuleBase createCarModule(CxMainService owner_, NamedDefaultItem[] cars, PropertyWithEventSynchronized<Long> idRoadsideTariffProperty_)
	{
		// The car module uses the 1_1 car proxy name even in this version.
		return new CarModule<Car, AfterLogonInfo, TerminalParams, ServiceContent_1_0>(this, cars, owner_, idRoadsideTariffProperty_, "Taxi.Car_1_1");
	}

	@Override
	protected PublicPropertiesModule<AfterLogonInfo, TerminalParams> createPropertiesModule(AfterLogonInfo afterLogonInfo_, TerminalParams params_)
	{
		// Uses the plain base properties module, so no canGoOffline override applies here.
		// RunTimes may be null.
		return new PublicPropertiesModule<AfterLogonInfo, TerminalParams>(this, afterLogonInfo_.ArrivalTimes, afterLogonInfo_.RunTimes);
	}
	
	@Override
	protected AfterLogonInfo readAfterLogonInfo(int extraDataVersion_,DataReaderLevel extraDataLevel_) throws IOException
	{
		// Parses the after-logon block at the version the server declared; read errors propagate
		// as IOException.
		return new AfterLogonInfo(extraDataVersion_, extraDataLevel_);
	}
	
	@Override
	protected TerminalParams getTerminalParams()
	{
		return getAfterLogonInfo().getTerminalParams_1_0();
	}

	@Override
	protected int getCPVersion()
	{
		// Returns 0 here and 1 in ServiceContent_1_1.
		return 0;
	}
}
