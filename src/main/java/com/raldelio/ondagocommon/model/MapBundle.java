/*
 * Holds the catalogue data for one map bundle as a serializable bean: localized texts, version
 * numbers, access codes, download URLs, images, event dates, minimum app versions and feature
 * flags. Identity rests on the id alone, so equals and hashCode ignore every other field. A held
 * copy is refreshed by calling merge with a newer copy. merge overwrites most fields, but a higher
 * incoming version or format version goes only into the update fields. isUpdateAvailable and
 * isUpdatedWithNewerFormatVersion then compare those update fields with the current numbers.
 * containsKeyword joins several localized texts into one string and searches it.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.ondagocommon.utils.StringUtils;
import com.zaltavik.models.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated
public class MapBundle implements Serializable {

	/**
	 * Fixed at 1 so that serialized instances stay readable while the field layout is compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sole input to equals and hashCode; merge never changes it.
	 */
	private String id;

	private String publisherId;

	private MultiValue<String> name;

	private MultiValue<String> textDescription;
	private MultiValue<String> htmlDescription;

	/**
	 * Current content version; merge compares it with the incoming bundle's version but leaves it
	 * unchanged.
	 */
	private float version;

	/**
	 * Current format version; like version, merge only reads it.
	 */
	private float formatVersion;

	/**
	 * For both code lists, null and an empty list mean unlocked, as the isLocked methods show.
	 */
	private List<String> accessCodes;
	private List<String> downloadAccessCodes;

	private String qualifier;

	private boolean installed;

	private String ombUrl;

	private String partialOMBUrl;
	private String itemsUrl;

	// negative until a newer version is known
	private float updateFormatVersion = -1;
	/**
	 * Values at or below zero count as unknown in isUpdateAvailable, so the -1 default never
	 * signals an update.
	 */
	private float updateVersion = -1;

	private MultiValue<String> iconImageBase64;
	private MultiValue<String> bannerImageBase64;

	private MultiValue<NetworkUrl> iconImageUrl;
	private String backgroundImageUrl;

	private Location centerPoint;

	private List<Tab> tabs;

	private Date eventStartDate;
	private Date eventEndDate;

	private boolean showInNearYouSection;

	private Version minOpenIOSAppVersion;
	private Version minOpenAndroidAppVersion;
	private Version minVisibleIOSAppVersion;
	private Version minVisibleAndroidAppVersion;

	private String keywords;

	private boolean allowShareLocationForEvents;

	/**
	 * Defaults to true, so a bundle built without this flag is downloadable until merge or the
	 * setter copies a false value.
	 */
	private boolean downloadable = true;

	private List<String> categoryIds;

	private boolean hasAssociatedProduct = false;

	private List<MapBundleMapInfo> mapInfos;

	private MapObjectListMode mapObjectListMode;

	private boolean useNewMapUI;

	private boolean supportPartialUpdate;

	private List<Integer> majorUpdateVersions;

	private boolean emergencyActionAvailable;
	private boolean terrainReportActionAvailable;

	/**
	 * Not copied by merge, so a value set on this instance survives a refresh.
	 */
	private float distanceFromUser;


	/**
	 * fromString hands parsing to EnumUtils, which decides what unknown or null text yields.
	 */
	public static enum MapObjectListMode {
		DEFAULT, SUGGESTIONS;

		public static MapObjectListMode fromString(String str) {
			return EnumUtils.getEnumFromString(MapObjectListMode.class, str);
		}
	}

	public MapBundle() {
		super();
	}

	/**
	 * Only the id is set; other fields keep their declared defaults, such as downloadable true and
	 * both update numbers -1.
	 */
	public MapBundle(String id) {
		this();
		setId(id);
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
	 * Lazily stores an empty list on first call and returns the field itself, so codes a caller
	 * adds to the returned list are kept.
	 */
	public List<String> getAccessCodes() {
		if (accessCodes == null)
			accessCodes = new ArrayList<String>();
		return accessCodes;
	}

	public void setAccessCodes(List<String> accessCodes) {
		this.accessCodes = accessCodes;
	}

	/**
	 * Reads the field directly, so a bundle whose list was never created and one with an empty
	 * list both count as unlocked.
	 */
	public boolean isLockedWithAccessCodes() {
		return accessCodes != null && !accessCodes.isEmpty();
	}

	/**
	 * Unlike getAccessCodes, this may return null.
	 */
	public List<String> getDownloadAccessCodes() {
		return downloadAccessCodes;
	}

	public void setDownloadAccessCodes(List<String> downloadAccessCodes) {
		this.downloadAccessCodes = downloadAccessCodes;
	}

	public boolean isLockedWithAccessCodesForDownload() {
		return downloadAccessCodes != null && !downloadAccessCodes.isEmpty();
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public String getOMBUrl() {
		return ombUrl;
	}

	public void setOMBUrl(String ombUrl) {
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

	/**
	 * The first clause needs at least one update number above zero, which rules out the -1
	 * defaults; the second needs one above its current number. Example: version 2, formatVersion
	 * 1, updateVersion 3, updateFormatVersion -1 gives true, while updateVersion -1 as well gives
	 * false. The two pairs are tested independently, so a content rise suffices even when
	 * updateFormatVersion is below formatVersion.
	 */
	public boolean isUpdateAvailable() {
		return (updateVersion > 0 || updateFormatVersion > 0)
				&& (updateVersion > version || updateFormatVersion > formatVersion);
	}

	/**
	 * True only when the format version itself rose: formatVersion 1 with updateFormatVersion 2
	 * gives true, but a content-only rise (updateVersion 3 over version 2, updateFormatVersion -1)
	 * gives false.
	 */
	public boolean isUpdatedWithNewerFormatVersion() {
		return isUpdateAvailable() && updateFormatVersion > 0 && updateFormatVersion > formatVersion;
	}

	public float getUpdateFormatVersion() {
		return updateFormatVersion;
	}

	public void setUpdateFormatVersion(float updateFormatVersion) {
		this.updateFormatVersion = updateFormatVersion;
	}

	public float getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(float updateVersion) {
		this.updateVersion = updateVersion;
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

	public Date getEventStartDate() {
		return eventStartDate;
	}

	public void setEventStartDate(Date eventStartDate) {
		this.eventStartDate = eventStartDate;
	}

	public Date getEventEndDate() {
		return eventEndDate;
	}

	public void setEventEndDate(Date eventEndDate) {
		this.eventEndDate = eventEndDate;
	}

	public boolean isShowInNearYouSection() {
		return showInNearYouSection;
	}

	public void setShowInNearYouSection(boolean showInNearYouSection) {
		this.showInNearYouSection = showInNearYouSection;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	/**
	 * Copies the other bundle's values by reference, so lists such as tabs, access codes and map
	 * infos become shared by both objects. id, installed, version, formatVersion and
	 * distanceFromUser are not copied. Going through getAccessCodes gives the source an empty list
	 * if it had none, and this bundle then holds that same list. The argument must not be null, or
	 * the first line throws NullPointerException.
	 */
	public void merge(MapBundle mapBundle) {
		setPublisherId(mapBundle.getPublisherId());
		setName(mapBundle.getName());
		setTextDescription(mapBundle.getTextDescription());
		setHtmlDescription(mapBundle.getHtmlDescription());
		setKeywords(mapBundle.getKeywords());
		setMapObjectListMode(mapBundle.getMapObjectListMode());
		setUseNewMapUI(mapBundle.isUseNewMapUI());
		setOMBUrl(mapBundle.getOMBUrl());
		setPartialOMBUrl(mapBundle.getPartialOMBUrl());
		setItemsUrl(mapBundle.getItemsUrl());
		setAccessCodes(mapBundle.getAccessCodes());
		setDownloadAccessCodes(mapBundle.getDownloadAccessCodes());
		setIconImageBase64(mapBundle.getIconImageBase64());
		setBannerImageBase64(mapBundle.getBannerImageBase64());
		setIconImageUrl(mapBundle.getIconImageUrl());
		setCenterPoint(mapBundle.getCenterPoint());
		setTabs(mapBundle.getTabs());
		setEventStartDate(mapBundle.getEventStartDate());
		setEventEndDate(mapBundle.getEventEndDate());
		setShowInNearYouSection(mapBundle.isShowInNearYouSection());
		setQualifier(mapBundle.getQualifier());
		setMinOpenAndroidAppVersion(mapBundle.getMinOpenAndroidAppVersion());
		setMinOpenIOSAppVersion(mapBundle.getMinOpenIOSAppVersion());
		setMinVisibleAndroidAppVersion(mapBundle.getMinVisibleAndroidAppVersion());
		setMinVisibleIOSAppVersion(mapBundle.getMinVisibleIOSAppVersion());
		setAllowShareLocationForEvents(mapBundle.isAllowShareLocationForEvents());
		setDownloadable(mapBundle.isDownloadable());
		setCategoryIds(mapBundle.getCategoryIds());
		setHasAssociatedProduct(mapBundle.isHasAssociatedProduct());
		setMapInfos(mapBundle.getMapInfos());
		setMajorUpdateVersions(mapBundle.getMajorUpdateVersions());
		setOMBUrl(mapBundle.getOMBUrl());
		setPartialOMBUrl(mapBundle.getPartialOMBUrl());
		setSupportPartialUpdate(mapBundle.isSupportPartialUpdate());
		setEmergencyActionAvailable(mapBundle.isEmergencyActionAvailable());
		setTerrainReportActionAvailable(mapBundle.isTerrainReportActionAvailable());

		setOMBUrl(mapBundle.getOMBUrl());
		setItemsUrl(mapBundle.getItemsUrl());
		setBackgroundImageUrl(mapBundle.getBackgroundImageUrl());

		// Only a higher incoming version is recorded, and only in updateVersion. Example: current
		// 2, incoming 3 sets updateVersion to 3; an incoming 2 or 1 leaves updateVersion as it
		// was, including any value recorded earlier.
		if (mapBundle.getVersion() > getVersion())
			setUpdateVersion(mapBundle.getVersion());

		// Same rule for the format version, which feeds isUpdatedWithNewerFormatVersion.
		if (mapBundle.getFormatVersion() > getFormatVersion())
			setUpdateFormatVersion(mapBundle.getFormatVersion());
	}

	@Override
	public int hashCode() {
		// Hashes only id, matching equals: 31 * 1 + id.hashCode(), or 31 when id is null.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the ids match, both null included, and the runtime classes are identical, so
		// a subclass instance never equals a plain MapBundle.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapBundle other = (MapBundle) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public boolean hasAccessCode(String accessCode) {
		// Exact match through List.contains and String.equals, so case matters; false when no
		// codes were ever set.
		return accessCodes != null && accessCodes.contains(accessCode);
	}

	public boolean hasDownloadAccessCode(String accessCode) {
		return downloadAccessCodes != null && downloadAccessCodes.contains(accessCode);
	}

	public float getDistanceFromUser() {
		return distanceFromUser;
	}

	public void setDistanceFromUser(float distanceFromUser) {
		this.distanceFromUser = distanceFromUser;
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

	public boolean containsKeyword(String keyword, String language) {
		// A null keyword matches every bundle.
		if (keyword == null)
			return true;

		StringBuilder stringBuilder = new StringBuilder();
		// Fields that are null, or have no value for the language, are skipped instead of failing.
		if (name != null && name.get(language) != null)
			stringBuilder.append(name.get(language));

		if (textDescription != null && textDescription.get(language) != null)
			stringBuilder.append(textDescription.get(language));

		// remove html tag in the htmlDescription and add to the string to search
		if (htmlDescription != null && htmlDescription.get(language) != null)
			stringBuilder.append(htmlDescription.get(language).replaceAll("\\<[^>]*>", ""));

		// keywords is not localized and is appended for every language; the parts are joined with
		// no separator.
		if (keywords != null)
			stringBuilder.append(keywords);

		// How the keyword is matched against the joined text is decided by
		// StringUtils.containsKeyword.
		return StringUtils.containsKeyword(keyword, stringBuilder.toString());
	}
}
