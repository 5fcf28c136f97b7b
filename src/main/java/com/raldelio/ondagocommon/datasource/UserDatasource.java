/*
 * Reads and writes user profiles, friend lists and friend requests in a Firebase-backed store,
 * turning JSON results into model objects through converters and reporting outcomes through
 * caller-supplied callbacks. Profile reads go through an in-memory cache of weak references, which
 * successful loads and saves fill and a profile delete clears. Listening reads are remembered in
 * two maps from the caller's callback to the internal read callback, so the matching stop method
 * can unregister them. Saving a profile first loads the user's friends, then reads this user's
 * entry in each friend's list in parallel, and finally sends the profile write and the refreshed
 * friend entries together as one write.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.converter.V2.V2FriendRequestConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2UserFriendConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2UserInformationConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.user.FriendRequest;
import com.raldelio.ondagocommon.model.user.UserFriend;
import com.raldelio.ondagocommon.model.user.UserInformation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no per-user state other than the profile cache and the listener maps, so one instance can
 * serve several users. Nothing here synchronizes the maps, so callers must not use them from
 * several threads at once.
 */
public class UserDatasource {

    private FirebaseManager firebaseManager;
    private AsyncManager asyncManager;
    private V2UserInformationConverter userInformationConverter;
    private V2FriendRequestConverter friendRequestConverter;
    private V2UserFriendConverter userFriendConverter;

    /**
     * Maps a user id to its last loaded or saved profile. The weak reference lets the garbage
     * collector reclaim a profile once nothing else holds it, after which a lookup returns null
     * and the next load reads from the store again.
     */
    private HashMap<String, WeakReference<UserInformation>> userInformationCache;
    /**
     * Keyed by the callback the caller passed to listenForUserFriends and holding the wrapper
     * actually registered with the firebase manager. Only the wrapper can be removed from the
     * manager, so stopListeningForUserFriends needs this map to find it.
     */
    private HashMap<LoadUserFriendCallback, FirebaseManager.FirebaseManagerReadCallback> registeredLoadUserFriendCallbacks;
    /**
     * Same role as the friend map, but filled only by loadFriendRequests when listen is true and
     * emptied by stopListeningForFriendRequests.
     */
    private HashMap<LoadFriendRequestCallback, FirebaseManager.FirebaseManagerReadCallback> registeredFriendRequestCallbacks;

    /**
     * Only the firebase manager and async manager come from the caller; the converters, the cache
     * and both listener maps start fresh for each instance.
     */
    public UserDatasource(FirebaseManager firebaseManager, AsyncManager asyncManager) {
        this.firebaseManager = firebaseManager;
        this.asyncManager = asyncManager;
        this.userInformationConverter = new V2UserInformationConverter();
        this.friendRequestConverter = new V2FriendRequestConverter();
        this.userFriendConverter = new V2UserFriendConverter();
        this.userInformationCache = new HashMap<>();
        this.registeredLoadUserFriendCallbacks = new HashMap<>();
        this.registeredFriendRequestCallbacks = new HashMap<>();
    }

