/*
 * Exposes the driver service's current order data, terminal parameter flags and last GPS fix as
 * named synchronous methods, each writing its answer into the results parcel under RESULT, or LAT
 * and LON for location. Every handler reads live values from the owning ServiceContent when it is
 * called, so answers follow the owner's current state rather than a snapshot taken at
 * registration. The arrival and run time lists are fixed at construction and sent Base64-encoded
 * through DataHelper. Subclasses change several answers by overriding the protected hooks at the
 * end, which the handlers call on every request.
 */
package ru.cylevel.cx.android.taxi.driver.service.common;

import android.location.Location;

import java.util.Map;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;

public class PublicPropertiesModule<TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams>
		extends ServiceModuleBase {
	/**
	 * Kept with full generic types, alongside the base class's copy, so handlers can reach the
	 * owner's typed fields such as Params and CurrentState.
	 */
	private ServiceContent<TAfterLogonInfo, TTerminalParams> _owner;

	protected ServiceContent<TAfterLogonInfo, TTerminalParams> getOwner() {
		return _owner;
	}

	/**
	 * Supplied once at construction; run times may be null, in which case the arrival list answers
	 * both time queries.
	 */
	private NamedItem[] _arrivalTimes;
	private NamedItem[] _runTimes;

	public PublicPropertiesModule(
			ServiceContent<TAfterLogonInfo, TTerminalParams> owner_,
			NamedItem[] arrivalTimes_, NamedItem[] runTimes_) {
		super(owner_);
		_owner = owner_;
		_arrivalTimes = arrivalTimes_;
		_runTimes = runTimes_;
	}

	@Override
	public void start() {
		// Needs no asynchronous setup, so it reports ready as soon as it is started.
		setReady();
	}

	/**
	 * Registers no asynchronous methods.
	 */
	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_) {

	}

	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
		// Each handler is keyed by its public name, so a later put with the same name would
		// replace the earlier one; none of the handlers read params_.
		methods_.put("Taxi.GetIDCurrentOrder", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue("RESULT", getOwner().IDCurrentOrder.get()));
			}
		});
		// Answers from the same CanCancelOrderByDriver flag as Taxi.CanCancelOrderByDriver below,
		// so both names always return equal values.
		methods_.put("Taxi.CanRefuseAssignedOrder", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanCancelOrderByDriver));
			}
		});
		methods_.put("Taxi.CanSkipOrdersStates", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanSkipOrdersStates));
			}
		});
		methods_.put("Taxi.GetMustChooseTime", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().MustChooseTime));
			}
		});
		methods_.put("Taxi.UseOrderTrading", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().UseOrderTrading));
			}
		});
		methods_.put("Taxi.GetArrivalTimes", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				// DataHelper encodes the array and writes it to the results; the text argument is
				// only a descriptive label handed to the helper.
				DataHelper.putAsBase64(_arrivalTimes, results_, "список времен прибытия");
			}
		});
		methods_.put("Taxi.GetRunTimes", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				// Falls back to the arrival list when no run times were given, so callers always
				// get some list if arrival times exist.
				DataHelper.putAsBase64((_runTimes == null) ? _arrivalTimes : _runTimes, results_, "список времен выполнения/прибытия");
			}
		});
		methods_.put("Taxi.GetCurrentOrderState", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().CurrentOrderState.get()));
			}
		});
		methods_.put("Taxi.GetCurrentOrderInfo", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().CurrentOrderInfo.get()));
			}
		});
		methods_.put("Taxi.GetCurrentOrderStateChangeTime", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().CurrentOrderStateChangeTime.get()));
			}
		});
		methods_.put("Taxi.GetCurrentOrderDeliveryTime", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().CurrentOrderDeliveryTime.get()));
			}
		});
		methods_.put("Taxi.GetClientNotificationInfo", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {


				// The code is nullable while no notification result is known.
				Integer notifyResult = getOwner().CurrentOrderNotifyResult.get();
				String notifyResultStr = null;

				// A null code skips the switch and leaves the text null, which is then sent as
				// RESULT.
				if(notifyResult != null) {
					// Codes 1, 2, 3, 4 and 6 map to fixed status texts; 5 or any other value
					// matches no case, so, for example, code 5 yields a null RESULT.
					switch (notifyResult) {
						case 1:
							notifyResultStr = "Клиент уведомлен";
							break;
						case 2:
							notifyResultStr = "Уведомление: Занято";
							break;
						case 3:
							notifyResultStr = "Клиент не уведомлен";
							break;
						case 4:
							notifyResultStr = "Уведомление: Контакт не определен";
							break;
						case 6:
							notifyResultStr = "Уведомление: В процессе";
							break;
					}
				}

				results_.getValues().add(new ParamValue ("RESULT", notifyResultStr));
			}
		});
		methods_.put("Taxi.CanReserveOrders", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanReserveOrder));
			}
		});
		methods_.put("Taxi.CanCloseOrderUnpaid", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanCloseOrderUnpaid));
			}
		});
		methods_.put("Taxi.CanCancelOrderByClient", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanCancelOrderByClient));
			}
		});
		methods_.put("Taxi.CanCancelOrderByDriver", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanCancelOrderByDriver));
			}
		});
		methods_.put("Taxi.CanSetPause", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanSetPause));
			}
		});
		methods_.put("Taxi.CanRequestBalance", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanRequestBalance));
			}
		});
		methods_.put("Taxi.CanEditMarkups", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanEditMarkups));
			}
		});
		methods_.put("Taxi.CanGoOnline", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				// True when the terminal flag allows it or the car is paused; a null state counts
				// as not paused, so flag false with state null gives false.
				Integer state = getOwner().CurrentState.get();
				// going online is always allowed from state 4
				results_.getValues().add(new ParamValue ("RESULT", getOwner().Params.get().CanGoOnline || (state != null && state == CarStates.Pause)));
			}
		});
		methods_.put("Taxi.CanGoOffline", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				// Delegates to an overridable hook so subclasses can restrict going offline.
				results_.getValues().add(new ParamValue ("RESULT", canGoOffline()));
			}
		});

		methods_.put("Taxi.HasDiscountCard", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				// True only while a discount card value is set on the current order.
				results_.getValues().add(new ParamValue ("RESULT", getOwner().CurrentOrderDiscountCardValue.isNotNull()));
			}
		});
		methods_.put("Taxi.GetLocation", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				// GpsService may not be running, so the singleton is checked before its last
				// location is read.
				Location location =
						GpsService.hasInstance() ? GpsService.getInstance().LastLocation.get() : null;
				// Both LAT and LON are always added; without a fix they are added by name only,
				// with no value.
				if (location != null) {
					results_.getValues().add(new ParamValue("LAT", location.getLatitude()));
					results_.getValues().add(new ParamValue("LON", location.getLongitude()));
				} else {
					results_.getValues().add(new ParamValue("LAT"));
					results_.getValues().add(new ParamValue("LON"));
				}
			}
		});
		methods_.put("Taxi.CanCancelPreviousOrder", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", canCancelPreviousOrder()));
			}
		});
		methods_.put("Taxi.CanSetIsReadyForAutoAssignment", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", canSetIsReadyForAutoAssignment()));
			}
		});
		methods_.put("Taxi.GetFeaturesIndex", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getFeaturesIndex()));
			}
		});
		methods_.put("Taxi.GetReserveOrderIntervalMinutes", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
					ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", getReserveOrderIntervalMinutes()));
			}
		});
		methods_.put("Taxi.CanSetBreakdown", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params_,
			ParameterValuesParcelable results_) {
				results_.getValues().add(new ParamValue ("RESULT", canSetBreakdown()));
			}
		});
	}

	/**
	 * Default answers used unless a subclass overrides them: offline allowed, previous order
	 * cancel and auto-assignment readiness refused, breakdown allowed.
	 */
	protected boolean canGoOffline() { return true; }
	protected boolean canCancelPreviousOrder() { return false; }
	protected boolean canSetIsReadyForAutoAssignment() { return false; }
	/**
	 * Zero is the default features index reported to callers.
	 */
	protected int getFeaturesIndex() { return 0; }
	/**
	 * Null means no reserve interval is set, and the handler sends it as a null RESULT.
	 */
	protected Integer getReserveOrderIntervalMinutes() { return null; }
	protected Boolean canSetBreakdown() { return true; }
}
