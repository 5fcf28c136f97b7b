/*
 * Creates the concrete Android views behind the common UI view types. Each call builds a new
 * instance bound to the Context given at construction.
 */
package com.zaltavik.ondago.engine.ui;

import android.content.Context;

import com.raldelio.ondagocommon.application.catalog.BannerSectionView;
import com.raldelio.ondagocommon.ui.UIViewFactory;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselView;
import com.raldelio.ondagocommon.ui.trailhub.TrailHubActivitySummaryView;
import com.zaltavik.ondago.application.catalog.BannerSectionViewImpl;
import com.zaltavik.ondago.engine.ui.banner.BannerCarouselViewImpl;
import com.zaltavik.ondago.engine.ui.trailhub.TrailHubActivitySummaryViewImpl;

public class UIViewFactoryImpl extends UIViewFactory {

    private Context context;
    public UIViewFactoryImpl(Context context) {
        this.context = context;
    }
    @Override
    public TrailHubActivitySummaryView newTrailHubActivitySummaryView() {
        return new TrailHubActivitySummaryViewImpl(context);
    }

    @Override
    public BannerCarouselView newBannerCarouselView() {
        return new BannerCarouselViewImpl(context);
    }

    @Override
    public BannerSectionView newBannerSectionView() {
        return new BannerSectionViewImpl(context);
    }
}
