/*
 * Describes a scope as a path of up to four ids (publisher, map bundle, map and map object), each
 * narrowing the one before. A context is built with create() and chained for* calls, or filled
 * through setters, and stays mutable afterwards. getPrecisionLevel counts how deep the path goes,
 * getCompareLevel counts how deep it matches another context, and isValidFor combines the two to
 * decide whether this scope covers another. equals, hashCode and toString give value comparison
 * and a readable path.
 */
package com.raldelio.ondagocommon.security;

import com.raldelio.tundra.utils.ObjectUtils;

@Deprecated
public class SecurityContext {

    /**
     * The level methods and toString use an id only when every id above it is set; equals and
     * hashCode use all four regardless.
     */
    private String publisherId;
    private String mapBundleId;
    private String mapId;
    private String mapObjectId;

    /**
     * Private, so instances come only from create().
     */
    private SecurityContext() {
    }

    public static SecurityContext create() {
        return new SecurityContext();
    }

    /**
     * Each for* method returns this so a scope can be chained, for example
     * create().forPublisher("p").forMapBundle("b").
     */
    public SecurityContext forPublisher(String publisherId) {
        this.publisherId = publisherId;

        return this;
    }

    public SecurityContext forMapBundle(String mapBundleId) {
        this.mapBundleId = mapBundleId;

        return this;
    }

    public SecurityContext forMap(String mapId) {
        this.mapId = mapId;

        return this;
    }

    public SecurityContext forMapObject(String mapObjectId) {
        this.mapObjectId = mapObjectId;

        return this;
    }

    public String getPublisherId() {
        return publisherId;
    }

    /**
     * The plain setters change the same fields as the for* methods but return nothing, so they
     * cannot be chained.
     */
    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getMapBundleId() {
        return mapBundleId;
    }

    public void setMapBundleId(String mapBundleId) {
        this.mapBundleId = mapBundleId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getMapObjectId() {
        return mapObjectId;
    }

    public void setMapObjectId(String mapObjectId) {
        this.mapObjectId = mapObjectId;
    }

    /**
     * Counts set ids from the publisher down and stops at the first null. A context with a
     * publisher and a map but no bundle has level 1; one with no publisher has level 0 whatever
     * else is set.
     */
    public int getPrecisionLevel() {
        return (publisherId != null ? (mapBundleId != null ? (mapId != null ? (mapObjectId != null ? 4 : 3) : 2) : 1) : 0);
    }

    /**
     * Returns how many leading levels match, from 0 to 4. The publisher is compared first, and
     * each level counts only if this side's id is non-null and equal to the other's. A null
     * other context gives 0.
     */
    public int getCompareLevel(SecurityContext otherContext) {
        int result = 0;

        if (otherContext == null) {
            return 0;
        }

        if (publisherId != null
                && ObjectUtils.areValuesEqual(publisherId, otherContext.getPublisherId())) {
            result = 1;

            if (mapBundleId != null
                    && ObjectUtils.areValuesEqual(mapBundleId, otherContext.getMapBundleId())) {
                result = 2;

                if (mapId != null
                        && ObjectUtils.areValuesEqual(mapId, otherContext.getMapId())) {
                    result = 3;

                    if (mapObjectId != null
                            && ObjectUtils.areValuesEqual(mapObjectId, otherContext.getMapObjectId())) {
                        result = 4;
                    }
                }
            }
        }

        return result;
    }

    /**
     * True when every level this context defines matches the other, so a broader scope is valid
     * for a narrower one under it. Example: /publishers/p (level 1) against
     * /publishers/p/bundles/b (level 2) gives 1 <= 2 and a compare level of 1, so true; swapped, 2
     * <= 1 fails. An empty context has level 0 and is valid for any non-null other.
     */
    public boolean isValidFor(SecurityContext otherContext) {
        return otherContext != null
                && getPrecisionLevel() <= otherContext.getPrecisionLevel()
                && getCompareLevel(otherContext) == getPrecisionLevel();
    }

    /**
     * Mixes in all four ids, even those below a null parent, so it agrees with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mapBundleId == null) ? 0 : mapBundleId.hashCode());
        result = prime * result + ((mapId == null) ? 0 : mapId.hashCode());
        result = prime * result
                + ((mapObjectId == null) ? 0 : mapObjectId.hashCode());
        result = prime * result
                + ((publisherId == null) ? 0 : publisherId.hashCode());
        return result;
    }

    /**
     * Compares all four ids. Two contexts with no publisher but different bundles are therefore
     * unequal, even though both have precision 0 and both print as an empty string.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SecurityContext other = (SecurityContext) obj;
        if (mapBundleId == null) {
            if (other.mapBundleId != null) {
                return false;
            }
        } else if (!mapBundleId.equals(other.mapBundleId)) {
            return false;
        }
        if (mapId == null) {
            if (other.mapId != null) {
                return false;
            }
        } else if (!mapId.equals(other.mapId)) {
            return false;
        }
        if (mapObjectId == null) {
            if (other.mapObjectId != null) {
                return false;
            }
        } else if (!mapObjectId.equals(other.mapObjectId)) {
            return false;
        }
        if (publisherId == null) {
            if (other.publisherId != null) {
                return false;
            }
        } else if (!publisherId.equals(other.publisherId)) {
            return false;
        }
        return true;
    }

    /**
     * Writes the path only down to the first null id. Publisher "p", bundle "b", no map and object
     * "o" gives "/publishers/p/bundles/b"; with no publisher the result is empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        if (publisherId != null) {
            sb.append("/publishers/");
            sb.append(publisherId);
            
            if (mapBundleId != null) {
                sb.append("/bundles/");
                sb.append(mapBundleId);
                
                if (mapId != null) {
                    sb.append("/maps/");
                    sb.append(mapId);
                    
                    if (mapObjectId != null) {
                        sb.append("/objects/");
                        sb.append(mapObjectId);
                    }
                }
            }
        }
        return sb.toString();
    }
}
