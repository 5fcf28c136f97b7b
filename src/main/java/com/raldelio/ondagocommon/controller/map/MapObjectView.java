package com.raldelio.ondagocommon.controller.map;

/**
 * Contract for each map object's view: an occludable flag setter and an invalidate call.
 */
public interface MapObjectView {
	public void setOccludable(boolean occludable);
	public void invalidateMapObject();
}
