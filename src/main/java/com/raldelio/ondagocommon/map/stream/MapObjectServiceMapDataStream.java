/*
 * Supplies editable map elements built from the map objects that the map object service loads for
 * the signed-in user, and keeps them in allMapElements. loadMapElements starts one service load.
 * That load delivers the full list on read success and also reports objects added or removed
 * later; each report updates the lists and hands the whole list back through the same callback.
 * Elements from added objects are also kept in a temporary list, which findElementById falls back
 * to when the inherited lookup misses. The constructor assigns every field and builds the style
 * list before its final requestInitialize call.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapStyleNewMapControlStyle;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapObjectServiceMapDataStream extends MapElementMapDataStream<MapElement> implements MapDataStreamWithActiveStyle,
        EditableMapDataStream {

    private final MapObjectService mapObjectService;
    private final AuthenticationManager authenticationManager;
    private final MapElementFactory mapElementFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final int baseOSMZoom;
    private final ProjectionProxy projectionProxy;
    private final String publisherId;
    private final String bundleId;
    private final Map map;
    /**
     * Starts empty and is replaced when the first read callback succeeds.
     */
    private List<MapElement> allMapElements;
    /**
     * Holds the elements created in handleMapObjectAdded; they are also added to allMapElements,
     * but a later read success replaces allMapElements and leaves this list as it is.
     */
    private List<MapElement> temporaryMapElements;
    /**
     * Styles offered to the map control through getActiveStyles; addStyle appends to this same
     * list after construction.
     */
    private List<NewMapControlStyle> styles;


    public MapObjectServiceMapDataStream(String name,
                                         int zindex,
                                         MapObjectService mapObjectService,
                                         AuthenticationManager authenticationManager,
                                         MapElementFactory mapElementFactory,
                                         GenericBitmapRepository bitmapRepository,
                                         String publisherId,
                                         String bundleId,
                                         Map map,
                                         int baseOSMZoom,
                                         ProjectionProxy projectionProxy,
                                         Integer refreshInterval, AsyncManager asyncManager) {

        super(name, zindex, authenticationManager, refreshInterval, asyncManager);
        this.mapObjectService = mapObjectService;
        this.authenticationManager = authenticationManager;
        this.mapElementFactory = mapElementFactory;
        this.bitmapRepository = bitmapRepository;
        this.baseOSMZoom = baseOSMZoom;
        this.projectionProxy = projectionProxy;
        this.publisherId = publisherId;
        this.bundleId = bundleId;
        this.map = map;

        // Both lists start empty so that flushCache, findElementById and the change handlers can
        // iterate them before any load has finished.
        allMapElements = new ArrayList<>();
        temporaryMapElements = new ArrayList<>();

        // Three default point styles come first, one for each of the normal, emergency and terrain
        // report POI types, each wrapped with the bitmap repository and base zoom; the cast
        // retypes the list for the style interface.
        styles = UnsafeCastUtils.cast(
                ArrayUtils.newList(
                        new MapStyleNewMapControlStyle(mapObjectService.newDefaultPointMapObjectStyle(MapObject.POIType.NORMAL), bitmapRepository, baseOSMZoom),
                        new MapStyleNewMapControlStyle(mapObjectService.newDefaultPointMapObjectStyle(MapObject.POIType.EMERGENCY), bitmapRepository, baseOSMZoom),
                        new MapStyleNewMapControlStyle(mapObjectService.newDefaultPointMapObjectStyle(MapObject.POIType.TERRAIN_REPORT), bitmapRepository, baseOSMZoom)
                )
        );
        // Local point styles from the service are appended after the three defaults, so the
        // defaults keep the first positions.
        styles.addAll(mapObjectService.newDefaultLocalPointMapObjectStyles(baseOSMZoom));

        requestInitialize();
    }

    @Override
    public void flushCache(boolean clearFromMemory) {
        if (allMapElements != null) {
            for (MapElement mapElement : allMapElements) {
                mapElement.flushCache(clearFromMemory);
            }
        }
    }

    @Override
    public MapElement findSuggestion(String query) {
        // Suggestions are not offered by this stream, in line with isSuggestible returning false.
        return null;
    }

    @Override
    protected void loadMapElements(final LoadMapElementCallback<MapElement> callback) {
        final AuthenticatedUser authenticatedUser = this.authenticationManager.getAuthenticatedUser();

        // With no signed-in user the callback is answered at once with an empty list and the
        // service is never called.
        if (authenticatedUser != null) {

            // A single call registers both the add/remove listener and the read callback; the
            // order in which they fire is left to the service.
            this.mapObjectService.loadMapObjects(authenticatedUser.getUID(), this.publisherId, this.bundleId, this.map, new MapObjectService.TemporarilySavedMapObjectCallback() {
                @Override
                public void handleMapObjectAdded(MapObject mapObject) {
                    // Same factory arguments as the bulk load in handleSuccess, except that the
                    // first flag is true here and false there.
                    List<MapElement> mapElements = MapObjectServiceMapDataStream.this.mapElementFactory.createFor(mapObject, true, true, false, MapObjectServiceMapDataStream.this.bitmapRepository, MapObjectServiceMapDataStream.this.projectionProxy, true);
                    MapObjectServiceMapDataStream.this.allMapElements.addAll(mapElements);
                    MapObjectServiceMapDataStream.this.temporaryMapElements.addAll(mapElements);
                    // The whole list is reported, not just the new elements, so the caller gets
                    // the full current set after every addition.
                    callback.handleMapElementsLoaded(MapObjectServiceMapDataStream.this.allMapElements);
                }

                @Override
                public void handleMapObjectRemoved(MapObject mapObject) {

                    // Matches are gathered first and removed afterwards, because removing from
                    // allMapElements while iterating it would throw
                    // ConcurrentModificationException.
                    List<MapElement> removeTarget = new ArrayList<>();
                    for (MapElement mapElement : MapObjectServiceMapDataStream.this.allMapElements) {
                        if (MapObjectServiceMapDataStream.this.isAssociatedToMapObject(mapElement, mapObject)) {
                            removeTarget.add(mapElement);
                        }
                    }

                    // This local list shadows the field of the same name; it holds only the
                    // matches from the field that are to be removed.
                    List<MapElement> temporaryMapElements = new ArrayList<>();
                    for (MapElement mapElement : MapObjectServiceMapDataStream.this.temporaryMapElements) {
                        if (MapObjectServiceMapDataStream.this.isAssociatedToMapObject(mapElement, mapObject)) {
                            temporaryMapElements.add(mapElement);
                        }
                    }

                    for (MapElement mapElement : removeTarget) {
                        MapObjectServiceMapDataStream.this.allMapElements.remove(mapElement);
                    }
                    for (MapElement mapElement : temporaryMapElements) {
                        MapObjectServiceMapDataStream.this.temporaryMapElements.remove(mapElement);
                    }

                    callback.handleMapElementsLoaded(MapObjectServiceMapDataStream.this.allMapElements);
                }
            }, new BaseOndagoAPIService.ReadCallback<List<MapObject>>() {
                @Override
                public void handleSuccess(List<MapObject> mapObjects) {
                    if (mapObjects != null) {
                        // The list is replaced, not merged, so elements added earlier through
                        // handleMapObjectAdded stay only if the loaded objects produce them again.
                        MapObjectServiceMapDataStream.this.allMapElements = MapObjectServiceMapDataStream.this.mapElementFactory.createFor(mapObjects, false, true, false, MapObjectServiceMapDataStream.this.bitmapRepository, MapObjectServiceMapDataStream.this.projectionProxy, true);
                    } else {
                        MapObjectServiceMapDataStream.this.allMapElements = new ArrayList<>();
                    }
                    callback.handleMapElementsLoaded(MapObjectServiceMapDataStream.this.allMapElements);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // A failed read reports an empty list to the caller but leaves allMapElements
                    // untouched.
                    callback.handleMapElementsLoaded(new ArrayList<MapElement>());
                }
            });

        } else {
            callback.handleMapElementsLoaded(new ArrayList<MapElement>());
        }
    }

    /**
     * Left empty: elements arrive only from the service load or through addNewMapElements.
     */
    @Override
    public void addMapElementsIfEligible(List<MapElement> mapElements) {

    }

    @Override
    public MapElement findElementById(String id) {
        // Falls back to the temporary list, returning the first element whose id equals the given
        // id according to ObjectUtils.areValuesEqual; null if neither lookup finds one.
        MapElement result = super.findElementById(id);
        if (result == null) {
            for (MapElement mapElement : this.temporaryMapElements) {
                if (ObjectUtils.areValuesEqual(mapElement.getId(),id)) {
                    result = mapElement;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    /**
     * Bounds are ignored; the set of elements does not depend on the visible area.
     */
    @Override
    public void setBounds(Location southwest, Location northEast) {

    }

    @Override
    public boolean isAcceptingAnnotation() {
        // Annotations are accepted but shapes are not, so only point-like additions reach
        // addNewMapElements.
        return true;
    }

    @Override
    public boolean isAcceptingShape() {
        return false;
    }

    @Override
    public void addNewMapElements(List<MapElement> mapElements, NewMapElementsAddedCallback callback) {
        // A null or empty list skips all processing, but the callback is still notified.
        if (mapElements != null && mapElements.size() > 0) {
            // One style instance is shared by every new object, as both its normal and its
            // selected style.
            MapStyle mapStyle = this.mapObjectService.newDefaultPointMapObjectStyle(MapObject.POIType.NORMAL);
            for (MapElement mapElement : mapElements) {
                // Elements of other types are not changed, but they are still added at the end.
                if (mapElement instanceof MapObjectMapElement) {
                    MapObjectMapElement mapObjectMapElement = (MapObjectMapElement)mapElement;
                    MapObject mapObject = mapObjectMapElement.getMapObject();
                    mapObject.setEditable(true);
                    mapObject.setSuggestible(false);
                    mapObject.setSubscribable(false);
                    mapObject.setStyle(new MultiValue<MapStyle>(mapStyle));
                    mapObject.setSelectedStyle(new MultiValue<MapStyle>(mapStyle));

                    mapObject.setPOIType(MapObject.POIType.NORMAL);

                    // The user is looked up for each element; when no one is signed in,
                    // createdByUserId is left as it was.
                    AuthenticatedUser authenticatedUser = this.authenticationManager.getAuthenticatedUser();
                    if (authenticatedUser != null) {
                        mapObject.setCreatedByUserId(authenticatedUser.getUID());
                    }
                }
            }
            // The elements are added through the inherited addMapElements; nothing here sends them
            // to the service.
            this.addMapElements(mapElements);
        }
        if (callback != null) {
            callback.handleNewMapElementsAdded();
        }
    }

    /**
     * Appends to the same list that getActiveStyles returns, so callers holding that list see the
     * new style.
     */
    public void addStyle(MapStyle mapStyle) {
        this.styles.add(new MapStyleNewMapControlStyle(mapStyle, this.bitmapRepository, this.baseOSMZoom));
    }

    /**
     * Matches on the element's own id or on its master element's id. Example: for an object with
     * id "a", an element "a" matches, an element "b" whose master is "a" matches, and an element
     * "b" with no master does not.
     */
    private boolean isAssociatedToMapObject(MapElement mapElement, MapObject mapObject) {
        boolean result = ObjectUtils.areValuesEqual(mapElement.getId(), mapObject.getId());
        if (!result) {
            if (mapElement.getMasterMapElement() != null) {
                result = ObjectUtils.areValuesEqual(mapElement.getMasterMapElement().getId(), mapObject.getId());
            }
        }
        return result;
    }

    @Override
    public List<NewMapControlStyle> getActiveStyles() {
        return this.styles;
    }
}
