/*
 * Holds the settings of one map layer source as a plain bean: which kind of service feeds it and
 * where (a url or a local tile file name), how tiles are fetched, and how each feature is titled,
 * described, mapped to fields and pictograms and filtered. An instance starts empty from the
 * no-argument constructor and is filled through setters. Nothing is checked or derived here, so
 * each getter returns what was last set, or null, false or 0.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Where the features or tiles of a map layer come from: a service url and its type, plus how the
 * features are mapped to fields, titles, pictograms and filtered.
 */
public class Datasource implements Serializable {

	/**
	 * Fixed version for Java serialization; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kind of source. fromString passes the raw text to EnumUtils.getEnumFromString, so how
	 * unknown or differently cased text is handled is decided there.
	 */
	public enum Type {
		EMPTY, EVOUALAJSON, EVOUALA_DATASOURCE, GEOJSON, WMS_SERVICE, RASTER_TILE_SERVICE, VECTOR_TILES, MAPBOX_STYLE;

		public static Type fromString(String rawType) {
			return EnumUtils.getEnumFromString(Type.class, rawType);
		}
	}

	public enum TileServerProtocol {
		XYZ, TMS, WMS;

		/**
		 * Parses the protocol the same way Type.fromString parses the kind.
		 */
		public static TileServerProtocol fromString(String rawProtocol) {
			return EnumUtils.getEnumFromString(TileServerProtocol.class, rawProtocol);
		}
	}

	private String id;
	private Type type;
	private MapObject.GeometryType geometryType;
	private String url;
	private String mbtilesFileName;
	private TileServerProtocol tileServerProtocol;
	/**
	 * Stays 0 until set; as an int it can't tell an unset size from a set 0.
	 */
	private int tileSize;
	private String imageFormat;
	private boolean keepLocalCopy;
	/**
	 * Both templates are kept as given; this class fills in no tokens.
	 */
	private MultiValue<String> titleTemplate;
	private MultiValue<String> descriptionTemplate;
	private boolean interactive;
	private String shieldLabelId;
	/**
	 * Both lists are stored by reference, not copied, so changes made through the caller's list
	 * show through the getters.
	 */
	private List<DatasourceFieldMapping> fieldsMapping;
	private List<PictogramsMapping> pictogramsMappings;
	/**
	 * Stays null until setFilterPredicate is called.
	 */
	private Predicate filterPredicate;

	public Datasource() {}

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

	public MapObject.GeometryType getGeometryType() {
		return geometryType;
	}

	public void setGeometryType(MapObject.GeometryType geometryType) {
		this.geometryType = geometryType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMbtilesFileName() {
		return mbtilesFileName;
	}

	public void setMbtilesFileName(String mbtilesFileName) {
		this.mbtilesFileName = mbtilesFileName;
	}

	public TileServerProtocol getTileServerProtocol() {
		return tileServerProtocol;
	}

	public void setTileServerProtocol(TileServerProtocol tileServerProtocol) {
		this.tileServerProtocol = tileServerProtocol;
	}

	public int getTileSize() {
		return tileSize;
	}

	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	public String getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}

	public boolean isKeepLocalCopy() {
		return keepLocalCopy;
	}

	public void setKeepLocalCopy(boolean keepLocalCopy) {
		this.keepLocalCopy = keepLocalCopy;
	}

	public MultiValue<String> getTitleTemplate() {
		return titleTemplate;
	}

	public void setTitleTemplate(MultiValue<String> titleTemplate) {
		this.titleTemplate = titleTemplate;
	}

	public MultiValue<String> getDescriptionTemplate() {
		return descriptionTemplate;
	}

	public void setDescriptionTemplate(MultiValue<String> descriptionTemplate) {
		this.descriptionTemplate = descriptionTemplate;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public String getShieldLabelId() {
		return shieldLabelId;
	}

	public void setShieldLabelId(String shieldLabelId) {
		this.shieldLabelId = shieldLabelId;
	}

	public List<DatasourceFieldMapping> getFieldsMapping() {
		return fieldsMapping;
	}

	public void setFieldsMapping(List<DatasourceFieldMapping> fieldsMapping) {
		this.fieldsMapping = fieldsMapping;
	}

	public List<PictogramsMapping> getPictogramsMapping() {
		return pictogramsMappings;
	}

	public void setPictogramsMappings(List<PictogramsMapping> pictogramsMappings) {
		this.pictogramsMappings = pictogramsMappings;
	}

	public Predicate getFilterPredicate() {
		return filterPredicate;
	}

	public void setFilterPredicate(Predicate filterPredicate) {
		this.filterPredicate = filterPredicate;
	}

}
