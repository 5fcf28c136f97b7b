/*
 * Native-side hook the list controller calls to redraw its list of installed bundles.
 */
package com.raldelio.ondagocommon.application.bundle.downloadlist;

import com.raldelio.ondagocommon.model.MapBundle;

import java.util.List;

public interface NativeDownloadedMapBundleListController {

	public abstract void refreshListContent(List<MapBundle> downloadedMapBundles);

}
