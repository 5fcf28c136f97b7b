/*
 * Builds default point map objects and their pin styles. It also reads and writes map objects,
 * their media and HTML reports under a publisher's Firestore path, using the base service's
 * Firestore, storage and function helpers. Loading a map's objects is a chain: a security
 * visibility lookup, then a visibility-filtered query, then a query for the user's own objects,
 * and finally the objects held in an in-memory temporary cache are appended. That cache and the
 * temporary-save listeners are shared instance state, keyed by publisher, bundle and map id joined
 * with underscores. saveMapObjectLocallyAndTemporarily fills the cache, while
 * removeMapObjectFromSaveTemporarilyCache and saveMapObject drain it. Results reach callers only
 * through callbacks.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MediaConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapObjectConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.model.implementation.MapStyleNewMapControlStyle;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Media;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Inherits the Firestore read, write, delete, upload and function-call helpers that every remote
 * operation below goes through.
 */
public class MapObjectService extends BaseOndagoAPIService {
    private final GenericBitmapFactory bitmapFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final SecurityManager securityManager;
    private final V110MapObjectConverter mapObjectConverter;
    private final V2MediaConverter mediaConverter;
    /**
     * Temporary map objects per key "publisherId_bundleId_mapId"; a list can hold the same id more
     * than once, since adding never checks for an existing entry.
     */
    private Map<String, List<MapObject>> temporarilyMapObjects;
    /**
     * Listeners keyed the same way as the temporary objects, but every listener hears every add
     * and remove whatever key it was registered under.
     */
    private Map<String, TemporarilySavedMapObjectCallback> temporarilySavedMapObjectCallbacks;

    public MapObjectService(GenericBitmapFactory bitmapFactory, GenericBitmapRepository bitmapRepository, NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, FileLocator fileLocator, NumberFactory numberFactory, NewNotificationManager newNotificationManager, ApplicationConfiguration configuration, SecurityManager securityManager) {
        super(networkManager, environment, firebaseManager, asyncManager, configuration);
        this.bitmapFactory = bitmapFactory;
        this.bitmapRepository = bitmapRepository;
        this.securityManager = securityManager;
        // The map object converter is handed this service and the bundles installation path, and
        // is shared by all load and save calls, so its setup state carries from one call to the
        // next.
        mapObjectConverter = new V110MapObjectConverter(fileLocator.bundlesInstallationPath(), numberFactory, newNotificationManager, configuration, this, bitmapFactory, asyncManager);
        mediaConverter = new V2MediaConverter();
        temporarilyMapObjects = new HashMap<String, List<MapObject>>();
        temporarilySavedMapObjectCallbacks = new HashMap<String, TemporarilySavedMapObjectCallback>();
    }

