/*
 * Hides banners marked removable by premium when the feature manager reports AdMob disabled at
 * construction; other banners always show.
 */
package com.raldelio.ondagocommon.ui.banner.filter;

import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;

public class BannerCarouselPremiumFilter implements BannerCarouselBannerFilter{
    /**
     * Set true by both constructor branches, so the display check reduces to whether
     * premiumPurchased is false.
     */
    private boolean ready=false;
    private boolean premiumPurchased = false;

    public BannerCarouselPremiumFilter(FeatureAvailabilityManager featureAvailabilityManager) {
        // Read once; later changes are not picked up by this instance.
        if(featureAvailabilityManager.isAdMobDisabled())
        {
            premiumPurchased = true;
            ready=true;
        } else{
            ready=true;
        }
    }

    @Override
    public boolean isBannerToDisplay(Banner banner) {
        if(banner.isRemoveableByPremium()) {
            if (!ready || ready && !premiumPurchased)
                return true;
            else{
                return false;
            }
        } else{
            return true;
        }
    }
}
