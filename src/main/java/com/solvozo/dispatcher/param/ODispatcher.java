/*
 * Keeps two static registries under the class lock and delivers events from them. Plain listeners
 * are keyed by listener, each with the event types it subscribed to. dispatchEvent starts one new
 * thread per listener whose list holds the type, so delivery order is not fixed. Single-top
 * listeners are chained per event type in the order they were added. dispatchSingleTopEvent walks
 * one type's chain on a background thread, newest first, until a listener reports it consumed the
 * event.
 */
package com.solvozo.dispatcher.param;

import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static event hub with two registries: the event types each listener wants, and an ordered chain
 * of single-top listeners for each event type. Both maps are guarded by the class lock.
 */
public class ODispatcher {

	/**
	 * Per listener, the event types it subscribed to, each at most once; created lazily on first
	 * add.
	 */
	private static HashMap<OEventObject, List<String>> listenersByTarget;

	/**
	 * Per event type, single-top listeners in the order they were added, without duplicates;
	 * created lazily like the other map.
	 */
	static HashMap<String, List<OEventSingleTopObject>> singleTopListeners;

	public static synchronized void addEventListener(String eventType, OEventObject listener) {
		if (listenersByTarget == null) {
			listenersByTarget = new HashMap<OEventObject, List<String>>();
		}
		// Adding the same pair again changes nothing, so one dispatch notifies a listener once per
		// type.
		if (listenersByTarget.containsKey(listener)) {
			List<String> eventList = listenersByTarget.get(listener);
			if (!eventList.contains(eventType)) {
				eventList.add(eventType);
			}
		} else {
			List<String> list = new ArrayList<String>();
			list.add(eventType);
			listenersByTarget.put(listener, list);
		}
	}

	public static synchronized void addSingleTopListener(String eventType,
			OEventSingleTopObject listener) {
		if (singleTopListeners == null) {
			singleTopListeners = new HashMap<String, List<OEventSingleTopObject>>();
		}

		if (singleTopListeners.containsKey(eventType)) {
			List<OEventSingleTopObject> list = singleTopListeners.get(eventType);

			// Re-adding a listener keeps its original position, so it does not move to the newest
			// slot.
			if (!list.contains(listener)) {
				list.add(listener);
			}
		} else {
			List<OEventSingleTopObject> list = new ArrayList<OEventSingleTopObject>();
			list.add(listener);
			singleTopListeners.put(eventType, list);
		}
	}

	public static synchronized void removeEventListener(String eventType,
			OEventObject listener) {
		if (listenersByTarget == null || listener == null) {
			return;
		}

		List<String> list;
		if (listenersByTarget.containsKey(listener)) {
			list = listenersByTarget.get(listener);
			if (list == null || list.size() == 0) {
				return;
			}

			if (list.contains(eventType)) {
				list.remove(eventType);
			}

			// Dropping the emptied entry keeps the map holding only listeners with at least one
			// subscription.
			if (list.size() == 0)
				listenersByTarget.remove(listener);
		}
	}

	public static synchronized void removeSingleTopListener(String eventType,
			OEventSingleTopObject listener) {
		if (singleTopListeners == null || listener == null || eventType == null) {
			return;
		}
		List<OEventSingleTopObject> list;
		if (singleTopListeners.containsKey(eventType)) {
			list = singleTopListeners.get(eventType);
			if (list == null || list.size() == 0) {
				return;
			}

			if (list.contains(listener)) {
				list.remove(listener);
			}

			if (list.size() == 0)
				singleTopListeners.remove(eventType);
		}
	}

	/**
	 * Forgets every subscription of the listener at once, while removeEventListener drops only one
	 * type.
	 */
	public static synchronized void recycle(OEventObject listener) {
		if (listenersByTarget == null || listener == null) {
			return;
		}
		if (listenersByTarget.containsKey(listener)) {
			listenersByTarget.remove(listener);
		}
	}

	public static void dispatchEvent(String eventType) {

		// Passes a non-null payload, since the two-argument form returns early on null content.
		dispatchEvent(eventType, "");
	}

	public static synchronized void dispatchEvent(final String eventType,
			final Object sendContent) {

		if (listenersByTarget == null || sendContent == null) {
			return;
		}
		try {
			Iterator<Map.Entry<OEventObject, List<String>>> iter = listenersByTarget.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<OEventObject, List<String>> entry = null;
				try {
					// Changes to the map wait for the class lock, so it can't change during iteration.
					entry = iter.next();
				} catch (ConcurrentModificationException e) {
					Log.e("Dispatcher",
							"Dispatcher Error:" + e.toString()
									+ e.getMessage());
					return;
				}
				final OEventObject listener = entry.getKey();
				if (listener == null)
					continue;

				List<String> list = entry.getValue();
				// Types are matched with equals, so a listener gets at most one thread for each
				// dispatch.
				if (list.contains(eventType)) {
					// each listener is notified on its own thread
					Thread th = new Thread(new Runnable() {

						@Override
						public void run() {
							// Runs without the class lock, so a listener that calls back into the
							// dispatcher just waits until the dispatching thread releases it.
							listener.receive(eventType, sendContent);
						}
					});
					th.start();
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void dispatchSingleTopEvent(final String eventType,
			final Object sendContent) {
		if (singleTopListeners == null || sendContent == null || eventType == null) {
			return;
		}
		// Returns to the caller at once, so the caller learns nothing about whether the event was
		// consumed.
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Iterator<Map.Entry<String, List<OEventSingleTopObject>>> iter;
					// Walk a copy, so listeners can be added or removed meanwhile.
					synchronized (ODispatcher.class) {
						iter = new HashMap<String, List<OEventSingleTopObject>>(singleTopListeners)
								.entrySet().iterator();
					}
					while (iter.hasNext()) {
						Map.Entry<String, List<OEventSingleTopObject>> entry = null;
						try {
							entry = iter.next();
						} catch (ConcurrentModificationException e) {
							Log.e("Dispatcher",
									"Dispatcher Error:" + e.toString()
											+ e.getMessage());
							return;
						}

						String eventTypeCopy = entry.getKey();
						// Only the entry for the requested type is handled; the map walk just
						// locates it.
						if (eventTypeCopy == null || !eventTypeCopy.equals(eventType)) {
							continue;
						}
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

						List<OEventSingleTopObject> objs = entry.getValue();
						if (objs == null) {
							continue;
						}
						synchronized (ODispatcher.class) {
							// Copying the chain under the lock lets listeners remove themselves
							// during the loop without shifting the indices.
							objs = new ArrayList<OEventSingleTopObject>(objs);
						}

						// newest listener first; stop once one consumes the event
						for (int i = objs.size() - 1; i >= 0; i--) {
							boolean ret = objs
									.get(i)
									.receiveReturnIsSingleTopNeed(eventType, sendContent);
							// For A, B, C added in that order, C runs first; if C returns false
							// and B returns true, A is not called.
							if (ret) {
								break;
							}
						}
					}
				} catch (Exception e) {

					// An exception from any listener ends the whole chain here, so the listeners
					// after it miss this event.
					e.printStackTrace();
				}
			}
		});
		th.start();
	}
}
