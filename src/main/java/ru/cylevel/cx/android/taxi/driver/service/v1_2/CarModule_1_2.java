/*
 * Adds parking statistics and auto-assignment handling on top of the shared car module. start
 * builds two live data views of the current parking: one general, and one filtered by the car's
 * default group. It then registers listeners so that a change of parking or group reloads or
 * closes those views. Each view change copies car and order counts into owner properties, whose
 * listeners rebuild the CurrentParkingInfo value. Sync and async call tables expose the visible
 * parking list, its CRC, extra parking info and the auto-assignment flag, the last two through
 * remote calls keyed by the current car.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_2;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.data.StringRequestResult;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.service.common.CarModule;
import ru.cylevel.cx.android.taxi.driver.service.common.GenericDataProxyWrapper;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializableArgs;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.data.ParkingInfo;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemSelector;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

/**
 * Car module parameterised by the car type and service content, fixing the logon info and terminal
 * parameter types to AfterLogonInfo and TerminalParams.
 */
public class CarModule_1_2<TCar extends Car, TServiceContent extends ServiceContent_1_2>
	extends CarModule<TCar, AfterLogonInfo, TerminalParams, TServiceContent> {

	public CarModule_1_2( //
		TServiceContent owner_, //
		NamedDefaultItem[] availableCars_, //
		CxMainService service_, //
		PropertyWithEventSynchronized<Long> propertyIDRoadsideOrderTaxTariff_, //
		String carDataProxyTypeName_) {
		super(owner_, availableCars_, service_, propertyIDRoadsideOrderTaxTariff_, carDataProxyTypeName_);
	}

	/**
	 * Filter used by getParkings that keeps only parkings whose IsVisible flag is set.
	 */
	public static final ItemSelector<Parking> SELECTOR_VISIBLE_PARKING = new ItemSelector<Parking>() {
		@Override
		public boolean allow(Parking item_) {
			return item_.IsVisible;
		}
	};

	@Override
	public void start() {
		// The super call runs first, then the views are created and only after that are the
		// property listeners registered, so no listener can reach a view field that is still null;
		// the listeners must not fire before start has run.
		super.start();

		// General view of the current parking, queried by IDParking alone; its rows supply
		// CarsCount and DefaultOrderCount.
		_viewCurrentParkingInfo = new GenericDataProxyWrapper<ParkingInfo>( //
			"Taxi.ParkingInfo", //
			"Taxi.Parkings.Info.ByID", //
			true, //
			getOwner().getProxyRepository()) { //

			@Override
			protected ParamValue[] getParameters() {
				return new ParamValue[] { //
				new ParamValue("IDParking", getOwner().IDCurrentParking.get()) };
			}

			@Override
			public void onError(boolean isConnectionError_, String message_) {
				super.onError(isConnectionError_, message_);
				// Besides the base error handling, a load failure marks the whole module as failed
				// with a message about the current parking.
				setModuleFailure("Не удалось загрузить информацию о текущей стоянке");
			}

			@Override
			protected void beforeSubscribeOnDelta() {
				// Refreshing counts before delta subscription and after every update, insert or
				// delete keeps the owner properties in step with the first row of the view.
				checkCurrentParkingInfo();
			}

			@Override
			public void onDeltaUpdate(DataProxy owner_, DataItem item_) {
				super.onDeltaUpdate(owner_, item_);
				checkCurrentParkingInfo();
			}

			@Override
			public void onDeltaInsert(DataProxy owner_, DataItem item_) {
				super.onDeltaInsert(owner_, item_);
				checkCurrentParkingInfo();
			}

			@Override
			public void onDeltaDelete(DataProxy owner_, DataItem item_) {
				super.onDeltaDelete(owner_, item_);
				checkCurrentParkingInfo();
			}

		};

		// Group-filtered view of the current parking, queried by IDParking and the resolved
		// default group ID; its first row supplies OrderCount.
		_viewCurrentParkingInfoByGroup = new GenericDataProxyWrapper<ParkingInfo>( //
			"Taxi.ParkingInfo", //
			"Taxi.Parkings.Info.ByGroupAndID", //
			true, //
			getOwner().getProxyRepository()) { //

			@Override
			protected ParamValue[] getParameters() {
				return new ParamValue[] { //
				new ParamValue("IDParking", getOwner().IDCurrentParking.get()), //
				new ParamValue("IDGroup", CarModule_1_2.this.getDefaultGroupID()) //
			};
			}

			@Override
			public void onError(boolean isConnectionError_, String message_) {
				super.onError(isConnectionError_, message_);
				setModuleFailure("Не удалось загрузить информацию группы о текущей стоянке");
			}

			@Override
			protected void beforeSubscribeOnDelta() {
				checkCurrentParkingInfo();
			}

			@Override
			public void onDeltaUpdate(DataProxy owner_, DataItem item_) {
				super.onDeltaUpdate(owner_, item_);
				checkCurrentParkingInfo();
			}

			@Override
			public void onDeltaInsert(DataProxy owner_, DataItem item_) {
				super.onDeltaInsert(owner_, item_);
				checkCurrentParkingInfo();
			}

			@Override
			public void onDeltaDelete(DataProxy owner_, DataItem item_) {
				super.onDeltaDelete(owner_, item_);
				checkCurrentParkingInfo();
			}

		};

		// All four count properties share one listener, so a change to any of them rebuilds
		// CurrentParkingInfo from the current values of all four.
		getOwner().DefaultParkNumber.register(_listenerCurrentParkingPropertyChanged);
		getOwner().DefaultOrderCount.register(_listenerCurrentParkingPropertyChanged);
		getOwner().CarsCount.register(_listenerCurrentParkingPropertyChanged);
		getOwner().OrderCount.register(_listenerCurrentParkingPropertyChanged);

		getOwner().IDCurrentParking.register(_listenerIDCurrentParking);
		getOwner().DefaultGroupID.register(_listenerDefaultGroupID);
	}

	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
		super.registerSyncMethods(methods_);

		methods_.put("Taxi.IsReadyForAutoAssignment", new SyncCallMethod() {
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				// Boolean.TRUE.equals maps a null flag to false, so the caller always receives a
				// Boolean.
				results_.getValues().add(new ParamValue("Result", Boolean.TRUE.equals(getOwner().IsReadyForAutoAssignment.get())));
			}
		});

		methods_.put("Taxi.GetParkingsList", new SyncCallMethod() {
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				// Returns the cached visible parkings from getParkings, not the full logon list,
				// encoded by DataHelper.putAsBase64.
				DataHelper.putAsBase64(getParkings(), results_, "список стоянок");
			}

		});

		methods_.put("Taxi.GetParkingsCRC", new SyncCallMethod() {
			public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
				// The CRC comes from the logon info as received, so it describes the full parking
				// list rather than the visible subset.
				results_.getValues().add(new ParamValue("Result", getOwner().getAfterLogonInfo().ParkingsCRC));
			}
		});
	}

	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_) {
		super.registerAsyncMethods(methods_);

		methods_.put("Taxi.GetParkingExtraInfo", new AsyncCallMethod() {
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_) {
				// Both IDs are checked before any remote call; a missing parking or missing
				// current car fails the call immediately and reports it as not a connection error.
				Long idParking = (Long) params_.getConstValue("IDParking");
				Long idCar = getOwner().IDCurrentCar.get();

				if (idParking == null) {
					callFailed(id_, "Не указана стоянка", false);
					return;
				}

				if (idCar == null) {
					callFailed(id_, "Отсутствует текущая машина", false);
					return;
				}

				// Arguments are sent in the order car ID, parking ID.
				getRemoteCallController().startRemoteCall( //
					new TypedRemoteCall<StringRequestResult>( //
						"Taxi.GetParkingExtraInfo", //
						id_, //
						new BinarySerializableArgs( //
							idCar, //
							idParking)) {

						@Override
						protected void onSuccessTyped(StringRequestResult result_, boolean doneOnline_) {
							String message = result_.getValue();
							// A null or empty server string is replaced by a fixed explanatory
							// message, so a successful call always returns non-empty text under
							// RESULT.
							if (message == null || message.length() == 0)
								message = "Не удалось получить информацию о стоянке. Сервер не вернул результат";
							callSuccess(id_, new ParamValue("RESULT", message));
						}

						@Override
						public StringRequestResult readTypedResult(DataReaderLevel level_) throws IOException {
							return new StringRequestResult(level_);
						}

						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_) {
							callFailed(id_, getRCErrorMessage(
								errorMessage_,
								"Не удалось получить информацию о стоянке",
								isConnectionError_), isConnectionError_);
						}
					});
			}
		});

		methods_.put("Taxi.SetReadyForAutoAssignment", new AsyncCallMethod() {
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_) {
				// A missing or non-Boolean VALUE is treated as false.
				boolean value = Boolean.TRUE.equals(params_.getConstValue("VALUE"));
				Long idCar = getOwner().IDCurrentCar.get();

				if (idCar == null) {
					callFailed(id_, "Отсутствует текущая машина", false);
					return;
				}

				getRemoteCallController().startRemoteCall( //
					new TypedRemoteCall<RequestResult>( //
						"Taxi.SetReadyForAutoAssignment", //
						id_, //
						new BinarySerializableArgs( //
							idCar, //
							value)) {

						@Override
						protected void onSuccessTyped(RequestResult result_, boolean doneOnline_) {
							// The local flag changes only after the server confirms; on error it
							// keeps its previous value.
							getOwner().IsReadyForAutoAssignment.set(value);
							getOwner().callSuccess(id_);
						}

						@Override
						public RequestResult readTypedResult(DataReaderLevel level_) throws IOException {
							return new RequestResult(level_);
						}

						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_) {
							callFailed(id_, getRCErrorMessage(
								errorMessage_,
								"Не удалось изменить состояние автоназначения",
								isConnectionError_), isConnectionError_);
						}
					});
			}
		});
	}

	/**
	 * Both views are created in start and opened or closed by the parking and group listeners.
	 */
	private GenericDataProxyWrapper<ParkingInfo> _viewCurrentParkingInfo;
	private GenericDataProxyWrapper<ParkingInfo> _viewCurrentParkingInfoByGroup;

	private void updateCurrentParkingInfo() {
		// The group-filtered order count takes precedence, falling back to the general one; for
		// example OrderCount null and DefaultOrderCount 5 shows 5.
		Integer ordersCount = getOwner().OrderCount.get();
		if (ordersCount == null)
			ordersCount = getOwner().DefaultOrderCount.get();

		getOwner().CurrentParkingInfo.set( //
			ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo.getInfo( //
				getParkingName(getOwner().IDCurrentParking.get()), //
				getOwner().DefaultParkNumber.get(), //
				getOwner().CarsCount.get(), //
				ordersCount));
	}

	private final PropertyChangedEventListener<Integer> _listenerCurrentParkingPropertyChanged = new PropertyChangedEventListener<Integer>() {
		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			updateCurrentParkingInfo();
		}
	};

	/**
	 * Reads the first row of each view, treating a missing proxy or empty view as null; a null row
	 * clears the matching properties instead of keeping stale counts.
	 */
	private void checkCurrentParkingInfo() {
		final GenericDataProxy<ParkingInfo> psInfo = _viewCurrentParkingInfo.get();
		final GenericDataProxy<ParkingInfo> psInfoByGroup = _viewCurrentParkingInfoByGroup.get();

		final ParkingInfo pi = psInfo == null ? null : psInfo.firstOrNull();
		final ParkingInfo piByGroup = psInfoByGroup == null ? null : psInfoByGroup.firstOrNull();

		// Each property set here is a count property watched by
		// _listenerCurrentParkingPropertyChanged, which is how view changes reach
		// CurrentParkingInfo.
		getOwner().CarsCount.set(pi == null ? null : pi.CarsCount);
		getOwner().DefaultOrderCount.set(pi == null ? null : pi.OrdersCount);

		getOwner().OrderCount.set(piByGroup == null ? null : piByGroup.OrdersCount);
	}

	/**
	 * Returns one of two placeholder texts: "not specified" when the ID is null, or "not found"
	 * when there is no parking list or no entry matches. Otherwise it returns the name of the
	 * first matching parking.
	 */
	private String getParkingName(Long idParking_) {
		final Parking[] parkings = getOwner().getAfterLogonInfo().Parkings;
		String parkingName = idParking_ == null ? "<Стоянка не указана>" : "<Стоянка не найдена>";

		if (parkings == null || idParking_ == null)
			return parkingName;

		for (Parking parking : parkings) {
			if (parking.ID == idParking_)
				return parking.Name;
		}

		return parkingName;
	}

	private PropertyChangedEventListener<Long> _listenerIDCurrentParking = new PropertyChangedEventListener<Long>() {
		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {
			onIDCurrentParkingChanged(oldValue_, newValue_);
		}
	};

	/**
	 * getDefaultGroupID turns a missing group into 0, so 0 is the value that means "no group"
	 * here.
	 */
	private boolean hasDefaultGroup() {
		Long idDefaultGroup = getDefaultGroupID();
		return idDefaultGroup != null && idDefaultGroup != 0;
	}

	private PropertyChangedEventListener<Long> _listenerDefaultGroupID = new PropertyChangedEventListener<Long>() {
		@Override
		public void onPropertyChanged(Long oldValue_, Long newValue_) {

			// The group view reacts to group changes only when the owner reports getCPVersion
			// equal to 2; for other values this listener does nothing.
			int cpv = getOwner().getCPVersion();

			if (cpv == 2) {
				// A null or zero group closes the group view. A real group opens it only when a
				// parking is selected, because the view's query needs IDParking.
				if (newValue_ == null || newValue_ == 0)
					_viewCurrentParkingInfoByGroup.close();
				else if (getOwner().IDCurrentParking.isNotNull())
					_viewCurrentParkingInfoByGroup.startLoad();
				getOwner().refreshUI();
			}
		}
	};

	@Override
	protected String getParkingInfoByID(Long idParking_) {
		return getParkingName(idParking_);
	}

	@Override
	protected void updateCurrentCarInfo(TCar currentCar) {
		super.updateCurrentCarInfo(currentCar);

		// A null car clears all group, park, order-count and auto-assignment properties to null.
		// Setting DefaultGroupID also triggers the group listener.
		boolean needClear = currentCar == null;

		getOwner().DefaultGroupID.set(needClear ? null : currentCar.DefaultGroupID);
		getOwner().DefaultParkNumber.set(needClear ? null : currentCar.DefaultParkNumber);
		getOwner().DefaultOrderCount.set(needClear ? null : currentCar.DefaultOrderCount);

		getOwner().IsReadyForAutoAssignment.set(needClear ? null : currentCar.IsReadyForAutoAssignment);
	}

	@Override
	protected boolean canRequestParkingInfo() {
		// Reads the flag directly from the current terminal parameters, with no null check on them
		// here.
		return getOwner().Params.get().CanGetCarsInfoOnParking;
	}

	@Override
	protected boolean useStaticParkingInfo() {
		return false;
	}

	@Override
	protected Long getDefaultGroupID() {

		TerminalParams params = getOwner().Params.get();

		// A DefaultGroupID extra in the terminal parameters wins over the car's property. If both
		// are missing the result is 0, never null, so params null and property null gives 0.
		@SuppressWarnings("unchecked")
		Long result = params == null ? null : (Long) params.getExtra("DefaultGroupID");

		if (result == null)
			result = getOwner().DefaultGroupID.get();

		return result == null ? 0 : result;

	}

	/**
	 * Computed once on the first getParkings call and then reused, so later changes to the logon
	 * parking list are not reflected.
	 */
	private Parking[] _visibleParkings;

	@Override
	public Parking[] getParkings() {
		if (_visibleParkings == null) {
			List<Parking> list = CxCollections.select(getOwner().getAfterLogonInfo().Parkings, SELECTOR_VISIBLE_PARKING);
			_visibleParkings = list.toArray(new Parking[list.size()]);
		}

		return _visibleParkings;
	}

	protected void onIDCurrentParkingChanged(Long oldValue_, Long newValue_) {
		// Clearing the parking closes both views. Selecting one always loads the general view, and
		// loads the group view only when a non-zero default group exists.
		if (newValue_ == null) {
			_viewCurrentParkingInfo.close();
			_viewCurrentParkingInfoByGroup.close();
		} else {
			_viewCurrentParkingInfo.startLoad();
			if (hasDefaultGroup())
				_viewCurrentParkingInfoByGroup.startLoad();
		}

		// The bare parking name is shown at once; updateCurrentParkingInfo replaces it with the
		// combined text when a count property changes.
		getOwner().CurrentParkingInfo.set(getParkingInfoByID(newValue_));

	}
}
