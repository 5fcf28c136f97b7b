/*
 * The main map element contract: identity, labels and access codes, visibility, selection and
 * status flags, location and bounds, child and linked elements, z-order and styling. Styles exist
 * for three states, normal, selected and status, each both as MultiValue<MapStyle> and as a
 * NewMapControlStyle returned from a call taking a predicate list and a style list.
 * toGeoJSONFeature takes the three state predicate lists plus label predicates, a style list and a
 * ProjectionProxy. Through its super-interfaces it is also zoom sensitive, selectable and usable
 * as a form model object.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.helper.ZoomSensitive;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.List;

public interface MapElement extends ZoomSensitive, ElementWithId, SelectableObject, FormModelObject {

    /**
     * Redeclares ElementWithId.getId; an implementation satisfies both with one method.
     */
    public String getId();

    public String getLabel();
    
    public List<String> getAccessCodes();

    public String getName();

    /**
     * Returns a plain String here, while SearchableObject implementations such as
     * GroupSearchableObject return MultiValue<String>, so no single class can implement both
     * interfaces.
     */
    public String getDescription();

    public String getType();

    public boolean isSearchable();

    public boolean isPremium();
    
    public MultiValue<MapStyle> getNormalMapStyle();

    public MultiValue<MapStyle> getSelectedMapStyle();

    public MultiValue<MapStyle> getStatusMapStyle();

    public List<MapElement> getLinkedMapElements();

    public void setVisible(boolean visible);

    public boolean isVisible();

    public boolean isSelectable();

    public List<MapObjectStatus> getStatus();

    public boolean isAlwaysVisible();

    public void setAlwaysVisible(boolean alwaysVisible);

    public void setStatusVisible(boolean statusVisible);

    public boolean isStatusVisible();

    public boolean isDraggable();
    
    public void setSelected(boolean selected);

    public boolean isSelected();

    public Info getInfoById(String id);

    public GenericBitmap getIconBitmap();

    public String getIconFilename();

    public String getSummary();

    public String getTokenStringValue(String key);

    public void setLocation(Location location);

    /**
     * Same signature as MapElementWithLocation.getLocation, though MapElement does not extend that
     * interface; Annotation adds it.
     */
    public Location getLocation();

    public Point getOrigin();

    public List<MapElement> getChildren();

    public void flushCache(boolean cascade);

    /**
     * This and getBottomRightBounds match MapElementWithBounds, which this interface does not
     * extend.
     */
    public Location getTopLeftBounds();

    public Location getBottomRightBounds();

    public int getZOrder();

    public boolean isOfMultiGeometry();

    public void markChanged();

    public void markDeleted();

    public NewMapControlStyle getStatusStyle(List<StylePredicate> statusPredicates, List<NewMapControlStyle> statusStyles);

    public NewMapControlStyle getSelectedStyle(List<StylePredicate> selectedPredicates, List<NewMapControlStyle> selectedStyles);

    public NewMapControlStyle getNormalStyle(List<StylePredicate> normalPredicates, List<NewMapControlStyle> normalStyles);

    public boolean hasObservers();

    public boolean isHideable();

    public void setZoomStopsToSupport(List<Float> zoomStops);

    public String getAssociatedTilesetId();

    public GeoJSONFeature toGeoJSONFeature(List<StylePredicate> normalPredicates, List<StylePredicate> selectedPredicates, List<StylePredicate> statusPredicates,
            List<StylePredicate> labelPredicates, List<NewMapControlStyle> styles, ProjectionProxy projectionProxy);

    /**
     * Get the default normal map style.
     * 
     * @return The element style.
     */
    public MapStyle getDefaultNormalMapStyle();

    public MapElement getMasterMapElement();

}
