/*
 * Shows one catalog section as a banner carousel and reports loading results to a delegate.
 * setSection loads banners from the section's content URL for the current content language when
 * the section is new and rendered as a carousel; on success it builds a BannerCarouselControl with
 * location, date, access code and premium filters, puts its view into the section view and hands
 * it the banner group, and on failure it shows an error and collapses the section to height 0.
 * Attach and detach events from the view are passed on to the carousel, banner display and touch
 * events are logged to analytics, and an empty carousel also collapses the section.
 */
package com.raldelio.ondagocommon.application.catalog;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.datasource.BannerDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.MapBundleSection;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.UIControl;
import com.raldelio.ondagocommon.ui.UIViewFactory;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControl;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControlDelegate;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselAccessCodeFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselDateFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselLocationFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselPremiumFilter;

/**
 * Acts as delegate for both its view, which sends attach and detach events, and its carousel,
 * which sends display, touch and empty events.
 */
public class BannerSectionControl extends UIControl<BannerSectionView> implements BannerSectionViewDelegate, BannerCarouselControlDelegate {

	private final BannerDatasource datasource;
	private final NavigationManager navigationManager;
	private final NetworkManager networkManager;
	private final SettingsManager settingsManager;
	private final ResourceManager resourceManager;
	private final Environment environment;
	private final AnalyticsManager analyticsManager;
	private final GPSManager gpsManager;
	private final AccessCodeManager accessCodeManager;
	private final FeatureAvailabilityManager featureAvailabilityManager;
	private final AssetManager assetManager;

	/**
	 * Null until a load returns a non-null banner group, and replaced by each later successful
	 * load.
	 */
	private BannerCarouselControl carouselControl;

	private BannerSectionControlDelegate delegate;

	private MapBundleSection section;
	/**
	 * Id of the last section whose banners were requested, used to skip reloading the same
	 * section; a section with a null id always loads.
	 */
	private String currentSectionId;

	public BannerSectionControl(BannerDatasource datasource, NavigationManager navigationManager, NetworkManager networkManager,
								SettingsManager settingsManager, ResourceManager resourceManager, Environment environment,
								AnalyticsManager analyticsManager, GPSManager gpsManager, AccessCodeManager accessCodeManager,
								FeatureAvailabilityManager featureAvailabilityManager, AssetManager assetManager) {
		this(UIViewFactory.getInstance().newBannerSectionView(), datasource, navigationManager, networkManager, settingsManager,
				resourceManager, environment, analyticsManager, gpsManager, accessCodeManager, featureAvailabilityManager, assetManager);
	}

	public BannerSectionControl(BannerSectionView view, BannerDatasource datasource, NavigationManager navigationManager,
								   NetworkManager networkManager, SettingsManager settingsManager, ResourceManager resourceManager,
								   Environment environment, AnalyticsManager analyticsManager, GPSManager gpsManager,
								   AccessCodeManager accessCodeManager, FeatureAvailabilityManager featureAvailabilityManager,
								   AssetManager assetManager) {
		super(view);
		this.datasource = datasource;
		this.navigationManager = navigationManager;
		this.networkManager = networkManager;
		this.settingsManager = settingsManager;
		this.resourceManager = resourceManager;
		this.environment = environment;
		this.analyticsManager = analyticsManager;
		this.gpsManager = gpsManager;
		this.accessCodeManager = accessCodeManager;
		this.assetManager = assetManager;
		this.featureAvailabilityManager = featureAvailabilityManager;
		this.init(navigationManager, settingsManager);
	}

	private void init(NavigationManager navigationManager, SettingsManager settingsManager) {
		// With a null view no delegate is set and no loading message shown, and setSection will
		// never start a load.
		if (this.getView() != null) {
			this.getView().setDelegate(this);
			this.getView().displayLoadingMessage(this.resourceManager.loading());
		}
	}

	public void setDelegate(BannerSectionControlDelegate delegate) {
		this.delegate = delegate;
	}

