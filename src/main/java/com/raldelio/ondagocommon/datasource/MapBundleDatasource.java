/*
 * Builds lists of map bundles from two cached JSON files, the remote catalogue and the installed
 * bundles, and from the backend data service or Firestore. Remote lists are fetched when a refresh
 * is forced or the cached file has expired, then saved unfiltered and narrowed by access codes and
 * by minimum app version. Installed lists are read from their file, marked installed and
 * de-duplicated by version, then completed from the remote data. `loadBundles` first checks
 * network quality and syncs only on a GOOD connection. Merging calls `MapBundle.merge` on the
 * bundle objects themselves, so the returned objects carry the combined data.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.MapBundleConverter;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.model.MapBundle;
import com.zaltavik.models.Version;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.settings.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results reach callers through callbacks. On cached paths the callback runs before the load
 * method returns; on network paths it runs whenever the service answers.
 */
public class MapBundleDatasource {

    private final MapBundleDataService dataService;
    private final FileManager fileManager;
    private final SettingsManager settingsManager;
    private final Environment environment;
    private final AccessCodeManager accessCodeManager;
    private final NetworkManager networkManager;
    private final MapBundleConverter bundleConverter;
    private final FirebaseManager firebaseManager;

    public MapBundleDatasource(MapBundleDataService dataService, FileManager fileManager, SettingsManager settingsManager, Environment environment, AccessCodeManager accessCodeManager, NetworkManager networkManager, FirebaseManager firebaseManager) {
        this.dataService = dataService;
        this.fileManager = fileManager;
        this.settingsManager = settingsManager;
        this.environment = environment;
        this.accessCodeManager = accessCodeManager;
        this.networkManager = networkManager;
        // The converter is built here rather than injected, and it shares the same file and
        // settings managers.
        this.bundleConverter = new MapBundleConverter(fileManager, settingsManager);
        this.firebaseManager = firebaseManager;
    }

    /**
     * `forceRestore` both bypasses the expiry check and is passed on to the data service.
     * `scopeOutLockedBundles` applies the access-code filter and the app-version filter together.
     */
    public void loadRemoteBundlesList(boolean forceRestore, final boolean scopeOutLockedBundles, final ListMapBundlesDatasourceCallback callback) {
        if (forceRestore || fileManager.isRemoteBundlesFileExpired()) {
            dataService.listAllBundles(forceRestore, new MapBundleDataService.MapBundleDataServiceCallback() {
                @Override
                public void handleSuccess(JSONList jsonList) {
                    List<MapBundle> bundles = bundleConverter.convert(jsonList);

                    // The full JSON is cached before filtering, so a later read can apply a
                    // different set of access codes to the same catalogue.
                    fileManager.saveRemoteBundlesJSONFile(jsonList);
                    if (scopeOutLockedBundles) {
                        bundles = scopeOutInvisibleBundles(scopeOutLockedBundles(bundles));
                    }
                    callback.handleSuccess(bundles);
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleFailure(ondagoError);
                }

                @Override
                public void handleProgress(long current, long total) {

                }
            });
        }
        else {
            // Not expired and not forced: the list is served from the cached file only, with no
            // network call.
            JSONList jsonList = fileManager.loadRemoteBundlesJSONFile();
            List<MapBundle> bundles = bundleConverter.convert(jsonList);

            if (scopeOutLockedBundles) {
                bundles = scopeOutInvisibleBundles(scopeOutLockedBundles(bundles));
            }
            callback.handleSuccess(bundles);
        }
    }

