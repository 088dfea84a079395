/*
 * Car state codes with their display captions, plus a lookup from a state code to its caption.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

public class CarStates {
	public static final String
		/*
		 * ############################ Caption-s ###################################
		 */
		OfflineCaption = "Не на линии",
		OnlineCaption = "На линии",
		OrderCaption = "На заказе",
		PauseCaption = "Перерыв",
		BreakdownCaption = "Поломка",
		AssignedCaption = "Назначен на заказ",
		TradingCaption = "Торги";
	
	/**
	 * Numeric state codes; 6 is not defined here, so getStateCaption gives the invalid-state text
	 * for 6.
	 */
	public static final int
		/*
		 * ############################# Const-s ####################################
		 */
		Unknown = 0,
		Offline = 1,				// Не на линии
		Online = 2,					// На линии
		Order = 3,					// На заказе
		Pause = 4,					// Перерыв
		Breakdown = 5,				// Поломка
		Assigned = 7,			// Назначен на заказ
		Trading = 8;
	
	/*
	 * ********************************* Properties ****************************************
	 */
	public static String getStateCaption(int value_) {
		final String
			result;
		
		// Unknown (0) has no case and falls to default along with any unlisted value. For example,
		// 0 yields the invalid-state text with 0 appended, while 8 yields the trading caption.
		switch (value_) {
			case Offline:
				result = OfflineCaption;
				break;
			case Online:
				result = OnlineCaption;
				break;
			case Order: 
				result = OrderCaption;
				break;
			case Pause: 
				result = PauseCaption;
				break;
			case Breakdown: 
				result = BreakdownCaption;
				break;
			case Assigned: 
				result = AssignedCaption;
				break;
			case Trading: 
				result = TradingCaption;
				break;
			default:
				result = "<Некорректное состояние: " + value_ + ">";
				break;
		}
		
		return result;
	}
}
