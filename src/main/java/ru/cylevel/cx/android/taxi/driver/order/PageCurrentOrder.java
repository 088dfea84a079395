/*
 * Shows the driver's current order as an expandable list of rows, and the set of rows depends on
 * the order state reported by the owning UIContent. refreshItems rebuilds the shared row list for
 * that state. refreshItemsContent then asks every row to re-read its values from the owner and
 * tells the adapter to redraw. A one-second UI timer repeats that content refresh so the elapsed
 * and remaining time counters keep ticking. Clickable rows turn driver actions into service calls
 * such as order state changes or closing the order, usually after a confirmation dialog. Moving an
 * order to running can chain arrival-time, parking and taximeter-area dialogs before the state
 * call is made.
 */
package ru.cylevel.cx.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoListAdapter;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListChildItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemDoubleText;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemText;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemTextBase;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemTextImageClickable;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemTextImageSimple;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.android.taxi.driver.ui.UIContentBase;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.Action2;

public class PageCurrentOrder extends CxViewPage {
	/**
	 * One shared formatter for delivery times in 24-hour hours:minutes form, for example a
	 * delivery at 14:05 shows as "14:05".
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	/**
	 * Текущая информация по заказу
	 */
	private CxExpandableListGroupItemTextImageSimple<CxExpandableListChildItem> _itemOrderInfo = new CxExpandableListGroupItemTextImageSimple<CxExpandableListChildItem>("<Информация о заказе>", R.drawable.art_215_info) {
		
		@Override
		public void refresh() {
			// The order description is fetched from the owner on every refresh, so the row always
			// mirrors the owner's current data and keeps no copy of its own.
			setText(_owner.getCurrentOrderInfo());
		}
		@Override
		public void setupView(View view_) {
			super.setupView(view_);			
			// Runs after the base setup, so this non-clickable setting is the one that stays on
			// the display-only info row.
			view_.setClickable(false);
		}
	};

