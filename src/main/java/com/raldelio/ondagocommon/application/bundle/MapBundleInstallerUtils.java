/*
 * Decides whether an installed map bundle can be brought up to a newer bundle by a partial update.
 * The single public check compares ids, versions and the newer bundle's flags, and uses a private
 * helper that returns a sorted copy of the major update versions.
 */
package com.raldelio.ondagocommon.application.bundle;

import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapBundleInstallerUtils {

	public static boolean canPartialUpdate(MapBundle installedBundle, MapBundle bundleToUpdate) {
		if (installedBundle == null && bundleToUpdate == null) {
			return false;
		}
		if (installedBundle == null && bundleToUpdate != null) {
			return false;
		}
		if (installedBundle != null && bundleToUpdate == null) {
			return false;
		}
		if (!ObjectUtils.areValuesEqual(installedBundle.getId(), bundleToUpdate.getId())) {
			return false;
		}
		if (installedBundle.getVersion() >= bundleToUpdate.getVersion()) {
			return false;
		}
		if (!bundleToUpdate.isSupportPartialUpdate()) {
			return false;
		}
		// Any major update version above the installed version rules out a partial update. For
		// example, installed 3, target 5 and majors [4, 2] sort to [2, 4], and since 3 < 4 the
		// check returns false.
		if (bundleToUpdate.getMajorUpdateVersions() != null) {
			float installedBundleVersion = installedBundle.getVersion();
			for (Integer majorUpdateVersion : sortVersions(bundleToUpdate.getMajorUpdateVersions())) {
				if (installedBundleVersion < majorUpdateVersion.intValue()) {
					return false;
				}
			}
		}
		return true;
	}

	private static List<Integer> sortVersions(List<Integer> versions) {
		List<Integer> sortedVersions = new ArrayList<Integer>();
		if (versions != null) {
			sortedVersions.addAll(versions);
			Collections.sort(sortedVersions);
		}
		return sortedVersions;
	}
}
