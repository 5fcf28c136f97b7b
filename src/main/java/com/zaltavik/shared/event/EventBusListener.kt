/*
 * Receiver that EventBus calls for each event whose exact class it was registered for.
 */
package com.zaltavik.shared.event

import com.zaltavik.models.event.EventBusEvent

interface EventBusListener {
    fun <T: EventBusEvent> handleEvent(event: T)
}
