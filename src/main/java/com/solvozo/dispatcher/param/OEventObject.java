/*
 * Declares the callback that a broadcast dispatch calls with an event's type and content.
 */
package com.solvozo.dispatcher.param;

/**
 * Broadcast listener: receives every event of the types it was added for, each on its own thread.
 */
public interface OEventObject {

	void receive(String eventType, Object content);
}
