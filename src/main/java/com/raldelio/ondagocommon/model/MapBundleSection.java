/*
 * Describes one section of a bundle listing: its localized title, the ids of the bundles it shows,
 * how they are drawn, its height and position, and a link to another section. The renderer type
 * string selects icons, banners or a banner carousel. A null type counts as icons, and any other
 * unknown string makes all three checks false.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.utils.StringUtils;

import java.util.List;

public class MapBundleSection {

	/**
	 * Recognized renderer type strings; the checks compare them exactly, so case matters.
	 */
	public final static String BUNDLE_RENDERER_TYPE_ICON = "icon";
	public final static String BUNDLE_RENDERER_TYPE_BANNER = "banner";
	public final static String BUNDLE_RENDERER_TYPE_BANNER_CAROUSEL = "bannerCarousel";

	private String id;
	private String bundleRendererType;
	private MultiValue<String> name;
	private List<String> bundles;
	private MultiValue<String> contentUrl;
	private int height;
	private int order;
	private String linkedToSectionId;
	/**
	 * Defaults to true unless set otherwise.
	 */
	private boolean sortable = true;

	public boolean isRenderedAsBanners() {
		return BUNDLE_RENDERER_TYPE_BANNER.equals(bundleRendererType);
	}

	public boolean isRenderedAsIcons() {
		// A null renderer type also counts as icons, so a section without a type is drawn as
		// icons.
		return BUNDLE_RENDERER_TYPE_ICON.equals(bundleRendererType)
				|| bundleRendererType == null;
	}

	public boolean isRenderedAsBannerCarousel() {
		return BUNDLE_RENDERER_TYPE_BANNER_CAROUSEL.equals(bundleRendererType);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getBundleRendererType() {
		return bundleRendererType;
	}

	public void setBundleRendererType(String bundleRendererType) {
		this.bundleRendererType = bundleRendererType;
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public List<String> getBundles() {
		return bundles;
	}

	public void setBundles(List<String> bundles) {
		this.bundles = bundles;
	}

	public MultiValue<String> getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(MultiValue<String> contentUrl) {
		this.contentUrl = contentUrl;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLinkedToSectionId() {
		return linkedToSectionId;
	}

	public void setLinkedToSectionId(String linkedToSectionId) {
		this.linkedToSectionId = linkedToSectionId;
	}


	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}


	/**
	 * Unlike MapBundle.containsKeyword, a null keyword matches nothing here, and only the name in
	 * the requested language is searched. When name is null or the helper returns null, the result
	 * is false.
	 */
	public boolean containsKeyword(String keyword, String language) {
		if (keyword == null)
			return false;

		String searchString = null;
		if (name != null)
			searchString = StringUtils.toKeywordSearchableString(name.get(language), null);

		return searchString != null && StringUtils.containsKeyword(keyword, searchString);
	}
}
