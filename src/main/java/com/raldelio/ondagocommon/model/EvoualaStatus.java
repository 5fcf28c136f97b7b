/*
 * Describes a status source: a title, a service URL, optional layer ids it is limited to, status
 * mappings, a refresh interval and custom field names. It is a mutable bean whose equals and
 * hashCode cover the same eight fields.
 */
package com.raldelio.ondagocommon.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EvoualaStatus {

    private MultiValue<String> title;
    private String serviceUrl                                 = null;
    /**
     * Starts as an empty list, so a fresh instance counts as not limited to any layers.
     */
    private List<String> layerIds                             = new ArrayList<String>();
    /**
     * Unlike layerIds, this starts as null; callers must handle a null list until it is set.
     */
    private List<EvoualaStatusMapping> evoualaStatusMappings  = null;
    /**
     * Defaults to 0 until set; nothing here checks its range.
     */
    private int refreshInterval;
    private String customMapObjectIdFieldName;
    private String customStatusIdFieldName;
    private boolean exclusive;

    public MultiValue<String> getTitle() {
        return title;
    }
    public void setTitle(final MultiValue<String> title) {
        this.title = title;
    }
    public String getServiceUrl() {
        return serviceUrl;
    }
    public void setServiceUrl(final String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
    public List<String> getLayerIds() {
        return layerIds;
    }
    /**
     * isDedicatedToCertainLayers calls size on this list, so it must not be set to null.
     */
    public void setLayerIds(final List<String> layerIds) {
        this.layerIds = layerIds;
    }
    public List<EvoualaStatusMapping> getEvoualaStatusMappings() {
        return evoualaStatusMappings;
    }
    public void setEvoualaStatusMappings(final List<EvoualaStatusMapping> evoualaStatusMappings) {
        this.evoualaStatusMappings = evoualaStatusMappings;
    }
    public int getRefreshInterval() {
        return refreshInterval;
    }
    public void setRefreshInterval(final int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
    /**
     * True as soon as one layer id is present; an empty list means the status is not tied to
     * specific layers.
     */
    public boolean isDedicatedToCertainLayers() {
        return layerIds.size() > 0;
    }
    public String getCustomMapObjectIdFieldName() {
        return customMapObjectIdFieldName;
    }
    public void setCustomMapObjectIdFieldName(final String customMapObjectIdFieldName) {
        this.customMapObjectIdFieldName = customMapObjectIdFieldName;
    }
    public boolean isExclusive() {
        return exclusive;
    }
    public void setExclusive(final boolean exclusive) {
        this.exclusive = exclusive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final EvoualaStatus that = (EvoualaStatus) o;
        // Compares the primitive fields first, then each object field through Objects.equals,
        // which treats two nulls as equal.
        return refreshInterval == that.refreshInterval &&
                exclusive == that.exclusive &&
                Objects.equals(title, that.title) &&
                Objects.equals(serviceUrl, that.serviceUrl) &&
                Objects.equals(layerIds, that.layerIds) &&
                Objects.equals(evoualaStatusMappings, that.evoualaStatusMappings) &&
                Objects.equals(customMapObjectIdFieldName, that.customMapObjectIdFieldName) &&
                Objects.equals(customStatusIdFieldName, that.customStatusIdFieldName);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes refreshInterval and exclusive and uses the same fields as equals, so
        // equal instances get equal hashes.
        return Objects.hash(title, serviceUrl, layerIds, evoualaStatusMappings, refreshInterval, customMapObjectIdFieldName, customStatusIdFieldName, exclusive);
    }
}
