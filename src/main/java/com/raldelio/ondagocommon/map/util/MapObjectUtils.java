package com.raldelio.ondagocommon.map.util;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility to combine MapObject & MapObjectStatus in simple fashion so it is very easily usable by the application.
 * <br/>
 * <br/>
 * The {@link MapObject} status will be automatically set by this utility based on the {@link MapObjectStatus} sent.
 * Additional partial {@link MapObject}s are created from the status partials.
 */
public class MapObjectUtils {

    /**
     * This method will, based on the MapObjectStatus list sent, update the "status" of the matching map objects.
     * Also, this will create "partials" MapObjects automatically and return them.
     * <p/>
     * Partial MapObjects created are based on the Polyline of MapObjectStatus partials.
     * 
     * @param mapObjectStatus List of MapObjectStatus to bind to map objects. Can be null.
     * @param mapObjects List of MapObjects from the cache
     * @param map Map providing the styles and datasources
     * @return List of additional MapObjects created
     */
    public static List<MapObject> mergeMapObjectStatusWithMapObjects(List<MapObjectStatus> mapObjectStatus, List<MapObject> mapObjects, Map map){

        List<MapObject> additionalObjects = new ArrayList<MapObject>();
        // Flattening lets a status match any object in the tree, not only top-level ones, and lets
        // the default-style pass at the end reach every descendant.
        IndexedList<MapObject> flatMapObjects = flattenMapObjects(mapObjects);

        /* Retrieve style used when calling getStatusDefaultStyle() for a MapObject */
        MapStyle noStatusPathStyle = null;
        // Without a configured id this stays null, and applyDefaultStyleToMapObjects then changes
        // nothing.
        if(map != null && map.getNoStatusPathDefaultStyleId() != null){
            noStatusPathStyle = map.getStyle(map.getNoStatusPathDefaultStyleId());
        }

        /* Reset all offline map objects status */
        for(MapObject mapObject : flatMapObjects){
            // Reset runs before any status is applied, so statuses from an earlier merge do not
            // pile up in the lists built below.
            mapObject.setStatus(null);
            mapObject.setStatusStyle(null);
        }

        // With a null status list, the objects keep their reset state, the default style is still
        // applied and an empty list is returned.
        if(mapObjectStatus != null){

            String trailDatasourceId = null;
            List<Datasource> datasources = map != null ? map.getDatasources() : null;
            if(datasources != null){
                for(Datasource datasource : datasources){
                    // The first datasource whose URL ends with "trails.json" wins. Its id becomes
                    // a lookup prefix in findAllMapObjectsCorrespondingByStatus.
                    if(datasource.getUrl().endsWith("trails.json")){
                        trailDatasourceId = datasource.getId();
                        break;
                    }
                }
            }

            for(MapObjectStatus status : mapObjectStatus){
                // Null means the status has no map object id, so it is skipped.
                List<MapObject> foundMapObjects = findAllMapObjectsCorrespondingByStatus(status, flatMapObjects, trailDatasourceId);
                if(foundMapObjects != null){
                    for(MapObject foundMapObject : foundMapObjects){
                        // This must run before findAllCreatedChildren, because partials without
                        // their own style fall back to the parent's status style.
                        setMapObjectStyleFromStatus(status, foundMapObject, map);
                        if(foundMapObject.getStatus() == null){
                            // Several statuses can target the same object, so the list is created
                            // once and then appended to.
                            foundMapObject.setStatus(new ArrayList<MapObjectStatus>());
                        }
                        foundMapObject.getStatus().add(status);
                        findAllCreatedChildren(status, foundMapObject, map, additionalObjects);
                        // This runs after the partials were attached as children, so they also
                        // receive the parent's status list in place of their own single-status
                        // list.
                        deepMapObjectStatusInheritance(foundMapObject);
                    }
                }
            }
        }

        // This runs after every status is applied, so only paths still lacking a status style get
        // the default.
        applyDefaultStyleToMapObjects(flatMapObjects, noStatusPathStyle);

        return additionalObjects;
    }