	/**
	 * Отображение времени ожидания клиента
	 */
	private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderWaiting = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null,R.layout.cx_list_group_item_order_active, R.drawable.art_031_clock) {
		@Override
		public void refresh() {
			// Shows how long the order has been in its current state; the extra line must be set
			// before super.refresh, which pushes both texts into the views.
			setText(getTimeInState(_owner.getStateChangeTime()));
			_extraText = _owner.getClientNotificationInfo();
			super.refresh();
		}
	};
	/**
	 * Отображение времени до подачи
	 */
	private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderMovingTo = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null,R.layout.cx_list_group_item_order_active, R.drawable.art_618_timer) {
		// Kept between refresh and setupView so the warning colour can be reapplied when the row's
		// view is bound again.
		private boolean _isLate = false;
		
		@Override
		public void refresh() {
			Date time = _owner.getDeliveryTime();
			
			if (time != null) {
				Date		now = InternalClock.now();
				// Whole seconds until delivery, for example delivery at 12:10:00 and now 12:07:30
				// gives 150, which shows as "0:02:30".
				final int timeLeft = (int) (time.getTime() - now.getTime()) / 1000;
				
				// Zero counts as on time; only a delivery time already in the past takes the late
				// branch.
				if (timeLeft >= 0) {
					this.setText(getSecAsHHMMSS(timeLeft));
					_isLate = false;
					_extraText = "Подача: " + TIME_FORMAT.format(time);
				} else {
					// When late, the overdue amount is shown as a positive count, for example -75
					// seconds shows "0:01:15" together with the late label.
					this.setText(getSecAsHHMMSS(-timeLeft));
					_isLate = true;
					_extraText = "ОПОЗДАНИЕ! Подача: " + TIME_FORMAT.format(time);					
				}
			} else {
				// With no delivery time the row shows a zero counter and is never marked late.
				_isLate = false;
				this.setText("0:00:00");
				_extraText = "Не задано время подачи";				
			}
			// The colour is set before super.refresh so the extra text and its colour change
			// together on the same tick.
			refreshExtraTextColor();
			super.refresh();
		}

		@Override
		public void setupView(View view_) {
			super.setupView(view_);			
			// A freshly bound view would start with the layout's default colour, so the late or
			// normal colour from the last refresh is applied again here.
			refreshExtraTextColor();
		}

		private void refreshExtraTextColor() {
			// _viewExtraText stays null until a view has been bound; before that only _isLate is
			// stored and setupView applies the colour later.
			if (_viewExtraText != null) {
				int colorID = _isLate ? R.color.text_color_warn : R.color.text_color_light3;
				_viewExtraText.setTextColor(_owner.getActivity().getResources().getColor(colorID));
			}			
		}		
	};
	/**
	 * Отображение времени выполнения заказа
	 */
	private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderRunning = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null,R.layout.cx_list_group_item_order_active, R.drawable.art_416_play) {
		@Override
		public void refresh() {
			// Same pattern as the waiting row: time since the last state change plus the client
			// notification text.
			setText(getTimeInState(_owner.getStateChangeTime()));
			_extraText = _owner.getClientNotificationInfo();
			super.refresh();
		}
	};
	/**
	 * Отображение времени простоя
	 */
	private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderStandby = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null,R.layout.cx_list_group_item_order_active, R.drawable.art_417_pause) {
		@Override
		public void refresh() {
			// Idle time is also measured from the last state change, since entering standby is
			// itself a state change.
			setText(getTimeInState(_owner.getStateChangeTime()));
			_extraText = _owner.getClientNotificationInfo();
			super.refresh();
		}
	};	
	/**
	 * Отображение информации по зафиксированному заказу
	 */
	private CxExpandableListGroupItemText<CxExpandableListChildItem> _itemOrderFixed = new CxExpandableListGroupItemText<CxExpandableListChildItem>("0,00", null, R.layout.cx_list_group_item_order_fixed) {
		@Override
		public void refresh() {
			// Cost text is read from the owner and pushed to the view with refreshText, because
			// this row type has no extra line.
			setText(_owner.getCurrentOrderCostText());
			refreshText();
		} 	
	};
	
	private DiscountCostItem _itemOrderDiscount = new DiscountCostItem();	
	
	/**
	 * Row with the discounted cost; the page adds it only when the owner reports a discount card.
	 */
	class DiscountCostItem extends CxExpandableListGroupItemText<CxExpandableListChildItem> {
		
		public DiscountCostItem() {
			super("0,00", null, R.layout.cx_list_group_item_discount_cost);
		}

		@Override
		public void refresh() {
			setText(_owner.getCurrentOrderDiscountedCostText());
			refreshText();
		}
	}
	
	/**
	 * Ожидание клиента - переключение состояния заказа
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemWaiting = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Ожидание клиента", R.drawable.art_031_clock) {
		@Override
		public void onClick(View v_) {
			// Asks the service to move the order to Waiting; the page rebuilds its rows when the
			// new state comes back through refresh.
			_owner.startCall("Taxi.SetOrderState", new ParamValue("State", Integer.valueOf(OrderStates.Waiting)));
		}
	};
	/**
	 * Выполнение заказа - переключение состояния заказа
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRunning = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Выполнение", R.drawable.art_416_play) {
		@Override
		public void onClick(View v_) {
			// Starting the run is a chain: planning parameters from the service, then the
			// arrival-time dialog, then a parking dialog if parkings exist, then a taximeter-area
			// check, and only then the Running state call.
			_owner.startCall("Taxi.GetPlanningParams", new UIContentBase.ServiceCallCB(_owner) {
				
				@Override
				protected void onSuccess(Map<String, Object> results_,	byte[] resultData_) {
					// Parkings arrive base64-encoded in the result map; the second argument is the
					// message used if they cannot be read.
					final List<Parking> parkings = _owner.readParkingsInfoFromB64((String) results_.get("ParkingsList"), "Ошибка при получении списка стоянок");
					
					// The first dialog opens with the arrival time at index 0 preselected.
					boolean isShown = showSelectArrivalTimeDialog((String) results_.get("ArrivalTimes"), parkings, 0);
					
					// If the arrival-time dialog is not shown, the order is started with no
					// arrival time, no parking and no step back.
					if (!isShown) {
						checkAndSetOrderRunning(null, null, null);
					}
				}
				
				// Returns whether the dialog opened; on a choice it takes the ID of the chosen
				// arrival time and carries on to parking or area selection.
				private boolean showSelectArrivalTimeDialog(final String arrivalTimesData_, final List<Parking> parkings, final int selectedArrivalTime_) {
					return _owner.showArrivalTimesDialog("Укажите время выполнения заказа", false, true, arrivalTimesData_, selectedArrivalTime_, new Action2<Integer, List<NamedItem>>() {

						@Override
						public void perform(final Integer selectedIndex_, List<NamedItem> arrivalTimes) {
							final Long idArrivalTime = arrivalTimes.get(selectedIndex_).ID;
							
							// With parkings available, the parking dialog opens with nothing
							// preselected (index -1) and carries the arrival-time index so
							// cancelling can return to it.
							if (parkings != null && !parkings.isEmpty()) {
								selectParkingAndSetOrderRunning(arrivalTimesData_, parkings, -1, selectedIndex_, idArrivalTime);
							} else {
								// Without parkings the area check comes next; cancelling the area
								// dialog reopens the arrival-time dialog with the same time still
								// selected.
								checkAndSetOrderRunning(idArrivalTime, null, new Action1<Boolean>() {

									@Override
									public void perform(Boolean value_) {
										showSelectArrivalTimeDialog(arrivalTimesData_, parkings, selectedIndex_);										
									}
								});
							}
						}
					});
				}

				// Opens the parking dialog; a chosen parking goes on to the area check, and
				// cancelling the parking dialog steps back to the arrival-time dialog.
				private void selectParkingAndSetOrderRunning(final String arrivalTimesData_, final List<Parking> parkings, final int selectedParkingIndex_, final int selectedArrivalTimeIndex_, final Long idArrivalTime) {
					if (parkings != null && !parkings.isEmpty()) {
						_owner.showSelectParkingDialog("Укажите район завершения заказа", parkings, selectedParkingIndex_, new Action1<Integer>() {

							@Override
							public void perform(final Integer index_) {
								// Cancelling the area dialog reopens the parking dialog with the
								// parking just chosen preselected, so the driver can go back step
								// by step.
								checkAndSetOrderRunning(idArrivalTime, parkings.get(index_).ID, new Action1<Boolean>() {

									@Override
									public void perform(Boolean value_) {
										if (parkings != null && !parkings.isEmpty()) {
											selectParkingAndSetOrderRunning(arrivalTimesData_, parkings, index_, selectedArrivalTimeIndex_, idArrivalTime);
										}
									}
								});
							}
						}, new Action1<Boolean>() {
							
							@Override
							public void perform(Boolean value_) {
								showSelectArrivalTimeDialog(arrivalTimesData_, parkings, selectedArrivalTimeIndex_);
							}
						});
					} else {
						// An empty or null parking list skips parking selection, and the area
						// check runs with no step back.
						checkAndSetOrderRunning(idArrivalTime, null, null);
					}
				}					
			});
		}

		// Area info is requested only when the owner reports the order's tariff as needing it;
		// without that info, or when an area is already current, the state call goes out at once.
		private void checkAndSetOrderRunning(Long idArrivalTime_, Long idParking_, Action1<Boolean> cancelAction_) {
			Map<String, Object> values = _owner.hasCurrentOrderTaxTaxriff() ?  _owner.serviceCallAsMap("Taxi.GetTaximeterAreasInfo") : null;
			
			if (values != null) {
				final Long 		 currentArea = (Long) values.get("CURRENT");
				final String areasData_		 = (String) values.get("DATA_BASE64");
				
				// The area dialog is needed only when no area is current and there is non-empty
				// area data to choose from.
				if (currentArea == null && areasData_ != null && areasData_.length() > 0) {
					showSelectAreaDialog(currentArea, areasData_, new Action2<List<NamedItem>, Integer>() {

						@Override
						public void perform(List<NamedItem> areas_, Integer index_) {
							// The chosen area is stored through the owner before the Running call,
							// so the service gets the area before the state change.
							_owner.setCurrentArea(index_, areas_, true);
							
							setOrderRunning(idArrivalTime_, idParking_);
						}
					}, cancelAction_);
				} else {				
					setOrderRunning(idArrivalTime_, idParking_);
				}
			} else {				
				setOrderRunning(idArrivalTime_, idParking_);
			}
		}
	};
	/**
	 * Простой - переключение состояния заказа
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemStandby = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Простой", R.drawable.art_417_pause) {
		@Override
		public void onClick(View v_) {
			// Moves the order to Standby with no confirmation step, like the waiting row.
			_owner.startCall("Taxi.SetOrderState", new ParamValue("State", Integer.valueOf(OrderStates.Standby)));
		}		
	};
	/**
	 * Завершение заказа
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemCloseOrder = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Завершить заказ", R.drawable.art_418_stop_playing) {
		@Override
		public void onClick(View v_) {
			// Fixing the order is sent only after the driver confirms.
			CxDialogs.confirm(_owner.getActivity(), "Завершить заказ?", _okAction);
		}
		
		// The listener is created once with the row and reused for every confirmation this row
		// shows.
		private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				_owner.startCall("Taxi.FixOrder");
			}
		};
	};
	/**
	 * Отказ от заказа
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRefuseByDriver = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Отказ от заказа", R.drawable.art_201_delete2) {
		@Override
		public void onClick(View v_) {
			CxDialogs.confirm(_owner.getActivity(), "Отказаться от заказа?", _okAction);
		}
		
		private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				// Driver refusal is sent as a move to the Canceled state.
				_owner.startCall("Taxi.SetOrderState", new ParamValue("State", Integer.valueOf(OrderStates.Canceled)));
			}
		};		
	};
	/**
	 * Отображение сообщения об отказе клиента от заказа и отмена заказа если получено подтверждение от водителя
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRefuseByClient = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Клиент отказался", R.drawable.art_284_user_delete) {
		@Override
		public void onClick(View v_) {
			CxDialogs.confirm(_owner.getActivity(), "Клиент отказался от заказа?", _okAction);
		}
		
		private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				// Client refusal sends the same Canceled state as driver refusal; the two rows
				// differ only in their label, prompt and the permission that adds them.
				_owner.startCall("Taxi.SetOrderState", new ParamValue("State", Integer.valueOf(OrderStates.Canceled)));
			}
		};		
	};	
	/**
	 * Установить стоимость заказа
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemSetCost = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Изменить стоимость", R.drawable.art_100_pen) {
		@Override
		public void onClick(View v_) {
			// The input dialog starts at the current cost; no cancel action is passed, so
			// cancelling sends nothing.
			CxDialogs.inputDouble(_owner.getActivity(), "Укажите стоимость заказа", _owner.getCurrentOrderCost(), new Action1<Double>() {
				
				@Override
				public void perform(final Double value_) {
					_owner.startCall("Taxi.SetOrderCost", new ParamValue("Cost", value_));
				}
			}, null);
		}
	};
	/**
	 * Оплатить кредитной картой
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemPayFromCard = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Оплата картой", R.drawable.art_620_card) {
		@Override
		public void onClick(View v_) {
			CxDialogs.confirm(_owner.getActivity(), "Оплатить заказ с помощью кредитной карты?", _okAction);
		}

		private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				// A missing cost is charged as 0 rather than stopping the payment.
				Double fullCost = _owner.getCurrentOrderCost();
				
				// Payment is handed to the provider the owner returns; this row is added only when
				// that provider is non-null.
				_owner.getAcquiring(_owner).Pay(fullCost != null ? fullCost : 0, "Тест");				
			}
		};		
	};
	/**
	 * Операция оплаты. Завершение заказа.
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemPaid = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Оплачен", R.drawable.art_206_ok) {
		@Override
		public void onClick(View v_) {
			CxDialogs.confirm(_owner.getActivity(), "Закрыть заказ в состоянии \"Оплачен\"?", _okAction);
		}
		
		private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				// Closes the order as paid, and the paidWithCard flag is always false from this
				// row.
				_owner.startCall("Taxi.CloseOrder", 
						new ParamValue("IsPaid", Boolean.valueOf(true)), 
						new ParamValue("paidWithCard", false));
			}
		};		
	};
	/**
	 * Операция неоплаты. Завершение заказа.
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemNotPaid = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Не оплачен", R.drawable.art_204_delete3) {
		@Override
		public void onClick(View v_) {
			CxDialogs.confirm(_owner.getActivity(), "Закрыть заказ в состоянии \"Не оплачен\"?", _okAction);
		}
		
		private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				// Closes the order as unpaid; the page adds this row only when the service allows
				// closing unpaid orders.
				_owner.startCall("Taxi.CloseOrder", 
						new ParamValue("IsPaid", Boolean.valueOf(false)), 
						new ParamValue("paidWithCard", false));
			}
		};		
	};	
	/**
	 * Прямой вызов клиенту
	 */
	private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemCallToClient = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Позвонить клиенту", R.drawable.art_636_phone) {
		@Override
		public void onClick(View v_) {
			CxDialogs.confirm(_owner.getActivity(), "Позвонить клиенту?", _okAction);
		}
		
		private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				// The phone number is fetched at confirmation time, and a null or blank number
				// only shows a toast.
				String number = _owner.serviceCallStr("Taxi.GetClientPhone");
				
				if (number != null && number.trim().length()  > 0) {
					try {
						// ACTION_CALL dials at once rather than opening the dialer; any failure,
						// such as a missing call permission or no activity to handle it, is logged
						// and reported by a toast.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + number));
						_owner.getActivity().startActivity(callIntent);
					} catch (Throwable th) {
						CxLog.w(th, "Unable to call to number: " + number);
						
						_owner.showToast("Не удалось позвонить клиенту");	
					}
				} else {
					_owner.showToast("Телефон клиента не задан");
				}
			}
		};				
	};
	
	/**
	 * Built in the constructor rather than as a field initializer because it needs _owner at
	 * construction time.
	 */
	private final CxExpandableListGroupItemTextBase<CxExpandableListChildItem> _itemAddresses; 

	/**
	 * The anonymous rows above use _owner only inside refresh and click methods, which run after
	 * the constructor has set it.
	 */
	private final UIContent _owner;
	/*
	 * UI Components
	 */
	private ExpandableListView _exList;
	private CxExpandableInfoListAdapter _adapter;
	/*
	 * Data
	 */
	private ArrayList<CxExpandableListGroupItem> _listItems;
	/**
	 * Counts refreshes that did not force a redraw; every tenth one notifies the adapter anyway.
	 */
	private int _refreshCount = 0;
	private CxExInfoListGroupItemTaximeterValues _itemTaximeterValues;
	private CxExInfoListGroupItemTaximeterAreas _itemTaximeterAreas;

	public PageCurrentOrder(UIContent owner_, Context context_) {
		super(context_, R.drawable.art_212_thunderbolt, R.string.title_page_current_order, "CurrentOrder");
		_owner = owner_;
		_listItems = new ArrayList<CxExpandableListGroupItem>();
		// Taximeter value and area rows are created once and reused each time the list is rebuilt.
		_itemTaximeterValues = new CxExInfoListGroupItemTaximeterValues(_owner, "0,00");
		_itemTaximeterAreas = new CxExInfoListGroupItemTaximeterAreas(_owner);
		_itemAddresses = new CxGroupItemAddresses(_owner);
	}

	@Override
	public View createView(ViewGroup parent_) {
		return inflate(parent_, R.layout.page_current_order);
	}

	@Override
	protected void onViewCreated(View view_) {
		super.onViewCreated(view_);
		_exList = (ExpandableListView) view_.findViewById(R.id.list_ex_order);
		// The adapter wraps _listItems itself, so refreshItems rebuilds that same list and the
		// adapter sees the change after a notify.
		_adapter = new CxExpandableInfoListAdapter(view_.getContext(), _listItems);
		_exList.setAdapter(_adapter);
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// Rows are rebuilt on every show because the order state may have changed while the page
		// was hidden.
		refreshItems();
	}

	@Override
	public void onHide() {
		// Closes any open area dialog so it does not stay on screen for a page the driver left.
		_owner.closeDialogSelectArea();
		
		super.onHide();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		refreshItems();
	}

	@Override
	protected void setIsVisible(boolean value_) {
		super.setIsVisible(value_);
		
		// Only hiding (false) has an effect, so the next time the page appears all groups are
		// collapsed and it starts at the top.
		collapseAndScrollToTheTop(value_);
	}

	private void collapseAndScrollToTheTop(boolean value_) {
		if (value_ == false && _exList != null && _adapter != null) {
			int groupCount = _adapter.getGroupCount();
			
			if (groupCount > 0) {
				for (int i = 0; i < groupCount; i++)
					_exList.collapseGroup(i);
				_exList.setSelection(0);
			}
		}
	}
	
	@Override
	protected int getUpdateUIInterval() {
		// One-second ticks match the second resolution of the counters.
		return 1000;
	}
	
	@Override
	protected Handler getHandler() {
		return _owner.getActivity().getHandler();
	}
	
	@Override
	protected boolean shouldStartRefreshUITimer() {
		// The timer runs only while the page is active and the owner's service is active.
		return isActive() && _owner.isServiceActive();
	}
	
	@Override
	protected void onRefreshUITimer() {
		// Each tick refreshes row contents only; the set of rows changes only in refreshItems.
		Integer orderState = _owner.getCurrentOrderState();		
		
		if (orderState == null) {
			CxLog.w("UI: Unable to refresh CurrentOrder (CurrentOrderState is null)");
			return;
		}
		
		// Until the owner's modules are ready, ticks do nothing.
		if (_owner.getModulesReady())
			refreshItemsContent(true);
	}
	
	/**
	 * Every row re-reads its values; the adapter is notified when redraw_ is true, or else on
	 * every tenth call, for example the 10th, 20th and so on.
	 */
	private void refreshItemsContent(boolean redraw_) {
		if (_adapter == null || _listItems == null)
			return;
		
		for (CxExpandableListGroupItem item : _listItems)
			item.refresh();
		
		if (redraw_ || ++_refreshCount % 10 == 0) {
			_adapter.notifyDataSetChanged();
			_refreshCount = 0;
		}
	}
	
	private void refreshItems() {
		final Integer orderState = _owner.getCurrentOrderState();
		
		// Clearing first means a null state, modules not ready or an unknown state all leave an
		// empty list instead of rows from an earlier state.
		_listItems.clear();
		
		if (orderState == null || !_owner.getModulesReady()) {
			CxLog.w("{0}.refreshItems: Current order state is null", getClass().getSimpleName());
			
			if (_adapter != null)
				_adapter.notifyDataSetChanged();
			
			return;
		}
		
		switch (orderState) {
		case OrderStates.MovingTo: {
				// Area selection only belongs to the running flow, so its dialog is closed in
				// states that don't use it.
				_owner.closeDialogSelectArea();
			
				_listItems.add(_itemOrderMovingTo);
				_listItems.add(_itemWaiting);
				// Going straight from moving to running is offered only if the service allows
				// skipping order states.
				if (canSkipOrderStates())				
					_listItems.add(_itemRunning);				
				if (_owner.serviceCallBool("Taxi.CanCancelOrderByDriver"))							
					_listItems.add(_itemRefuseByDriver);		
				_listItems.add(_itemAddresses);
				addCallToClient();
				_listItems.add(_itemOrderInfo);
				break;
			}

		case OrderStates.Waiting: {
				_listItems.add(_itemOrderWaiting);
				_listItems.add(_itemRunning);
				if (_owner.serviceCallBool("Taxi.CanCancelOrderByClient"))							
					_listItems.add(_itemRefuseByClient);
				_listItems.add(_itemAddresses);
				addCallToClient();
				_listItems.add(_itemOrderInfo);
				break;
			}

		case OrderStates.Running: {
				// With a taximeter the row set depends on whether it is running: area switching
				// while active, payment and closing rows once it has stopped.
				if (_owner.hasTaximeter()) {
					_listItems.add(_itemTaximeterValues);
					
					boolean taximeterActive = _owner.isTaximeterActive();
					// Inside this case the state is Running, so this evaluates to true and the
					// payment rows depend only on the taximeter being stopped.
					boolean canOrderBePaid = 
						orderState != null && 
							(orderState.intValue() == OrderStates.Running || 
								orderState.intValue() == OrderStates.Fixed);
					
					if (_owner.hasTaximeterAreas() && taximeterActive)
						_listItems.add(_itemTaximeterAreas);					
					
					if (canOrderBePaid && !taximeterActive) {
						if (_owner.hasDiscountCard())
							_listItems.add(_itemOrderDiscount);
						checkAndAddPayFromCard();
						_listItems.add(_itemPaid);
						
						if (_owner.serviceCallBool("Taxi.CanCloseOrderUnpaid"))
							_listItems.add(_itemNotPaid);
					} else							
						_listItems.add(_itemCloseOrder);
				} else {				
					_listItems.add(_itemOrderRunning);
					_listItems.add(_itemStandby);
					_listItems.add(_itemCloseOrder);
				}
				_listItems.add(_itemAddresses);
				addCallToClient();
				_listItems.add(_itemOrderInfo);
				break;
			}
			
		case OrderStates.Standby: {
				_owner.closeDialogSelectArea();
				
				_listItems.add(_itemOrderStandby);
				_listItems.add(_itemRunning);
				_listItems.add(_itemCloseOrder);					
				_listItems.add(_itemAddresses);
				addCallToClient();
				_listItems.add(_itemOrderInfo);
				break;
			}

		case OrderStates.Fixed: {
				_owner.closeDialogSelectArea();
				// A fixed order shows taximeter values when there is a taximeter, or else the
				// plain cost row.
				if (_owner.hasTaximeter())
					_listItems.add(_itemTaximeterValues);
				else
					_listItems.add(_itemOrderFixed);					
				if (_owner.hasDiscountCard())
					_listItems.add(_itemOrderDiscount);				
				checkAndAddPayFromCard();
				_listItems.add(_itemPaid);
				if (_owner.serviceCallBool("Taxi.CanCloseOrderUnpaid"))
					_listItems.add(_itemNotPaid);					
				// Changing the cost is offered only in the fixed state and only if the service
				// allows it.
				if (_owner.serviceCallBool("Taxi.CanSetOrderCost"))
					_listItems.add(_itemSetCost);
				_listItems.add(_itemOrderInfo);
				break;
			}

		// An unknown state logs a warning and shows the empty list.
		default: {
				CxLog.w("{0}.refreshItems: Invalid current order state: {1}", getClass().getSimpleName(), orderState);
				
				if (_adapter != null)
					_adapter.notifyDataSetChanged();
				
				return;
			}
		}
		// Contents are refreshed and redrawn right away, so new rows don't wait for the next timer
		// tick.
		refreshItemsContent(true);
	}

	/**
	 * Card payment is offered from protocol 1.3 on, where the dispatcher sets the acquiring type,
	 * and only for a type the application has a provider for.
	 */
	private void checkAndAddPayFromCard() {
		if (_owner.getServiceCPVersion() >= 3 && _owner.getAcquiring(_owner) != null)
			_listItems.add(_itemPayFromCard);
	}

	private void addCallToClient() {
		if (_owner.serviceCallBool("Taxi.CanDirectCallToClient"))
			_listItems.add(_itemCallToClient);	
	}
	
	private Boolean canSkipOrderStates() {
		return _owner.serviceCallBool("Taxi.CanSkipOrdersStates");
	}
	
	@SuppressLint("DefaultLocale")
	public static String getSecAsHHMMSS(int sec_) {
		int s = sec_ % 60;
		sec_ = sec_ / 60;
		int m = sec_  % 60;
		sec_ = sec_ / 60;
		int h = sec_;		
		return String.format("%d:%02d:%02d", h, m, s);
	}	

	@SuppressLint("DefaultLocale")
	public static String getSecAsHHMM(int sec_) {
		int m = sec_ / 60;
		int minutes = m % 60;		
		int h = m / 60;
		return String.format("%02d:%02d", h, minutes);
	}

	/**
	 * Elapsed time since sinceTime_; a null time, or zero or negative elapsed seconds when the
	 * clock is behind, gives "0:00:00".
	 */
	public String getTimeInState(Date sinceTime_) {
		final String result;
		
		if (sinceTime_ != null) {
			Date			  now = InternalClock.now();
			final int timeSinceInSec = (int) (now.getTime() - sinceTime_.getTime()) / 1000;			
			result = timeSinceInSec > 0 ? getSecAsHHMMSS(timeSinceInSec) : "0:00:00";
		} else
			result = "0:00:00";
		return result;
	}	
	
	/**
	 * Открывает диалог выбора текущего района по переданным данным районов.
	 * 
	 * @param currentArea_ Текущие значения района (передатся в диалог выбора района)
	 * @param areasData_ Данные по районам (передатся в диалог выбора района). Будет заполнен диалог выбора района.
	 */
	public void showSelectAreaDialog(Long currentArea_, String areasData_, Action2<List<NamedItem>, Integer> defaultOKAction_,  Action1<Boolean> defaultCancelAction_) {		
		// The owner decodes the area data; when no areas come back only a toast is shown, and
		// neither the OK action nor the cancel action runs.
		List<NamedItem> areas = _owner.getTaximeterAreas(areasData_);
		
		if (areas != null && !areas.isEmpty()) {
			_owner.showSelectAreaDialog(currentArea_, areas, defaultOKAction_, defaultCancelAction_);						
		} else {
			CxLog.w("Unable show select area dialog (no taximeter areas)");
			_owner.showToast("В тарифе отсутствуют режимы");	
		}
	}
	
	private void setOrderRunning(Long idArrivalTime_, Long idParking_) {
		// Arrival time and parking IDs are sent even when null, which happens when their dialogs
		// were skipped.
		_owner.startCall("Taxi.SetOrderState", 
				new ParamValue("State", Integer.valueOf(OrderStates.Running)),
				new ParamValue("IDArrivalTime", idArrivalTime_),
				new ParamValue("IDParking", idParking_));		
	}
	
	/**
	 * Row for the current taximeter area; it also acts as the OK callback of its own area dialog.
	 */
	class CxExInfoListGroupItemTaximeterAreas extends CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> implements Action2<List<NamedItem>, Integer> {
		private UIContent _owner;
		private String    _areasText;

		public CxExInfoListGroupItemTaximeterAreas(UIContent owner_) {
			super("Город", R.drawable.art_140_bullets, R.layout.cx_list_group_item_taximeter_areas);
			_owner = owner_;
		}

		@Override
		public void refresh() {
			// The current area name and the text of available areas are both fetched on every
			// refresh; only the name goes through setText.
			setText(_owner.serviceCallStr("Taxi.GetCurrentAreaName"));
			_areasText = _owner.serviceCallStr("Taxi.GetAvailableAreasText");				
			refreshText();
		}

		@Override
		public void setupView(View view_) {
			super.setupView(view_);
			
			// The layout may lack this view, so the list text is set only when it exists.
			TextView text = (TextView) view_.findViewById(R.id.text_items_list);
			
			if (text != null)
				text.setText(_areasText);
		}

		@Override
		public void onClick(View v_) {
			// Tapping the row opens the area dialog with the current area preselected and no
			// cancel action.
			Map<String, Object> values = _owner.serviceCallAsMap("Taxi.GetTaximeterAreasInfo");
			Long currentArea = (Long) values.get("CURRENT");
			showSelectAreaDialog(currentArea, (String) values.get("DATA_BASE64"), this, null);
		}

		@Override
		public void perform(List<NamedItem> areas_, Integer value_) {
			// Unlike the running flow, which passes true, a choice from this row passes false to
			// the owner.
			_owner.setCurrentArea(value_, areas_, false);
		}
	}
	
	/**
	 * Refresh here pushes both the main and the extra text into the views, so subclasses set text
	 * and _extraText first and call super.refresh last.
	 */
	class GroupItemDoubleTextAllowRefresh extends CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> {
		public GroupItemDoubleTextAllowRefresh(String text_, String extraText_, CxExpandableListChildItem child_, int layoutID_, int imageID_) {
			super(text_, extraText_, child_, layoutID_, imageID_);
		}

		@Override
		public void refresh() {
			refreshText();
			refreshExtraText();
		}		
	}
}
