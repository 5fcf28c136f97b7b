/*
 * Adapts a MapElement into a FormModelObject so that form code can read and write fields through
 * one object. Field access by identifier combines two stores: a list of FormFieldValue objects,
 * and the MapObject held by the element when it is a MapObjectMapElement. On reads the list is
 * consulted before the MapObject, while set writes to the MapObject first whenever the MapObject
 * already has the field. The identifier "visibility" is special and maps to the MapObject's
 * per-map visibility level under this wrapper's mapId. Values that set has to create are appended
 * to the shared list and also tracked separately, and every other MapElement method forwards
 * straight to the wrapped element.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FromOMBFormHandlerMapElementWrapper implements FormModelObject, MapElement {
    /**
     * This is the wrapped element that every MapElement call below delegates to, and the only
     * place the MapObject is taken from.
     */
    private final MapElement mapElement;
    /**
     * Held by reference, not copied: set appends new values to this same list, so the caller's
     * list grows too.
     */
    private final List<FormFieldValue> formFieldValues;
    /**
     * Key used in the MapObject's visibility-by-map-id map when the identifier is "visibility".
     */
    private final String mapId;
    /**
     * Holds only the values that set created because no matching entry existed, and each of them
     * is also in formFieldValues.
     */
    private final List<FormFieldValue> createdFormFieldValues;

    public FromOMBFormHandlerMapElementWrapper(MapElement mapElement, List<FormFieldValue> formFieldValues, String mapId) {
        this.mapElement = mapElement;
        this.formFieldValues = formFieldValues;
        this.mapId = mapId;
        this.createdFormFieldValues = new ArrayList<>();
    }

    /**
     * Re-derived on each call and null for any element that is not a MapObjectMapElement. In that
     * case the field methods work from formFieldValues alone, and "visibility" has nothing to read
     * or write.
     */
    public MapObject getMapObject() {
        if (mapElement instanceof MapObjectMapElement) {
            return ((MapObjectMapElement) mapElement).getMapObject();
        }

        return null;
    }

    public List<FormFieldValue> getFormFieldValues() {
        return formFieldValues;
    }

    /**
     * Returns the live list, not a copy, so it keeps growing with later set calls.
     */
    public List<FormFieldValue> getCreatedFormFieldValues() {
        return createdFormFieldValues;
    }

    /**
     * Scans linearly and returns the first value whose form field id matches by
     * ObjectUtils.areValuesEqual, or null on a miss. With duplicate ids, the later entries are
     * never read or updated.
     */
    private FormFieldValue findFormFieldValue(String dataFieldId) {
        for (final FormFieldValue formFieldValue : formFieldValues) {
            if (ObjectUtils.areValuesEqual(formFieldValue.getFormFieldId(), dataFieldId)) {
                return formFieldValue;
            }
        }

        return null;
    }

    /**
     * Lookup order is visibility, then formFieldValues, then the MapObject. For example, with a
     * form value for "status" holding 2 and a MapObject whose status is 1, get returns 2. A
     * FormFieldValue that is found but holds null still wins, so get yields null.
     */
    @Override
    public <T> T get(String identifier) {
        final MapObject mapObject = getMapObject();

        // Yields the level stored under mapId, or null when there is no MapObject, no map or no
        // entry for mapId.
        if ("visibility".equals(identifier)) {
            if (mapObject != null) {
                final Map<String, Integer> visibilityLevelByMapIdMap = mapObject.getVisibilityLevelByMapIds();
                if (visibilityLevelByMapIdMap != null) {
                    return UnsafeCastUtils.cast(visibilityLevelByMapIdMap.get(mapId));
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        final FormFieldValue formFieldValue = findFormFieldValue(identifier);
        if (formFieldValue != null) {
            return UnsafeCastUtils.cast(formFieldValue.getValue());
        } else if (mapObject != null && mapObject.hasField(identifier)) {
            return mapObject.get(identifier);
        } else {
            return null;
        }
    }

    /**
     * Without a MapObject a fresh empty list is returned, so callers can iterate without checking
     * for null.
     */
    @Override
    public List<SimpleDateFormat> getDateFormats() {
        final MapObject mapObject = getMapObject();
        if (mapObject == null) {
            return new ArrayList<>();
        }
        return mapObject.getDateFormats();
    }

    /**
     * Where a value lands, and whether a new entry is made, depends on which store already knows
     * the identifier.
     */
    @Override
    public <T> void set(String identifier, T value) {
        final MapObject mapObject = getMapObject();

        // Visibility is written only to the MapObject: the map is created and attached on first
        // use, and without a MapObject the value is dropped. The value is cast to Integer, so a
        // non-Integer value throws ClassCastException.
        if ("visibility".equals(identifier)) {
            if (mapObject != null) {
                Map<String, Integer> visibilityLevelByMapIdMap = mapObject.getVisibilityLevelByMapIds();
                if (visibilityLevelByMapIdMap == null) {
                    visibilityLevelByMapIdMap = new HashMap<>();
                    mapObject.setVisibilityLevelByMapIds(visibilityLevelByMapIdMap);
                }

                visibilityLevelByMapIdMap.put(mapId, (Integer) value);
            }
        } else {
            // When the MapObject already has the field, it is written first and any matching form
            // value is kept in step with it, but no form value is created.
            if (mapObject != null && mapObject.hasField(identifier)) {
                mapObject.set(identifier, value);
                final FormFieldValue formFieldValue = findFormFieldValue(identifier);
                if (formFieldValue != null) {
                    formFieldValue.setValue(value);
                }
            } else {
                // Otherwise an existing form value is updated on its own and the MapObject is left
                // untouched.
                final FormFieldValue formFieldValue = findFormFieldValue(identifier);
                if (formFieldValue != null) {
                    formFieldValue.setValue(value);
                } else {
                    // A field missing from both stores becomes a new FormFieldValue with a random
                    // UUID id, added to both lists. For example, set("note", "x") leaves one new
                    // entry in formFieldValues and one in createdFormFieldValues, and also calls
                    // mapObject.set when a MapObject exists.
                    final FormFieldValue newFormFieldValue = new FormFieldValue();
                    newFormFieldValue.setId(UUID.randomUUID().toString());
                    newFormFieldValue.setFormFieldId(identifier);
                    newFormFieldValue.setValue(value);
                    formFieldValues.add(newFormFieldValue);
                    createdFormFieldValues.add(newFormFieldValue);
                    if (mapObject != null) {
                        mapObject.set(identifier, value);
                    }
                }
            }
        }
    }

    /**
     * Visibility always reports true, even without a MapObject, although get then returns null.
     * For other identifiers the MapObject is checked before the form values.
     */
    @Override
    public boolean hasField(String identifier) {
        if ("visibility".equals(identifier)) {
            return true;
        }

        final MapObject mapObject = getMapObject();

        final boolean mapObjectHasField = mapObject != null && mapObject.hasField(identifier);

        if (mapObjectHasField) {
            return true;
        } else {
            return findFormFieldValue(identifier) != null;
        }
    }

    /**
     * From here on, each MapElement method forwards unchanged to the wrapped element. Names,
     * styles, location and observers therefore come from that element and never from the form
     * values held here.
     */
    @Override
    public Observable<ObjectData<?, ?>> subscribe(Observer<ObjectData<?, ?>> observer) {
        return mapElement.subscribe(observer);
    }

    @Override
    public Observable<ObjectData<?, ?>> unsubscribe(Observer<ObjectData<?, ?>> observer) {
        return mapElement.unsubscribe(observer);
    }

    @Override
    public Observable<ObjectData<?, ?>> unsubscribeAll() {
        return mapElement.unsubscribeAll();
    }

    @Override
    public Observable<ObjectData<?, ?>> filter(Observable.FilterFunction<ObjectData<?, ?>> filterFunction) {
        return mapElement.filter(filterFunction);
    }

    @Override
    public float getMinZoom() {
        return mapElement.getMinZoom();
    }

    @Override
    public float getMaxZoom() {
        return mapElement.getMaxZoom();
    }

    @Override
    public String getId() {
        return mapElement.getId();
    }

    @Override
    public String getName() {
        return mapElement.getName();
    }

    @Override
    public String getSummary() {
        return mapElement.getSummary();
    }

    @Override
    public String getDescription() {
        return mapElement.getDescription();
    }

    @Override
    public Location getLocation() {
        return mapElement.getLocation();
    }

    @Override
    public Point getOrigin() {
        return mapElement.getOrigin();
    }

    /**
     * Setters like this one change the wrapped element itself, not any state kept by the wrapper.
     */
    @Override
    public void setLocation(Location location) {
        mapElement.setLocation(location);
    }

    @Override
    public String getType() {
        return mapElement.getType();
    }

    @Override
    public String getAssociatedTilesetId() {
        return mapElement.getAssociatedTilesetId();
    }

    @Override
    public List<String> getAccessCodes() {
        return mapElement.getAccessCodes();
    }

    @Override
    public int getZOrder() {
        return mapElement.getZOrder();
    }

    @Override
    public boolean isOfMultiGeometry() {
        return mapElement.isOfMultiGeometry();
    }

    @Override
    public List<MapElement> getLinkedMapElements() {
        return mapElement.getLinkedMapElements();
    }

    @Override
    public Location getTopLeftBounds() {
        return mapElement.getTopLeftBounds();
    }

    @Override
    public Location getBottomRightBounds() {
        return mapElement.getBottomRightBounds();
    }

    @Override
    public String getLabel() {
        return mapElement.getLabel();
    }

    @Override
    public boolean isSelectable() {
        return mapElement.isSelectable();
    }

    @Override
    public boolean isDraggable() {
        return mapElement.isDraggable();
    }

    @Override
    public boolean isSelected() {
        return mapElement.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        mapElement.setSelected(selected);
    }

    @Override
    public MapElement getMasterMapElement() {
        return mapElement.getMasterMapElement();
    }

    @Override
    public boolean isVisible() {
        return mapElement.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        mapElement.setVisible(visible);
    }

    @Override
    public boolean isHideable() {
        return mapElement.isHideable();
    }

    @Override
    public boolean isAlwaysVisible() {
        return mapElement.isAlwaysVisible();
    }

    @Override
    public void setAlwaysVisible(boolean alwaysVisible) {
        mapElement.setAlwaysVisible(alwaysVisible);
    }

    @Override
    public boolean isStatusVisible() {
        return mapElement.isStatusVisible();
    }

    @Override
    public void setStatusVisible(boolean statusVisible) {
        mapElement.setStatusVisible(statusVisible);
    }

    @Override
    public boolean isSearchable() {
        return mapElement.isSearchable();
    }

    @Override
    public boolean isPremium() {
        return mapElement.isPremium();
    }

    @Override
    public GenericBitmap getIconBitmap() {
        return mapElement.getIconBitmap();
    }

    @Override
    public String getIconFilename() {
        return mapElement.getIconFilename();
    }

    @Override
    public List<MapObjectStatus> getStatus() {
        return mapElement.getStatus();
    }

    @Override
    public List<MapElement> getChildren() {
        return mapElement.getChildren();
    }

    @Override
    public Info getInfoById(String identifier) {
        return mapElement.getInfoById(identifier);
    }

    @Override
    public String getTokenStringValue(String identifier) {
        return mapElement.getTokenStringValue(identifier);
    }

    @Override
    public void setZoomStopsToSupport(List<Float> zoomStops) {
        mapElement.setZoomStopsToSupport(zoomStops);
    }

    /**
     * The GeoJSON feature comes entirely from the wrapped element, and this wrapper adds nothing
     * of its own to it.
     */
    @Override
    public GeoJSONFeature toGeoJSONFeature(List<StylePredicate> normalStylePredicates, List<StylePredicate> statusStylePredicates,
                                           List<StylePredicate> selectedStylePredicates, List<StylePredicate> alwaysVisibleLabelStylePredicates,
                                           List<NewMapControlStyle> styles, ProjectionProxy projectionProxy) {
        return mapElement.toGeoJSONFeature(normalStylePredicates, statusStylePredicates, selectedStylePredicates, alwaysVisibleLabelStylePredicates, styles, projectionProxy);
    }

    @Override
    public boolean hasObservers() {
        return mapElement.hasObservers();
    }

    @Override
    public void flushCache(boolean includeSubObjects) {
        mapElement.flushCache(includeSubObjects);
    }

    /**
     * markChanged and markDeleted only flag the wrapped element, and none of the wrapper's own
     * lists is affected.
     */
    @Override
    public void markChanged() {
        mapElement.markChanged();
    }

    @Override
    public void markDeleted() {
        mapElement.markDeleted();
    }

    @Override
    public MapStyle getDefaultNormalMapStyle() {
        return mapElement.getDefaultNormalMapStyle();
    }

    @Override
    public MultiValue<MapStyle> getNormalMapStyle() {
        return mapElement.getNormalMapStyle();
    }

    @Override
    public MultiValue<MapStyle> getSelectedMapStyle() {
        return mapElement.getSelectedMapStyle();
    }

    @Override
    public MultiValue<MapStyle> getStatusMapStyle() {
        return mapElement.getStatusMapStyle();
    }

    @Override
    public NewMapControlStyle getNormalStyle(List<StylePredicate> normalStylePredicates, List<NewMapControlStyle> styles) {
        return mapElement.getNormalStyle(normalStylePredicates, styles);
    }

    @Override
    public NewMapControlStyle getSelectedStyle(List<StylePredicate> selectedStylePredicates, List<NewMapControlStyle> styles) {
        return mapElement.getSelectedStyle(selectedStylePredicates, styles);
    }

    /**
     * Like the other style lookups, this passes the predicates and the style list through
     * untouched.
     */
    @Override
    public NewMapControlStyle getStatusStyle(List<StylePredicate> statusStylePredicates, List<NewMapControlStyle> styles) {
        return mapElement.getStatusStyle(statusStylePredicates, styles);
    }
}
