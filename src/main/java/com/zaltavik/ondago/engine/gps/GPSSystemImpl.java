/*
 * Connects the app's GPS interface to Android location services and Google Play services, as one
 * lazily created object bound to the application context. Location updates go through a permission
 * step (askLocationPermissionsBeforeStartingLocationService) into startLocationService. That
 * method starts LocationService with accuracy and background extras and listens on a local
 * broadcast; its messages come back through handleLocationServiceMessage to the ListenerWrapper
 * installed by setListener. Geofences are turned into Play services geofences once the
 * GoogleApiClient reports a connection; lists that arrive earlier are queued and replayed by
 * onConnected, and transitions come back as local broadcasts. Permission dialogs attach result
 * callbacks to the current OndagoActivity under ACCESS_LOCATION_REQUEST_CODE, so the follow-up
 * step runs only when that activity delivers the result.
 */
package com.zaltavik.ondago.engine.gps;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raldelio.ondagocommon.gps.DeviceGPSSystem;
import com.raldelio.ondagocommon.gps.GPSLocation;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.GPSManager.GPSAccessPermission;
import com.raldelio.ondagocommon.gps.GPSManager.GPSAccuracy;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.gps.Geofence;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.mapbox.GPSManagerCompassEngine;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;
import com.zaltavik.shared.mobile.engine.gps.LocationService;
import com.zaltavik.shared.mobile.utils.ServiceUtilsKt;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class GPSSystemImpl implements DeviceGPSSystem, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private final static String TAG = "GPSSystemImpl";

	/**
	 * Created on the first sharedInstance call and then kept, so every later call shares the same
	 * listener, accuracy, receivers and geofence queue.
	 */
	private static GPSSystemImpl SINGLETON;
	public static GPSSystemImpl sharedInstance() {
		if (SINGLETON == null)
			SINGLETON = new GPSSystemImpl(OndagoApplication.sharedInstance());
		return SINGLETON;
	}

	/**
	 * The application instance handed over by sharedInstance; used for system services, permission
	 * checks and local broadcasts.
	 */
	private final Context context;
	/**
	 * Holds a ListenerWrapper once setListener has run and is null before that, which is why
	 * several handlers check it before use.
	 */
	private DeviceGPSSystemListener gpsSystemListener;

	/**
	 * Filled from location messages of the service and from the wrapper; getLastKnownLocation
	 * falls back to it when no provider has a cached fix.
	 */
	private Location lastKnownLocation;
	/**
	 * The last concrete accuracy used to start the service. A later start that asks for UNCHANGED
	 * or null reuses it.
	 */
	private GPSAccuracy gpsAccuracy;
	/**
	 * Set by startListeningForLocationUpdates; when true, the permission step shows no dialog and
	 * goes straight to startLocationService.
	 */
	private boolean wasPermissionAlreadyRequested = false;
	/**
	 * Decides which permission step applies: WHEN_APP_IS_ACTIVE needs fine and coarse, while
	 * ALWAYS also needs background location from API 29.
	 */
	private GPSManager.GPSAccessPermission minimumRightsNeeded = GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE;
	/**
	 * Registered in startLocationService and unregistered in stopLocationService, so it listens
	 * only while a start is in effect.
	 */
	private BroadcastReceiver locationServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleLocationServiceMessage(intent);
		}
	};
	/**
	 * Registered and unregistered by startListeningForGeofencingTransitions and
	 * stopListeningForGeofencingTransitions.
	 */
	private BroadcastReceiver geofenceTransitionsIntentServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleGeofenceTransitionReceived(intent);
		}
	};
	/**
	 * Rebuilt on every setListener so orientation updates reach the current wrapper.
	 */
	private GPSManagerCompassEngine compassEngine = null;
	private GoogleApiClient googleApiClient;
	/**
	 * True between onConnected and onConnectionSuspended. It stays false when Play services were
	 * unavailable at construction, because no client exists then, and geofences keep being queued.
	 */
	private boolean googleApiClientConnected = false;
	/**
	 * Each element is the whole list from one registerGeofences call made while disconnected, kept
	 * so it can be registered again as one request.
	 */
	private List<List<Geofence>> pendingGeofences = new ArrayList<>();
	private GeofencingClient geofencingClient;

	/**
	 * Follows the "started"/"stopped" status messages from the service; stopLocationService sends
	 * a stop only when this is true.
	 */
	private boolean locationServiceStarted = false;

	/**
	 * Kept by startGPSSettings so that handleResultGPSStartedCallback can report success after the
	 * resolution dialog.
	 */
	private GpsStartedCallback gpsStartedCallback;

	//Constructor
	private GPSSystemImpl(Context context) {
		super();
		this.context = context;
		// The client is built only when Play services report SUCCESS. connect() is asynchronous,
		// and its outcome arrives in onConnected or onConnectionFailed.
		if (isGooglePlayServicesAvailable()) {
			googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			googleApiClient.connect();
		}
		// Created whether or not Play services are available; registerGeofences uses it only after
		// a connection has been reported.
		geofencingClient = LocationServices.getGeofencingClient(context);
	}

	/**
	 * Logs whether LocationService is running, then stops it unless the caller allows location
	 * tracking to go on in the background.
	 */
	public void handleAppEnteringBackground(boolean allowLocationService) {
		Log.d(GPSSystemImpl.class.getSimpleName(), "Entering background: LocationService running: " + ServiceUtilsKt.isServiceRunning(OndagoApplication.sharedInstance(), LocationService.class));
		if (!allowLocationService)
			stopLocationService();
	}

	/**
	 * Only logs the service state; nothing is restarted when the app returns to the foreground.
	 */
	public void handleAppLeavingBackground() {
		Log.d(GPSSystemImpl.class.getSimpleName(), "Leaving background: LocationService running: " + ServiceUtilsKt.isServiceRunning(OndagoApplication.sharedInstance(), LocationService.class));
	}

	/*
	DeviceGPSSystem Implementation
	 */

	@Override
	public void setListener(final DeviceGPSSystemListener listener) {
		// The wrapper forwards every event to the given listener and also records new locations in
		// lastKnownLocation, even when the given listener is null.
		gpsSystemListener = new ListenerWrapper(listener);
		// The old compass engine is stopped and released before it is replaced, so it no longer
		// feeds the previous wrapper.
		stopListeningForOrientationUpdates();
		if (compassEngine != null)
			compassEngine.release(context);
		compassEngine = new GPSManagerCompassEngine(
				context,
				(WindowManager) context.getSystemService(Context.WINDOW_SERVICE),
				(SensorManager) context.getSystemService(Context.SENSOR_SERVICE),
				gpsSystemListener);
	}

	/**
	 * The rights and the flag are stored before the permission step reads them. backgroundMode is
	 * false, so the service starts in background mode only when the app is in the background at
	 * that moment.
	 */
	@Override
	public void startListeningForLocationUpdates(GPSAccuracy accuracy, @NotNull GPSAccessPermission minimumRightsNeeded, boolean wasPermissionAlreadyRequested) {
		this.minimumRightsNeeded = minimumRightsNeeded;
		this.wasPermissionAlreadyRequested = wasPermissionAlreadyRequested;
		askLocationPermissionsBeforeStartingLocationService(accuracy, false);
	}

	@Override
	public void stopListeningForLocationUpdates() {
		stopLocationService();
	}

	@Override
	public void startListeningForOrientationUpdates() {
		if (compassEngine != null)
			compassEngine.startUpdatingOrientations();
	}

	@Override
	public void stopListeningForOrientationUpdates() {
		if (compassEngine != null)
			compassEngine.stopUpdatingOrientations();
	}

	/**
	 * The receiver is registered before the service is started, so broadcasts sent right after the
	 * start are not missed. The filter's action is the service's class name.
	 */
	@Override
	public void startListeningForGeofencingTransitions() {
		Context applicationContext = context.getApplicationContext();
		Intent intent = new Intent(applicationContext, GeofenceTransitionsIntentService.class);
		// Register the broadcast receiver to receive status updates
		LocalBroadcastManager.getInstance(context).registerReceiver(geofenceTransitionsIntentServiceReceiver, new IntentFilter(GeofenceTransitionsIntentService.class.getName()));
		try {
			// A failed start is logged; the receiver stays registered, as transitions also come
			// through GeofenceTransitionsBroadcastReceiver.
			applicationContext.startService(intent);
		} catch (Exception e) {
			//Can't start service exception
			Log.e(TAG, "Can't start geofence transitions service.", e);
		}
	}

	@Override
	public void stopListeningForGeofencingTransitions() {
		Context applicationContext = context.getApplicationContext();
		applicationContext.stopService(new Intent(applicationContext, GeofenceTransitionsIntentService.class));
		LocalBroadcastManager.getInstance(context).unregisterReceiver(geofenceTransitionsIntentServiceReceiver);
	}

	/**
	 * Asks the GPS, then the network, then the passive provider, and keeps the first non-null fix;
	 * without one it uses the cached location. A SecurityException (missing permission) starts the
	 * permission step with UNCHANGED accuracy when an activity is in front; that step may also
	 * start the service, and null is still returned.
	 */
	@Override
	public GPSLocation getLastKnownLocation() {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			android.location.Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location == null)
					location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if (location != null) {
				return new GPSLocation(
						new Location(location.getLatitude(), location.getLongitude()),
						location.getAltitude(),
						location.getAccuracy());
			}
			else if (lastKnownLocation != null) {
				// The cached location has no altitude or accuracy
				return new GPSLocation(
						new Location(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()),
						0,
						0);
			}
			else {
				return null;
			}
		}
		catch (SecurityException e) {
			if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
				askLocationPermissionsBeforeStartingLocationService(GPSManager.GPSAccuracy.UNCHANGED, false);
			}
		}
		return null;
	}

	@Override
	public boolean isGPSEnabled() {
		// Checks only the GPS provider, so a device with only network location enabled reports
		// false.
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	}

	@Override
	public boolean isGPSUsageAllowed() {
		// Both fine and coarse must be granted; coarse alone gives false.
		return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public boolean isGPSAlwaysUsageAllowed() {
		// From API 29 "always" also needs background location; below that, fine plus coarse is
		// enough.
		if (Build.VERSION.SDK_INT >= 29) {
			return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
		} else {
			return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
	}

	@Override
	public boolean isGPSStarted() {
		// Asks the system whether LocationService is running rather than reading
		// locationServiceStarted.
		return ServiceUtilsKt.isServiceRunning(context, LocationService.class);
	}

	/**
	 * Each Geofence becomes a circular, never-expiring region keyed by its id that reports both
	 * entering and leaving; for example a radius of 150.0 m becomes 150.0f. An empty list is
	 * neither registered nor queued.
	 */
	@Override
	public void registerGeofences(final List<Geofence> geofences) {
		List<com.google.android.gms.location.Geofence> gmsGeofences = new ArrayList<>();
		for (Geofence geofence : geofences) {
			gmsGeofences.add(
					new com.google.android.gms.location.Geofence.Builder()
							.setRequestId(geofence.getId())
							.setCircularRegion(
									geofence.getLocation().getLatitude(),
									geofence.getLocation().getLongitude(),
									(float)geofence.getRadiusInMeters()
							)
							.setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
							.setTransitionTypes(
									com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER |
											com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
							)
							.build()
			);
		}
		if (gmsGeofences.size() > 0) {
			if (googleApiClientConnected) {
				GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
				// A device that is already inside a region when it is registered gets an enter
				// transition straight away.
				builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
				builder.addGeofences(gmsGeofences);
				GeofencingRequest gmsGeofencingRequest = builder.build();
				// Transitions go to GeofenceTransitionsBroadcastReceiver rather than to the local
				// receiver registered in startListeningForGeofencingTransitions.
				Intent intent = new Intent(OndagoApplication.sharedInstance(), GeofenceTransitionsBroadcastReceiver.class);
				// The request code is the list's hash code, so different lists get separate
				// PendingIntents, and an equal list replaces the earlier one through
				// FLAG_UPDATE_CURRENT. The intent is mutable so the system can add the transition
				// details.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, gmsGeofences.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				// Registration needs "always" rights. Without them the list is only logged and
				// dropped; it is not queued for later.
				if (!isGPSAlwaysUsageAllowed()) {
					Log.d(TAG, "Permission denied.");
				} else {
					Task<Void> gmsTask = geofencingClient.addGeofences(gmsGeofencingRequest, pendingIntent);
					gmsTask.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							// Geofence was successfully added.
							Log.d(TAG, "Adding geofences succeeded. " + geofences.size() + " geofences registered.");
						}
					});
					gmsTask.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							// Handling failure.
							Log.d(TAG, "Adding geofence failed. - " + e.getMessage());
						}
					});
				}
			}
			else {
				// Replayed as one call per list by onConnected.
				pendingGeofences.add(geofences);
			}
		}
	}

	@Override
	public void unregisterGeofence(String id) {
		// While disconnected the removal is ignored, and the id is not removed from lists still
		// waiting in pendingGeofences.
		if (googleApiClientConnected) {
			geofencingClient.removeGeofences(Collections.singletonList(id));
		}
	}

	@Override
	public GPSManager.GPSAccessPermission getCurrentPermission() {
		// A background grant alone gives ALWAYS. Below API 29, fine plus coarse also count as
		// ALWAYS because there is no separate background permission there; for example, API 30
		// with only fine and coarse gives WHEN_APP_IS_ACTIVE.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return GPSManager.GPSAccessPermission.ALWAYS;
		}
		else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= 29) {
				return GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE;
			} else {
				return GPSManager.GPSAccessPermission.ALWAYS;
			}
		} else {
			return GPSManager.GPSAccessPermission.NEVER;
		}
	}

	@Override
	public void askForGPSAccessPermission(final AskForPermissionCallback callback) {
		// With no current activity nothing is asked and the callback is never called. With an
		// activity that is not an OndagoActivity the dialog still appears, but no callback is
		// attached.
		BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
		if (currentActivity != null) {
			if (currentActivity instanceof OndagoActivity) {
				((OndagoActivity)currentActivity).addActivityResultCallback(ActivityEx.ACCESS_LOCATION_REQUEST_CODE, new ActivityEx.ActivityResultCallback() {
					@Override
					public void handleDone(int resultCode) {
						// Reports the rights as they are after the dialog, whatever resultCode
						// says.
						callback.handleSuccess(getCurrentPermission());
					}
				});
			}
			currentActivity.requestPermissions(
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					ActivityEx.ACCESS_LOCATION_REQUEST_CODE);
		}
	}

	//Start asking to enable GPS
	@Override
	public void startGPSSettings(final GpsStartedCallback callback) {
		 // Stored before any check, so a later handleResultGPSStartedCallback reaches this
		 // callback even when this call ends in failure.
		 this.gpsStartedCallback = callback;
		BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
		if (currentActivity != null) {
			if (currentActivity instanceof OndagoActivity) {

				// Settings are checked for high accuracy with a 10 s interval and a 5 s fastest
				// interval, whatever accuracy the service later uses.
				LocationRequest locationRequest = LocationRequest.create();
				locationRequest.setInterval(10000);
				locationRequest.setFastestInterval(5000);
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

				SettingsClient client = LocationServices.getSettingsClient(currentActivity);
				final Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

				// The listeners are bound to the activity, so they are dropped if the activity
				// stops before the check finishes.
				task.addOnSuccessListener(currentActivity, new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						callback.handleSuccess();
					}
				});

				task.addOnFailureListener(currentActivity, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// A non-resolvable exception or any other status code is reported
						// through handleFailure.
						if (e instanceof ResolvableApiException) {
							// Location settings are not satisfied, but this can be fixed
							// by showing the user a dialog.
							switch (((ResolvableApiException) e).getStatusCode()) {
								case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
									// Show the dialog by calling startResolutionForResult(),
									// and check the result in onActivityResult().
									try {
										ResolvableApiException resolvable = (ResolvableApiException) e;
										// On this path neither handleSuccess nor handleFailure is
										// called here; success is reported later through
										// handleResultGPSStartedCallback.
										resolvable.startResolutionForResult(currentActivity, ActivityEx.GPS_STARTED_PROGRAMMATICALLY);
									} catch (IntentSender.SendIntentException sendEx) {
										callback.handleFailure();
									}
									break;
								case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
									// Location settings are not satisfied. However, we have
									// no way to fix the settings so we won't show the
									// dialog.
									callback.handleFailure();
									break;
								default:
									callback.handleFailure();
									break;
							}
						} else {
							callback.handleFailure();
						}
					}
				});
			}
			else {
				callback.handleFailure();
			}
		}
		else {
			callback.handleFailure();
		}
	}

	/**
	 * Calls success on the callback from the latest startGPSSettings and does nothing if none has
	 * been stored.
	 */
	public void handleResultGPSStartedCallback() {
		if (gpsStartedCallback != null)
			gpsStartedCallback.handleSuccess();
	}

	//Non-Interface methods
	private void askLocationPermissionsBeforeStartingLocationService(final GPSAccuracy gpsAccuracy, final boolean backgroundMode) {
		// Step 1 asks for fine and coarse only when only while-active rights are needed. Step 2
		// covers ALWAYS and asks even when fine is missing. Once a request has been made, step 3
		// starts at once, and startLocationService then does nothing without fine and coarse. For
		// example, with ALWAYS on API 30, fine and coarse granted and background missing, step 2
		// asks only for background location.
		if (!isGPSUsageAllowed() && minimumRightsNeeded == GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE && !wasPermissionAlreadyRequested) { //Step 1 - Need to ask for permission
			BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
			// Without a current activity neither step asks for anything, and the service is not
			// started.
			if (currentActivity != null) {
				// Only an OndagoActivity gets the callback that starts the service once the dialog
				// closes; other activities show the dialog without a follow-up.
				if (currentActivity instanceof OndagoActivity) {
					((OndagoActivity)currentActivity).addActivityResultCallback(ActivityEx.ACCESS_LOCATION_REQUEST_CODE, new ActivityEx.ActivityResultCallback() {
						@Override
						public void handleDone(int resultCode) {
							// Runs for any result code; startLocationService itself checks whether
							// fine and coarse were granted.
							startLocationService(gpsAccuracy, backgroundMode);
						}
					});
				}
				currentActivity.requestPermissions(
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						ActivityEx.ACCESS_LOCATION_REQUEST_CODE);
			}
		}
		else if (!isGPSAlwaysUsageAllowed() && minimumRightsNeeded == GPSManager.GPSAccessPermission.ALWAYS && !wasPermissionAlreadyRequested) { //Step 2 - Need to ask for permission at least once.
			BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
			if (currentActivity != null) {
				if (currentActivity instanceof OndagoActivity) {
					((OndagoActivity)currentActivity).addActivityResultCallback(ActivityEx.ACCESS_LOCATION_REQUEST_CODE, new ActivityEx.ActivityResultCallback() {
						@Override
						public void handleDone(int resultCode) {
							startLocationService(gpsAccuracy, backgroundMode);
						}
					});
				}
				// From API 30 background location is requested on its own once fine and coarse are
				// granted; API 29 asks for it together with fine and coarse; otherwise fine and
				// coarse are asked for.
				if (Build.VERSION.SDK_INT >= 30 && isGPSUsageAllowed()) {
					currentActivity.requestPermissions(
							new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
							ActivityEx.ACCESS_LOCATION_REQUEST_CODE);
				} else if (Build.VERSION.SDK_INT == 29) {
					currentActivity.requestPermissions(
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
							ActivityEx.ACCESS_LOCATION_REQUEST_CODE);
				} else {
					currentActivity.requestPermissions(
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
							ActivityEx.ACCESS_LOCATION_REQUEST_CODE);
				}
			}
		}
		else { //Step 3 - Permissions granted, or permission don't need to be granted. Start.
			startLocationService(gpsAccuracy, backgroundMode);
		}
	}

	private void startLocationService(GPSAccuracy gpsAccuracy, boolean backgroundMode) {
		// Returns silently without fine and coarse. A null or UNCHANGED accuracy takes the last
		// concrete one, or MEDIUM if there is none: a first call with UNCHANGED stores MEDIUM, a
		// later HIGH stores HIGH, and a following UNCHANGED keeps HIGH.
		if (isGPSUsageAllowed()) {
			if (gpsAccuracy == null || gpsAccuracy == GPSAccuracy.UNCHANGED) {
				if (this.gpsAccuracy != null && this.gpsAccuracy != GPSAccuracy.UNCHANGED) {
					gpsAccuracy = this.gpsAccuracy;
				} else {
					gpsAccuracy = GPSAccuracy.MEDIUM;
				}
			}
			this.gpsAccuracy = gpsAccuracy;
			boolean appIsInBackground = OndagoApplication.sharedInstance().isAppCurrentlyInBackground();
			Context applicationContext = context.getApplicationContext();
			Intent intent = new Intent(applicationContext, LocationService.class);
			// Passed as the name of the shared library's enum value, produced by
			// convertGPSAccuracy.
			intent.putExtra("gpsAccuracy", convertGPSAccuracy(gpsAccuracy).toString());
			// Background mode is requested explicitly or forced when the app is in the background
			// at start time.
			intent.putExtra("backgroundMode", backgroundMode || appIsInBackground);
			// A running service is stopped and the receiver unregistered before the receiver is
			// registered again, so there is one registration and the new extras take effect on
			// restart.
			stopLocationService();
			// Register the broadcast receiver to receive status updates
			LocalBroadcastManager.getInstance(context).registerReceiver(locationServiceReceiver, new IntentFilter("com.raldelio.ondago.engine.gps.LocationService"));
			if (backgroundMode || appIsInBackground) {
				// Background starts use startForegroundService on API 26–30 and plain startService
				// below API 26.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Background starts are skipped on API 31 and above
					if (Build.VERSION.SDK_INT < 31) {
						FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling startForegroundService - appIsInBackground: " + appIsInBackground);
						applicationContext.startForegroundService(intent);
					}
				} else {
					FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling startService - backgroundMode: " + backgroundMode + " - appIsInBackground: " + appIsInBackground);
					applicationContext.startService(intent);
				}
			}
			else {
				FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling startService - backgroundMode: " + backgroundMode + " - appIsInBackground: " + appIsInBackground);
				applicationContext.startService(intent);
			}
			Log.d(TAG, "Starting location service.");
		}
	}

	/**
	 * Maps each value to the shared library's value of the same name. A null argument would throw
	 * in the switch, but startLocationService has already replaced null with a concrete value.
	 */
	private com.zaltavik.shared.gps.GPSManager.GPSAccuracy convertGPSAccuracy(GPSAccuracy accuracy) {
		com.zaltavik.shared.gps.GPSManager.GPSAccuracy gpsAccuracy = null;
		switch (accuracy) {
			case UNCHANGED:
				gpsAccuracy = com.zaltavik.shared.gps.GPSManager.GPSAccuracy.UNCHANGED;
				break;
			case ONLY_SIGNIFICANT_CHANGES:
				gpsAccuracy = com.zaltavik.shared.gps.GPSManager.GPSAccuracy.ONLY_SIGNIFICANT_CHANGES;
				break;
			case LOW:
				gpsAccuracy = com.zaltavik.shared.gps.GPSManager.GPSAccuracy.LOW;
				break;
			case MEDIUM:
				gpsAccuracy = com.zaltavik.shared.gps.GPSManager.GPSAccuracy.MEDIUM;
				break;
			case HIGH:
				gpsAccuracy = com.zaltavik.shared.gps.GPSManager.GPSAccuracy.HIGH;
				break;
		}
		return gpsAccuracy;
	}

	private void stopLocationService() {
		//Unregister the broadcast receiver
		LocalBroadcastManager.getInstance(context).unregisterReceiver(locationServiceReceiver);
		// A stop is sent only after the service has reported "started" through the status message.
		if (locationServiceStarted) {
			//Stop the service
			Context applicationContext = context.getApplicationContext();
			Intent intent = new Intent(applicationContext, LocationService.class);
			FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling stopService");
			applicationContext.stopService(intent);
		}
		Log.d(TAG, "Stopping location service.");
	}

	/**
	 * The "command" extra selects the message: 1 carries a fix, 2 reports that no provider is
	 * available, 3 carries a status string; any other value is ignored.
	 */
	private void handleLocationServiceMessage(Intent intent) {
		Bundle bundle = intent.getExtras();
		int command = bundle.getInt("command");
		switch (command) {
			case 2:
				gpsSystemListener.handleGPSAvailability(false);
				Log.d(TAG, "ERROR: No location provider available.");
				break;
			case 1:
				double latitude = bundle.getDouble("locationServiceLatitude");
				double longitude = bundle.getDouble("locationServiceLongitude");
				double altitude = bundle.getDouble("locationServiceAltitude");
				float horizontalAccuracy = bundle.getFloat("locationServiceHorizontalAccuracy");
				// The cache is updated even when no listener is set yet; with a listener, the
				// wrapper then stores the same position again.
				lastKnownLocation = new Location(latitude, longitude);
				if (gpsSystemListener != null) {
					gpsSystemListener.handleNewLocation(
							new Location(latitude, longitude),
							altitude,
							horizontalAccuracy,
							true
					);
				}
				break;
			case 3:
				String status = intent.getStringExtra("locationServiceStatus");
				if ("started".equals(status))
					locationServiceStarted = true;
				else if ("stopped".equals(status))
					locationServiceStarted = false;
				break;
		}
	}

	/**
	 * Reads "id" and "action"; actions other than "enterGeofence" and "exitGeofence", and any
	 * message that arrives before setListener, are dropped.
	 */
	private void handleGeofenceTransitionReceived(Intent intent) {
		Bundle bundle = intent.getExtras();
		String id = bundle.getString("id");
		String action = bundle.getString("action");
		if (gpsSystemListener != null) {
			if ("enterGeofence".equals(action)) {
				gpsSystemListener.handleEnteringGeofence(id);
			}
			else if ("exitGeofence".equals(action)) {
				gpsSystemListener.handleExitingGeofence(id);
			}
		}
	}

	private boolean isGooglePlayServicesAvailable() {
		// Any status other than SUCCESS counts as unavailable, including those that the user could
		// resolve with an update.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(status != ConnectionResult.SUCCESS){
			return false;
		}
		return true;
	}

	/**
	 * Turns an accuracy into a request with a 10 s interval and a 5 s fastest interval.
	 * ONLY_SIGNIFICANT_CHANGES maps to the no-power priority, and UNCHANGED leaves the default
	 * priority of LocationRequest.create.
	 */
	private LocationRequest createLocationRequest(GPSManager.GPSAccuracy gpsAccuracy) {
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		switch (gpsAccuracy) {
			case UNCHANGED:
				break;
			case ONLY_SIGNIFICANT_CHANGES:
				locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
				break;
			case LOW:
				locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
				break;
			case MEDIUM:
				locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				break;
			case HIGH:
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				break;
		}
		return locationRequest;
	}

	/**
	 * Checks settings against the recording accuracy. Success is only logged; a resolvable failure
	 * opens the dialog with code CHECK_LOCATION_SETTINGS, and other failures are ignored.
	 */
	public void checkCurrentLocationSettings(final Activity currentActivity) {
		// The check is made against the accuracy chosen for activity recording in the settings.
		LocationRequest locationRequest = createLocationRequest(OndagoApplication.sharedInstance().getEngine().settingsManager().getRecordActivityGPSAccuracy());
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		SettingsClient client = LocationServices.getSettingsClient(currentActivity);
		final Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnSuccessListener(currentActivity, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				Log.d("GPSDebug", "Location settings ok");
			}
		});

		task.addOnFailureListener(currentActivity, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				Log.d("GPSDebug", "Location settings not good enough. Need user action.");
				if (e instanceof ResolvableApiException) {
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					try {
						// Show the dialog by calling startResolutionForResult(),
						// and check the result in onActivityResult().
						ResolvableApiException resolvable = (ResolvableApiException) e;
						resolvable.startResolutionForResult(currentActivity,
								ActivityEx.CHECK_LOCATION_SETTINGS);

					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
				}
			}
		});
	}

	private void checkLocationPermissionAPI28() {
	}

	private void checkLocationPermissionAPI29() {
	}

	private void checkLocationPermissionAPI30() {
	}

	/*
	ConnectionCallbacks implementation
	 */

	@Override
	public void onConnected(Bundle bundle) {
		// The flag is set before the replay so registerGeofences takes the connected path;
		// otherwise it would add to the list that is being iterated.
		googleApiClientConnected = true;
		if (pendingGeofences.size() > 0) {
			for (List<Geofence> geofenceList : pendingGeofences) {
				registerGeofences(geofenceList);
			}
			// Cleared only after every queued list has been submitted once.
			pendingGeofences.clear();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// From now on registerGeofences queues lists again until the next onConnected.
		googleApiClientConnected = false;
	}

	/*
	OnConnectionFailedListener implementation
	 */

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// This ConnectionResult object contains information that can be used to resolve
		// the connection failure, or None if no resolution is available.
		if (connectionResult.hasResolution()) {
			// Start an Activity that tries to resolve the error
			try {
				BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
				if (currentActivity != null) {
					// The resolution is started with request code 0 and only when an activity is
					// in front; otherwise the failure goes unhandled.
					connectionResult.startResolutionForResult(currentActivity, 0);
				}
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				Log.e(TAG, "Exception while resolving connection error.", e);
			}
		}
		else {
			Log.e(TAG, "Connection to Google Play services failed with error code " + connectionResult.getErrorCode());
		}
	}

	/*
	Wrapper implementation
	 */
	private class ListenerWrapper implements DeviceGPSSystemListener, Serializable {
		/**
		 * Wraps the caller's listener and may hold null. It is also handed to the compass engine,
		 * so heading and bearing updates reach the listener through the same null check.
		 */
		private DeviceGPSSystemListener listener;

		public ListenerWrapper(DeviceGPSSystemListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleGPSAvailability(boolean available) {
			if (listener != null)
				listener.handleGPSAvailability(available);
		}

		@Override
		public void handleNewHeading(double heading, double accuracy) {
			if (listener != null)
				listener.handleNewHeading(heading, accuracy);
		}

		@Override
		public void handleNewBearing(double bearing, double accuracy) {
			if (listener != null)
				listener.handleNewBearing(bearing, accuracy);
		}

		@Override
		public void handleNewLocation(Location location, double altitude, double horizontalAccuracy, boolean wasFinishedAcquiring) {
			if (listener != null)
				listener.handleNewLocation(location, altitude, horizontalAccuracy, wasFinishedAcquiring);
			// Stored after forwarding and also when the wrapped listener is null, so
			// getLastKnownLocation can fall back to it.
			lastKnownLocation = location;
		}

		@Override
		public void handleEnteringGeofence(String geofenceId) {
			if (listener != null)
				listener.handleEnteringGeofence(geofenceId);
		}

		@Override
		public void handleExitingGeofence(String geofenceId) {
			if (listener != null)
				listener.handleExitingGeofence(geofenceId);
		}
	}
}
