/*
 * Callback that EventBus calls with events of type T.
 */
package com.raldelio.ondagocommon.event;

@Deprecated
public interface EventBusListener<T extends EventBusEvent> {

	public void handleEvent(T event);

}
