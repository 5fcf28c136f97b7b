/*
 * Click callbacks that the summary view sends to its controlling object.
 */
package com.raldelio.ondagocommon.ui.trailhub;

public interface TrailHubActivitySummaryViewDelegate {

    // Methods
    void handleMoreInfoLinkClicked();

    void handleTrailHubLogoClicked();

    void handleCloseButtonClicked();
}