    /**
     * If mapobject has children, this will set the same status list
     * to each of its direct children.
     * @param mapObject
     */
    private static void deepMapObjectStatusInheritance(MapObject mapObject){

        // Only direct children are updated. They share the parent's list instance, so later
        // additions to it show in every child.
        if(mapObject.hasChildren()){
            for(MapObject child : mapObject.getChildren()){
                child.setStatus(mapObject.getStatus());
            }
        }
    }
    /**
     * Find the matching MapObjects for a MapObjectStatus.
     * 
     * @param status MapObjectStatus
     * @param mapObjects Complete Map Objects list
     * @param trailsDatasourceId TRAILS datasource ID, used as an id prefix when no direct match is found
     * @return List of matching MapObjects, or null if the status has no map object id
     */
    private static List<MapObject> findAllMapObjectsCorrespondingByStatus(MapObjectStatus status, IndexedList<MapObject> mapObjects, String trailsDatasourceId){
        
        // A status without a map object id gives null, not an empty list.
        String mapObjectId = status.getMapObjectId();
        if(mapObjectId != null){
            List<MapObject> mapObjectMatches = new ArrayList<MapObject>();
            MapObject mapObject = mapObjects.findById(mapObjectId);

            // Lookup order is exact id, then trails prefix, then layer prefixes. When a trails
            // datasource id exists, layer ids are never tried, even if the prefixed lookup fails.
            if( mapObject != null ){
                mapObjectMatches.add(mapObject);
            }
            else if( mapObject == null && trailsDatasourceId != null ){
                // For example, id "42" with trails datasource "t1" looks up "t1_42".
                mapObject = mapObjects.findById(trailsDatasourceId + "_" + mapObjectId);
                if(mapObject != null){
                    mapObjectMatches.add(mapObject);
                }
            }
            else if( mapObject == null && status.getLayerIds() != null && !status.getLayerIds().isEmpty() ){
                for( String layerId : status.getLayerIds() ){
                    // Each layer id is tried, so one status can match several objects, e.g.
                    // "L1_42" and "L2_42".
                    mapObject = mapObjects.findById(layerId + "_" + mapObjectId);

                    if(mapObject != null){
                        mapObjectMatches.add(mapObject);
                    }
                }
            }
            
            // This may be empty when no candidate id exists in the list.
            return mapObjectMatches;

        }
        return null;
    }

    /**
     * If there is a status and if the status has a style associated, set it on the MapObject. 
     * 
     * @param status MapObjectStatus instance
     * @param mapObject MapObject instance which will be reused with a new status style if any available.
     */
    private static void setMapObjectStyleFromStatus(MapObjectStatus status, MapObject mapObject, Map map){
        String mapObjectStatusStyleId = status.getStyleId();
        if(mapObjectStatusStyleId != null){
            // map must be non-null whenever a status carries a style id. If several statuses have
            // styles, the last one applied wins.
            MapStyle style = map.getStyle(mapObjectStatusStyleId);
            if(style != null){
                mapObject.setStatusStyle( new MultiValue<MapStyle>(style) );
            }
        }
    }

    /**
     * Grab default style, set it to each path having no status style
     * 
     * @param currentMapObjects MapObjects to update
     * @param style Style to set
     */
    private static void applyDefaultStyleToMapObjects(List<MapObject> currentMapObjects, MapStyle style){
        
        if(style != null){
            for(MapObject mapObject : currentMapObjects){
                if("path".equals(mapObject.getType())){
                    // Only paths that allow it and have a null or empty status style are given the
                    // default.
                    if(mapObject.canApplyStatusDefaultStyle() && (mapObject.getStatusStyle() == null || mapObject.getStatusStyle().isEmpty())){
                        mapObject.setStatusStyle(new MultiValue<MapStyle>(style));
                    }
                }
            }
        }
    }
    
    /**
     * Create partials MapObjects from the MapObjectStatus provided. A partial without its own 
     * style uses the default value of the parent's status style.
     * 
     * @param mapObjectStatus MapObjectStatus instance
     * @param parentMapObject MapObject the partials are attached to
     * @param map Map providing the partial styles
     * @param createdObjects List of MapObject created through this function - note: this is where objects are added!
     */
    private static void findAllCreatedChildren(MapObjectStatus mapObjectStatus, MapObject parentMapObject, Map map, List<MapObject> createdObjects){
        
        List<MapObjectStatus> partialsStatus = mapObjectStatus.getPartials();
        if( partialsStatus != null && partialsStatus.size() > 0){
            for(MapObjectStatus partialStatus : partialsStatus){
                
                String partialIdStyleId = partialStatus.getStyleId();
                // The partial's own style id wins. Otherwise the parent's status style default
                // value is used, or null, which leaves the partial without a status style.
                MapStyle baseStyle = partialIdStyleId != null ? map.getStyle(partialIdStyleId) : 
                    parentMapObject.getStatusStyle() != null ? parentMapObject.getStatusStyle().getDefaultValue() : null;
                    
                MapObject additionalMapObject = createMapObjectFromMapObjectStatusPartial(partialStatus, baseStyle, parentMapObject);
                // This overrides the setInteractive(true) done in
                // createMapObjectFromMapObjectStatusPartial, so partials end up non-interactive.
                additionalMapObject.setInteractive(false);
                additionalMapObject.setProperties(parentMapObject.getProperties());
                additionalMapObject.setParent(parentMapObject);
                List<MapObject> existingChildren = parentMapObject.getChildren();
                if(existingChildren != null){
                    Iterator<MapObject> childIterator = existingChildren.iterator();
                    while(childIterator.hasNext()){
                        if(additionalMapObject.getId().equals(childIterator.next().getId())){
                            childIterator.remove();
                        }
                    }
                }
                parentMapObject.addChild(additionalMapObject);
                // Partials are not in flatMapObjects, so the final default-style pass never
                // touches them.
                createdObjects.add(additionalMapObject);
            }
        }
    }

