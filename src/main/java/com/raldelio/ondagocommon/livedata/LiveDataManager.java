/*
 * Connects callers to a LiveDataDatasource. It keeps one shared subscription for the signed-in
 * user and sends its updates out by LiveData.Type. Adding the first type listener opens a private
 * feed, plus a public feed unless privateOnly is set. Removing the last listener closes both feeds
 * and drops their cached results. Each feed's callback stores its latest list, merges it with the
 * other feed's cache and groups the result by type, so each registered listener gets its type's
 * items or an empty list. The other methods pass one-off loads, saves, deletes and per-event
 * attendee subscriptions to the datasource and forward results to callbacks that may be null.
 */
package com.raldelio.ondagocommon.livedata;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.datasource.LiveDataDatasource;
import com.raldelio.ondagocommon.datasource.LiveDataDatasource.LiveDataReceivedCallback;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.livedata.LiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveDataManager {

    /**
     * Called with the items of the type the listener was registered for, or an empty list from
     * notifyListeners when there are none. On the per-event path it gets the datasource's list
     * ungrouped.
     */
    public interface LiveDataManagerListener {
        void handleLiveDataReceived(List<LiveData> receivedLiveData);
    }

    public interface LiveDataManagerLoadCallback {
        void handleSuccess(List<LiveData> liveData);
        void handleFailure(OndagoError error);
    }

    /**
     * Reports the outcome of saves and also of deletes and owner updates, which return no data.
     */
    public interface LiveDataManagerSaveCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    private final AuthenticationManager authenticationManager;
    private final LiveDataDatasource liveDataDatasource;
    private Map<LiveData.Type, List<LiveDataManagerListener>> listeners; //<LiveData.Type, Listeners>
    /**
     * Set to true only when startListening found an authenticated user and subscribed, and reset
     * by stopListening. It gates both the replay in addSharedWithListener and the start or stop in
     * updateState.
     */
    private boolean started;
    /**
     * Latest list from the private feed. It is null before the first delivery and after
     * stopListening, and is merged with the public cache on every notification.
     */
    private List<LiveData> lastReceivedPrivateLiveData;
    private List<LiveData> lastReceivedPublicLiveData;

    /**
     * Maps each per-event listener to the datasource callback that wraps it, so
     * stopListeningForEventAttendeeLiveData can hand that same callback back to the datasource.
     * Starting again with the same listener replaces the stored callback.
     */
    private Map<LiveDataManagerListener, LiveDataReceivedCallback> listenersForEventEventAttendeeLiveData;

    private LiveDataManager(AuthenticationManager authenticationManager, LiveDataDatasource liveDataDatasource) {
        this.authenticationManager = authenticationManager;
        this.liveDataDatasource = liveDataDatasource;
        this.listeners = new HashMap<>();
        this.listenersForEventEventAttendeeLiveData = new HashMap<>();
    }

    /**
     * Set by instanciate. getInstance returns null until then, and each call to instanciate
     * replaces the instance that getInstance returns.
     */
    private static LiveDataManager INSTANCE;

    public static void instanciate(AuthenticationManager authenticationManager, LiveDataDatasource liveDataDatasource) {
        INSTANCE = new LiveDataManager(authenticationManager, liveDataDatasource);
    }

    public static LiveDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the listener under its type and replays cached data at once if a feed has already
     * delivered. It then lets updateState start the feed when this is the first listener.
     * sharedWithId and privateOnly only take effect on the call that starts the feed; while it
     * runs, later calls reuse the existing subscription.
     */
    public void addSharedWithListener(LiveData.Type liveDataType, String sharedWithId, boolean privateOnly, LiveDataManagerListener listener){
        List<LiveDataManagerListener> relevantListeners = listeners.get(liveDataType);
        if (relevantListeners == null) {
            relevantListeners = new ArrayList<>();
            listeners.put(liveDataType, relevantListeners);
        }
        relevantListeners.add(listener);
        // Replay needs at least one cache to be filled. Before the first delivery the listener
        // just waits for the next notifyListeners.
        if (started && (lastReceivedPrivateLiveData != null || lastReceivedPublicLiveData != null)) {
            List<LiveData> allLiveData = new ArrayList<>();
            if (lastReceivedPrivateLiveData != null) {
                allLiveData.addAll(lastReceivedPrivateLiveData);
            }
            // Example: the private cache holds one item of the listener's type and the public
            // cache holds two. With privateOnly true the listener receives one item, otherwise
            // three.
            if (!privateOnly && lastReceivedPublicLiveData != null) {
                allLiveData.addAll(lastReceivedPublicLiveData);
            }
            Map<LiveData.Type, List<LiveData>> liveDataByType = sortLiveDataByTypes(allLiveData);
            List<LiveData> liveData = liveDataByType.get(liveDataType);
            // Unlike notifyListeners, replay skips the call when no cached item matches the type
            // instead of sending an empty list.
            if (liveData != null) {
                listener.handleLiveDataReceived(liveData);
            }
        }
        updateState(sharedWithId, privateOnly);
    }

    /**
     * Removes the listener from every type it was registered under and reports whether any list
     * held it. A type whose list becomes empty is dropped, so listeners.size() counts only types
     * that still have listeners, which updateState relies on to stop the feed.
     */
    public boolean removeSharedWithListener(LiveDataManagerListener listener){
        List<LiveData.Type> typeToRemove = new ArrayList<>();
        boolean removed = false;
        for (LiveData.Type liveDataType: listeners.keySet()) {
            List<LiveDataManagerListener> listenersForType = listeners.get(liveDataType);
            boolean removedForType = listenersForType.remove(listener);
            removed |= removedForType;
            if (removedForType && listenersForType.size() == 0) {
                typeToRemove.add(liveDataType);
            }
        }
        // Keys are removed in this second loop because removing them while iterating
        // listeners.keySet() would throw ConcurrentModificationException.
        for (LiveData.Type liveDataType: typeToRemove) {
            listeners.remove(liveDataType);
        }
        // Stops the feed once the last type is gone. If listeners remain but the feed never
        // started, this starts it with a null sharedWithId and public data included.
        updateState(null, false);
        return removed;
    }

    /**
     * Opens a separate datasource subscription for one event attendee. Its deliveries go straight
     * to the listener, without grouping by type or caching, and failures are not forwarded.
     */
    public void startListeningForEventAttendeeLiveData(String eventId, String attendeeId, boolean privateOnly, LiveDataManagerListener listener) {
        LiveDataReceivedCallback liveDataReceivedCallback = new LiveDataReceivedCallback() {
            @Override
            public void handleSuccess(List<LiveData> liveData) {
                listener.handleLiveDataReceived(liveData);
            }

            @Override
            public void handleFailure(OndagoError error) {

            }
        };
        liveDataDatasource.startListeningToLiveDataToUpdateForEvent(eventId, attendeeId, privateOnly, liveDataReceivedCallback);

        //and keep a copy in case we want to stop later
        listenersForEventEventAttendeeLiveData.put(listener, liveDataReceivedCallback);
    }

    /**
     * Removes and returns the stored callback. A listener that was never started, or was already
     * stopped, is ignored.
     */
    public void stopListeningForEventAttendeeLiveData(LiveDataManagerListener listener) {
        LiveDataReceivedCallback callback = listenersForEventEventAttendeeLiveData.remove(listener);
        if (callback != null) {
            liveDataDatasource.stopListeningToLiveDataToUpdateForEvent(callback);
        }
    }

    /**
     * Stamps every item with one shared time before saving, which changes the caller's objects, so
     * items saved together carry identical timestamps. The currently authenticated user is passed
     * to the datasource with them.
     */
    public void saveLiveData(List<LiveData> liveData, boolean privateOnly, LiveDataManagerSaveCallback callback) {
        long currentTime = System.currentTimeMillis();
        for (LiveData data : liveData) {
            data.setLastUpdateTimestamp(currentTime);
        }
        liveDataDatasource.saveLiveData(liveData, authenticationManager.getAuthenticatedUser(), privateOnly, new LiveDataDatasource.LiveDataSavedCallback() {
            @Override
            public void handleSuccess() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Passes the single item and the save outcome through unchanged. Unlike saveLiveData it sets
     * no timestamp and passes no user.
     */
    public void saveSharedWithLiveData(LiveData liveData, boolean privateOnly, LiveDataManagerSaveCallback callback) {
        liveDataDatasource.saveSharedWithLiveData(liveData, privateOnly, new LiveDataDatasource.LiveDataSavedCallback() {
            @Override
            public void handleSuccess() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Forwards the datasource's list as it arrives. A null callback means the result is dropped,
     * and the wrappers below follow the same rule.
     */
    public void loadSourceDataForEvent(String eventId, String userId, LiveDataManagerLoadCallback callback) {
        liveDataDatasource.loadSourceLiveDataForEventAttendee(eventId, userId, new LiveDataReceivedCallback() {
            @Override
            public void handleSuccess(List<LiveData> liveData) {
                if (callback != null) {
                    callback.handleSuccess(liveData);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Forwards owner, privateOnly and type to the datasource query and relays its list or error.
     */
    public void loadLiveDataOwnedByUser(String userId, boolean privateOnly, LiveData.Type type, LiveDataManagerLoadCallback callback) {
        liveDataDatasource.loadLiveDataOwnedByUser(userId, privateOnly, type, new LiveDataReceivedCallback() {
                @Override
                public void handleSuccess(List<LiveData> liveData) {
                    if (callback != null) {
                        callback.handleSuccess(liveData);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
    }

    /**
     * Relays the attendee's list for the event once, with no subscription kept.
     */
    public void loadLiveDataForEventAttendee(String eventId, String attendeeId, boolean privateOnly, LiveDataManagerLoadCallback callback) {
        liveDataDatasource.loadLiveDataForEventAttendee(eventId, attendeeId, privateOnly, new LiveDataReceivedCallback() {
            @Override
            public void handleSuccess(List<LiveData> liveData) {
                if (callback != null) {
                    callback.handleSuccess(liveData);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Deletes by the item's id alone, so liveData must be non-null because getId runs before the
     * request.
     */
    public void deleteLiveData(LiveData liveData, boolean privateOnly, LiveDataManagerSaveCallback callback) {
        liveDataDatasource.deleteLiveData(liveData.getId(), privateOnly, new LiveDataDatasource.LiveDataSavedCallback() {
            @Override
            public void handleSuccess() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Passes user, privateOnly and type to the datasource's bulk delete and relays the outcome.
     */
    public void deleteLiveDataForOwner(AuthenticatedUser user, boolean privateOnly, LiveData.Type liveDataType, LiveDataManagerSaveCallback callback) {
        liveDataDatasource.deleteLiveDataForOwner(user, privateOnly, liveDataType, new LiveDataDatasource.LiveDataSavedCallback() {
            @Override
            public void handleSuccess() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Passes user, event, old owner id and privateOnly through unchanged and relays the outcome.
     */
    public void updateLiveDataOwnerForEvent(AuthenticatedUser user, String eventId, String oldOwnerId, boolean privateOnly, LiveDataManagerSaveCallback callback) {
        liveDataDatasource.updateLiveDataOwnerForEvent(user, eventId, oldOwnerId, privateOnly, new LiveDataDatasource.LiveDataSavedCallback() {
            @Override
            public void handleSuccess() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * One-off counterpart of the shared feed for a single type. It loads data for the signed-in
     * user and sharedWithId, groups it with sortLiveDataByTypes and returns only the requested
     * type, or an empty list when none match. With no authenticated user no request is made and
     * the callback is never invoked.
     */
    public void loadSharedWithLiveData(LiveData.Type liveDataType, String sharedWithId, boolean privateOnly, LiveDataManagerLoadCallback callback) {
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null) {
            liveDataDatasource.loadLiveData(authenticatedUser.getUID(), sharedWithId, privateOnly, new LiveDataReceivedCallback() {
                @Override
                public void handleSuccess(List<LiveData> liveData) {
                    Map<LiveData.Type, List<LiveData>> liveDataByType = sortLiveDataByTypes(liveData);
                    List<LiveData> results = liveDataByType.get(liveDataType);
                    if (callback != null) {
                        if (results == null) {
                            results = new ArrayList<>();
                        }
                        callback.handleSuccess(results);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
    }

    /**
     * Starts the feed when listeners exist and it is not running, and stops it when no listeners
     * remain while it runs. Any other call changes nothing, so a running feed keeps the
     * sharedWithId and privateOnly it started with.
     */
    private void updateState(String sharedWithId, boolean privateOnly) {
        if (listeners.size() > 0 && !started) {
            startListening(sharedWithId, privateOnly);
        }
        else if (listeners.size() == 0 && started) {
            stopListening();
        }
    }

    /**
     * The private feed is always opened, with true as the third argument, and the public one only
     * when privateOnly is false. Without an authenticated user, started stays false, so the next
     * updateState call tries again.
     */
    private void startListening(String sharedWithId, boolean privateOnly) {
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null) {
            liveDataDatasource.startListeningToLiveData(authenticatedUser.getUID(), sharedWithId, true, privateLiveDataReadCallback);
            if (!privateOnly) {
                liveDataDatasource.startListeningToLiveData(authenticatedUser.getUID(), sharedWithId, false, publicLiveDataReadCallback);
            }
            started = true;
        }
    }

    /**
     * Unregisters both callback instances, then empties and drops both caches so a later replay
     * cannot send data from the previous subscription.
     */
    private void stopListening() {
        liveDataDatasource.stopListeningToLiveData(privateLiveDataReadCallback);
        liveDataDatasource.stopListeningToLiveData(publicLiveDataReadCallback);
        if (lastReceivedPrivateLiveData != null) {
            lastReceivedPrivateLiveData.clear();
            lastReceivedPrivateLiveData = null;
        }
        if (lastReceivedPublicLiveData != null) {
            lastReceivedPublicLiveData.clear();
            lastReceivedPublicLiveData = null;
        }
        started = false;
    }

    /**
     * Merges both caches, groups them by type and delivers each group to that type's listeners;
     * items of types with no listener are dropped. Listener types with no matching item then get
     * an empty list, so those listeners see their data disappear rather than keep old items.
     */
    private void notifyListeners(List<LiveData> privateLiveData, List<LiveData> publicLiveData) {
        List<LiveData> allLiveData = new ArrayList<>();
        if (privateLiveData != null) {
            allLiveData.addAll(privateLiveData);
        }
        if (publicLiveData != null) {
            allLiveData.addAll(publicLiveData);
        }
        Map<LiveData.Type, List<LiveData>> liveDataByType = sortLiveDataByTypes(allLiveData);
        List<LiveData.Type> typesWithLiveData = new ArrayList<>();
        for (LiveData.Type type : liveDataByType.keySet()) {
            List<LiveDataManagerListener> relevantListeners = listeners.get(type);
            if (relevantListeners != null) {
                typesWithLiveData.add(type);
                List<LiveData> relevantLiveData = liveDataByType.get(type);
                callLiveDataManagerListeners(relevantListeners, relevantLiveData);
            }
        }
        //need to warn listeners with no corresponding liveData about it
        List<LiveData> noLiveData = new ArrayList<>();
        // Iterates over a copy of the key set because a listener may add or remove itself inside
        // the callback, which would change listeners during the loop.
        for (LiveData.Type type : new ArrayList<>(listeners.keySet())) {
            if (!typesWithLiveData.contains(type)) {
                callLiveDataManagerListeners(listeners.get(type), noLiveData);
            }
        }
    }

    /**
     * Groups items by getType and keeps their input order. For example, [a:X, b:Y, c:X] gives
     * {X:[a,c], Y:[b]}. Types with no items get no key, so callers get null for them.
     */
    private Map<LiveData.Type, List<LiveData>> sortLiveDataByTypes(List<LiveData> liveData) {
        Map<LiveData.Type, List<LiveData>> liveDataByType = new HashMap<>();
        for (LiveData data : liveData) {
            List<LiveData> liveDataForType = liveDataByType.get(data.getType());
            if (liveDataForType == null) {
                liveDataForType = new ArrayList<>();
                liveDataByType.put(data.getType(), liveDataForType);
            }
            liveDataForType.add(data);
        }
        return liveDataByType;
    }

    /**
     * Notifies a snapshot of the list so a listener that removes itself mid-loop does not break
     * the iteration. A null list, which occurs when a type was removed during notification, is
     * skipped.
     */
    private void callLiveDataManagerListeners(List<LiveDataManagerListener> relevantListeners, List<LiveData> liveData) {
        if (relevantListeners != null) {
            List<LiveDataManagerListener> copy = new ArrayList<>();
            copy.addAll(relevantListeners);
            for (LiveDataManagerListener listenerToNotify: copy) {
                listenerToNotify.handleLiveDataReceived(liveData);
            }
        }
    }

    /**
     * Kept as a field so stopListening can pass the same instance startListening registered. It
     * stores the newest private list and renotifies with the current public cache, so listeners
     * always get the union of the latest data from both feeds.
     */
    private LiveDataReceivedCallback privateLiveDataReadCallback = new LiveDataReceivedCallback() {
        @Override
        public void handleSuccess(List<LiveData> liveData) {
            lastReceivedPrivateLiveData = liveData;
            notifyListeners(lastReceivedPrivateLiveData, lastReceivedPublicLiveData);
        }

        @Override
        public void handleFailure(OndagoError error) {

        }
    };

    /**
     * Public-feed counterpart of the private callback. An update from either feed renotifies every
     * listener with both caches.
     */
    private LiveDataReceivedCallback publicLiveDataReadCallback = new LiveDataReceivedCallback() {
        @Override
        public void handleSuccess(List<LiveData> liveData) {
            lastReceivedPublicLiveData = liveData;
            notifyListeners(lastReceivedPrivateLiveData, lastReceivedPublicLiveData);
        }

        @Override
        public void handleFailure(OndagoError error) {

        }
    };
}
