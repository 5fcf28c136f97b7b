package com.raldelio.ondagocommon.event;

/**
 * Marker interface. EventBus routes events by their implementing class alone.
 */
@Deprecated
public interface EventBusEvent {

	//Nothing more, events could contain other stuffs to deliver certain informations for the listeners
	
}
