/*
 * Carries a notification trigger over the event bus: a type plus optional map bundle, map and map
 * object ids. Equality and hash code cover all four fields, so two events built from the same type
 * and ids compare equal, with a null id matching only null.
 */
package com.raldelio.ondagocommon.newnotification;

import com.raldelio.ondagocommon.event.EventBusEvent;

public class NotificationEvent implements EventBusEvent {
	
	public enum Type {
		USER_VISITED_MAP_OBJECT,
	}
	
	private final Type type;
	/**
	 * Left null by the type-only constructor; only the four-argument constructor sets these ids,
	 * and no shown method changes them afterwards.
	 */
	private String mapBundleId;
	private String mapId;
	private String mapObjectId;
	
	public NotificationEvent(final Type type) {
		this.type = type;
	}
	
	public NotificationEvent(final Type type, final String mapBundleId, final String mapId, final String mapObjectId) {
		this(type);
		this.mapBundleId = mapBundleId;
		this.mapId = mapId;
		this.mapObjectId = mapObjectId;
	}
	
	public Type getType() {
		return type;
	}
	
	public String getMapBundleId() {
		return mapBundleId;
	}
	
	public String getMapId() {
		return mapId;
	}
	
	public String getMapObjectId() {
		return mapObjectId;
	}
	
	@Override
	public int hashCode() {
		final int prime	= 31;
		int result		= 1;
		
		// Folds the fields in order with multiplier 31 and 0 for a null field, so an event with
		// only a type set hashes to 923521 plus type.hashCode().
		result			= prime * result + ((mapBundleId == null) ? 0 : mapBundleId.hashCode());
		result			= prime * result + ((mapId == null) ? 0 : mapId.hashCode());
		result			= prime * result + ((mapObjectId == null) ? 0 : mapObjectId.hashCode());
		result			= prime * result + ((type == null) ? 0 : type.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		
		final NotificationEvent other = (NotificationEvent)obj;
		
		if(mapBundleId == null) {
			if(other.mapBundleId != null)
				return false;
		} else if(!mapBundleId.equals(other.mapBundleId))
			return false;
		
		if(mapId == null) {
			if(other.mapId != null)
				return false;
		} else if(!mapId.equals(other.mapId))
			return false;
		
		if(mapObjectId == null) {
			if(other.mapObjectId != null)
				return false;
		} else if(!mapObjectId.equals(other.mapObjectId))
			return false;
		
		// The type is an enum, so an identity comparison is enough.
		if(type != other.type)
			return false;
		
		return true;
	}
}
