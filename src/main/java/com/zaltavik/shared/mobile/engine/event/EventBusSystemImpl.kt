package com.zaltavik.shared.mobile.engine.event

import com.zaltavik.models.event.EventBusEvent
import com.zaltavik.shared.event.EventBusSystem
import com.zaltavik.shared.event.EventBusSystemListener

import de.greenrobot.event.EventBus

import org.greenrobot.eventbus.Subscribe

class EventBusSystemImpl : EventBusSystem {
    private var listener: EventBusSystemListener? = null

    /**
     * Registration happens in init, so each instance receives bus events from construction on.
     */
    init {
        // We register the EventBus to start handling data sent by other classes
        EventBus.getDefault().register(this)
    }

    override fun setListener(listener: EventBusSystemListener?) {
        this.listener = listener
    }

    override fun post(event: EventBusEvent) {
        EventBus.getDefault().post(event)
    }

    /**
     * With no listener set, received events are dropped.
     */
    @Subscribe
    fun onEvent(event: EventBusEvent) {
        // When a class sends something, we just "forward it" to the listener of this EventBusSystemImpl
        listener?.handleEvent(event)
    }
}
