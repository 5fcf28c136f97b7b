package com.raldelio.ondagocommon.model;

/**
 * The ids of the map being shown, shared app-wide while that map is open: created by the map
 * screen with createInstance, cleared with clearInstance when it closes. sharedInstance returns
 * null when no map is open.
 */
public class MapContext {

	private static MapContext instance;

	private final String publisherId;
	private final String mapBundleId;
	private final String mapId;
	private final String evoualaApplicationId;
	private final String evoualaServerName;
	private Map map;

	private MapContext(Builder builder) {
		this.publisherId = builder.publisherId;
		this.mapBundleId = builder.mapBundleId;
		this.mapId = builder.mapId;
		this.evoualaApplicationId = builder.evoualaApplicationId;
		this.evoualaServerName = builder.evoualaServerName;
	}

	public static synchronized MapContext sharedInstance() {
		return instance;
	}

	/**
	 * Replaces the shared instance with one built from builder.
	 */
	public static synchronized MapContext createInstance(Builder builder) {
		instance = new MapContext(builder);
		return instance;
	}

	public static synchronized void clearInstance() {
		instance = null;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getPublisherId() {
		return publisherId;
	}

	public String getMapBundleId() {
		return mapBundleId;
	}

	public String getMapId() {
		return mapId;
	}

	public String getEvoualaApplicationId() {
		return evoualaApplicationId;
	}

	public String getEvoualaServerName() {
		return evoualaServerName;
	}

	/**
	 * The loaded map, null until its spec has been loaded.
	 */
	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public static class Builder {

		private String publisherId;
		private String mapBundleId;
		private String mapId;
		private String evoualaApplicationId;
		private String evoualaServerName;

		private Builder() {}

		public Builder setPublisherId(String publisherId) {
			this.publisherId = publisherId;
			return this;
		}

		public Builder setMapBundleId(String mapBundleId) {
			this.mapBundleId = mapBundleId;
			return this;
		}

		public Builder setMapId(String mapId) {
			this.mapId = mapId;
			return this;
		}

		/**
		 * The numeric application id is kept as text, the form its readers pass on.
		 */
		public Builder setEvoualaApplicationId(Integer evoualaApplicationId) {
			this.evoualaApplicationId = evoualaApplicationId != null ? String.valueOf(evoualaApplicationId) : null;
			return this;
		}

		public Builder setEvoualaServerName(String evoualaServerName) {
			this.evoualaServerName = evoualaServerName;
			return this;
		}
	}

}
