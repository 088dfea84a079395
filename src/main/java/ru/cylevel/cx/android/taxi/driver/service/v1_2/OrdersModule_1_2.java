/*
 * Adapts the generic orders module to the version-2 protocol by overriding its hooks. The
 * overrides supply V2 taximeters, tariffs and accepted-order info, along with cost and distance
 * formatting. GPS fixes are fed into the shared ZonesManager singleton. The sync method
 * "Taxi.GetCurrentAreaName" reads that singleton back, combining the taximeter's current area with
 * the current zone name. Fixing an order stops the taximeter, requests the order cost, and then
 * marks the order Fixed.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_2;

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
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximeterV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximetrFactory;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZonesManager;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressInfo;
import ru.cylevel.cx.utils.Action2;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public class OrdersModule_1_2<TServiceContent extends ServiceContent_1_2> extends OrdersModule<Order, AfterLogonInfo, AcceptedOrderInfo, TerminalParams, TServiceContent>
{
	public OrdersModule_1_2(TServiceContent owner_, OrdersModuleBase oldModule_, CxMainService service_, NamedItem[] runTimes_)
	{
		super(owner_, oldModule_, service_, runTimes_);
	}

	@Override
	protected AcceptedOrderInfo createAcceptedOrderInfo()
	{
		// Uses the same literal 2 as getTaxTariffEmptyInstance and getTaximeterOfflineDataVersion,
		// so these version hooks stay in step.
		return new AcceptedOrderInfo(true, 2);
	}

	@Override
	protected ITaxTariff getTaxTariffEmptyInstance()
	{
		return TaximetrFactory.GetEmptyTariff(2, true);
	}

	@Override
	protected ITaxTariff getTaxTariffFromRequestResult(AcceptedOrderInfo result_)
	{
		return result_.getTaxTariff();
	}

	@Override
	protected ITaxTariff createTaxTariff()
	{
		return new TaxTariffV2(true);
	}

	@Override
	protected ITaximeter createTaximeter(ITaxTariff taxTarrif_)
	{
		return new TaximeterV2(taxTarrif_);
	}

	@Override
	protected ITaxTariff getTaximeterTariff(ITaximeter taximeter_)
	{
		return taximeter_.getTariff();
	}

	/**
	 * Rebuilds a taximeter from a serialized data level; any IOException from the reader
	 * propagates to the caller.
	 */
	@Override
	protected ITaximeter createTaximeter(DataReaderLevel levelTaximeter_) throws IOException
	{
		return new TaximeterV2(true, levelTaximeter_);
	}

	@Override
	protected int getTaximeterOfflineDataVersion()
	{
		return 2;
	}

	/**
	 * Returns null when there is no roadside tariff or the tariff has no root condition; otherwise
	 * the areas collected into the Vector are copied in iteration order, so three collected areas
	 * give an array of length 3 in that order.
	 */
	@Override
	protected NamedItem[] getRoadsideTariffAreaList()
	{
		ITaxTariff tarrif = getRoadsideOrderTaxTariff();
		if (tarrif == null)
			return null;

		if (tarrif.GetRootCondition() != null)
		{
			Vector<NamedItem> areaList = new Vector<NamedItem>();
			tarrif.GetRootCondition().collectAreaList(areaList);
			NamedItem[] arrAreaList = new NamedItem[areaList.size()];
			int index = 0;
			for (NamedItem area : areaList)
				arrAreaList[index++] = area;

			return arrAreaList;
		}

		return null;
	}

	@Override
	protected String formatDistance(double value_)
	{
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
		return false;
	}

	@Override
	protected Order createRoadsideOrder(UUID uuid_, Long idCar_)
	{
		return Order.createRoadsideOrder(uuid_, idCar_);
	}

	@Override
	protected void initLocationHandlers()
	{
		// The base handlers are registered first; this override only adds a listener on top of
		// them.
		super.initLocationHandlers();

		GpsService.getInstance().LastLocation.register(new PropertyChangedEventListener<Location>() {
			@Override
			public void onPropertyChanged(Location oldValue_, Location newValue_)
			{
				// Null locations are ignored, so ZonesManager keeps the last non-null position.
				if (newValue_ != null)
					ZonesManager.getInstance().setGPSPos(newValue_.getLatitude(), newValue_.getLongitude());
			}
		});
	}

	@Override
	protected void fixOrderWithTaximeter(final UUID callID_, Long idOrder_)
	{
		// The taximeter is stopped before the cost request starts.
		stopTaximeter(true);

		startGetOrderCost(callID_, idOrder_, new Action2<UUID, Double>() {
			@Override
			public void perform(UUID callID_, Double calcCost_)
			{
				// On success the order state goes through setCurrentOrderState before the call is
				// reported as successful.
				setCurrentOrderState(OrderStates.Fixed);
				callSuccess(callID_);
			}
		}, new Action2<String, Boolean>() {
			@Override
			public void perform(String errorMessage_, Boolean isConnectionError_)
			{
				// Only non-connection errors fail the call, with a prefixed message and fixed
				// fallback text when errorMessage_ is null. On a connection error the Fixed state
				// is written only to the cache and the call still succeeds. The outer final
				// callID_ is used here because this callback has no call-ID parameter.
				if (!isConnectionError_)
					callFailed(callID_, "Не удалось зафиксировать заказ: " + (errorMessage_ == null ? "Внутренняя ошибка" : errorMessage_), isConnectionError_);
				else
				{
					setOrderStateInCache(OrderStates.Fixed);
					callSuccess(callID_);
				}
			}
		});
	}

	@Override
	protected boolean usePublicOrderMarkupsView()
	{
		return true;
	}

	@Override
	protected AddressInfo getDeliveryFromOrder(Order currentOrder_, AddressInfo oldValue_)
	{
		// A new AddressInfo is built when oldValue_ is null or any of name, fast address, latitude
		// or longitude differs. For example, a changed DeliveryLat alone yields a new object.
		// Otherwise the same oldValue_ instance is returned.
		if (oldValue_ == null || !CxComparer.isEqual(currentOrder_.Delivery, oldValue_.Name) ||
				!CxComparer.isEqual(currentOrder_.DeliveryFastAddress, oldValue_.FastAddress) ||
				!CxComparer.isEqual(currentOrder_.DeliveryLat, oldValue_.Lat) ||
				!CxComparer.isEqual(currentOrder_.DeliveryLon, oldValue_.Lon))
		{
			AddressInfo destination = new AddressInfo();
			destination.Name = currentOrder_.Delivery;
			destination.FastAddress = currentOrder_.DeliveryFastAddress;
			destination.Lat = currentOrder_.DeliveryLat;
			destination.Lon = currentOrder_.DeliveryLon;
			return destination;
		}
		return oldValue_;
	}

	@Override
	protected Integer getWaitSpeedThreshold()
	{
		// Read from the owner's current params on each call, so the value follows parameter
		// updates and may be null.
		return getOwner().Params.get().CantWaitBySpeed;
	}

	@Override
	public void registerSyncMethods(java.util.Map<String, SyncCallMethod> methods_)
	{
		super.registerSyncMethods(methods_);
		// The base registers its own field, which this class's field only hides.
		methods_.put("Taxi.GetCurrentAreaName", _syncMethodGetCurrentAreaName);
	}

	/**
	 * Always adds exactly one RESULT value. When there is no taximeter, that value is fixed
	 * placeholder text.
	 */
	SyncCallMethod _syncMethodGetCurrentAreaName = new SyncCallMethod() {
		@Override
		public void perform(ParamValue[] params_, ParameterValuesParcelable results_)
		{
			// Copies CurrentTaximeter into a local so the null check and the following calls all
			// use the same object.
			ITaximeter taximeter = CurrentTaximeter;
			if (taximeter != null)
			{
				String areaName = getAreaName(taximeter.getAreaList(), taximeter.getCurrentAreaID());
				Long zoneID = ZonesManager.getInstance().getCurrentZoneID();
				String zoneName = null;
				if (zoneID != null)
					zoneName = ZonesManager.getInstance().getZoneName(zoneID);

				// With area "A" and zone "Z" the result is "A (Z)". With no area name it is
				// placeholder text followed by " (Z)". With no zone the area name is returned
				// unchanged, possibly null.
				if (zoneName != null)
				{
					if (areaName == null)
						areaName = "<Режим не задан> (" + zoneName + ")";
					else
						areaName += " (" + zoneName + ")";
				}

				results_.getValues().add(new ParamValue("RESULT", areaName));
			}
			else
				results_.getValues().add(new ParamValue("RESULT", "<Отсутствует таксометр>"));
		}
	};
}
