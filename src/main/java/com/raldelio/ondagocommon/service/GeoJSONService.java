/*
 * Converts GeoJSON features into MapObject trees and MapObjects back into GeoJSON feature maps.
 * Loading runs from loadFeaturesFromGeoJSON through the asset manager and JSON parser into
 * extractFeaturesFromGeoJSONDocument. That method filters the features, sends each one through
 * transformGeometry to a builder for its geometry type, then attaches pictograms. Multi geometries
 * become one parent MapObject holding the first part, with children for the rest; convertToGeoJSON
 * flattens that tree to choose a geometry type and writes the parent's coordinates before the
 * children's. Name, description, summary, label and linkTo are not copied when objects are built:
 * getter blocks re-read the feature's properties through field mappings, language selection and
 * token resolution when invoked.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.PictogramsMapping;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.token.object.GeoJSONFeatureMapTokenDataObject;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.StringUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class responsible for converting GeoJSON features into map objects, and map objects back into GeoJSON features.
 */
public class GeoJSONService {
    /**
     * Keys tried in array order for a feature name; the first non-blank value wins, so a feature
     * with "title":"Park" and no "name" gets "Park". Public so other code can reuse the same key
     * list.
     */
    public static final String[] NAME_FIELD_NAMES = new String[] { "name", "title", "nom", "titre" };
    /**
     * "_summary" is tried before "summary", so the underscored key takes precedence when both are
     * present and non-blank.
     */
    public static final String[] SUMMARY_FIELD_NAMES = new String[] { "_summary", "summary", "sommaire" };
    /**
     * Description keys, including accented French variants, tried in array order by
     * getDescription.
     */
    public static final String[] DESCRIPTION_FIELD_NAMES = new String[] { "description", "details", "detail", "détail", "détails" };
    /**
     * Label keys read by getFeatureLabel, which also feeds the label getter on built objects.
     */
    public static final String[] LABEL_FIELD_NAMES = new String[] { "label", "libellé" };
    /**
     * Only one key is looked up for the link target.
     */
    public static final String[] LINK_TO_FIELD_NAMES = new String[] { "linkTo" };

    /**
     * Collaborators: the asset manager fetches the file bytes, the parser turns them into a
     * JSONMap, the settings supply the display language, the token resolver expands text values,
     * and the file locator and predicate processor serve pictogram assignment.
     */
    private final AssetManager assetManager;
    private final JSONParser jsonParser;
    private final SettingsManager settingsManager;
    private final TokenResolver tokenResolver;
    private final FileLocator fileLocator;
    private final PredicateProcessor predicateProcessor;

    /**
     * Stores the collaborators as given; none is checked for null here, so a null one fails only
     * when the method that uses it runs.
     */
    public GeoJSONService (AssetManager assetManager, JSONParser jsonParser, SettingsManager settingsManager, TokenResolver tokenResolver, FileLocator fileLocator, PredicateProcessor predicateProcessor) {
        this.assetManager = assetManager;
        this.jsonParser = jsonParser;
        this.settingsManager = settingsManager;
        this.tokenResolver = tokenResolver;
        this.fileLocator = fileLocator;
        this.predicateProcessor = predicateProcessor;
    }

