/*
 * Runs one query against the map search service and the Nominatim search service and merges both
 * answers into one stream. searchSearchableObjects gives each source its own ObserverImpl, and all
 * of them share one MergingObserver's list and counter. Each observer adds its completed results
 * to the shared list. The returned Observable receives PENDING right after both subscriptions. It
 * receives COMPLETED with the merged list once both sources have ended, whether by completing or
 * by failing.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.reactive.StateData;
import com.raldelio.ondagocommon.service.MapSearchService;
import com.raldelio.ondagocommon.service.NominatimSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapObjectListSearchService {

    /**
     * These ids tell the two observers apart; only the Nominatim id changes where results are
     * inserted.
     */
    private static final String MAP_SEARCH_SERVICE = "mapSearchService";
    private static final String NOMINATIM_SEARCH_SERVICE = "nominatimSearchService";

    private static class MergingObserver {

        private Observable<StateData<List<SearchableObject>>> observable;
        /**
         * Counts ended sources; it changes only through the synchronized incrementCompleted, so
         * two sources ending on different threads each count once.
         */
        private int nbCompleted;
        /**
         * Shared by both observers and delivered as is in the COMPLETED state; the synchronized
         * wrapper serializes their concurrent addAll calls.
         */
        private List<SearchableObject> searchableObjects = Collections.synchronizedList(new ArrayList<SearchableObject>());

        public MergingObserver(final Observable<StateData<List<SearchableObject>>> observable) {
            this.observable = observable;
        }

        private synchronized int incrementCompleted() {
            nbCompleted++;
            return nbCompleted;
        }

        /**
         * Each call creates the observer for one source; every such observer feeds this merger's
         * list and counter.
         */
        public Observer<StateData<List<SearchableObject>>> newObserver(final String serviceId) {
            return new ObserverImpl(serviceId, searchableObjects, new ObserverImplCallback() {
                @Override
                public void handleError(OndagoError error) {
                    // An error counts as finished, so a failing source still lets the other's
                    // results be delivered.
                    // The threshold of 2 matches the two subscriptions made in
                    // searchSearchableObjects; adding a source needs this raised.
                    if (incrementCompleted() >= 2) {
                        observable.next(new StateData<>(StateData.State.COMPLETED, searchableObjects));
                    }
                }

                @Override
                public void handleCompleted() {
                    if (incrementCompleted() >= 2) {
                        observable.next(new StateData<>(StateData.State.COMPLETED, searchableObjects));
                    }
                }
            });
        }
    }

    private interface ObserverImplCallback {
        void handleError(OndagoError error);
        void handleCompleted();
    }

    private static class ObserverImpl extends BaseObserver<StateData<List<SearchableObject>>> {

        private final String serviceId;
        private final List<SearchableObject> searchableObjects;
        private final ObserverImplCallback callback;

        public ObserverImpl(final String serviceId, final List<SearchableObject> searchableObjects, final ObserverImplCallback callback) {
            this.serviceId = serviceId;
            this.searchableObjects = searchableObjects;
            this.callback = callback;
        }

        @Override
        public void next(StateData<List<SearchableObject>> objects) {
            // PENDING states and missing data are ignored; only a COMPLETED state with a non-null
            // list is merged.
            if (objects != null && objects.getState() == StateData.State.COMPLETED && objects.getData() != null) {
                // Inserting at index 0 keeps Nominatim results first whichever source answers
                // first: map [A, B] then Nominatim [N] gives [N, A, B], and the reverse order
                // gives the same list.
                if (serviceId.equals(NOMINATIM_SEARCH_SERVICE)) {
                    // nominatim results are added to the top
                    searchableObjects.addAll(0, objects.getData());
                } else {
                    searchableObjects.addAll(objects.getData());
                }
            }
        }

        @Override
        public void error(final OndagoError error) {
            // The base class handles the error first; then the callback counts this source as
            // ended.
            super.error(error);
            callback.handleError(error);
        }

        @Override
        public void complete() {
            super.complete();
            callback.handleCompleted();
        }
    }

    private final MapSearchService mapSearchService;
    private final NominatimSearchService nominatimSearchService;

    public MapObjectListSearchService(final MapSearchService mapSearchService, final NominatimSearchService nominatimSearchService) {
        this.mapSearchService = mapSearchService;
        this.nominatimSearchService = nominatimSearchService;
    }

    public Observable<StateData<List<SearchableObject>>> searchSearchableObjects(final String query, final List<SearchableObject> layers, final boolean searchExternalData) {
        // A new Observable and merger are created for each query, so separate searches never share
        // a result list.
        final Observable<StateData<List<SearchableObject>>> observable = new Observable<>(true, null);
        final MergingObserver mergingObserver = new MergingObserver(observable);

        mapSearchService.searchSearchableObjects(query, layers, searchExternalData, true).subscribe(mergingObserver.newObserver(MAP_SEARCH_SERVICE));

        nominatimSearchService.searchSearchableObjects(query, searchExternalData).subscribe(mergingObserver.newObserver(NOMINATIM_SEARCH_SERVICE));

        // PENDING is pushed only after both sources have been subscribed.
        observable.next(new StateData<List<SearchableObject>>(StateData.State.PENDING, null));

        return observable;
    }

}
