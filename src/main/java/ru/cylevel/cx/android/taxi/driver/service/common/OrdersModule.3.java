package ru.cylevel.cx.android.taxi.driver.service.common;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import ru.cylevel.cx.android.common.data.BinarySerializableArgs;
import ru.cylevel.cx.android.common.data.ContentRequestResult;
import ru.cylevel.cx.android.common.data.NLongRequestResult;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.ServiceModuleBase;
import ru.cylevel.cx.android.common.service.TypedRemoteCall;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.data.communication.SimpleRemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.Func0;

public abstract class OrdersModule<
		TOrder extends Order, 
		TAfterLogonInfo extends AfterLogonInfo,
		TAcceptedOrderInfo extends AcceptedOrderInfo, 
		TTerminalParams extends TerminalParams, 
		TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>> 
		extends ServiceModuleBase implements OrdersModuleBase
{
	private final ServiceModuleBase _module = this;

	private final CxMainService _service;
	
	private Long _idClosingOrRefusingOrder;
	
	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_)
	{
		methods_.put("Taxi.AcceptAssignedOrder", new AsyncCallMethod()
		{	
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = (Long)params_.getConstValue("IDOrder");
				final Long idArrivalTime = (Long)params_.getConstValue("IDArrivalTime"); 
				Long idCurrentOrder = getOwner().IDCurrentOrder.get();
				Integer currentOrderState = getOwner().CurrentOrderState.get();
				
				if (checkCanAcceptRefuseAssignedOrder(_module, id_, idOrder, idCurrentOrder, currentOrderState, "подтвердить заказ"))
				{					
					final BinarySerializableArgs args = new BinarySerializableArgs(
								getOwner().IDCurrentCar.get(), idCurrentOrder, idArrivalTime);					
					
					getRemoteCallController().startRemoteCall(new TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>>(
								"Taxi.SetMovingTo",	args)
					{
						@Override
						protected void onSuccessTyped(ContentRequestResult<TAcceptedOrderInfo> result_, boolean doneOnline_)
						{
							final boolean isEqualOrder = CxComparer.isEqualGeneric(idOrder, getOwner().IDCurrentOrder.get());
							final boolean isAssignedState = getOwner().CurrentOrderState.get() == 2;

							//Если пришли доп данные, то запишем их в заказ
							if (isEqualOrder)
							{
								setCurrentOrderTaxTariff(getTaxTariffFromRequestResult(result_.getContent()));
							}							
							
							//Если после возврата заказа с сервера он один и тот же, я все еще в состоянии назначен
							//и еще не появился (либо уже на борту клиента), то я начинаю рапортовать о состоянии заказа
							if (isEqualOrder && isAssignedState)
							{
								Integer currentState = getOwner().CurrentState.get();
								
								if (currentState == 7 || currentState == 3)
									getOwner().processWithSingleRefresh(_actionSetStatesMovingTo);
							}
							
							callSuccess(id_);
						}

						@Override
						public ContentRequestResult<TAcceptedOrderInfo> readTypedResult(DataReaderLevel level_) throws IOException
						{
							return new ContentRequestResult<TAcceptedOrderInfo>(createAcceptedOrderInfo(), level_);						
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, errorMessage_, isConnectionError_);
						}
					});
				}
			}									
		});
		
		methods_.put("Taxi.RefuseAssignedOrder", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = (Long)params_.getConstValue("IDOrder");
				Long idCurrentOrder = getOwner().IDCurrentOrder.get();
				Integer currentOrderState = getOwner().CurrentOrderState.get();
				
				if (checkCanAcceptRefuseAssignedOrder(_module, id_, idOrder, idCurrentOrder, currentOrderState, "отказаться от заказа"))
				{
					final BinarySerializableArgs args = new BinarySerializableArgs(
							getOwner().IDCurrentCar.get(), idCurrentOrder, 0L);
				
					_idClosingOrRefusingOrder = idOrder; // запоминаем, что попытка закрытия
					
					getRemoteCallController().startRemoteCall(new TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>>(
							"Taxi.SetMovingTo",	args)
						{
							@Override
							protected void onSuccessTyped(ContentRequestResult<TAcceptedOrderInfo> result_, boolean doneOnline_)
							{	
								final boolean isEqualOrder = CxComparer.isEqualGeneric(idOrder, getOwner().IDCurrentOrder.get());	
								
								if (isEqualOrder && (getOwner().CurrentOrderState.get() == 2))
									getOwner().processWithSingleRefresh(_actionResetOrderInfo);
								
								callSuccess(id_);							
							}

							@Override
							public ContentRequestResult<TAcceptedOrderInfo> readTypedResult(DataReaderLevel level_) throws IOException
							{
								return new ContentRequestResult<TAcceptedOrderInfo>(createAcceptedOrderInfo(), level_);						
							}

							@Override
							protected void onError(String errorMessage_, boolean isConnectionError_)
							{
								resetIDClosingOrRefusingOrder(idOrder);
								
								callFailed(id_, errorMessage_, isConnectionError_);									
							}
						});					
				}
				
			}
		});
		
		methods_.put("Taxi.GetOrderFromDistribution", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = (Long)params_.getConstValue("IDOrder");
				final Long idArrivalTime = (Long)params_.getConstValue("IDArrivalTime");
				final String orderInfo = (String)params_.getConstValue("OrderInfo");
				
				if (checkCanGetOrderFromDistribution(id_, idOrder))
				{
					startGetOrderFromDistibutionAndLoadAddresses(id_, idOrder, idArrivalTime, orderInfo);
				}
			}
			
			private void startGetOrderFromDistibutionAndLoadAddresses(final UUID id_, 
					final Long idOrder, final Long idArrivalTime, final String orderInfo)
			{
				RemoteCall callLoadAddresses = null;
				
				//Если адреса заказа еще не загружены и торги не используются, то загружаем адреса вместе с принятием заказа
				if (useStaticAddressesInfo() && getOwner().CurrentOrderAddresses.isNull() && !getOwner().Params.get().UseOrderTrading) 
					callLoadAddresses = createLoadAddressesCall(idOrder);
				
				final BinarySerializableArgs args = new BinarySerializableArgs(
						getOwner().IDCurrentCar.get(), idOrder, idArrivalTime);
				
				TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>> callSetMovingTo = new TypedRemoteCall<ContentRequestResult<TAcceptedOrderInfo>>(
						"Taxi.SetMovingTo", args)
					{
						@Override
						protected void onSuccessTyped(ContentRequestResult<TAcceptedOrderInfo> result_, boolean doneOnline_)
						{
							TAcceptedOrderInfo content = result_.getContent();
							
							if (content != null)
							{
								Integer timeNum = content.TradingTime;
								if (timeNum != null && timeNum > 0)
								{
									CxLog.d(10, "Trading started (IDOrder: {0} Time: {1})", content.OrderID, timeNum);
									getOwner().CurrentState.set(8);
								}
								else
								{									
									final boolean isEqualOrder = CxComparer.isEqualGeneric(idOrder, getOwner().IDCurrentOrder.get());
									final boolean isAssignedState = getOwner().CurrentOrderState.get() == 2;
									final boolean isAssignedStateAfterCall = getOwner().CurrentState.get() == 7;
									final boolean isMovingToStateAfterCall = getOwner().CurrentState.get() == 3;
									
									//Если пришли доп данные, то запишем их в заказ
									if (isEqualOrder)
										setCurrentOrderTaxTariff(getTaxTariffFromRequestResult(content)); 					
									
									//Если после возврата заказа из distribution оно одно и тот же и
									//я все еще в состоянии назначен (и в состоянии назначен на заказ)
									//и еще не появился (либо уже на борту клиента), то я начинаю рапортовать о состоянии заказа
									if (isEqualOrder && 
											isAssignedState && 
											(isMovingToStateAfterCall || isAssignedStateAfterCall)
										)
									{
										getOwner().processWithSingleRefresh(_actionSetTmpOrderDataAfterGetFromDistribution, orderInfo);
									}
								}
							
								callSuccess(id_);
							}
							else
							{
								callFailed(id_, "Не удалось принять заказ. Сервер не вернул результат операции", false);
							}
						}

						@Override
						public ContentRequestResult<TAcceptedOrderInfo> readTypedResult(DataReaderLevel level_) throws IOException
						{
							return new ContentRequestResult<TAcceptedOrderInfo>(createAcceptedOrderInfo(), level_);				
						}

						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, errorMessage_, isConnectionError_);
						}
					};
					
				if (callLoadAddresses != null)
					getRemoteCallController().startRemoteCall(callSetMovingTo, callLoadAddresses);
				else
					getRemoteCallController().startRemoteCall(callSetMovingTo);
			}
		});
		
		methods_.put("Taxi.NewRoadsideOrder", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{				
				if (checkCanCreateNewOrder(id_))
				{
					final UUID newOrderUUID = UUID.randomUUID();					
					final Long idArea = (Long)params_.getConstValue("IDArea");
					
					getOwner().CurrentOrderUUID.set(newOrderUUID);
					
					BinarySerializableArgs args = new BinarySerializableArgs(
							getOwner().IDCurrentCar.get(), getOwner().getIDDriver(), newOrderUUID);
					
					getRemoteCallController().startRemoteCall(new TypedRemoteCall<NLongRequestResult>(
							"Taxi.NewRoadsideOrder", args)
					{
						@Override
						protected void onSuccessTyped(NLongRequestResult result_, boolean doneOnline_)
						{
							final Long newOrderID = result_.getValue();
							if (newOrderID == null)
								callFailed(id_, "Не удалось создать заказ (Сервер не вернул ID)", false);
							else
							{								
								final boolean isEmptyOrderState = getOwner().IDCurrentOrder.isNull();
								final Integer state = getOwner().CurrentState.get(); 
								final boolean isWorkingOrReadyState = (state == 2) || (state == 3);
								
								if (isEmptyOrderState && isWorkingOrReadyState)
								{
									getOwner().processWithSingleRefresh(_actionSetTmpOrderDataAfterAddNewOrder, newOrderID, null, idArea);
								}
								
								callSuccess(id_);
							}					
						}

						@Override
						public NLongRequestResult readTypedResult(DataReaderLevel level_) throws IOException
						{
							return new NLongRequestResult(level_);
						}

						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							//UUID заказа уже присвоен, так что можно принудительно продолжить работу												
								
							if (isConnectionError_)
							{
								if (getOwner().isReconnectRemoteCallActive())
									callFailed(id_, "В данный момент невозможно создать заказ.\nПовторите попытку через несколько секунд", false);
								else
								{
									newRoadSideOrderInCache(newOrderUUID, idArea);
									callSuccess(id_);
								}
							}
							else
							{
								getOwner().CurrentOrderUUID.set(null);
								checkCurrentOrder(true);
								callFailed(id_, errorMessage_, isConnectionError_);
							}								
						}
					});
				}
			}
		});
		
		methods_.put("Taxi.AddMarkup", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final long idOrder =  getOwner().IDCurrentOrder.get();
				final long idMarkup = (long)params_.getConstValue("IDMarkup");
				
				if (checkCanEditOrderMarkups(id_, idOrder, "добавить"))
				{
					getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
							"Taxi.AddMarkupToOrder",
							new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, idMarkup)
						)
						{
							@Override
							protected void onSuccess(RequestResult result_, boolean doneOnline_)
							{
								callSuccess(id_);									
							}

							@Override
							public RequestResult readResult(DataReaderLevel level_) throws IOException
							{									
								return new RequestResult(level_);
							}
							
							@Override
							protected void onError(String errorMessage_, boolean isConnectionError_)
							{
								if (isConnectionError_ && canWorkWithTaximeter())
								{
									addOrderMarkupInCache(idMarkup);
									callSuccess(id_);
								}
								else
								{
									callFailed(id_, errorMessage_, isConnectionError_);
									callFailed(id_, "Не удалось добавить наценку: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
								}
							}
						});
				}
			}
		});
		
		methods_.put("Taxi.RemoveMarkup", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final long idOrder =  getOwner().IDCurrentOrder.get();
				final long idMarkup = (long)params_.getConstValue("IDMarkup");
				
				if (checkCanEditOrderMarkups(id_, idOrder, "удалить"))
				{
					getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
							"Taxi.RemoveMarkupToOrder",
							new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, idMarkup)
						)
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{
							callSuccess(id_);									
						}
	
						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							if (isConnectionError_ && canWorkWithTaximeter())
							{
								removeOrderMarkupInCache(idMarkup);
								callSuccess(id_);
							}
							else
							{
								callFailed(id_, errorMessage_, isConnectionError_);
								callFailed(id_, "Не удалось удалить наценку: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
							}								
						}
					});
				}
			}
		});
		
		methods_.put("Taxi.ReserveOrder", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final long idOrder = (long)params_.getConstValue("IDOrder");

				getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
						"Taxi.ReserveOrder",
						new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder)
					)
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{
							callSuccess(id_);									
						}
	
						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, errorMessage_, isConnectionError_);
							callFailed(id_, "Не удалось зарезервировать заказ: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
						}
					});
			}
		});		

		methods_.put("Taxi.UnreserveOrder", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final long idOrder = (long)params_.getConstValue("IDOrder");

				getRemoteCallController().startRemoteCall(new SimpleRemoteCall(
						"Taxi.UnReserveOrder",
						new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder)
					)
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{
							callSuccess(id_);									
						}
	
						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							callFailed(id_, errorMessage_, isConnectionError_);
							callFailed(id_, "Не удалось снять резервацию заказа: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
						}
					});
			}
		});		
				
		methods_.put("Taxi.SetOrderState", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = getOwner().IDCurrentOrder.get();
				final Integer currentOrderState = getOwner().CurrentOrderState.get();
				final int orderState = (int)params_.getConstValue("State");
								
				Integer waitSpeedThreshold = getWaitSpeedThreshold();
				GpsService gpsService = GpsService.tryGetInstance();				
				Double speed = (gpsService == null) ? null : gpsService.LastSpeed.get();
				boolean isSpeedThresholdAvailable = waitSpeedThreshold != null && waitSpeedThreshold > 0;
																
				if (idOrder == null)
				{
					callFailed(id_, "Отсутствует текущий заказ", false);
				}
				else if (
						currentOrderState == 2 ||
						currentOrderState == 9 ||
						currentOrderState == 7 ||
						currentOrderState == 11
					)
				{
					callFailed(id_, "Невозможно изменить состояние заказа. Текущее состояние: " + OrderStates.getStateCaption(currentOrderState), false);
				}				
				else if (
						orderState == 4 
						&& isSpeedThresholdAvailable 
						&& speed != null 
						&& speed > waitSpeedThreshold)
				{
					callFailed(id_, "Невозможно перевести заказ в состояние \"" + OrderStates.getStateCaption(orderState) + "\" до остановки автомобиля", false);
				}
				else
				{
					final Long idArrivalTime = (Long)params_.getConstValue("IDArrivalTime");
					final Long idParking = (Long)params_.getConstValue("IDParking");		
					
					boolean isCancel = orderState == 9;					
					
					if (isCancel)
						_idClosingOrRefusingOrder = idOrder; // запоминаем, что попытка закрытия
										
					Object[] args = new Object[] {getOwner().IDCurrentCar.get(), 
							idOrder, orderState, idArrivalTime, idParking};
					
					CxLog.w("Service: Set order state (IDCar: {0} IDOrder: {1} State: {2} IDArrivalTime: {3} IDParking {4}) ", args);
					getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.SetOrderState", new BinarySerializableArgs(args))
					{
						@Override
						protected void onSuccess(RequestResult result_, boolean doneOnline_)
						{			
							getOwner().CurrentOrderStateChangeTime.set(InternalClock.now());
							setCurrentOrderState(orderState);
							onOrderStateChanged(orderState);
							callSuccess(id_);		
						}

						@Override
						public RequestResult readResult(DataReaderLevel level_) throws IOException
						{									
							return new RequestResult(level_);
						}
						
						@Override
						protected void onError(String errorMessage_, boolean isConnectionError_)
						{
							boolean isCancel = orderState == 9;
							
							if (isCancel)
								resetIDClosingOrRefusingOrder(idOrder);
							
							if (isConnectionError_ && canWorkWithTaximeter())
							{
								if (isCancel)
									callFailed(id_, "Не возможно отменить заказ без подключения к серверу", true);
								else if (setOrderStateInCache(orderState))
									callSuccess(id_);
								else
									callFailed(id_, "В данный момент невозможно изменить состояние заказа.\nПовторите попытку через несколько секунд", false);
							}
																				
							else
							{
								callFailed(id_, errorMessage_, isConnectionError_);
								callFailed(id_, "Не удалось изменить состояние заказа: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);
							}									
						}
					});
				}
			}						
		});
		
		methods_.put("Taxi.FixOrder", new AsyncCallMethod()
		{
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Long idOrder = getOwner().IDCurrentOrder.get();
				final Integer currentOrderState = getOwner().CurrentOrderState.get();
					
				if (idOrder == null)
				{
					callFailed(id_, "Отсутствует текущий заказ", false);
				}
				else if (
						currentOrderState == 2 ||
						currentOrderState == 9 ||
						currentOrderState == 7 ||
						currentOrderState == 11
					)
				{
					callFailed(id_, "Невозможно произвести расчет стоимости заказа в состоянии: " + OrderStates.getStateCaption(currentOrderState), false);
				}
				else
				{					
					if (hasTaximeter())
						fixOrderWithTaximeter(id_, idOrder);
					else
						fixOrderWithoutTaximeter(id_, idOrder);
				}
			}
		});
		
		methods_.put("Taxi.SetOrderCost", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				final Double cost = (Double)params_.getConstValue("Cost");
				startSetOrderCost(id_, cost, new Func0<Boolean>()
				{
					@Override
					public Boolean perform() {
						return true;
					}
				});
			}
		});
		
		if (getOwner().getCPVersion() < 4)
		{		
			methods_.put("Taxi.CloseOrder", new AsyncCallMethod()
			{
				@Override
				public void perform(final UUID id_, ParameterValuesParcelable params_)
				{
					final Long idOrder = getOwner().IDCurrentOrder.get();
					final Integer currentOrderState = getOwner().CurrentOrderState.get();
					
					if (idOrder == null)
					{
						callFailed(id_, "Отсутствует текущий заказ", false);
					}
					else if (
							currentOrderState == 2 ||
							currentOrderState == 9 ||
							currentOrderState == 7 ||
							currentOrderState == 11
						)
					{
						callFailed(id_, "Невозможно закрыть заказ в состоянии: " + OrderStates.getStateCaption(currentOrderState), false);
					}
					else				
					{
						final boolean isPaid = (Boolean)params_.getConstValue("IsPaid"); 					
						final boolean isPaidWithCard = (Boolean)params_.getConstValue("paidWithCard");

						Double distance = getDistance();

						stopTaximeter(isPaid);
				
						String taximeterStatTmp = getTaximeterDetailCost();
						Double costTmp = getTaximeterCost();
						if (isPaidWithCard) {
							if (costTmp > 0) {
								costTmp = -costTmp;
							} else {
								costTmp = -1.;
							}
						}

						final Double cost = costTmp;
						final String taximeterStat;

						final boolean hasTaximeterDetail = taximeterStatTmp != null && taximeterStatTmp.length() > 0;
		
						if (hasTaximeterDetail)
						{						
							taximeterStatTmp = taximeterStatTmp.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n");
		
							taximeterStatTmp += getTotalDistanceStr(distance);
							
							taximeterStatTmp += "\r\n" +
									"Версия таксометра: " + getOwner().getCPVersion() + "\r\n" + 
									"Версия приложения: " + CxLog.getApplicationVersion(_service) + "\r\n" + 
									"Версия Android: " + android.os.Build.VERSION.RELEASE;
							
							CxLog.w("TAXIMETR: Завершение заказа, детализация:\n" + taximeterStatTmp);
						}
						
						taximeterStat = taximeterStatTmp;
							
						_idClosingOrRefusingOrder = idOrder;
						
						getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.CloseOrder",
								new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, isPaid, taximeterStat, cost, hasTaximeterDetail ? distance : null))
								{
									@Override
									protected void onSuccess(RequestResult result_, boolean doneOnline_)
									{
										if (getOwner().CurrentState.get() == 3)
											getOwner().CurrentState.set(2);
										
										callSuccess(id_);
										getOwner().speedUpSaveData();
									}
		
									@Override
									public RequestResult readResult(DataReaderLevel level_) throws IOException
									{									
										return new RequestResult(level_);
									}
									
									@Override
									protected void onError(String errorMessage_, boolean isConnectionError_)
									{									
										resetIDClosingOrRefusingOrder(idOrder);
										
										if (isConnectionError_ && hasTaximeterDetail && taximeterStat != null)
										{
											checkCurrentOrderSet("Unable to process offline order closing");											
											
											TOrder order = getCurrentOrder("Unable to process offline order closing");
											
											order.TaximeterInfo = taximeterStat + "\r\n" + "Заказ завершен автономно.";
											order.Cost = cost;

											if (setOrderStateInCache(isPaid ? 7 : 8))
												callSuccess(id_);
											else
												callFailed(id_, "В данный момент невозможно завершить заказ.\nПовторите попытку через несколько секунд", false);
											
											getOwner().CurrentState.set(2);
											
											callSuccess(id_);
											getOwner().speedUpSaveData();
										}
										else
										{
											callFailed(id_, errorMessage_, isConnectionError_);
											callFailed(id_, "Не удалось закрыть заказ: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);	
										}											
									}
								});
					}											
				}						
			});
		}
		else //getOwner().getCPVersion() >= 4
		{
			methods_.put("Taxi.CloseOrder", new AsyncCallMethod()
			{
				@Override
				public void perform(final UUID id_, ParameterValuesParcelable params_)
				{
					final Long idOrder = getOwner().IDCurrentOrder.get();
					final Integer currentOrderState = getOwner().CurrentOrderState.get();
					
					if (idOrder == null)
					{
						callFailed(id_, "Отсутствует текущий заказ", false);
					}
					else if (
							currentOrderState == 2 ||
							currentOrderState == 9 ||
							currentOrderState == 7 ||
							currentOrderState == 11
						)
					{
						callFailed(id_, "Невозможно закрыть заказ в состоянии: " + OrderStates.getStateCaption(currentOrderState), false);
					}
					else				
					{
						final boolean isPaid = (Boolean)params_.getConstValue("IsPaid"); 					
						final boolean isPaidWithCard = (Boolean)params_.getConstValue("paidWithCard");

						Double distance = getDistance();

						stopTaximeter(isPaid);
				
						String taximeterStatTmp = getTaximeterDetailCost();
						final Double cost = getTaximeterCost();
						final Double baseCost = getTaximeterBaseCost();
						final String taximeterStat;

						final boolean hasTaximeterDetail = taximeterStatTmp != null && taximeterStatTmp.length() > 0;
		
						if (hasTaximeterDetail)
						{						
							taximeterStatTmp = taximeterStatTmp.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n");
		
							taximeterStatTmp += getTotalDistanceStr(distance);
							
							taximeterStatTmp += "\r\n" +
									"Версия таксометра: " + getOwner().getCPVersion() + "\r\n" + 
									"Версия приложения: " + CxLog.getApplicationVersion(_service) + "\r\n" + 
									"Версия Android: " + android.os.Build.VERSION.RELEASE;
							
							CxLog.w("TAXIMETR: Завершение заказа, детализация:\n" + taximeterStatTmp);
						}
						
						taximeterStat = taximeterStatTmp;
							
						_idClosingOrRefusingOrder = idOrder;
						
						getRemoteCallController().startRemoteCall(new SimpleRemoteCall("Taxi.CloseOrder",
								new BinarySerializableArgs(getOwner().IDCurrentCar.get(), idOrder, isPaid, taximeterStat, cost, hasTaximeterDetail ? distance : null, baseCost, isPaidWithCard))
								{
									@Override
									protected void onSuccess(RequestResult result_, boolean doneOnline_)
									{			
										if (getOwner().CurrentState.get() == 3)
											getOwner().CurrentState.set(2);
										
										callSuccess(id_);
										getOwner().speedUpSaveData();
									}
		
									@Override
									public RequestResult readResult(DataReaderLevel level_) throws IOException
									{									
										return new RequestResult(level_);
									}
									
									@Override
									protected void onError(String errorMessage_, boolean isConnectionError_)
									{									
										resetIDClosingOrRefusingOrder(idOrder);
										
										if (isConnectionError_ && hasTaximeterDetail && taximeterStat != null)
										{
											checkCurrentOrderSet("Unable to process offline order closing");											
											
											TOrder order = getCurrentOrder("Unable to process offline order closing");
											
											order.TaximeterInfo = taximeterStat + "\r\n" + "Заказ завершен автономно.";
											order.Cost = cost;

											if (setOrderStateInCache(isPaid ? 7 : 8))
												callSuccess(id_);
											else
												callFailed(id_, "В данный момент невозможно завершить заказ.\nПовторите попытку через несколько секунд", false);
											
											getOwner().CurrentState.set(2);
											
											callSuccess(id_);
											getOwner().speedUpSaveData();
										}
										else
										{
											callFailed(id_, errorMessage_, isConnectionError_);
											callFailed(id_, "Не удалось закрыть заказ: " + (errorMessage_ == null ? (isConnectionError_ ? "Ошибка связи" : "Внутренняя ошибка") : errorMessage_), isConnectionError_);	
										}											
									}
								});
					}											
				}						
			});
		}
		
		methods_.put("Taxi.GetPlanningParams", new AsyncCallMethod()
		{					
			@Override
			public void perform(final UUID id_, ParameterValuesParcelable params_)
			{
				handleGetPlanningParams(id_);			
			}
		});
	}
}