    /**
     * Recursively finds all objects within the specified map objects list and its children
     * (and the children's children). 
     * @param mapObjects
     * @return IndexedList of all objects in the tree which is built above the specified set of {@link MapObject}s.
     */
    public static IndexedList<MapObject> flattenMapObjects(List<MapObject> mapObjects){

        IndexedList<MapObject> mapObjectList = new IndexedList<MapObject>();
        if (mapObjects != null) {
            for (MapObject mapObject : mapObjects) {
                // Each top-level object precedes its descendants. Null input gives an empty list.
                mapObjectList.add(mapObject);
                addMapObjectChildrenToList(mapObject, mapObjectList);
            }
        }
        return mapObjectList;
    }
    
    private static void addMapObjectChildrenToList(MapObject mapObject, IndexedList<MapObject> mapObjectList) {
        if (mapObject != null) {
            List<MapObject> children = mapObject.getChildren();
            if (children != null && !children.isEmpty()) {
                // All direct children are added before any grandchildren, and recursion depth
                // follows the tree depth.
                mapObjectList.addAll(children);
                for (MapObject child : children) {
                    List<MapObject> childrenOfChildren = child.getChildren();
                    if (childrenOfChildren != null && !childrenOfChildren.isEmpty()) {
                        addMapObjectChildrenToList(child, mapObjectList);
                    }
                }
            }
        }
    }

    /**
     * Create a partial based on the partial polyline provided. 
     * 
     * @param mapObjectStatus Partial {@link MapObjectStatus} to be converted as a MapObject
     * @param style {@link MapStyle} to assign to this new object (will not do anything if null)
     * @param originalParentMapObject Original parent MapObject (exists in cache)
     * @return MapObject based on the status partial polyline
     */
    private static MapObject createMapObjectFromMapObjectStatusPartial(MapObjectStatus mapObjectStatus, MapStyle style, MapObject originalParentMapObject){
        
        MapObject newMapObject = new MapObject();
        newMapObject.setType("path", originalParentMapObject.isOfMultiGeometry());
        // For example, parent "t1_42" with partial status id "3" gives "t1_42_3".
        newMapObject.setId(originalParentMapObject.getId() + "_" + mapObjectStatus.getId());
        newMapObject.setName(originalParentMapObject.getName());
        newMapObject.setInteractive(true);
        newMapObject.setActionable(true);

        /* Let's take some values from the parent */
        newMapObject.setIconUrl(originalParentMapObject.getIconUrl());
        newMapObject.setIconBitmap(originalParentMapObject.getIconBitmap());
        newMapObject.setIconFilename(originalParentMapObject.getIconFilename());
        newMapObject.setStyle(originalParentMapObject.getStyle());
        newMapObject.setSelectedStyle(originalParentMapObject.getSelectedStyle());

        // The partial starts with only its own status. It is later replaced by the parent's list
        // in deepMapObjectStatusInheritance.
        newMapObject.setStatus(ArrayUtils.newList(mapObjectStatus));
        if(style != null){
            newMapObject.setStatusStyle(new MultiValue<MapStyle>(style));
        }
        String statusEncodedPolyline = mapObjectStatus.getPolyline();
        // Without a polyline the partial has neither geometry nor a location.
        if(statusEncodedPolyline != null){
            EncodedPolyline polylineDecoder = new EncodedPolyline(statusEncodedPolyline);
            List<Location> waypointPath = polylineDecoder.decodePath();
            newMapObject.setGeometryLocations(waypointPath);
            
            Location topLeftCornerOfPolyline = GPSUtils.getTopLeftCorner(waypointPath);
            // The location is the top-left corner of the decoded path's bounds.
            newMapObject.setLocation(topLeftCornerOfPolyline);
        }
        newMapObject.setZOrder(9999);
        
        return newMapObject;
    }
}
