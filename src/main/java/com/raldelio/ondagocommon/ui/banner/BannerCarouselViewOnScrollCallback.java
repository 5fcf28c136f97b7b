/*
 * The view calls this once an automatic scroll finishes, so the control can schedule the next one.
 */
package com.raldelio.ondagocommon.ui.banner;

public interface BannerCarouselViewOnScrollCallback {
    void handleAutoScrollEnded();
}
