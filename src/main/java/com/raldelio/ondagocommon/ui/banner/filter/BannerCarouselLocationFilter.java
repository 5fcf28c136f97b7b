/*
 * Limits banners that have a visibility center to users within its radius, measured from the
 * GPSManager's last known location; banners without a center always show.
 */
package com.raldelio.ondagocommon.ui.banner.filter;

import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.utils.GPSUtils;

public class BannerCarouselLocationFilter implements BannerCarouselBannerFilter{
    private final GPSManager gpsManager;

    public BannerCarouselLocationFilter(GPSManager gpsManager) {
        this.gpsManager = gpsManager;
    }

    @Override
    public boolean isBannerToDisplay(Banner banner) {
        Location bannerVisibilityLocationCenter = banner.getVisibilityLocationCenter();
        if(bannerVisibilityLocationCenter!=null)
        {
            Location location = null;

            // Without a known location, a banner that needs one is hidden.
            if(gpsManager.getLastKnownLocation()!=null)
            {
                location = gpsManager.getLastKnownLocation().getLocation();
            }

            if(location!=null)
            {
                double d = GPSUtils.getDistanceInMeters(location, bannerVisibilityLocationCenter);
                // Inclusive: a radius of 500 with a distance of exactly 500 meters still shows the
                // banner.
                if(d<=banner.getVisibilityRadiusInMeters()) {
                    return true;
                } else{
                    return false;
                }
            } else{
                return false;
            }
        } else{
            return true;
        }
    }
}
