/*
 * Holds the data of a map bundle as mutable fields with getters and setters, with no checks on
 * what is set. It also has two derived tests: isUpdateAvailable compares updateVersion and
 * updateFormatVersion with version and formatVersion, and isUpdatedWithNewerFormatVersion narrows
 * that to a change of format. Equality and hashing use only the id, so two bundles with the same
 * id but different versions, names or flags are interchangeable as map keys or set members.
 */
package com.zaltavik.models.map;

import com.zaltavik.models.MultiValue;
import com.zaltavik.models.Version;
import com.zaltavik.models.gps.Location;
import com.zaltavik.models.network.NetworkUrl;
import com.zaltavik.models.tab.Tab;

import java.util.List;

/**
 * A map bundle as described by its JSON: names, urls, versions, access codes, tabs and the flags
 * of the features it offers.
 */
public class MapBundle {
	private String id;
	private String publisherId;
	private MultiValue<String> name;
	private MultiValue<String> textDescription;
	private MultiValue<String> htmlDescription;
	/**
	 * Float that stays 0 until set; isUpdateAvailable compares updateVersion against it, so a
	 * bundle whose version is still 0 treats any positive updateVersion as newer.
	 */
	private float version;
	/**
	 * Also 0 until set; both update tests compare updateFormatVersion against it.
	 */
	private float formatVersion;

	// negative until a newer version is known
	private float updateFormatVersion = -1;
	/**
	 * Paired with updateFormatVersion above: while both stay at -1, the first test in
	 * isUpdateAvailable fails and no update is reported. Neither field has a setter in this class,
	 * and only updateVersion has a getter.
	 */
	private float updateVersion = -1;
	private List<String> accessCodes;
	private List<String> downloadAccessCodes;
	private String qualifier;
	private String ombUrl;
	private String partialOMBUrl;
	private String itemsUrl;
	private MultiValue<String> iconImageBase64;
	private MultiValue<String> bannerImageBase64;
	private MultiValue<NetworkUrl> iconImageUrl;
	private Location centerPoint;
	private List<Tab> tabs;
	private boolean showInNearYouSection;
	/**
	 * The four minimum app versions are split by platform and by open versus visible; each is null
	 * until set, and nothing in this class compares them.
	 */
	private Version minOpenIOSAppVersion;
	private Version minOpenAndroidAppVersion;
	private Version minVisibleIOSAppVersion;
	private Version minVisibleAndroidAppVersion;
	private String keywords;
	private boolean allowShareLocationForEvents;
	/**
	 * Bundles are downloadable unless this is explicitly set to false.
	 */
	private boolean downloadable = true;
	private List<String> categoryIds;
	private boolean hasAssociatedProduct;
	private List<MapBundleMapInfo> mapInfos;
	/**
	 * Null until set rather than DEFAULT, so readers get null from a bundle whose mode was never
	 * given.
	 */
	private MapObjectListMode mapObjectListMode;
	private boolean useNewMapUI;
	private boolean supportPartialUpdate;
	private List<Integer> majorUpdateVersions;
	private boolean emergencyActionAvailable;
	private boolean terrainReportActionAvailable;

	public enum MapObjectListMode {
		DEFAULT, SUGGESTIONS
	}

	/**
	 * Leaves every field at its initializer: references null, numbers 0, booleans false except
	 * downloadable, which starts true, and both update fields at -1.
	 */
	public MapBundle() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public MultiValue<String> getTextDescription() {
		return textDescription;
	}

	public void setTextDescription(MultiValue<String> textDescription) {
		this.textDescription = textDescription;
	}

	public MultiValue<String> getHtmlDescription() {
		return htmlDescription;
	}

	public void setHtmlDescription(MultiValue<String> htmlDescription) {
		this.htmlDescription = htmlDescription;
	}

