/*
 * Shows a banner only when it lists no access codes or at least one of them is among the active
 * codes; an empty list hides it.
 */
package com.raldelio.ondagocommon.ui.banner.filter;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.model.Banner;

import java.util.List;

public class BannerCarouselAccessCodeFilter implements BannerCarouselBannerFilter{
    /**
     * Loaded from the AccessCodeManager on the first check and reused by later calls on this
     * instance.
     */
    private List<String> accessCodes;
    private final AccessCodeManager accessCodeManager;

    public BannerCarouselAccessCodeFilter(AccessCodeManager accessCodeManager) {
        this.accessCodeManager = accessCodeManager;
    }

    @Override
    public boolean isBannerToDisplay(Banner banner) {
        if(accessCodes==null)
        {
            accessCodes = accessCodeManager.loadActiveAccessCodes(true);
        }
        List<String> bannerAccessCodes = banner.getAccessCodes();
        if(bannerAccessCodes!=null)
        {
            for(String bannerAccessCode : bannerAccessCodes)
            {
                if(accessCodes.contains(bannerAccessCode))
                {
                    return true;
                }
            }
            return false;
        } else{
            return true;
        }
    }
}
