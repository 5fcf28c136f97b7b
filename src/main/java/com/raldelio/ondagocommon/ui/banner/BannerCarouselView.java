/*
 * The view the control drives. setup hands it the datasource and display options, and the control
 * reads the focused element and pixel size from it. scrollNext moves on one element and reports
 * completion through the callback, so the control can time the next scroll.
 */
package com.raldelio.ondagocommon.ui.banner;

import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.UIControlView;

public interface BannerCarouselView extends UIControlView {
    void setup(BannerCarouselDatasource bannerCarouselDatasource, int nbMaxVisibleBanners, NetworkManager networkManager, SettingsManager settingsManager, boolean showLoadingIndicator, boolean cropBannerImages);
    void setDelegate(BannerCarouselViewDelegate delegate);
    BannerCarouselControl.BannerSequenceElement getFocusedBanner();
    void scrollNext(BannerCarouselViewOnScrollCallback callback);
    int getWidthInPixels();
    int getHeightInPixels();
    void setAllowManualScroll(boolean allowManualScroll);
}
