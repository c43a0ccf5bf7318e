/*
 * Runs InterpolatorEngine with a listener that records each value, counts a latch down on finish
 * and notes each stop. The test thread blocks on the latch while values still arrive, so the
 * callbacks come from another thread, hence the copy-on-write lists. A start returns true and sets
 * isFading until the fade finishes or is stopped.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class InterpolatorEngineTest {

	private final List<Double> values = new CopyOnWriteArrayList<Double>();
	private final CountDownLatch finished = new CountDownLatch(1);
	private final List<String> stopped = new CopyOnWriteArrayList<String>();

	private final InterpolatorEngine engine = new InterpolatorEngine(new InterpolatorEngine.Listener() {
		@Override
		public void interpolatorNewValue(InterpolatorEngine e, double value) {
			values.add(value);
		}

		@Override
		public void interpolatorFinished(InterpolatorEngine e) {
			finished.countDown();
		}

		@Override
		public void interpolatorStopped(InterpolatorEngine e) {
			stopped.add("stopped");
		}
	});

	/** AutomixEngine's crossfade: the fader walks from its position to the incoming deck's side. */
	@Test
	public void fadeRunsFromStartToTargetThenFinishes() throws Exception {
		assertTrue(engine.start(0.25, 1.0, 150));
		assertTrue(engine.isFading);
		// Values must never fall below the previous one or exceed the target, and the last must
		// equal 1.0 exactly.
		assertTrue(finished.await(2, TimeUnit.SECONDS));
		assertFalse(engine.isFading);
		assertTrue(values.size() > 2);
		double previous = 0.25;
		for (double value : values) {
			assertTrue(value >= previous && value <= 1.0);
			previous = value;
		}
		assertEquals(1.0, values.get(values.size() - 1), 0.0);
		assertTrue(stopped.isEmpty());
	}

	/** A zero-length fade (the user's bounce) puts the fader on the target at once. */
	@Test
	public void zeroDurationJumpsToTarget() throws Exception {
		assertTrue(engine.start(1.0, 0.0, 0));
		assertTrue(finished.await(2, TimeUnit.SECONDS));
		// With duration 0 exactly one value is sent, and it is the target 0.0, not the start 1.0.
		assertEquals(List.of(0.0), values);
	}

	/** Stopping automix mid-fade: no value follows, no finish, the listener hears the stop. */
	@Test
	public void stopEndsTheFade() throws Exception {
		assertTrue(engine.start(0.0, 1.0, 10000));
		// Waits for a first value so the stop lands mid-fade, long before a 10000 fade could end.
		while (values.isEmpty()) {
			Thread.sleep(5);
		}
		// stop(true) takes effect at once: isFading and the stop count are checked without any
		// wait.
		engine.stop(true);
		assertFalse(engine.isFading);
		assertEquals(1, stopped.size());
		int count = values.size();
		assertFalse(finished.await(100, TimeUnit.MILLISECONDS));
		assertEquals(count, values.size());
		assertTrue(values.get(count - 1) < 1.0);
	}
}
