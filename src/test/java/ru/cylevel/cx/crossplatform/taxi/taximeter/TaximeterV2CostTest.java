/*
 * Checks that a TaximeterV2 tariff written with the binary layer and read into a new TaxTariffV2
 * still charges the root condition's distance counter: 5 km at 20 per interval of 1 km give 100.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class TaximeterV2CostTest {

	/**
	 * A tariff as the server sends it, 20 per km on the root condition: 5 km cost 100.
	 */
	@Test
	public void rootDistanceCounterOfTariffFromServerIsCharged() throws IOException {
		TaxCounterV2 counter = new TaxCounterV2();
		counter.Interval = 1;
		counter.Cost = 20;
		TaxConditionV2 root = new TaxConditionV2();
		root.Counters = new ITaxCounter[] { counter };
		root.Children = new ITaxCondition[0];
		TaxTariffV2 sent = new TaxTariffV2(true);
		sent.RootCondition = root;

		// Built with the same flag as the sent tariff, so both sides are constructed with the same
		// settings.
		TaxTariffV2 tariff = new TaxTariffV2(true);
		tariff.read(Bytes.reader(Bytes.write(sent)));
		TaximeterV2 taximeter = new TaximeterV2(tariff);
		taximeter.start();
		taximeter.setCurrDistance(5);

		assertEquals(100.0, taximeter.getCost(), 1e-9);
	}
}
