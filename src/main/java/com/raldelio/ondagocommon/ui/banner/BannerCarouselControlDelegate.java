/*
 * Lets the owner hear when the carousel shows a banner, opens a touched banner's URL, or has
 * nothing to show.
 */
package com.raldelio.ondagocommon.ui.banner;

import com.raldelio.ondagocommon.model.Banner;

public interface BannerCarouselControlDelegate {
    void handleBannerDisplayed(Banner displayedBanner);
    void handleBannerTouched(Banner touchedBanner);
    void handleEmptyCarousel(BannerCarouselControl bannerCarouselControl);
}
