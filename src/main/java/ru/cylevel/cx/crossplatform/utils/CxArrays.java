/*
 * Array helpers: a resizing copy for int arrays and text dumps of long and Object arrays as braces
 * around comma-separated items.
 */
package ru.cylevel.cx.crossplatform.utils;

public class CxArrays {



    /**
     * The result always has currentArrayLength_ elements: a longer source is cut, a shorter one
     * zero-padded, so {1, 2} to length 4 gives {1, 2, 0, 0}.
     */
    public static int[] copyOf(int [] array_, int currentArrayLength_) {
        int [] newArray = new int[currentArrayLength_];
        
        System.arraycopy(array_, 0, newArray, 0, Math.min(array_.length, currentArrayLength_));

        return newArray;
    }

    public static String toString(long [] array_) {
        StringBuffer buf_ = new StringBuffer();
        toString(array_, buf_);
        return buf_.toString();
    }
    
    public static String toString(Object [] array_) {
        StringBuffer buf_ = new StringBuffer();
        toString(array_, buf_);
        return buf_.toString();
    }

    /**
     * A null array prints null; null elements print null, so {"a", null} gives {a, null} and an
     * empty array gives {}.
     */
    public static void toString(Object [] array_, StringBuffer buf_) {
        if(array_ == null) {
            buf_.append("null");
            return;
        }
        
        buf_.append("{");

        boolean needComma = false;
        for(int i = 0; i < array_.length; i++) {

            // The separator goes before every element but the first, so no trailing comma is left.
            if(needComma) {
                buf_.append(", ");
            }
            needComma = true;
            Object item = array_[i];
            if(item == null) {
                buf_.append("null");
            } else {
                buf_.append(item);
            }
        }

        buf_.append("}");
    }

    public static void toString(long [] array_, StringBuffer buf_) {
        if(array_ == null) {
            buf_.append("null");
            return;
        }

        buf_.append("{");

        boolean needComma = false;
        for(int i = 0; i < array_.length; i++) {

            if(needComma) {
                buf_.append(", ");
            }
            needComma = true;
            long item = array_[i];
            buf_.append(item);
        }

        buf_.append("}");
    }

}
