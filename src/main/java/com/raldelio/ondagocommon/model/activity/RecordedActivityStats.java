/*
 * Holds three totals as plain fields: distance, duration and number of activities.
 */
package com.raldelio.ondagocommon.model.activity;

/**
 * Totals over a user's recorded activities.
 */
public class RecordedActivityStats {
	private long totalDistance;
	private long totalDuration;
	/**
	 * All three totals start at 0, so a fresh object reads as no activities with zero distance and
	 * zero duration.
	 */
	private int nbActivities;

	public long getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(long totalDistance) {
		this.totalDistance = totalDistance;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public int getNbActivities() {
		return nbActivities;
	}

	public void setNbActivities(int nbActivities) {
		this.nbActivities = nbActivities;
	}
}
