/*
 * Holds one row of the map object list in final fields. A row is either a titled entry with no
 * object, or a SearchableObject with its distance, whether that distance is shown, and a list
 * mode. Each row also carries the map bundle, map and application ids that the cell controllers
 * use when persisting visibility. Three public constructors cover the title form and the object
 * form with or without a mode, and all of them delegate to one private constructor. Equality and
 * hashing cover the row content but leave the three ids out.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.SearchableObject;

public class SearchableObjectListItem {

    private final String mapBundleId;
    private final String mapId;
    private final int applicationId;
    private final MultiValue<String> title;
    private final SearchableObject searchableObject;
    /**
     * Cells read this only when distanceVisible is true; the title form sets it to 0.
     */
    private final float distance;
    private final boolean distanceVisible;
    private final MapObjectListController.Mode mode;

    public SearchableObjectListItem(final String mapBundleId, final String mapId, final int applicationId, final MultiValue<String> title) {
        // Title form: no object, distance 0, distance hidden, DEFAULT mode.
        this(mapBundleId, mapId, applicationId, title, null, 0f, false, MapObjectListController.Mode.DEFAULT);
    }

    public SearchableObjectListItem(final String mapBundleId, final String mapId, final int applicationId, final SearchableObject searchableObject, final float distance, final boolean distanceVisible) {
        // The object form without a mode falls back to DEFAULT.
        this(mapBundleId, mapId, applicationId, (MultiValue<String>)null, searchableObject, distance, distanceVisible, MapObjectListController.Mode.DEFAULT);
    }

    public SearchableObjectListItem(final String mapBundleId, final String mapId, final int applicationId, final SearchableObject searchableObject, final float distance, final boolean distanceVisible, final MapObjectListController.Mode mode) {
        this(mapBundleId, mapId, applicationId, (MultiValue<String>)null, searchableObject, distance, distanceVisible, mode);
    }

    private SearchableObjectListItem(final String mapBundleId, final String mapId, final int applicationId, final MultiValue<String> title, final SearchableObject searchableObject, final float distance, final boolean distanceVisible, final MapObjectListController.Mode mode) {
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.applicationId = applicationId;
        this.title = title;
        this.searchableObject = searchableObject;
        this.distance = distance;
        this.distanceVisible = distanceVisible;
        this.mode = mode;
    }

    public String getMapBundleId() {
        return mapBundleId;
    }

    public String getMapId() {
        return mapId;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public MultiValue<String> getTitle() {
        return title;
    }

    public SearchableObject getSearchableObject() {
        return searchableObject;
    }

    public float getDistance() {
        return distance;
    }

    public boolean isDistanceVisible() {
        return distanceVisible;
    }

    public MapObjectListController.Mode getMode() {
        return mode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(distance);
        result = prime * result + (distanceVisible ? 1231 : 1237);
        result = prime * result + ((searchableObject == null) ? 0 : searchableObject.hashCode());
        result = prime * result + ((mode == null) ? 0 : mode.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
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
        SearchableObjectListItem other = (SearchableObjectListItem) obj;
        // Bit comparison makes NaN equal to NaN and 0.0f differ from -0.0f, unlike ==.
        if (Float.floatToIntBits(distance) != Float.floatToIntBits(other.distance))
            return false;
        if (distanceVisible != other.distanceVisible)
            return false;
        if (searchableObject == null) {
            if (other.searchableObject != null)
                return false;
        } else if (!searchableObject.equals(other.searchableObject))
            return false;
        // Mode is compared by reference.
        if (mode != other.mode)
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        return true;
    }

}