    /**
     * Returns a new unsaved point with a random UUID id, draggable, editable, suggestible and
     * subscribable as asked, always interactive, actionable and shown in the selector, and stamped
     * with the current time. The Evouala resource and feature ids start at -1. For a signed-in
     * non-anonymous user the creator name is the display name, or the email when the display name
     * is null or blank; for example a display name of "  " trims to "" and the email is used.
     */
    public MapObject createDefaultPointMapObject(Location where, boolean draggable, boolean editable, boolean suggestible, boolean subscribable, AuthenticatedUser authenticatedUser, MapObject.POIType poiType) {
        MapObject mapObject = new MapObject();
        mapObject.setId(UUID.randomUUID().toString());
        mapObject.setType("point", false);
        mapObject.setDraggable(draggable);
        mapObject.setEditable(editable);
        mapObject.setSuggestible(suggestible);
        mapObject.setSubscribable(subscribable);
        mapObject.setInteractive(true);
        mapObject.setActionable(true);
        mapObject.setVisibleInSelector(true);
        mapObject.setLocation(where);
        mapObject.setStyle(new MultiValue<MapStyle>(newDefaultPointMapObjectStyle(poiType)));
        mapObject.setCreationDate(System.currentTimeMillis());
        mapObject.setEvoualaResourceId(-1);
        mapObject.setEvoualaFeatureId(-1);
        // A null or anonymous user leaves both creator fields unset.
        if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
            String userName = authenticatedUser.getDisplayName();
            if (userName == null || userName.trim().equals("")) {
                userName = authenticatedUser.getEmail();
            }
            mapObject.setCreatedBy(userName);
            mapObject.setCreatedByUserId(authenticatedUser.getUID());
        }
        return mapObject;
    }

    /**
     * Picks the pin by POI type: terrain report and emergency get their own pin and no text
     * styling, while any other type, or null, gets the dark blue pin with black 15-point text
     * outlined in white. Every branch then shares a 50x50 size whose origin offset (25, 50) is
     * half the width and the full height.
     */
    public MapStyle newDefaultPointMapObjectStyle(MapObject.POIType poiType) {
        MapStyle mapStyle = new MapStyle();
        if (poiType != null) {
            switch (poiType) {
                case TERRAIN_REPORT: {
                    mapStyle.setId("terrain_report_point_style");
                    mapStyle.setEmbeddedIconId("terrainReportPin");
                    mapStyle.setImageBitmap(bitmapRepository.getOrCreateMapObjectMapIconFromId("terrainReportPin"));
                }break;
                case EMERGENCY: {
                    mapStyle.setId("emergency_point_style");
                    mapStyle.setEmbeddedIconId("emergencyPin");
                    mapStyle.setImageBitmap(bitmapRepository.getOrCreateMapObjectMapIconFromId("emergencyPin"));
                }break;
                default: {
                    mapStyle.setId("default_point_style");
                    mapStyle.setEmbeddedIconId("darkBluePin");
                    mapStyle.setTextOutlineColor(Color.WHITE);
                    mapStyle.setTextColor(Color.BLACK);
                    mapStyle.setFontSize(15);
                    mapStyle.setTextOutlineWidth(1.0f);
                    mapStyle.setImageBitmap(bitmapRepository.getOrCreateMapObjectMapIconFromId("darkBluePin"));
                }
            }
        } else {
            // Repeats the default case because the switch is only reached with a non-null type;
            // switching on a null enum would throw NullPointerException.
            mapStyle.setId("default_point_style");
            mapStyle.setEmbeddedIconId("darkBluePin");
            mapStyle.setTextOutlineColor(Color.WHITE);
            mapStyle.setTextColor(Color.BLACK);
            mapStyle.setFontSize(15);
            mapStyle.setTextOutlineWidth(1.0f);
            mapStyle.setImageBitmap(bitmapRepository.getOrCreateMapObjectMapIconFromId("darkBluePin"));
        }
        mapStyle.setScalable(0);
        mapStyle.setSize(new Size(50, 50));
        mapStyle.setOriginOffset(new Point(25, 50));
        return mapStyle;
    }

    /**
     * Builds one style per listed pin, eleven in all, each with id name + "Style" (for example
     * "redPin" gives "redPinStyle") and the same text, size and offset settings as the default
     * point style. outlineColor is used only by the MapStyleNewMapControlStyle wrapper, not by the
     * MapStyle itself.
     */
    public List<NewMapControlStyle> newDefaultLocalPointMapObjectStyles(int outlineColor) {
        List<NewMapControlStyle> newMapStyles = new ArrayList<NewMapControlStyle>();
        for (String name: ArrayUtils.newList("redPin", "greenPin", "bluePin", "yellowPin", "darkBluePin", "orangePin", "blackPin", "grayPin", "magentaPin", "cyanPin", "redPinExclamation")) {
            MapStyle mapStyle = new MapStyle();
            mapStyle.setId(name+"Style");
            mapStyle.setEmbeddedIconId(name);
            mapStyle.setTextOutlineColor(Color.WHITE);
            mapStyle.setTextColor(Color.BLACK);
            mapStyle.setFontSize(15);
            mapStyle.setTextOutlineWidth(1.0f);
            mapStyle.setImageBitmap(bitmapRepository.getOrCreateMapObjectMapIconFromId(name));
            mapStyle.setScalable(0);
            mapStyle.setSize(new Size(50, 50));
            mapStyle.setOriginOffset(new Point(25, 50));
            newMapStyles.add(new MapStyleNewMapControlStyle(mapStyle, bitmapRepository, outlineColor));
        }
        return newMapStyles;
    }

    /**
     * Registers the optional listener under publisherId_bundleId_mapId, where the map id part
     * becomes "null" when map is null. It then loads only when both bundle id and map are given. A
     * null publisher id falls back to "ondago" for the query, but the listener key keeps "null".
     */
    public void loadMapObjects(final String consumerUserId, final String publisherId, final String mapBundleId, final com.raldelio.ondagocommon.model.Map map, final TemporarilySavedMapObjectCallback temporarilySavedMapObjectCallback, final ReadCallback<List<MapObject>> callback) {
        if (temporarilySavedMapObjectCallback != null) {
            // One callback per map: a later load of the same map replaces the earlier one.
            temporarilySavedMapObjectCallbacks.put(publisherId + "_" + mapBundleId + "_" + (map != null ? map.getId() : null), temporarilySavedMapObjectCallback);
        }
        if (mapBundleId != null && map != null) {
            internalLoadMapObjects(consumerUserId, publisherId == null ? "ondago" : publisherId, mapBundleId, map, callback);
        } else {
            // On this path the callback runs before loadMapObjects returns, with an empty list
            // rather than a failure.
            callback.handleSuccess(new ArrayList<MapObject>());
        }
    }

    /**
     * Reads the single document /publishers/{publisherId}/mapObjects/{mapObjectId}; a missing id
     * or a null document both end in success with null rather than failure.
     */
    public void loadMapObject(String publisherId, String mapObjectId, final ReadCallback<MapObject> callback) {
        if (publisherId != null && mapObjectId != null) {
            getDocumentFromFirestore("/publishers/"+ publisherId +"/mapObjects/"+ mapObjectId, new ReadCallback<JSONMap>() {
                @Override
                public void handleSuccess(JSONMap jsonMap) {
                    if (jsonMap != null) {
                        MapObject mapObject = mapObjectConverter.convert(jsonMap);
                        callback.handleSuccess(mapObject);
                    } else {
                        callback.handleSuccess(null);
                    }
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleFailure(ondagoError);
                }
            });
        } else {
            callback.handleSuccess(null);
        }
    }

    /**
     * Chains three steps, each started inside the previous callback: get the caller's visibility
     * level for this publisher, bundle and map; query objects whose level for this map is at most
     * that level; then query the objects this user created on the map. Results are merged,
     * temporary objects for the key are appended, and the callback fires once, either on success
     * or on the first failing step.
     */
    private void internalLoadMapObjects(String userId, final String publisherId, final String bundleId, final com.raldelio.ondagocommon.model.Map map, final ReadCallback<List<MapObject>> callback) {
        // The query gets its where clause only later, once the visibility level is known.
        final FirestoreQuery query = FirestoreQuery.create("/publishers/" + publisherId + "/mapObjects");
        final SecurityContext securityContext = SecurityContext.create();
        if (publisherId != null) {
            securityContext.forPublisher(publisherId);
        }
        if (bundleId != null) {
            securityContext.forMapBundle(bundleId);
        }
        if (map != null && map.getId() != null) {
            securityContext.forMap(map.getId());
        }
        securityManager.getVisibilityLevel(securityContext, new SecurityManager.VisibilityLevelCallback() {
            @Override
            public void handleVisibilityLevel(int visibilityLevel) {
                // Example: a visibility level of 2 keeps objects whose visibilityLevelByMapIds
                // entry for this map is 2 or lower.
                query.where("visibilityLevelByMapIds." + map.getId(), FirestoreQuery.Operator.LESS_OR_EQUALS, visibilityLevel);
                queryFirestore(query, new ReadCallback<JSONList>() {
                    @Override
                    public void handleSuccess(JSONList jsonMapList) {
                        final List<MapObject> mapObjects = new ArrayList<MapObject>();
                        if (jsonMapList != null) {
                            // The converter is set up with this bundle and map before converting;
                            // the second convert below reuses that setup without calling setup
                            // again.
                            mapObjectConverter.setup(bundleId, null, map);
                            mapObjects.addAll(mapObjectConverter.convert(jsonMapList));
                        }
                        // Also load the map objects created by the user himself on this map
                        final FirestoreQuery query2 = FirestoreQuery.createFrom(query);
                        // The copy carries the first query's visibility condition, which is
                        // cleared so the user's own objects come back at any visibility level.
                        query2.clearWhere();
                        query2.where("createdByUserId", FirestoreQuery.Operator.EQUALS, userId);
                        query2.where("mapIds." + map.getId(), FirestoreQuery.Operator.EQUALS, true);
                        queryFirestore(query2, new ReadCallback<JSONList>() {
                            @Override
                            public void handleSuccess(JSONList jsonMapList) {
                                List<MapObject> userMapObjects = mapObjectConverter.convert(jsonMapList);
                                // Objects already returned by the first query are skipped by id,
                                // so an object that is both visible and user-created appears once.
                                // The lookup is linear, so n user objects against m visible ones
                                // costs up to n*m comparisons.
                                for (MapObject mapObject: userMapObjects) {
                                    MapObject existingMapObject = findMapObjectById(mapObject.getId(), mapObjects);
                                    if (existingMapObject == null) {
                                        mapObjects.add(mapObject);
                                    }
                                }
                                // Temporary objects are appended without any duplicate check
                                // against the Firestore results.
                                String loadTemporarilyMapObjectsKey = publisherId + "_" + bundleId + "_" + map.getId();
                                List<MapObject> tempMapObjects = temporarilyMapObjects.get(loadTemporarilyMapObjectsKey);
                                if (tempMapObjects != null) {
                                    mapObjects.addAll(tempMapObjects);
                                }
                                callback.handleSuccess(mapObjects);
                            }

                            @Override
                            public void handleFailure(OndagoError ondagoError) {
                                callback.handleFailure(ondagoError);
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                        callback.handleFailure(ondagoError);
                    }
                });
            }
        });
    }

    /**
     * Gives the object a random UUID only when its id is null; an empty id is kept, unlike in
     * saveMapObject. It then appends the object to the list for publisherId_bundleId_mapId,
     * creating the list on first use, and tells every registered listener. Nothing is written to
     * Firestore; the object only shows up in later loads for the same key.
     */
    public String saveMapObjectLocallyAndTemporarily(String publisherId, String bundleId, String mapId, MapObject mapObject) {
        String mapObjectId = mapObject.getId();
        if (mapObjectId == null) {
            mapObjectId = UUID.randomUUID().toString();
            mapObject.setId(mapObjectId);
        }
        String uploadMapObjectsToStackTempKey = publisherId + "_" + bundleId + "_" + mapId;
        List<MapObject> tempMapObjects = temporarilyMapObjects.get(uploadMapObjectsToStackTempKey);
        if (tempMapObjects == null) {
            tempMapObjects = new ArrayList<MapObject>();
            temporarilyMapObjects.put(uploadMapObjectsToStackTempKey, tempMapObjects);
        }
        tempMapObjects.add(mapObject);
        for (TemporarilySavedMapObjectCallback temporarilySavedMapObjectCallback: temporarilySavedMapObjectCallbacks.values()) {
            temporarilySavedMapObjectCallback.handleMapObjectAdded(mapObject);
        }
        return mapObjectId;
    }

    /**
     * Rebuilds the list for the key without any object whose id matches, so every duplicate of the
     * id is dropped. Only the first match is returned and announced to the listeners. A null id or
     * an unknown key returns null and notifies nobody. When the key exists, the filtered list
     * replaces the old one even if nothing was removed.
     */
    public MapObject removeMapObjectFromSaveTemporarilyCache(String publisherId, String bundleId, String mapId, String mapObjectId) {
        MapObject mapObjectToRemove = null;
        if (mapObjectId == null) {
            return null;
        }
        String uploadMapObjectsToStackTempKey = publisherId + "_" + bundleId + "_" + mapId;
        List<MapObject> tempMapObjects = temporarilyMapObjects.get(uploadMapObjectsToStackTempKey);
        if (tempMapObjects != null) {
            List<MapObject> newTempMapObjects = new ArrayList<MapObject>();
            for (MapObject mapObject: tempMapObjects) {
                if (!mapObjectId.equals(mapObject.getId())) {
                    newTempMapObjects.add(mapObject);
                } else if (mapObjectToRemove == null) {
                    mapObjectToRemove = mapObject;
                }
            }
            temporarilyMapObjects.put(uploadMapObjectsToStackTempKey, newTempMapObjects);
        }
        if (mapObjectToRemove != null) {
            for (TemporarilySavedMapObjectCallback temporarilySavedMapObjectCallback: temporarilySavedMapObjectCallbacks.values()) {
                temporarilySavedMapObjectCallback.handleMapObjectRemoved(mapObjectToRemove);
            }
        }
        return mapObjectToRemove;
    }

    /**
     * Without a user, this fails with userIdNotSpecified; with a null object, it succeeds without
     * writing. Otherwise it fills in a missing or blank id, adds bundleId and mapId to the
     * object's lists if absent, and attaches Evouala info. It also gives unnamed terrain report
     * and emergency objects a default name in two languages. Finally it drops the object from the
     * temporary cache for this key and writes the converted document.
     */
    public void saveMapObject(AuthenticatedUser authenticatedUser, String publisherId, String bundleId, String mapId, MapObject mapObject, WriteCallback callback) {
        if (authenticatedUser != null) {
            if (mapObject != null) {
                String mapObjectId = mapObject.getId();
                if (mapObjectId == null || mapObjectId.trim().equals("")) {
                    mapObjectId = UUID.randomUUID().toString();
                    mapObject.setId(mapObjectId);
                }
                List<String> mapObjectBundleIds = mapObject.getBundleIds();
                if (mapObjectBundleIds == null) {
                    mapObjectBundleIds = new ArrayList<String>();
                    mapObject.setBundleIds(mapObjectBundleIds);
                }
                // Adding only when absent keeps a repeated save of the same object from listing
                // the bundle twice; the map id below follows the same rule.
                if (!mapObjectBundleIds.contains(bundleId)) {
                    mapObjectBundleIds.add(bundleId);
                }
                List<String> mapObjectMapIds = mapObject.getMapIds();
                if (mapObjectMapIds == null) {
                    mapObjectMapIds = new ArrayList<String>();
                    mapObject.setMapIds(mapObjectMapIds);
                }
                if (!mapObjectMapIds.contains(mapId)) {
                    mapObjectMapIds.add(mapId);
                }
                setEvoualaInfoIfNecessary(mapObject, authenticatedUser);
                // Only a null name is replaced, and only for these two POI types; other types keep
                // a null name.
                if (mapObject.getPOIType() != null && mapObject.getName() == null) {
                    if (mapObject.getPOIType().equals(MapObject.POIType.TERRAIN_REPORT)) {
                        mapObject.setName(MapObjectServiceResources.TERRAIN_REPORT_POI_TYPE_DEFAULT_NAME.toMultiValue());
                    } else if (mapObject.getPOIType().equals(MapObject.POIType.EMERGENCY)) {
                        mapObject.setName(MapObjectServiceResources.EMERGENCY_POI_TYPE_DEFAULT_NAME.toMultiValue());
                    }
                }
                // The object leaves the temporary cache, and listeners hear of the removal, before
                // the write starts, so this happens whatever the write's outcome. The cache key
                // uses the given publisherId, not the "ondago" fallback.
                removeMapObjectFromSaveTemporarilyCache(publisherId, bundleId, mapId, mapObjectId);
                // Example: with a null publisherId and id "abc", the document path is
                // /publishers/ondago/mapObjects/abc.
                writeDocumentToFirestore("/publishers/" + (publisherId == null ? "ondago" : publisherId) + "/mapObjects/"+ mapObject.getId(), mapObjectConverter.convert(mapObject), callback);
            } else {
                callback.handleSuccess();
            }
        } else {
            callback.handleFailure(OndagoErrors.userIdNotSpecified());
        }
    }

    public void deleteMapObject(AuthenticatedUser authenticatedUser, String publisherId, String bundleId, String mapId, MapObject mapObject, final WriteCallback callback) {
        if (authenticatedUser != null) {
            if (mapObject != null) {
                // Deletion is done by flagging the map object and saving it
                mapObject.setToDelete(true);
                // The flag travels through saveMapObject, so that method's id, bundle, map, naming
                // and cache handling all apply to deletions too.
                saveMapObject(authenticatedUser, publisherId, bundleId, mapId, mapObject, callback);
            } else {
                callback.handleSuccess();
            }
        } else {
            callback.handleFailure(OndagoErrors.userIdNotSpecified());
        }
    }

    public void loadMapObjectImages(String publisherId, String mapObjectId, final MediaDownloadCallback callback) {
        if (publisherId == null) {
            callback.handleFailure(OndagoErrors.publisherIdNotSpecified());
        } else if (mapObjectId == null) {
            callback.handleFailure(OndagoErrors.mapObjectIdNotSpecified());
        } else {
            String mediaCollectionPath = "/publishers/"+ publisherId +"/mapObjects/" + mapObjectId + "/media";
            getCollectionFromFirestore(mediaCollectionPath, new ReadCallback<JSONList>() {
                @Override
                public void handleSuccess(JSONList jsonMediaList) {
                    List<Media> media = mediaConverter.convert(jsonMediaList);
                    for (Media oneMedia: media) {
                        String filePath = "publishers/"+ publisherId +"/mapObjects/" + mapObjectId + "/media/"+ oneMedia.getId();
                        oneMedia.setBitmap(bitmapFactory.createFromUrl("f_storage://" + filePath, 0, 0, false, true, null));
                    }
                    callback.handleSuccess(media);
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleFailure(ondagoError);
                }
            });
        }
    }

    /**
     * Works like loadMapObjectImages, but stores the storage path on each media as its video path
     * instead of creating a bitmap. Every entry in the subcollection gets one, whatever its media
     * type.
     */
    public void loadMapObjectVideos(String publisherId, String mapObjectId, final MediaDownloadCallback callback) {
        if (publisherId == null) {
            callback.handleFailure(OndagoErrors.publisherIdNotSpecified());
        } else if (mapObjectId == null) {
            callback.handleFailure(OndagoErrors.mapObjectIdNotSpecified());
        } else {
            String mediaCollectionPath = "/publishers/"+ publisherId +"/mapObjects/" + mapObjectId + "/media";
            getCollectionFromFirestore(mediaCollectionPath, new ReadCallback<JSONList>() {
                @Override
                public void handleSuccess(JSONList jsonMediaList) {
                    List<Media> media = mediaConverter.convert(jsonMediaList);
                    for (Media oneMedia: media) {
                        oneMedia.setVideoPath("publishers/" + publisherId + "/mapObjects/" + mapObjectId + "/media/" + oneMedia.getId());
                    }
                    callback.handleSuccess(media);
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleFailure(ondagoError);
                }
            });
        }
    }

    /**
     * Checks the ids and the bitmap, then uploads the bitmap bytes under a new UUID. Only after
     * the upload succeeds does it write the media document with that same id, so this method
     * writes no document for a failed upload. The id doubles as the file name, and a null user
     * leaves the owner unset.
     */
    public void addImageToMapObject(AuthenticatedUser authenticatedUser, String publisherId, String mapObjectId, GenericBitmap bitmap, final MediaSavedCallback callback) {
        if (publisherId == null) {
            callback.handleFailure(OndagoErrors.publisherIdNotSpecified());
        } else if (mapObjectId == null) {
            callback.handleFailure(OndagoErrors.mapObjectIdNotSpecified());
        } else if (bitmap == null) {
            callback.handleFailure(OndagoErrors.nothingToWrite());
        } else {
            String mediaId = UUID.randomUUID().toString();
            String filePath = "publishers/"+ publisherId +"/mapObjects/" + mapObjectId + "/media/"+ mediaId;
            final byte[] imageData = bitmap.toByteArray();
            final Media media = new Media();
            media.setId(mediaId);
            media.setFilename(mediaId);
            media.setType(Media.Type.IMAGE);
            if (authenticatedUser != null) {
                media.setOwnerUserId(authenticatedUser.getUID());
            }
            // The document is converted before the upload starts, so every media field must
            // already be set by this point.
            final JSONMap jsonMap = mediaConverter.convert(media);
            uploadFile(filePath, imageData, new FirebaseManager.UploadCallback() {
                @Override
                public void handleSuccess(String fileUrl) {
                    // Same segments as the uploaded file's storage path, but with a leading slash,
                    // addressing the Firestore media document.
                    writeDocumentToFirestore("/publishers/"+ publisherId +"/mapObjects/" + mapObjectId + "/media/"+ media.getId(), jsonMap, new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            if (callback != null) {
                                callback.handleSuccess(media);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError ondagoError) {
                            if (callback != null) {
                                callback.handleFailure(ondagoError);
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    if (callback != null) {
                        callback.handleFailure(ondagoError);
                    }
                }
            });
        }
    }

    /**
     * Deletes the media document first and the stored file only after that succeeds. If the file
     * deletion fails, the document is already gone and the callback receives the file failure.
     */
    public void removeImageFromMapObject(String publisherId, final String mapObjectId, final String mediaId, final WriteCallback callback) {
        if (publisherId == null) {
            callback.handleFailure(OndagoErrors.publisherIdNotSpecified());
        } else if (mapObjectId == null) {
            callback.handleFailure(OndagoErrors.mapObjectIdNotSpecified());
        } else {
            deleteDocumentFromFirestore("/publishers/"+ publisherId +"/mapObjects/" + mapObjectId + "/media/"+ mediaId, new WriteCallback() {
                @Override
                public void handleSuccess() {
                    String filePath = "publishers/"+ publisherId +"/mapObjects/" + mapObjectId + "/media/"+ mediaId;
                    deleteFile(filePath, new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            if (callback != null) {
                                callback.handleSuccess();
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError ondagoError) {
                            if (callback != null) {
                                callback.handleFailure(ondagoError);
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    if (callback != null) {
                        callback.handleFailure(ondagoError);
                    }
                }
            });
        }
    }

    /**
     * Acts only when the user has an Evouala token; otherwise any Evouala info already on the
     * object is left as it is. The four values are copied from the user under fixed keys.
     */
    private void setEvoualaInfoIfNecessary(MapObject mapObject, AuthenticatedUser authenticatedUser) {
        if (authenticatedUser.getEvoualaAuthToken() != null) {
            JSONMap evoualaInfo = new SimpleJSONMap();
            evoualaInfo.put("authToken", authenticatedUser.getEvoualaAuthToken());
            evoualaInfo.put("serverName", authenticatedUser.getEvoualaServerName());
            evoualaInfo.put("username", authenticatedUser.getEvoualaUsername());
            evoualaInfo.put("password", authenticatedUser.getEvoualaPassword());
            mapObject.setEvoualaInfo(evoualaInfo);
        }
    }

    /**
     * Calls the loadMapObjectHTMLReport function with the two ids and passes back its "html"
     * string. Missing ids, or a null result, give success with null. The result is cast to
     * JSONMap, so any other JSON shape throws ClassCastException.
     */
    public void loadMapObjectHTMLReport(String publisherId, String mapObjectId, final ReadCallback<String> callback) {
        if (publisherId != null && mapObjectId != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("publisherId", publisherId);
            data.put("mapObjectId", mapObjectId);
            callFirebaseFunction("loadMapObjectHTMLReport", data, new ReadCallback<JSON>() {
                @Override
                public void handleSuccess(JSON json) {
                    if (json != null) {
                        JSONMap jsonMap = (JSONMap) json;
                        String html = jsonMap.getString("html");
                        callback.handleSuccess(html);
                    } else {
                        callback.handleSuccess(null);
                    }
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleFailure(ondagoError);
                }
            });
        } else {
            callback.handleSuccess(null);
        }
    }

    /**
     * Calls the sendMapObjectHTMLReport function with the ids, the recipient under "email" and the
     * language, and discards the returned JSON. Unlike loadMapObjectHTMLReport, missing ids or a
     * missing email fail with missingMandatoryParameters; a null preferredLanguage is passed as
     * is.
     */
    public void sendMapObjectHTMLReport(String publisherId, String mapObjectId, String recipientEmail, String preferredLanguage, final ReadCallback<Void> callback) {
        if (publisherId != null && mapObjectId != null && recipientEmail != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("publisherId", publisherId);
            data.put("mapObjectId", mapObjectId);
            data.put("email", recipientEmail);
            data.put("preferredLanguage", preferredLanguage);
            callFirebaseFunction("sendMapObjectHTMLReport", data, new ReadCallback<JSON>() {
                @Override
                public void handleSuccess(JSON json) {
                    callback.handleSuccess(null);
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleFailure(ondagoError);
                }
            });
        } else {
            callback.handleFailure(OndagoErrors.missingMandatoryParameters());
        }
    }

    /**
     * Linear search returning the first object with the given id, or null when none matches.
     */
    private MapObject findMapObjectById(String mapObjectId, List<MapObject> mapObjects) {
        for (MapObject mapObject: mapObjects) {
            if (mapObjectId.equals(mapObject.getId())) {
                return mapObject;
            }
        }
        return null;
    }

    /**
     * Called on each temporary cache add, and on each removal that found a match, across all keys.
     */
    public interface TemporarilySavedMapObjectCallback {
        void handleMapObjectAdded(MapObject mapObject);
        void handleMapObjectRemoved(MapObject mapObject);
    }

    public interface MediaDownloadCallback {
        void handleSuccess(List<Media> media);
        void handleFailure(OndagoError ondagoError);
    }

    public interface MediaSavedCallback {
        void handleSuccess(Media media);
        void handleFailure(OndagoError ondagoError);
        void handleProgress(double progression);
    }
}
