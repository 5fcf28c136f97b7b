package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.model.MapObject;

/**
 * A visual overlay that can be placed in the scrollable map content.
 */
@Deprecated
public interface MapWidget {

    /** Releases the widget once it is no longer needed.
     */ 
    void recycle();

    /**
     * Object this widget is bound to, replaced through setMapObject.
     */
    MapObject getMapObject();

    void setMapObject(MapObject mapObject);

    /**
     * The parent MapWidget in case the MapWidget is part of a parent/children widget cluster.
     */ 
    MapWidget getParentMapWidget();

    /**
     * @param parentMapWidget The parent widget of this MapWidget.
     */ 
    void setParentMapWidget(MapWidget parentMapWidget);

    /**
     * @return The MapWidget to act upon after gestures and z-order actions.
     */ 
    MapWidget getActionableMapWidget();
    
    void setZoomScale(float zoomScale);
	
	/**
	 * @return Returns whether the MapWidget is currently selected.  
	 */ 
	boolean isSelected();
	
	/**
	 * Sets the state read back by isSelected.
	 */
	void setSelected(boolean selected);
	
	
}
