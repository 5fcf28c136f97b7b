/*
 * Callback through which the transport hands each event to EventBus for dispatch.
 */
package com.zaltavik.shared.event

import com.zaltavik.models.event.EventBusEvent

interface EventBusSystemListener {
    fun handleEvent(event: EventBusEvent)
}
