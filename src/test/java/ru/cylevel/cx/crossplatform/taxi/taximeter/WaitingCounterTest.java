/*
 * Checks WaitingCounter against a fixed clock that setUp installs and tearDown removes. minutes
 * moves that clock forward, so each test controls exactly how long waiting lasted between Start,
 * Stop and GetValue.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.cylevel.cx.crossplatform.utils.InternalClock;

public class WaitingCounterTest {

	private TaximeterV1CostTest.FixedClock _clock;

	@Before
	public void setUp() {
		_clock = new TaximeterV1CostTest.FixedClock();
		_clock.time = new Date(1000000000000L);
		InternalClock.setInstance(_clock);
	}

	@After
	public void tearDown() {
		InternalClock.setInstance(null);
	}

	private void minutes(double minutes_) {
		// Fractional minutes become whole milliseconds; the cast drops anything below 1 ms.
		_clock.time = new Date(_clock.time.getTime() + (long) (minutes_ * 60000));
	}

	/**
	 * 3 free minutes, then 10 per minute: 9 minutes of waiting nobody asked about while they ran
	 * are charged 60 after the stop, also later.
	 */
	@Test
	public void waitingUpToStopIsChargedWhenNobodyPolledIt() {
		WaitingCounter counter = new WaitingCounter(3, 0, 1, 10, WaitingCounter.CM_XMinusMinOrNull);
		counter.Start();
		minutes(9);
		counter.Stop();
		// The 20 minutes after the stop change nothing: 9 minus 3 free minutes leaves 6, and 6 *
		// 10 = 60.
		minutes(20);

		assertEquals(60.0, counter.GetValue(), 1e-9);
	}

	/**
	 * Waiting started again after a stop runs on to now, not to the old stop.
	 */
	@Test
	public void waitingStartedAgainRunsToNow() {
		WaitingCounter counter = new WaitingCounter(0, 0, 1, 10, WaitingCounter.CM_XOrNull);
		counter.Start();
		minutes(2);
		counter.Stop();
		counter.Start();
		// 2 minutes before the stop plus 3 after the new start make 5 minutes, and 5 * 10 = 50.
		minutes(3);

		assertEquals(50.0, counter.GetValue(), 1e-9);
	}
}
