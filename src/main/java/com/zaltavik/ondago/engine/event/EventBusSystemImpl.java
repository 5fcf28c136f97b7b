/*
 * Bridges events to a single listener through the default EventBus. post puts an event on the bus,
 * and because the one instance registered itself when it was built, the bus delivers the event
 * back to onEvent, which forwards it to the listener.
 */
package com.zaltavik.ondago.engine.event;

import com.raldelio.ondagocommon.event.EventBusEvent;
import com.raldelio.ondagocommon.event.EventBusSystem;
import com.raldelio.ondagocommon.event.EventBusSystemListener;

import de.greenrobot.event.EventBus;

import org.greenrobot.eventbus.Subscribe;

@Deprecated
public class EventBusSystemImpl implements EventBusSystem {
    private static EventBusSystemImpl INSTANCE = null;

    public static EventBusSystemImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EventBusSystemImpl();
        }
        return INSTANCE;
    }

    private EventBusSystemListener listener;

    private EventBusSystemImpl() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void setListener(EventBusSystemListener listener) {
        this.listener = listener;
    }

    @Override
    public void post(EventBusEvent event) {
        EventBus.getDefault().post(event);
    }

    @Subscribe
    public void onEvent(EventBusEvent event) {
        // Events that arrive while no listener is set are dropped, not kept for later.
        if (this.listener != null) {
            this.listener.handleEvent(event);
        }
    }
}
