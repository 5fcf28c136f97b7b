/*
 * Per-banner display test for the carousel; true keeps the banner.
 */
package com.raldelio.ondagocommon.ui.banner.filter;

import com.raldelio.ondagocommon.model.Banner;

public interface BannerCarouselBannerFilter {
    boolean isBannerToDisplay(Banner banner);
}
