package com.raldelio.ondagocommon.ui;

import com.raldelio.ondagocommon.application.catalog.BannerSectionView;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselView;
import com.raldelio.ondagocommon.ui.trailhub.TrailHubActivitySummaryView;

/**
 * Application singleton class providing access to register and configure how UI views get implemented.
 * <p>
 * During the application initialization, the application should call <code>UIViewFactory.setInstance(UIViewFactory instance)</code>
 * to assign its own subclass of this class, which implements the construction of the views declared here.
 */
public abstract class UIViewFactory {

    /**
     * Stays null until setInstance is called, and getInstance returns null until then.
     */
    private static UIViewFactory instance;

    /**
     * Set the instance of this singleton class.
     */
    public static void setInstance(UIViewFactory instance) {
        // Replaces any instance set before; the last call wins.
        UIViewFactory.instance = instance;
    }

    /**
     * Get the UIViewFactory which was previously assigned with <code>setInstance()</code>.
     */
    public static UIViewFactory getInstance() {
        return instance;
    }

    /**
     * Each call is expected to build a new view, supplied by the platform subclass.
     */
    abstract public BannerCarouselView newBannerCarouselView();
    abstract public BannerSectionView newBannerSectionView();
    abstract public TrailHubActivitySummaryView newTrailHubActivitySummaryView();
}
