package com.raldelio.ondagocommon.model;

import java.io.Serializable;

/**
 * The x, y index of a slippy map (OSM) tile at a zoom level. Equal tiles hash alike, so tiles can
 * key maps.
 */
public class OSMTile implements Serializable {

	private static final long serialVersionUID = 1L;

	private int x;
	private int y;
	private int zoom;

	public OSMTile(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getZoom() {
		return zoom;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + x;
		result = prime * result + y;
		result = prime * result + zoom;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		OSMTile other = (OSMTile) obj;
		return x == other.x && y == other.y && zoom == other.zoom;
	}

	@Override
	public String toString() {
		return "OSMTile(" + x + ", " + y + ", " + zoom + ")";
	}

}
