/*
 * Converts loosely typed values to primitives, strings and booleans. The numeric cast methods
 * share one pattern: null yields 0, an optional safe mode rejects boxed types wider than the
 * target, and every other value goes through getNumber. The extract methods instead treat null as
 * an error, and the string methods substitute a default for null.
 */
package ru.cylevel.cx.utils;

import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxInvalidCastException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxInvalidSafeCastException;

/**
 * Класс методов для конвертации значений
 */
public class CxConvert {
	
	public static boolean IsNumeric(Object value_) {
		return (value_==null) ? false : IsNumeric(value_.getClass());
	}
	
	/**
	 * Accepts both boxed and primitive classes of the six numeric types; Character, BigDecimal and
	 * other Number subclasses give false.
	 */
	public static boolean IsNumeric(Class clazz) {
		return (clazz == Byte.class || clazz == Short.class || clazz == Integer.class || clazz == Long.class
				|| clazz == Float.class || clazz == Double.class ||
				clazz == byte.class || clazz == short.class || clazz == int.class || clazz == long.class 
				|| clazz == float.class || clazz == double.class);
	}
	
	public static byte castByte(Object value_,boolean safeCastOnly_){		
		if (value_==null)
			return 0;		
		// Safe mode throws only for the listed wider boxed types; with it off, narrowing wraps, so
		// Integer 300 becomes byte 44 (300 - 256).
		if (safeCastOnly_){
            if (value_.getClass() == Float.class
                    || value_.getClass() == Double.class 
                    || value_.getClass() == Long.class 
                    || value_.getClass() == Integer.class 
                    || value_.getClass() == Short.class 
                    ) {
                throw new CxInvalidSafeCastException(value_, value_.getClass(), byte.class);
            }            
        }
        return getNumber(value_).byteValue();
	}
	
	public static short castShort(Object value_,boolean safeCastOnly_){		
		if (value_==null)
			return 0;		
		if (safeCastOnly_){
            if (value_.getClass() == Float.class
                    || value_.getClass() == Double.class 
                    || value_.getClass() == Long.class 
                    || value_.getClass() == Integer.class 
                    ) {
                throw new CxInvalidSafeCastException(value_, value_.getClass(), short.class);
            }            
        }
        return getNumber(value_).shortValue();
	}
	
	/**
	 * Safe mode rejects Long, Float and Double but allows Byte, Short and Integer.
	 */
	public static int castInt(Object value_,boolean safeCastOnly_){		
		if (value_==null)
			return 0;		
		if (safeCastOnly_){
            if (value_.getClass() == Float.class
                    || value_.getClass() == Double.class 
                    || value_.getClass() == Long.class 
                    ) {
                throw new CxInvalidSafeCastException(value_, value_.getClass(), int.class);
            }            
        }
        return getNumber(value_).intValue();
	}
	
	public static long castLong(Object value_,boolean safeCastOnly_){		
		if (value_==null)
			return 0;		
		if (safeCastOnly_){
            if (value_.getClass() == Float.class
                    || value_.getClass() == Double.class 
                    ) {
                throw new CxInvalidSafeCastException(value_, value_.getClass(), long.class);
            }            
        }
        return getNumber(value_).longValue();
	}
	
	public static float castFloat(Object value_,boolean safeCastOnly_){		
		if (value_==null)
			return 0;		
		if (safeCastOnly_){
            // Only Double is rejected in safe mode; Long and Integer pass and are converted
            // through floatValue.
            if (value_.getClass() == Double.class) {
                throw new CxInvalidSafeCastException(value_, value_.getClass(), float.class);
            }            
        }
        return getNumber(value_).floatValue();
	}
	
	public static double castDouble(Object value_){		
		if (value_==null)
			return 0;		
        return getNumber(value_).doubleValue();
	}


	/**
	 * @param value_
	 * @return String or null
	 */
	public static String castStringNullable(Object value_) {
		return castStringDefault(value_, null);
	}	
	
	/**
	 * @param value_
	 * @return String or empty string
	 */
	public static String castStringDefault(Object value_) {
		return castStringDefault(value_, "");
	}	
	
	/**
	 * @param value_
	 * @return String or default value
	 */
	public static String castStringDefault(Object value_, String default_) {
		return (value_ !=null) ? value_.toString() : default_;
	}	

	/**
	 * Boolean is taken as is and Integer is true when non-zero; any other type gives false, or
	 * throws in safe mode, so Long 1 with safe mode off yields false.
	 */
	public static boolean castBool(Object val_, boolean safeCastOnly_) {
		boolean result=false;
		if (val_!=null) {
			if(val_.getClass() == Boolean.class) {
				result = (Boolean)val_;
			} else if(val_.getClass() == Integer.class) {
				result = !((Integer)val_).equals(0);
			} else if(safeCastOnly_) {
				throw new CxInvalidSafeCastException(val_, val_.getClass(), boolean.class);
			}
		}
		return result;
	}
	
	/**
	 * A non-Number value makes the cast throw ClassCastException, which is rethrown wrapped in
	 * CxInvalidCastException with the value and the target class.
	 */
	private static Number getNumber(Object value_) throws CxInvalidCastException {
		try {			
			return (Number)value_;
		} catch(Exception e) {
			throw new CxInvalidCastException(e,value_,Number.class);
		}
	}

	public static int extractInt(Integer value_,String name_) {
		if(value_ == null) {
			throw new CxInvalidOperationException("The value of {0} is null",name_);
		} else {
			return (int)value_;
		}
	}	

	/**
	 * A null Object casts to a null Integer without error and so reaches the null branch of the
	 * Integer overload, which throws CxInvalidOperationException; only a non-Integer value fails
	 * the cast here and becomes CxInvalidArgumentException.
	 */
	public static int extractInt(Object value_,String name_) {
		try {
			return extractInt((Integer)value_, name_);
		} catch (ClassCastException ex) {
			throw new CxInvalidArgumentException(ex,"value_","The value of {0} must be not null Integer");
		}
	}	
	
	/**
	 * Unlike the cast methods, a null value is reported as an error with name_ instead of becoming
	 * 0.
	 */
	public static long extractLong(Long value_,String name_) {
		if(value_ == null) {
			throw new CxInvalidOperationException("The value of {0} is null",name_);
		} else {
			return (long)value_;
		}
	}	

}
