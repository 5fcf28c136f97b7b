/*
 * Converts a map datasource definition between JSON and Datasource, covering its kind, source
 * location, tile settings, display templates and interaction flags. Nested parts go to three
 * helper converters held as fields: one for the filter predicate, one for field mappings and one
 * for pictogram mappings. Reading fills defaults for most scalar fields. Writing omits nulls but
 * always emits the keep-local-copy and interactive flags. The class is marked deprecated.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.MapObject;

import java.util.UUID;

@Deprecated
public class V2DatasourceConverter extends BaseConverter<Datasource>{

	public static final String FIELD_KEEP_LOCAL_COPY = "keepLocalCopy";
	public static final String FIELD_URL = "url";
	public static final String FIELD_GEOMETRY_TYPE = "geometryType";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_ID = "id";
	public static final String FIELD_FIELDS_MAPPING = "fieldsMapping";
	public static final String FIELD_IMAGE_FORMAT = "imageFormat";
	public static final String FIELD_TILE_SIZE = "tileSize";
	public static final String FIELD_TILE_SERVER_PROTOCOL = "tileServerProtocol";
	public static final String FIELD_INTERACTIVE = "interactive";
	public static final String FIELD_FEATURE_DESCRIPTION_TEMPLACE = "featureDescriptionTemplate";
	public static final String FIELD_FEATURE_TITLE_TEMPLATE = "featureTitleTemplate";
	public static final String FIELD_MBTILES_FILE_NAME = "mbtilesFileName";
	public static final String FIELD_FILTER_PREDICATE = "filterPredicate";
	/**
	 * The value is pictogramsPredicate, and it serves as the key for the pictogram mapping list in
	 * both directions.
	 */
	public static final String PICTOGRAMS_MAPPING = "pictogramsPredicate";
    public static final String SHIELD_LABEL_ID = "shield_label";

    private final V2PredicateConverter predicateConverter = new V2PredicateConverter();
	private final V2DatasourceFieldMappingConverter datasourceFieldMappingConverter = new V2DatasourceFieldMappingConverter();
	private final V2PictogramsMappingConverter pictogramsMappingConverter  = new V2PictogramsMappingConverter();
	
	@Override
	public Datasource convert(JSONMap data) {
		Datasource datasource = new Datasource();
		
		// A missing id gets a fresh random UUID, so reading the same id-less JSON twice yields two
		// different ids. The UUID is created on every call, even when an id is present.
		datasource.setId(getString(data, FIELD_ID, UUID.randomUUID().toString()));
		// Type falls back to the EMPTY constant, and the tile protocol below falls back to XYZ;
		// both go through their own toString and fromString.
		datasource.setType(Datasource.Type.fromString(getString(data, FIELD_TYPE, Datasource.Type.EMPTY.toString())));
		String geometryTypeString = getString(data, FIELD_GEOMETRY_TYPE, null);
		// Geometry type is set only when present; unlike type, it has no default.
		if (geometryTypeString != null)
			datasource.setGeometryType(MapObject.GeometryType.fromString(geometryTypeString));
		datasource.setUrl(getString(data, FIELD_URL, null));
		datasource.setMbtilesFileName(getString(data, FIELD_MBTILES_FILE_NAME, null));
		datasource.setTileServerProtocol(Datasource.TileServerProtocol.fromString(getString(data, FIELD_TILE_SERVER_PROTOCOL, Datasource.TileServerProtocol.XYZ.toString())));
		
		// Tile size defaults to 256 and image format to png; keepLocalCopy and interactive default
		// to true.
		datasource.setTileSize(getInt(data, FIELD_TILE_SIZE, 256));
		datasource.setImageFormat(getString(data, FIELD_IMAGE_FORMAT, "png"));
		
		datasource.setKeepLocalCopy(getBoolean(data, FIELD_KEEP_LOCAL_COPY, true));
		
		datasource.setTitleTemplate(getStringMultiValue(data, FIELD_FEATURE_TITLE_TEMPLATE, null));
		datasource.setDescriptionTemplate(getStringMultiValue(data, FIELD_FEATURE_DESCRIPTION_TEMPLACE, null));
		
		datasource.setInteractive(getBoolean(data, FIELD_INTERACTIVE, true));

		// Read straight from the map rather than through a fallback helper; when it is absent, the
		// setter is skipped.
		String shieldLabel = data.getString(SHIELD_LABEL_ID);
        if(shieldLabel!=null) {
            datasource.setShieldLabelId(shieldLabel);
        }

		// Each nested list or map is converted only when present; otherwise the model keeps its
		// own value.
		JSONList fieldsMappingList = data.getList(FIELD_FIELDS_MAPPING);
		if(fieldsMappingList != null){
			datasource.setFieldsMapping(datasourceFieldMappingConverter.convert(fieldsMappingList));
		}

        JSONList pictogramsMappingList = data.getList(PICTOGRAMS_MAPPING);
        if(pictogramsMappingList != null){
            datasource.setPictogramsMappings(pictogramsMappingConverter.convert(pictogramsMappingList));
        }


		JSONMap filterMap = data.getMap(FIELD_FILTER_PREDICATE);
		if(filterMap != null){
			datasource.setFilterPredicate(predicateConverter.convert(filterMap));
		}
		
		return datasource;
	}

	@Override
	public JSONMap convert(Datasource datasource) {
		JSONMap data = new SimpleJSONMap();
		
		if(datasource.getId() != null) data.put(FIELD_ID, datasource.getId());
		if(datasource.getType() != null) data.put(FIELD_TYPE, datasource.getType().toString());
		// Geometry type is written in lower case.
		if(datasource.getGeometryType() != null) data.put(FIELD_GEOMETRY_TYPE, datasource.getGeometryType() != null ? datasource.getGeometryType().toString().toLowerCase() : null);
		if(datasource.getUrl() != null) data.put(FIELD_URL, datasource.getUrl());
		if(datasource.getMbtilesFileName() != null) data.put(FIELD_MBTILES_FILE_NAME, datasource.getMbtilesFileName());
		if(datasource.getTileServerProtocol() != null) data.put(FIELD_TILE_SERVER_PROTOCOL, datasource.getTileServerProtocol().toString());
		// Only a positive tile size is written, so a size of 0 or below is dropped and reads back
		// as 256.
		if(datasource.getTileSize() > 0) data.put(FIELD_TILE_SIZE, datasource.getTileSize());
		if(datasource.getImageFormat() != null) data.put(FIELD_IMAGE_FORMAT, datasource.getImageFormat());
		if(datasource.getShieldLabelId() != null) data.put(SHIELD_LABEL_ID, datasource.getShieldLabelId());
		if(datasource.getFilterPredicate() != null) data.put(FIELD_FILTER_PREDICATE, predicateConverter.convert(datasource.getFilterPredicate()));
		// These two flags are written even when they hold their defaults, unlike the other fields.
		data.put(FIELD_KEEP_LOCAL_COPY, datasource.isKeepLocalCopy());
		data.put(FIELD_INTERACTIVE, datasource.isInteractive());
		if(datasource.getTitleTemplate() != null) data.put(FIELD_FEATURE_TITLE_TEMPLATE, datasource.getTitleTemplate().toJSONMap());
		if(datasource.getDescriptionTemplate() != null) data.put(FIELD_FEATURE_DESCRIPTION_TEMPLACE, datasource.getDescriptionTemplate().toJSONMap());
		
		if(datasource.getFieldsMapping() != null) {
			
			data.put(FIELD_FIELDS_MAPPING, datasourceFieldMappingConverter.convert(datasource.getFieldsMapping()));
		}

		if(datasource.getPictogramsMapping() != null) {
			data.put(PICTOGRAMS_MAPPING, pictogramsMappingConverter.convert(datasource.getPictogramsMapping()));
		}

		
		return data;
	}

}
