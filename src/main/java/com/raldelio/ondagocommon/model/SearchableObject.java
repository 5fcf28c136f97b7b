/*
 * Contract for map items that are indexable, observable for data changes and usable as token data.
 * It exposes MultiValue text, a location and an origin point, an icon, a type string, visibility
 * and selection flags, child items and status entries. setVisible is its only mutator.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.collection.Indexable;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.ObservableObject;
import com.raldelio.ondagocommon.token.TokenDataObject;

import java.util.List;

public interface SearchableObject extends Indexable, ObservableObject<ObjectData<?, ?>>, TokenDataObject {
	MultiValue<String> getName();
	MultiValue<String> getSummary();
	MultiValue<String> getDescription();
	MultiValue<String> getIconFilename();
	Location getLocation();
	Point getOrigin();
	GenericBitmap getIconBitmap();
	String getType();
	boolean isHideable();
	boolean isVisible();
	void setVisible(boolean visible);
	boolean isVisibleInSelector();
	boolean isSelectable();
	boolean isPremium();
	boolean isLayer();
	boolean hasSearchableChildren();
	/**
	 * Two child lists are offered: all children, and the searchable ones.
	 */
	List<SearchableObject> getAllChildren();
	List<SearchableObject> getSearchableChildren();
	boolean isActionable();
	List<MapObjectStatus> getStatus();
}
