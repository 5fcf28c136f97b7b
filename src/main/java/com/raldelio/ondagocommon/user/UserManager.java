/*
 * Coordinates user operations (friend lists, friend requests, profile information and map-object
 * visit counts) by forwarding each call to a UserDatasource and relaying the asynchronous outcome
 * to one of the caller callback interfaces declared here. Friendship flows chain several
 * datasource calls: inviting checks current friends and pending requests, saves a request, mails
 * the invitee and notifies them, while confirming writes the friendship in both directions before
 * deleting the request. Notifications go through a NewNotificationManager that the five-argument
 * constructor or setup must supply before any notifying flow runs. Two maps pair caller callbacks
 * with the datasource callbacks used for live listening, so stop calls can detach them.
 */
package com.raldelio.ondagocommon.user;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.UserDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.mail.MailManager;
import com.raldelio.ondagocommon.model.user.FriendRequest;
import com.raldelio.ondagocommon.model.user.MapObjectVisit;
import com.raldelio.ondagocommon.model.user.UserFriend;
import com.raldelio.ondagocommon.model.user.UserInformation;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.settings.SettingsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no user state of its own; every result comes from the datasource, and the only mutable
 * state is the notification manager and the two listener maps.
 */
public class UserManager {

    /**
     * Backing store for friends, friend requests and user information; every public operation here
     * ends in one or more calls on it.
     */
    private final UserDatasource userDatasource;
    /**
     * Used only when inviting a non-friend, to send the share-location request mail.
     */
    private final MailManager mailManager;
    /**
     * Read only for the content display language passed to the invitation mail.
     */
    private final SettingsManager settingsManager;
    /**
     * Not final because setup can assign it after construction; it stays null with the
     * four-argument constructor until setup runs, and sendNotificationToUser dereferences it.
     */
    private NewNotificationManager notificationManager;
    /**
     * Supplies the base app domain from which every notification deep link is built.
     */
    private ApplicationConfiguration applicationConfig;

    /**
     * Maps each caller LoadFriendsCallback to the datasource callback registered for it, so
     * stopListeningForFriends can pass the same datasource object back; registering the same
     * caller callback twice replaces the entry, leaving only the latest one reachable here.
     */
    private HashMap<LoadFriendsCallback, UserDatasource.LoadUserFriendCallback> registeredLoadFriendsCallbacks;
    /**
     * Same pairing for received and sent friend-request listeners; both kinds share one map, so
     * one caller callback used for both keeps only its latest datasource callback.
     */
    private HashMap<LoadFriendRequestCallback, UserDatasource.LoadFriendRequestCallback> registeredFriendRequestCallbacks;

    /**
     * Chooses what ensureUsersAreFriends does when the email is not yet a friend; SHARE_LOCATION
     * is the only value, and it alone leads to creating a request.
     */
    public enum FriendshipAction {
        SHARE_LOCATION
    }

    public interface DeclineFriendshipCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    public interface ConfirmFriendshipCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * Exactly one of the four methods is called per invocation, except when the email is not a
     * friend and the action is not SHARE_LOCATION, where none is called.
     */
    public interface EnsureUsersAreFriendsCallback{
        void handleAlreadyFriend(UserFriend friend);
        void handleFriendRequestSent(FriendRequest friendRequest);
        void handleFriendRequestAlreadySent();
        void handleFailure(OndagoError error);
    }

    public interface LoadFriendsCallback {
        void handleSuccess(List<UserFriend> listFriend);
        void handleFailure(OndagoError error);
    }

    public interface UpdateFriendCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    public interface LoadFriendRequestCallback {
        void handleSuccess(List<FriendRequest> listRequests);
        void handleFailure(OndagoError error);
    }

    public interface UpdateFriendRequestCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    public interface LoadUserInformationCallback {
        void handleSuccess(UserInformation userInformation);
        void handleFailure(OndagoError error);
    }

    public interface SaveUserInformationCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * The result map type is declared for visit lookups, but no method in this class delivers it.
     */
    public interface LoadUserVisitedMapObjectCallback {
        void handleSuccess(Map<String, Boolean> result);
        void handleFailure(OndagoError error);
    }

    public interface SaveUserVisitedMapObjectCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * Delegates field setup to the four-argument constructor, then installs the notification
     * manager so notifying flows can run at once.
     */
    public UserManager(UserDatasource userDatasource, MailManager mailManager, SettingsManager settingsManager,
                       NewNotificationManager notificationManager, ApplicationConfiguration applicationConfig) {
        this(userDatasource, mailManager, settingsManager, applicationConfig);
        this.setup(notificationManager);
    }

