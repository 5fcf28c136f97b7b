/*
 * Event with no data; registered listeners take it as a signal.
 */
package com.raldelio.ondagocommon.event;

public class RefreshMapDataEvent implements EventBusEvent{

}
