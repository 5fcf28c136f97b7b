package com.raldelio.ondagocommon.model.user;

/**
 * How many times a user visited a map object, and when last (milliseconds, 0 when never).
 */
public class MapObjectVisit {
	private int nbVisits;
	private long lastVisitTimestamp;

	public int getNbVisits() {
		return nbVisits;
	}

	public void setNbVisits(int nbVisits) {
		this.nbVisits = nbVisits;
	}

	public long getLastVisitTimestamp() {
		return lastVisitTimestamp;
	}

	public void setLastVisitTimestamp(long lastVisitTimestamp) {
		this.lastVisitTimestamp = lastVisitTimestamp;
	}
}
