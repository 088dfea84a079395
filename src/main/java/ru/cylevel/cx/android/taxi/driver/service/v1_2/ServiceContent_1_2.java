/*
 * Builds a version-2 driver session from after-logon data and creates its orders, car and
 * properties modules from it. While reading after-logon info, zones and parkings are cached in
 * files. Lists sent with a CRC are written to the files, and lists the server omits are loaded
 * back from them. After parameters are read, zones are pushed into the ZonesManager singleton that
 * OrdersModule_1_2 queries. A listener refreshes the UI when auto-assignment readiness changes.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_2;

import java.io.IOException;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.service.CachedDataUtils;
import ru.cylevel.cx.android.common.service.CxInvalidPostLogonRequestResult;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.taxi.driver.service.common.CarModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.OrdersModuleBase;
import ru.cylevel.cx.android.taxi.driver.service.common.PublicPropertiesModule;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneInfo;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZonesManager;
import ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public class ServiceContent_1_2 extends ServiceContent<AfterLogonInfo, TerminalParams> implements BinarySerializable, BinaryDeserializable
{
	/**
	 * Synchronized properties that raise change events. In this class, only
	 * IsReadyForAutoAssignment gets a listener.
	 */
	public final PropertyWithEventSynchronized<Long> DefaultGroupID = new PropertyWithEventSynchronized<Long>("DefaultGroupID");
	public final PropertyWithEventSynchronized<Integer> DefaultParkNumber = new PropertyWithEventSynchronized<Integer>("DefaultParkNumber");
	public final PropertyWithEventSynchronized<Integer> DefaultOrderCount = new PropertyWithEventSynchronized<Integer>("DefaultOrderCount");
	public final PropertyWithEventSynchronized<Integer> CarsCount = new PropertyWithEventSynchronized<Integer>("CarsCount");
	public final PropertyWithEventSynchronized<Integer> OrderCount = new PropertyWithEventSynchronized<Integer>("OrderCount");
	public final PropertyWithEventSynchronized<Boolean> IsReadyForAutoAssignment = new PropertyWithEventSynchronized<Boolean>("IsReadyForAutoAssignment");

	private final PropertyChangedEventListener<Boolean> _listenerIsReadyForAutoAssigment = new PropertyChangedEventListener<Boolean>() {
		@Override
		public void onPropertyChanged(Boolean oldValue_, Boolean newValue_)
		{
			// Setting the property to null does not refresh the UI.
			if (newValue_ != null)
				refreshUI();
		}
	};

	public ServiceContent_1_2(int applicationType_, String sessionID_, String login_, String address1_, String address2_, String password_, long role_,
			int extraDataVersion_, DataReaderLevel extraDataLevel_, CxMainService owner_) throws CxInvalidPostLogonRequestResult
	{
		super(applicationType_, sessionID_, login_, address1_, address2_, password_, role_, extraDataVersion_, extraDataLevel_, owner_);
		// Registration happens after the base constructor returns, so changes made during base
		// construction are not seen by this listener.
		IsReadyForAutoAssignment.register(_listenerIsReadyForAutoAssigment);
		RequestHelper.setCanRepqatRequest(true);
		CxLog.w(getAfterLogonInfo().Parkings == null ? "WARNING!!! Parkings is null" : ("Parkings count: " + getAfterLogonInfo().Parkings.length));
	}

	protected NamedItem[] getRunOrArrivalTimes(AfterLogonInfo afterLogonInfo_)
	{
		// Prefers RunTimes and falls back to ArrivalTimes only when RunTimes is null.
		return afterLogonInfo_.RunTimes == null ? afterLogonInfo_.ArrivalTimes : afterLogonInfo_.RunTimes;
	}

	@Override
	protected OrdersModuleBase createOrdersModule(CxMainService owner_, ServiceContent<AfterLogonInfo, TerminalParams> oldContent_, boolean hasSameOrder_, AfterLogonInfo afterLogonInfo_)
	{
		// The old orders module is handed over only when hasSameOrder_ is true; otherwise the new
		// module gets null.
		return new OrdersModule_1_2<ServiceContent_1_2>(this, hasSameOrder_ ? oldContent_.getModuleOrders() : null, owner_, getRunOrArrivalTimes(afterLogonInfo_));
	}

	@Override
	protected CarModuleBase createCarModule(CxMainService owner_, NamedDefaultItem[] cars_, PropertyWithEventSynchronized<Long> idRoadsideTariffProperty_)
	{
		return new CarModule_1_2<Car, ServiceContent_1_2>(this, cars_, owner_, idRoadsideTariffProperty_, "Taxi.Car_1_2");
	}

	@Override
	protected PublicPropertiesModule<AfterLogonInfo, TerminalParams> createPropertiesModule(AfterLogonInfo afterLogonInfo_, TerminalParams params_)
	{
		// Unlike the orders module, the properties module receives both lists separately rather
		// than the single choice from getRunOrArrivalTimes.
		return new PublicPropertiesModule_1_2(this, afterLogonInfo_.ArrivalTimes, afterLogonInfo_.RunTimes);
	}

	@Override
	protected void afterReadParameters()
	{
		ZonesManager.getInstance().setNewZoneInfo(getAfterLogonInfo().getZonesAsHashTable());
	}

	@Override
	protected AfterLogonInfo readAfterLogonInfo(int extraDataVersion_, DataReaderLevel extraDataLevel_) throws IOException
	{
		final AfterLogonInfo afterLogonInfo = new AfterLogonInfo(extraDataVersion_, extraDataLevel_);
		// When the server sent no zones, they are read from ZONES.dat instead.
		if (afterLogonInfo.ZonesInfoList == null)
			afterLogonInfo.ZonesInfoList = CachedDataUtils.readFromFile(_owner, "ZONES.dat", new BinaryRWHelper.ReadAction<ZoneInfo[]>() {
				@Override
				public ZoneInfo[] read(DataReaderLevel level_) throws IOException
				{
					// Skips the leading CRC int written by the matching write action before
					// reading the zone list.
					level_.readNInt();
					return AfterLogonInfo.readZonesInfo(level_);
				}
			});
		else
		{
			// A list without a CRC is kept in memory but not written to the cache file.
			if (afterLogonInfo.ZonesInfoCRC != null)
				CachedDataUtils.writeToFile(_owner, "ZONES.dat", new BinaryRWHelper.WriteAction() {
					@Override
					public void write(DataWriterLevel level_) throws IOException
					{
						level_.putInt(afterLogonInfo.ZonesInfoCRC);
						ArraySerializer.write(afterLogonInfo.ZonesInfoList, level_);
					}
				});
		}

		if (afterLogonInfo.Parkings == null)
			afterLogonInfo.Parkings = CachedDataUtils.readFromFile(_owner, "PARKINGS.dat", new BinaryRWHelper.ReadAction<Parking[]>() {
				@Override
				public Parking[] read(DataReaderLevel level_) throws IOException
				{
					level_.readNInt();
					Integer count = level_.readNInt();
					if (count == null)
						return null;
					else
					{
						Parking[] parkings = new Parking[count];
						for (int i = 0; i < parkings.length; i++)
						{
							Parking newParking = new Parking();
							newParking.read(level_);
							parkings[i] = newParking;
						}

						return parkings;
					}
				}
			});
		else
		{
			// Written as the CRC followed by the array, which is the layout the read action above
			// consumes.
			if (afterLogonInfo.ParkingsCRC != null)
				CachedDataUtils.writeToFile(_owner, "PARKINGS.dat", new BinaryRWHelper.WriteAction() {
					@Override
					public void write(DataWriterLevel level_) throws IOException
					{
						level_.putInt(afterLogonInfo.ParkingsCRC);
						ArraySerializer.write(afterLogonInfo.Parkings, level_);
					}
				});
		}

		return afterLogonInfo;
	}

	@Override
	protected TerminalParams getTerminalParams()
	{
		return getAfterLogonInfo().getTerminalParams();
	}

	@Override
	protected int getCPVersion()
	{
		return 2;
	}

	@Override
	protected void setParamsFeaturesIndex()
	{
		// Copies FeaturesIndex from the current terminal params into the settings.
		getSettings().setFeaturesIndex(getTerminalParams().FeaturesIndex);
	}
}
