/*
 * Receives events from an EventBusSystem; EventBus implements this interface.
 */
package com.raldelio.ondagocommon.event;

@Deprecated
public interface EventBusSystemListener {
	
	public void handleEvent(EventBusEvent event);

}
