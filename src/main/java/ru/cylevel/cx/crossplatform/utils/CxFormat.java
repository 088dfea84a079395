/*
 * Formats numbers and dates as zero-padded text. The double formatter splits the absolute value
 * into an integer part and a fraction rounded to a power-of-ten scale, pads the integer part
 * through getIntPart and emits fraction digits one by one after a comma. The date formatter pads
 * each calendar field with the integer formatter.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.util.Calendar;
import java.util.Date;

import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;

public class CxFormat {

    /**
     * Using placesFraction_ as both bounds prints exactly that many fraction digits.
     */
    public static String format(double value_, int minPlacesInt_, int placesFraction_) {
        return format(value_, minPlacesInt_, placesFraction_, placesFraction_);
    }

    /**
     * Pads the integer part with leading zeros and writes the fraction after a comma. The fraction
     * is rounded to maxPlacesFraction_ digits, trailing zeros past minPlacesFraction_ are dropped,
     * and a comma with no digits after it is dropped too.
     * Example: format(3.5, 2, 1, 3) gives "03,5", format(2.3, 0, 2) gives "2,30".
     */
    public static String format(double value_, int minPlacesInt_, int minPlacesFraction_, int maxPlacesFraction_) {

        // Only two positive bounds are compared; a zero or negative bound skips the check and is
        // clamped to zero below.
        if(maxPlacesFraction_ > 0 && minPlacesFraction_ > 0 && maxPlacesFraction_ < (minPlacesFraction_))
            throw new CxInvalidArgumentException("maxPlacesFraction_", "Value must be bigger than minPlacesFraction or not positive (minPlacesFraction: " + minPlacesFraction_ + ", maxPlacesFraction: " + maxPlacesFraction_ + ")");

        minPlacesFraction_ = Math.max(minPlacesFraction_, 0);
        maxPlacesFraction_ = Math.max(maxPlacesFraction_, 0);

        boolean withoutFraction = maxPlacesFraction_ == 0;

        // Returns Java's default double text, with a dot and no rounding: 3.7 gives "3.7".
        if(minPlacesInt_ == 0 && withoutFraction)
            return String.valueOf(value_);

        // отделяем целую часть
        long partInt = (long) Math.abs(value_);

        // Ten to the 19th would not fit in a long.
        maxPlacesFraction_ = Math.min(maxPlacesFraction_, 18);
        long partFraction = exp10(maxPlacesFraction_);
        // дробная часть округляется, перенос уходит в целую часть
        long fractionDigits = withoutFraction ? 0 : Math.round((Math.abs(value_) - partInt) * partFraction);
        // Rounding can reach the full scale: 1.999 with two places rounds to 100, carried into the
        // integer part, giving "2,00".
        if(fractionDigits >= partFraction) {
            partInt++;
            fractionDigits -= partFraction;
        }

        // The sign comes from value_, so -0.4 with one place gives "-0,4" although the integer
        // part is 0.
        String partIntStr = (value_ < 0 ? "-" : "") + partInt;
        if(partIntStr.length() > minPlacesInt_ && withoutFraction)
            return partIntStr;

        StringBuffer result = getIntPart(minPlacesInt_, partIntStr);

        if(!withoutFraction) {
            result.append(',');

            int startNullCount = 0;
            for (int i = 0; i < maxPlacesFraction_; i++) {
                partFraction /= 10;
                // выделяем цифру
                long partResult = fractionDigits / partFraction;
                fractionDigits = fractionDigits % partFraction;

                // Digits within the minimum are always printed; beyond it zeros are counted and
                // written only when a nonzero digit follows, so trailing zeros vanish. For 1.05
                // with limits 0 and 3, digits 0, 5, 0 give "1,05".
                if(minPlacesFraction_ > i) {
                    result.append(partResult);
                } else {
                    if(partResult == 0)
                        startNullCount++;
                    else {
                        appendZero(result, startNullCount);
                        startNullCount = 0;
                        result.append(partResult);
                    }

                }

            }
            // A comma with no digits is removed: 2.0 with limits 0 and 2 gives "2".
            if(result.charAt(result.length() - 1) == ',')
                result.setLength(result.length() - 1);
        }

        return result.toString();
    }

    protected static void appendZero(StringBuffer result, int startNullCount) {
        for (int i = 0; i < startNullCount; i++) {
            result.append('0');
        }
    }

    /**
     * Calendar uses the default time zone; months start at zero, hence the +1.
     */
    public static String format(Date value_) {
        if(value_ == null) {
            return "null";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(value_);
            StringBuffer result = new StringBuffer();

            result.append(format(cal.get(Calendar.DAY_OF_MONTH), 2));
            result.append('.');
            result.append(format(cal.get(Calendar.MONTH) + 1, 2));
            result.append('.');
            result.append(format(cal.get(Calendar.YEAR), 4));
            result.append(' ');
            result.append(format(cal.get(Calendar.HOUR_OF_DAY), 2));
            result.append(':');
            result.append(format(cal.get(Calendar.MINUTE), 2));
            result.append(':');
            result.append(format(cal.get(Calendar.SECOND), 2));
            result.append('.');
            result.append(format(cal.get(Calendar.MILLISECOND), 3));

            return result.toString();
        }
    }

    public static String format(int value_, int minPlacesInt_) {
        String text = String.valueOf(value_);
        if(minPlacesInt_ > 0) {
            text = getIntPart(minPlacesInt_, text).toString();
        }

        return text;
    }

    public static String format(long value_, int minPlacesInt_) {
        String text = String.valueOf(value_);
        if(minPlacesInt_ > 0) {
            text = getIntPart(minPlacesInt_, text).toString();
        }

        return text;
    }

    private static StringBuffer getIntPart(int minPlacesInt_, String partInt) {
        int partIntLength;StringBuffer result = new StringBuffer();
        partIntLength = partInt.length();
        // Zeros go in front of the whole string, so every character already in it counts toward
        // the width.
        while(minPlacesInt_ > partIntLength) {
            result.append('0');
            partIntLength++;
        }
        result.append(partInt);
        return result;
    }

    private static long exp10(int power_) {
        long value = 1;
        for (int i = 0; i < power_; i++) {
            value *= 10;
        }
        return value;
    }
}
