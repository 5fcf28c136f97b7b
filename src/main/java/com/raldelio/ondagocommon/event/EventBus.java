/*
 * Dispatches events through one shared instance. post hands an event to the EventBusSystem. The
 * system calls back handleEvent, because the constructor registers the bus as its listener.
 * handleEvent then calls every listener registered for the event's class. instanciate must run
 * before getInstance, or getInstance returns null.
 */
package com.raldelio.ondagocommon.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class EventBus implements EventBusSystemListener {

	/**
	 * Null until instanciate runs. Each later call replaces the bus, and listeners registered on
	 * the old bus do not move to the new one.
	 */
	private static EventBus INSTANCE;

	public static void instanciate(EventBusSystem system){
		INSTANCE = new EventBus(system);
	}

	public static EventBus getInstance(){
		return INSTANCE;
	}
	
	private final EventBusSystem system;
	private HashMap<Class<? extends EventBusEvent>, List<EventBusListener<? extends EventBusEvent>>> listeners;
	
	private EventBus(EventBusSystem opSystem){
		system = opSystem;
		// Without this callback, posted events would never reach handleEvent.
		system.setListener(this);
		listeners = new HashMap<Class<? extends EventBusEvent>, List<EventBusListener<? extends EventBusEvent>>>();
	}
	
	public void register(Class<? extends EventBusEvent> typeToListen, EventBusListener<? extends EventBusEvent> listener){
		List<EventBusListener<? extends EventBusEvent>> list = listeners.get(typeToListen);
		if (list == null){
			list = new ArrayList<EventBusListener<? extends EventBusEvent>>();
			listeners.put(typeToListen, list);
		}
		// A listener already in the list, judged by equals, is not added twice, so it runs once
		// per event.
		if (!list.contains(listener)){
			list.add(listener);
		}
	}
	
	public void unregister(Class<? extends EventBusEvent> typeToListen, EventBusListener<? extends EventBusEvent> listener){
		List<EventBusListener<? extends EventBusEvent>> list = listeners.get(typeToListen);
		if (list != null){
			list.remove(listener);
		}
	}
	
	public void post(EventBusEvent event){
		system.post(event);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleEvent(EventBusEvent event) {
		if (event != null){
			// Lookup uses the event's exact runtime class, so listeners registered for a supertype
			// are not called.
			List<EventBusListener<? extends EventBusEvent>> list = listeners.get(event.getClass());
			if (list != null && list.size() > 0){
				// Iterates over a copy, so a listener may register or unregister during dispatch
				// without breaking the loop.
				for (EventBusListener<? extends EventBusEvent> listener: new ArrayList<EventBusListener<? extends EventBusEvent>>(list)){
					((EventBusListener<EventBusEvent>) listener).handleEvent(event);
				}
			}
		}
	}
}
