package com.raldelio.ondagocommon.model.livedata;

import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.utils.EnumUtils;

/**
 * Data a user publishes live (e.g. a shared location), owned by one user and shared with another
 * user or on a map. The type tells which subclass an entry is.
 */
public abstract class LiveData {

	public static enum Type {
		SHARED_LOCATION;

		public static Type fromString(String s) {
			return EnumUtils.getEnumFromString(Type.class, s);
		}
	}

	private String id;
	private Type type;
	private String ownerId;
	private String sharedWithUserId;
	private String sharedOnMapId;
	private long lastUpdateTimestamp;
	private boolean visible = true;
	private MapStyle style;
	private MapStyle selectedStyle;
	private MultiValue<String> iconUrl;

	protected LiveData(Type type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getSharedWithUserId() {
		return sharedWithUserId;
	}

	public void setSharedWithUserId(String sharedWithUserId) {
		this.sharedWithUserId = sharedWithUserId;
	}

	public String getSharedOnMapId() {
		return sharedOnMapId;
	}

	public void setSharedOnMapId(String sharedOnMapId) {
		this.sharedOnMapId = sharedOnMapId;
	}

	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public MapStyle getStyle() {
		return style;
	}

	public void setStyle(MapStyle style) {
		this.style = style;
	}

	public MapStyle getSelectedStyle() {
		return selectedStyle;
	}

	public void setSelectedStyle(MapStyle selectedStyle) {
		this.selectedStyle = selectedStyle;
	}

	public MultiValue<String> getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(MultiValue<String> iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * Takes over the published content of another entry with the same id. This entry keeps its
	 * own id and audience (sharedWithUserId, sharedOnMapId), since one entry is stored per
	 * audience.
	 */
	public void updateFrom(LiveData other) {
		if (other != null) {
			this.type = other.type;
			this.ownerId = other.ownerId;
			this.lastUpdateTimestamp = other.lastUpdateTimestamp;
			this.visible = other.visible;
			this.style = other.style;
			this.selectedStyle = other.selectedStyle;
			this.iconUrl = other.iconUrl;
		}
	}

	protected void copyTo(LiveData copy) {
		copy.id = this.id;
		copy.type = this.type;
		copy.ownerId = this.ownerId;
		copy.sharedWithUserId = this.sharedWithUserId;
		copy.sharedOnMapId = this.sharedOnMapId;
		copy.lastUpdateTimestamp = this.lastUpdateTimestamp;
		copy.visible = this.visible;
		copy.style = this.style;
		copy.selectedStyle = this.selectedStyle;
		copy.iconUrl = this.iconUrl;
	}
}
