/*
 * Supplies the order-handling hooks for the first protocol version. The shared base in
 * OrdersModule calls these factory methods whenever it needs a tariff, a taximeter, an
 * accepted-order record or a roadside order, so it never names a concrete version itself. Every
 * taximeter-related hook here uses version 1: the factory calls, TaxTariffV1, TaximeterV1 and
 * TaxCounterV1 formatting. Orders still use the 1_1 order type and proxy name.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_0;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModule;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV1;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV1;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximeterV1;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximetrFactory;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;

public class OrdersModule_1_0 extends OrdersModule<Order, AfterLogonInfo, AcceptedOrderInfo, TerminalParams, ServiceContent_1_0>
{
	public OrdersModule_1_0(ServiceContent_1_0 owner_, OrdersModuleBase oldModule_, CxMainService service_, NamedItem[] arrivalTimes_)
	{
		super(owner_, oldModule_, service_, arrivalTimes_);
	}

	@Override
	protected AcceptedOrderInfo createAcceptedOrderInfo()
	{
		return new AcceptedOrderInfo();
	}

	@Override
	protected ITaxTariff getTaxTariffEmptyInstance()
	{
		// Passes version 1 to the factory, the same number that getTaximeterOfflineDataVersion
		// reports, so the empty tariff matches the taximeter classes used here.
		return TaximetrFactory.GetEmptyTariff(1, false);
	}

	@Override
	protected ITaxTariff getTaxTariffFromRequestResult(AcceptedOrderInfo result_)
	{
		// Takes the tariff from the version-specific getter of the accepted-order result, the one
		// that matches the AcceptedOrderInfo made by createAcceptedOrderInfo.
		return result_.getTaxTariff_1_0();
	}

	@Override
	protected ITaxTariff createTaxTariff()
	{
		return new TaxTariffV1();
	}

	@Override
	protected ITaximeter createTaximeter(ITaxTariff taxTarrif) 
	{
		return TaximetrFactory.CreateTaximetr(1, taxTarrif);
	}

	@Override
	protected ITaxTariff getTaximeterTariff(ITaximeter taximeter_)
	{
		return taximeter_.getTariff();
	}
	
	@Override
	protected ITaximeter createTaximeter(DataReaderLevel levelTaximeter_) throws IOException
	{
		// Rebuilds a taximeter from serialized data; any IOException from a malformed level is
		// passed on to the caller.
		return new TaximeterV1(levelTaximeter_);
	}

	@Override
	protected int getTaximeterOfflineDataVersion()
	{
		// Has to stay equal to the format that TaximeterV1 reads in
		// createTaximeter(DataReaderLevel), because the base stores this number alongside the
		// offline taximeter data.
		return 1;
	}

	@Override
	protected NamedItem[] getRoadsideTariffAreaList()
	{
		ITaxTariff tariff = getRoadsideOrderTaxTariff();
		
		// Returns null, not an empty array, when there is no roadside tariff or it has no root
		// condition, so callers can tell "no tariff" apart from "tariff with no areas".
		if(tariff == null || tariff.GetRootCondition() == null)
			return null;
		
		Vector<NamedItem> areas = new Vector<NamedItem>();
		
		tariff.GetRootCondition().collectAreaList(areas);
		
		// Copies the collected areas into an array in collection order. If collectAreaList adds
		// three areas, the result is an array of length 3; if it adds none, the result is a
		// zero-length array.
		NamedItem[] resultList = new NamedItem[areas.size()];
		int index = 0;
		for(NamedItem area: areas)
			resultList[index++] = area;
			
		return resultList;
	}

	@Override
	protected String formatDistance(double value_)
	{
		// Uses the shared format objects of the version 1 counter, so displayed values match the
		// taximeter's own formatting.
		return TaxCounterV1.FORMAT_DISTANCE.format(value_);
	}

	@Override
	protected String formatCost(double value_)
	{
		return TaxCounterV1.FORMAT_COST.format(value_);
	}

	@Override
	protected boolean useStaticAddressesInfo()
	{
		return true;
	}

	@Override
	protected String getOrderProxyType()
	{
		return "Taxi.Order_1_1";
	}

	@Override
	protected Order createRoadsideOrder(UUID uuid_, Long idCar_)
	{
		return Order.createRoadsideOrder_1_1(uuid_, idCar_);
	}
	
	
	/**
	 * Sync call that reports the current area name under the key "RESULT". It reads
	 * CurrentTaximeter into a local variable once, so the null check and the later calls act on
	 * the same instance even if the field is replaced meanwhile. When there is no taximeter, it
	 * returns a fixed placeholder text.
	 */
	SyncCallMethod _syncMethodGetCurrentAreaName =
			new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_)
			{							
				ITaximeter taximeter = CurrentTaximeter;
				
				if(taximeter != null)
				{
					results_.getValues().add(new ParamValue("RESULT", getAreaName(taximeter.getAreaList(), taximeter.getCurrentAreaID())));
				}
				else
				{
					results_.getValues().add(new ParamValue("RESULT", "<Отсутствует таксометр>"));
				}
			}
		};
}
