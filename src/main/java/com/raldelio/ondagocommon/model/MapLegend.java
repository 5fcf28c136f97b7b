/*
 * Holds a legend's name and its item list. The list is stored and returned as the same reference,
 * and it stays null until setItems is called.
 */
package com.raldelio.ondagocommon.model;

import java.util.List;

/**
 * A named legend of a map and its items.
 */
public class MapLegend {

	private MultiValue<String> name;
	private List<MapLegendItem> items;

	public MapLegend() {}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public List<MapLegendItem> getItems() {
		return items;
	}

	public void setItems(List<MapLegendItem> items) {
		this.items = items;
	}

}
