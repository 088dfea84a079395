/*
 * Supplies the order-handling hooks for protocol version 1_1, using the version 2 taximeter
 * classes throughout. The base OrdersModule calls these factories for tariffs, taximeters,
 * accepted-order records and roadside orders. This version also feeds each GPS fix into the shared
 * ZonesManager and extends the area-name sync call with the zone that the ZonesManager resolves.
 * initLocationHandlers and registerSyncMethods each call the base first and then add their own
 * entries.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_1;

import android.location.Location;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModule;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximeterV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximetrFactory;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZonesManager;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.TerminalParams;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public class OrdersModule_1_1 extends OrdersModule<Order, AfterLogonInfo, AcceptedOrderInfo, TerminalParams, ServiceContent_1_1>
{
	/**
	 * A single constant drives the accepted-order record, the empty tariff and the offline data
	 * version, so the serialized taximeter format and the reader used in
	 * createTaximeter(DataReaderLevel) cannot drift apart.
	 */
	private static final int TAXIMETER_VERSION = 2;
	
	public OrdersModule_1_1(ServiceContent_1_1 owner_, OrdersModuleBase oldModule_, CxMainService service_, NamedItem[] runTimes_)
	{
		super(owner_, oldModule_, service_, runTimes_);
	}

	@Override
	protected AcceptedOrderInfo createAcceptedOrderInfo()
	{
		// The same false flag is passed here, to TaxTariffV2, to TaximeterV2 and to the empty
		// tariff, keeping all version 2 objects built with matching settings.
		return new AcceptedOrderInfo(false, TAXIMETER_VERSION);
	}

	@Override
	protected ITaxTariff getTaxTariffEmptyInstance()
	{
		return TaximetrFactory.GetEmptyTariff(TAXIMETER_VERSION, false);
	}

	@Override
	protected ITaxTariff getTaxTariffFromRequestResult(AcceptedOrderInfo result_)
	{
		return result_.getTaxTariff();
	}

	@Override
	protected ITaxTariff createTaxTariff()
	{
		return new TaxTariffV2(false);
	}

	@Override
	protected ITaximeter createTaximeter(ITaxTariff taxTarrif) 
	{
		return new TaximeterV2(taxTarrif);
	}

	@Override
	protected ITaxTariff getTaximeterTariff(ITaximeter taximeter_)
	{
		return taximeter_.getTariff();
	}
	
	@Override
	protected ITaximeter createTaximeter(DataReaderLevel levelTaximeter_) throws IOException
	{
		return new TaximeterV2(false, levelTaximeter_);
	}

	@Override
	protected int getTaximeterOfflineDataVersion()
	{
		// Stored with offline taximeter data; it must match what TaximeterV2 reads back.
		return TAXIMETER_VERSION;
	}

	@Override
	protected NamedItem[] getRoadsideTariffAreaList()
	{
		ITaxTariff tariff = getRoadsideOrderTaxTariff();
		
		// Returns null when there is no usable roadside tariff. When the tariff exists but
		// contains no areas, it returns a zero-length array instead.
		if(tariff == null || tariff.GetRootCondition() == null)
			return null;
		
		Vector<NamedItem> areas = new Vector<NamedItem>();
		
		tariff.GetRootCondition().collectAreaList(areas);
		
		NamedItem[] resultList = new NamedItem[areas.size()];
		int index = 0;
		for(NamedItem area: areas)
			resultList[index++] = area;
			
		return resultList;
	}

	@Override
	protected String formatDistance(double value_)
	{
		// Delegates to the version 2 counter's static formatters, so figures look the same as in
		// the taximeter itself.
		return TaxCounterV2.formatDistance(value_);
	}

	@Override
	protected String formatCost(double value_)
	{
		return TaxCounterV2.formatCost(value_);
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
	
	@Override
	protected void initLocationHandlers()
	{
		// The base handlers are installed first. This listener is added alongside them and does
		// not replace them.
		super.initLocationHandlers();
		GpsService.getInstance().LastLocation.register(new PropertyChangedEventListener<Location>()
		{
			@Override
			public void onPropertyChanged(Location oldValue_, Location newValue_)
			{
				// Null locations are ignored, so ZonesManager keeps the last known position rather
				// than being cleared.
				if(newValue_ != null)
				{
					// Updates the singleton's position, which getCurrentZoneID later uses in the
					// area-name sync call.
					ZonesManager.getInstance().setGPSPos(newValue_.getLatitude(), newValue_.getLongitude());
				}
			}
		});
	}


	@Override
	public void registerSyncMethods(java.util.Map<String, SyncCallMethod> methods_)
	{
		// The put after the base call replaces any entry the base stored under the same key, so
		// the zone-aware version below is the one callers reach.
		super.registerSyncMethods(methods_);
		// The base registers its own field, which this class's field only hides.
		methods_.put("Taxi.GetCurrentAreaName", _syncMethodGetCurrentAreaName);
	}
	
	/**
	 * Returns the taximeter's area name with the current zone name appended. CurrentTaximeter is
	 * read once into a local variable so later calls use the same instance.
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
					String areaName = getAreaName(taximeter.getAreaList(), taximeter.getCurrentAreaID());
					// A null zone ID leaves zoneName null, and the area name is then returned
					// unchanged, possibly as null.
					Long idZone = ZonesManager.getInstance().getCurrentZoneID();
					String zoneName = null;
					if(idZone != null)
					{
						zoneName = ZonesManager.getInstance().getZoneName(idZone);
					}
					
					// Append the current zone name, if known
					if(zoneName != null)
					{
						if(areaName == null)
						{
							// With no area name but a known zone "North", the result is a
							// placeholder followed by " (North)".
							areaName = "<Режим не задан> (" + zoneName + ")";
						}
						else
						{
							// With area "Center" and zone "North", the result is "Center (North)".
							areaName += " (" + zoneName + ")";
						}
					}
					
					results_.getValues().add(new ParamValue("RESULT", areaName));
				}
				else
				{
					results_.getValues().add(new ParamValue("RESULT", "<Отсутствует таксометр>"));
				}
			}
		};
}
