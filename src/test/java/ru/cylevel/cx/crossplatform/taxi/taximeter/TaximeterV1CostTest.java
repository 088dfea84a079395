/*
 * Checks TaximeterV1 costs with tariffs built in code: a time counter in an area, measured against
 * a clock the test sets; a minimum sum rounded to kopecks; and a distance counter on a tariff that
 * went through the binary layer first. The clock test swaps InternalClock's instance, so tearDown
 * sets it back to null.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import ru.cylevel.cx.crossplatform.utils.InternalClock;

public class TaximeterV1CostTest {

	/**
	 * Returns whatever time the test last stored, so elapsed time moves only when a test moves it.
	 */
	static class FixedClock extends InternalClock {
		Date time;

		@Override
		public Date getNow() {
			return time;
		}
	}

	@After
	public void tearDown() {
		InternalClock.setInstance(null);
	}

	/**
	 * Area 7 charges 15 per started minute beyond the first 2; the total is rounded up to tens.
	 * 12.5 minutes in the area: 10.5 minutes are charged, rounded up to 11, 11 * 15 = 165 -> 170.
	 */
	@Test
	public void timeCounterOfActiveAreaIsChargedByClock() {
		FixedClock clock = new FixedClock();
		clock.time = new Date(1000000000000L);
		InternalClock.setInstance(clock);

		TaxCounterV1 counter = new TaxCounterV1();
		counter.IsTime = true;
		counter.Min = 2;
		counter.Interval = 1;
		counter.RoundType = TaxCounterV1.RoubdType_UP;
		counter.Cost = 15;

		TaxConditionV1 root = new TaxConditionV1();
		TaxConditionV1 area = new TaxConditionV1(root);
		area.ID = 7;
		area.IsArea = true;
		area.Counters = new TaxCounterV1[] { counter };
		area.Children = new TaxConditionV1[0];
		root.Children = new TaxConditionV1[] { area };

		TaxTariffV1 tariff = new TaxTariffV1();
		// MinSum 100 stays below the 170 expected, so the time charge decides the result.
		tariff.MinSum = 100;
		tariff.RoundMethod = TaxRounder.TRT_Up;
		tariff.PrecisionType = 1;
		tariff.RootCondition = root;

		TaximeterV1 taximeter = new TaximeterV1(tariff);
		taximeter.start();
		// The clock moves only after start and setCurrArea(7), so all 750 s, that is 12.5 minutes,
		// count in area 7.
		taximeter.setCurrArea(7);
		clock.time = new Date(clock.time.getTime() + 750 * 1000L);

		assertEquals(170.0, taximeter.getCost(), 1e-9);
	}

	/**
	 * A minimum sum in kopecks, rounded down to kopecks, stays as it is: 109.32, not 109.31.
	 */
	@Test
	public void minimumSumRoundedDownToKopecksKeepsItsKopecks() {
		TaxConditionV1 root = new TaxConditionV1();
		root.Counters = new TaxCounterV1[0];
		root.Children = new TaxConditionV1[0];
		TaxTariffV1 tariff = new TaxTariffV1();
		tariff.MinSum = 109.32;
		tariff.RoundMethod = TaxRounder.TRT_Down;
		tariff.PrecisionType = 5;
		tariff.RootCondition = root;

		// There are no counters and no start, so the cost is the minimum sum alone, rounded with
		// precision type 5.
		assertEquals(109.32, new TaximeterV1(tariff).getCost(), 1e-9);
	}

	/**
	 * A tariff as the server sends it, 20 per km on the root condition: 5 km cost 100.
	 */
	@Test
	public void rootDistanceCounterOfTariffFromServerIsCharged() throws IOException {
		TaxCounterV1 counter = new TaxCounterV1();
		counter.Interval = 1;
		counter.Cost = 20;
		TaxConditionV1 root = new TaxConditionV1();
		root.Counters = new TaxCounterV1[] { counter };
		root.Children = new TaxConditionV1[0];
		TaxTariffV1 sent = new TaxTariffV1();
		sent.RootCondition = root;

		TaxTariffV1 tariff = new TaxTariffV1();
		// The tariff is read from the bytes of the one built above, so the charge comes from what
		// read restores, not from the object the test filled.
		tariff.read(Bytes.reader(Bytes.write(sent)));
		TaximeterV1 taximeter = new TaximeterV1(tariff);
		taximeter.start();
		taximeter.setCurrDistance(5);

		assertEquals(100.0, taximeter.getCost(), 1e-9);
	}
}