	public void setSection(final MapBundleSection newSection, boolean trustedSource) {
		final BannerSectionView view = this.getView();
		this.section = newSection;
		// A repeat call with the same non-null id fails this test and falls to the else branch,
		// which detaches and empties the existing carousel instead of reloading it.
		if (view != null && newSection != null
				&& (newSection.getId() == null || ! newSection.getId().equals(currentSectionId))
				&& newSection.isRenderedAsBannerCarousel() && newSection.getContentUrl() != null) {
			// Recorded before the async load finishes and not reset on failure, so the same
			// section id is never requested twice in a row.
			this.currentSectionId = newSection.getId();
			view.setHeight(newSection.getHeight());
			this.datasource.loadBanners(newSection.getContentUrl().get(settingsManager.getContentDisplayLanguage()),
					trustedSource, new BannerDatasource.BannerDatasourceCallback() {
						@Override
						public void handleSuccess(BannerGroup bannerGroup) {
							// A null group builds no carousel, yet the delegate is still told the
							// load succeeded, with null.
							if (bannerGroup != null) {
								carouselControl = new BannerCarouselControl(navigationManager, networkManager, settingsManager,
										environment, featureAvailabilityManager, assetManager);
								// Filters, the carousel view and its delegate are all set up
								// before setBannerGroup hands over the banners.
								carouselControl.addBannerFilter(new BannerCarouselLocationFilter(gpsManager), true);
								carouselControl.addBannerFilter(new BannerCarouselDateFilter(), true);
								carouselControl.addBannerFilter(new BannerCarouselAccessCodeFilter(accessCodeManager), true);
								carouselControl.addBannerFilter(new BannerCarouselPremiumFilter(featureAvailabilityManager), true);
								view.setBannerCarouselView(carouselControl.getView());
								carouselControl.setDelegate(BannerSectionControl.this);
								carouselControl.setBannerGroup(bannerGroup, true, null);
							}
							if (delegate != null) {
								delegate.handleLoadContentSucceeded(bannerGroup);
							}
						}

						@Override
						public void handleFailure(OndagoError error) {
							// The section's stored height is zeroed as well as the view's, so any
							// later read of this section's height also gives 0.
							view.displayErrorLoadingBannerMessage(resourceManager.unableToLoadBanner());
							//set height to 0 to hide banner section
							newSection.setHeight(0);
							view.setHeight(0);
							if (delegate != null) {
								delegate.handleLoadContentFailed();
							}
						}
					});
		}
		else {
			// Reached for a null view or section, a repeated id, a section not shown as a
			// carousel, or one with no content URL.
			if (this.carouselControl != null) {
				// The carousel view is detached before its banners are cleared; a null carousel
				// means there is nothing to tear down.
				this.carouselControl.setView(null);
				this.carouselControl.setBannerGroup(null, true, null);
			}
		}
	}

	public BannerCarouselControl getCarouselControl() {
		return this.carouselControl;
	}

	@Override
	public void handleAttachedToUI() {
		if (this.carouselControl != null) {
			this.carouselControl.handleAttachedToUI();
		}
	}

	@Override
	public void handleDetachedFromUI() {
		if (this.carouselControl != null) {
			this.carouselControl.handleDetachedFromUI();
		}
	}

	@Override
	public void handleBannerDisplayed(Banner banner) {
		// A null banner is ignored; otherwise the banner id is logged under the event name
		// bannerAppeared.
		if (banner != null) {
			this.analyticsManager.logBanner("bannerAppeared", banner.getId());
		}
	}

	@Override
	public void handleBannerTouched(Banner banner) {
		// Same as the display event, logged under the name bannerTouched.
		if (banner != null) {
			this.analyticsManager.logBanner("bannerTouched", banner.getId());
		}
	}

	@Override
	public void handleEmptyCarousel(BannerCarouselControl carousel) {
		// Collapses the section the same way as a load failure, but without an error message or a
		// delegate call.
		if (this.section != null) {
			this.section.setHeight(0);
		}
		if (this.getView() != null) {
			this.getView().setHeight(0);
		}
	}

}
