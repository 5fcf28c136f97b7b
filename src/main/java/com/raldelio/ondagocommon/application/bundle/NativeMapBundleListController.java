/*
 * Operations that the shared map-bundle list code calls on the platform's native list screen. They
 * cover showing, updating and hiding an in-list loading indicator; navigating to maps, downloads,
 * settings and the disclaimer and privacy-policy pages; switching tabs; dismissing search;
 * stopping a refresh; and redrawing the list.
 */
package com.raldelio.ondagocommon.application.bundle;

import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;

import java.util.List;

public interface NativeMapBundleListController {

	public void showInListLoadingIndicator(String title, String message);

	public void updateInListLoadginIndicatorMainMessage(String message);

	public void updateInListLoadingIndicatorSubMessage(String message);

	public void updateInListLoadingIndicatorProgress(float progress);

	public void hideInListLoadginIndicator();

	public void navigateToAbout();

	public void navigateToMap(MapBundle mapBundle, MapBundleItem mapBundleItem);

	public void navigateToDownloads(List<MapBundle> updatableBundles);

	/**
	 * content is the list of sections, each paired with its resolved bundles. animated asks for an
	 * animated redraw.
	 */
	public void refreshListContent(List<MapBundleSectionWithBundle> content, boolean animated);

	public void selectNearYouTab();

	public void selectCatalogTab();

	public void selectInstalledMapsTab();

	public void dismissSearch();

	public void navigateToSelectMap(MapBundle bundle);

	public void navigateToSettings();

	public void navigateToDisclaimer();

	public void navigateToPrivacyPolicy();

	public void navigateToUpdateMapBundle(MapBundle mapBundle);

	public void stopListRefresh();

	public void navigateToInstallMapBundle(MapBundle mapBundle);

}
