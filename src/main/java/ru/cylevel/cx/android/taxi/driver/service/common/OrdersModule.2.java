package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.android.taxi.driver.utils.Params;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.OrderAddress;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.utils.EventListener1;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public abstract class OrdersModule<TOrder extends Order, TAfterLogonInfo extends AfterLogonInfo, TAcceptedOrderInfo extends AcceptedOrderInfo, TTerminalParams extends TerminalParams, TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
		extends ServiceModuleBase implements OrdersModuleBase {

	private TServiceContent _owner;
	protected ITaximeter CurrentTaximeter;

	/** Код тарифа для заказа */
	public final PropertyWithEventSynchronized<Long> IDRoadsideOrderTaxTariff;
	/** Тариф для активного или назначенного заказа */
	public final PropertyWithEventSynchronized<ITaxTariff> CurrentOrderTaxTariff;
	/** Тариф по умолчанию для зазакза "с улицы" (в режиме ждем заказ) */
	public final PropertyWithEventSynchronized<ITaxTariff> RoadsideOrderTaxTariff;

	private ArrayList<TOrder> _ordersCache;
	private final ServiceModuleBase _module = this;
	private GenericDataProxyWrapper<OrderAddress> _viewDestinations;
	private GenericDataProxyWrapper<ActiveMarkup> _viewActiveMarkups;
	private GenericDataProxyWrapper<Markup> _viewMarkups;
	private GenericDataProxyWrapper<TOrder> _viewCurrentOrder;
	private GenericDataProxyWrapper<TOrder> _viewReservedOrders;
	private GenericDataProxyWrapper<TOrder> _viewActiveOrders;
	private final CxMainService _service;
	private final NamedItem[] _runTimes;


	@SuppressWarnings("unchecked")
	public OrdersModule(TServiceContent owner_, final OrdersModuleBase oldModule_, CxMainService service_,
			NamedItem[] runTimes_) {
		super(owner_);
		_runTimes = runTimes_;
		_service = service_;
		_owner = owner_;
		OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent> oldModule = 
				getOldModule(oldModule_);

		if (oldModule != null) {
			// A replaced module hands over its taximeter and the current order tariff value. The
			// roadside tariff id and the roadside tariff start empty and must be set again.
			CurrentTaximeter = oldModule.CurrentTaximeter;
			IDRoadsideOrderTaxTariff = new PropertyWithEventSynchronized<Long>("IDRoadsideOrderTaxTariff");
			CurrentOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("CurrentOrderTaxTariff",
					oldModule.CurrentOrderTaxTariff.get());
			RoadsideOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("RoadsideOrderTaxTariff");
		} else {
			IDRoadsideOrderTaxTariff = new PropertyWithEventSynchronized<Long>("IDRoadsideOrderTaxTariff");
			CurrentOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("CurrentOrderTaxTariff");
			RoadsideOrderTaxTariff = new PropertyWithEventSynchronized<ITaxTariff>("RoadsideOrderTaxTariff");
		}
	}

	/**
	 * Метод позволяет получить ссылку на свойство IDRoadsideOrderTaxTariff.
	 */
	@Override
	public PropertyWithEventSynchronized<Long> getIDRoadsideOrderTaxTariffProperty() {
		return IDRoadsideOrderTaxTariff;
	}
	
	public boolean hasCurrentOrderTaxTariff() {
		ITaxTariff tariff = CurrentOrderTaxTariff.get();
		// The empty tariff instance is compared by reference. It counts as "no tariff" just like
		// null.
		return tariff != null && tariff != getTaxTariffEmptyInstance();
	}
	
	public ITaxTariff getCurrentOrderTaxTariff() {
		ITaxTariff result = CurrentOrderTaxTariff.get();
		// Callers see null both for an unset tariff and for the empty instance.
		if (result == getTaxTariffEmptyInstance())
			result = null;
		return result;
	}

	public ITaxTariff getRoadsideOrderTaxTariff() {
		ITaxTariff result = RoadsideOrderTaxTariff.get();
		if (result == getTaxTariffEmptyInstance())
			result = null;
		return result;
	}
	
	public boolean canDoRoadsideOrders() {
		boolean hasTariff = hasRoadsideOrderTariff();		
		// Roadside orders need the parameter flag, a real roadside tariff and a running GPS
		// service. All three are required.
		return getOwner().Params.get().CanDoRoadsideOrders && hasTariff && GpsService.hasInstance();
	}
	
	public boolean hasRoadsideOrderTariff() {
		ITaxTariff tariff = RoadsideOrderTaxTariff.get();		
		return tariff != null && tariff != getTaxTariffEmptyInstance();
	}

	@SuppressWarnings("unchecked")
	private OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent> getOldModule(
			final OrdersModuleBase oldModule_) {
		OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent> oldModule;
		try {
			// The cast checks only that oldModule_ is an OrdersModule. Type arguments are erased
			// and are not checked here. On failure the module starts as if there were no old
			// module.
			oldModule = (OrdersModule<TOrder, TAfterLogonInfo, TAcceptedOrderInfo, TTerminalParams, TServiceContent>) oldModule_;
		} catch (Exception ex_) {
			oldModule = null;
			CxLog.w(ex_, "Unable to cast old OrdersModule to the type " + getClass().getName());
		}
		return oldModule;
	}

	protected TServiceContent getOwner() {
		return _owner;
	}

	@Override
	public void start() {
		// The views must exist before anything below runs, since startLoad and the registered
		// listeners use them.
		createViews();
		// Distance and speed feed the taximeter only when GPS exists. Tracking restarts after a
		// module restart only if the current order state is 5 or 3.
		if (GpsService.hasInstance()) {
			initLocationHandlers();
			Integer currentOrderState = getOwner().CurrentOrderState.get();
			if (currentOrderState != null
					&& (currentOrderState == 5 || currentOrderState == 3))
				GpsService.getInstance().startTracking();
		} else {
			// With no GPS the taximeter speed is forced to 0, so it does not keep the speed it had
			// before.
			if (CurrentTaximeter != null) {
				CxLog.w("GpsService is not available. Will set CurrentTaximeter.CurrSpeed to 0");
				CurrentTaximeter.setCurrSpeed(0);
			}
		}

		getOwner().CurrentState.register(_currentStateChanged);
		getOwner().IDCurrentCar.register(_idCurrentCarChanged);
		IDRoadsideOrderTaxTariff.register(_idRoadsideOrderTaxTariffChanged);
		getOwner().CurrentOrderNotifyResult.register(_notifyResultChanged);

		_viewMarkups.startLoad();
		getOwner().getSettings().EventSetParam.register(_eventOnSetParam);
		Integer currentState = getOwner().CurrentState.get();

		// If the state is 1, or no car is set, the module is ready at once and no orders are
		// loaded.
		if (currentState == 1)
			setReady();
		else {
			if (getOwner().IDCurrentCar.isNull()) {
				setReady();
			} else {
				boolean onOrder = currentState == 3;
				boolean accepted = currentState == 7;
				// When startLoad returns true and the driver is neither on an order nor accepted,
				// the module is ready now. Otherwise it stays in processing while order data
				// loads. When startLoad returns false and the driver is on an order, markups and
				// destinations are loaded directly.
				if (_viewCurrentOrder.startLoad()) {
					if (!onOrder && !accepted) {
						checkModuleReady();
						setReady();
					} else
						setProcessing("Загрузка информации о текущих заказах");
				} else {
					if (onOrder)
						loadMarkupsAndDestinations(false);
				}
				// Reserved orders always load once a car is set. Active orders load only when that
				// notification is enabled.
				_viewReservedOrders.startLoad();
				if (isActiveOrdersNotificationEnabled())
					_viewActiveOrders.startLoad();
			}
		}
	}

	protected void loadMarkupsAndDestinations(boolean disableLoadData_) {
		_viewActiveMarkups.startLoad();
		if (!useStaticAddressesInfo())
			_viewDestinations.startLoad();
	}

	private void loadMarkupsDestinationsAndDiscount() {
		loadMarkupsAndDestinations(false);
		checkAndLoadDiscountInfo();
	}

	PropertyChangedEventListener<Integer> _notifyResultChanged = new PropertyChangedEventListener<Integer>() {
		@Override
		public void onPropertyChanged(Integer oldValue_, Integer newValue_) {
			if (newValue_ != null && newValue_ == 1)
				checkStartWaiting(true);
		};
	};

	/**
	 * Признак того, что адреса текущего заказа изменились и должны быть
	 * загружены повторно.
	 */
	private boolean _addressesChanged = true;

	protected void initLocationHandlers() {
		// The listeners read CurrentTaximeter on every event, so a taximeter set later is picked
		// up. Events are dropped while it is null.
		GpsService.getInstance().TrackedDistance.register(new PropertyChangedEventListener<Double>() {
			@Override
			public void onPropertyChanged(Double oldValue_, Double newValue_) {
				if (CurrentTaximeter != null)
					CurrentTaximeter.setCurrDistance(newValue_);
			}
		});
		
		GpsService.getInstance().LastSpeed.register(new PropertyChangedEventListener<Double>() {
			@Override
			public void onPropertyChanged(Double oldValue_, Double newValue_) {
				if (CurrentTaximeter != null)
					CurrentTaximeter.setCurrSpeed(newValue_.intValue());
			}
		});
	}

	@Override
	public byte[] getOfflineData() {
		// Returns null both when caching is off and when writing fails. A write error is logged,
		// not thrown.
		if (shouldWriteToCache()) {
			try {
				return 
						BinaryRWHelper.write(new BinaryRWHelper.WriteAction() {
							
							@Override
							public void write(DataWriterLevel level_) throws IOException {
								writeOfflineData(level_);								
							}
						});
			} catch (IOException e) {
				CxLog.w(e, "Error while writing orders module offline data");
			}
		}
		return null;
	}

	private final EventListener1<Params.EventArgs> _eventOnSetParam = new EventListener1<Params.EventArgs>() {
		@Override
		public void processEvent(Params.EventArgs arg_) {
			if ("ORDERS_BACKGROUND_NOTIFY".equals(arg_.getName())) {
				// Any value other than TRUE, including null, closes the active orders view. TRUE
				// starts loading only in a state other than null, 0 or 1 and with a car set.
				if (Boolean.TRUE.equals(arg_.getValue())) {
					Integer state = getOwner().CurrentState.get();
					if (state != null && state != 0 && state != 1)
						if (getOwner().IDCurrentCar.isNotNull())
							_viewActiveOrders.startLoad();
				} else
					_viewActiveOrders.close();
			}
		}

	};

	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
		// Each key is the name a caller uses. Most methods return their value under "RESULT".
		methods_.put("Taxi.GetCurrentOrderDiscountedCost",
				new SyncCallMethod() {

					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						Integer currentState = getOwner().CurrentOrderState
								.get();
						// при наличии таксометра пересчитываем стоимость
						// активного заказа
						if (currentState != null
								&& hasTaximeter()
								&& currentState != null
								&& OrderStates.isActiveOrMovingToOrder(currentState)) {
							getOwner().CurrentOrderCost
									.set(getTaximeterCost());
						}

						results_.getValues().add(
								new ParamValue("RESULT",
										getDiscountedCost()));
					}
				});

		methods_.put("Taxi.GetCurrentOrderCost",
				new SyncCallMethod() {

					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						Integer currentState = getOwner().CurrentOrderState
								.get();
						// Without a taximeter, or in other states, the last stored cost is
						// returned as it is.
						if (currentState != null && hasTaximeter()
								&& OrderStates.isActiveOrMovingToOrder(currentState)){
							getOwner().CurrentOrderCost
									.set(getTaximeterCost());
						}

						results_.getValues().add(
								new ParamValue("RESULT", getOwner().CurrentOrderCost.get()));
					}
				});
		methods_.put("Taxi.HasTaximeter", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", hasTaximeter()));
			}
		});
		methods_.put("Taxi.HasCurrentOrderTaxTaxriff", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", getCurrentOrderTaxTariff() != null));
			}
		});
		methods_.put("Taxi.IsTaximeterActive", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", isTaximeterActive()));
			}
		});
		methods_.put("Taxi.GetTaximeterDetail", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				String result = getTaximeterDetailCostShort();
				results_.getValues().add(new ParamValue("RESULT", result));
			}
		});
		methods_.put("Taxi.GetTaximeterAreas",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						DataHelper.putAsBase64(getAreaList(), results_, "список режимов");
					}
				});
		methods_.put("Taxi.GetRoadsideTariffAreas",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						DataHelper.putAsBase64(getRoadsideTariffAreaList(), results_, "список режимов");
					}
				});		
		methods_.put("Taxi.GetTaximeterAreasInfo",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						DataHelper.putAsBase64(
								getAreaList(),
								results_,
								"список режимов");
						results_.getValues().add(
								new ParamValue("CURRENT",
										getCurrentArea()));
					}
				});
		methods_.put("Taxi.HasTaximeterAreas",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {						
						results_.getValues().add(
								new ParamValue("CURRENT",
										hasTaximeterAreas()));
					}
				});
		
		methods_.put("Taxi.GetCurrentAreaName", _syncMethodGetCurrentAreaName);
		methods_.put("Taxi.GetAvailableAreasText",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						StringBuilder b = null;
						ITaximeter taximeter = CurrentTaximeter;
						if (taximeter != null) {
							NamedItem[] areas = taximeter.getAreaList();
							NamedItem item;
							// Areas with a null or empty name are skipped. For names "A", "" and
							// "B" the text is "A/B". The result is null when there is no taximeter
							// or no named area.
							for (int i = 0; i < areas.length; i++) {
								item = areas[i];
								if (item.Name == null
										|| item.Name.length() == 0)
									continue;
								if (b == null)
									b = new StringBuilder(item.Name);
								else
									b.append("/").append(item.Name);
							}
						}
						results_.getValues().add(
								new ParamValue("RESULT",
										(b == null ? null : b.toString())));
					}
				});
		methods_.put("Taxi.SetTaximeterCurrentArea",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						Integer currentState = getOwner().CurrentOrderState
								.get();
						// params_[0] must hold a Long.
						Long areaId = (Long) params_[0].getValue();
						boolean allowBeforeOrder = 
								getOwner().Params.get().CanSkipOrdersStates;
						
						
						// The area can change only during an active order, or in state 3 when
						// CanSkipOrdersStates is set. Otherwise the call is only logged and
						// returns no result.
						if (currentState != null
								&& (OrderStates.isActiveOrder(currentState) || 
										(currentState == 3 && allowBeforeOrder))
								) {
							setCurrentArea(areaId);
							CxLog.w(
									"Service: Taximeter area changed, new value: {0}",
									areaId);
						} else {
							CxLog.w(
									"Service: Unable to set taximeter area. Invalid order state: {0}",
											currentState);
						}

					}
				});

		methods_.put("Taxi.GetCurrentOrderDistance",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						results_.getValues().add(
								new ParamValue("RESULT",
										getDistance()));
					}
				});

		methods_.put("Taxi.CanSetOrderCost",
				new SyncCallMethod() {
					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						results_.getValues()
								.add(new ParamValue("RESULT",
										!hasTaximeter()
												&& getOwner().Params.get().CanSetOrderCost));
					}
				});

		methods_.put("Taxi.ShouldReloadAddresses",
				new SyncCallMethod() {

					@Override
					public void perform(ParamValue[] params_,
							ParameterValuesParcelable results_) {
						results_.getValues().add(
								new ParamValue("RESULT", _addressesChanged));
					}
				});

		methods_.put("Taxi.GetAddresses", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				DataHelper.putAsBase64(getOwner().CurrentOrderAddresses.get(), results_, "информацию о адресах");
			}
		});		

		methods_.put("Taxi.HasOrdersCache", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(
						new ParamValue("RESULT", hasOrdersCache()));
			}
		});

		methods_.put("Taxi.GetClientPhone", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				String result = getClientPhone();
				// Numbers starting with 7 get a leading plus: "71234" becomes "+71234".
				if (result != null && result.length() > 0 && result.startsWith("7"))
					result = "+" + result;
				results_.getValues().add(new ParamValue("RESULT", result));
			}
		});
		methods_.put("Taxi.CanDirectCallToClient", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				// A direct call also needs a usable phone on the current order.
				results_.getValues().add(new ParamValue("RESULT", getOwner().Params.get().CanDirectCallToClient && getClientPhone() != null));
			}
		});
		methods_.put("Taxi.CanCreateRoadsideOrders", new SyncCallMethod() {

			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				Integer state = getOwner().CurrentState.get();
				// A null state counts the same as state 8, so no roadside orders are offered.
				boolean isOnTrading = state == null || state == 8;
				
				results_.getValues().add(new ParamValue("RESULT", !isOnTrading && canDoRoadsideOrders()));
			}
		});

		methods_.put("Taxi.NotifyOrderChanged", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", !useStaticAddressesInfo()));
			}
		});		
	}
	
	private String getClientPhone() {
		// RecallPhone wins over Phone. A value that is blank after trimming counts as missing. The
		// result is null when there is no current order.
		TOrder currentOrder = _viewCurrentOrder.get() == null ? null : _viewCurrentOrder.get().firstOrNull();
		if (currentOrder != null) {
			String result = currentOrder.RecallPhone == null ? null : currentOrder.RecallPhone.trim();
			if (result != null && result.length() > 0)
				return result;

			result = currentOrder.Phone == null ? null : currentOrder.Phone.trim();
			if (result != null && result.length() > 0)
				return result;
		}
		return null;
	}

	/**
	 * Есть ли в кэше модуля хотя бы один заказ
	 */
	private boolean hasOrdersCache() {
		// True only when the cache exists and holds at least one order.
		return _ordersCache != null && !_ordersCache.isEmpty();
	}		
	
	private double getDiscountedCost() {
		Double cost = getOwner().CurrentOrderCost.get();
		Double discountCardValue = getOwner().CurrentOrderDiscountCardValue.get();

		if (discountCardValue != null && cost != null)
			return Math.max(cost - discountCardValue, 0);
		else
			return cost;
	}
}
