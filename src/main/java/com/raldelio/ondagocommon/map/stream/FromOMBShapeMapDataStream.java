/*
 * Supplies trail shapes for a map from a list of map elements, keeping only Shape elements whose
 * access codes allow them, and only when trails may be shown. With a status stream, loading
 * subscribes an observer that merges live statuses into the MapObjects of the kept elements and
 * rebuilds extra status shapes on each emission. Without one, the filtered shapes are delivered at
 * once. allMapElements is the list the next load filters: it starts as the constructor list,
 * becomes null after a status emission, and is restored from initialMapElements by the observer's
 * unload or after a direct delivery.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.util.MapObjectUtils;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.security.EffectiveFeaturesAvailability;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MapDataStream for OndaGo specific category of Shape {@link MapElement}s
 */
public class FromOMBShapeMapDataStream extends ShapeMapDataStream {

    /**
     * Shapes last delivered to the load callback; the status observer adds and removes its own
     * shapes in this same list, and it is null until the first load.
     */
    private List<Shape> shapes;
    private final MapDataStream<MapObjectStatus> mapObjectStatusDataStream;
    private MapObjectStatusObserver mapObjectStatusObserver;
    /**
     * initialMapElements is the baseline that gets restored; allMapElements is the list the next
     * load actually filters, and it may be null after a status emission.
     */
    private List<MapElement> initialMapElements;
    private List<MapElement> allMapElements;
    private final MapElementFactory mapElementFactory;
    private final AccessCodeManager accessCodeManager;
    private boolean statusVisibleByDefault;
    private final GenericBitmapRepository bitmapRepository;
    private final ProjectionProxy projectionProxy;
    private final Map map;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    /**
     * Reinitializes the stream only when the effective availability really changes, so repeated
     * notifications with an equal value cause no reload.
     */
    private FeatureAvailabilityManager.FeaturesAvailabilityListener featureAvailabilityListener = new FeatureAvailabilityManager.FeaturesAvailabilityListener() {
        @Override
        public void handleFeaturesAvailabilityChanged(EffectiveFeaturesAvailability effectiveFeaturesAvailability) {
            if (!ObjectUtils.areValuesEqual(effectiveFeaturesAvailability, FromOMBShapeMapDataStream.this.effectiveFeaturesAvailability)) {
                FromOMBShapeMapDataStream.this.effectiveFeaturesAvailability = effectiveFeaturesAvailability;
                requestInitialize();
            }
        }
    };
    /**
     * Last availability seen by the listener, used only for change detection.
     */
    private EffectiveFeaturesAvailability effectiveFeaturesAvailability;

    public FromOMBShapeMapDataStream(String id, List<MapElement> mapElements, AccessCodeManager accessCodeManager, MapProjectionImpl mapProjection,
                                     MapDataStream<MapObjectStatus> mapObjectStatusDataStream, Map map, MapElementFactory mapElementFactory,
                                     FeatureAvailabilityManager featureAvailabilityManager, int hierarchicalLevel, boolean isForInspection,
                                     boolean statusVisibleByDefault, GenericBitmapRepository bitmapRepository,
                                     ProjectionProxy projectionProxy, AuthenticationManager authenticationManager,
                                     Integer nbApiRequestRetryMax, AsyncManager asyncManager) {
        super(id, hierarchicalLevel, authenticationManager, nbApiRequestRetryMax, asyncManager);
        this.statusVisibleByDefault = statusVisibleByDefault;
        this.initialMapElements = mapElements;
        allMapElements = mapElements;
        this.mapObjectStatusDataStream = mapObjectStatusDataStream;
        this.mapElementFactory = mapElementFactory;
        this.accessCodeManager = accessCodeManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;
        this.map = map;
        // Registered here and removed in internalUnload, so availability changes can reinitialize
        // the stream until it is unloaded.
        featureAvailabilityManager.addListener(this.featureAvailabilityListener, null);
    }

    @Override
    protected void internalUnload() {
        super.internalUnload();
        if (featureAvailabilityManager != null) {
            featureAvailabilityManager.removeListener(this.featureAvailabilityListener);
        }
        // Unsubscribing stops status emissions that arrive after unload from rebuilding shapes.
        if (mapObjectStatusDataStream != null && mapObjectStatusObserver != null) {
            mapObjectStatusDataStream.observeChanges().unsubscribe(mapObjectStatusObserver);
        }
        if (shapes != null) {
            shapes.clear();
        }
    }

    @Override
    public void flushCache(boolean force) {
        // Nothing to flush before the first load.
        if (shapes == null) {
            return;
        }
        for (Shape shape : shapes) {
            shape.flushCache(force);
        }
    }

