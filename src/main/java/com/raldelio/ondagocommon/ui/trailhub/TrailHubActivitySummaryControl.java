/*
 * Feeds a trail activity summary into its view and reacts to the view's clicks. The constructor
 * builds the view through the view factory and registers this control as its delegate, so clicks
 * arrive in the handle methods. The summary stored by setSummary is read again when the more-info
 * link is clicked, and closing is forwarded to whichever delegate was set last.
 */
package com.raldelio.ondagocommon.ui.trailhub;

import com.raldelio.ondagocommon.model.trailhub.TrailHubActivitySummary;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.ui.CloseableUIControl;
import com.raldelio.ondagocommon.ui.UIControl;
import com.raldelio.ondagocommon.ui.UIViewFactory;

public class TrailHubActivitySummaryControl extends UIControl<TrailHubActivitySummaryView> implements TrailHubActivitySummaryViewDelegate, CloseableUIControl {

    // Variables
    private final NavigationManager navigationManager;
    /**
     * Kept so that a later link click uses the URL of the summary last shown.
     */
    private TrailHubActivitySummary summary;
    private CloseableUIControl.CloseableUIControlDelegate closeableDelegate;

    public TrailHubActivitySummaryControl(NavigationManager navigationManager) {
        super(UIViewFactory.getInstance().newTrailHubActivitySummaryView());
        this.navigationManager = navigationManager;
        getView().setDelegate(this);
    }

    public void setSummary(TrailHubActivitySummary summary) {
        this.summary = summary;
        TrailHubActivitySummaryView view = getView();
        if (view != null && summary != null) {
            // Update ui
            if (summary.getOrganizationStatus() != null) {
                // The status text is uppercased to match a constant, so "caution" becomes CAUTION;
                // text matching no constant makes valueOf throw IllegalArgumentException.
                view.setOrganizationStatus(TrailHubActivitySummaryView.OrganizationStatus.valueOf(summary.getOrganizationStatus().toUpperCase()));
            }
            view.setPercentageOpenedString(summary.getOpenTrailPercentage());
            view.setNbOpenedTrails(summary.getOpenTrails());
            view.setNbCautionTrails(summary.getCautionTrails());
            view.setNbClosedTrails(summary.getCloseTrails());
            // Caution trails count as open here: 5 open and 2 caution out of 10 shows 7 of 10.
            view.setNbTotalTrails(summary.getOpenTrails() + summary.getCautionTrails(), summary.getTotalTrails());

            // Link
            view.setMoreInfoLinkVisible(summary.getAlertInfoUrl() != null && !summary.getAlertInfoUrl().trim().isEmpty());
            // Close button
            view.setCloseButtonVisible(true);

            // Marquee
            String marquee = summary.getAlertInfo() != null ? summary.getAlertInfo().trim() : null;
            // Alert text that is empty after trimming hides the marquee, just as a missing alert
            // does.
            view.setAlertInfoMarqueeVisible(marquee != null && !marquee.isEmpty());
            view.setAlertInfoMarquee(marquee);
        }
    }

    // Methods - TrailHubActivitySummaryViewDelegate
    @Override
    public void handleMoreInfoLinkClicked() {
        if (summary != null && summary.getAlertInfoUrl() != null) {
            navigationManager.navigateToURL(summary.getAlertInfoUrl(), false);
        }
    }

    @Override
    public void handleTrailHubLogoClicked() {
        navigationManager.navigateToURL("https://www.trailhub.org", false);
    }

    @Override
    public void handleCloseButtonClicked() {
        // Without a delegate, a close click does nothing.
        if (closeableDelegate != null) {
            closeableDelegate.handleClose();
        }
    }

    @Override
    public void setCloseableUIControlDelegate(CloseableUIControlDelegate delegate) {
        this.closeableDelegate = delegate;
    }
}
