/*
 * Defines the numeric type codes used by the binary writers and readers, and maps a runtime value
 * to one of them. Boxed values always get the N variants of their codes, while
 * DataModification.readValue accepts both the N and the plain code for each type. The Class
 * objects used for comparison are looked up by name through loadClass and kept in static fields
 * from their first use.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;

public class CommonTypeCodes {

	/**
	 * These numbers are passed to putValue and compared in readValue, so the writing and reading
	 * sides must agree on each value.
	 */
	public static final int CT_Null = 0;
	public static final int CT_SByte = 1;
	public static final int CT_NSByte = 2;
	public static final int CT_Short = 3;
	public static final int CT_NShort = 4;
	public static final int CT_Int = 5;
	public static final int CT_NInt = 6;
	public static final int CT_Long = 7;
	public static final int CT_NLong = 8;
	public static final int CT_Float = 9;
	public static final int CT_NFloat = 10;
	public static final int CT_Double = 11;
	public static final int CT_NDouble = 12;
	public static final int CT_Bool = 13;
	public static final int CT_NBool = 14;
	public static final int CT_String = 15;
	public static final int CT_DateTime = 16;
	public static final int CT_Date = 17;
	public static final int CT_Time = 18;
	public static final int CT_UUID = 19;

	/**
	 * Filled lazily by getTypeCode; null means the class has not been looked up yet.
	 */
	static Class booleanClassCache = null;
	static Class byteClassCache = null;
	static Class doubleClassCache = null;
	static Class integerClassCache = null;
	static Class longClassCache = null;

	/**
	 * Compares exact classes, so subclasses are not matched; for example, a java.sql.Timestamp is
	 * rejected although it extends java.util.Date. An Integer 5 gives CT_NInt (6), and null gives
	 * CT_Null (0).
	 */
	public static int getTypeCode(Object value_) {
		int res = 0;
		if (value_ == null) {
			res = CT_Null;
		} else {
			Class valueClass = value_.getClass();
			if (valueClass == (booleanClassCache == null ? booleanClassCache = loadClass("java.lang.Boolean") : booleanClassCache)) {
				res = CT_NBool;
			} else if (valueClass == (byteClassCache == null ? byteClassCache = loadClass("java.lang.Byte") : byteClassCache)) {
				res = CT_NSByte;
			} else if (valueClass == (integerClassCache == null ? integerClassCache = loadClass("java.lang.Integer") : integerClassCache)) {
				res = CT_NInt;
			} else if (valueClass == (longClassCache == null ? longClassCache = loadClass("java.lang.Long") : longClassCache)) {
				res = CT_NLong;
			} else if (valueClass == (doubleClassCache == null ? doubleClassCache = loadClass("java.lang.Double") : doubleClassCache)) {
				res = CT_NDouble;
			} else if (valueClass == (dateClassCache == null ? dateClassCache = loadClass("java.util.Date") : dateClassCache)) {
				res = CT_DateTime;
			} else if (valueClass == (stringClassCache == null ? stringClassCache = loadClass("java.lang.String") : stringClassCache)) {
				res = CT_String;
			} else if (valueClass == (dateClassCache == null ? dateClassCache = loadClass("java.util.Date") : dateClassCache)) {
				res = CT_DateTime;
			} else if (valueClass == (uuidClassCache == null ? uuidClassCache = loadClass("java.util.UUID") : uuidClassCache)) {
				res = CT_UUID;
			} else {
				// Reached for any class not matched above, such as Short, Float or Character, and
				// the exception names value_ as the bad argument.
				throw new CxInvalidArgumentException("value_", new StringBuffer().append("Тип ").append(valueClass).append(" не поддерживается").toString());
			}
		}
		return res;
	}
	static Class uuidClassCache = null;
	static Class stringClassCache = null;
	static Class dateClassCache = null;

	/**
	 * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError with the same message, so
	 * callers need no throws clause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
