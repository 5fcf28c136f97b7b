/*
 * Holds a publisher's id and, for the emergency and terrain report actions, a three-state
 * availability flag together with a plain on-map visibility flag. It has no logic beyond getters
 * and setters.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.utils.EnumUtils;

/**
 * A map publisher, with whether its maps offer the emergency and terrain report actions.
 */
public class Publisher {

	public enum FlagState {
		NOT_SPECIFIED, FORCE_TRUE, FORCE_FALSE;

		/**
		 * Turning raw text into a state is left to EnumUtils.getEnumFromString, so what null or
		 * unknown text yields is decided there.
		 */
		public static FlagState fromString(String rawValue) {
			return EnumUtils.getEnumFromString(FlagState.class, rawValue);
		}
	}

	private String id;
	/**
	 * Stays null, not NOT_SPECIFIED, until a setter is called, so readers must allow for null as
	 * well as the three states.
	 */
	private FlagState emergencyActionAvailable;
	private FlagState terrainReportActionAvailable;
	/**
	 * Plain booleans default to false, so a new publisher shows neither action on the map until
	 * these are set.
	 */
	private boolean emergencyActionVisibleOnMap;
	private boolean terrainReportActionVisibleOnMap;

	public Publisher() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public FlagState getEmergencyActionAvailable() {
		return emergencyActionAvailable;
	}

	public void setEmergencyActionAvailable(FlagState emergencyActionAvailable) {
		this.emergencyActionAvailable = emergencyActionAvailable;
	}

	public FlagState getTerrainReportActionAvailable() {
		return terrainReportActionAvailable;
	}

	public void setTerrainReportActionAvailable(FlagState terrainReportActionAvailable) {
		this.terrainReportActionAvailable = terrainReportActionAvailable;
	}

	public boolean isEmergencyActionVisibleOnMap() {
		return emergencyActionVisibleOnMap;
	}

	public void setEmergencyActionVisibleOnMap(boolean emergencyActionVisibleOnMap) {
		this.emergencyActionVisibleOnMap = emergencyActionVisibleOnMap;
	}

	public boolean isTerrainReportActionVisibleOnMap() {
		return terrainReportActionVisibleOnMap;
	}

	public void setTerrainReportActionVisibleOnMap(boolean terrainReportActionVisibleOnMap) {
		this.terrainReportActionVisibleOnMap = terrainReportActionVisibleOnMap;
	}

}