    /**
     * When a local installed bundle exists and no refetch is asked for, it is returned at once.
     * Otherwise the Firestore document under "/catalogMapBundles/<id>" is read.
     */
    public void loadSingleMapBundleById(String bundleId, boolean refetchFromNetwork, final MapBundleDatasourceCallback callback) {
        final MapBundle mapBundle = searchLocallyInstalledBundleWithId(bundleId);
        if (refetchFromNetwork || mapBundle == null) {
            String documentPath = "/catalogMapBundles/" + bundleId;
            firebaseManager.readDocumentFromFirestore(documentPath, new FirebaseManager.FirebaseManagerReadCallback() {
                @Override
                public void handleDataChanged(JSON json) {
                    // A missing or empty document is reported as a success carrying null, not as a
                    // failure.
                    if (json.isEmpty()) {
                        callback.handleSuccess(null);
                    }
                    else {
                        // The cast assumes any non-empty document comes back as a map.
                        JSONMap jsonMap = (JSONMap) json;
                        MapBundle networkMapBundle = bundleConverter.convert(jsonMap);
                        if (mapBundle != null) {
                            // The network data is merged into the local object, which keeps its
                            // installed flag and any cached remote data it already had.
                            mapBundle.merge(networkMapBundle);
                            callback.handleSuccess(mapBundle);
                        } else {
                            callback.handleSuccess(networkMapBundle);
                        }
                    }
                }
                @Override
                public void handleReadFailed(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        }
        else {
            if (mapBundle != null) {
                callback.handleSuccess(mapBundle);
            }
        }
    }

    /**
     * This method loads the installed bundles local file and force a sync of the MapBundle data with the backend
     * If the network sync is successful, will also touch the installed bundles file
     */
    public void loadInstalledBundlesList(boolean synchWithBackend, final ListMapBundlesDatasourceCallback callback) {
        final List<MapBundle> installedBundles = loadInstalledBundlesLocalFile();

        // Local-only path: there is no installed file yet, no sync was asked for, or there is no
        // callback. With a null callback the method only reads the installed file and reports
        // nothing.
        if (!fileManager.isInstalledBundlesFileExists() || !synchWithBackend || callback == null) {
            if (callback != null) {
                // The remote list used here is the filtered one, so installed bundles that are
                // locked or hidden in the catalogue receive no remote details.
                List<MapBundle> bundles = loadRemoteBundlesLocalFile(true);
                callback.handleSuccess(mergeInstalledBundlesWithBundles(installedBundles, bundles));
            }
        }
        else {
            // Only the installed bundle ids are sent to the service.
            dataService.listBundlesWithIds(extractBundlesIds(installedBundles), new MapBundleDataService.MapBundleDataServiceCallback() {
                @Override
                public void handleSuccess(JSONList jsonList) {
                    // A null answer is treated as an empty list, so the installed bundles still
                    // come back, just without fresh remote data.
                    JSONList effectiveJSONLlist = jsonList == null ? new SimpleJSONList() : jsonList;

                    List<MapBundle> bundles = bundleConverter.convert(effectiveJSONLlist);
                    List<MapBundle> mergedInstalledBundles = mergeInstalledBundlesWithBundles(installedBundles, bundles);
                    // The file is touched only after a successful sync. The merged list is not
                    // written back by this method.
                    fileManager.touchInstalledBundlesFile();
                    if (callback != null) {
                        callback.handleSuccess(mergedInstalledBundles);
                    }
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    if (callback != null) {
                        callback.handleFailure(ondagoError);
                    }
                }

                @Override
                public void handleProgress(long current, long total) {

                }

            });
        }
    }

    /**
     * This method loads the installed Map bundles locally only (no network)
     */
    public List<MapBundle> loadInstalledBundlesLocalFile() {
        JSONList jsonList = fileManager.loadInstalledBundlesJSONFile();
        List<MapBundle> bundles = bundleConverter.convert(jsonList);
        for (MapBundle bundle : bundles) {
            bundle.setInstalled(true);
        }
        return cleanUpDuplicates(bundles);
    }

    /**
     * Reads the cached catalogue with no expiry check and no network call.
     */
    public List<MapBundle> loadRemoteBundlesLocalFile(boolean scopeOutLockedAndInvisibleBundles) {
        JSONList jsonList = fileManager.loadRemoteBundlesJSONFile();
        List<MapBundle> bundles = bundleConverter.convert(jsonList);
        return scopeOutLockedAndInvisibleBundles ? scopeOutInvisibleBundles(scopeOutLockedBundles(bundles)) : bundles;
    }

    /**
     * `synchWithNetwork` is only a request. A sync happens only if the quality check also reports
     * GOOD; otherwise cached files are used.
     */
    public void loadBundles(boolean synchWithNetwork, MapBundleQuery query, final ListMapBundlesDatasourceCallback callback) {
        // This callback will take care of filtering by "starting with" criteria
        final MapBundleDatasource.ListMapBundlesDatasourceCallback internalCallback = new MapBundleDatasource.ListMapBundlesDatasourceCallback() {
            @Override
            public void handleSuccess(List<MapBundle> mapBundles) {
                String startingWith = query.getNameStartingWith();
                List<MapBundle> bundles = mapBundles;
                // With no prefix the list passes through unchanged.
                if (startingWith != null) {
                    bundles = new ArrayList<>();
                    String language = settingsManager.getContentDisplayLanguage();
                    for (MapBundle bundle : mapBundles) {
                        // The match uses the name in the current content display language. Bundles
                        // with no name in that language are dropped, and the match is
                        // case-sensitive: "Ro" keeps "Rome" but not "rome".
                        String localizedName = bundle.getName().get(language);
                        if (localizedName != null && localizedName.startsWith(startingWith)) {
                            bundles.add(bundle);
                        }
                    }
                }
                callback.handleSuccess(bundles);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        };

        NetworkManager.NetworkQualityCallback networkQualityCallback = new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                // Both sources together take the combined path; a single source takes its own
                // load. The remote-only load always filters locked and hidden bundles.
                if (query.isIncludeRemoteBundles() && query.isIncludeLocalBundles()) {
                    loadAllAvailableBundles(synchWithNetwork && NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality), internalCallback);
                } else if (query.isIncludeRemoteBundles()) {
                    loadRemoteBundlesList(synchWithNetwork && NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality), true, internalCallback);
                } else if (query.isIncludeLocalBundles()) {
                    loadInstalledBundlesList(synchWithNetwork && NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality), internalCallback);
                } else {
                    // Neither source requested: an empty list is returned straight away, bypassing
                    // the prefix filter, which would change nothing anyway.
                    callback.handleSuccess(new ArrayList<MapBundle>());
                }
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
                // A failed quality check ends the request with that error; no cached data is
                // served.
                callback.handleFailure(ondagoError);
            }
        };