    /**
     * Loads the GeoJSON asset and parse the features into a list of map object.
     * @param assetPath the path of the geojson asset file
     * @param filterPredicate an optional predicate to filter the features in the geojson asset
     * @param fieldsMapping an optional list of mapping that defines the value of the name and description
     * @param callback the callback that will be called on completion
     */
    public void loadFeaturesFromGeoJSON (final String assetPath, final Predicate filterPredicate, final List<DatasourceFieldMapping> fieldsMapping, boolean cacheable, boolean persistent, final LoadCallback callback) {
        // A null asset path does no loading and reports success at once with an empty list.
        if (assetPath != null) {
            // The asset arrives through the callback below, so this method returns before the
            // features are parsed; persistent is passed in two argument positions of loadAsset.
            assetManager.loadAsset(assetPath, cacheable, persistent, persistent, false, true, new AssetManager.AssetLoadedCallback() {
                @Override
                public void handleSuccess(AssetManager.Asset asset) {
                    // Stays null when the asset or its bytes are missing, so the callback then
                    // receives null rather than the empty list given for a null path.
                    List<MapObject> mapObjects = null;
                    if (asset != null && asset.getBytes() != null) {
                        // new String(byte[]) decodes with the platform default charset, so
                        // non-ASCII property values depend on that charset matching the file.
                        String geoJSONDocument = new String(asset.getBytes());
                        JSONMap geoJSONMap = jsonParser.parseObject(geoJSONDocument);
                        // Loading from an asset applies no pictogram mappings and no id prefix;
                        // names are resolved in the content display language from the settings.
                        mapObjects = extractFeaturesFromGeoJSONDocument(geoJSONMap, filterPredicate, fieldsMapping, null, settingsManager.getContentDisplayLanguage(), null);
                    }

                    // The callback is optional; without it the parsed objects are simply dropped.
                    if (callback != null) {
                        callback.handleSuccess(mapObjects);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // Load errors are passed to the caller's callback unchanged, with no partial
                    // result.
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
        else if (callback != null) {
            // Synchronous path: the callback runs before this method returns.
            callback.handleSuccess(new ArrayList<MapObject>());
        }
    }

    /**
     * Returns in inflated list of map objects from the specified geojson document.
     * @param geoJSONMap the geojson document
     * @param filterPredicate an optional predicate to filter the features in the geojson asset
     * @param fieldsMapping an optional list of mapping that defines the value of the name and description
     * @param pictogramsMappings an optional pictogram mappings that will be assigned to the objects that matches the predicate
     * @param language the language to use when resolving the names and description fields if they contain different values for each language
     * @param idPrefix an optional string that will be added to the front of the feature id
     * @return the list of map objects
     */
    public List<MapObject> extractFeaturesFromGeoJSONDocument (JSONMap geoJSONMap, Predicate filterPredicate, List<DatasourceFieldMapping> fieldsMapping, List<PictogramsMapping> pictogramsMappings, String language, String idPrefix) {
        // The result is never null; it stays empty when the document is null or has no "features"
        // list.
        List<MapObject> mapObjects = new ArrayList<MapObject>();
        if (geoJSONMap != null) {
            JSONList features = geoJSONMap.getList("features");
            if (features != null) {
                if (filterPredicate != null) {
                    // The filter runs on the raw JSON feature maps before conversion, so the
                    // predicate sees GeoJSON properties, not MapObjects; the processed result is
                    // cast back to a JSONList without a type check.
                    features = UnsafeCastUtils.cast(PredicateProcessor.getInstance().process(filterPredicate, features));
                }

                // Entries for which getMap yields null are skipped rather than stopping the loop.
                for (int i = 0; i < features.size(); i++) {
                    JSONMap featureMap = features.getMap(i);
                    if (featureMap != null) {
                        JSONMap geometryMap = featureMap.getMap("geometry");
                        List<MapObject> newMapObjects = null;
                        if (geometryMap != null) {
                             // An unrecognised geometry type yields an empty list, so such a
                             // feature adds nothing.
                             newMapObjects = transformGeometry(geometryMap, featureMap, fieldsMapping, language, idPrefix);
                        }
                        else { // This feature has no geometry, but can have multiple "geometries" node
                             // Let's check it
                            if (featureMap.getList("geometries") != null) {
                                // A feature with no "geometry" but a feature-level "geometries"
                                // list is treated as a geometry collection.
                                newMapObjects = transformGeometryCollectionToMapObjects(featureMap, fieldsMapping, language, idPrefix);
                            }
                        }

                        if (newMapObjects != null) {
                            // Pictograms are applied per feature before merging, so each mapping's
                            // predicate is evaluated only against the objects built from this one
                            // feature.
                            processNewMapObjects(newMapObjects, pictogramsMappings);
                            mapObjects.addAll(newMapObjects);
                        }
                    }
                }
            }
        }

        return mapObjects;
    }

    /**
     * For each mapping, one ExternalResource is built when its predicate matches at least one of
     * the new objects, and that same resource is then added to every object in the list. With two
     * mappings that both match, each object receives two pictograms; a null mappings list adds
     * none.
     */
    private void processNewMapObjects (List<MapObject> newMapObjects, List<PictogramsMapping> pictogramsMappings) {
        if (pictogramsMappings != null) {
            for (PictogramsMapping pictogramsMapping : pictogramsMappings) {
                ExternalResource pictogramResource = null;
                // Only a non-empty predicate result matters here; which objects matched is not
                // used.
                if (!predicateProcessor.process(pictogramsMapping.getPredicate(), newMapObjects).isEmpty()) {
                    pictogramResource = new ExternalResource();
                    // The base path is the bundles installation path, then the current map bundle
                    // id, each followed by "/", resolved as a static app UI URL; the mapping's URL
                    // becomes the resource value.
                    pictogramResource.setBasePath(new NetworkUrl(fileLocator.bundlesInstallationPath() + "/" + MapContext.sharedInstance().getMapBundleId() + "/", NetworkUrl.Target.STATIC_APP_UI).getResolvedUrl());
                    pictogramResource.setValue(new MultiValue<String>(pictogramsMapping.getUrl()));
                }

                // No match leaves the resource null, so nothing is added for this mapping.
                if (pictogramResource != null) {
                    for (MapObject mapObject : newMapObjects) {
                        mapObject.addPictogram(pictogramResource);
                    }
                }
            }
        }
    }

    /**
     * Transforms the map object into a geojson document
     */
    public JSONMap convertToGeoJSON (MapObjectMapElement mapObjectMapElement, List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        // The explicit shape type is only known when the element is a Shape; otherwise null lets
        // the map object decide the GeoJSON type.
        Shape.Type shapeType = mapObjectMapElement instanceof Shape? ((Shape) mapObjectMapElement).getShapeType() : null;
        // A null element maps to a null map object, which the overload turns into a null result.
        return convertToGeoJSON(mapObjectMapElement != null? mapObjectMapElement.getMapObject() : null, shapeType, fieldsMapping, language, idPrefix);
    }

    /**
     * Transforms the map object into a geojson document
     * @param shapeType Optional parameter to specify the explicit shape type of the resulting geojson. If not specified, the geojson type will be guessed from the specified map object
     */
    public JSONMap convertToGeoJSON (MapObject mapObject, Shape.Type shapeType, List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        // A null map object gives a null feature, not an empty one.
        if (mapObject == null) {
            return null;
        }

        JSONMap geoJSONFeature = new SimpleJSONMap();
        // The keys written below go into whatever map the feature holds under "properties"; a
        // fresh empty map is used when the object has none.
        if (mapObject.getProperties() != null) {
            geoJSONFeature.set("properties", mapObject.getProperties());
        }
        else {
            geoJSONFeature.set("properties", new SimpleJSONMap());
        }

        // String.replace removes every occurrence of the prefix, not only a leading one: prefix
        // "ds1-" turns "ds1-42" into "42".
        String id = mapObject.getId(); // The id prefix is removed before writing the id back to the feature
        if (id != null && idPrefix != null) {
            id = id.replace(idPrefix, "");
        }

        JSONMap properties = geoJSONFeature.getMap("properties");
        // "uuid" is always written, even when the id is null.
        properties.set("uuid", id);
        MultiValue name = mapObject.getName();
        if (name != null) {
            // Only the default value of each multi value is written, so other languages are not
            // exported.
            properties.set("name", name.getDefaultValue());
        }

        MultiValue description = mapObject.getDescription();
        if (description != null) {
            properties.set("description", description.getDefaultValue());
        }

        MultiValue summary = mapObject.getSummary();
        if (summary != null) {
            properties.set("summary", summary.getDefaultValue());
        }

        MultiValue label = mapObject.getLabel();
        if (label != null) {
            properties.set("label", label.getDefaultValue());
        }

        // Flatten the map object hierarchy (this is easier for type checks)
        List<MapObject> flatMapObjectHierarchy = new ArrayList<MapObject>();
        // The list includes the parent itself, then all descendants, so the type checks below
        // cover the whole tree.
        flattenMapObjectHierarchy(mapObject, flatMapObjectHierarchy);

        // Non-multi objects are written only for types "point" and "path"; any other type leaves
        // the feature without a geometry.
        if (!mapObject.isOfMultiGeometry()) {
            if (ObjectUtils.areValuesEqual("point", mapObject.getType())) {
                updatePointFeature(geoJSONFeature, mapObject, fieldsMapping, language, idPrefix);
            }
            else if (ObjectUtils.areValuesEqual("path", mapObject.getType())) {
                if (mapObject.isPolygon() && !ObjectUtils.areValuesEqual(shapeType, Shape.Type.LINE_STRING)) { // If the shape type is a line string, we need to preserve that, even if the shape is a polygon
                    updatePolygonFeature(geoJSONFeature, mapObject, fieldsMapping, language, idPrefix);
                }
                else {
                    updateLineStringFeature(geoJSONFeature, mapObject, fieldsMapping, language, idPrefix);
                }
            }
        }
        else { // mapObject.isOfMultiGeometry
            // Every node of the tree, parent included, must share one type; a point parent with a
            // path child matches neither branch and gets no geometry.
            if (areOnlyOfType("point", flatMapObjectHierarchy)) {
                updateMultiPointFeature(geoJSONFeature, mapObject, fieldsMapping, language, idPrefix);
            }
            else if (areOnlyOfType("path", flatMapObjectHierarchy)) {
                if (mapObject.isPolygon() && !ObjectUtils.areValuesEqual(shapeType, Shape.Type.MULTI_LINE_STRING)) { // If the multi shape type is a multi line string, we need to preserve that, even if the shape is a polygon
                    updateMultiPolygonFeature(geoJSONFeature, mapObject, fieldsMapping, language, idPrefix);
                }
                else {
                    updateMultiLineStringFeature(geoJSONFeature, mapObject, fieldsMapping, language, idPrefix);
                }
            }
        }

        return geoJSONFeature;
    }

    /**
     * Depth-first pre-order: a parent A with children B (child C) and D is listed as A, B, C, D.
     */
    private void flattenMapObjectHierarchy (MapObject parent, List<MapObject> flatMapObjects) {
        flatMapObjects.add(parent);
        if (parent.hasChildren()) {
            for (MapObject mapObject : parent.getChildren()) {
                flattenMapObjectHierarchy(mapObject, flatMapObjects);
            }
        }
    }

    /**
     * Returns false at the first node whose type differs; callers always pass a list that holds at
     * least the parent.
     */
    private boolean areOnlyOfType (String type, List<MapObject> mapObjects) {
        for (MapObject mapObject : mapObjects) {
            if (!ObjectUtils.areValuesEqual(type, mapObject.getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the geometry's "type" is read here; the builders take their coordinates from the
     * feature's own "geometry" node. The type match is case-sensitive, and a missing or unknown
     * type gives an empty list.
     */
    private List<MapObject> transformGeometry (JSONMap geometryMap, final JSONMap featureMap, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        List<MapObject> mapObjects = new ArrayList<MapObject>();
        if (geometryMap != null) {
            String type = geometryMap.getString("type");
            if ("Point".equals(type)) {
                mapObjects.addAll(transformPointToMapObject(featureMap, fieldsMapping, language, idPrefix));
            }
            else if ("MultiPoint".equals(type)) {
                mapObjects.addAll(transformMultiPointToMapObject(featureMap, fieldsMapping, language, idPrefix));
            }
            else if ("LineString".equals(type)) {
                mapObjects.addAll(transformLineStringToMapObject(featureMap, fieldsMapping, language, idPrefix));
            }
            else if ("MultiLineString".equals(type)){
                mapObjects.addAll(transformMultiLineStringToMapObjects(featureMap, fieldsMapping, language, idPrefix));
            }
            else if ("Polygon".equals(type)) {
                mapObjects.addAll(transformPolygonToMapObject(featureMap, fieldsMapping, language, idPrefix));
            }
            else if ("MultiPolygon".equals(type)) {
                mapObjects.addAll(transformMultiPolygonToMapObject(featureMap, fieldsMapping, language, idPrefix));
            }
            else if ("GeometryCollection".equals(type)) {
                // A collection member recurses through transformGeometryCollectionToMapObjects,
                // which reads "geometries" from the feature map.
                mapObjects.addAll(transformGeometryCollectionToMapObjects(featureMap, fieldsMapping, language, idPrefix));
            }
        }

        return mapObjects;
    }

    /**
     * Builds one editable point. A position must hold exactly two numbers, [longitude, latitude]:
     * [2.35, 48.85] gives Location(48.85, 2.35), while a three-number position with altitude
     * leaves the location unset.
     */
    private List<MapObject> transformPointToMapObject (JSONMap feature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        MapObject mapObject = new MapObject();
        // The single-geometry builders pass false as the second setType argument; the multi
        // builders pass true.
        mapObject.setType("point", false);
        mapObject.setEditable(true);

        setMapObjectBasicFields(mapObject, feature, fieldsMapping, language, idPrefix);
        JSONMap geometry = feature.getMap("geometry");
        if (geometry != null) {
            JSONList coordinates = geometry.getList("coordinates");
            if (coordinates != null && coordinates.size() == 2) {
                double longitude = coordinates.getNumber(0).doubleValue();
                double latitude = coordinates.getNumber(1).doubleValue();
                mapObject.setLocation(new Location(latitude, longitude));
            }
        }

        // Wrapped in a list so every builder returns the same shape to transformGeometry.
        return UnsafeCastUtils.cast(ArrayUtils.newList(mapObject));
    }

    /**
     * Writes the id, then rebuilds the map object's id, getters, infos and properties from the
     * feature being written. For prefix "ds1-" and id "ds1-42", the feature gets "42" and getId
     * adds the prefix back, giving "ds1-42" again.
     */
    private void updatePointFeature (JSONMap geoJSONFeature, MapObject mapObject, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        setJSONFeatureBasicFields(mapObject, geoJSONFeature, fieldsMapping, language, idPrefix);
        setMapObjectBasicFields(mapObject, geoJSONFeature, fieldsMapping, language, idPrefix);

        JSONMap geometry = geoJSONFeature.getMap("geometry");
        // An existing geometry keeps its type; convertToGeoJSON always passes a new feature, so
        // here the geometry is always created.
        if (geometry == null) {
            geometry = new SimpleJSONMap();
            geometry.set("type", "Point");
            geoJSONFeature.set("geometry", geometry);
        }
        // Written as [longitude, latitude], the reverse of Location's constructor order.
        JSONList coordinatesArray = new SimpleJSONList(mapObject.getLocation().getLongitude(), mapObject.getLocation().getLatitude());
        geometry.set("coordinates", coordinatesArray);
    }

    /**
     * The first position becomes the parent, carrying the feature's id, texts and properties; each
     * later position becomes a child with a random UUID id that is interactive but hidden from the
     * selector. Three positions give one parent with two children; with no positions no object is
     * built and parentMapObject stays null when wrapped.
     */
    private List<MapObject> transformMultiPointToMapObject (JSONMap feature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        MapObject parentMapObject = null;
        JSONMap geometry = feature.getMap("geometry");
        if (geometry != null) {
            JSONList coordinatesArray = geometry.getList("coordinates");
            if (coordinatesArray != null) {
                for (int i = 0; i < coordinatesArray.size(); i++) {
                    MapObject mapObject;
                    if (parentMapObject == null) {
                        mapObject = new MapObject();
                        // Multi-geometry parts are not editable, unlike the single-geometry
                        // builders.
                        mapObject.setEditable(false);
                        setMapObjectBasicFields(mapObject, feature, fieldsMapping, language, idPrefix);
                        parentMapObject = mapObject;
                    } else {
                        mapObject = new MapObject();
                        mapObject.setId(UUID.randomUUID().toString());
                        mapObject.setInteractive(true);
                        mapObject.setVisibleInSelector(false);
                        mapObject.setEditable(false);
                        parentMapObject.addChild(mapObject);
                    }

                    mapObject.setType("point", true);
                    // Unlike the single point, a position here has no size check; it needs at
                    // least two numbers.
                    JSONList coordinates = coordinatesArray.getList(i);
                    double longitude = coordinates.getNumber(0).doubleValue();
                    double latitude = coordinates.getNumber(1).doubleValue();
                    mapObject.setLocation(new Location(latitude, longitude));
                }
            }
        }
        return UnsafeCastUtils.cast(ArrayUtils.newList(parentMapObject));
    }

    /**
     * Writes the parent's location first, then each direct child's in order; objects without a
     * location are skipped. A parent at Location(1, 2) with a child at Location(3, 4) gives [[2,
     * 1], [4, 3]].
     */
    private void updateMultiPointFeature (JSONMap geoJSONFeature, MapObject mapObject, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        setJSONFeatureBasicFields(mapObject, geoJSONFeature, fieldsMapping, language, idPrefix);

        JSONMap geometry = geoJSONFeature.getMap("geometry");
        if (geometry == null) {
            geometry = new SimpleJSONMap();
            geometry.set("type", "MultiPoint");
            geoJSONFeature.set("geometry", geometry);
        }

        JSONList coordinatesArray = new SimpleJSONList();
        geometry.set("coordinates", coordinatesArray);
        if (mapObject.getLocation() != null) {
            JSONList coordinates = new SimpleJSONList();
            coordinates.add(mapObject.getLocation().getLongitude());
            coordinates.add(mapObject.getLocation().getLatitude());
            coordinatesArray.add(coordinates);
        }

        for (MapObject childMapObject : mapObject.getChildren()) {
            if (childMapObject.getLocation() != null) {
                JSONList coordinates = new SimpleJSONList();
                coordinates.add(childMapObject.getLocation().getLongitude());
                coordinates.add(childMapObject.getLocation().getLatitude());
                coordinatesArray.add(coordinates);
            }
        }
    }

    /**
     * Builds one editable path. Its location is set to the first vertex, which gives the line an
     * anchor point; an empty coordinate list leaves the location unset.
     */
    private List<MapObject> transformLineStringToMapObject (JSONMap feature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        MapObject mapObject = new MapObject();
        mapObject.setType("path", false);
        mapObject.setEditable(true);
        setMapObjectBasicFields(mapObject, feature, fieldsMapping, language, idPrefix);

        JSONMap geometry = feature.getMap("geometry");
        if (geometry != null) {
            JSONList coordinatesArray = geometry.getList("coordinates");
            if (coordinatesArray != null) {
                List<Location> geometryLocations = transformCoordinatesToLocations(coordinatesArray);
                mapObject.setGeometryLocations(geometryLocations);
                if (geometryLocations.size() > 0) {
                    mapObject.setLocation(geometryLocations.get(0));
                }
            }
        }

        return UnsafeCastUtils.cast(ArrayUtils.newList(mapObject));
    }

    /**
     * A path with a single location is written as a flat [longitude, latitude] pair by
     * transformLocationsToCoordinates.
     */
    private void updateLineStringFeature (JSONMap geoJSONFeature, MapObject mapObject, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        setJSONFeatureBasicFields(mapObject, geoJSONFeature, fieldsMapping, language, idPrefix);

        JSONMap geometry = geoJSONFeature.getMap("geometry");
        if (geometry == null) {
            geometry = new SimpleJSONMap();
            geometry.set("type", "LineString");
            geoJSONFeature.set("geometry", geometry);
        }

        geometry.set("coordinates", transformLocationsToCoordinates(mapObject.getGeometryLocations()));
    }

    /**
     * Same parent and child split as transformMultiPointToMapObject, but each part is a line: part
     * 0 fills the parent and parts 1..n become children, each anchored at its first vertex.
     */
    private List<MapObject> transformMultiLineStringToMapObjects (JSONMap feature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        MapObject parentMapObject = null;
        JSONMap geometry = feature.getMap("geometry");
        if (geometry != null) {
            JSONList coordinatesArray = geometry.getList("coordinates");
            if (coordinatesArray != null) {
                for (int i = 0; i < coordinatesArray.size(); i++) {
                    MapObject mapObject;
                    if (parentMapObject == null) {
                        mapObject = new MapObject();
                        mapObject.setEditable(false);
                        setMapObjectBasicFields(mapObject, feature, fieldsMapping, language, idPrefix);
                        parentMapObject = mapObject;
                    } else {
                        mapObject = new MapObject();
                        mapObject.setId(UUID.randomUUID().toString());
                        mapObject.setInteractive(true);
                        mapObject.setVisibleInSelector(false);
                        mapObject.setEditable(false);
                        parentMapObject.addChild(mapObject);
                    }

                    mapObject.setType("path", true);
                    JSONList geometryCoordinatesArray = coordinatesArray.getList(i);
                    List<Location> geometryLocations = transformCoordinatesToLocations(geometryCoordinatesArray);
                    mapObject.setGeometryLocations(geometryLocations);
                    if (geometryLocations.size() > 0) {
                        mapObject.setLocation(geometryLocations.get(0));
                    }
                }
            }
        }

        return UnsafeCastUtils.cast(ArrayUtils.newList(parentMapObject));
    }

    /**
     * The parent's line is written first, then the children's in order, matching the order used
     * when reading, so the parts keep their sequence through a read and write.
     */
    private void updateMultiLineStringFeature (JSONMap geoJSONFeature, MapObject mapObject, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        setJSONFeatureBasicFields(mapObject, geoJSONFeature, fieldsMapping, language, idPrefix);

        JSONMap geometry = geoJSONFeature.getMap("geometry");
        if (geometry == null) {
            geometry = new SimpleJSONMap();
            geometry.set("type", "MultiLineString");
            geoJSONFeature.set("geometry", geometry);
        }

        JSONList coordinatesArray = new SimpleJSONList();
        geometry.set("coordinates", coordinatesArray);

        coordinatesArray.add(transformLocationsToCoordinates(mapObject.getGeometryLocations()));
        for (MapObject childMapObject : mapObject.getChildren()) {
            coordinatesArray.add(transformLocationsToCoordinates(childMapObject.getGeometryLocations()));
        }
    }

    /**
     * The parent's ring comes first, then each direct child's ring; the list is set on the
     * geometry only after all rings are added.
     */
    private void updateMultiPolygonFeature (JSONMap geoJSONFeature, MapObject mapObject, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        setJSONFeatureBasicFields(mapObject, geoJSONFeature, fieldsMapping, language, idPrefix);

        JSONMap geometry = geoJSONFeature.getMap("geometry");
        if (geometry == null) {
            geometry = new SimpleJSONMap();
            geometry.set("type", "MultiPolygon");
            geoJSONFeature.set("geometry", geometry);
        }

        // Each polygon is written with a single ring
        JSONList coordinatesArray = new SimpleJSONList();
        coordinatesArray.add(new SimpleJSONList(transformLocationsToCoordinates(mapObject.getGeometryLocations())));
        for (MapObject childMapObject : mapObject.getChildren()) {
            JSONList ringCoordinatesArray = transformLocationsToCoordinates(childMapObject.getGeometryLocations());
            coordinatesArray.add(new SimpleJSONList(ringCoordinatesArray));
        }
        geometry.set("coordinates", coordinatesArray);
    }

    /**
     * Builds one editable path flagged as a polygon. The ring's positions are copied as they are,
     * so a closed ring's repeated last position stays an ordinary location.
     */
    private List<MapObject> transformPolygonToMapObject (JSONMap feature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        MapObject mapObject = new MapObject();
        mapObject.setType("path", false);
        mapObject.setPolygon(true);
        mapObject.setEditable(true);
        setMapObjectBasicFields(mapObject, feature, fieldsMapping, language, idPrefix);

        JSONMap geometry = feature.getMap("geometry");
        if (geometry != null) {
            JSONList coordinatesArray = geometry.getList("coordinates");
            if (coordinatesArray != null && coordinatesArray.size() >= 1) {
                // Only the first ring of the polygon is used, holes are ignored
                List<Location> geometryLocations = transformCoordinatesToLocations(coordinatesArray.getList(0));
                mapObject.setGeometryLocations(geometryLocations);
                if (geometryLocations.size() > 0) {
                    mapObject.setLocation(geometryLocations.get(0));
                }
            }
        }
        
        return UnsafeCastUtils.cast(ArrayUtils.newList(mapObject));
    }

    /**
     * Each polygon i becomes the parent (i = 0) or a child, flagged as a polygon and anchored at
     * its first vertex.
     */
    private List<MapObject> transformMultiPolygonToMapObject (JSONMap feature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        MapObject parentMapObject = null;
        JSONMap geometry = feature.getMap("geometry");
        if (geometry != null) {
            JSONList coordinatesArray = geometry.getList("coordinates");
            if (coordinatesArray != null) {
                for (int i = 0; i < coordinatesArray.size(); i++) {
                    MapObject mapObject;
                    if (parentMapObject == null) {
                        mapObject = new MapObject();
                        mapObject.setEditable(false);
                        setMapObjectBasicFields(mapObject, feature, fieldsMapping, language, idPrefix);
                        parentMapObject = mapObject;
                    } else {
                        mapObject = new MapObject();
                        mapObject.setId(UUID.randomUUID().toString());
                        mapObject.setInteractive(true);
                        mapObject.setVisibleInSelector(false);
                        mapObject.setEditable(false);
                        parentMapObject.addChild(mapObject);
                    }

                    mapObject.setType("path", true);
                    mapObject.setPolygon(true);
                    
                    JSONList polygonCoordinatesArray = coordinatesArray.getList(i);
                    // Only the outer ring, at index 0, of each polygon is read.
                    JSONList geometryCoordinatesArray = polygonCoordinatesArray.getList(0);
                    List<Location> geometryLocations = transformCoordinatesToLocations(geometryCoordinatesArray);
                    mapObject.setGeometryLocations(geometryLocations);
                    if (geometryLocations.size() > 0) {
                        mapObject.setLocation(geometryLocations.get(0));
                    }
                }
            }
        }

        return UnsafeCastUtils.cast(ArrayUtils.newList(parentMapObject));
    }

    /**
     * The coordinates list holds a single ring built from the object's locations.
     */
    private void updatePolygonFeature (JSONMap geoJSONFeature, MapObject mapObject, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        setJSONFeatureBasicFields(mapObject, geoJSONFeature, fieldsMapping, language, idPrefix);

        JSONMap geometry = geoJSONFeature.getMap("geometry");
        if (geometry == null) {
            geometry = new SimpleJSONMap();
            geometry.set("type", "Polygon");
            geoJSONFeature.set("geometry", geometry);
        }

        JSONList coordinatesArray = new SimpleJSONList();
        coordinatesArray.add(transformLocationsToCoordinates(mapObject.getGeometryLocations()));
        geometry.set("coordinates", coordinatesArray);
    }

    /**
     * Each entry of the feature-level "geometries" list goes through transformGeometry, and the
     * results are concatenated in order; a null entry adds nothing because transformGeometry
     * checks for null.
     */
    private List<MapObject> transformGeometryCollectionToMapObjects (final JSONMap featureMap, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
            JSONList geometries;
            List<MapObject> mapObjects = new ArrayList<MapObject>();
            geometries = featureMap.getList("geometries");
            if (geometries != null) {
                for (int i = 0; i < geometries.size(); i++) {
                    JSONMap geometry = geometries.getMap(i);
                    mapObjects.addAll(transformGeometry(geometry, featureMap, fieldsMapping, language, idPrefix));
                }
            }

            return mapObjects;
    }

    /**
     * The id is set once here. The text getters capture the feature map, mappings and language and
     * read them only when invoked, so later changes to the feature's properties show up through
     * the getters. Mapped fields other than the skipped ones become info rows.
     */
    private void setMapObjectBasicFields (MapObject mapObject, final JSONMap jsonFeature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        mapObject.setId(getId(jsonFeature, fieldsMapping, language, idPrefix));
        mapObject.setNameGetter(new MapObject.GetterBlock<MultiValue<String>>() {
            @Override
            public MultiValue<String> get() {
                MultiValue<String> name = null;
                String value = getFeatureName(jsonFeature, fieldsMapping, language);
                if (value != null) {
                    name = new MultiValue<String>(value);
                }
                return name;
            }
        });
        mapObject.setDescriptionGetter(new MapObject.GetterBlock<MultiValue<String>>() {
            @Override
            public MultiValue<String> get() {
                MultiValue<String> description = null;
                String value = getDescription(jsonFeature, fieldsMapping, language);
                if (value != null) {
                    description = new MultiValue<String>(value);
                }
                return description;
            }
        });
        mapObject.setSummaryGetter(new MapObject.GetterBlock<MultiValue<String>>() {
            @Override
            public MultiValue<String> get() {
                MultiValue<String> summary = null;
                String value = getFeatureSummary(jsonFeature, fieldsMapping, language);
                if (value != null) {
                    summary = new MultiValue<String>(value);
                }
                return summary;
            }
        });
        mapObject.setLabelGetter(new MapObject.GetterBlock<MultiValue<String>>() {
            @Override
            public MultiValue<String> get() {
                MultiValue<String> label = null;
                String value = getFeatureLabel(jsonFeature, fieldsMapping, language);
                // Only the label treats a whitespace-only value as absent; the other getters wrap
                // any non-null value.
                if (value != null && !value.trim().isEmpty()) {
                    label = new MultiValue<String>(value);
                }
                return label;
            }
        });
        mapObject.setLinkToGetter(new MapObject.GetterBlock<String>() {
            @Override
            public String get() {
                return getFeatureLinkTo(jsonFeature, fieldsMapping, language);
            }
        });
        // Top-level objects are shown in the selector and are interactive; the multi builders add
        // their children without calling this method, and set those flags separately.
        mapObject.setVisibleInSelector(true);
        mapObject.setInteractive(true);

        // Set the remaining mapped values as info rows
        if (fieldsMapping != null) {
            // These ids are already served by the dedicated getters; "uuid" and "linkTo" are not
            // in the list, so mappings with those ids also become info rows.
            List<?> skippedFields = ArrayUtils.newList("id", "name", "description", "summary", "label");
            if (fieldsMapping != null) {
                for (DatasourceFieldMapping fieldMapping : fieldsMapping) {
                    String id = fieldMapping.getId();
                    if (!skippedFields.contains(id)) {
                        // A mapping exists for this id, so the value is the mapping's multi value
                        // resolved for the language and expanded against the feature; null and
                        // empty strings produce no row.
                        Object value = getFieldValue(id, jsonFeature, fieldsMapping, language);
                        if (value != null && !"".equals(value)) {
                            Info info = new Info();
                            info.setId(id);
                            info.setName(fieldMapping.getLabel());
                            // The mapping type's toString is lowercased for the info row.
                            info.setType(fieldMapping.getType().toString().toLowerCase());
                            info.setValue(new MultiValue<String>(value.toString()));
                            info.setHidden(fieldMapping.isHidden());
                            mapObject.addInfo(info);
                        }
                    }
                }
            }
        }

        // Stores the feature's properties map itself, the same one the getters read.
        mapObject.setProperties(jsonFeature.getMap("properties"));
    }

    /**
     * Only "id" is written; the text fields are carried in "properties" by convertToGeoJSON.
     */
    private void setJSONFeatureBasicFields (MapObject mapObject, JSONMap feature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        String id = mapObject.getId(); // The id prefix is removed before writing the id back to the feature
        if (id != null && idPrefix != null) {
            id = id.replace(idPrefix, "");
        }

        feature.set("id", id);
    }

    /**
     * Resolution order: the feature's "id", then the "id" field, then "uuid", each through
     * getFieldValue so a mapping overrides the property, then a random UUID; the prefix is
     * prepended last. With no "id", properties {"uuid":"abc"} and prefix "p:", the result is
     * "p:abc".
     */
    private String getId (JSONMap jsonFeature, final List<DatasourceFieldMapping> fieldsMapping, String language, String idPrefix) {
        String id = jsonFeature.getString("id");
        if (id == null) { // Check if the id is mapped in the datasource
            id = StringUtils.toString(getFieldValue("id", jsonFeature, fieldsMapping, language));
            if ((id == null || "".equals(id)) && (id == null || "".equals(id))) {
                id = StringUtils.toString(getFieldValue("uuid", jsonFeature, fieldsMapping, language));
            }
        }

        if (id == null || "".equals(id)) {
            // A random id differs on every parse of the same document.
            id = UUID.randomUUID().toString();
        }

        return idPrefix != null? idPrefix + id : id;
    }

    /**
     * Each position [longitude, latitude, ...] becomes Location(latitude, longitude); extra
     * elements such as altitude are ignored and non-list entries are skipped. [[2.0, 48.0], [3.0,
     * 49.0]] gives Location(48, 2) and Location(49, 3).
     */
    private List<Location> transformCoordinatesToLocations (JSONList coordinatesArray) {
        List<Location> geometryLocations = new ArrayList<Location>();
        for (int i = 0; i < coordinatesArray.size(); i++) {
            JSONList coordinates = coordinatesArray.getList(i);
            if (coordinates != null) {
                geometryLocations.add(new Location(coordinates.getNumber(1).doubleValue(), coordinates.getNumber(0).doubleValue()));
            }
        }
        return geometryLocations;
    }

    /**
     * Two or more locations give nested pairs, [[2, 48], [3, 49]]; exactly one location gives a
     * flat pair, [2, 48]. A null list gives an empty list.
     */
    private JSONList transformLocationsToCoordinates (List<Location> geometryLocations) {
        JSONList coordinatesArray = new SimpleJSONList();
        if (geometryLocations != null) {
            for (Location geometryLocation : geometryLocations) {
                if (geometryLocations.size() > 1) {
                    coordinatesArray.add(new SimpleJSONList(geometryLocation.getLongitude(), geometryLocation.getLatitude()));
                } else {
                    coordinatesArray.add(geometryLocation.getLongitude());
                    coordinatesArray.add(geometryLocation.getLatitude());
                }
            }
        }
        return coordinatesArray;
    }

    /**
     * Falls back in three steps: the known name keys, then the first usable string property, then
     * the feature id. With no name keys and properties {"_internal":"x", "city":"Lyon"}, the
     * result is "Lyon".
     */
    public String getFeatureName(JSONMap featureMap, List<DatasourceFieldMapping> fieldsMapping, String language) {
        String name = null;
        for (String nameField : NAME_FIELD_NAMES) {
            name = StringUtils.toString(getFieldValue(nameField, featureMap, fieldsMapping, language));
            if (name != null && !"".equals(name.trim())) {
                break;
            }
        }

        // Couldn't find a feature property that matches any of the name field names.
        // Fall back to the first string property whose key does not start with "_" and whose value does not start with "temp_id_"
        if (name == null || "".equals(name.trim())) {
            JSONMap properties = featureMap.getMap("properties");
            if (properties != null) {
                // Keys are visited in the JSONMap's own key order, so which property wins depends
                // on that order.
                for (String propertyKey : properties.keySet()) {
                    if (propertyKey.startsWith("_")) {
                        continue;
                    }

                    Object value = properties.get(propertyKey);
                    if (value instanceof String) {
                        String valueString = (String) value;
                        // Values starting with "temp_id_" are never used as names.
                        if (valueString.startsWith("temp_id_")) {
                            continue;
                        }
                        if (valueString != null && !valueString.trim().equals("")) {
                            name = valueString;
                            break;
                        }
                        name = valueString;
                    }
                }
            }
        }

        // Still couldn't find a valid name. Let's try to use the id field
        if ((name == null || "".equals(name.trim())) && featureMap.hasValue("id")) {
            if (!featureMap.getString("id").startsWith("temp_id_")) {
                name = Integer.toString(featureMap.getInt("id"));
            }
            else {
                name = null;
            }
        }
        return name;
    }

    /**
     * Returns the first non-blank value; when every key is blank or absent, the value from the
     * last key tried is returned, so a lone "description":"  " still yields null because later
     * keys are absent.
     */
    private String getDescription(JSONMap featureMap, List<DatasourceFieldMapping> fieldsMapping, String language) {
        String description = null;
        for (String nameField : DESCRIPTION_FIELD_NAMES) {
            description = StringUtils.toString(getFieldValue(nameField, featureMap, fieldsMapping, language));
            if (description != null && !"".equals(description.trim())) {
                break;
            }
        }
        return description;
    }

    /**
     * Same first-non-blank rule as getDescription, over the summary keys.
     */
    public String getFeatureSummary(JSONMap featureMap, List<DatasourceFieldMapping> fieldsMapping, String language) {
        String description = null;
        for (String nameField : SUMMARY_FIELD_NAMES) {
            description = StringUtils.toString(getFieldValue(nameField, featureMap, fieldsMapping, language));
            if (description != null && !"".equals(description.trim())) {
                break;
            }
        }
        return description;
    }

    /**
     * Can return a blank string; the label getter in setMapObjectBasicFields turns that into no
     * label.
     */
    private String getFeatureLabel(JSONMap featureMap, List<DatasourceFieldMapping> fieldsMapping, String language) {
        String label = null;
        for (String labelField : LABEL_FIELD_NAMES) {
            label = StringUtils.toString(getFieldValue(labelField, featureMap, fieldsMapping, language));
            if (label != null && !"".equals(label.trim())) {
                break;
            }
        }
        return label;
    }

    /**
     * Only the "linkTo" key is read, through the same mapping and language resolution as the other
     * text fields.
     */
    private String getFeatureLinkTo(JSONMap featureMap, List<DatasourceFieldMapping> fieldsMapping, String language) {
        String linkTo = null;
        for (String linkField : LINK_TO_FIELD_NAMES) {
            linkTo = StringUtils.toString(getFieldValue(linkField, featureMap, fieldsMapping, language));
            if (linkTo != null && !"".equals(linkTo.trim())) {
                break;
            }
        }
        return linkTo;
    }

    /**
     * A mapping whose id equals the key replaces the property: its configured multi value is
     * resolved for the language and expanded against the feature. Without a mapping, a string
     * property goes through the same resolution, while numbers, booleans, lists and maps are
     * returned as they are. A feature without "properties" gives null even when a mapping exists.
     * For example, property "name":"Parc" with no mapping becomes MultiValue("Parc"), then its
     * value for the language, then token expansion.
     */
    private Object getFieldValue(String key, JSONMap jsonFeature, List<DatasourceFieldMapping> fieldsMapping, String language) {
        Object value = null;
        if (key != null) {
            if (jsonFeature != null) {
                JSONMap properties = jsonFeature.getMap("properties");
                if (properties != null) {
                    // The mapping wins even when the feature also has a property with the same
                    // key.
                    DatasourceFieldMapping mapping = findMappingById(key, fieldsMapping);
                    MultiValue mappedValues = null;
                    if (mapping != null) {
                        mappedValues = mapping.getValue();
                        value = mappedValues;
                    }
                    else {
                        value = properties.get(key); // No mapping, read the raw property
                        if (value instanceof String) { // String properties are resolved like mapped values
                            mappedValues = new MultiValue<String>((String) value);
                            value = mappedValues;
                        }
                    }

                    // Multi-values are resolved for the requested language; other raw values are returned as they are
                    if (mappedValues != null) {
                        value = resolveMappingValue(jsonFeature, mappedValues, language);
                    }
                }
            }
        }
        return value;
    }
    /**
     * Returns the first mapping with a matching id, so later duplicates are never used; a null
     * list gives null.
     */
    private DatasourceFieldMapping findMappingById (String id, List<DatasourceFieldMapping> fieldsMapping) {
        if (fieldsMapping != null) {
            for (DatasourceFieldMapping mapping : fieldsMapping) {
                String mappingId = mapping.getId();
                if (ObjectUtils.areValuesEqual(id, mappingId)) {
                    return mapping;
                }
            }
        }
        return null;
    }

    /**
     * Tokens are expanded against the whole feature map; when the multi value yields null for the
     * language, expansion is skipped and null is returned.
     */
    private String resolveMappingValue(JSONMap featureAsJSONMap, MultiValue<String> mappedValues, String language) {
        String value = mappedValues.get(language);
        if (value != null) {
            value = this.tokenResolver.resolveTextTokens(new GeoJSONFeatureMapTokenDataObject(featureAsJSONMap), value);
        }
        return value;
    }


    /**
     * loadFeaturesFromGeoJSON reports through one of these methods; success may carry null when
     * the asset had no bytes.
     */
    public interface LoadCallback {
        public void handleSuccess (List<MapObject> mapObjects);
        public void handleFailure (OndagoError error);
    }

}
