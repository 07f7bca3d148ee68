/*
 * Declares the callback that a single-top dispatch calls on one listener at a time.
 */
package com.solvozo.dispatcher.param;

/**
 * Single-top chain listener: returns true to consume the event, false to pass it to the next
 * older listener.
 */
public interface OEventSingleTopObject {

	boolean receiveReturnIsSingleTopNeed(String eventType, Object content);
}
