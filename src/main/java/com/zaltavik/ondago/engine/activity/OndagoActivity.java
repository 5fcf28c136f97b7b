/*
 * Base Android activity that binds the application's current-activity pointer and the mobile
 * engine to whichever instance is in the foreground. It sets both on create, on resume and on
 * permission results, and clears the pointer on pause. Activity results and permission results are
 * routed by request code to the camera, GPS and authentication systems. A per-activity record
 * tracks which location permissions are granted, and any one-shot callback registered through
 * addActivityResultCallback fires after its code is handled. Loading indicators registered with
 * the activity are hidden when it pauses.
 */
package com.zaltavik.ondago.engine.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.authentication.AuthenticationSystemImpl;
import com.zaltavik.ondago.engine.camera.CameraSystemImpl;
import com.zaltavik.ondago.engine.gps.GPSSystemImpl;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;
import com.zaltavik.ondago.engine.ui.control.LoadingIndicatorControlImpl;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.application.base.activity.NavigationCallback;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OndagoActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Created lazily by ondagoEngine on first use and then reused.
     */
    private OndagoEngine engine;
    /**
     * Last request code passed to startIntentSenderForResult.
     */
    private int currentRequestCode = -1;
    /**
     * Location permission state by slot: 0 is fine, 1 is coarse and 2 is background. Each slot
     * holds PERMISSION_GRANTED (0) or -1, the value of PERMISSION_DENIED, and every slot starts at
     * -1.
     */
    private int permissionsGranted[] = { -1, -1, -1 };
    /**
     * Starts true and is only cleared when a foreground location request's first result is a
     * denial; nothing in this class sets it back to true.
     */
    private boolean startGPSServiceAllowed = true;
    /**
     * One-shot callbacks keyed by request code: registering the same code again replaces the
     * earlier callback, and each one is removed when its result arrives.
     */
    private Map<Integer, ActivityEx.ActivityResultCallback> callbacksForRequestCode = new HashMap<>();

    /**
     * Loading indicators added through addProgressDialogRef, all hidden together in onPause.
     */
    private ArrayList<LoadingIndicatorControlImpl> progressDialogs = new ArrayList<>();

    protected OndagoEngine ondagoEngine() {
        if (engine == null) {
            engine = OndagoEngine.newInstance(this);
        }

        return engine;
    }

    /**
     * Public entry points that call the protected hooks below; subclasses override the hooks,
     * which here only log.
     */
    public void enterBackgroundMode() {
        this.onEnteringBackgroundMode();
    }

    public void leaveBackgroundMode() {
        this.onLeavingBackgroundMode();
    }

    protected void onEnteringBackgroundMode() {
        Log.i("OndagoActivity", "Entering background mode");
    }

    protected void onLeavingBackgroundMode() {
        Log.i("OndagoActivity", "Leaving background mode");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is made current and the engine set up before the permission checks, because
        // the checks read the activity back from the application.
        OndagoApplication.sharedInstance().setCurrentActivity(this);
        EngineMobile.INSTANCE.setup(this);

        // Set the right values for the permissions granted at the time of creation
        BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();

        permissionsGranted[0] = activity.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 0 : -1;

        permissionsGranted[1] = activity.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 0 : -1;

        // Background location is only checked on API 30 and above; on older levels slot 2 keeps
        // its initial -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (activity != null) {
                permissionsGranted[2] = activity.checkSelfPermission(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ? 0 : -1;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause clears the current activity, so resuming has to register this instance and the
        // engine again.
        OndagoApplication.sharedInstance().setCurrentActivity(this);
        EngineMobile.INSTANCE.setup(this);

        if (getIntent() != null) {
            getIntent().getDataString();
        }

        NavigationSystemImpl.getInstance().checkForPendingNavigateBack(null);
    }

    @Override
    protected void onPause() {
        // The loop walks a copy, so it stays valid if hiding an indicator removes it from
        // progressDialogs through removeProgressDialogRef.
        for (LoadingIndicatorControlImpl progressDialog : new ArrayList<LoadingIndicatorControlImpl>(progressDialogs)) {
            progressDialog.hide(false);
        }

        // Cleared before super.onPause, so from here until the next resume the application reports
        // no current activity.
        OndagoApplication.sharedInstance().setCurrentActivity(null);

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button closes this activity.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startIntentSenderForResult(@NonNull IntentSender intent, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        currentRequestCode = requestCode;
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Replaces any callback already registered for requestCode; it fires once, from
     * onActivityResult or onRequestPermissionsResult, whichever sees that code first.
     */
    public void addActivityResultCallback(int requestCode, ActivityEx.ActivityResultCallback callback) {
        callbacksForRequestCode.put(requestCode, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Known request codes are handled here and unknown ones go to the superclass, and in every
        // case a callback registered for the code still fires afterwards.
        if (requestCode == ActivityEx.CHECK_LOCATION_SETTINGS) {
            // GPS location provider request
            if (resultCode == RESULT_OK) {
                // Only a successful settings check refreshes the location; a cancel does nothing
                // here.
                OndagoApplication.sharedInstance().getEngine().gpsManager().updateLastKnownLocation(null);
            }
        } else if (requestCode == ActivityEx.SELECT_PHOTO_FROM_LIBRARY) {
            // Photo picked from gallery
            if (data != null) {
                // A missing intent and a missing URI both reach the camera system as null, so a
                // cancelled pick is passed on as null.
                CameraSystemImpl.instance().handlePhotoSelectedFromGallery(data.getData());
            } else {
                CameraSystemImpl.instance().handlePhotoSelectedFromGallery(null);
            }
        } else if (requestCode == ActivityEx.SELECT_VIDEO_FROM_LIBRARY) {
            // Video picked from gallery
            if (data != null) {
                CameraSystemImpl.instance().handleVideoSelectedFromGallery(data.getData());
            } else {
                CameraSystemImpl.instance().handleVideoSelectedFromGallery(null);
            }
        }  else if (requestCode == ActivityEx.GPS_STARTED_PROGRAMMATICALLY) {
            // GPS service started
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                GPSSystemImpl.sharedInstance().handleResultGPSStartedCallback();
            }
        } else if (requestCode == ActivityEx.GOOGLE_SIGN_IN) {
            // Google authentication
            AuthenticationSystemImpl.getInstance().completeSignInUsingGoogle(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // remove both fetches and unregisters the callback, so it runs at most once; it gets the
        // raw resultCode, for example RESULT_OK (-1) or RESULT_CANCELED (0).
        ActivityEx.ActivityResultCallback callback = callbacksForRequestCode.remove(requestCode);
        if (callback != null) {
            callback.handleDone(resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The activity re-registers itself and the engine before acting on the result, as onResume
        // does.
        OndagoApplication.sharedInstance().setCurrentActivity(this);
        EngineMobile.INSTANCE.setup(this);

        // Reported to the callback when there are no grant results
        int responseCode = -1;

        switch(requestCode) {
            case ActivityEx.ACCESS_LOCATION_REQUEST_CODE: // Location permissions
                boolean updateLocation = false;

                // Update permissions granted array and determine if we need to update the location
                for (int i = 0; i < grantResults.length; i++) {
                    // Slots 0 and 1 follow the request order, so fine location must be requested
                    // before coarse. For example, stored [-1, -1, -1] with results [0, -1] sets
                    // updateLocation, because fine moved to granted, and leaves [0, -1, -1].
                    int grantResult = grantResults[i];
                    // Background location, asked for on its own from API 30, has slot 2.
                    int slot = Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i]) ? 2 : i;
                    // Only a change into the granted state triggers an update; a grant that was
                    // already recorded, or a new denial, does not.
                    if (grantResult != permissionsGranted[slot]) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            updateLocation = true;
                        }
                    }
                    permissionsGranted[slot] = grantResult;
                }

                // We got a permission, update location
                if (updateLocation) {
                    // Make sure we update the location
                    OndagoApplication.sharedInstance().getEngine().gpsManager().updateLastKnownLocation(null);
                    // Registered geofences are refreshed after the location, and then the subclass
                    // hook runs.
                    OndagoApplication.sharedInstance().getEngine().gpsManager().updateRegisteredGeofences();

                    onUserGrantedAccessToGPS();
                }

                // A denied first result turns off GPS starting unless that entry is the separate
                // background request; for example, results [-1, 0] for fine and coarse still set
                // the flag to false.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[0])) {
                    startGPSServiceAllowed = false;
                }
                break;
            case ActivityEx.ACCESS_CAMERA_REQUEST_CODE: // Camera permissions
                // A granted camera permission continues the photo capture. A denial or an empty
                // result shows a yes/no alert whose yes opens the system app-details settings for
                // the package named in the URI.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CameraSystemImpl.instance().continueWithPhotoCapture();
                } else {
                    OndagoApplication.sharedInstance().getEngine().alertManager().showAlertWithYesNoButton(
                            OndagoActivityResources.GRANT_CAMERA_PERMISSIONS_TITLE,
                            null,
                            new AlertWithYesNoButtonControl.OnCloseListener() {
                                @Override
                                public void onYes() {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:com.raldelio.ondago"));

                                    startActivity(intent);
                                }

                                @Override
                                public void onNo() {
                                }
                            }
                    );
                }
                break;
            case ActivityEx.ACCESS_PHOTO_GALLERY_REQUEST_CODE: // Gallery permissions
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CameraSystemImpl.instance().continueWithSelectPhotoFromGallery();
                } else {
                    // On denial, the pending gallery selection is first completed with null, and
                    // then the same settings alert as for the camera is offered.
                    CameraSystemImpl.instance().handlePhotoSelectedFromGallery(null);

                    OndagoApplication.sharedInstance().getEngine().alertManager().showAlertWithYesNoButton(
                            OndagoActivityResources.GRANT_GALLERY_PERMISSIONS_TITLE,
                            null,
                            new AlertWithYesNoButtonControl.OnCloseListener() {
                                @Override
                                public void onYes() {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:com.raldelio.ondago"));

                                    startActivity(intent);
                                }

                                @Override
                                public void onNo() {
                                }
                            }
                    );
                }
                break;
        }

        ActivityEx.ActivityResultCallback callback = callbacksForRequestCode.remove(requestCode);
        if (callback != null) {
            // Permission callbacks get the first grant result, or -1 when the array is empty,
            // which Android uses when the request was interrupted.
            responseCode = grantResults.length > 0 ? grantResults[0] : -1;
            callback.handleDone(responseCode);
        }
    }

    /**
     * Wraps the NavigationManager callback in BaseActivity's NavigationCallback; callback is
     * invoked without a null check when a navigate-back result arrives.
     */
    public void startActivity(Intent intent, Bundle options, final NavigationManager.NavigationManagerCallback callback) {

        super.startActivity(intent, options, new NavigationCallback() {
            @Override
            public void handleNavigateBack(Object result) {
                callback.handleNavigateBack(result);
            }
        });
    }

    public void onUserGrantedAccessToGPS() {
    }

    public boolean isStartGPSServiceAllowed() {
        return startGPSServiceAllowed;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // With nothing focused, a new unattached View stands in, so view is never null when its
        // window token is read.
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void addProgressDialogRef(LoadingIndicatorControlImpl progressDialog) {
        // Duplicates are ignored, so each indicator is hidden once per pause.
        if (!progressDialogs.contains(progressDialog)) {
            progressDialogs.add(progressDialog);
        }
    }

    public void removeProgressDialogRef(LoadingIndicatorControlImpl progressDialog) {
        // Removing an indicator that was never added has no effect.
        progressDialogs.remove(progressDialog);
    }

    @Override
    public void onBackPressed() {
        // At the root of its task, back sends the whole task to the background instead of
        // finishing this activity; otherwise the default back handling runs.
        if (isTaskRoot()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
