/*
 * Shows a banner while the current time lies within its optional start and end dates, both bounds
 * inclusive; a missing bound leaves that side open, and with neither set the banner always shows.
 */
package com.raldelio.ondagocommon.ui.banner.filter;

import com.raldelio.ondagocommon.model.Banner;

import java.util.Date;

public class BannerCarouselDateFilter implements BannerCarouselBannerFilter{

    @Override
    public boolean isBannerToDisplay(Banner banner) {
        // Compared by millisecond time: start 1000 and end 2000 with now at 2000 still display.
        Date now = new Date();
        Date startDate = banner.getStartDate();
        Date endDate = banner.getEndDate();

        if(startDate!=null && endDate!=null)
        {
            if(now.getTime()>=startDate.getTime()
                    && now.getTime()<=endDate.getTime())
            {
                return true;
            } else{
                return false;
            }
        } else if(startDate!=null && endDate==null)
        {
            if(now.getTime()>=startDate.getTime())
            {
                return true;
            } else{
                return false;
            }
        } else if(startDate==null && endDate!=null)
        {
            if(now.getTime()<=endDate.getTime())
            {
                return true;
            } else{
                return false;
            }
        } else{
            return true;
        }
    }
}
