/*
 * Exercises ODispatcher's broadcast and single-top delivery through Listener objects. Each
 * delivery logs "name:type=content" and releases one semaphore permit. A test dispatches events,
 * then await waits for the expected number of permits, pauses so that any extra delivery also
 * lands, and compares a snapshot of the log with the expected list. The @After method unregisters
 * every Listener that was built, so registrations do not carry over into the next test.
 */
package com.solvozo.dispatcher.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ODispatcherTest {

	/**
	 * Synchronized because callbacks run on dispatcher threads. await also locks it, so that
	 * copying and clearing happen as one step.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds one permit per delivery; await counts deliveries through it.
	 */
	private final Semaphore got = new Semaphore(0);
	/**
	 * Every Listener registers itself here when built, so clear can unregister all of them.
	 */
	private final List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Implements both interfaces so that broadcast and chain tests share one logging path, and
	 * consume decides the chain result.
	 */
	private class Listener implements OEventObject, OEventSingleTopObject {
		final String name;
		final boolean consume;

		Listener(String name, boolean consume) {
			this.name = name;
			this.consume = consume;
			listeners.add(this);
		}

		@Override
		public void receive(String eventType, Object content) {
			// Broadcast reuses the logging path and ignores the returned flag.
			receiveReturnIsSingleTopNeed(eventType, content);
		}

		@Override
		public boolean receiveReturnIsSingleTopNeed(String eventType, Object content) {
			log.add(name + ":" + eventType + "=" + content);
			got.release();
			return consume;
		}
	}

	/** Waits for n deliveries, then a little longer so that any extra one shows; takes the log. */
	private List<String> await(int n) throws InterruptedException {
		// Fails after five seconds if fewer than n deliveries arrive. With n of 0 it returns at
		// once.
		assertTrue(got.tryAcquire(n, 5, TimeUnit.SECONDS));
		Thread.sleep(200);
		synchronized (log) {
			List<String> copy = new ArrayList<String>(log);
			log.clear();
			// Drops late permits so they cannot satisfy the next await.
			got.drainPermits();
			return copy;
		}
	}

	@After
	public void clear() {
		for (Listener l : listeners) {
			ODispatcher.recycle(l);
			// "t" is the only single-top type these tests use.
			ODispatcher.removeSingleTopListener("t", l);
		}
	}

	@Test
	public void broadcastReachesOnlyAddedTypesOnce() throws Exception {
		Listener a = new Listener("a", false);
		Listener b = new Listener("b", false);
		ODispatcher.addEventListener("x", a);
		ODispatcher.addEventListener("y", a);
		// Adding a duplicate is expected not to double the delivery.
		ODispatcher.addEventListener("x", a);
		ODispatcher.addEventListener("z", b);
		ParamEvent event = new ParamEvent("x", 1);

		ODispatcher.dispatchEvent("x", event);
		ODispatcher.dispatchEvent("y");
		// The expected list shows that a dispatch with null content reaches no one. Of the five
		// dispatches, only the x, y and second z dispatches deliver, giving 3.
		ODispatcher.dispatchEvent("z", null);
		ODispatcher.dispatchEvent("w", "none");
		ODispatcher.dispatchEvent("z", "c");

		List<String> delivered = await(3);
		// Deliveries run on separate threads, so their order is not fixed.
		Collections.sort(delivered);
		assertEquals(Arrays.asList("a:x=" + event, "a:y=", "b:z=c"), delivered);
	}

	@Test
	public void removeStopsOneTypeAndRecycleStopsAll() throws Exception {
		Listener a = new Listener("a", false);
		ODispatcher.addEventListener("x", a);
		ODispatcher.addEventListener("x", a);
		ODispatcher.addEventListener("y", a);

		// One remove is expected to undo both adds of "x", while "y" stays.
		ODispatcher.removeEventListener("x", a);
		ODispatcher.dispatchEvent("x", "1");
		ODispatcher.dispatchEvent("y", "2");
		assertEquals(Arrays.asList("a:y=2"), await(1));

		ODispatcher.recycle(a);
		ODispatcher.dispatchEvent("y", "3");
		// With 0, await only sleeps, then checks that nothing arrived.
		assertEquals(Collections.emptyList(), await(0));
	}

	@Test
	public void singleTopChainRunsNewestFirstUntilConsumed() throws Exception {
		Listener oldest = new Listener("oldest", true);
		Listener middle = new Listener("middle", true);
		Listener newest = new Listener("newest", false);
		ODispatcher.addSingleTopListener("t", oldest);
		ODispatcher.addSingleTopListener("t", middle);
		ODispatcher.addSingleTopListener("t", newest);

		// newest returns false and passes the event on. middle consumes it, so oldest is never
		// called.
		ODispatcher.dispatchSingleTopEvent("t", "1");
		assertEquals(Arrays.asList("newest:t=1", "middle:t=1"), await(2));

		ODispatcher.removeSingleTopListener("t", middle);
		ODispatcher.dispatchSingleTopEvent("t", "2");
		assertEquals(Arrays.asList("newest:t=2", "oldest:t=2"), await(2));
	}

	@Test
	public void singleTopChainIsNotChangedByARemoveMidWalk() throws Exception {
		final Semaphore go = new Semaphore(0);
		Listener oldest = new Listener("oldest", true);
		Listener middle = new Listener("middle", true);
		// Blocks on go, holding the walk inside newest.
		Listener newest = new Listener("newest", false) {
			@Override
			public boolean receiveReturnIsSingleTopNeed(String eventType, Object content) {
				super.receiveReturnIsSingleTopNeed(eventType, content);
				try {
					go.tryAcquire(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return false;
			}
		};
		ODispatcher.addSingleTopListener("t", oldest);
		ODispatcher.addSingleTopListener("t", middle);
		ODispatcher.addSingleTopListener("t", newest);

		ODispatcher.dispatchSingleTopEvent("t", "1");
		// The worker now waits inside newest while the chain changes; then await counts that delivery.
		assertTrue(got.tryAcquire(5, TimeUnit.SECONDS));
		// The expected log shows that the paused walk still moves on to middle after this remove.
		ODispatcher.removeSingleTopListener("t", oldest);
		go.release();
		got.release();
		assertEquals(Arrays.asList("newest:t=1", "middle:t=1"), await(2));
	}
}