    @Override
    protected void loadMapElements(LoadMapElementCallback<Shape> loadMapElementCallback) {
        // Starts from an empty list, so when trails cannot be shown the callback receives no
        // shapes.
        this.shapes = new ArrayList<>();
        if(featureAvailabilityManager.canShowTrails()) {
            List<MapObject> observedMapObjects = new ArrayList<>();
            if (mapObjectStatusDataStream != null) {
                // unload() empties the old observer's object list and restores allMapElements from
                // initialMapElements. It must run before the filtering below, because a previous
                // status emission set allMapElements to null and the load would otherwise find no
                // elements.
                if (mapObjectStatusObserver != null) {
                    mapObjectStatusObserver.unload();
                    mapObjectStatusDataStream.observeChanges().unsubscribe(mapObjectStatusObserver);
                }
            }
            if (allMapElements != null) {
                List<Shape> shapes = new ArrayList<>();
                List<MapElement> copyShapesElements = new ArrayList(allMapElements);
                for (MapElement mapElement : copyShapesElements) {
                    // Null elements and elements whose access codes are all inactive are dropped;
                    // of the rest only Shapes are kept, and those backed by a non-null MapObject
                    // also feed the status observer.
                    if (mapElement != null && !isElementLockedByAccessCode(mapElement)) {
                        if (mapElement instanceof Shape) {
                            shapes.add((Shape) mapElement);
                            if (mapElement instanceof MapObjectMapElement) {
                                if (((MapObjectMapElement) mapElement).getMapObject() != null) {
                                    observedMapObjects.add(((MapObjectMapElement) mapElement).getMapObject());
                                }
                            }
                        }
                    }
                }
                this.shapes = shapes;
            }
            if (mapObjectStatusDataStream != null) {
                // On this path nothing is delivered here; the observer calls the callback itself
                // on each status emission.
                mapObjectStatusObserver = new MapObjectStatusObserver(observedMapObjects, loadMapElementCallback);
                mapObjectStatusDataStream.observeChanges().subscribe(mapObjectStatusObserver);
            } else {
                // Reset after delivery. A later load without refresh(List) therefore finds the
                // initial elements again.
                allMapElements = initialMapElements;
                loadMapElementCallback.handleMapElementsLoaded(this.shapes);
            }
        }else{
            loadMapElementCallback.handleMapElementsLoaded(this.shapes);
        }

    }

    /**
     * Unsubscribes and drops the current shapes, makes the given list both the baseline and the
     * next list to filter, then requests a new initialization.
     */
    public void refresh(List<MapElement> mapElements) {
        this.refresh();
        if (this.shapes != null) {
            for (Shape shape : this.shapes) {
                shape.unsubscribeAll();
            }
            shapes.clear();
        }
        this.allMapElements = mapElements;
        this.initialMapElements = mapElements;
        this.requestInitialize();
    }

    /**
     * Shapes from this stream are not suggestible, editable or subscribable, and the requested
     * bounds do not change what is loaded.
     */
    public Shape findSuggestion(String text) {
        return null;
    }

    public boolean isSuggestible() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isSubscribable() {
        return false;
    }

    public void setBounds(Location southwest, Location northeast) {

    }

    /**
     * An element with no access code list is never locked. With a list, it is unlocked as soon as
     * one code is active and locked otherwise, including for an empty list; for codes [a, b] with
     * only b active, the loop stops at b and returns false.
     */
    private boolean isElementLockedByAccessCode(MapElement mapElement) {
        boolean result = false;
        List<String> accessCodes = mapElement.getAccessCodes();
        if (accessCodes != null) {
            Iterator iter = mapElement.getAccessCodes().iterator();
            String accessCode;
            do {
                if (!iter.hasNext()) {
                    return true;
                }
                accessCode = (String) iter.next();
            } while (!accessCodeManager.isAccessCodeActive(accessCode));
        }
        return result;
    }

    /**
     * On each status list it replaces the shapes it added last time with shapes built from the
     * merged MapObjects, then redelivers the whole outer shape list.
     */
    private class MapObjectStatusObserver extends BaseObserver<List<MapObjectStatus>> {

        private List<MapObject> mapObjects;
        private LoadMapElementCallback<Shape> callback;
        /**
         * Shapes this observer added to the outer shapes list, kept so the next emission removes
         * exactly those and leaves the access-filtered element shapes in place.
         */
        private final List<Shape> statusShapes = new ArrayList<>();

        public MapObjectStatusObserver(List<MapObject> mapObjects, LoadMapElementCallback<Shape> callback) {
            this.mapObjects = mapObjects;
            this.callback = callback;
        }

        @Override
        public void next(List<MapObjectStatus> mapObjectStatuses) {
            super.next(mapObjectStatuses);
            shapes.removeAll(statusShapes);
            statusShapes.clear();
            List<MapObject> mergedMapObjects = MapObjectUtils.mergeMapObjectStatusWithMapObjects(mapObjectStatuses, mapObjects, map);
            if (mergedMapObjects.size() > 0) {
                for (MapObject mapObject : mergedMapObjects) {
                    List<MapElement> ombMapElements = mapElementFactory.createFor(mapObject, true, statusVisibleByDefault, true, bitmapRepository, projectionProxy, true);
                    for (MapElement mapElement : ombMapElements) {
                        if (mapElement instanceof Shape) {
                            shapes.add((Shape) mapElement);
                            statusShapes.add((Shape) mapElement);
                        }
                    }
                }
            }
            // After this, the next load gets elements back only through unload(), which restores
            // initialMapElements.
            allMapElements = null;
            this.callback.handleMapElementsLoaded(shapes);
        }

        /**
         * Called by loadMapElements before a replacement observer is subscribed; clearing
         * mapObjects also empties the list this observer merges against.
         */
        public void unload() {
            mapObjects.clear();
            allMapElements = initialMapElements;
        }
    }
}