        // Everything else in this method runs only after this asynchronous check answers.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, networkQualityCallback);
    }

    /**
     * The remote list is loaded first and the installed list only after it succeeds. A failure of
     * either step ends the request, so remote results are discarded if the installed load fails.
     */
    public void loadAllAvailableBundles(final boolean synchWithNetwork, final ListMapBundlesDatasourceCallback callback) {
        loadRemoteBundlesList(synchWithNetwork, true, new ListMapBundlesDatasourceCallback() {
            @Override
            public void handleSuccess(final List<MapBundle> remoteBundles) {
                loadInstalledBundlesList(synchWithNetwork, new ListMapBundlesDatasourceCallback() {
                    @Override
                    public void handleSuccess(List<MapBundle> bundles) {
                        List<MapBundle> allAvailableBundles = mergeInstalledBundlesWithRemoteBundles(bundles, remoteBundles);
                        callback.handleSuccess(allAvailableBundles);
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

    /**
     * Gives the same merge as `loadAllAvailableBundles`, but synchronously and only from the two
     * cached files.
     */
    public List<MapBundle> loadAllAvailableBundlesFromLocalFiles() {
        List<MapBundle> remoteBundles = loadRemoteBundlesLocalFile(true);
        List<MapBundle> installedBundles = loadInstalledBundlesLocalFile();
        List<MapBundle> allAvailableBundles = mergeInstalledBundlesWithRemoteBundles(installedBundles, remoteBundles);
        return allAvailableBundles;
    }

    /**
     * Each call re-reads and re-converts both cached files. A match in the installed file is then
     * completed with the remote entry of the same id, if that entry passes the lock and visibility
     * filters.
     */
    public MapBundle searchLocallyInstalledBundleWithId(String bundleId) {
        MapBundle bundle = findBundleInList(bundleId, loadInstalledBundlesLocalFile());
        if (bundle != null) {
            //check if remote version is available for merge
            MapBundle remoteBundle = searchLocallyRemoteBundleWithId(bundleId);
            if (remoteBundle != null) {
                bundle.merge(remoteBundle);
            }
        }
        return bundle;
    }

    public MapBundle searchLocallyRemoteBundleWithId(String bundleId) {
        MapBundle bundle = findBundleInList(bundleId, loadRemoteBundlesLocalFile(true));
        return bundle;
    }

    /**
     * Installed bundles win. The remote catalogue is the fallback, and it is filtered, so a locked
     * or hidden bundle that is not installed returns null.
     */
    public MapBundle findMapBundleById(String id) {
        MapBundle mapBundle = searchLocallyInstalledBundleWithId(id);
        if (mapBundle == null) {
            mapBundle = searchLocallyRemoteBundleWithId(id);
        }
        return mapBundle;
    }

    /**
     * Returns null on success and an error object when the file could not be written.
     */
    public OndagoError saveInstalledBundlesList(List<MapBundle> bundles) {
        JSONList jsonList = bundleConverter.convert(bundles);
        boolean success = fileManager.saveInstalledBundlesJSONFile(jsonList);
        return success?  null : OndagoErrors.unableToSaveInstalledBundlesFile();
    }

    private List<String> extractBundlesIds(List<MapBundle> bundles) {
        List<String> ids = new ArrayList<String>();
        for (MapBundle bundle : bundles) {
            ids.add(bundle.getId());
        }
        return ids;
    }

    /**
     * Only installed bundles come out. Entries in `bundles` without an installed counterpart are
     * dropped. The installed objects are changed in place: their installed flag is set and the
     * matching data is merged into them.
     */
    private List<MapBundle> mergeInstalledBundlesWithBundles(List<MapBundle> installedBundles, List<MapBundle> bundles) {
        List<MapBundle> mergedInstalledBundles = new ArrayList<MapBundle>();
        for (MapBundle bundle : installedBundles) {
            bundle.setInstalled(true);
            MapBundle matchingBundle = findBundleInList(bundle.getId(), bundles);
            //in case of no network and missing installed file this bundle could NOT have remote detail
            if (matchingBundle != null) {
                bundle.merge(matchingBundle);
            }
            mergedInstalledBundles.add(bundle);
        }
        return mergedInstalledBundles;
    }

    /**
     * The result lists installed bundles first, followed by remote bundles not yet present. A
     * remote bundle counts as already present when `indexOf`, and so `MapBundle.equals`, finds it;
     * it is then merged into the installed object instead of being added.
     */
    private List<MapBundle> mergeInstalledBundlesWithRemoteBundles(List<MapBundle> installedBundles, List<MapBundle> remoteBundles) {
        List<MapBundle> allBundles = new ArrayList<MapBundle>();
        allBundles.addAll(installedBundles);

        for (MapBundle bundle : remoteBundles) {
            int matchingInstalledDuplicateIndex = allBundles.indexOf(bundle);
            if (matchingInstalledDuplicateIndex < 0) {
                allBundles.add(bundle);
            } else {
                MapBundle matchingInstalledDuplicate = allBundles.get(matchingInstalledDuplicateIndex);
                matchingInstalledDuplicate.merge(bundle);
            }
        }
        return allBundles;
    }

    /**
     * Returns the first bundle whose id matches, or null. `bundleId` must not be null, or the
     * `equals` call throws.
     */
    private MapBundle findBundleInList(String bundleId, List<MapBundle> bundles) {
        MapBundle mapBundle = null;
        for (MapBundle bundle : bundles) {
            if (bundleId.equals(bundle.getId())) {
                mapBundle = bundle;
                break;
            }
        }
        return mapBundle;
    }

    private List<MapBundle> scopeOutLockedBundles(List<MapBundle> bundles) {
        // The active codes are loaded once per filtering pass and shared by all bundles.
        List<String> activeAccessCodes = accessCodeManager.loadActiveAccessCodes(true);
        List<MapBundle> visibleBundles = new ArrayList<MapBundle>();
        for (MapBundle bundle : bundles) {
            if (isBundleUnlocked(bundle, activeAccessCodes)) {
                visibleBundles.add(bundle);
            }
        }
        return visibleBundles;
    }

    /**
     * With no known app version nothing is filtered out.
     */
    private List<MapBundle> scopeOutInvisibleBundles(List<MapBundle> bundles) {
        Version runningAppVersion = environment.appVersion();
        List<MapBundle> visibleBundles = new ArrayList<MapBundle>();
        if (runningAppVersion == null) {
            visibleBundles.addAll(bundles);
        } else {
            for (MapBundle bundle : bundles) {
                // The platform decides which minimum version applies: iOS uses the iOS minimum,
                // and every other system uses the Android minimum.
                Version minAppVersion = Environment.OperatingSystem.IOS.equals(environment.operatingSystem()) ? bundle.getMinVisibleIOSAppVersion() : bundle.getMinVisibleAndroidAppVersion();
                // A bundle is kept when the running version is equal to or later than its minimum.
                if (!runningAppVersion.isBefore(minAppVersion)) {
                    visibleBundles.add(bundle);
                }
            }
        }
        return visibleBundles;
    }

    /**
     * A bundle with no access codes is open to everyone. Otherwise at least one of its non-null
     * codes must match an active code, ignoring case: the bundle code "Tour2" and the active code
     * "TOUR2" both become "tour2" and unlock it.
     */
    private boolean isBundleUnlocked(MapBundle bundle, List<String> activeAccessCodes) {
        boolean bundleUnlocked = false;

        if (bundle.getAccessCodes().size() == 0) {
            bundleUnlocked = true;
        } else if (bundle.getAccessCodes().size() > 0) {
            //Converting active access codes to lower case for a case-insensitive comparison

            List<String> normalizedActiveAccessCodes = new ArrayList<String>();
            for (String code : activeAccessCodes) {
                if (code != null) {
                    normalizedActiveAccessCodes.add(code.toLowerCase());
                }
            }
            for (String bundleCode : bundle.getAccessCodes()) {
                if (bundleCode != null) {
                    if (normalizedActiveAccessCodes.contains(bundleCode.toLowerCase())) {
                        bundleUnlocked = true;
                        break;
                    }
                }
            }
        }
        return bundleUnlocked;
    }


    /**
     * Groups bundles by id, keeping ids in the order they first appear, and returns one bundle per
     * id.
     */
    private List<MapBundle> cleanUpDuplicates(List<MapBundle> bundles) {
        List<MapBundle> uniqueBundles = new ArrayList<>();
        final List<String> bundleIds = new ArrayList<>();
        Map<String, List<MapBundle>> bundleInstances = new HashMap<>();
        for (MapBundle bundle : bundles) {
            List<MapBundle> instances = bundleInstances.get(bundle.getId());
            if (instances == null) {
                instances = new ArrayList<>();
                bundleInstances.put(bundle.getId(), instances);
                bundleIds.add(bundle.getId());
            }
            instances.add(bundle);
        }
        for (String bundleId : bundleIds) {
            List<MapBundle> instances = bundleInstances.get(bundleId);
            if (instances.size() == 1) {
                //No duplicates --> add without logic
                uniqueBundles.add(instances.get(0));
            }
            else {
                //More than one instance --> keep the most recent
                MapBundle mostRecentInstance = null;
                for (MapBundle instance : instances) {
                    // The strict `<` keeps the earlier instance on a tie: for versions 3, 5, 5 the
                    // first 5 is kept.
                    if (mostRecentInstance == null || mostRecentInstance.getVersion() < instance.getVersion()) {
                        mostRecentInstance = instance;
                    }
                }
                if (mostRecentInstance != null) {
                    uniqueBundles.add(mostRecentInstance);
                }
            }
        }
        return uniqueBundles;
    }

    /**
     * The success value can be null when the Firestore document is empty.
     */
    public interface MapBundleDatasourceCallback {
        void handleSuccess(MapBundle bundle);
        void handleFailure(OndagoError ondagoError);
    }


    public interface ListMapBundlesDatasourceCallback {

        void handleSuccess(List<MapBundle> mapBundles);

        void handleFailure(OndagoError error);

    }
}
