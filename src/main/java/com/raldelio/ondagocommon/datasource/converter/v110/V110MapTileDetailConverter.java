/*
 * Builds a MapTileDetail from v1.1.0 tile configuration JSON. Only reading is supported: the
 * reverse conversion throws UnsupportedOperationException. Absent keys get defaults. The
 * "availableTilesets" list is handed to a V2MapTilesetConverter kept in a field.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapTilesetConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MapTileDetail;

public class V110MapTileDetailConverter extends BaseConverter<MapTileDetail> {

    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_MAX_ZOOM = "maxZoom";
    public static final String FIELD_IMAGE_FORMAT = "imageFormat";
    public static final String FIELD_FOLDER = "folder";
    public static final String FIELD_BASE_ZOOM = "baseZoom";
    public static final String FIELD_TILE_SIZE = "tileSize";
    public static final String FIELD_MAP_DEVICE_SCALE = "mapDeviceScale";
    // 실제로는 MultiString 값
    public static final String FIELD_TILE_DATABASE_FILE_PATH = "database";
    public static final String FIELD_TILE_SERVER_URL = "tileServerUrl";
    public static final String FIELD_TILE_TYPE = "tileType";
    public static final String FIELD_TILE_SERVER_PROTOCOL = "tileServerProtocol";
    public static final String FIELD_AVAILABLE_TILESETS = "availableTilesets";

    /**
     * Created once per converter and reused for every tileset list this converter reads.
     */
    private final V2MapTilesetConverter tilesetConverter = new V2MapTilesetConverter();

    @Override
    public MapTileDetail convert(JSONMap json) {
        MapTileDetail mapTileDetail = new MapTileDetail();
        mapTileDetail.setMinZoom(getInt(json,FIELD_MIN_ZOOM,0));
        mapTileDetail.setMaxZoom(getInt(json,FIELD_MAX_ZOOM,0));
        // Read defaults: image format "png", tile type ONDAGO, map device scale 2.0, and server
        // protocol parsed from "XYZ". Zooms and tile size default to 0.
        mapTileDetail.setImageFormat(getString(json,FIELD_IMAGE_FORMAT,"png"));
        mapTileDetail.setTileType(getTileType(json,FIELD_TILE_TYPE));
        mapTileDetail.setTileSize(getInt(json,FIELD_TILE_SIZE,0));
        mapTileDetail.setBaseZoom(getInt(json,FIELD_BASE_ZOOM,0));
        mapTileDetail.setFolder(getString(json,FIELD_FOLDER,null));
        mapTileDetail.setMapDeviceScale(getFloat(json,FIELD_MAP_DEVICE_SCALE,2.0f));
        mapTileDetail.setTilesDatabaseFilePath(getStringMultiValue(json,FIELD_TILE_DATABASE_FILE_PATH,null));
        mapTileDetail.setTileServerUrl(getStringMultiValue(json, FIELD_TILE_SERVER_URL,null));
        mapTileDetail.setTileServerProtocol(MapTileDetail.TileServerProtocol.fromString(getString(json,FIELD_TILE_SERVER_PROTOCOL,"XYZ")));
        JSONList tilesetListJSON = getList(json,FIELD_AVAILABLE_TILESETS,null);
        // Tilesets are set only when the list is present; otherwise the new MapTileDetail keeps
        // whatever it starts with.
        if(tilesetListJSON!=null) {
            mapTileDetail.setAvailableTilesets(tilesetConverter.convert(tilesetListJSON));

        }


        return mapTileDetail;
    }

    /**
     * Tile details cannot be turned back into JSON, so callers must not use this direction.
     */
    @Override
    public JSONMap convert(MapTileDetail obj) {
        throw new UnsupportedOperationException();
    }
    /**
     * An absent "tileType" gives ONDAGO without calling fromString. A present string is passed to
     * MapTileDetail.MapTileType.fromString as is.
     */
    private MapTileDetail.MapTileType getTileType(JSONMap json, String field) {
        String tileTypeStr = getString(json,field,null);
        if(tileTypeStr==null) {
            return MapTileDetail.MapTileType.ONDAGO;
        }
        return MapTileDetail.MapTileType.fromString(tileTypeStr);
    }
}
