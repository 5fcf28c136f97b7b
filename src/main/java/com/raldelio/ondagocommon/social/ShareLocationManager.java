/*
 * Publishes the signed-in user's GPS position as shared-location live data and delivers other
 * users' shared locations to map callbacks. Starting to share checks GPS, permission and network,
 * signs the user in, caches the user's private and public shared-location records, then registers
 * as a GPS listener so accurate fixes are rate-limited and written back to those records. Friend
 * and event-attendee listeners keep one private record per follower. Listening registers a live
 * data listener per callback, filters duplicates and re-delivers the last list on repeating
 * timers. Sign-out stops sharing and listening; sign-in resumes them.
 */
package com.raldelio.ondagocommon.social;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.EventDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.livedata.LiveDataManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.event.Event;
import com.raldelio.ondagocommon.model.event.EventAttendee;
import com.raldelio.ondagocommon.model.livedata.LiveData;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.user.UserFriend;
import com.raldelio.ondagocommon.model.user.UserInformation;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.StringUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static com.raldelio.ondagocommon.social.ShareLocationResources.BAD_NETWORK_CONNECTION_DETECTED;
import static com.raldelio.ondagocommon.social.ShareLocationResources.GIVE_ACCESS_TO_GPS_MESSAGE;
import static com.raldelio.ondagocommon.social.ShareLocationResources.GIVE_ACCESS_TO_GPS_TITLE;
import static com.raldelio.ondagocommon.social.ShareLocationResources.GO_TO_SETTINGS_BUTTON;
import static com.raldelio.ondagocommon.social.ShareLocationResources.GPS_NOT_AVAILABLE_MESSAGE;
import static com.raldelio.ondagocommon.social.ShareLocationResources.GPS_NOT_AVAILABLE_TITLE;
import static com.raldelio.ondagocommon.social.ShareLocationResources.NOT_NOW_BUTTON;
import static com.raldelio.ondagocommon.social.ShareLocationResources.NO_NETWORK_CONNECTION_AVAILABLE;
import static com.raldelio.ondagocommon.social.ShareLocationResources.SHARE_LOCATION_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE;
import static com.raldelio.ondagocommon.social.ShareLocationResources.SHARE_LOCATION_NOT_ACTIVATED_BECAUSE_OF_GPS_PERMISSION;
import static com.raldelio.ondagocommon.social.ShareLocationResources.YOU_ARE_CURRENTLY_SHARING_YOUR_LOCATION;

public class ShareLocationManager implements GPSManager.GPSManagerLocationListener {
    /**
     * A record is rewritten whenever the new fix is at least this far, in meters, from the
     * position it holds, however recently it was saved.
     */
    private static final double UPDATE_SHARED_LOCATION_THRESHOLD_IN_METERS = 20;
    /**
     * Age, in milliseconds (20 s), after which a smaller move, of at least the minimal
     * displacement below, is enough to rewrite a record.
     */
    private static final int UPDATE_SHARED_LOCATION_TRESHOLD_IN_MS = 20 * 1000;
    /**
     * Minimal move in meters that counts once a record is older than the 20 s threshold; a move
     * under 10 m never rewrites a visible record that already has a location.
     */
    private static final double UPDATE_SHARED_LOCATION_TRESHOLD_IN_MS_MINIMAL_DISPLACEMENT = 10;
    /**
     * Fallback period in milliseconds for both repeating timers, used whenever a caller passes a
     * delay of zero or less.
     */
    private static final int ESTIMATED_LOCATION_DEFAULT_REFRESH_DELAY = 1000;
    /**
     * Two hours in milliseconds (1000 * 60 * 60 * 2 = 7,200,000); after this much sharing time a
     * reminder notification is pushed and the count restarts.
     */
    private static final int SHARE_LOCATION_NOTIFICATION_INTERVAL = 1000 * 60 * 60 * 2;
    /**
     * Singleton set by instanciate; getInstance returns null until that has been called.
     */
    private static ShareLocationManager instance;

    private final SettingsManager settingsManager;
    private final AuthenticationManager authenticationManager;
    private final LiveDataManager liveDataManager;
    private final GPSManager gpsManager;
    private final EventDatasource eventDatasource;
    private final UserManager userManager;
    private final AnalyticsManager analyticsManager;
    private final NewNotificationManager notificationManager;
    private final ResourceManager resourceManager;
    private final AsyncManager asyncManager;
    private final ApplicationConfiguration applicationConfig;
    private final NetworkManager networkManager;
    private final AlertManager alertManager;
    private final NavigationManager navigationManager;
    /**
     * Maps each map callback to the live data listener created for it in startListening, so
     * stopListeningToSharedLocations can remove exactly that listener.
     */
    private final HashMap<SharedLocationReceivedCallback, LiveDataManager.LiveDataManagerListener> registeredLocationReceivedCallbacks;

    /**
     * Cache of the user's private shared-location records, one per follower; saves, friend updates
     * and follower copies all add to it, and GPS fixes are written into it.
     */
    private List<SharedLocation> ownedPrivateSharedLocations;
    /**
     * Cache of the user's public shared-location records; these are only updated by GPS fixes and
     * hidden on stop, never created by this class.
     */
    private List<SharedLocation> ownedPublicSharedLocations;
    private AuthenticatedUser currentUser;
    private UserInformation currentUserInformation;
    /**
     * Held so that only one event-attendee listener is registered at a time and so
     * stopSharingCurrentLocation can unregister it.
     */
    private LiveDataManager.LiveDataManagerListener registeredEventAttendeeLiveDataListener;
    /**
     * Held so a new friends listener can replace the old one and so stopping can unregister it.
     */
    private UserManager.LoadFriendsCallback registeredLoadFriendsCallback;
    /**
     * True only between a fully successful start and the next stop.
     */
    private boolean isCurrentlyRunning;
    /**
     * Deep link passed along with the notification sent to friends when a record is created for
     * them.
     */
    private String fromDeepLink;
    /**
     * Last map id passed to startListeningToSharedLocations; reused when listeners are
     * re-registered after sign-in.
     */
    private String listeningForMapId;
    private Location lastReceivedLocation;
    /**
     * Each timer is shared by all map callbacks, so starting one for a callback cancels the one
     * running for any other.
     */
    private Timer estimatedLocationsTimer;
    private Timer oldLocationsTimer;
    /**
     * Zero when not sharing; set to the start time and reset after each reminder, and read by
     * isCurrentlySharingLocation.
     */
    private long shareLocationRunningSince;
    /**
     * Starts at zero, so the first accurate fix always passes the interval check in
     * handleNewLocationReceived.
     */
    private long lastLocationUpdateTimestamp;

