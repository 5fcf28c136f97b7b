/*
 * Feeds elements to the view; getBannerCount can exceed getRealBannerCount so that a looping
 * carousel can wrap its indexes.
 */
package com.raldelio.ondagocommon.ui.banner;

public interface BannerCarouselDatasource {
    int getRealBannerCount();
    int getBannerCount();
    BannerCarouselControl.BannerSequenceElement getBannerAt(int index);
    void clear();
}
