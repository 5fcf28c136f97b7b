/*
 * Describes one downloadable map tileset as a mutable bean: where to fetch it, the OSM zoom range
 * and corner locations it covers, its size, version and a generic flag, plus a localized name held
 * in a MultiValue. Value equality spans all ten fields, and forgeFilenameFromUrl turns the URL
 * into a string usable as a local file name.
 */
package com.raldelio.ondagocommon.model;

public class MapTileset {

    private String id;
    /**
     * Localized name keyed by language code; it is compared through MultiValue.equals, which also
     * requires the same concrete class on both sides.
     */
    private MultiValue<String> name;
    private String tilesetUrl;
    private int minOSMZoom;
    private int maxOSMZoom;
    /**
     * Both corners take part in equals and hashCode, so a tileset with a null corner only equals
     * another whose same corner is null.
     */
    private Location topLeftLocation;
    private Location bottomRightLocation;
    private double sizeInMB;
    private int version;
    private boolean generic;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public MultiValue<String> getName() {
        return name;
    }
    public void setName(MultiValue<String> name) {
        this.name = name;
    }

    public String getTilesetUrl() {
        return tilesetUrl;
    }
    public void setTilesetUrl(String tilesetUrl) {
        this.tilesetUrl = tilesetUrl;
    }
    public int getMinOSMZoom() {
        return minOSMZoom;
    }
    public void setMinOSMZoom(int minOSMZoom) {
        this.minOSMZoom = minOSMZoom;
    }
    public int getMaxOSMZoom() {
        return maxOSMZoom;
    }
    public void setMaxOSMZoom(int maxOSMZoom) {
        this.maxOSMZoom = maxOSMZoom;
    }
    public Location getTopLeftLocation() {
        return topLeftLocation;
    }
    public void setTopLeftLocation(Location topLeftLocation) {
        this.topLeftLocation = topLeftLocation;
    }
    public Location getBottomRightLocation() {
        return bottomRightLocation;
    }
    public void setBottomRightLocation(Location bottomRightLocation) {
        this.bottomRightLocation = bottomRightLocation;
    }
    public double getSizeInMB() {
        return sizeInMB;
    }
    public void setSizeInMB(double sizeInMB) {
        this.sizeInMB = sizeInMB;
    }
    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public boolean isGeneric() {
        return generic;
    }
    public void setGeneric(boolean generic) {
        this.generic = generic;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bottomRightLocation == null) ? 0 : bottomRightLocation.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (generic ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + maxOSMZoom;
        result = prime * result + minOSMZoom;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        long temp;
        // The double is hashed through its raw bits, upper and lower halves XORed, which are the
        // same bits equals compares.
        temp = Double.doubleToLongBits(sizeInMB);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((tilesetUrl == null) ? 0 : tilesetUrl.hashCode());
        result = prime * result + ((topLeftLocation == null) ? 0 : topLeftLocation.hashCode());
        result = prime * result + version;
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MapTileset other = (MapTileset) obj;
        if (bottomRightLocation == null) {
            if (other.bottomRightLocation != null)
                return false;
        } else if (!bottomRightLocation.equals(other.bottomRightLocation))
            return false;
        if (generic != other.generic)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (maxOSMZoom != other.maxOSMZoom)
            return false;
        if (minOSMZoom != other.minOSMZoom)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        // Comparing bit patterns instead of using == makes NaN equal to NaN and keeps 0.0 distinct
        // from -0.0, matching hashCode.
        if (Double.doubleToLongBits(sizeInMB) != Double.doubleToLongBits(other.sizeInMB))
            return false;
        if (tilesetUrl == null) {
            if (other.tilesetUrl != null)
                return false;
        } else if (!tilesetUrl.equals(other.tilesetUrl))
            return false;
        if (topLeftLocation == null) {
            if (other.topLeftLocation != null)
                return false;
        } else if (!topLeftLocation.equals(other.topLeftLocation))
            return false;
        if (version != other.version)
            return false;
        return true;
    }
    
    public String forgeFilenameFromUrl() {
        // A null URL yields a null name rather than an exception.
        if (tilesetUrl == null) return null;
        return tilesetUrl.replaceAll(":", "_").replace("/", "_").replace('\\', '_').replace("|", "_").replace("#", "_").replace(" ", "_");
    }
}
