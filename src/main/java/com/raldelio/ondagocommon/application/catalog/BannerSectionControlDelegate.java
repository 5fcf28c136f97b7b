/*
 * Told whether a banner section's banners loaded, with the group, which may be null.
 */
package com.raldelio.ondagocommon.application.catalog;

import com.raldelio.ondagocommon.model.BannerGroup;

public interface BannerSectionControlDelegate {

	public void handleLoadContentSucceeded(BannerGroup newBannerGroup);

	public void handleLoadContentFailed();

}
