/*
 * Topic for one map object. It adds the object's id to the base fields and includes that id in the
 * hash and in equality.
 */
package com.raldelio.ondagocommon.model;

/**
 * A notification topic for a map object of a map.
 */
public class NotificationTopicMapObject extends NotificationTopic {

	private String mapObjectId;

	public NotificationTopicMapObject(String id) {
		super(id);
	}

	public String getMapObjectId() {
		return mapObjectId;
	}

	public void setMapObjectId(String mapObjectId) {
		this.mapObjectId = mapObjectId;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((mapObjectId == null) ? 0 : mapObjectId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// The cast runs only after super.equals has confirmed the same class, because && stops at
		// the first false.
		return super.equals(obj) && equal(mapObjectId, ((NotificationTopicMapObject) obj).mapObjectId);
	}

}
