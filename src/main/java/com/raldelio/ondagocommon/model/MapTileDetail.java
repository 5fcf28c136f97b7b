/*
 * Describes one map tile source as a mutable bean: zoom range and base zoom, tile image format,
 * size and type, a folder, a device scale, where tiles come from as a database file path or a
 * server URL with its protocol, and the tilesets on offer. Two nested enums turn strings into the
 * type and protocol through EnumUtils. equals and hashCode compare every field except
 * availableTilesets, so two details that differ only in their tileset list are equal and hash
 * alike.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.utils.EnumUtils;

import java.util.List;

public class MapTileDetail {

    /**
     * WMS appears in this enum and in TileServerProtocol; the two constants belong to different
     * types and are never equal to each other.
     */
    public enum MapTileType {
        OSM, ONDAGO, WMS;

        /**
         * Delegates the string-to-constant lookup to EnumUtils; how unknown or null input is
         * handled is decided there.
         */
        public static MapTileType fromString(String rawType) {
            return EnumUtils.getEnumFromString(MapTileType.class, rawType);
        }
    }

    public enum TileServerProtocol {
        XYZ, TMS, WMS;

        public static TileServerProtocol fromString(String rawType) {
            return EnumUtils.getEnumFromString(TileServerProtocol.class, rawType);
        }
    }

    private int minZoom;
    private int maxZoom;
    private String imageFormat;
    private MapTileType tileType;
    private int tileSize;
    private int baseZoom;
    private String folder;
    /**
     * The only float field; equals and hashCode both use its raw bit pattern.
     */
    private float mapDeviceScale;

    private MultiValue<String> tilesDatabaseFilePath;

    private MultiValue<String> tileServerUrl;
    private TileServerProtocol tileServerProtocol;

    /**
     * Stored as the caller's list and left out of equals and hashCode, so changing it never
     * changes how this detail compares or hashes.
     */
    private List<MapTileset> availableTilesets;

    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public String getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    public MapTileType getTileType() {
        return tileType;
    }

    public void setTileType(MapTileType tileType) {
        this.tileType = tileType;
    }

    public int getTileSize() {
        return tileSize;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    public int getBaseZoom() {
        return baseZoom;
    }

    public void setBaseZoom(int baseZoom) {
        this.baseZoom = baseZoom;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public float getMapDeviceScale() {
        return mapDeviceScale;
    }

    public void setMapDeviceScale(float mapDeviceScale) {
        this.mapDeviceScale = mapDeviceScale;
    }

    public MultiValue<String> getTilesDatabaseFilePath() {
        return tilesDatabaseFilePath;
    }

    public void setTilesDatabaseFilePath(MultiValue<String> tilesDatabaseFilePath) {
        this.tilesDatabaseFilePath = tilesDatabaseFilePath;
    }

    public MultiValue<String> getTileServerUrl() {
        return tileServerUrl;
    }

    public void setTileServerUrl(MultiValue<String> tileServerUrl) {
        this.tileServerUrl = tileServerUrl;
    }

    public TileServerProtocol getTileServerProtocol() {
        return tileServerProtocol;
    }

    public void setTileServerProtocol(TileServerProtocol tileServerProtocol) {
        this.tileServerProtocol = tileServerProtocol;
    }

    public List<MapTileset> getAvailableTilesets() {
        return availableTilesets;
    }

    public void setAvailableTilesets(List<MapTileset> availableTilesets) {
        this.availableTilesets = availableTilesets;
    }

    /**
     * Starts at 1 and folds each compared field with prime 31, in the same field order as equals;
     * nulls contribute 0 and int overflow wraps.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + baseZoom;
        result = prime * result + ((folder == null) ? 0 : folder.hashCode());
        result = prime * result + ((imageFormat == null) ? 0 : imageFormat.hashCode());
        // Hashes the raw bits, matching the bit comparison in equals: 0.0f and -0.0f differ in
        // hash and in equality, while NaN equals NaN. MapStyle instead hashes -0.0f like 0.0f.
        result = prime * result + Float.floatToIntBits(mapDeviceScale);
        result = prime * result + maxZoom;
        result = prime * result + minZoom;
        result = prime * result + ((tileServerProtocol == null) ? 0 : tileServerProtocol.hashCode());
        result = prime * result + ((tileServerUrl == null) ? 0 : tileServerUrl.hashCode());
        result = prime * result + tileSize;
        result = prime * result + ((tileType == null) ? 0 : tileType.hashCode());
        result = prime * result + ((tilesDatabaseFilePath == null) ? 0 : tilesDatabaseFilePath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so subclass instances are never equal to a MapTileDetail.
        if (getClass() != obj.getClass()) {
            return false;
        }

        MapTileDetail other = (MapTileDetail) obj;
        if (baseZoom != other.baseZoom) {
            return false;
        }

        if (folder == null) {
            if (other.folder != null) {
                return false;
            }
        } else if (!folder.equals(other.folder)) {
            return false;
        }

        if (imageFormat == null) {
            if (other.imageFormat != null) {
                return false;
            }
        } else if (!imageFormat.equals(other.imageFormat)) {
            return false;
        }

        if (Float.floatToIntBits(mapDeviceScale) != Float.floatToIntBits(other.mapDeviceScale)) {
            return false;
        }

        if (maxZoom != other.maxZoom) {
            return false;
        }

        if (minZoom != other.minZoom) {
            return false;
        }

        // Enum constants are single instances, so != compares them by identity and also handles
        // null on either side.
        if (tileServerProtocol != other.tileServerProtocol) {
            return false;
        }

        // Two nulls match; otherwise MultiValue's own equals decides.
        if (tileServerUrl == null) {
            if (other.tileServerUrl != null) {
                return false;
            }
        } else if (!tileServerUrl.equals(other.tileServerUrl)) {
            return false;
        }

        if (tileSize != other.tileSize) {
            return false;
        }

        if (tileType != other.tileType) {
            return false;
        }

        if (tilesDatabaseFilePath == null) {
            if (other.tilesDatabaseFilePath != null) {
                return false;
            }
        } else if (!tilesDatabaseFilePath.equals(other.tilesDatabaseFilePath)) {
            return false;
        }

        // Reached only when all eleven compared fields match.
        return true;
    }


}