	public float getVersion() {
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public float getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(float formatVersion) {
		this.formatVersion = formatVersion;
	}

	/**
	 * An update counts only when an update field has been raised above zero and also exceeds the
	 * current value.
	 */
	private boolean isUpdateAvailable() {
		// The two tests need not pass on the same field. Example: version 2.0, updateVersion 2.5
		// and updateFormatVersion -1 pass the first test on 2.5 > 0 and the second on 2.5 > 2.0,
		// so the result is true. With updateVersion 2.0 instead, 2.0 > 2.0 fails, and -1 >
		// formatVersion fails for any formatVersion of 0 or more, so the result is false.
		return (updateVersion > 0 || updateFormatVersion > 0)
				&& (updateVersion > version || updateFormatVersion > formatVersion);
	}

	/**
	 * True only when the format version itself went up. A content-only version bump returns false.
	 */
	public boolean isUpdatedWithNewerFormatVersion() {
		// The last two tests already imply isUpdateAvailable, so the result depends only on
		// updateFormatVersion being above 0 and above formatVersion. With formatVersion 1,
		// updateFormatVersion 2 gives true and updateFormatVersion 1 gives false, whatever
		// updateVersion holds.
		return isUpdateAvailable() && updateFormatVersion > 0 && updateFormatVersion > formatVersion;
	}

	/**
	 * Returns -1 on a bundle whose update version was never set.
	 */
	public float getUpdateVersion() {
		return updateVersion;
	}

	/**
	 * The list getters here return the stored list, and the setters keep the caller's list. A
	 * change made through either reference therefore shows up in this bundle. Each getter returns
	 * null until its list is set.
	 */
	public List<String> getAccessCodes() {
		return accessCodes;
	}

	public void setAccessCodes(List<String> accessCodes) {
		this.accessCodes = accessCodes;
	}

	public List<String> getDownloadAccessCodes() {
		return downloadAccessCodes;
	}

	public void setDownloadAccessCodes(List<String> downloadAccessCodes) {
		this.downloadAccessCodes = downloadAccessCodes;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getOmbUrl() {
		return ombUrl;
	}

	public void setOmbUrl(String ombUrl) {
		this.ombUrl = ombUrl;
	}

	public String getPartialOMBUrl() {
		return partialOMBUrl;
	}

	public void setPartialOMBUrl(String partialOMBUrl) {
		this.partialOMBUrl = partialOMBUrl;
	}

	public String getItemsUrl() {
		return itemsUrl;
	}

	public void setItemsUrl(String itemsUrl) {
		this.itemsUrl = itemsUrl;
	}

	public MultiValue<String> getIconImageBase64() {
		return iconImageBase64;
	}

	public void setIconImageBase64(MultiValue<String> iconImageBase64) {
		this.iconImageBase64 = iconImageBase64;
	}

	public MultiValue<String> getBannerImageBase64() {
		return bannerImageBase64;
	}

	public void setBannerImageBase64(MultiValue<String> bannerImageBase64) {
		this.bannerImageBase64 = bannerImageBase64;
	}

	public MultiValue<NetworkUrl> getIconImageUrl() {
		return iconImageUrl;
	}

	public void setIconImageUrl(MultiValue<NetworkUrl> iconImageUrl) {
		this.iconImageUrl = iconImageUrl;
	}

	public Location getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(Location centerPoint) {
		this.centerPoint = centerPoint;
	}

	public List<Tab> getTabs() {
		return tabs;
	}

	public void setTabs(List<Tab> tabs) {
		this.tabs = tabs;
	}

	public boolean isShowInNearYouSection() {
		return showInNearYouSection;
	}

	public void setShowInNearYouSection(boolean showInNearYouSection) {
		this.showInNearYouSection = showInNearYouSection;
	}

	public Version getMinOpenIOSAppVersion() {
		return minOpenIOSAppVersion;
	}

	public void setMinOpenIOSAppVersion(Version minOpenIOSAppVersion) {
		this.minOpenIOSAppVersion = minOpenIOSAppVersion;
	}

	public Version getMinOpenAndroidAppVersion() {
		return minOpenAndroidAppVersion;
	}

	public void setMinOpenAndroidAppVersion(Version minOpenAndroidAppVersion) {
		this.minOpenAndroidAppVersion = minOpenAndroidAppVersion;
	}

	public Version getMinVisibleIOSAppVersion() {
		return minVisibleIOSAppVersion;
	}

	public void setMinVisibleIOSAppVersion(Version minVisibleIOSAppVersion) {
		this.minVisibleIOSAppVersion = minVisibleIOSAppVersion;
	}

	public Version getMinVisibleAndroidAppVersion() {
		return minVisibleAndroidAppVersion;
	}

	public void setMinVisibleAndroidAppVersion(Version minVisibleAndroidAppVersion) {
		this.minVisibleAndroidAppVersion = minVisibleAndroidAppVersion;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public boolean isAllowShareLocationForEvents() {
		return allowShareLocationForEvents;
	}

	public void setAllowShareLocationForEvents(boolean allowShareLocationForEvents) {
		this.allowShareLocationForEvents = allowShareLocationForEvents;
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	public void setDownloadable(boolean downloadable) {
		this.downloadable = downloadable;
	}

	public List<String> getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(List<String> categoryIds) {
		this.categoryIds = categoryIds;
	}

	public boolean isHasAssociatedProduct() {
		return hasAssociatedProduct;
	}

	public void setHasAssociatedProduct(boolean hasAssociatedProduct) {
		this.hasAssociatedProduct = hasAssociatedProduct;
	}

	public List<MapBundleMapInfo> getMapInfos() {
		return mapInfos;
	}

	public void setMapInfos(List<MapBundleMapInfo> mapInfos) {
		this.mapInfos = mapInfos;
	}

	public MapObjectListMode getMapObjectListMode() {
		return mapObjectListMode;
	}

	public void setMapObjectListMode(MapObjectListMode mapObjectListMode) {
		this.mapObjectListMode = mapObjectListMode;
	}

	public boolean isUseNewMapUI() {
		return useNewMapUI;
	}

	public void setUseNewMapUI(boolean useNewMapUI) {
		this.useNewMapUI = useNewMapUI;
	}

	public boolean isSupportPartialUpdate() {
		return supportPartialUpdate;
	}

	public void setSupportPartialUpdate(boolean supportPartialUpdate) {
		this.supportPartialUpdate = supportPartialUpdate;
	}

	public List<Integer> getMajorUpdateVersions() {
		return majorUpdateVersions;
	}

	public void setMajorUpdateVersions(List<Integer> majorUpdateVersions) {
		this.majorUpdateVersions = majorUpdateVersions;
	}

	public boolean isEmergencyActionAvailable() {
		return emergencyActionAvailable;
	}

	public void setEmergencyActionAvailable(boolean emergencyActionAvailable) {
		this.emergencyActionAvailable = emergencyActionAvailable;
	}

	public boolean isTerrainReportActionAvailable() {
		return terrainReportActionAvailable;
	}

	public void setTerrainReportActionAvailable(boolean terrainReportActionAvailable) {
		this.terrainReportActionAvailable = terrainReportActionAvailable;
	}

	/**
	 * Identity is the id alone.
	 */
	@Override
	public int hashCode() {
		// A null id hashes to 31 * 1 + 0 = 31, so every bundle without an id shares that hash,
		// which matches equals treating two null ids as equal. Because setId can change the id,
		// changing it while the bundle is a key in a hash-based map or set changes its hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// MapBundle, even with the same id.
		if (getClass() != obj.getClass())
			return false;
		MapBundle other = (MapBundle) obj;
		// Only ids are compared: two bundles with id "a" are equal even if their versions, names
		// or flags differ.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
