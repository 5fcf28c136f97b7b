package com.raldelio.ondagocommon.application.core;

import com.raldelio.ondagocommon.event.EventBusEvent;

/**
 * Event notifying that the application just became active
 */
public class ApplicationBecameActiveEvent implements EventBusEvent{

}
