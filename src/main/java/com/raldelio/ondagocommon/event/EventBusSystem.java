/*
 * Transport that EventBus posts through; it reports events back to its listener.
 */
package com.raldelio.ondagocommon.event;

@Deprecated
public interface EventBusSystem {
	
	public void setListener(EventBusSystemListener l);
	public void post(EventBusEvent event);

}
