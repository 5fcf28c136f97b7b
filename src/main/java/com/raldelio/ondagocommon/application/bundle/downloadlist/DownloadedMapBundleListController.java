/*
 * Keeps the list of installed map bundles for a native list screen and deletes bundles from it.
 * The constructor builds that list, handleListAppeared hands it to the native controller, and
 * handleDeleteMapBundle runs an async task that shows a deleting notification, removes the bundle
 * and starts its uninstall, then refreshes the native list and hides notifications. The native
 * side and the delete task share one list object, since every refresh passes the same field.
 */
package com.raldelio.ondagocommon.application.bundle.downloadlist;

import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays a list of all downloaded map bundles.
 */
@Deprecated
public class DownloadedMapBundleListController {

	private final NativeDownloadedMapBundleListController nativeController;
	private final MapBundleInstaller bundleInstaller;
	private final NewNotificationManager notificationManager;
	private final AsyncManager asyncManager;
	private final ResourceManager resourceManager;

	/**
	 * Holds only non-null, installed bundles; after construction it changes only through removals
	 * in the delete task.
	 */
	private List<MapBundle> downloadedMapBundles;

	public DownloadedMapBundleListController(final NativeDownloadedMapBundleListController nativeController,
			final MapBundleInstaller bundleInstaller, final NewNotificationManager notificationManager,
			final AsyncManager asyncManager, final ResourceManager resourceManager, final List<MapBundle> downloadedMapBundles) {
		this.nativeController = nativeController;
		this.bundleInstaller = bundleInstaller;
		this.notificationManager = notificationManager;
		this.asyncManager = asyncManager;
		this.resourceManager = resourceManager;
		// Because filtering always creates a new list, a null argument leaves an empty list here
		// rather than a null field.
		this.filterDownloadedMapBundles(downloadedMapBundles);
	}

	public void handleListAppeared() {
		this.nativeController.refreshListContent(this.downloadedMapBundles);
	}

	public void handleDeleteMapBundle(final MapBundle bundleToRemove) {
		this.asyncManager.executeOnce(new AsyncManagerTask() {

			@Override
			public void preExecute() {
				super.preExecute();
				DownloadedMapBundleListController.this.notificationManager.showLoadingNotification(
						DownloadedMapBundleListController.this.resourceManager.deleting());
			}

			@Override
			public void postExecute() {
				super.postExecute();
				// Passes the same list that doExecute just removed from, so the deleted bundle is
				// gone from the refreshed screen.
				DownloadedMapBundleListController.this.nativeController.refreshListContent(
						DownloadedMapBundleListController.this.downloadedMapBundles);
				DownloadedMapBundleListController.this.notificationManager.hideAllNotifications();
			}

			// The bundle is removed from the list before uninstall starts, and uninstall gets a
			// null callback, so nothing in this task reacts to the uninstall result.
			@Override
			protected void doExecute() {
				//remove the bundle directly from list of downloaded bundles stored in this controller
				DownloadedMapBundleListController.this.downloadedMapBundles.remove(bundleToRemove);
				//initiate the uninstallation process
				DownloadedMapBundleListController.this.bundleInstaller.uninstall(bundleToRemove, null);
			}

		});
	}

	/**
	 * Copies into a fresh list, so later removals never touch the caller's list; for example [a
	 * installed, null, b not installed] becomes [a].
	 */
	private void filterDownloadedMapBundles(final List<MapBundle> bundlesToFilter) {
		this.downloadedMapBundles = new ArrayList<MapBundle>();
		if (bundlesToFilter != null) {
			for (MapBundle bundle : bundlesToFilter) {
				if (bundle != null && bundle.isInstalled()) {
					this.downloadedMapBundles.add(bundle);
				}
			}
		}
	}

}
