/*
 * Value object for one map listed in a bundle: map id, localized name, center point and category
 * ids. Unlike the other models here it is not Serializable. equals and hashCode compare all four
 * fields, so two entries with the same map id but different names are distinct.
 */
package com.raldelio.ondagocommon.model;

import java.util.List;

@Deprecated
public class MapBundleMapInfo {

	private String mapId;
	private MultiValue<String> name;
	private Location centerPoint;
	private List<String> categoryIds;

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public Location getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(Location centerPoint) {
		this.centerPoint = centerPoint;
	}

	public List<String> getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(List<String> categoryIds) {
		this.categoryIds = categoryIds;
	}

	@Override
	public int hashCode() {
		// Folds the fields in alphabetical order with factor 31, null as 0. Changing a field after
		// the object is put in a HashSet or used as a HashMap key means later lookups can miss it.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((categoryIds == null) ? 0 : categoryIds.hashCode());
		result = prime * result + ((centerPoint == null) ? 0 : centerPoint.hashCode());
		result = prime * result + ((mapId == null) ? 0 : mapId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Each field must match by its own equals, or both must be null; the first mismatch
		// returns false.
		MapBundleMapInfo other = (MapBundleMapInfo) obj;
		if (categoryIds == null) {
			if (other.categoryIds != null)
				return false;
		} else if (!categoryIds.equals(other.categoryIds))
			return false;
		if (centerPoint == null) {
			if (other.centerPoint != null)
				return false;
		} else if (!centerPoint.equals(other.centerPoint))
			return false;
		if (mapId == null) {
			if (other.mapId != null)
				return false;
		} else if (!mapId.equals(other.mapId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