    /**
     * Marks the users/uid node to be kept synced by the firebase manager; unsyncUserInformation
     * builds the same path with false, so the two calls should be paired for the same uid.
     */
    public void syncUserInformation(String uid) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readChild("users")
                .readChild(uid)
                .build();
        firebaseManager.keepSynced(query, true);
    }

    public void unsyncUserInformation(String uid) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readChild("users")
                .readChild(uid)
                .build();
        firebaseManager.keepSynced(query, false);
    }

    /**
     * Answers with the cached profile when one is still reachable, otherwise reads users/uid once
     * and converts it. A null uid or callback returns without any call, so no callback fires.
     */
    public void loadUserInformation(final String uid, final LoadUserInformationCallback callback) {
        if(callback == null || uid == null) {
            return;
        }
        final UserInformation userInformation = getFromUserInformationCache(uid);
        // A cache hit calls handleSuccess synchronously, before this method returns, while a miss
        // calls it later from the read callback; callers must handle both timings.
        if(userInformation != null) {
            callback.handleSuccess(userInformation);
        } else {
            FirebaseQuery query = FirebaseQueryBuilder.create()
                    .readChild("users")
                    .readChild(uid)
                    .readOnce(true)
                    .build();
            this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
                @Override
                public void handleReadFailed(OndagoError error) {
                    if(callback != null) {
                        callback.handleFailure(error);
                    }
                }

                @Override
                public void handleDataChanged(JSON data) {
                    // The read may come back as a list or a map. For a list only element 0 is used
                    // and an empty list leaves the map null; any other shape, or null data, also
                    // ends as handleSuccess(null) rather than a failure.
                    JSONMap userInformationMap = null;
                    if(data != null) {
                        if(data.isList()) {
                            JSONList dataList = (JSONList)data;
                            if(dataList.size() > 0) {
                                userInformationMap = dataList.getMap(0);
                            }
                        } else if(data.isMap()) {
                            userInformationMap = (JSONMap)data;
                        }
                    }

                    if(userInformationMap != null) {
                        UserInformation userInformation = userInformationConverter.convert(userInformationMap);
                        // Only a profile actually found in the store is cached; a missing user
                        // caches nothing, so a later call reads again.
                        addToUserInformationCache(uid, userInformation);
                        callback.handleSuccess(userInformation);
                    } else {
                        callback.handleSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * Looks up a profile by exact email using an ordered, equal-to query on users. A null email
     * reports success with null without touching the store. Unlike loadUserInformation, the result
     * is never added to the cache.
     */
    public void searchUserInformationByEmail(final String email, final LoadUserInformationCallback callback) {
        if(callback == null) {
            return;
        }
        if(email == null) {
            if(callback != null) {
                callback.handleSuccess(null);
            }
        } else {
            FirebaseQuery query = FirebaseQueryBuilder.create()
                    .readChild("users")
                    .orderBy("email")
                    .equalTo(email)
                    .readOnce(true)
                    .build();
            this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
                @Override
                public void handleReadFailed(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }

                @Override
                public void handleDataChanged(JSON data) {
                    JSONMap userInformationMap = null;
                    if (data != null) {
                        if (data.isList()) {
                            JSONList dataList = (JSONList) data;
                            if (dataList.size() > 0) {
                                userInformationMap = dataList.getMap(0);
                            }
                        } else if (data.isMap()) {
                            // Results are keyed by user id; take the first match
                            JSONMap map = (JSONMap) data;
                            // With several users sharing the email, which one is returned depends
                            // on the map's key iteration order.
                            String firstKey = map.keySet().iterator().next();
                            userInformationMap = map.getMap(firstKey);
                        }
                    }

                    if (userInformationMap != null) {
                        UserInformation userInformation = userInformationConverter.convert(userInformationMap);
                        callback.handleSuccess(userInformation);
                    } else {
                        callback.handleSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * The profile write to /users/uid is placed in the builder first; friend-entry writes are
     * appended later from the parallel read callbacks. The builder is built only in onPostExecute,
     * after every task has terminated, so all appended writes are in the final query.
     */
    public void saveUserInformation(final AuthenticatedUser user, final UserInformation userInformation, final SaveCallback callback) {
        if(user == null || userInformation == null) {
            callback.handleFailure(OndagoErrors.userDatasourceUnableToLoadUserInformation());
            return;
        }
        final FirebaseQueryBuilder queryBuilder = FirebaseQueryBuilder.create();
        JSONMap userInformationMap = this.userInformationConverter.convert(userInformation);
        queryBuilder.write("/users/"+user.getUID(), userInformationMap);
        // The friends list is loaded before anything is written; if that load fails, the failure
        // is passed on and the profile itself is not saved.
        loadUserFriends(user, new LoadUserFriendCallback() {
            @Override
            public void handleSuccess(List<UserFriend> data) {
                AsyncManager.BatchCallback batchCallback = new AsyncManager.BatchCallback() {
                    @Override
                    public void onPostExecute() {
                        // Building here rather than earlier is what lets the writes added by each
                        // friend task be included in the same request.
                        FirebaseQuery query = queryBuilder.build();
                        // When there is nothing to write the save is treated as done: the cache is
                        // updated and success reported without a network call.
                        if(query.getWrites().isEmpty()) {
                            addToUserInformationCache(user.getUID(), userInformation);
                            if(callback != null) {
                                callback.handleSuccess();
                            }
                        } else {
                            firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
                                @Override
                                public void handleQuerySucceeded() {
                                    // The cache is refreshed only after the store confirms the
                                    // write, so a failed save leaves the previously cached profile
                                    // in place.
                                    addToUserInformationCache(user.getUID(), userInformation);
                                    if(callback != null) {
                                        callback.handleSuccess();
                                    }
                                }

                                @Override
                                public void handleQueryFailed(OndagoError error) {
                                    if(callback != null) {
                                        callback.handleFailure(error);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onPreExecute() {

                    }
                };
                // Update this user's entry in each friend's friend list along with the profile write
                List<AsyncManagerSyncTask> tasks = new ArrayList<>();
                if(data != null && !data.isEmpty()) {
                    for (final UserFriend userFriend : data) {
                        AsyncManagerSyncTask saveUserFriendToFriendTask = new AsyncManagerSyncTask() {
                            @Override
                            protected void doExecute() {
                                FirebaseQuery readUserFriendQuery = FirebaseQueryBuilder.create()
                                        .readChild("userFriends")
                                        .readChild(userFriend.getUID())
                                        .readChild(user.getUID())
                                        .readOnce(true)
                                        .build();
                                firebaseManager.executeForRead(readUserFriendQuery, new FirebaseManager.FirebaseManagerReadCallback() {
                                    @Override
                                    public void handleReadFailed(OndagoError error) {
                                        // A failed read for one friend ends that task without
                                        // adding a write; the other friends and the profile write
                                        // still go ahead, so that friend's copy keeps its old
                                        // details.
                                        terminate();
                                    }

                                    @Override
                                    public void handleDataChanged(JSON data) {
                                        UserFriend result = null;
                                        if(data != null) {
                                            // The entry is converted back into a UserFriend so
                                            // that fields not copied from the profile are kept
                                            // when it is converted to JSON again.
                                            result = userFriendConverter.convert((JSONMap) data);
                                            if(result != null) {
                                                result.setUid(userInformation.getUid());
                                                result.setEmail(userInformation.getEmail());
                                                result.setPhotoUrl(userInformation.getPhotoUrl());
                                                result.setUserDisplayName(userInformation.getDisplayName());
                                                JSONMap userDataMap = userFriendConverter.convert(result);
                                                // The write is appended to the shared builder before
                                                // terminate() is called, so it is already recorded
                                                // when the batch finishes and builds the query.
                                                queryBuilder.write("/userFriends/" + userFriend.getUID() + "/" + userInformation.getUid(), userDataMap);
                                            }
                                        }
                                        // terminate() must be reached on every path, including
                                        // when the entry is absent; a task that never terminated
                                        // would keep onPostExecute from running and the save from
                                        // finishing.
                                        terminate();
                                    }
                                });
                            }
                        };
                        tasks.add(saveUserFriendToFriendTask);
                    }
                }
                // With no friends the task array is empty and the batch is still started, so
                // onPostExecute runs with only the profile write.
                AsyncManagerTask[] taskArray = new AsyncManagerTask[tasks.size()];
                asyncManager.executeInParallel(batchCallback, tasks.toArray(taskArray));
            }

            @Override
            public void handleFailure(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }

        });
    }

    public void loadSentFriendRequests(final AuthenticatedUser user,  boolean listen, final LoadFriendRequestCallback callback) {
        // Sent requests are matched on senderId against the user's UID.
        loadFriendRequests("senderId",user.getUID(), listen, callback);
    }

    public void loadReceivedFriendRequests(final AuthenticatedUser user, boolean listen, final LoadFriendRequestCallback callback) {
        // Received requests are matched on inviteeId against the user's email rather than the UID,
        // so they are found by the address they were sent to.
        loadFriendRequests("inviteeId", user.getEmail(), listen, callback);
    }

    /**
     * Runs two one-time reads one after the other, received first and then sent, and returns one
     * list with the received requests ahead of the sent ones. If either read fails, handleFailure
     * is called and any results already gathered are dropped.
     */
    public void loadReceivedAndSentRequests(final AuthenticatedUser user, final LoadFriendRequestCallback callback) {

        // Shared by both nested callbacks; it is safe without locking because the sent query
        // starts only after the received one has delivered its result.
        final List<FriendRequest> allResults = new ArrayList<>();
        loadReceivedFriendRequests(user, false, new LoadFriendRequestCallback() {
            @Override
            public void handleSuccess(List<FriendRequest> data) {
                if(data != null) {
                    allResults.addAll(data);
                }
                loadSentFriendRequests(user, false, new LoadFriendRequestCallback() {
                    @Override
                    public void handleSuccess(List<FriendRequest> data) {
                        if(data != null) {
                            allResults.addAll(data);
                        }
                        if(callback != null) {
                            callback.handleSuccess(allResults);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if(callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Reuses the general lookup with the id field and listen set to false, so the result is a list
     * that may hold zero or more matches rather than a single request.
     */
    public void loadFriendRequestById(String id, final LoadFriendRequestCallback callback) {
        loadFriendRequests("id", id, false, callback);
    }
    /**
     * Builds a friendRequests query filtered by orderBy equal to equalsTo and sets readOnce to the
     * inverse of listen. With listen true the read callback may fire repeatedly and is stored so
     * it can be stopped later.
     */
    private void loadFriendRequests(String orderBy, String equalsTo, boolean listen, final LoadFriendRequestCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(!listen)
                .readChild("friendRequests")
                .orderBy(orderBy)
                .equalTo(equalsTo)
                .build();

        FirebaseManager.FirebaseManagerReadCallback readCallback = new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if(callback != null) {
                    // Conversion of the raw JSON into a request list is left to
                    // FirebaseManager.convert with the request converter; the callback receives
                    // whatever list that returns.
                    List<FriendRequest> friendRequests = FirebaseManager.convert(data, friendRequestConverter);
                    callback.handleSuccess(friendRequests);
                }
            }
        };

        firebaseManager.executeForRead(query, readCallback);

        // One-time reads are not stored, so calling stopListeningForFriendRequests for them does
        // nothing. Registering the same caller callback twice replaces the stored wrapper with the
        // newer one.
        if(listen) {
            registeredFriendRequestCallbacks.put(callback, readCallback);
        }
    }

    /**
     * An unknown or already stopped callback makes remove return null, so the call does nothing.
     */
    public void stopListeningForFriendRequests(LoadFriendRequestCallback callback) {
        FirebaseManager.FirebaseManagerReadCallback registeredCallback = registeredFriendRequestCallbacks.remove(callback);
        if(registeredCallback != null) {
            firebaseManager.removeReadCallback(registeredCallback);
        }
    }

    /**
     * Writes the whole converted request at /friendRequests/id, replacing whatever is stored under
     * that id.
     */
    public void saveFriendRequest(final FriendRequest friendRequest, final SaveCallback callback) {
        JSONMap friendRequestMap = this.friendRequestConverter.convert(friendRequest);
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .write("/friendRequests/"+friendRequest.getId(), friendRequestMap)
                .build();
        this.firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                if(callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Removes the request node at friendRequests/id; the request's other fields are not used.
     */
    public void deleteFriendRequest(final FriendRequest friendRequest, final SaveCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .deleteChild("friendRequests")
                .deleteChild(friendRequest.getId())
                .build();
        this.firebaseManager.executeForDelete(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                if(callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Reads the user's whole friend list once; the converted list goes to the callback, which is
     * only called if non-null.
     */
    public void loadUserFriends(final AuthenticatedUser user, final LoadUserFriendCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("userFriends")
                .readChild(user.getUID())
                .build();
        this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if(callback != null) {
                    List<UserFriend> userFriends = FirebaseManager.convert(data, userFriendConverter);
                    callback.handleSuccess(userFriends);
                }
            }
        });
    }

    /**
     * Same query as loadUserFriends but with readOnce false. The wrapper is stored before the read
     * starts, so stopListeningForUserFriends can find it even if called before the first result
     * arrives.
     */
    public void listenForUserFriends(final AuthenticatedUser user, final LoadUserFriendCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(false)
                .readChild("userFriends")
                .readChild(user.getUID())
                .build();

        FirebaseManager.FirebaseManagerReadCallback readCallback = new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if(callback != null) {
                    List<UserFriend> userFriends = FirebaseManager.convert(data, userFriendConverter);
                    callback.handleSuccess(userFriends);
                }
            }
        };
        this.registeredLoadUserFriendCallbacks.put(callback, readCallback);
        this.firebaseManager.executeForRead(query, readCallback);
    }

    public void stopListeningForUserFriends(LoadUserFriendCallback callback) {
        FirebaseManager.FirebaseManagerReadCallback registeredCallback = this.registeredLoadUserFriendCallbacks.remove(callback);
        if(registeredCallback != null) {
            this.firebaseManager.removeReadCallback(registeredCallback);
        }
    }

    /**
     * Writes the friend entry under the owner's list at /userFriends/ownerUUID/friendUid; the
     * friend's own list is not touched.
     */
    public void saveUserFriend(String ownerUUID, final UserFriend userFriend, final SaveCallback callback) {
        JSONMap userFriendMap = this.userFriendConverter.convert(userFriend);
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .write("/userFriends/"+ownerUUID+"/"+userFriend.getUID(), userFriendMap)
                .build();

        this.firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                if(callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Removes the friendship from both sides: first the friend from this user's list, then this
     * user from the friend's list. The second delete starts only after the first succeeds.
     */
    public void deleteUserFriend(final AuthenticatedUser user, final UserFriend userFriend, final SaveCallback callback) {
        FirebaseQuery deleteUserFriendFromUserQuery = FirebaseQueryBuilder.create()
                .deleteChild("userFriends")
                .deleteChild(user.getUID())
                .deleteChild(userFriend.getUID())
                .build();
        this.firebaseManager.executeForDelete(deleteUserFriendFromUserQuery, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                FirebaseQuery deleteFromFriendQuery = FirebaseQueryBuilder.create()
                        .deleteChild("userFriends")
                        .deleteChild(userFriend.getUID())
                        .deleteChild(user.getUID())
                        .build();

                // If this delete fails the first one is not undone, so the friend's list may still
                // hold this user while this user's list no longer holds the friend.
                firebaseManager.executeForDelete(deleteFromFriendQuery, new FirebaseManager.FirebaseManagerWriteCallback() {
                    @Override
                    public void handleQuerySucceeded() {
                        if(callback != null) {
                            callback.handleSuccess();
                        }
                    }

                    @Override
                    public void handleQueryFailed(OndagoError error) {
                        if(callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });


            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }


    /**
     * Deletes users/uid from the database, then removes the cached profile, then deletes the
     * matching document through deleteFromFirestore. Success is reported only when both deletes
     * succeed.
     */
    public void deleteUserInformation(final AuthenticatedUser user, final SaveCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .deleteChild("users")
                .deleteChild(user.getUID())
                .build();
        this.firebaseManager.executeForDelete(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                // The cache entry is removed as soon as the first delete succeeds, so it stays
                // removed even if the later delete fails.
                userInformationCache.remove(user.getUID());
                UserDatasource.this.firebaseManager.deleteFromFirestore("/users/" + user.getUID(), new FirebaseManager.FirebaseManagerWriteCallback() {
                    @Override
                    public void handleQuerySucceeded() {
                        if(callback != null) {
                            callback.handleSuccess();
                        }
                    }

                    @Override
                    public void handleQueryFailed(OndagoError error) {
                        if(callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Each put replaces any earlier reference for the uid; the weak reference does not keep the
     * profile alive on its own.
     */
    private void addToUserInformationCache(String uid, UserInformation userInformation) {
        this.userInformationCache.put(uid, new WeakReference<UserInformation>(userInformation));
    }


    /**
     * Returns null both when the uid was never cached and when its profile has since been garbage
     * collected, so callers treat the two cases alike.
     */
    private UserInformation getFromUserInformationCache(String uid) {
        WeakReference<UserInformation> weakReference = this.userInformationCache.get(uid);
        if(weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    /**
     * Completion callback for writes and deletes; handleSuccess carries no data.
     */
    public interface SaveCallback {
        void handleFailure(OndagoError error);
        void handleSuccess();
    }

    /**
     * handleSuccess may receive null when no matching user was found, which is not reported as a
     * failure.
     */
    public interface LoadUserInformationCallback {
        void handleFailure(OndagoError error);
        void handleSuccess(UserInformation userInformation);
    }

    /**
     * Receives the converted friend list; for listening reads handleSuccess can be called again on
     * each later change.
     */
    public interface LoadUserFriendCallback {
        void handleFailure(OndagoError error);
        void handleSuccess(List<UserFriend> data);
    }

    /**
     * Receives the converted request list, which may be the combined received and sent results
     * from loadReceivedAndSentRequests.
     */
    public interface LoadFriendRequestCallback {
        void handleFailure(OndagoError error);
        void handleSuccess(List<FriendRequest> data);
    }
}
