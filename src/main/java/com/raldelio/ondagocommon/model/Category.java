package com.raldelio.ondagocommon.model;

import java.util.List;

/**
 * A category of a catalog: its name, map icon, and the latitude and date ranges it applies to.
 */
public class Category {

	private String id;
	private MultiValue<String> name;
	private String mapIconAssetUrl;
	private List<CategoryRange> ranges;

	public Category() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public String getMapIconAssetUrl() {
		return mapIconAssetUrl;
	}

	public void setMapIconAssetUrl(String mapIconAssetUrl) {
		this.mapIconAssetUrl = mapIconAssetUrl;
	}

	public List<CategoryRange> getRanges() {
		return ranges;
	}

	public void setRanges(List<CategoryRange> ranges) {
		this.ranges = ranges;
	}

}
