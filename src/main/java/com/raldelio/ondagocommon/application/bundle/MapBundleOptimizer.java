/*
 * For bundles whose format version is exactly 2.0, loads the map definition JSON of each installed
 * item and reads its objects list without keeping it. Other format versions are left alone.
 */
package com.raldelio.ondagocommon.application.bundle;

import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;

import java.util.List;

public class MapBundleOptimizer {

	private FileManager fileManager;

	public MapBundleOptimizer(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public void optimizeMapBundleInstallation(MapBundle bundle, List<MapBundleItem> installedItems) {
		if (bundle.getFormatVersion() == 2.0) {
			for (MapBundleItem item : installedItems) {
				this.fileManager.loadMapDefinitionJSONFile(bundle, item).getList("objects");
			}
		}
	}

}