    /**
     * Leaves notificationManager null; callers using this form must call setup before confirming,
     * declining or inviting, since those flows send notifications.
     */
    public UserManager(UserDatasource userDatasource, MailManager mailManager, SettingsManager settingsManager,
                       ApplicationConfiguration applicationConfig) {
        this.userDatasource = userDatasource;
        this.mailManager = mailManager;
        this.settingsManager = settingsManager;
        this.applicationConfig= applicationConfig;
        registeredLoadFriendsCallbacks = new HashMap<>();
        registeredFriendRequestCallbacks = new HashMap<>();
    }

    /**
     * Can also replace an existing manager; later notifications use whichever manager was set
     * last.
     */
    public void setup(NewNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Loads the user's friend list once (not listening), then either reports an existing friend
     * or, for SHARE_LOCATION, checks pending sent requests and creates a new one. Results arrive
     * asynchronously in the order the datasource and mail callbacks fire.
     */
    public void ensureUsersAreFriends(final AuthenticatedUser user, final String friendEmail,
                                      final FriendshipAction friendshipAction, final EnsureUsersAreFriendsCallback callback) {
        userDatasource.loadUserFriends(user, new UserDatasource.LoadUserFriendCallback() {
            @Override
            public void handleSuccess(List<UserFriend> listFriend) {
                UserFriend friend = findFriendWithEmail(friendEmail, listFriend);
                if (friend != null) {
                    // The caller is told first and the notification follows; the notification is
                    // sent again on every call that finds the same friend.
                    callback.handleAlreadyFriend(friend);
                    // Notify the friend that the user has added him to his friend list
                    String userName = user.getDisplayName() != null ? user.getDisplayName() : user.getEmail();
                    // The display name falls back to the email when absent, the same rule used for
                    // every sender name in this class.
                    sendFriendAddedYouNotification(user.getUID(), userName, friend.getUID());
                }else if (friendshipAction == FriendshipAction.SHARE_LOCATION) {
                    // Check if request already send
                    loadSentFriendRequests(user, false, new LoadFriendRequestCallback() {
                        @Override
                        public void handleSuccess(List<FriendRequest> listRequests) {
                            for (FriendRequest friendRequest: listRequests) {
                                if (friendRequest.getInviteeId().trim().equalsIgnoreCase(friendEmail.trim())) {
                                    callback.handleFriendRequestAlreadySent();
                                    return;
                                }
                            }

                            // Create Friend Request object
                            String userName = user.getDisplayName() != null ? user.getDisplayName() : user.getEmail();
                            // The inviteeId holds the raw friendEmail, not a uid, which is why the
                            // duplicate check above compares it with an email.
                            final FriendRequest friendRequest = createFriendRequest(user.getUID(), friendEmail, userName);
                            // Save request in data source
                            userDatasource.saveFriendRequest(friendRequest, new UserDatasource.SaveCallback() {
                                @Override
                                public void handleSuccess() {
                                    // Send email to invitee
                                    String displayName = user.getDisplayName() != null ?
                                            user.getDisplayName() : user.getEmail();
                                    // Success for the whole flow is reported only from this mail
                                    // callback, so the caller waits for both the save and the
                                    // mail.
                                    mailManager.sendFriendRequestForShareLocationMail(friendRequest.getId(),
                                            displayName, user.getEmail(), friendEmail, settingsManager.getContentDisplayLanguage(),
                                            new MailManager.SendMailCallback() {
                                                @Override
                                                public void handleSuccess() {
                                                    if (callback != null) {
                                                        callback.handleFriendRequestSent(friendRequest);
                                                    }
                                                }

                                                @Override
                                                public void handleFailure(OndagoError error) {
                                                    // Delete new created friend request
                                                    userDatasource.deleteFriendRequest(friendRequest, null);
                                                    // Return error
                                                    if (callback != null) {
                                                        callback.handleFailure(error);
                                                    }
                                                }
                                            });

                                    // Send notification to invitee
                                    String userDisplayName = user.getDisplayName() != null ? user.getDisplayName() : user.getEmail();
                                    // Runs right after the save, in parallel with the mail, and is
                                    // not undone if the mail later fails; it reaches the invitee
                                    // only if an account exists for that email.
                                    sendInvitationNotification(user.getUID(), userDisplayName, friendEmail);
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    if (callback != null) {
                                        callback.handleFailure(error);
                                    }
                                }
                            });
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

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Confirmation needs no separate validation here; all the work, including deleting the request
     * and notifying the sender, happens in addUsersAsFriends.
     */
    public void confirmFriendship(final AuthenticatedUser user, final FriendRequest friendRequest,
                                  final ConfirmFriendshipCallback callback) {
        //  Add the 2 users as friends in our data source
        addUsersAsFriends(user, friendRequest, callback);
    }

    /**
     * Declining only deletes the request; no friend records are touched.
     */
    public void declineFriendship(final AuthenticatedUser user, final FriendRequest friendRequest,
                                  final DeclineFriendshipCallback callback) {
        userDatasource.deleteFriendRequest(friendRequest, new UserDatasource.SaveCallback() {
            @Override
            public void handleSuccess() {
                // The caller hears success before the notification is sent, so a missing
                // notification manager cannot hold back the reported result.
                if (callback != null) {
                    callback.handleSuccess();
                }
                // Send notification to requester
                String userDisplayName = user.getDisplayName() != null ? user.getDisplayName() : user.getEmail();
                // The request's senderId is the recipient of this notification, telling the
                // requester their invitation was declined.
                sendInvitationDeclinedNotification(user.getUID(), userDisplayName, friendRequest.getSenderId());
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
     * With startListening true the callback is kept live and must later be passed to
     * stopListeningForFriends; with false it fires once for a single load.
     */
    public void loadFriends(AuthenticatedUser user, boolean startListening, LoadFriendsCallback callback) {
        if (startListening) {
            startListeningForFriends(user, callback);
        }else {
            userDatasource.loadUserFriends(user, new UserDatasource.LoadUserFriendCallback() {
                @Override
                public void handleSuccess(List<UserFriend> listFriend) {
                    if (callback != null) {
                        callback.handleSuccess(listFriend);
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
     * Wraps the caller callback so the wrapper can be stored and later handed back to the
     * datasource for removal.
     */
    public void startListeningForFriends(AuthenticatedUser user, final LoadFriendsCallback callback) {
        UserDatasource.LoadUserFriendCallback datasourceCallback = new UserDatasource.LoadUserFriendCallback() {
            @Override
            public void handleSuccess(List<UserFriend> listFriend) {
                if (callback != null) {
                    callback.handleSuccess(listFriend);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        };

        // Registered before listening starts so that an immediate first delivery cannot race ahead
        // of the stop bookkeeping.
        registeredLoadFriendsCallbacks.put(callback, datasourceCallback);
        userDatasource.listenForUserFriends(user, datasourceCallback);
    }

    public void stopListeningForFriends(AuthenticatedUser user, final LoadFriendsCallback callback) {
        // The user argument is not used; removal relies only on the callback identity, and an
        // unknown callback is ignored.
        UserDatasource.LoadUserFriendCallback datasourceCallback = registeredLoadFriendsCallbacks.remove(callback);
        if (datasourceCallback != null) {
            userDatasource.stopListeningForUserFriends(datasourceCallback);
        }
    }

    /**
     * Writes the friend record under the user's uid, overwriting whatever the datasource holds for
     * that friend.
     */
    public void updateFriend(AuthenticatedUser user, UserFriend friend, final UpdateFriendCallback callback) {
        if (user != null && friend != null) {
            userDatasource.saveUserFriend(user.getUID(), friend, new UserDatasource.SaveCallback() {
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
        }else {
            // Missing user or friend is treated as nothing to save and reported as success without
            // touching the datasource.
            if (callback != null) {
                callback.handleSuccess();
            }
        }
    }

    /**
     * Unlike updateFriend, a null user or friend makes this return without calling the callback at
     * all.
     */
    public void deleteFriend(AuthenticatedUser user, UserFriend friend, final UpdateFriendCallback callback) {
        if (user != null && friend != null) {
            userDatasource.deleteUserFriend(user, friend, new UserDatasource.SaveCallback() {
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
    }

    /**
     * The result comes back as a list even for a single id, as the datasource callback type is
     * shared with the list queries.
     */
    public void loadFriendRequest(String friendRequestId, final LoadFriendRequestCallback callback) {
        userDatasource.loadFriendRequestById(friendRequestId, new UserDatasource.LoadFriendRequestCallback() {
            @Override
            public void handleSuccess(List<FriendRequest> listRequests) {
                if (callback != null) {
                    callback.handleSuccess(listRequests);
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
     * Plain delete with no notification, unlike declineFriendship which also tells the requester.
     */
    public void deleteFriendRequest(FriendRequest friendRequest, final UpdateFriendRequestCallback callback) {
        userDatasource.deleteFriendRequest(friendRequest, new UserDatasource.SaveCallback() {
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
     * One-shot load of both directions in a single list; it never registers a listener.
     */
    public void loadReceivedAndSentFriendRequests(AuthenticatedUser user, final LoadFriendRequestCallback callback) {
        userDatasource.loadReceivedAndSentRequests(user, new UserDatasource.LoadFriendRequestCallback() {
            @Override
            public void handleSuccess(List<FriendRequest> listRequests) {
                if (callback != null) {
                    callback.handleSuccess(listRequests);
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
     * The datasource itself decides whether to keep delivering updates; this method only records
     * the pairing when listening so it can be stopped.
     */
    public void loadReceivedFriendRequests(AuthenticatedUser user, boolean startListening, final LoadFriendRequestCallback callback) {
        UserDatasource.LoadFriendRequestCallback datasourceCallback = new UserDatasource.LoadFriendRequestCallback() {
            @Override
            public void handleSuccess(List<FriendRequest> listRequests) {
                if (callback != null) {
                    callback.handleSuccess(listRequests);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        };
        // Called before the map entry is stored, so a synchronous first delivery is possible
        // before registration completes.
        userDatasource.loadReceivedFriendRequests(user, startListening, datasourceCallback);
        if (startListening) {
            registeredFriendRequestCallbacks.put(callback, datasourceCallback);
        }
    }

    /**
     * Mirror of loadReceivedFriendRequests for requests the user sent; ensureUsersAreFriends uses
     * it with listening off.
     */
    public void loadSentFriendRequests(AuthenticatedUser user, boolean startListening, final LoadFriendRequestCallback callback) {
        UserDatasource.LoadFriendRequestCallback datasourceCallback = new UserDatasource.LoadFriendRequestCallback() {
            @Override
            public void handleSuccess(List<FriendRequest> listRequests) {
                if (callback != null) {
                    callback.handleSuccess(listRequests);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        };
        userDatasource.loadSentFriendRequests(user, startListening, datasourceCallback);
        if (startListening) {
            registeredFriendRequestCallbacks.put(callback, datasourceCallback);
        }
    }

    /**
     * Works for both received and sent listeners since they share one map; an unregistered
     * callback does nothing.
     */
    public void stopListeningForFriendRequests(final LoadFriendRequestCallback callback) {
        UserDatasource.LoadFriendRequestCallback datasourceCallback = registeredFriendRequestCallbacks.remove(callback);
        if (datasourceCallback != null) {
            userDatasource.stopListeningForFriendRequests(datasourceCallback);
        }
    }

    public void loadUserInformation(String uid, final LoadUserInformationCallback callback) {
        userDatasource.loadUserInformation(uid, new UserDatasource.LoadUserInformationCallback() {
            @Override
            public void handleSuccess(UserInformation userInformation) {
                if (callback != null) {
                    callback.handleSuccess(userInformation);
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
     * A null userInformation on success means no account was found, which
     * sendNotificationToUserUsingEmail treats as nothing to notify.
     */
    public void searchUserInformationByEmail(String email, final LoadUserInformationCallback callback) {
        userDatasource.searchUserInformationByEmail(email, new UserDatasource.LoadUserInformationCallback() {
            @Override
            public void handleSuccess(UserInformation userInformation) {
                if (callback != null) {
                    callback.handleSuccess(userInformation);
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
     * Saves the whole UserInformation object for the authenticated user.
     */
    public void saveUserInformation(AuthenticatedUser user, UserInformation userInformation, final SaveUserInformationCallback callback) {
        userDatasource.saveUserInformation(user, userInformation, new UserDatasource.SaveCallback() {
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
     * Reads the full user information, bumps one visit counter and writes the whole object back; a
     * null user makes it return with no callback.
     */
    public void saveUserVisitedMapObject(final AuthenticatedUser user, final String mapBundleId, final String mapId, final String mapObjectId,
                                         final SaveUserVisitedMapObjectCallback callback) {
        if (user != null) {
            loadUserInformation(user.getUID(), new LoadUserInformationCallback() {
                @Override
                public void handleSuccess(UserInformation userInformation) {
                    if (userInformation != null) {
                        // The visit record is used without a null check, so getMapObjectVisit is
                        // expected to return an entry even for a first visit.
                        MapObjectVisit mapObjectVisit = userInformation.getMapObjectVisit(mapBundleId, mapId, mapObjectId);
                        // Increment visiting only if the last visit is at least one hour ago
                        if (System.currentTimeMillis() - mapObjectVisit.getLastVisitTimestamp() >= (1000 * 60 * 60)) {
                            // The timestamp is refreshed only when the count grows, so the hour is
                            // measured from the last counted visit, not the last attempt.
                            mapObjectVisit.setNbVisits(mapObjectVisit.getNbVisits()+1);
                            mapObjectVisit.setLastVisitTimestamp(System.currentTimeMillis());
                            userDatasource.saveUserInformation(user, userInformation, new UserDatasource.SaveCallback() {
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
                        } else if (callback != null) {
                            // A visit inside the hour window still reports success, since nothing
                            // needed saving.
                            callback.handleSuccess();
                        }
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

    // PRIVATE

    private void addUsersAsFriends(final AuthenticatedUser user, final FriendRequest friendRequest, final ConfirmFriendshipCallback callback) {
        // Steps run strictly in sequence: load sender, load recipient, save recipient under
        // sender, save sender under recipient, delete request, then report and notify. A failure
        // at any step stops the chain and reports that error, leaving earlier writes in place.
        userDatasource.loadUserInformation(friendRequest.getSenderId(), new UserDatasource.LoadUserInformationCallback() {
            @Override
            public void handleSuccess(final UserInformation senderInformation) {
                // Find sender and receiver information
                userDatasource.loadUserInformation(user.getUID(), new UserDatasource.LoadUserInformationCallback() {
                    @Override
                    public void handleSuccess(UserInformation invitedUserInformation) {
                        // Create the 2 userFriend objects to add as friends
                        final UserFriend senderFriend = createUserFriend(senderInformation.getUid(),
                                senderInformation.getEmail(), senderInformation.getDisplayName(), senderInformation.getPhotoUrl(), false);
                        // The recipient entry gets sharingLocationWith true and the sender entry
                        // false, so only the sender side starts out sharing with the new friend.
                        final UserFriend recipientFriend;
                        if (invitedUserInformation != null) {
                            recipientFriend = createUserFriend(invitedUserInformation.getUid(),
                                    invitedUserInformation.getEmail(), invitedUserInformation.getDisplayName(), invitedUserInformation.getPhotoUrl(), true);
                        }else {
                            // Falls back to the authenticated user's own fields when no stored
                            // profile exists for them.
                            recipientFriend = createUserFriend(user.getUID(),
                                    user.getEmail(), user.getDisplayName(), user.getPhotoUrl(), true);
                        }

                        // Add recipient as friend of sender
                        userDatasource.saveUserFriend(senderInformation.getUid(), recipientFriend, new UserDatasource.SaveCallback() {
                            @Override
                            public void handleSuccess() {
                                // Add sender as friend of recipient
                                userDatasource.saveUserFriend(user.getUID(), senderFriend, new UserDatasource.SaveCallback() {
                                    @Override
                                    public void handleSuccess() {
                                        // Delete friend request
                                        userDatasource.deleteFriendRequest(friendRequest, new UserDatasource.SaveCallback() {
                                            @Override
                                            public void handleSuccess() {
                                                // Return success
                                                if (callback != null) {
                                                    // Success is reported before notifying, so the
                                                    // accepted notification does not delay the caller.
                                                    callback.handleSuccess();
                                                }
                                                // Send notification to requester
                                                String userFriendDisplayName = user.getDisplayName() != null ? user.getDisplayName() : user.getEmail();
                                                sendInvitationAcceptedNotification(user.getUID(), userFriendDisplayName, friendRequest.getSenderId());
                                            }

                                            @Override
                                            public void handleFailure(OndagoError error) {
                                                if (callback != null) {
                                                    callback.handleFailure(error);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        if (callback != null) {
                                            callback.handleFailure(error);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                if (callback != null) {
                                    callback.handleFailure(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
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
     * The invitee is known only by email, so this path resolves a uid first before notifying.
     */
    private void sendInvitationNotification(String senderUserId, String userDisplayName, String inviteeEmail) {
        String messageId = "friend_invite_you_to_be_on_his_list";
        // All four notification helpers build the same share-location deep link from the
        // configured base domain and differ only in message id and how the recipient is found.
        String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forShareLocationWithFriends().build();
        // Send notification
        sendNotificationToUserUsingEmail(senderUserId, userDisplayName, inviteeEmail, messageId, deepLink);
    }

    /**
     * The recipient is the original requester, identified by uid from the friend request.
     */
    private void sendInvitationAcceptedNotification(String senderUserId, String userDisplayName, String userId) {
        String messageId = "friend_has_accepted_your_invitation";
        String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forShareLocationWithFriends().build();
        // Send notification
        sendNotificationToUser(senderUserId, userDisplayName, userId, messageId, deepLink);
    }

    /**
     * Called from declineFriendship after the request is deleted; the message id is passed through
     * unchanged to the notification manager.
     */
    private void sendInvitationDeclinedNotification(String senderUserId, String userDisplayName, String userId) {
        String messageId = "friend_has_declided_your_invitation";
        String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forShareLocationWithFriends().build();
        // Send notification
        sendNotificationToUser(senderUserId, userDisplayName, userId, messageId, deepLink);
    }

    /**
     * Sent each time ensureUsersAreFriends finds the email already in the friend list.
     */
    private void sendFriendAddedYouNotification(String senderUserId, String userDisplayName, String userId) {
        String messageId = "friend_added_you_to_his_fried_list";
        String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forShareLocationWithFriends().build();
        // Send notification
        sendNotificationToUser(senderUserId, userDisplayName, userId, messageId, deepLink);
    }

    /**
     * Resolves the email to a uid through searchUserInformationByEmail and forwards to
     * sendNotificationToUser; no result is reported back to any caller.
     */
    private void sendNotificationToUserUsingEmail(final String senderUserId, final String senderDisplayName, String userEmail,
                                                  final String messageId, final String deepLink) {
        // Search user by email to find user id
        searchUserInformationByEmail(userEmail, new LoadUserInformationCallback() {
            @Override
            public void handleSuccess(UserInformation userInformation) {
                // No account for the email means no notification, which is the expected case for
                // an invitee who has not signed up.
                if (userInformation != null) {
                    String userId = userInformation.getUid();
                    sendNotificationToUser(senderUserId, senderDisplayName, userId, messageId, deepLink);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
            }
        });
    }

    /**
     * A null userId skips the send; otherwise notificationManager must already be set, since it is
     * called without a check.
     */
    private void sendNotificationToUser(String senderUserId, String senderDisplayName, String userId,
                                        String messageId, String deepLink) {
        if (userId != null) {
            // Prepare params
            HashMap<String, String> messagePlaceholders = new HashMap<>();
            // The sender's name is the only placeholder supplied, filled into the message
            // identified by messageId.
            messagePlaceholders.put("userDisplayName", senderDisplayName);
            // Send notification
            notificationManager.sendNotificationToUser(senderUserId, userId, messageId, deepLink, messagePlaceholders);
        }
    }

    /**
     * Linear scan returning the first match or null; calling equals on friendEmail makes a null
     * friend email in the list harmless.
     */
    private UserFriend findFriendWithEmail(String friendEmail, List<UserFriend> listFriends) {
        for (UserFriend friend: listFriends) {
            if (friendEmail.equals(friend.getEmail())) {
                return friend;
            }
        }

        return null;
    }

    private FriendRequest createFriendRequest(String senderId, String inviteeId, String senderDisplayName) {
        FriendRequest friendRequest = new FriendRequest();
        // A random UUID makes the id unique without a datasource round trip, which lets the mail
        // reference the request right after it is saved.
        friendRequest.setId(UUID.randomUUID().toString());
        friendRequest.setSenderId(senderId);
        friendRequest.setInviteeId(inviteeId);
        friendRequest.setSenderDisplayName(senderDisplayName);

        return friendRequest;
    }

    /**
     * Builds an entry as seen from the other user's list; sharingLocationWith is set per side by
     * addUsersAsFriends.
     */
    private UserFriend createUserFriend(String uid, String email, String displayName, String photoUrl, boolean sharingLocationWith) {
        UserFriend userFriend = new UserFriend();
        userFriend.setUid(uid);
        userFriend.setEmail(email);
        userFriend.setUserDisplayName(displayName);
        userFriend.setPhotoUrl(photoUrl);
        userFriend.setSharingLocationWith(sharingLocationWith);

        return userFriend;
    }
}
