package com.raldelio.ondagocommon.application.catalog;

import com.raldelio.ondagocommon.ui.UIControlView;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselView;

/**
 * This interface defines the native behavior that must be implemented in order to
 * use this platform-independent View.
 */
public interface BannerSectionView extends UIControlView {

	public abstract void setDelegate(BannerSectionViewDelegate delegate);

	/**
	 * A height of zero hides the section.
	 */
	public abstract void setHeight(int height);

	public abstract void setBannerCarouselView(BannerCarouselView view);

	public abstract BannerCarouselView getBannerCarouselView();

	/**
	 * Shown from construction until banners load or fail.
	 */
	public abstract void displayLoadingMessage(String message);

	public abstract void displayErrorLoadingBannerMessage(String message);

}
