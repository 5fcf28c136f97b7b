/*
 * Transport behind EventBus: posted events are handed back to the single listener set through
 * setListener, which accepts null.
 */
package com.zaltavik.shared.event

import com.zaltavik.models.event.EventBusEvent

interface EventBusSystem {
    fun setListener(listener: EventBusSystemListener?)

    fun post(event: EventBusEvent)
}
