/*
 * Constants for the reserved-orders sort setting: its stored name, default, caption, the two sort
 * modes and their labels for selection.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

public class ReservedOrdersSortMode
{
	/* Настройка приложения */
    public static final String SETTING_NAME = "RESERVED_ORDERS_SORT";
    public static final int SETTING_DEFAULT_VALUE = 0;
    public static final String SETTING_CAPTION = "Порядок отображения заказов (Бронь)";
    
	/* Режимы сортировки */    
	public final static int TimeAsc = 0;
	/**
	 * ITEMS is indexed by these mode values, so entry 0 is TimeAsc and entry 1 is TimeDesc.
	 */
	public final static int TimeDesc = 1;
	
	/* Перечисление значений для выбора в пользовательском интерфейсе */
	public static final String[] ITEMS = new String[]
    {
    	"Время по возрастанию",
    	"Время по убыванию"
    };
}
