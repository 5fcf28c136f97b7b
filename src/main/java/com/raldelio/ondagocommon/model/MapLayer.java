package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;

import java.util.List;

/**
 * One row of the map layers panel: a title, a legend and a visibility switch, linked to the map
 * object layer it shows or hides, or standing for the status, distance marker, label marker or
 * Mapbox style layers. Observers get "hidden" from setHiddenAndNotifyChanges and
 * "switchStatusChange" (the new switch state, i.e. not hidden) from notifyChangesToTheUI;
 * setHidden changes the value silently.
 */
public class MapLayer extends ObservableObjectImpl {

	private MultiValue<String> title;
	private boolean hidden;
	private boolean defaultHidden;
	private boolean hideable;
	private boolean premium;
	private String linkedMapObjectLayerId;
	private List<MapLayerEntry> entries;
	private EvoualaStatus evoualaStatus;
	private boolean forMapObjectStatus;
	private boolean forMapObjectDistanceMarkers;
	private boolean forMapObjectLabelMarkers;
	private boolean forMapObjectMapboxStyle;

	public MapLayer() {}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Sets the value and always tells the observers, as a "hidden" change.
	 */
	public void setHiddenAndNotifyChanges(boolean hidden) {
		boolean oldValue = this.hidden;
		this.hidden = hidden;
		notifyChanges("hidden", oldValue, hidden, true);
	}

	/**
	 * Tells the observers showing this layer's switch to display the current visibility.
	 */
	public void notifyChangesToTheUI() {
		notifyChanges("switchStatusChange", hidden, !hidden, true);
	}

	public boolean getDefaultHidden() {
		return defaultHidden;
	}

	public void setDefaultHidden(boolean defaultHidden) {
		this.defaultHidden = defaultHidden;
	}

	public boolean isHideable() {
		return hideable;
	}

	public void setHideable(boolean hideable) {
		this.hideable = hideable;
	}

	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	public String getLinkedMapObjectLayerId() {
		return linkedMapObjectLayerId;
	}

	public void setLinkedLayerMapObjectId(String linkedMapObjectLayerId) {
		this.linkedMapObjectLayerId = linkedMapObjectLayerId;
	}

	public List<MapLayerEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<MapLayerEntry> entries) {
		this.entries = entries;
	}

	public EvoualaStatus getEvoualaStatus() {
		return evoualaStatus;
	}

	public void setEvoualaStatus(EvoualaStatus evoualaStatus) {
		this.evoualaStatus = evoualaStatus;
	}

	public boolean isForMapObjectStatus() {
		return forMapObjectStatus;
	}

	public void setForMapObjectStatus(boolean forMapObjectStatus) {
		this.forMapObjectStatus = forMapObjectStatus;
	}

	public boolean isForMapObjectDistanceMarkers() {
		return forMapObjectDistanceMarkers;
	}

	public void setForMapObjectDistanceMarkers(boolean forMapObjectDistanceMarkers) {
		this.forMapObjectDistanceMarkers = forMapObjectDistanceMarkers;
	}

	public boolean isForMapObjectLabelMarkers() {
		return forMapObjectLabelMarkers;
	}

	public void setForMapObjectLabelMarkers(boolean forMapObjectLabelMarkers) {
		this.forMapObjectLabelMarkers = forMapObjectLabelMarkers;
	}

	public boolean isForMapObjectMapboxStyle() {
		return forMapObjectMapboxStyle;
	}

	public void setForMapObjectMapboxStyle(boolean forMapObjectMapboxStyle) {
		this.forMapObjectMapboxStyle = forMapObjectMapboxStyle;
	}

}
