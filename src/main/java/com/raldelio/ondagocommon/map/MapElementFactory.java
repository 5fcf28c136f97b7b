/*
 * Turns map objects into renderable map elements: points become annotations, paths become shapes,
 * and other objects produce no element of their own. Each object is walked depth-first with its
 * children, collecting elements into one flat list while also building a parent-child tree among
 * them. Every element from the same top-level object is then linked to every other. The style,
 * locale, zoom and projection settings held by the factory are shared by every element it creates.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectShape;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectSearchableObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.ArrayList;
import java.util.List;

public class MapElementFactory {

    private final ResourceManager resourceManager;
    private final NumberFactory numberFactory;
    private final GeoJSONFeatureFactory featureFactory;
    private final String locale;
    private final int baseOSMZoom;
    private final MapProjectionImpl projectionImpl;
    private final MapObjectService mapObjectService;

    public MapElementFactory(ResourceManager resourceManager, NumberFactory numberFactory, GeoJSONFeatureFactory featureFactory, String locale, int baseOSMZoom, MapProjectionImpl projectionImpl, MapObjectService mapObjectService) {
        this.resourceManager = resourceManager;
        this.numberFactory = numberFactory;
        this.featureFactory = featureFactory;
        this.locale = locale;
        this.baseOSMZoom = baseOSMZoom;
        this.projectionImpl = projectionImpl;
        this.mapObjectService = mapObjectService;
    }

    /**
     * Returns an empty list for a null input. Each object's elements are linked only among
     * themselves, never across objects in the list.
     */
    public List<MapElement> createFor(List<MapObject> mapObjects, boolean usesDefaultStyle, boolean interactive, boolean selectable,
                                      GenericBitmapRepository bitmapRepository, ProjectionProxy projectionProxy, boolean fill) {
        List<MapElement> mapElements = new ArrayList<>();
        if (mapObjects == null)
            return mapElements;
        for (MapObject mapObject : mapObjects) {
            mapElements.addAll(createFor(mapObject, usesDefaultStyle, interactive, selectable, bitmapRepository, projectionProxy, fill));
        }
        return mapElements;
    }

    public List<MapElement> createFor(MapObject mapObject, boolean usesDefaultStyle, boolean interactive, boolean selectable,
                                      GenericBitmapRepository bitmapRepository, ProjectionProxy projectionProxy, boolean fill) {

        List<MapElement> mapElements = new ArrayList<>();

        if (mapObject == null)
            return mapElements;

        List<MapObjectMapElement> mapObjectMapElements = new ArrayList<>();
        // With usesDefaultStyle, one style is built from the top-level object's POI type and
        // reused for every descendant; otherwise null is passed down and each element gets no
        // default style.
        createMapElementsForMapObject(mapObjectMapElements, mapObject, usesDefaultStyle ? defaultStyle(mapObject.getPOIType()) : null,
                interactive, selectable, null, bitmapRepository, projectionProxy, fill);

        // Every element created for the object is linked with all of its siblings
        for (MapObjectMapElement mapElement1 : mapObjectMapElements) {
            // The outer and inner loops both cover every pair, so links are made in both
            // directions. For example, 3 elements give 6 linkWith calls, and a single element
            // gives none.
            for (MapObjectMapElement mapElement2 : mapObjectMapElements) {
                if (mapElement1 != mapElement2)
                    mapElement1.linkWith(mapElement2);
            }
        }

        mapElements.addAll(mapObjectMapElements);

        return mapElements;
    }

    /**
     * Only searchable objects that wrap a map object produce elements. Any other kind, or null,
     * yields an empty list.
     */
    public List<MapElement> createFor(SearchableObject searchableObject, boolean usesDefaultStyle, boolean interactive, boolean selectable,
                                      GenericBitmapRepository bitmapRepository, ProjectionProxy projectionProxy, boolean fill) {
        List<MapElement> mapElements = new ArrayList<>();
        if (searchableObject instanceof MapObjectSearchableObject) {
            MapObject mapObject = ((MapObjectSearchableObject) searchableObject).getMapObject();
            if (mapObject != null)
                mapElements.addAll(createFor(mapObject, usesDefaultStyle, interactive, selectable, bitmapRepository, projectionProxy, fill));
        }
        return mapElements;
    }

    public MapStyle defaultStyle(MapObject.POIType poiType) {
        return mapObjectService.newDefaultPointMapObjectStyle(poiType);
    }

    /**
     * Adds the object's own element before recursing into children, so parents come before their
     * descendants in the flat list. It returns the object's own element, or null, so the caller
     * can attach it as a child.
     */
    private MapObjectMapElement createMapElementsForMapObject(List<MapObjectMapElement> mapElements, MapObject mapObject, MapStyle defaultMapObjectStyle,
                                                              boolean interactive, boolean selectable, MapElement rootElement,
                                                              GenericBitmapRepository bitmapRepository, ProjectionProxy projectionProxy, boolean fill) {

        MapObjectMapElement newMapElement = createMapElementForMapObject(mapObject, defaultMapObjectStyle, interactive, selectable, rootElement, bitmapRepository, projectionProxy, fill);
        if (newMapElement != null) {
            mapElements.add(newMapElement);
        }

        if (mapObject.hasChildren()) {
            for (MapObject child : mapObject.getChildren()) {
                // Mutates the child: it is visible in the selector only when its direct parent's
                // type is "layer".
                child.setVisibleInSelector("layer".equals(mapObject.getType()));
                // The top-level element becomes the root for every descendant. If the top-level
                // object produced no element, each child instead passes its own element down as
                // the root.
                MapObjectMapElement childMapElement = createMapElementsForMapObject(mapElements, child, defaultMapObjectStyle, interactive, selectable, rootElement != null ? rootElement : newMapElement, bitmapRepository, projectionProxy, fill);
                // A child element is still kept in the flat list when its parent produced none; it
                // is just not attached to a parent.
                if (childMapElement != null && newMapElement != null) {
                    newMapElement.addChild(childMapElement);
                }
            }
        }

        return newMapElement;
    }

    /**
     * An object that is both a point and a path becomes an annotation because the point check runs
     * first. The fill flag is used only for shapes.
     */
    private MapObjectMapElement createMapElementForMapObject(MapObject mapObject, MapStyle defaultMapObjectStyle, boolean interactive,
                                                             boolean selectable, MapElement rootElement, GenericBitmapRepository bitmapRepository, ProjectionProxy projectionProxy, boolean fill) {
        if (mapObject.isPoint()) {
            return new MapObjectAnnotation(mapObject, locale, baseOSMZoom, resourceManager, bitmapRepository, featureFactory, defaultMapObjectStyle, null, false, interactive, selectable, rootElement, projectionProxy);
        } else if (mapObject.isPath()) {
            return new MapObjectShape(mapObject, projectionImpl, numberFactory, locale, baseOSMZoom, resourceManager, featureFactory, bitmapRepository, defaultMapObjectStyle, null, true, interactive, selectable, rootElement, projectionProxy, fill);
        } else {
            return null;
        }
    }
}