    /**
     * Stores the collaborators and hooks into authentication so that signing out tears down
     * sharing and listening, and signing in re-registers every map callback and resumes sharing if
     * the user still owns shared records.
     */
    private ShareLocationManager(AuthenticationManager authenticationManager, LiveDataManager liveDataManager, GPSManager gpsManager, EventDatasource eventDatasource, UserManager userManager, AnalyticsManager analyticsManager, NewNotificationManager notificationManager, ResourceManager resourceManager, SettingsManager settingsManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfig, NetworkManager networkManager, AlertManager alertManager, NavigationManager navigationManager) {
        this.settingsManager = settingsManager;
        this.authenticationManager = authenticationManager;
        this.liveDataManager = liveDataManager;
        this.gpsManager = gpsManager;
        this.eventDatasource = eventDatasource;
        this.userManager = userManager;
        this.analyticsManager = analyticsManager;
        this.notificationManager = notificationManager;
        this.resourceManager = resourceManager;
        this.asyncManager = asyncManager;
        this.applicationConfig = applicationConfig;
        this.networkManager = networkManager;
        this.alertManager = alertManager;
        this.navigationManager = navigationManager;
        this.registeredLocationReceivedCallbacks = new HashMap<>();

        // The promise resolves only after sharing and listening have been stopped, so records are
        // deleted while the user is still authenticated.
        authenticationManager.addBeforeSignOutListener(new AuthenticationManager.AuthenticationBeforeSignOutListener() {
            @Override
            public Promise<Void> handleBeforeSignOut() {
                return new Promise<>(callback -> {
                    stopSharingCurrentLocation();
                    // Passing null removes only a listener registered under a null key, but the
                    // two timers are stopped regardless.
                    stopListeningToSharedLocations(null);
                    callback.resolve(null);
                });

            }
        });

        authenticationManager.addAuthenticationListener(new AuthenticationManager.AuthenticationListener() {
            @Override
            public void handleUserDeletedAccount() {

            }

            @Override
            public void handleUserSignedIn(AuthenticatedUser user) {
                if (registeredLocationReceivedCallbacks != null) {
                    // Iterates over a copy of the keys because stopListeningToSharedLocations
                    // removes entries from the map, which would break iteration over the live key
                    // set.
                    for (SharedLocationReceivedCallback locationReceivedCallback : new HashMap<>(registeredLocationReceivedCallbacks).keySet()) {
                        stopListeningToSharedLocations(locationReceivedCallback);
                        // Re-registers with GPS-based filtering off, the estimated-location timer
                        // disabled (-1 fails the ">= 0" check in startListening) and stale
                        // locations re-delivered every 60000 ms.
                        startListening(listeningForMapId, false, -1, 60000, locationReceivedCallback, null);
                    }
                }
                // Resumes sharing after sign-in when the user still owns a private record or a
                // visible public one, as decided by isSharingCurrentLocationStarted.
                isSharingCurrentLocationStarted(new IsCurrentlySharingLocationCallback() {
                    @Override
                    public void handleIsSharingCurrentLocation(boolean isSharingCurrentLocation) {
                        if (isSharingCurrentLocation) {
                            startSharingCurrentLocation(false, null, null);
                        }
                    }
                });
            }

            @Override
            public void handleUserSignedOut(AuthenticatedUser user) {

            }
        });
    }

    public static void instanciate(AuthenticationManager authenticationManager, LiveDataManager liveDataManager, GPSManager gpsManager, EventDatasource eventDatasource, UserManager userManager, AnalyticsManager analyticsManager, NewNotificationManager notificationManager, ResourceManager resourceManager, SettingsManager settingsManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfig, NetworkManager networkManager, AlertManager alertManager, NavigationManager navigationManager) {
        ShareLocationManager.instance = new ShareLocationManager(authenticationManager, liveDataManager, gpsManager, eventDatasource, userManager, analyticsManager, notificationManager, resourceManager, settingsManager, asyncManager, applicationConfig, networkManager, alertManager, navigationManager);
    }

