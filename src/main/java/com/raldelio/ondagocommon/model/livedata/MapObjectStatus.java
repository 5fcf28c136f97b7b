/*
 * Carries a map object's status as plain data: what it applies to, a code, a text and style, a
 * template reference, the bundles, maps and layers it belongs to, and optional partial statuses
 * that are themselves MapObjectStatus objects. The template id is the serialized link, while the
 * resolved template object lives only in memory. equals and hashCode use the same eleven fields
 * and recurse into the partials.
 */
package com.raldelio.ondagocommon.model.livedata;

import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.MultiValue;

import java.io.Serializable;
import java.util.List;

/**
 * The live status of a map object (open, closed...), possibly only on a stretch of a trail from
 * startPointInMeters to endPointInMeters, or split in partial statuses each with its polyline.
 * The resolved template is not serialized; it is found again from its id.
 */
public class MapObjectStatus implements Serializable {
	/**
	 * Fixed version id for Java serialization.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private long lastUpdate;
	private String mapObjectId;
	private String code;
	/**
	 * No check ties the start to the end; both default to 0.
	 */
	private int startPointInMeters;
	private int endPointInMeters;
	private double lengthAsDouble;
	private MultiValue<String> statusString;
	private String styleId;
	private String mapObjectStatusTemplateId;
	/**
	 * transient, so Java serialization skips it and a deserialized status has it null until
	 * setMapObjectStatusTemplate is called again.
	 */
	private transient MapObjectStatusTemplate mapObjectStatusTemplate;
	private List<String> bundleIds;
	private List<String> mapIds;
	private List<String> layerIds;
	/**
	 * Each partial is a full MapObjectStatus and can carry partials of its own, which equals and
	 * hashCode descend into.
	 */
	private List<MapObjectStatus> partials;
	private String polyline;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getMapObjectId() {
		return mapObjectId;
	}

	public void setMapObjectId(String mapObjectId) {
		this.mapObjectId = mapObjectId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getStartPointInMeters() {
		return startPointInMeters;
	}

	public void setStartPointInMeters(int startPointInMeters) {
		this.startPointInMeters = startPointInMeters;
	}

	public int getEndPointInMeters() {
		return endPointInMeters;
	}

	public void setEndPointInMeters(int endPointInMeters) {
		this.endPointInMeters = endPointInMeters;
	}

	public double getLengthAsDouble() {
		return lengthAsDouble;
	}

	public void setLengthAsDouble(double lengthAsDouble) {
		this.lengthAsDouble = lengthAsDouble;
	}

	public MultiValue<String> getStatusString() {
		return statusString;
	}

	public void setStatusString(MultiValue<String> statusString) {
		this.statusString = statusString;
	}

	public String getStyleId() {
		return styleId;
	}

	public void setStyleId(String styleId) {
		this.styleId = styleId;
	}

	public String getMapObjectStatusTemplateId() {
		return mapObjectStatusTemplateId;
	}

	public void setMapObjectStatusTemplateId(String mapObjectStatusTemplateId) {
		this.mapObjectStatusTemplateId = mapObjectStatusTemplateId;
	}

	public MapObjectStatusTemplate getMapObjectStatusTemplate() {
		return mapObjectStatusTemplate;
	}

	public void setMapObjectStatusTemplate(MapObjectStatusTemplate mapObjectStatusTemplate) {
		this.mapObjectStatusTemplate = mapObjectStatusTemplate;
	}

	public List<String> getBundleIds() {
		return bundleIds;
	}

	public void setBundleIds(List<String> bundleIds) {
		this.bundleIds = bundleIds;
	}

	public List<String> getMapIds() {
		return mapIds;
	}

	public void setMapIds(List<String> mapIds) {
		this.mapIds = mapIds;
	}

	public List<String> getLayerIds() {
		return layerIds;
	}

	public void setLayerIds(List<String> layerIds) {
		this.layerIds = layerIds;
	}

	public List<MapObjectStatus> getPartials() {
		return partials;
	}

	/**
	 * Keeps the given list itself, so later changes to that list change this status's equality and
	 * hash.
	 */
	public void setPartials(List<MapObjectStatus> partials) {
		this.partials = partials;
	}

	public String getPolyline() {
		return polyline;
	}

	public void setPolyline(String polyline) {
		this.polyline = polyline;
	}

	@Override
	public int hashCode() {
		// Uses the same eleven fields as equals, leaving out the template object, lengthAsDouble
		// and the three id lists, so equal statuses always hash equally.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XORing its high half onto its low half, as
		// Long.hashCode does; e.g. lastUpdate 2^32 + 5 XOR 1 keeps 4 in its low 32 bits, so 4 is
		// added.
		result = prime * result + (int) (lastUpdate ^ (lastUpdate >>> 32));
		result = prime * result + ((mapObjectId == null) ? 0 : mapObjectId.hashCode());
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		// int fields enter the hash directly.
		result = prime * result + startPointInMeters;
		result = prime * result + endPointInMeters;
		result = prime * result + ((statusString == null) ? 0 : statusString.hashCode());
		result = prime * result + ((styleId == null) ? 0 : styleId.hashCode());
		result = prime * result + ((mapObjectStatusTemplateId == null) ? 0 : mapObjectStatusTemplateId.hashCode());
		result = prime * result + ((partials == null) ? 0 : partials.hashCode());
		result = prime * result + ((polyline == null) ? 0 : polyline.hashCode());
		return result;
	}

	/**
	 * Compares the stored status; the resolved template, the length and the bundle, map and layer
	 * ids it is attached to are left out.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MapObjectStatus other = (MapObjectStatus) obj;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		// Timestamps must match exactly; statuses that differ only in lastUpdate are not equal.
		if (lastUpdate != other.lastUpdate) return false;
		if (mapObjectId == null) {
			if (other.mapObjectId != null) return false;
		} else if (!mapObjectId.equals(other.mapObjectId)) return false;
		if (code == null) {
			if (other.code != null) return false;
		} else if (!code.equals(other.code)) return false;
		if (startPointInMeters != other.startPointInMeters) return false;
		if (endPointInMeters != other.endPointInMeters) return false;
		if (statusString == null) {
			if (other.statusString != null) return false;
		} else if (!statusString.equals(other.statusString)) return false;
		if (styleId == null) {
			if (other.styleId != null) return false;
		} else if (!styleId.equals(other.styleId)) return false;
		if (mapObjectStatusTemplateId == null) {
			if (other.mapObjectStatusTemplateId != null) return false;
		} else if (!mapObjectStatusTemplateId.equals(other.mapObjectStatusTemplateId)) return false;
		// List equality compares the partials pairwise in order, so the same partials in another
		// order are not equal.
		if (partials == null) {
			if (other.partials != null) return false;
		} else if (!partials.equals(other.partials)) return false;
		if (polyline == null) {
			if (other.polyline != null) return false;
		} else if (!polyline.equals(other.polyline)) return false;
		return true;
	}
}
