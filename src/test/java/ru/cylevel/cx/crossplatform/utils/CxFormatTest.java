/*
 * Checks CxFormat.format output with a comma as the decimal separator: fixed two places round
 * rather than truncate, and optional places drop the comma of a whole number.
 */
package ru.cylevel.cx.crossplatform.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CxFormatTest {

	/**
	 * Costs are shown with two places: 2.3 is not cut down to 2,29, and 2.999 carries.
	 */
	@Test
	public void fractionIsRoundedNotCut() {
		assertEquals("2,30", CxFormat.format(2.3, 0, 2));
		assertEquals("3,00", CxFormat.format(2.999, 0, 2));
	}

	/**
	 * Distances show up to two places: a whole number has no comma.
	 */
	@Test
	public void wholeNumberWithOptionalPlacesHasNoComma() {
		assertEquals("3", CxFormat.format(3.0, 0, 0, 2));
		assertEquals("1,5", CxFormat.format(1.5, 0, 0, 2));
	}
}