    public static ShareLocationManager getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return isCurrentlyRunning;
    }

    /**
     * Checks GPS availability, then network quality, then GPS permission, before handing over to
     * internalStartSharingCurrentLocation; the callback receives false when GPS is missing or not
     * permitted, and the user is shown an alert offering the app's permission settings.
     */
    public void startSharingCurrentLocation(boolean allowAnonymousUser, String fromDeepLink, final StartSharingCurrentLocationCallback callback) {
        // Stored before any check so that a deep link is kept even if the start is refused.
        this.fromDeepLink = fromDeepLink;
        if (gpsManager.isGPSAvailable()) {
            networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                @Override
                public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                    // Permission is checked only after the network check returns, so the alert
                    // appears from the network callback.
                    if (!gpsManager.isGPSUsageAllowed()) {
                        if (callback != null) {
                            callback.handleSuccess(false);
                        }
                        alertManager.showAlertWithButtons(resourceManager.getString(GIVE_ACCESS_TO_GPS_TITLE), resourceManager.getString(GIVE_ACCESS_TO_GPS_MESSAGE), resourceManager.getString(GO_TO_SETTINGS_BUTTON), null, resourceManager.getString(NOT_NOW_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                            @Override
                            public void onCloseWithPositiveActionButton() {
                                navigationManager.navigateToApplicationPermissions();
                            }

                            @Override
                            public void onCloseWithNeutralActionButton() {

                            }

                            @Override
                            public void onCloseWithCancelButton() {
                                alertManager.showAlertWithOKButton(null, resourceManager.getString(SHARE_LOCATION_NOT_ACTIVATED_BECAUSE_OF_GPS_PERMISSION), null);
                            }
                        });
                    } else {
                        // Sharing starts even on a poor connection; the warning is shown only when
                        // network quality is not GOOD and the settings flag from
                        // getShareEvoualaLocationEnabled is false.
                        internalStartSharingCurrentLocation(allowAnonymousUser, callback);
                        if (!NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality) && !settingsManager.getShareEvoualaLocationEnabled()) {
                            // NONE and UNKNOWN both count as no connection; any other quality
                            // below GOOD gets the bad-connection message.
                            if (NetworkManager.NetworkConnectionQuality.NONE.equals(networkConnectionQuality) || NetworkManager.NetworkConnectionQuality.UNKNOWN.equals(networkConnectionQuality)) {
                                alertManager.showAlertWithOKButton(null, resourceManager.getString(NO_NETWORK_CONNECTION_AVAILABLE), null);
                            } else {
                                alertManager.showAlertWithOKButton(null, resourceManager.getString(BAD_NETWORK_CONNECTION_DETECTED), null);
                            }
                        }
                    }
                }

                // When the network quality cannot be measured, sharing starts without the
                // permission check or any warning.
                @Override
                public void handleFailure(OndagoError error) {
                    internalStartSharingCurrentLocation(allowAnonymousUser, callback);
                }
            });
        } else {
            if (callback != null) {
                callback.handleSuccess(false);
            }
            alertManager.showAlertWithButtons(resourceManager.getString(GPS_NOT_AVAILABLE_TITLE), resourceManager.getString(GPS_NOT_AVAILABLE_MESSAGE), resourceManager.getString(GO_TO_SETTINGS_BUTTON), null, resourceManager.getString(NOT_NOW_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                @Override
                public void onCloseWithPositiveActionButton() {
                    navigationManager.navigateToApplicationPermissions();
                }

                @Override
                public void onCloseWithNeutralActionButton() {

                }

                @Override
                public void onCloseWithCancelButton() {
                    alertManager.showAlertWithOKButton(null, resourceManager.getString(SHARE_LOCATION_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE), null);
                }
            });
        }
    }

    /**
     * Resumes sharing only when the given user already owns at least one private shared-location
     * record and GPS use is allowed, calling through the static instance with anonymous users
     * allowed.
     */
    private void startSharingCurrentLocationIfRequired(final AuthenticatedUser authenticatedUser) {
        instance.liveDataManager.loadLiveDataOwnedByUser(authenticatedUser.getUID(), true, LiveData.Type.SHARED_LOCATION, new LiveDataManager.LiveDataManagerLoadCallback() {
            @Override
            public void handleSuccess(List<LiveData> liveData) {
                if (liveData != null && liveData.size() > 0) {
                    if (gpsManager.isGPSUsageAllowed()) {
                        instance.startSharingCurrentLocation(true, null, null);
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError error) {

            }
        });
    }

    /**
     * Signs the user in, then fires two loads: the private records path loads user information,
     * caches the records, registers the friends listener, pushes the last known position,
     * subscribes to GPS and reports success; the public records path only caches and pushes.
     */
    private void internalStartSharingCurrentLocation(final boolean allowAnonymousUser, final StartSharingCurrentLocationCallback callback) {
        authenticationManager.ensureUserAuthenticated(allowAnonymousUser, new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(final AuthenticatedUser authenticatedUser) {
                // Set before the loads so notifyFriendUserSharingLocation and
                // createNewSharedLocation can use the user while callbacks run.
                currentUser = authenticatedUser;
                if (authenticatedUser != null) {
                    // Passes true so copies made for event followers are saved as visible.
                    registerListenersForNewEventAttendees(authenticatedUser, true);
                    liveDataManager.loadLiveDataOwnedByUser(authenticatedUser.getUID(), true, LiveData.Type.SHARED_LOCATION, new LiveDataManager.LiveDataManagerLoadCallback() {
                        @Override
                        public void handleSuccess(List<LiveData> liveData) {
                            if (currentUser != null) {
                                userManager.loadUserInformation(currentUser.getUID(), new UserManager.LoadUserInformationCallback() {
                                    @Override
                                    public void handleSuccess(UserInformation userInformation) {
                                        currentUserInformation = userInformation;
                                        // Must be assigned before registerListenerForUserFriends,
                                        // because the friends callback searches this list for
                                        // existing records.
                                        ownedPrivateSharedLocations = (List<SharedLocation>) UnsafeCastUtils.cast(liveData);

                                        registerListenerForUserFriends(authenticatedUser, userInformation);

                                        // Pushes the last known fix immediately so followers see a
                                        // position without waiting for the first GPS callback;
                                        // with an empty cache updateSharedLocations creates a new
                                        // record.
                                        lastReceivedLocation = gpsManager.getLastKnownLocation() != null ? gpsManager.getLastKnownLocation().getLocation() : null;
                                        if (lastReceivedLocation != null) {
                                            updateSharedLocations(lastReceivedLocation, 0);
                                        }

                                        // High accuracy is requested; handleNewLocationReceived
                                        // still drops fixes worse than 100 m.
                                        gpsManager.addLocationListener(ShareLocationManager.this, GPSManager.GPSAccuracy.HIGH);
                                        isCurrentlyRunning = true;
                                        if (callback != null) {
                                            callback.handleSuccess(true);
                                        }
                                        // Marks sharing as running, which turns on friend
                                        // notifications and starts the two-hour reminder count.
                                        shareLocationRunningSince = System.currentTimeMillis();
                                        analyticsManager.logShareLocation("start");
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        if (callback != null) {
                                            callback.handleFailure(error);
                                        }
                                    }
                                });
                            } else if (callback != null) {
                                // Reached when currentUser was cleared, for example by a stop,
                                // while the private records were loading; the callback gets a null
                                // error.
                                callback.handleFailure(null);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (callback != null) {
                                callback.handleFailure(error);
                            }
                        }
                    });
                    // Runs in parallel with the private load; its failure is ignored so public
                    // records never block the start.
                    liveDataManager.loadLiveDataOwnedByUser(authenticatedUser.getUID(), false, LiveData.Type.SHARED_LOCATION, new LiveDataManager.LiveDataManagerLoadCallback() {
                        @Override
                        public void handleSuccess(List<LiveData> liveData) {
                            ownedPublicSharedLocations = (List<SharedLocation>) UnsafeCastUtils.cast(liveData);
                            if (ownedPublicSharedLocations != null && !ownedPublicSharedLocations.isEmpty()) {
                                lastReceivedLocation = gpsManager.getLastKnownLocation() != null ? gpsManager.getLastKnownLocation().getLocation() : null;
                                if (lastReceivedLocation != null) {
                                    updateSharedLocations(lastReceivedLocation, 0);
                                }
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {

                        }
                    });
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Loads the user's event attendee entries and, for the first one received with both ids
     * present, subscribes to its live data so every follower of that attendee gets a copy of the
     * user's exact location.
     */
    private void registerListenersForNewEventAttendees(final AuthenticatedUser authenticatedUser, final boolean isCurrentlySharingLocation) {
        // Search for event attendees  and register for changes
        eventDatasource.loadEventAttendeeForUserId(authenticatedUser.getUID(), new EventDatasource.EventAttendeeReceivedCallback() {
            @Override
            public void handleSuccess(String eventId, EventAttendee eventAttendee) {
                // The null check on the stored listener keeps later attendee results from
                // registering a second listener until stop clears it.
                if (eventId != null && eventAttendee != null && registeredEventAttendeeLiveDataListener == null) {
                    registeredEventAttendeeLiveDataListener = new LiveDataManager.LiveDataManagerListener() {
                        @Override
                        public void handleLiveDataReceived(List<LiveData> liveData) {
                            ensureEveryListenersReceivingExactSharedLocation(liveData, isCurrentlySharingLocation);
                        }
                    };
                    liveDataManager.startListeningForEventAttendeeLiveData(eventId, eventAttendee.getId(), true, registeredEventAttendeeLiveDataListener);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {

            }
        });
    }

    /**
     * Replaces any previous friends listener with one that keeps one private record per friend: a
     * friend who has sharing switched on gets a new record if none exists, and a friend who has it
     * off has their existing record deleted.
     */
    private void registerListenerForUserFriends(final AuthenticatedUser authenticatedUser, final UserInformation userInformation) {
        // Search for user friends
        if (registeredLoadFriendsCallback != null) {
            userManager.stopListeningForFriends(authenticatedUser, registeredLoadFriendsCallback);
        }
        registeredLoadFriendsCallback = new UserManager.LoadFriendsCallback() {
            @Override
            public void handleSuccess(List<UserFriend> userFriends) {
                List<SharedLocation> locationsToCreate = new ArrayList<>();
                for (final UserFriend userFriend : userFriends) {
                    // Looks up by the friend's id in the private cache; the cache must be non-null
                    // when friend results arrive.
                    SharedLocation userFriendLocation = findSharedWithUserLocation(userFriend.getUID(), ownedPrivateSharedLocations);
                    if (userFriend.isSharingLocationWith()) {
                        if (userFriendLocation == null) {
                            SharedLocation sharedLocation = new SharedLocation();
                            // Each new record gets a fresh random UUID and starts at the last
                            // known fix, which may be null if none exists yet.
                            sharedLocation.setId(UUID.randomUUID().toString());
                            sharedLocation.setOwnerId(authenticatedUser.getUID());
                            sharedLocation.setSharedWithUserId(userFriend.getUID());
                            sharedLocation.setLocation(gpsManager.getLastKnownLocation() != null ? gpsManager.getLastKnownLocation().getLocation() : null);
                            // Display name falls back to the email when the display name is null
                            // or empty.
                            sharedLocation.setUserDisplayName(new MultiValue<>((authenticatedUser.getDisplayName() != null && !authenticatedUser.getDisplayName().equals("")) ? authenticatedUser.getDisplayName() : authenticatedUser.getEmail()));
                            // The profile photo from user information wins over the authentication
                            // photo.
                            if (userInformation != null && userInformation.getPhotoUrl() != null) {
                                sharedLocation.setUserPhotoUrl(userInformation.getPhotoUrl());
                            } else {
                                sharedLocation.setUserPhotoUrl(authenticatedUser.getPhotoUrl());
                            }
                            locationsToCreate.add(sharedLocation);
                            // Friends are notified only for newly created records and only once
                            // sharing is marked as running.
                            if (isCurrentlySharingLocation() && userFriend.isSharingLocationWith()) {
                                notifyFriendUserSharingLocation(userFriend);
                            }
                        }
                    } else {
                        if (userFriendLocation != null) {
                            liveDataManager.deleteLiveData(userFriendLocation, true, new LiveDataManager.LiveDataManagerSaveCallback() {
                                @Override
                                public void handleSuccess() {
                                    // Removed from the cache only after the delete succeeds; a
                                    // failed delete leaves the record cached.
                                    ownedPrivateSharedLocations.remove(userFriendLocation);
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    // Do nothing
                                }
                            });
                        }
                    }
                }
                // All new records are cached first and then saved in a single private batch with
                // no completion callback.
                if (locationsToCreate.size() > 0) {
                    addToOwnedSharedLocations(locationsToCreate);
                    List<LiveData> liveDataToSave = (List<LiveData>) UnsafeCastUtils.cast(locationsToCreate);
                    liveDataManager.saveLiveData(liveDataToSave, true, null);
                }

            }

            @Override
            public void handleFailure(OndagoError error) {

            }
        };

        userManager.startListeningForFriends(authenticatedUser, registeredLoadFriendsCallback);
    }

    /**
     * Signs the user in (anonymous allowed), saves a private record tagged with the event and
     * attendee ids and the attendee's name but no position, and only after that save succeeds runs
     * the normal start flow.
     */
    public void startSharingCurrentLocationForEvent(final String eventId, final String eventAttendeeId, final String fromDeepLink, final String eventAttendeeFirstName, final String eventAttendeeLastName, final StartSharingCurrentLocationCallback callback) {
        authenticationManager.ensureUserAuthenticated(true, new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(final AuthenticatedUser authenticatedUser) {
                currentUser = authenticatedUser;
                if (currentUser != null) {
                    userManager.loadUserInformation(currentUser.getUID(), new UserManager.LoadUserInformationCallback() {
                        @Override
                        public void handleSuccess(UserInformation userInformation) {
                            currentUserInformation = userInformation;
                            // Location null and altitude 0 here; the first GPS push fills them in.
                            List<SharedLocation> sharedLocations = ArrayUtils.newList(new SharedLocation[]{createNewSharedLocationForEventAttendee(authenticatedUser, eventId, eventAttendeeId, eventAttendeeFirstName, eventAttendeeLastName, null, 0)});
                            saveSharedLocations(sharedLocations, true, new LiveDataManager.LiveDataManagerSaveCallback() {
                                @Override
                                public void handleSuccess() {
                                    // Anonymous users are allowed here as well, because the event
                                    // flow accepts them at sign-in.
                                    startSharingCurrentLocation(true, fromDeepLink, callback);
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
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Unsubscribes from GPS, event-attendee and friends updates, deletes every private
     * shared-location record of the signed-in user, hides the public ones, and clears the
     * per-session fields.
     */
    public void stopSharingCurrentLocation() {
        gpsManager.removeLocationListener(this);
        isCurrentlyRunning = false;
        analyticsManager.logShareLocation("stop");
        // Resetting to zero makes isCurrentlySharingLocation return false, which stops friend
        // notifications.
        shareLocationRunningSince = 0;

        // Read before the listeners are removed, since stopping the friends listener needs this
        // user.
        final AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();

        if (registeredEventAttendeeLiveDataListener != null) {
            liveDataManager.stopListeningForEventAttendeeLiveData(registeredEventAttendeeLiveDataListener);
            registeredEventAttendeeLiveDataListener = null;
        }

        if (registeredLoadFriendsCallback != null) {
            userManager.stopListeningForFriends(authenticatedUser, registeredLoadFriendsCallback);
            registeredLoadFriendsCallback = null;
        }

        if (authenticatedUser != null) {
            // Public records are hidden rather than deleted, and this happens whether the private
            // delete succeeds or fails.
            liveDataManager.deleteLiveDataForOwner(authenticatedUser, true, LiveData.Type.SHARED_LOCATION, new LiveDataManager.LiveDataManagerSaveCallback() {
                @Override
                public void handleSuccess() {
                    if (ownedPublicSharedLocations != null && !ownedPublicSharedLocations.isEmpty()) {
                        for (SharedLocation sharedLocation : ownedPublicSharedLocations) {
                            sharedLocation.setVisible(false);
                        }
                        saveSharedLocations(ownedPublicSharedLocations, false, null);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (ownedPublicSharedLocations != null && !ownedPublicSharedLocations.isEmpty()) {
                        for (SharedLocation sharedLocation : ownedPublicSharedLocations) {
                            sharedLocation.setVisible(false);
                        }
                        saveSharedLocations(ownedPublicSharedLocations, false, null);
                    }
                }
            });
        }
        // Cleared synchronously, before the delete above completes.
        currentUser = null;
        currentUserInformation = null;
        fromDeepLink = null;
        lastReceivedLocation = null;
    }

    /**
     * Answers true when the user owns any private record or any visible public one; for example
     * one private record and no public ones gives true. With no user or an anonymous user the
     * callback is not invoked; without network or on a load failure it gets false.
     */
    public void isSharingCurrentLocationStarted(final IsCurrentlySharingLocationCallback callback) {
        final AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user != null && !user.isAnonymous()) {
            if (networkManager.isAnyNetworkConnectionAvailable()) {
                liveDataManager.loadLiveDataOwnedByUser(user.getUID(), true, LiveData.Type.SHARED_LOCATION, new LiveDataManager.LiveDataManagerLoadCallback() {
                    @Override
                    public void handleSuccess(final List<LiveData> privateLiveData) {
                        // The public load runs only after the private one succeeds, so both lists
                        // are present when the result is computed.
                        liveDataManager.loadLiveDataOwnedByUser(user.getUID(), false, LiveData.Type.SHARED_LOCATION, new LiveDataManager.LiveDataManagerLoadCallback() {
                            @Override
                            public void handleSuccess(final List<LiveData> publicLiveData) {
                                if (callback != null) {
                                    callback.handleIsSharingCurrentLocation(privateLiveData.size() > 0 || hasVisibleLiveData(publicLiveData));
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                if (callback != null) {
                                    callback.handleIsSharingCurrentLocation(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleIsSharingCurrentLocation(false);
                        }
                    }
                });
            } else if (callback != null) {
                callback.handleIsSharingCurrentLocation(false);
            }
        }
    }

    /**
     * True as soon as one entry is visible; null or empty lists give false.
     */
    private boolean hasVisibleLiveData(List<LiveData> liveData) {
        if (liveData != null) {
            for (LiveData data : liveData) {
                if (data.isVisible()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remembers the map id, then subscribes right away if a user is signed in; otherwise it first
     * signs in anonymously and then subscribes with GPS-based filtering switched off.
     */
    public void startListeningToSharedLocations(final String mapId, final boolean basedOnGPSAuthorization, final int estimatedLocationsRefreshDelay, final int oldLocationsRefreshDelay,
                                                final SharedLocationReceivedCallback locationReceivedCallback, final StartListeningToSharedLocationListener listener) {
        this.listeningForMapId = mapId;
        if (authenticationManager.isUserAuthenticated()) {
            startListening(mapId, basedOnGPSAuthorization, estimatedLocationsRefreshDelay, oldLocationsRefreshDelay, locationReceivedCallback, listener);
        } else {
            authenticationManager.signInAsAnonymousUser(new AuthenticationManager.AuthenticationSignInCallback() {
                @Override
                public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                    startListening(mapId, false, estimatedLocationsRefreshDelay, oldLocationsRefreshDelay, locationReceivedCallback, listener);
                }

                @Override
                public void handleSignInFailed(OndagoError error) {
                    if (listener != null) {
                        // The sign-in error's detail is wrapped in the not-logged-in sharing
                        // error.
                        listener.handleStartListenerFailed(OndagoErrors.shareLocationStartListeningNotLoggedIn(error.getDetail()));
                    }
                }
            });
        }
    }

    /**
     * Unregisters the live data listener tied to this callback and stops both timers, which are
     * shared with any other callback still listening.
     */
    public void stopListeningToSharedLocations(SharedLocationReceivedCallback locationReceivedCallback) {
        LiveDataManager.LiveDataManagerListener sharedListener = registeredLocationReceivedCallbacks.remove(locationReceivedCallback);
        if (sharedListener != null) {
            liveDataManager.removeSharedWithListener(sharedListener);
        }
        stopTimerToRefreshEstimatedLocations();
        stopTimerToRemoveOldLocations();
    }

    /**
     * One-off load of locations shared with the user on the given map, cast and delivered
     * unfiltered; failures produce no callback.
     */
    public void loadCurrentlySharedWithLocations(String mapId, boolean basedOnGPSAuthorization, final SharedLocationReceivedCallback callback) {
        liveDataManager.loadSharedWithLiveData(LiveData.Type.SHARED_LOCATION, mapId, basedOnGPSAuthorization, new LiveDataManager.LiveDataManagerLoadCallback() {
            @Override
            public void handleSuccess(List<LiveData> liveData) {
                if (callback != null) {
                    List<SharedLocation> sharedLocations = (List<SharedLocation>) UnsafeCastUtils.cast(liveData);
                    callback.handleSharedLocationsReceived(sharedLocations);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {

            }
        });
    }

    /**
     * Loads the owner's records of the given visibility and reuses the first whose
     * sharedWithUserId matches, otherwise makes a new exact record with a random id; then
     * refreshes the name and photo and saves it as shared-with data.
     */
    public void saveFollowedLocation(final String ownerId, final String sharedWithUserId, final String userDisplayName, final String userPhotoUrl, final boolean isPrivate, final FollowedSharedLocationAddedCallback callback) {
        liveDataManager.loadLiveDataOwnedByUser(ownerId, isPrivate, LiveData.Type.SHARED_LOCATION, new LiveDataManager.LiveDataManagerLoadCallback() {
            @Override
            public void handleSuccess(List<LiveData> liveData) {
                SharedLocation locationToSave = null;
                List<SharedLocation> sharedLocations = (List<SharedLocation>) UnsafeCastUtils.cast(liveData);
                for (SharedLocation sharedLocation : sharedLocations) {
                    // sharedWithUserId must be non-null, since equals is called on it.
                    if (sharedWithUserId.equals(sharedLocation.getSharedWithUserId())) {
                        locationToSave = sharedLocation;
                        break;
                    }
                }
                if (locationToSave == null) {
                    locationToSave = new SharedLocation();
                    locationToSave.setId(UUID.randomUUID().toString());
                    locationToSave.setEstimatedLocation(false);
                    locationToSave.setOwnerId(ownerId);
                    locationToSave.setSharedWithUserId(sharedWithUserId);
                }
                locationToSave.setUserDisplayName(new MultiValue<>(userDisplayName));
                locationToSave.setUserPhotoUrl(userPhotoUrl);
                final SharedLocation locationToSaveFinal = locationToSave;
                liveDataManager.saveSharedWithLiveData(locationToSave, isPrivate, new LiveDataManager.LiveDataManagerSaveCallback() {
                    @Override
                    public void handleSuccess() {
                        if (callback != null) {
                            callback.handleSuccess(locationToSaveFinal);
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

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Loads the event's source record for the attendee, or starts a new one, and saves it as a
     * hidden estimated record shared with the signed-in user, who must be authenticated.
     */
    public void saveNewFollowedLocationForEvent(final Event event, final EventAttendee attendee, final FollowedSharedLocationAddedCallback callback) {
        liveDataManager.loadSourceDataForEvent(event.getId(), attendee.getId(), new LiveDataManager.LiveDataManagerLoadCallback() {
            @Override
            public void handleSuccess(List<LiveData> liveData) {
                SharedLocation locationToSave;
                if (liveData.size() == 0) {
                    locationToSave = new SharedLocation();
                } else {
                    locationToSave = (SharedLocation) liveData.get(0);
                }
                // Only records without an id are initialised: split distance 0, split time at the
                // event's gun time, and a random speed factor.
                if (locationToSave.getId() == null) {
                    locationToSave.setId(UUID.randomUUID().toString());
                    locationToSave.setCurrentSplitDistanceInMeters(0);
                    locationToSave.setCurrentSplitTimestampInSeconds(event.getGunTimeInSeconds());
                    // nextDouble gives a value in [0, 1); values above 0.5 become negative halves,
                    // so 0.8 becomes -0.4 and 0.3 stays 0.3, leaving the factor in [0, 0.5] or
                    // (-0.5, -0.25).
                    double estimatedSpeedRandom = new Random(System.currentTimeMillis()).nextDouble();
                    if (estimatedSpeedRandom > 0.5) {
                        estimatedSpeedRandom = -(estimatedSpeedRandom / 2.0);
                    }
                    locationToSave.setEstimatedSpeedRandom(estimatedSpeedRandom);
                }
                locationToSave.setEventId(event.getId());
                locationToSave.setAttendeeId(attendee.getId());
                locationToSave.setUserDisplayName(new MultiValue<>(attendee.getFirstName() + " " + attendee.getLastName()));
                // The owner id joins event and attendee ids, e.g. "e1" and "a7" give "e1_a7".
                locationToSave.setOwnerId(event.getId() + "_" + attendee.getId());
                locationToSave.setSharedWithUserId(authenticationManager.getAuthenticatedUser().getUID());
                // Estimated records are saved hidden; only exact records are made visible by GPS
                // updates.
                locationToSave.setEstimatedLocation(true);
                locationToSave.setVisible(false);
                final SharedLocation locationToSaveFinal = locationToSave;
                liveDataManager.saveSharedWithLiveData(locationToSave, true, new LiveDataManager.LiveDataManagerSaveCallback() {
                    @Override
                    public void handleSuccess() {
                        if (callback != null) {
                            callback.handleSuccess(locationToSaveFinal);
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

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    public void removeFollowedSharedLocation(SharedLocation sharedLocation, final FollowedSharedLocationRemovedCallback callback) {
        liveDataManager.deleteLiveData(sharedLocation, true, new LiveDataManager.LiveDataManagerSaveCallback() {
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
     * Deletes the records in parallel; each task completes on success or failure, so the callback
     * always reports success once all tasks have finished, even if some deletes failed.
     */
    public void removeFollowedSharedLocations(List<SharedLocation> locations, final FollowedSharedLocationRemovedCallback callback) {
        List<AsyncManagerTask> tasks = new ArrayList<>();
        for (final SharedLocation location : locations) {
            tasks.add(new AsyncManagerTask() {
                @Override
                protected void doExecute() {
                    removeFollowedSharedLocation(location, new FollowedSharedLocationRemovedCallback() {
                        @Override
                        public void handleSuccess() {
                            setCompleted(true);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            setCompleted(true);
                        }
                    });
                }
            });
        }

        asyncManager.executeInParallel(new AsyncManager.BatchCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }
        }, tasks.toArray(new AsyncManagerTask[tasks.size()]));
    }

    /**
     * Registers a live data listener for the map, keyed by the callback, and reports success to
     * the listener at once, before any data has arrived.
     */
    private void startListening(String mapId, boolean basedOnGPSAuthorization, final int estimatedLocationsRefreshDelay, final int oldLocationsRefreshDelay,
                                final SharedLocationReceivedCallback locationReceivedCallback, final StartListeningToSharedLocationListener listener) {
        LiveDataManager.LiveDataManagerListener liveDataListener = new LiveDataManager.LiveDataManagerListener() {
            @Override
            public void handleLiveDataReceived(List<LiveData> liveData) {
                // Filtering runs on the live data thread; only the callback and timer handling
                // move to the main thread.
                final List<SharedLocation> sharedLocations = (List<SharedLocation>) UnsafeCastUtils.cast(liveData);
                final List<SharedLocation> filteredLocations = filterOutUnnecessaryLocations(sharedLocations);
                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback's return value decides whether estimated positions should
                        // keep being refreshed.
                        boolean startRefreshingEstimatedLocations = locationReceivedCallback.handleSharedLocationsReceived(filteredLocations);
                        // Restarted on every delivery, so the timer always re-sends the latest
                        // filtered list.
                        startTimerToRemoveOldLocations(filteredLocations, oldLocationsRefreshDelay, locationReceivedCallback);
                        // A negative delay disables the estimated refresh; the timer is started
                        // only when the list holds at least one estimated entry, and it re-sends
                        // the whole filtered list.
                        if (startRefreshingEstimatedLocations && estimatedLocationsRefreshDelay >= 0) {
                            List<SharedLocation> sharedLocations = findEstimatedLocations(filteredLocations);
                            if (sharedLocations.size() > 0) {
                                startTimerToRefreshEstimatedLocations(filteredLocations, estimatedLocationsRefreshDelay, locationReceivedCallback);
                            }
                        } else {
                            stopTimerToRefreshEstimatedLocations();
                        }
                    }
                });
            }
        };
        // A later call with the same callback replaces this map entry.
        registeredLocationReceivedCallbacks.put(locationReceivedCallback, liveDataListener);
        liveDataManager.addSharedWithListener(LiveData.Type.SHARED_LOCATION, mapId, basedOnGPSAuthorization, liveDataListener);

        if (listener != null) {
            listener.handleStartListeningSucceeded();
        }
    }

    /**
     * Keeps visible map-bound entries as they are and reduces the others to one per person, keyed
     * by attendee id or else owner id: exact beats estimated, and between two estimated entries
     * the larger split distance wins. For example, estimated 1200 m and estimated 1500 m for
     * attendee a7 leave the 1500 m one; entries with no key are dropped.
     */
    private List<SharedLocation> filterOutUnnecessaryLocations(List<SharedLocation> sharedLocations) {
        List<SharedLocation> filteredLocations = new ArrayList<>();
        HashMap<String, SharedLocation> userLocations = new HashMap<>();
        for (SharedLocation sharedLocation : sharedLocations) {
            String ownerId = sharedLocation.getOwnerId();
            String attendeeId = sharedLocation.getAttendeeId();
            if (attendeeId != null) {
                ownerId = attendeeId;
            }
            if (sharedLocation.getSharedOnMapId() != null) {
                if (sharedLocation.isVisible()) {
                    filteredLocations.add(sharedLocation);
                }
            } else if (ownerId != null) {
                SharedLocation currentLocation = userLocations.get(ownerId);
                if (currentLocation == null) {
                    userLocations.put(ownerId, sharedLocation);
                } else if (currentLocation.isEstimatedLocation() && !sharedLocation.isEstimatedLocation()) {
                    userLocations.put(ownerId, sharedLocation);
                } else if (sharedLocation.isEstimatedLocation() && currentLocation.isEstimatedLocation()) {
                    if (currentLocation.getCurrentSplitDistanceInMeters() < sharedLocation.getCurrentSplitDistanceInMeters()) {
                        userLocations.put(ownerId, sharedLocation);
                    }
                }
            }
        }
        // Map-bound entries come first, followed by the per-person winners in HashMap order.
        filteredLocations.addAll(userLocations.values());
        return filteredLocations;
    }

    private List<SharedLocation> findEstimatedLocations(List<SharedLocation> sharedLocations) {
        List<SharedLocation> estimatedLocations = new ArrayList<>();
        for (SharedLocation sharedLocation : sharedLocations) {
            if (sharedLocation.isEstimatedLocation()) {
                estimatedLocations.add(sharedLocation);
            }
        }
        return estimatedLocations;
    }

    /**
     * Schedules a one-shot task that re-delivers the same list and then reschedules itself, giving
     * a repeating refresh; an empty list only cancels the previous timer.
     */
    private synchronized void startTimerToRemoveOldLocations(final List<SharedLocation> locations, final int refreshDelay, final SharedLocationReceivedCallback locationReceivedCallback) {
        if (oldLocationsTimer != null) {
            oldLocationsTimer.cancel();
        }
        if (locations.size() > 0) {
            final Timer timer = new Timer();
            oldLocationsTimer = timer;
            oldLocationsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (locationReceivedCallback != null) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                locationReceivedCallback.handleSharedLocationsReceived(locations);
                            }
                        });
                    }
                    // The identity check stops a cancelled timer's task, already running, from
                    // rescheduling after a newer timer has replaced it or a stop has cleared it.
                    synchronized (ShareLocationManager.this) {
                        if (oldLocationsTimer == timer) {
                            startTimerToRemoveOldLocations(locations, refreshDelay, locationReceivedCallback);
                        }
                    }
                }
            }, refreshDelay > 0 ? refreshDelay : ESTIMATED_LOCATION_DEFAULT_REFRESH_DELAY);
        }
    }

    private synchronized void stopTimerToRemoveOldLocations() {
        if (oldLocationsTimer != null) {
            oldLocationsTimer.cancel();
            oldLocationsTimer = null;
        }
    }

    /**
     * Same self-rescheduling pattern as the old-locations timer, using the estimated-locations
     * timer field; the callback's return value is ignored here.
     */
    private synchronized void startTimerToRefreshEstimatedLocations(final List<SharedLocation> estimatedLocations, final int refreshDelay, final SharedLocationReceivedCallback locationReceivedCallback) {
        if (estimatedLocationsTimer != null) {
            estimatedLocationsTimer.cancel();
        }
        if (estimatedLocations.size() > 0) {
            final Timer timer = new Timer();
            estimatedLocationsTimer = timer;
            estimatedLocationsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (locationReceivedCallback != null) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                locationReceivedCallback.handleSharedLocationsReceived(estimatedLocations);
                            }
                        });
                    }
                    synchronized (ShareLocationManager.this) {
                        if (estimatedLocationsTimer == timer) {
                            startTimerToRefreshEstimatedLocations(estimatedLocations, refreshDelay, locationReceivedCallback);
                        }
                    }
                }
            }, refreshDelay > 0 ? refreshDelay : ESTIMATED_LOCATION_DEFAULT_REFRESH_DELAY);
        }
    }

    private synchronized void stopTimerToRefreshEstimatedLocations() {
        if (estimatedLocationsTimer != null) {
            estimatedLocationsTimer.cancel();
            estimatedLocationsTimer = null;
        }
    }

    /**
     * Builds a record for the user, then sets the event and attendee ids and overwrites the
     * user-derived name with "first last".
     */
    private SharedLocation createNewSharedLocationForEventAttendee(AuthenticatedUser authenticatedUser, String eventId, String eventAttendeeId, String eventAttendeeFirstName, String eventAttendeeLastName, Location location, double altitude) {
        SharedLocation sharedLocation = createNewSharedLocation(authenticatedUser, location, altitude);
        sharedLocation.setEventId(eventId);
        sharedLocation.setAttendeeId(eventAttendeeId);
        sharedLocation.setUserDisplayName(new MultiValue<>(eventAttendeeFirstName + " " + eventAttendeeLastName));
        return sharedLocation;
    }

    /**
     * Creates a record with the given position and altitude but no id; the owner and name are set
     * only when a user is given, with the name falling back to the email, and the photo prefers
     * user information over the authentication photo.
     */
    private SharedLocation createNewSharedLocation(AuthenticatedUser authenticatedUser, Location location, double altitude) {
        SharedLocation sharedLocation = new SharedLocation();
        sharedLocation.setLocation(location);
        sharedLocation.setAltitude(altitude);
        if (authenticatedUser != null) {
            sharedLocation.setOwnerId(authenticatedUser.getUID());
            if (authenticatedUser.getDisplayName() != null && !authenticatedUser.getDisplayName().equals("")) {
                sharedLocation.setUserDisplayName(new MultiValue<>(authenticatedUser.getDisplayName()));
            } else {
                sharedLocation.setUserDisplayName(new MultiValue<>(authenticatedUser.getEmail()));
            }
        }
        if (currentUserInformation != null && currentUserInformation.getPhotoUrl() != null) {
            sharedLocation.setUserPhotoUrl(currentUserInformation.getPhotoUrl());
        } else if (authenticatedUser != null && authenticatedUser.getPhotoUrl() != null) {
            sharedLocation.setUserPhotoUrl(authenticatedUser.getPhotoUrl());
        }
        return sharedLocation;
    }

    /**
     * Returns the records that changed. A record is updated when it is hidden, has no location,
     * moved at least 20 m, or is 20 s or older and moved at least 10 m: 15 m after 25 s saves, 15
     * m after 5 s does not. Estimated records are skipped unless includeEstimatedLocations is set.
     */
    private List<SharedLocation> updateSharedLocations(List<SharedLocation> locations, Location location, double altitude, boolean includeEstimatedLocations) {
        List<SharedLocation> locationsToSave = new ArrayList<>();
        if (locations != null) {
            for (SharedLocation sharedLocation : locations) {
                if (!sharedLocation.isEstimatedLocation() || includeEstimatedLocations) {
                    float distance = GPSUtils.getDistanceInMeters(location, sharedLocation.getLocation());
                    long elapsedSinceLastUpdate = System.currentTimeMillis() - sharedLocation.getLastUpdateTimestamp();
                    if ((!sharedLocation.isVisible() || sharedLocation.getLocation() == null || distance >= UPDATE_SHARED_LOCATION_THRESHOLD_IN_METERS)
                            || (elapsedSinceLastUpdate >= UPDATE_SHARED_LOCATION_TRESHOLD_IN_MS && distance >= UPDATE_SHARED_LOCATION_TRESHOLD_IN_MS_MINIMAL_DISPLACEMENT)) {
                        sharedLocation.setLocation(location);
                        sharedLocation.setAltitude(altitude);
                        // Estimated records keep their visibility; exact ones become visible on
                        // any update.
                        if (!sharedLocation.isEstimatedLocation()) {
                            sharedLocation.setVisible(true);
                        }

                        MultiValue<String> userDisplayName = sharedLocation.getUserDisplayName();
                        // A missing or empty name is filled in from a non-anonymous user's display
                        // name or email.
                        if (userDisplayName == null || userDisplayName.getDefaultValue() == null || userDisplayName.getDefaultValue().equals("")) {
                            AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                            if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
                                String displayName = authenticatedUser.getDisplayName();
                                if (displayName == null || displayName.equals("")) {
                                    displayName = authenticatedUser.getEmail();
                                }
                                sharedLocation.setUserDisplayName(new MultiValue<>(displayName));
                            }
                        }

                        locationsToSave.add(sharedLocation);
                    }
                }
            }
        }
        return locationsToSave;
    }

    /**
     * Saves the list with the given visibility; after a successful private save the records are
     * merged into the private cache, or the list itself becomes the cache if none existed. A null
     * list does nothing and the callback is not called.
     */
    private void saveSharedLocations(final List<SharedLocation> sharedLocations, final boolean isPrivate, final LiveDataManager.LiveDataManagerSaveCallback callback) {
        if (sharedLocations != null) {
            List<LiveData> liveDataToSave = (List<LiveData>) UnsafeCastUtils.cast(sharedLocations);
            liveDataManager.saveLiveData(liveDataToSave, isPrivate, new LiveDataManager.LiveDataManagerSaveCallback() {
                @Override
                public void handleSuccess() {
                    if (isPrivate) {
                        if (ownedPrivateSharedLocations == null) {
                            ownedPrivateSharedLocations = sharedLocations;
                        } else {
                            addToOwnedSharedLocations(sharedLocations);
                        }
                    }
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
     * For each follower in the attendee data who has only estimated records, adds a copy of the
     * user's exact record with a new id, that follower's id and the given visibility, then caches
     * and saves the copies together.
     */
    private synchronized void ensureEveryListenersReceivingExactSharedLocation(List<LiveData> liveDataList, boolean visible) {
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null) {
            String ownerId = authenticatedUser.getUID();
            List<SharedLocation> sharedLocations = (List<SharedLocation>) UnsafeCastUtils.cast(liveDataList);
            SharedLocation exactLocation = findExactSharedLocation(ownerId, sharedLocations);
            if (exactLocation != null) {
                // Nothing is copied unless the user owns an exact record in this data.
                List<String> followersId = findSharedWithUserIdMissingExactSharedLocation(sharedLocations);
                if (followersId.size() > 0) {
                    List<LiveData> followedLocations = new ArrayList<>();
                    for (String followerId : followersId) {
                        SharedLocation copyLocation = exactLocation.createCopy();
                        copyLocation.setId(UUID.randomUUID().toString());
                        copyLocation.setSharedWithUserId(followerId);
                        copyLocation.setVisible(visible);
                        followedLocations.add(copyLocation);
                    }
                    addToOwnedSharedLocations((List<SharedLocation>) UnsafeCastUtils.cast(followedLocations));
                    liveDataManager.saveLiveData(followedLocations, true, null);
                }
            }
        }
    }

    /**
     * Returns the first non-estimated record owned by the given id, or null.
     */
    private SharedLocation findExactSharedLocation(String ownerId, List<SharedLocation> sharedLocations) {
        for (SharedLocation sharedLocation : sharedLocations) {
            if (!sharedLocation.isEstimatedLocation() && ownerId.equals(sharedLocation.getOwnerId())) {
                return sharedLocation;
            }
        }
        return null;
    }

    /**
     * Collects each distinct sharedWithUserId, then removes those that already have an exact
     * record: with A exact and estimated, and B estimated only, the result is [B].
     */
    private List<String> findSharedWithUserIdMissingExactSharedLocation(List<SharedLocation> sharedLocations) {
        List<String> sharedWithUserId = new ArrayList<>();
        List<String> userIdHavingExactSharedLocation = new ArrayList<>();
        for (SharedLocation sharedLocation : sharedLocations) {
            if (!sharedLocation.isEstimatedLocation() && sharedLocation.getSharedWithUserId() != null) {
                userIdHavingExactSharedLocation.add(sharedLocation.getSharedWithUserId());
            }
            if (sharedLocation.getSharedWithUserId() != null && !sharedWithUserId.contains(sharedLocation.getSharedWithUserId())) {
                sharedWithUserId.add(sharedLocation.getSharedWithUserId());
            }
        }

        for (String userIdWithExactLocation : userIdHavingExactSharedLocation) {
            sharedWithUserId.remove(userIdWithExactLocation);
        }

        return sharedWithUserId;
    }

    /**
     * First record shared with the given user, or null; the list must be non-null.
     */
    private SharedLocation findSharedWithUserLocation(String userId, List<SharedLocation> ownedSharedLocations) {
        for (SharedLocation sharedLocation : ownedSharedLocations) {
            if (userId.equals(sharedLocation.getSharedWithUserId())) {
                return sharedLocation;
            }
        }
        return null;
    }

    /**
     * Skips records the cache already contains, as decided by contains; the private cache must
     * already exist.
     */
    private void addToOwnedSharedLocations(List<SharedLocation> sharedLocations) {
        for (SharedLocation sharedLocation : sharedLocations) {
            if (!ownedPrivateSharedLocations.contains(sharedLocation)) {
                ownedPrivateSharedLocations.add(sharedLocation);
            }
        }
    }

    /**
     * A zero start time is set to now instead of notifying; once more than two hours have passed,
     * the reminder is pushed with a deep link to share-location-with-friends and the count
     * restarts from now.
     */
    private void notifyUserShareLocationRunningIfNeeded() {
        long current = System.currentTimeMillis();
        if (this.shareLocationRunningSince == 0) {
            this.shareLocationRunningSince = current;
        } else if (current - this.shareLocationRunningSince > SHARE_LOCATION_NOTIFICATION_INTERVAL) {
            String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forShareLocationWithFriends().build();
            String title = resourceManager.getString(YOU_ARE_CURRENTLY_SHARING_YOUR_LOCATION);
            notificationManager.pushNotification("share_location_running", title, null, deepLink);
            this.shareLocationRunningSince = current;
        }
    }

    /**
     * Uses currentUser, which must be set, and sends the display name, or the email when it is
     * empty, as the notification parameter.
     */
    private void notifyFriendUserSharingLocation(UserFriend friend) {
        Map<String, String> params = new HashMap<>();
        String displayName = currentUser.getDisplayName();
        params.put("userDisplayName", StringUtils.isEmpty(displayName) ? currentUser.getEmail() : displayName);
        notificationManager.sendNotificationToUser(currentUser.getUID(), friend.getUID(), "friend_shared_his_location_with_you", fromDeepLink, params);
    }

    /**
     * Requires both a user and a non-zero start time, so it turns false as soon as stop resets the
     * time.
     */
    private boolean isCurrentlySharingLocation() {
        return currentUser != null && shareLocationRunningSince > 0;
    }

    /**
     * Writes one position into the cached records, creating a first private record when that cache
     * is empty, and saves private and public changes in separate batches.
     */
    private void updateSharedLocations(Location location, double altitude) {
        List<SharedLocation> locationsToSave;
        List<SharedLocation> publicLocationsToSave = null;

        if (ownedPrivateSharedLocations == null || ownedPrivateSharedLocations.isEmpty()) {
            // The new record becomes the cache and is saved in full, even if its location is null.
            ownedPrivateSharedLocations = ArrayUtils.newList(new SharedLocation[]{createNewSharedLocation(currentUser, location, altitude)});
            locationsToSave = ownedPrivateSharedLocations;
        } else {
            locationsToSave = updateSharedLocations(ownedPrivateSharedLocations, location, altitude, false);
        }

        // Public shared locations are only updated, never created here
        if (ownedPublicSharedLocations != null && !ownedPublicSharedLocations.isEmpty()) {
            publicLocationsToSave = updateSharedLocations(ownedPublicSharedLocations, location, altitude, false);
        }

        if (locationsToSave != null && locationsToSave.size() > 0) {
            saveSharedLocations(locationsToSave, true, null);
        }
        if (publicLocationsToSave != null && publicLocationsToSave.size() > 0) {
            saveSharedLocations(publicLocationsToSave, false, null);
        }
    }

    /**
     * Ignores fixes less accurate than 100 m or arriving without a user, and throttles the rest by
     * the interval from the share-position setting; every fix, kept or not, still drives the
     * two-hour reminder.
     */
    @Override
    public void handleNewLocationReceived(Location location, double altitude, double locationAccuracyInMeters, boolean isFinal) {
        if (locationAccuracyInMeters <= 100) {
            if (currentUser != null) {
                // Setting 0 gives 5 s, 1 gives 15 s, 2 gives 60 s, 3 gives 5 min; any other value
                // keeps the 10 min default.
                int sharePosInterval = settingsManager.getSharePositionInterval();

                int locationRefreshInterval = 10 * 60 * 1000;
                switch (sharePosInterval) {
                    case 0: {
                        locationRefreshInterval = 5 * 1000;
                        break;
                    }
                    case 1: {
                        locationRefreshInterval = 15 * 1000;
                        break;
                    }
                    case 2: {
                        locationRefreshInterval = 60 * 1000;
                        break;
                    }
                    case 3: {
                        locationRefreshInterval = 5 * 60 * 1000;
                        break;
                    }
                }

                long now = System.currentTimeMillis();
                // With setting 1 (15 s), a fix 10 s after the last push is dropped and one 16 s
                // after is pushed; the timestamp is updated only when a push happens.
                if ((now - lastLocationUpdateTimestamp) >= locationRefreshInterval) {
                    updateSharedLocations(location, altitude);
                    lastLocationUpdateTimestamp = now;
                }
            }
        }
        notifyUserShareLocationRunningIfNeeded();
    }

    /**
     * Availability changes are not acted on; GPS availability is checked only when sharing starts.
     */
    @Override
    public void handleGPSAvailability(boolean available) {

    }

    /**
     * Receives whether the user still owns shared-location records.
     */
    public interface IsCurrentlySharingLocationCallback {
        void handleIsSharingCurrentLocation(final boolean isSharingCurrentLocation);
    }

    /**
     * Reports whether subscribing to shared locations worked; failure is reported only when
     * anonymous sign-in fails.
     */
    public interface StartListeningToSharedLocationListener {
        void handleStartListeningSucceeded();

        void handleStartListenerFailed(OndagoError error);
    }

    /**
     * handleSuccess gets true after a completed start and false when GPS is unavailable or not
     * permitted.
     */
    public interface StartSharingCurrentLocationCallback {
        void handleSuccess(boolean isNewSharingLocation);

        void handleFailure(OndagoError error);
    }

    /**
     * Called after a delete; the batch removal always reports success once all its tasks have
     * finished.
     */
    public interface FollowedSharedLocationRemovedCallback {
        void handleSuccess();

        void handleFailure(OndagoError error);
    }

    /**
     * Receives the record that was saved, whether it was reused or newly created.
     */
    public interface FollowedSharedLocationAddedCallback {
        void handleSuccess(SharedLocation sharedLocation);

        void handleFailure(OndagoError error);
    }

    /**
     * The returned boolean decides whether estimated positions are refreshed by timer; the
     * timer-driven calls ignore it.
     */
    public interface SharedLocationReceivedCallback {
        boolean handleSharedLocationsReceived(List<SharedLocation> sharedLocations);
    }
}
