/*
 * Declares the setters a view exposes so the summary control can push status, trail counts, alert
 * text and visibility flags into it.
 */
package com.raldelio.ondagocommon.ui.trailhub;

import com.raldelio.ondagocommon.ui.UIControlView;

public interface TrailHubActivitySummaryView extends UIControlView {

    // Inner classes
    enum OrganizationStatus {
        OPEN, ACTIVE, CAUTION, CLOSED
    }

    // Methods
    void setDelegate(TrailHubActivitySummaryViewDelegate delegate);

    void setOrganizationStatus(OrganizationStatus status);

    void setPercentageOpenedString(String percentage);

    void setNbOpenedTrails(int nb);

    void setNbCautionTrails(int nb);

    void setNbClosedTrails(int nb);

    /**
     * Takes the count shown as open together with the total trail count.
     */
    void setNbTotalTrails(int nbOpen, int nbTotal);

    void setAlertInfoMarqueeVisible(boolean visible);

    void setAlertInfoMarquee(String marqueeAlert);

    void setMoreInfoLinkVisible(boolean visible);

    void setCloseButtonVisible(boolean visible);
}
