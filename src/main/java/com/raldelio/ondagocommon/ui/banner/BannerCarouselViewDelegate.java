/*
 * Events the view reports to the control: attaching and detaching start and stop auto-scroll, a
 * manual scroll restarts its timer, and displays and touches are forwarded.
 */
package com.raldelio.ondagocommon.ui.banner;

public interface BannerCarouselViewDelegate {
    void handleAttachedToUI();
    void handleDetachedFromUI();
    void handleBannerTouched(BannerCarouselControl.BannerSequenceElement bannerSequenceElement);
    void handleBannerDisplayed(BannerCarouselControl.BannerSequenceElement bannerSequenceElement);
    void handleManualScrollHappened();
}
