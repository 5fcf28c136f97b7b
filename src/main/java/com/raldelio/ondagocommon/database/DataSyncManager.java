/*
 * Coordinates offline-data sync for three connectors: Firebase, the Evouala REST service and the
 * GPS tracker. A "sync scheduled" flag is kept in the shared AppStateManager. Sign-in events, and
 * any network quality other than NONE, start syncData. syncData asks each connector whether it
 * needs a sync, requires GOOD network, runs only the needed connector syncs together, and merges
 * their outcomes into one SyncDataDoneCallback call. When a sync cannot run or fails,
 * scheduleSyncIfNecessary asks the DataSyncSystem to run a delayed check; clearing the flag
 * cancels the needs-sync notification.
 */
package com.raldelio.ondagocommon.database;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.messaging.MessagingManager;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class DataSyncManager {
    /**
     * Shared by notifyUserForDataSync, which shows the needs-sync notification, and
     * setDataSyncScheduled(false), which passes this id to cancelScheduledNotification.
     */
    public static final String SYNC_NEEDED_NOTIFICATION = "dataSyncNeeded";
    /**
     * The in-progress, completed and failed status notifications all use this one id.
     */
    private static final String STATUS_NOTIFICATION = "dataSyncInProgress";
    /**
     * Passed as the delay argument to DataSyncSystem.scheduleDataSyncCheck.
     */
    private static final int SYNC_WAIT_DURATION = 900000; // 15 minutes
    private final NetworkManager networkManager;
    private final AppStateManager appStateManager;
    private final MessagingManager messagingManager;
    private final ApplicationConfiguration appConfig;
    private final ResourceManager resourceManager;

    private final DataSyncSystem system;

    private final FirebaseManager firebaseManager;

    private final GPSTracker gpsTracker;

    private final EvoualaRestAPIService evoualaRestAPIService;
	
	/**
	 * Fires syncData with no callback for every quality except NONE, including BAD. syncData then
	 * runs the connectors only on GOOD, and otherwise goes through its weak-network branch.
	 */
	private final NetworkManager.NetworkQualityCallback networkQualityCallback = new NetworkManager.NetworkQualityCallback() {
		@Override
		public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
			if (!NetworkManager.NetworkConnectionQuality.NONE.equals(quality)) {
				// launch data sync when good net has been acquired
				syncData(null);
			}
		}

		@Override
		public void handleFailure(OndagoError ondagoError) {
			// nothing to do here (will be handled at next usage)
		}
	};

    /**
     * Both listeners are registered here and are never removed in this class. From construction
     * on, each sign-in and each non-NONE network report runs syncData(null).
     */
    public DataSyncManager(DataSyncSystem system, NetworkManager networkManager, FirebaseManager firebaseManager, ResourceManager resourceManager, AppStateManager appStateManager,
						   MessagingManager messagingManager, ApplicationConfiguration appConfig, EvoualaRestAPIService evoualaRestAPIService, AuthenticationManager authenticationManager, GPSTracker gpsTracker) {
        this.system = system;
        this.networkManager = networkManager;
        this.firebaseManager = firebaseManager;
        this.resourceManager = resourceManager;
        this.appStateManager = appStateManager;
        this.messagingManager = messagingManager;
        this.appConfig = appConfig;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.gpsTracker = gpsTracker;

		authenticationManager.addAuthenticationListener(new AuthenticationManager.AuthenticationListener() {
			@Override
			public void handleUserSignedIn(AuthenticatedUser user) {
				// launch data sync when user logged in
				syncData(null);
			}

			@Override
			public void handleUserSignedOut(AuthenticatedUser user) {

			}

			@Override
			public void handleUserDeletedAccount() {

			}
		});

		// register to network manager events to launch sync when net becomes available
		networkManager.addListenerForNetworkQuality(networkQualityCallback);
    }

	/**
	 * With true, a check is scheduled unless one already is. With false, the REST service and
	 * Firebase (not the GPS tracker) are asked first, and a check is scheduled only if either
	 * reports pending data. If the queued-files query fails, that factor is dropped and the other
	 * two decide.
	 */
	public void scheduleSyncIfNecessary(final boolean immediately) {
		if (immediately) {
			scheduleSyncIfNecessary();
		} else {
			checkIfEvoualaRestAPIServiceNeedSync(new VerifyForSyncCallback() {
				@Override
				public void handleNeedSync(boolean evoualaRestAPIServiceNeedSync) {
					firebaseManager.areFilesToUploadInQueue().then(filesToUpload -> {
						// does we schedule data sync ?
						if (evoualaRestAPIServiceNeedSync || firebaseManager.isDataOutOfSync() || filesToUpload) {
							scheduleSyncIfNecessary();
						}
					}).error(e -> {
						if (evoualaRestAPIServiceNeedSync || firebaseManager.isDataOutOfSync()) {
							scheduleSyncIfNecessary();
						}
					});
				}
			});
		}
	}

	/**
	 * Cancels the platform check and clears the flag, which also cancels the needs-sync
	 * notification. Does nothing when the flag is already false.
	 */
	public void unscheduleSyncIfNecessary() {
		if (isDataSyncAlreadyScheduled()) {
			system.unscheduleDataSyncCheck();
			setDataSyncScheduled(false);
		}
	}

	/**
	 * The three checks run together, and their booleans are read by position: 0 Firebase, 1 REST,
	 * 2 GPS, matching the order they are listed. doneCallback may be null; each path checks it
	 * before calling. Its arguments are hadDataToSync, networkConnectionAvailable and the error.
	 */
	public void syncData(final SyncDataDoneCallback doneCallback) {
		Promise.all(ArrayUtils.newList(
				// chech if firebase need a sync
				new Promise<Boolean>(new Promise.PromiseRunnable<Boolean>() {
					@Override
					public void run(Promise.PromiseCallback<Boolean> promiseCallback) {
						checkIfFirebaseNeedSync(new VerifyForSyncCallback() {
							@Override
							public void handleNeedSync(boolean firebaseNeedSync) {
								promiseCallback.resolve(firebaseNeedSync);
							}
						});
					}
				}),
				// chech if evoual restccall need a sync
				new Promise<Boolean>(new Promise.PromiseRunnable<Boolean>() {
					@Override
					public void run(Promise.PromiseCallback<Boolean> promiseCallback) {
						checkIfEvoualaRestAPIServiceNeedSync(new VerifyForSyncCallback() {
							@Override
							public void handleNeedSync(boolean evoualaRestAPINeedSync) {
								promiseCallback.resolve(evoualaRestAPINeedSync);
							}
						});
					}
				}),
				// chech if gps tracker need a sync
				new Promise<Boolean>(new Promise.PromiseRunnable<Boolean>() {
					@Override
					public void run(Promise.PromiseCallback<Boolean> promiseCallback) {
						checkIfGPSTrackerNeedSync(new VerifyForSyncCallback() {
							@Override
							public void handleNeedSync(boolean evoualaRestAPINeedSync) {
								promiseCallback.resolve(evoualaRestAPINeedSync);
							}
						});
					}
				})
		)).then(new Promise.PromiseThenBlock<List<Boolean>>() {
			@Override
			public void run(List<Boolean> needSyncCheckResults) {
				// is any connector need a sync
				boolean firebaseNeedSync = needSyncCheckResults.get(0);
				boolean evoualaRestAPINeedSync = needSyncCheckResults.get(1);
				boolean gpsTracketNeedSync = needSyncCheckResults.get(2);
				if (firebaseNeedSync || evoualaRestAPINeedSync || gpsTracketNeedSync) {

					// Clearing the flag before the network check also cancels the needs-sync
					// notification. It lets the failure paths below schedule a fresh check, since
					// scheduleSyncIfNecessary skips scheduling while the flag is true.
					setDataSyncScheduled(false);

					// check if net available before to try to send data
					networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
						@Override
						public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
							// is well connected enought for the connectors which need to sync
							if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {
								// yes : start data synchronisation

								// notify users on data synchro launch
								messagingManager.showNotification(
										STATUS_NOTIFICATION,
										null,
										resourceManager.getString(DataSyncManagerResources.DATA_SYNC_IN_PROGRESS),
										null,
										false,
										false);

								// build a list of promises which demand to run
								List<Promise<SyncResult>> syncPromises = new ArrayList<>();
								// Only connectors whose check returned true get a promise, so the
								// list holds between zero and three entries.
								if (firebaseNeedSync) {
									syncPromises.add(new Promise<SyncResult>(new Promise.PromiseRunnable<SyncResult>() {
										@Override
										public void run(Promise.PromiseCallback<SyncResult> promiseCallback) {
											syncFirebaseData(new SyncDataDoneCallback() {
												@Override
												public void handleDone(boolean dataToSync, boolean networkConnectionAvailable, OndagoError ondagoError) {
													promiseCallback.resolve(new SyncResult(dataToSync, networkConnectionAvailable, ondagoError));
												}
											});
										}
									}));
								}
								if (evoualaRestAPINeedSync) {
									syncPromises.add(new Promise<SyncResult>(new Promise.PromiseRunnable<SyncResult>() {
										@Override
										public void run(Promise.PromiseCallback<SyncResult> promiseCallback) {
											syncEvoualaRestAPIService(new SyncDataDoneCallback() {
												@Override
												public void handleDone(boolean dataToSync, boolean networkConnectionAvailable, OndagoError ondagoError) {
													promiseCallback.resolve(new SyncResult(dataToSync, networkConnectionAvailable, ondagoError));
												}
											});
										}
									}));
								}
								if (gpsTracketNeedSync) {
									syncPromises.add(new Promise<SyncResult>(new Promise.PromiseRunnable<SyncResult>() {
										@Override
										public void run(Promise.PromiseCallback<SyncResult> promiseCallback) {
											syncGPSTrackerData(new SyncDataDoneCallback() {
												@Override
												public void handleDone(boolean dataToSync, boolean networkConnectionAvailable, OndagoError ondagoError) {
													promiseCallback.resolve(new SyncResult(dataToSync, networkConnectionAvailable, ondagoError));
												}
											});
										}
									}));
								}

								// An empty list skips Promise.all and reports no data to sync with
								// network available.
								if (syncPromises.size() > 0) {
									// launch all requested sync promises ...
									Promise.all(syncPromises).then(new Promise.PromiseThenBlock<List<SyncResult>>() {
										@Override
										public void run(List<SyncResult> arg) {
											if (doneCallback != null) {
												// Merging rule: any connector with data makes
												// dataToSync true, any connector without network
												// makes it false, and the first non-null error in
												// list order wins. Example: results (true, true,
												// null) then (true, false, E) give (true, false, E).
												boolean dataToSync = false;
												boolean networkConnectionAvailable = true;
												OndagoError ondagoError = null;

												// build resulst from promises results and send back
												for (SyncResult syncResult : arg) {
													if (!dataToSync && syncResult.hadDataToSync()) {
														dataToSync = true;
													}
													if (networkConnectionAvailable && !syncResult.isNetworkConnectionAvailable()) {
														networkConnectionAvailable = false;
													}
													if (ondagoError == null && syncResult.getOndagoError() != null) {
														ondagoError = syncResult.getOndagoError();
													}
												}

												doneCallback.handleDone(dataToSync, networkConnectionAvailable, ondagoError);
											}
										}
									}).error(new Promise.PromiseErrorBlock() {
										@Override
										public void run(OndagoError e) {
											// send back an error if some promise have generated one
											if (doneCallback != null) {
												// An error from the combined sync promise is
												// reported as data still pending with network
												// available.
												doneCallback.handleDone(true, true, e);
											}
										}
									});
								} else if (doneCallback != null) {
									// call done callback if no promise have been executed
									doneCallback.handleDone(false, true, null);
								}
							} else {
								// no : parameter a new data sync process
								scheduleSyncIfNecessary(false);
								// generate an error on result
								if (doneCallback != null) {
									// BAD gets a message saying the connection is too weak to
									// sync. Any other non-GOOD quality gets the default no-network
									// error. Both cases report data pending and no network.
									OndagoError error = (NetworkManager.NetworkConnectionQuality.BAD.equals(networkConnectionQuality)) ?
											OndagoErrors.noNetworkConnection("Your internet is not strong enough to initiate synchronization") :
											OndagoErrors.noNetworkConnection();
									doneCallback.handleDone(true, false, error);
								}
							}
						}

						@Override
						public void handleFailure(OndagoError ondagoError) {
							// parameter to try to sync again later
							scheduleSyncIfNecessary(true);

							// call back with error
							if (doneCallback != null) {
								// Unlike the weak-network branch, a failed quality check schedules
								// a check right away without first asking the connectors.
								doneCallback.handleDone(true, false, ondagoError);
							}
						}
					});
				} else if (doneCallback != null) {
					// no data to sync : notify done callback if exists
					doneCallback.handleDone(false, true, null);
				}
			}
		}).error(new Promise.PromiseErrorBlock() {
			@Override
			public void run(OndagoError e) {
				// callback done callback witg error
				if (doneCallback != null) {
					// If the combined need-sync check errors, the callback gets no data, no
					// network and the error, and nothing is scheduled on this path.
					doneCallback.handleDone(false, false, e);
				}
			}
		});
	}

    /**
     * The deep link is built from the configured base app domain and attached as the action of the
     * needs-sync notification, so opening it leads to the data sync screen.
     */
    public void notifyUserForDataSync() {
    	// create a deep linking aiming at data sync activity
        String actionUrl = DeepLinkingBuilder.create(appConfig.getBaseAppDomain())
                                             .forDataSync(true)
                                             .build();
        // But a notification aimed to this deep linking and send it to user
        messagingManager.showNotification(SYNC_NEEDED_NOTIFICATION,
                                          null,
                                          resourceManager.getString(DataSyncManagerResources.DATA_TO_SYNC),
                                          actionUrl,
                                          false,
                                          false);
    }

    /**
     * The flag in AppStateManager stops a second platform check from being scheduled while one is
     * pending. The needs-sync text is handed to the platform along with the delay.
     */
    private void scheduleSyncIfNecessary() {
        if (!isDataSyncAlreadyScheduled()) {
            // schedule a sync check
            system.scheduleDataSyncCheck(SYNC_WAIT_DURATION, resourceManager.getString(DataSyncManagerResources.DATA_TO_SYNC));
            setDataSyncScheduled(true);
        }
    }

    private boolean isDataSyncAlreadyScheduled() {
        return appStateManager.isDataSyncScheduled();
    }

    private void setDataSyncScheduled(boolean dataSyncScheduled) {
        // Locks the shared AppStateManager so the flag write and the notification cancel run as
        // one step against other code holding the same lock.
        synchronized (appStateManager) {
            appStateManager.setDataSyncScheduled(dataSyncScheduled);

            if (!dataSyncScheduled) {
                messagingManager.cancelScheduledNotification(SYNC_NEEDED_NOTIFICATION);
            }
        }
    }

	/**
	 * A failed query counts as "no sync needed", so a REST error still lets syncData's combined
	 * check resolve.
	 */
	private void checkIfEvoualaRestAPIServiceNeedSync(final VerifyForSyncCallback callback) {
		evoualaRestAPIService.isDataSyncNeeded(new EvoualaRestAPIService.DataSyncNeededCallback() {
			@Override
			public void handleSuccess(boolean needSync) {
				callback.handleNeedSync(needSync);
			}

			@Override
			public void handleFailure(OndagoError ondagoError) {
				callback.handleNeedSync(false);
			}
		});
	}

	/**
	 * Firebase needs a sync if its data is out of sync or files are waiting in the upload queue.
	 * If the queue query fails, only the out-of-sync state decides.
	 */
	private void checkIfFirebaseNeedSync(final VerifyForSyncCallback callback) {
		firebaseManager.areFilesToUploadInQueue().then(
				(arg) -> {
					callback.handleNeedSync(firebaseManager.isDataOutOfSync() || arg);
				}
		).error(
				(e) -> {
					callback.handleNeedSync(firebaseManager.isDataOutOfSync());
				}
		);
	}

    /**
     * As with the REST check, a failed query counts as no sync needed.
     */
    private void checkIfGPSTrackerNeedSync(final VerifyForSyncCallback callback) {
        gpsTracker.isDataSyncNeeded(new GPSTracker.DataSyncNeededCallback() {
            @Override
            public void handleSuccess(boolean dataSyncNeeded) {
                callback.handleNeedSync(dataSyncNeeded);
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
                callback.handleNeedSync(false);
            }
        });
    }

	/**
	 * Network is enabled first, then queued files are uploaded. Success clears the flag and shows
	 * the completed status. An upload failure, or a failure to enable the network, schedules a
	 * check and shows the failed status. Every path reports hadDataToSync true and network
	 * available; only the error differs.
	 */
	private void syncFirebaseData(final SyncDataDoneCallback doneCallback) {
		// force firebase to enable network
		firebaseManager.enableNetwork(new FirebaseManager.DoneCallback() {
			@Override
			public void handleDone() {
				// and sync queued files to upload
				firebaseManager.syncQueuedFilesToUpload(new FirebaseManager.SyncCompletedCallback() {
					@Override
					public void handleSuccess() {
						// consider that the data sync is unscheduled
						setDataSyncScheduled(false);

						messagingManager.showNotification(
								STATUS_NOTIFICATION,
								null,
								resourceManager.getString(DataSyncManagerResources.DATA_SYNC_COMPLETED),
								null,
								false,
								true
						);

						// notify completion
						if (doneCallback != null) {
							doneCallback.handleDone(true, true, null);
						}
					}

					@Override
					public void handleFailure(OndagoError ondagoError) {
						// schedule a new data sync
						scheduleSyncIfNecessary(true);

						// warn user on data syncf failure
						messagingManager.showNotification(
								STATUS_NOTIFICATION,
								null,
								resourceManager.getString(DataSyncManagerResources.DATA_SYNC_FAILED),
								null,
								false,
								true
						);

						// notify failure
						if (doneCallback != null) {
							doneCallback.handleDone(true, true, ondagoError);
						}
					}
				});
			}

			@Override
			public void handleFailure() {
				// try again later
				scheduleSyncIfNecessary(true);

				// warn user on data syncf failure
				messagingManager.showNotification(
						STATUS_NOTIFICATION,
						null,
						resourceManager.getString(DataSyncManagerResources.DATA_SYNC_FAILED),
						null,
						false,
						true
				);

				// notify failure if possible
				if (doneCallback != null) {
					doneCallback.handleDone(true, true, OndagoErrors.firebaseCouldNotEnableNetwork());
				}
			}

		});
	}

	private void syncEvoualaRestAPIService(final SyncDataDoneCallback doneCallback) {
		// Unlike the Firebase path, success neither clears the scheduled flag nor shows a
		// notification, while failure schedules a check. doneCallback is not null-checked here;
		// within this class it is always the non-null wrapper built in syncData.
		evoualaRestAPIService.syncOfflineDataNew(null, new EvoualaRestAPIService.SaveCallback() {
			@Override
			public void handleSuccess() {
				doneCallback.handleDone(true, true, null);
			}

			@Override
			public void handleFailure(OndagoError ondagoError) {
				// schedule a new data sync
				scheduleSyncIfNecessary(true);
				doneCallback.handleDone(true, true, ondagoError);
			}
		});
	}

	/**
	 * Reports success with no error as soon as syncLocationIfRequired returns, so this connector
	 * adds no error and no network failure to the merged result.
	 */
	private void syncGPSTrackerData(SyncDataDoneCallback callback) {
		gpsTracker.syncLocationIfRequired(true, null);
		callback.handleDone(true, true, null);
	}

	/**
	 * Receives the merged outcome of syncData, or the result of a single connector sync.
	 */
	public interface SyncDataDoneCallback {
		void handleDone(boolean hadDataToSync, boolean networkConnectionAvailable, OndagoError ondagoError);
	}

	private interface VerifyForSyncCallback {
		void handleNeedSync(boolean needSync);
	}

	/**
	 * One connector's outcome, built from its SyncDataDoneCallback arguments and merged in
	 * syncData.
	 */
	private final class SyncResult {
		private final boolean hadDataToSync;
		private final boolean networkConnectionAvailable;
		private final OndagoError ondagoError;

		public SyncResult(boolean hadDataToSync, boolean networkConnectionAvailable, OndagoError ondagoError) {
			this.hadDataToSync = hadDataToSync;
			this.networkConnectionAvailable = networkConnectionAvailable;
			this.ondagoError = ondagoError;
		}

		public boolean hadDataToSync() {
			return hadDataToSync;
		}

		public boolean isNetworkConnectionAvailable() {
			return networkConnectionAvailable;
		}

		public OndagoError getOndagoError() {
			return ondagoError;
		}
	}
}
