/*
 * Dispatches events in two hops: post hands the event to the EventBusSystem, and the system
 * delivers it back through handleEvent. setup registers this bus as the system's listener, so
 * events come back only after setup has been called. Listeners are matched on the event's exact
 * runtime class, so a listener registered for a supertype receives nothing.
 */
package com.zaltavik.shared.event

import com.zaltavik.models.event.EventBusEvent
import kotlin.reflect.KClass

class EventBus(val system: EventBusSystem) : EventBusSystemListener {

    /**
     * Listeners are stored per event class, in registration order, and register keeps each
     * listener at most once per class.
     */
    private val listeners = mutableMapOf<KClass<out EventBusEvent>, MutableList<EventBusListener>>()


    fun setup() {
        system.setListener(this)
    }

    fun register(
        eventClass: KClass<out EventBusEvent>,
        listener: EventBusListener
    ) {
        var listenersForEvent = listeners[eventClass]
        if (listenersForEvent == null) {
            listenersForEvent = mutableListOf()
            listeners[eventClass] = listenersForEvent
        }
        if (!listenersForEvent.contains(listener)) {
            listenersForEvent.add(listener)
        }
    }

    fun unregister(
        eventClass: KClass<out EventBusEvent>,
        listener: EventBusListener
    ) {
        // Unregistering a listener that was never registered, or for a class with no entry, does
        // nothing.
        listeners[eventClass]?.remove(listener)
    }

    fun post(event: EventBusEvent) {
        system.post(event)
    }

    override fun handleEvent(event: EventBusEvent) {
        val listenersForEvent = listeners[event::class]
        if (listenersForEvent != null) {
            if (listenersForEvent.isNotEmpty()) {
                // The loop runs over a copy, so listeners can register or unregister during
                // dispatch without disturbing this iteration.
                for (listener in listenersForEvent.toList()) {
                    listener.handleEvent(event)
                }
            }
        }
    }

}
