/*
 * Classifies integer order states and turns them into Russian display captions. The two predicates
 * group states as active, and the second excludes MovingTo. The Integer caption overload handles
 * null itself and passes any other value to the int overload.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

public class OrderStates {

	public static final int Unknown     = 0;
	public static final int Notassigned = 1;
	public static final int Assigned    = 2;
	public static final int MovingTo    = 3;
	public static final int Waiting     = 4;
	public static final int Running     = 5;
	public static final int Standby     = 6;
	public static final int Paid        = 7;
	public static final int Unpaid      = 8;
	public static final int Canceled    = 9;
	public static final int Planned     = 11;
	public static final int Fixed       = 12;
	public static final int NotCreated  = 13;
	public static final int Hot         = 14;

	
	/**
	 * Returns true for MovingTo, Waiting, Running, Standby and Fixed. Assigned, Planned, Hot and
	 * finished states such as Paid or Canceled return false.
	 */
	public static boolean isActiveOrMovingToOrder(int state_) {
		switch(state_) {
		case MovingTo:
		case Waiting:
		case Running:
		case Standby:
		case Fixed:
			return true;
			default: 
				return false;
		}
	}
	
	/**
	 * Accepts the same set as isActiveOrMovingToOrder minus MovingTo, so state 3 returns false
	 * here but true there.
	 */
	public static boolean isActiveOrder(int state_) {
		switch(state_) {
		case Waiting:
		case Running:
		case Standby:
		case Fixed:
			return true;
			default: 
				return false;
		}
	}
	
	public static String getStateCaption(Integer value_) {
		if(value_ == null)
			return "<Пустой статус>";
		return getStateCaption(value_.intValue());
	}
	
	public static String getStateCaption(int value_) {
		String retVal;
		switch(value_) {
			case Notassigned: retVal = "Не распределен"; break;
			case Assigned:    retVal = "Назначен"; break;			
			case MovingTo:    retVal = "Выехал"; break;
			case Waiting:     retVal = "Ожидание клиента"; break;
			case Running:     retVal = "Выполнение"; break;
			case Standby:     retVal = "Простой"; break;
			case Paid:        retVal = "Оплачен"; break;
			case Unpaid:      retVal = "Неоплачен"; break;
			case Canceled:    retVal = "Отменен"; break;
			case Fixed:    retVal = "Зафиксирован"; break;
			case NotCreated:    retVal = "Не создан"; break;
			case Planned:     retVal = "Запланирована машина"; break;			
			case Hot:         retVal = "Горящий"; break;			
			// Unknown (0) has no case of its own and lands here, as does any value without a case,
			// so the caption includes the raw number, e.g. ": 0>".
			default:          retVal = "<Некорректное состояние" + ": " + value_ + ">"; break;
		}
		return retVal;
	}
}
