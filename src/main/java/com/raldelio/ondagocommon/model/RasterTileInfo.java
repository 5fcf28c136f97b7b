package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.SimpleJSONMap;

/**
 * A tile layer of the map that can be downloaded for offline use: its urls, type and title,
 * and for Mapbox styles the style and glyph urls by name.
 */
public class RasterTileInfo {

	public enum TileType {
		RASTER, WMS, MAPBOX_STYLE
	}

	private String url;
	private String remoteUrl;
	private TileType tileType;
	private MultiValue<String> title;
	private SimpleJSONMap styleUrls;
	private SimpleJSONMap glyphs;

	public RasterTileInfo() {}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public TileType getTileType() {
		return tileType;
	}

	public void setTileType(TileType tileType) {
		this.tileType = tileType;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public SimpleJSONMap getStyleUrls() {
		return styleUrls;
	}

	public void setStyleUrls(SimpleJSONMap styleUrls) {
		this.styleUrls = styleUrls;
	}

	public SimpleJSONMap getGlyphs() {
		return glyphs;
	}

	public void setGlyphs(SimpleJSONMap glyphs) {
		this.glyphs = glyphs;
	}

}
