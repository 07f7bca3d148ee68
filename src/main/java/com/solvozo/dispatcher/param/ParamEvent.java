/*
 * Holds an event name with an optional payload, which the one-argument constructor leaves null.
 */
package com.solvozo.dispatcher.param;

public class ParamEvent {
	public String eventName = "nnnn";
	public Object param;

	public ParamEvent(String evName, Object param) {
		this.eventName = evName;
		this.param = param;
	}

	public ParamEvent(String evName) {
		this.eventName = evName;
		this.param = null;
	}

}
