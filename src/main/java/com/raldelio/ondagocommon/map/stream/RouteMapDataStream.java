/*
 * Publishes one route to a map as a list of map elements. setRoute converts the route into map
 * objects, builds elements from them, collects annotation styles, and update pushes that list
 * through changeObservable. Each element gets its own observer, kept in observersByElement, that
 * re-emits the whole list when the element's "location" field changes, so moving a point
 * republishes the route. Tile, bounds, search and zoom queries return null or empty results, and
 * several lifecycle hooks do nothing.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.RouteToMapObjectConverter;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteMapDataStream extends MapDataStream<MapElement> implements MapDataStreamWithActiveStyle {

    private Route currentRoute;
    /**
     * Null until a route is prepared, and null again after the route is cleared or unloaded; every
     * reader checks for null first.
     */
    private List<MapElement> currentRouteFeatures;
    private boolean routeEditable;
    /**
     * Rebuilt on each route preparation and returned as is by getActiveStyles, so it is null
     * before the first route is set.
     */
    private List<NewMapControlStyle> styles;
    private MapProjectionImpl projectionImpl;
    private final GenericBitmapRepository bitmapRepository;
    private final ProjectionProxy projectionProxy;
    private final Observable<List<MapElement>> changeObservable;
    private final Observable<List<MapElement>> selectionChangeObservable;
    private final MapElementFactory mapElementFactory;
    private final RouteToMapObjectConverter converter;
    /**
     * Holds the observer attached to each element so it can be detached later. Without it, old
     * elements would keep calling update after the route is replaced.
     */
    private Map<MapElement, Observer<ObjectData<?,?>>> observersByElement;

    public RouteMapDataStream(String name,
                              ResourceManager resourceManager,
                              NumberFactory numberFactory,
                              GenericBitmapFactory bitmapFactory,
                              GenericBitmapRepository bitmapRepository,
                              MapProjectionImpl projectionImpl,
                              GeoJSONFeatureFactory geoJSONFeatureFactory,
                              String idPrefix,
                              int index,
                              ProjectionProxy projectionProxy,
                              MapObjectService mapObjectService,
                              Integer sortOrder,
                              AsyncManager asyncManager) {

        super(name, sortOrder, asyncManager);
        this.projectionImpl = projectionImpl;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;
        changeObservable = Observable.defaultObservable(true);
        selectionChangeObservable = Observable.defaultObservable(false);
        mapElementFactory = new MapElementFactory(resourceManager, numberFactory, geoJSONFeatureFactory, idPrefix, index, projectionImpl, mapObjectService);
        converter = new RouteToMapObjectConverter(bitmapFactory);
        observersByElement = new HashMap<>();
    }

    /**
     * Acts only when the flag actually changes. It updates draggability on elements that already
     * exist, and prepareMapElementsForRoute applies the flag to elements built later.
     */
    public void setRouteEditable(boolean routeEditable) {
        if (this.routeEditable != routeEditable) {
            this.routeEditable = routeEditable;
            if (this.currentRouteFeatures != null) {
                for (MapElement element : this.currentRouteFeatures) {
                    if (element instanceof MapObjectMapElement) {
                        ((MapObjectMapElement) element).setDraggable(routeEditable);
                    }
                }
            }
            // Re-emits the same list so subscribers redraw with the new draggable state.
            this.update();
        }
    }

    @Override
    protected void internalUnload() {

        // Does nothing if no route was prepared, so the observables keep their subscribers in that
        // case.
        if (this.currentRouteFeatures != null) {
            Observer<ObjectData<?,?>> observer;
            for (MapElement element : this.currentRouteFeatures) {
                observer = this.observersByElement.remove(element);
                if (observer != null) {
                    element.unsubscribe(observer);
                }
            }
            this.changeObservable.unsubscribeAll();
            this.selectionChangeObservable.unsubscribeAll();
            // The list is cleared before it is dropped. It is the same instance that update handed
            // to subscribers, so any subscriber still holding it sees it empty.
            this.currentRouteFeatures.clear();
            this.currentRouteFeatures = null;
            this.currentRoute = null;
        }
    }

    /**
     * A null route clears the stream only when a route is currently set. A non-null route rebuilds
     * the elements only if it differs by value or reallyForce is true. For example, calling
     * setRoute(r, false) twice does nothing the second time, while setRoute(r, true) builds fresh
     * elements and emits them.
     */
    public void setRoute(Route route, boolean reallyForce) {
        if (route == null && this.currentRoute != null) {
            // Must run before currentRouteFeatures is nulled, because it walks that list to find
            // the observers to detach.
            this.unsubscribeFeatureChangeObservers();
            // Subscribers get an empty list, and currentRouteFeatures is dropped.
            this.changeObservable.next(new ArrayList<MapElement>());
            this.currentRouteFeatures = null;
            this.currentRoute = null;
        } else if (route != null && (!ObjectUtils.areValuesEqual(route, this.currentRoute) || reallyForce)) {
            this.currentRoute = route;
            this.prepareMapElementsForRoute();
            this.update();
        }
    }

    @Override
    public List<MapElement> filterElementsForOSMTile(List<MapElement> elements, int screenWidth, int screenHeight, int tileScale) {
        return null;
    }

    @Override
    public MapElement findSuggestion(String query) {
        return null;
    }

    @Override
    public void flushCache(boolean reallyForce) {

    }

    /**
     * Returns a fresh empty list rather than null, unlike the tile lookups.
     */
    @Override
    public List<MapElement> findElementsInBounds(com.raldelio.ondagocommon.model.Location topLeft, com.raldelio.ondagocommon.model.Location bottomRight) {
        return new ArrayList<>();
    }

    @Override
    public List<MapElement> getElementsForOSMTile(int minX, int minY, int scale) {
        return null;
    }

    @Override
    public List<Float> getZoomStops() {
        return null;
    }

    @Override
    public List<NewMapControlStyle> getActiveStyles() {
        return this.styles;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isIndexedByOSMTile() {
        return false;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    @Override
    public void pauseObserveChanges() {

    }

    @Override
    public void resumeObserveChanges(boolean emitCurrent) {

    }

    @Override
    public Observable<List<MapElement>> observeChanges() {
        return this.changeObservable;
    }

    @Override
    public Observable<List<MapElement>> observeSelectionChanges() {
        return this.selectionChangeObservable;
    }

    @Override
    public void setBounds(com.raldelio.ondagocommon.model.Location topLeft, com.raldelio.ondagocommon.model.Location bottomRight) {

    }

    /**
     * Re-emits the current elements without rebuilding them. reload, by contrast, resolves at once
     * without emitting anything.
     */
    @Override
    public Promise<Void> refresh() {
        return this.update();
    }

    @Override
    public Promise<Void> reload() {
        return Promise.resolve(null);
    }

    /**
     * Linear scan that returns the first element whose id equals the given id, or null when no
     * route is loaded.
     */
    @Override
    public MapElement findElementById(String id) {

        if (this.currentRouteFeatures != null) {
            for (MapElement element : this.currentRouteFeatures) {
                if (ObjectUtils.areValuesEqual(element.getId(), id)) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so callers see later clears and replacements.
     */
    List<MapElement> getCurrentRouteFeatures() {
        return this.currentRouteFeatures;
    }

    /**
     * The order of steps matters. Old observers are detached while currentRouteFeatures still
     * points at the old elements, then the new list replaces it, and only then are observers
     * attached. Swapping these steps would leave old elements still triggering updates.
     */
    private void prepareMapElementsForRoute() {
        if (this.currentRoute != null) {
            this.unsubscribeFeatureChangeObservers();
            List<MapObject> references = this.converter.convert(this.currentRoute, this.projectionImpl);
            List<MapElement> elements = this.mapElementFactory.createFor(references, false, false, false, this.bitmapRepository, this.projectionProxy, false);
            this.currentRouteFeatures = new ArrayList<>();
            this.styles = new ArrayList<>();
            NewMapControlStyle style;
            for (MapElement element : elements) {
                this.currentRouteFeatures.add(element);
                // Only annotations get the editable flag and contribute a style. An annotation
                // whose normal style is null adds nothing, so styles can hold fewer entries than
                // there are elements.
                if (element instanceof MapObjectAnnotation) {
                    ((MapObjectAnnotation) element).setDraggable(this.routeEditable);
                    style = ((MapObjectAnnotation) element).getNormalStyle(null, null);
                    if (style != null) {
                        this.styles.add(style);
                    }
                }
            }
            this.subscribeFeatureChangeObservers();
        }
    }

    /**
     * Emits the current list instance itself, not a copy, when one exists. The promise resolves
     * whether or not anything was emitted.
     */
    private Promise<Void> update() {
        return new Promise<Void>((callback) -> {
            if (this.currentRouteFeatures != null) {
                this.changeObservable.next(this.currentRouteFeatures);
            }
            callback.resolve(null);
        });
    }

    private void subscribeFeatureChangeObservers() {
        if (this.currentRouteFeatures != null) {
            Observer<ObjectData<?,?>> observer;
            for (MapElement element : this.currentRouteFeatures) {
                // Any observer already registered for this element is detached first, so
                // rebuilding or re-subscribing never leaves two observers on one element.
                observer = this.observersByElement.remove(element);
                if (observer != null) {
                    element.unsubscribe(observer);
                }
                observer = new BaseObserver<ObjectData<?,?>>() {
                    @Override
                    public void next(ObjectData<?,?> data) {
                        // Only changes to the "location" field trigger a re-emit. Other field
                        // changes are just passed on to the base observer.
                        if ("location".equals(data.getFieldName())) {
                            RouteMapDataStream.this.update();
                        }
                        super.next(data);
                    }
                };
                element.subscribe(observer);
                this.observersByElement.put(element, observer);
            }
        }
    }

    /**
     * Only detaches observers for elements in the current list. The map entries for those elements
     * are removed at the same time.
     */
    private void unsubscribeFeatureChangeObservers() {
        if (this.currentRouteFeatures != null) {
            Observer<ObjectData<?,?>> observer;
            for (MapElement element : this.currentRouteFeatures) {
                observer = this.observersByElement.remove(element);
                if (observer != null) {
                    element.unsubscribe(observer);
                }
            }
        }
    }
}
