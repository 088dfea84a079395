/*
 * Rounds a value to a chosen precision: it divides by a power of ten picked by precision_type,
 * rounds by roundType, then multiplies back.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.math.BigDecimal;

public class TaxRounder {

	public static final int TRT_Mathematics = 1;  
	public static final int TRT_Up = 2;
	public static final int TRT_Down = 3;
    public static final int TRT_DontRound = 4;  

	public static double  GetRoundValue(double value, int roundType, int precision_type) {
	  double m = 1;

      int currRT = roundType;
      int currPT = precision_type;

	  // Round types outside 1 to 4 become TRT_DontRound, which returns the input unchanged.
	  if (roundType<=0 || roundType>=5)
		  currRT = TRT_DontRound;
	  
	  if (precision_type<0 || precision_type>=6)
		  currPT = 5;
	  
	  // Codes 0 to 3 round to units, tens, hundreds and thousands, 4 and 5 to one and two
	  // decimals, and out-of-range codes fall back to 5.
	  switch (currPT)
	  {
	  case 0 : m = 1; break;
	  case 1 : m = 10; break;
	  case 2 : m = 100; break;
	  case 3 : m = 1e3; break;
	  case 4 : m = 1e-1; break;
	  case 5 : m = 1e-2; break;
	  }
	  // Dividing by a power of ten always terminates, so divide without a scale cannot throw;
	  // BigDecimal cannot parse NaN or infinities, so those take plain division.
	  double value2 = (Double.isNaN(value) || Double.isInfinite(value)) ? value/m
			  : new BigDecimal(Double.toString(value)).divide(new BigDecimal(Double.toString(m))).doubleValue();
	  
	  double tester = ((int) value2);
	  
	  switch (currRT)
	  {
	    case TRT_Up: 				
					if (value2-tester > 0) 					
							value2 = tester + 1; 
					 break;
		case TRT_Down: 
					value2 = tester; 
					break;
		// Example: 12.345 at precision 5 becomes 1234.5, rounds to 1235 and comes back as about
		// 12.35.
		case TRT_Mathematics: 
					if (value2-tester >= 0.5) 
						value2 = tester + 1; 
					else 
						value2 = tester; 
					break;			

	  default : return  value;
	  }
      return  value2 * m;
	}
}
