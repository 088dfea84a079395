/*
 * Null-safe equality checks, where isEqual also compares byte arrays by content.
 */
package ru.cylevel.cx.utils;

/**
 * Класс для сравнения значений
 */
public class CxComparer {
	
	public static <TValue> boolean isEqualGeneric(TValue val1_,TValue val2_) {
		return (val1_ != null) ? val1_.equals(val2_) : val2_ == null;
	}
	
	public static boolean isEqual(Object val1_, Object val2_) {
		return isEqual(val1_, val2_, true);		
	}
	
	/**
	 * @param fullCheck_ if false, byte arrays are compared only by their first 100 bytes
	 */
	public static boolean isEqual(Object val1_, Object val2_, boolean fullCheck_) {
		if(val1_ == val2_)
			return true;		
		// Values of different runtime classes are never equal here, so Integer 1 and Long 1 give
		// false.
		if (val1_ != null && val2_ != null && val1_.getClass() == val2_.getClass()) {
			if (val1_.getClass() == byte[].class) {
				byte[] arr1 = (byte[]) val1_;
				byte[] arr2 = (byte[]) val2_;
				if(arr1.length != arr2.length) {
					return false;
				}
				int maxArrayIndex;
				if(fullCheck_) {
					maxArrayIndex = arr1.length;
				} else {
					// With fullCheck_ false, equal-length arrays that differ only after index 99
					// are reported equal.
					maxArrayIndex = Math.min(arr1.length, 100);
				}
				for (int i = 0; i < maxArrayIndex; i++) {
					if(arr1[i] != arr2[i]) {
						return false;
					}
				}
			} else {
				// Non-byte values, including other array types, fall back to equals, which for
				// arrays compares identity only.
				return val1_.equals(val2_);
			}
		} else {
			return false;		
		}
		
		return true;
	}
	
}
