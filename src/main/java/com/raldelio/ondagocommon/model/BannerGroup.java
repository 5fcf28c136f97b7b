package com.raldelio.ondagocommon.model;

import java.util.List;

/**
 * Holds the banners and the ordered sequence that decides how they are shown.
 */
public class BannerGroup{

	private List<Banner> banners;

	/**
	 * Sequence items refer to banners by id string instead of holding Banner objects. Those ids
	 * must match entries in banners to resolve.
	 */
	private List<BannerSequenceItem> sequenceItems;

	/** Boolean to know if the banner group may be displayed in loop. */
	private boolean autoLoop;
	/** Defines if the banner group may scroll automatically. */	
	private boolean autoScroll;
	/** Maximum number of visible banners. */
	private int nbMaxVisibleBanners;
	/** Height of the banner group view. */
	private int heightInDPI;
	
	public List<Banner> getBanners() {
		return banners;
	}
	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}
	public List<BannerSequenceItem> getSequenceItems() {
		return sequenceItems;
	}
	public void setSequenceItems(List<BannerSequenceItem> sequenceItems) {
		this.sequenceItems = sequenceItems;
	}
	public boolean isAutoLoop() {
		return autoLoop;
	}
	public void setAutoLoop(boolean autoLoop) {
		this.autoLoop = autoLoop;
	}
	public boolean isAutoScroll() {
		return autoScroll;
	}
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}
	public int getNbMaxVisibleBanners() {
		return nbMaxVisibleBanners;
	}
	public void setNbMaxVisibleBanners(int nbMaxVisibleBanners) {
		this.nbMaxVisibleBanners = nbMaxVisibleBanners;
	}
	public int getHeightInDPI() {
		return heightInDPI;
	}
	public void setHeightInDPI(int heightInDPI) {
		this.heightInDPI = heightInDPI;
	}
	
	
}
