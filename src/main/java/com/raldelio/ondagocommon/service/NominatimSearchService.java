/*
 * Runs a keyword search against a configured search URL and returns the hits as searchable objects
 * through an Observable of StateData. The search runs inside an async task. Short keywords
 * complete with an empty list; otherwise the request is sent, and the JSON results are converted
 * to map objects, grouped under a synthetic "from_the_web" layer and wrapped. Subscribers see a
 * PENDING state first, then one COMPLETED or ERROR state, and errors carry an empty list rather
 * than the error itself.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.NominatimResultConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectSearchableObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.StateData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class NominatimSearchService {

    // ------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------

    private final NetworkManager networkManager;
    private final AsyncManager asyncManager;
    private final ApplicationConfiguration applicationConfig;
    private final NominatimResultConverter resultConverter;

    // ------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------

    public NominatimSearchService(NetworkManager networkManager,
                                  AsyncManager asyncManager,
                                  ApplicationConfiguration applicationConfig) {

        this.networkManager = networkManager;
        this.asyncManager = asyncManager;
        this.applicationConfig = applicationConfig;

        resultConverter = new NominatimResultConverter();
    }

    // ------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------

    public Observable<StateData<List<SearchableObject>>> searchSearchableObjects(final String keyword,
                                                                                 final boolean includeParentLayerInSearchResults) {
        // The task body runs when asyncManager executes it, and each outcome path below calls
        // setCompleted once with the final state.
        AsyncManagerSyncTask syncTask = new AsyncManagerSyncTask() {

            @Override
            protected void doExecute() {

                List<SearchableObject> results = new ArrayList<SearchableObject>();

                // Keywords under three non-blank characters complete at once with an empty list
                // and no network call: "ab " trims to "ab" and is skipped, while "abc" is
                // searched. The untrimmed keyword is what gets encoded.
                if (keyword == null || keyword.trim().length() < 3) {
                    setCompleted(true, new StateData<List<SearchableObject>>(StateData.State.COMPLETED, results));
                } else {

                    String encodedKeyword = encodeKeyword(keyword);

                    callService(encodedKeyword, includeParentLayerInSearchResults, new DoneCallback() {

                        @Override
                        public void handleDone(List<SearchableObject> results) {
                            // Success, including an empty result list, maps to COMPLETED.
                            StateData<List<SearchableObject>> stateData =
                                    new StateData<List<SearchableObject>>(StateData.State.COMPLETED, results);
                            setCompleted(true, stateData);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            // Any failure becomes ERROR with an empty list, and the OndagoError
                            // itself is not passed on.
                            StateData<List<SearchableObject>> stateData =
                                    new StateData<List<SearchableObject>>(StateData.State.ERROR, new ArrayList<SearchableObject>());
                            setCompleted(true, stateData);
                        }
                    });
                }
            }
        };

        // The observable is tied to the task before it runs, and PENDING is pushed before
        // executeOnce so that it comes before the final state.
        Observable<StateData<List<SearchableObject>>> observable = Observable.forAsyncManagerTask(syncTask);
        observable.next(new StateData<List<SearchableObject>>(StateData.State.PENDING, null));

        asyncManager.executeOnce(syncTask);

        return observable;
    }

    // ------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------

    private void callService(String encodedKeyword, final boolean includeParentLayerInSearchResults, final DoneCallback callback) {

        // The configured URL is a template whose "{keyword}" placeholder is replaced by the
        // encoded keyword; a missing URL yields an empty successful result instead of an error.
        String nominatimUrl = applicationConfig.getNominatimServiceUrl();

        if (nominatimUrl == null) {

            callback.handleDone(new ArrayList<SearchableObject>());

        } else {

            // E.g. a template ending in "q={keyword}" with keyword "new york" gives "q=new+york",
            // since URLEncoder encodes spaces as plus signs.
            String url = nominatimUrl.replace("{keyword}", encodedKeyword);

            NetworkRequest request = NetworkRequest.create(url);
            request.withMethod(NetworkRequest.Method.GET);

            networkManager.send(request, new NetworkManager.NetworkManagerCallback() {

                @Override
                public void handleSuccess(NetworkResponse response) {

                    // A body that does not decode to a JSON list is treated as a failure with no
                    // error object.
                    JSONList nominatimResults = response.decodeJSONList();

                    if (nominatimResults != null) {

                        List<MapObject> mapObjects = resultConverter.convert(nominatimResults);

                        // The grouping layer is built only when there are results, so an empty
                        // response stays an empty list.
                        if (mapObjects.size() > 0) {
                            MapObject parentLayer = new MapObject();
                            parentLayer.setType("layer", false);
                            // All results share this one synthetic layer, named in English and
                            // French, as their parent and are listed as its children.
                            parentLayer.setId("from_the_web");

                            MultiValue name = new MultiValue();
                            name.set("en", "From the web");
                            name.set("fr", "À partir du web");

                            parentLayer.setName(new MultiValue(name));

                            IndexedList children = new IndexedList();
                            // The children are the converted results only, added before the
                            // optional insertion below, so the layer never lists itself.
                            children.addAll(mapObjects);

                            parentLayer.setChildren(children);

                            for (MapObject mapObject : mapObjects) {
                                mapObject.setParent(parentLayer);
                            }

                            if (includeParentLayerInSearchResults) {
                                // When requested, the layer becomes the first result, e.g. three
                                // hits become four entries with the layer at index 0.
                                mapObjects.add(0, parentLayer);
                            }
                        }

                        // Each map object, including the layer when present, is wrapped for the
                        // result list in the same order.
                        List<SearchableObject> searchableObjects = new ArrayList<SearchableObject>();

                        for (MapObject mapObject : mapObjects) {
                            searchableObjects.add(new MapObjectSearchableObject(mapObject));
                        }

                        callback.handleDone(searchableObjects);
                    } else {
                        callback.handleFailure(null);
                    }
                }

                @Override
                public void handleFailure(OndagoError ondagoError, NetworkResponse networkResponse) {
                    callback.handleFailure(ondagoError);
                }

                @Override
                public void handleProgress(long downloaded, long total) {
                }
            });
        }
    }

    /**
     * Encodes the keyword as UTF-8 form data and returns null if encoding throws.
     */
    private String encodeKeyword(String keyword) {

        try {
            return URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // private interface
    // ------------------------------------------------------------------

    private interface DoneCallback {
        /**
         * Result channel between callService and the task: handleDone carries the list, and
         * handleFailure carries an error that may be null.
         */
        void handleDone(List<SearchableObject> results);
        void handleFailure(OndagoError ondagoError);
    }
}
