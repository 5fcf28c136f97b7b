/*
 * Pairs one catalog section with the bundle objects it shows, keeping both references as passed.
 * Lists of these pairs are what NativeMapBundleListController.refreshListContent receives.
 */
package com.raldelio.ondagocommon.application.bundle;

import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleSection;

import java.util.ArrayList;

public class MapBundleSectionWithBundle {

	private MapBundleSection section;

	private ArrayList<MapBundle> bundles;

	public MapBundleSectionWithBundle(MapBundleSection section, ArrayList<MapBundle> bundles) {
		this.section = section;
		this.bundles = bundles;
	}

	public MapBundleSection getSection() {
		return section;
	}

	public ArrayList<MapBundle> getBundles() {
		return bundles;
	}

}
