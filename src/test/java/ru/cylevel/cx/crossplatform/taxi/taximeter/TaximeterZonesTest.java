/*
 * Checks zone pricing of TaximeterV3 and of a TaximeterV2 restored from bytes. The tests move the
 * car by setting the current zone of the ZonesManager singleton, and tearDown clears that zone so
 * later tests don't see it.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * Zone pricing: zones 1 and 2, inside 1 costs 100, inside 2 costs 150, from 1 to 2 costs 300.
 */
public class TaximeterZonesTest {

	@After
	public void tearDown() {
		ZonesManager.getInstance().CurrentZoneID.set(null);
	}

	private static void tariff(TaxTariffV2 tariff_) throws IOException {
		tariff_.UseZoneCost = 2;
		// Row i holds the costs from zone i: from 1 to 1 is 100, from 1 to 2 is 300, and inside 2
		// is 150.
		tariff_.ZonesCostInfo = ZoneCostTables.create(new long[] { 1, 2 }, new double[][] { { 100, 300 }, { 0, 150 } });
		// The root condition's class follows the tariff's version.
		TaxConditionV2 root = tariff_ instanceof TaxTariffV3 ? new TaxConditionV3() : new TaxConditionV2();
		root.Children = new ITaxCondition[0];
		tariff_.RootCondition = root;
	}

	/**
	 * The car drives to the client in zone 1 (going), takes the client there and leaves for zone
	 * 2: the ride costs 1 to 2, not the inside of 2.
	 */
	@Test
	public void rideAfterGoingIsChargedFromPickupZone() throws IOException {
		TaxTariffV3 tariff = new TaxTariffV3();
		tariff(tariff);
		// Zone 1 is set before the taximeter exists, so both going and the ride begin in zone 1.
		ZonesManager.getInstance().CurrentZoneID.set(1L);
		TaximeterV3 taximeter = new TaximeterV3(tariff);
		taximeter.goingStart();
		taximeter.goingStop();
		taximeter.start();
		ZonesManager.getInstance().CurrentZoneID.set(2L);

		assertEquals(300.0, taximeter.getCost(), 1e-9);
		taximeter.stop();
	}

	/**
	 * A ride restored from the offline cache still follows the zone changes.
	 */
	@Test
	public void restoredTaximeterFollowsZoneChanges() throws IOException {
		TaxTariffV2 tariff = new TaxTariffV2(true);
		tariff(tariff);
		ZonesManager.getInstance().CurrentZoneID.set(1L);
		TaximeterV2 running = new TaximeterV2(tariff);
		running.start();
		// The factory below restores from these bytes; the running copy is stopped before the zone
		// changes.
		byte[] cache = Bytes.write(running);
		running.stop();

		ITaximeter restored = TaximetrFactory.CreateTaximetr(2, true, Bytes.reader(cache));
		ZonesManager.getInstance().CurrentZoneID.set(2L);

		assertEquals(300.0, restored.getCost(), 1e-9);
		restored.stop();
	}
}
