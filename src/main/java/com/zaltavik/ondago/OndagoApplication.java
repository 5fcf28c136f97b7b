/*
 * Android application class that starts the app's SDKs, builds the shared engine and the bridge
 * objects, and turns process foreground and background changes into engine actions. onCreate
 * assigns the static instance, then sets up the engine, then registers a default-network callback
 * that syncs now when the app is in front and only schedules a sync otherwise. Lifecycle events
 * from ProcessLifecycleOwner go through setState. setState runs the enter-background or
 * leave-background handlers, which pause or resume GPS tracking, sync data and resume jobs. Two
 * Volley queues are created lazily, and a list of callbacks waits for the next current activity.
 */
package com.zaltavik.ondago;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.CursorWindow;
import android.net.ConnectivityManager;
import android.net.Network;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raldelio.ondagocommon.model.rules.BusinessRulesManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.zaltavik.ondago.application.StartupActivity;
import com.zaltavik.ondago.application.map.world.WorldMapFragment;
import com.zaltavik.ondago.bridge.AWSMobileManagerBridgeImpl;
import com.zaltavik.ondago.bridge.AWSS3ClientBridgeImpl;
import com.zaltavik.ondago.bridge.AuthenticationManagerBridgeImpl;
import com.zaltavik.ondago.bridge.BannerCarouselBridgeImpl;
import com.zaltavik.ondago.bridge.FeatureAvailabilityManagerBridgeImpl;
import com.zaltavik.ondago.bridge.FirebaseManagerBridgeImpl;
import com.zaltavik.ondago.bridge.MapBundleDatasourceBridgeImpl;
import com.zaltavik.ondago.bridge.NavigationManagerBridgeImpl;
import com.zaltavik.ondago.bridge.NetworkSystemBridgeImpl;
import com.zaltavik.ondago.bridge.OfflineDataStorageBridgeImpl;
import com.zaltavik.ondago.bridge.TokenResolverBridgeImpl;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.gps.GPSSystemImpl;
import com.zaltavik.ondago.engine.http.LocalHttpServerImpl;
import com.zaltavik.ondago.engine.iap.IAPSystemImpl;
import com.zaltavik.ondago.engine.network.NetworkSystemImageLoader;
import com.zaltavik.ondago.engine.ui.OndagoUI;
import com.zaltavik.ondago.engine.utils.LruBitmapCache;
import com.zaltavik.shared.bridge.AWSMobileManagerBridge;
import com.zaltavik.shared.bridge.AuthenticationManagerBridge;
import com.zaltavik.shared.bridge.FirebaseManagerBridge;
import com.zaltavik.shared.bridge.MapBundleDatasourceBridge;
import com.zaltavik.shared.bridge.NetworkSystemBridge;
import com.zaltavik.shared.bridge.OfflineDataStorageBridge;
import com.zaltavik.shared.bridge.TokenResolverBridge;
import com.zaltavik.shared.mobile.application.ApplicationEx;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.application.base.engine.UIEngine;
import com.zaltavik.shared.mobile.bridge.BannerCarouselBridge;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;
import com.zaltavik.shared.screen.page.LocalPage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class OndagoApplication extends ApplicationEx {

    /**
     * Used as the log tag and as the default Volley request tag, so cancelPendingRequests(TAG)
     * reaches every request added without its own tag.
     */
    public static final String TAG = "OndagoApplication";

    /**
     * NOT_SET lasts until the first ON_START or ON_STOP arrives; the network callback treats it
     * like BACKGROUND.
     */
    public static enum State {
        NOT_SET,
        BACKGROUND,
        FOREGROUND
    }

    // Public methods.
    public OndagoEngine getEngine() {
        return this.engine;
    }

    /**
     * No field of its own; the current activity lives in the UIEngine singleton.
     */
    public BaseActivity getCurrentActivity() {
        return UIEngine.INSTANCE.getCurrentActivity();
    }

    /**
     * A non-null activity first drains the waiting callbacks, then becomes current. A null
     * activity drains nothing, so queued callbacks wait for the next real one. The subscription
     * check runs on every call, null included.
     */
    public void setCurrentActivity(BaseActivity activity) {
        if (activity != null) {
            FirebaseCrashlytics.getInstance().log("Setting current activity: " + activity.getLocalClassName());

            // Taking index 0 each pass runs callbacks in the order they were queued. A callback
            // that calls waitForCurrentActivity here is queued and still drained in this loop,
            // because the activity is not stored in UIEngine until after it.
            while (currentActivityCallbacks.size() > 0) {
                currentActivityCallbacks.remove(0).handleCurrentActivity(activity);
            }
        } else {
            FirebaseCrashlytics.getInstance().log("Setting current activity to null");
        }

        UIEngine.INSTANCE.setCurrentActivity(activity);

        IAPSystemImpl.INSTANCE.lookForSubscriptionUpdates();
    }

    /**
     * With an activity already set, the callback runs at once on the caller's thread; otherwise it
     * waits in currentActivityCallbacks until setCurrentActivity gets a non-null activity.
     */
    public void waitForCurrentActivity(CurrentActivityCallback callback) {
        if (UIEngine.INSTANCE.getCurrentActivity() != null) {
            callback.handleCurrentActivity(UIEngine.INSTANCE.getCurrentActivity());
        } else {
            currentActivityCallbacks.add(callback);
        }
    }

    /**
     * Only LOW gets the separate queue; NORMAL, any other value and null (LOW.equals(null) is
     * false) share the normal queue. Each queue is built on first use by Volley.newRequestQueue
     * with its own dispatchers, so low-priority traffic does not wait behind normal requests.
     */
    public RequestQueue getRequestQueue(NetworkRequest.Priority priority)   {

        if (NetworkRequest.Priority.LOW.equals(priority)) {

            if (lowPriorityRequestQueue == null) {
                lowPriorityRequestQueue = Volley.newRequestQueue(getApplicationContext());
            }

            return lowPriorityRequestQueue;

        } else {

            if (normalPriorityRequestQueue == null)  {
                normalPriorityRequestQueue = Volley.newRequestQueue(getApplicationContext());
            }

            return normalPriorityRequestQueue;
        }
    }

    public ImageLoader getImageLoader() {

        // Fetched before the null check so the normal queue exists when the loader is first built;
        // the loader stays bound to that queue.
        RequestQueue requestQueue = getRequestQueue(NetworkRequest.Priority.NORMAL);

        // Built once and reused, so every caller shares one LruBitmapCache.
        if (imageLoader == null)  {
            imageLoader = new NetworkSystemImageLoader(requestQueue, new LruBitmapCache());
        }

        return imageLoader;
    }

    /**
     * A null or empty tag falls back to TAG, which keeps the request cancellable through
     * cancelPendingRequests(TAG).
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // Set the tag on the request.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        // Add the request to the RequestQueue.
        this.getRequestQueue(NetworkRequest.Priority.NORMAL).add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Set the default tag.
        request.setTag(TAG);

        this.getRequestQueue(NetworkRequest.Priority.NORMAL).add(request);
    }

    /**
     * Cancels requests whose tag matches on both queues, skipping a queue that has not been
     * created yet, so calling it before any request is harmless.
     */
    public void cancelPendingRequests(Object tag) {
        if (normalPriorityRequestQueue != null) {
            normalPriorityRequestQueue.cancelAll(tag);
        }

        if (lowPriorityRequestQueue != null) {
            lowPriorityRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Both NOT_SET and FOREGROUND return false, so a process that has not seen a lifecycle event
     * yet counts as not in background.
     */
    public boolean isAppCurrentlyInBackground() {
        Log.e("App State", "State: "+currentState);
        return currentState == State.BACKGROUND;

    }


    //Overriden methods.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes from secondary dex files can be loaded by the
        // rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The observer's handlers call getEngine(), which setupEngine fills later in this method.
        setupLifecycleListener();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        MobileAds.initialize(this.getApplicationContext());

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        Log.e(TAG, "Status: " + status);

        // Assigned before setupEngine, which reads sharedInstance() while wiring the AWS bridge.
        sharedInstance = this;

        ApplicationEx.Companion.setSharedInstance(this);

        IAPSystemImpl.INSTANCE.bindService(0);

        OndagoUI.context = this;

        // Asks Google Play services to update the security provider; any failure is swallowed so
        // startup goes on without it.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {

        }

        // Must come before the network callback is registered, because both callbacks go through
        // getEngine().
        setupEngine();
        handleAppCreated();
        LocalHttpServerImpl.getInstance();

        try {
            // Sets CursorWindow's static window size by reflection to 100 * 1024 * 1024 =
            // 104,857,600 bytes so larger query results fit in one window; if the field is missing
            // or blocked the stack trace is printed and the default size stays.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, 100 * 1024 * 1024); //the 100MB is the new size
        } catch (Exception e) {
            e.printStackTrace();
        }

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default-network callback fires for the system's current default network.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(TAG, "Connection available");

                // Not in front, so only schedule a sync; in FOREGROUND the sync runs right away
                // with a null argument.
                if (State.NOT_SET.equals(currentState) || State.BACKGROUND.equals(currentState)) {
                    getEngine().dataSyncManager().scheduleSyncIfNecessary(true);
                } else {
                    getEngine().dataSyncManager().syncData(null);
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d(TAG, "Connection lost");

                // Losing the network only asks the Firebase manager to re-check connectivity; no
                // sync is touched.
                getEngine().firebaseManager().checkNetworkConnection(true, null);
            }
        });
    }

    @Override
    public void onTerminate() {
        // Releases the service bound in onCreate before the superclass teardown.
        IAPSystemImpl.INSTANCE.unbindService();
        super.onTerminate();
    }

    //Singleton.
    public static synchronized OndagoApplication sharedInstance() {
        // Synchronized so concurrent first callers set up the engine once; it relies on onCreate
        // having already assigned the static field.
        if (!OndagoApplication.sharedInstance.engineSetup) {
            sharedInstance.setupEngine();
        }

        return OndagoApplication.sharedInstance;
    }

    //Main singleton.
    private OndagoEngine engine;
    /**
     * Guards setupEngine against running twice; setupEngine sets it before doing any work.
     */
    private boolean engineSetup = false;
    private OndagoApplication.State currentState = OndagoApplication.State.NOT_SET;
    /**
     * Callbacks waiting for the next non-null current activity, run and removed in FIFO order by
     * setCurrentActivity.
     */
    private List<CurrentActivityCallback> currentActivityCallbacks = new ArrayList<>();

    private static OndagoApplication sharedInstance;

    //Volley functionality.
    private ImageLoader imageLoader;
    private RequestQueue lowPriorityRequestQueue;
    private RequestQueue normalPriorityRequestQueue;

    private final NavigationManagerBridgeImpl navigationManagerBridge = new NavigationManagerBridgeImpl();
    private final TokenResolverBridgeImpl tokenResolverBridge = new TokenResolverBridgeImpl();
    private final NetworkSystemBridgeImpl networkSystemBridge = new NetworkSystemBridgeImpl();
    private final MapBundleDatasourceBridgeImpl mapBundleDatasourceBridge = new MapBundleDatasourceBridgeImpl();

    private final BannerCarouselBridgeImpl bannerCarouselBridge = new BannerCarouselBridgeImpl();
    private final OfflineDataStorageBridge offlineDataStorageBridge = new OfflineDataStorageBridgeImpl();
    private final AuthenticationManagerBridge authenticationManagerBridge = new AuthenticationManagerBridgeImpl();
    private final AWSMobileManagerBridgeImpl awsMobileManagerBridge = new AWSMobileManagerBridgeImpl();
    private final FirebaseManagerBridgeImpl firebaseManagerBridge = new FirebaseManagerBridgeImpl();
    private final FeatureAvailabilityManagerBridgeImpl featureAvailabilityManagerBridge = new FeatureAvailabilityManagerBridgeImpl();

    // Private methods.
    private void setupEngine() {

        // Set first so the sharedInstance() calls below see the engine as set up and do not
        // re-enter setupEngine.
        engineSetup = true;

        engine = OndagoEngine.newInstance(this);
        // Business rules read the environment of the engine just created, so this order is fixed.
        BusinessRulesManager.createInstance(engine.environment());

        // The AWS bridge is given the engine's mobile manager plus an S3 client bridge wrapping
        // that manager's S3 client.
        awsMobileManagerBridge.setup(sharedInstance().getEngine().awsMobileManager(), new AWSS3ClientBridgeImpl(sharedInstance().getEngine().awsMobileManager().getS3Client()));

        engine.authenticationManager().loadUserLocalInfo();
    }

    private void setState(OndagoApplication.State nextState) {
        // Only a real change runs a handler: two ON_STOP events in a row run
        // handleAppIsEnteringBackground once.
        if (currentState != nextState) {
            currentState = nextState;

            if (currentState == OndagoApplication.State.BACKGROUND) {
                FirebaseCrashlytics.getInstance().log("Setting application State: background");

                handleAppIsEnteringBackground();
            } else if (currentState == OndagoApplication.State.FOREGROUND) {
                FirebaseCrashlytics.getInstance().log("Setting application State: foreground");

                handleAppIsLeavingBackground();
            } else {
                FirebaseCrashlytics.getInstance().log("Setting application State: " + currentState);
            }
        }
    }

    private void setupLifecycleListener() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
    }

    /**
     * Listens to the process-wide lifecycle, so ON_START comes when the first activity starts and
     * ON_STOP after the last one stops, not on each activity switch.
     */
    public class AppLifecycleObserver implements LifecycleEventObserver {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (Lifecycle.Event.ON_START.equals(event)) {
                setState(OndagoApplication.State.FOREGROUND);
                // Logged on every ON_START, even when setState found no change.
                getEngine().analyticsManager().logAppOpened();
            } else if (Lifecycle.Event.ON_STOP.equals(event)) {
                setState(OndagoApplication.State.BACKGROUND);
                getEngine().analyticsManager().logAppClosed();
            }
        }
    }

    private void handleAppCreated() {
    }

    private void handleAppIsEnteringBackground() {
        Log.d(TAG, "App is entering background.");
        BaseActivity baseActivity = getCurrentActivity();

        if (baseActivity != null && baseActivity instanceof OndagoActivity) {
            ((OndagoActivity) baseActivity).enterBackgroundMode();
        }

        // The answer from the recorder comes through inAnyCase. GPS keeps its background work when
        // any of the share-location manager, the recorder or the GPS tracker is running.
        getEngine().gpsRecorder().isRecording().inAnyCase(isRunning -> {
            GPSSystemImpl.sharedInstance().handleAppEnteringBackground(getEngine().shareLocationManager().isRunning() || isRunning || getEngine().gpsTracker().isRunning());
        });

        // Local tracker sessions are paused here and resumed in handleAppIsLeavingBackground.
        getEngine().localGPSTracker().pauseTrackerSessions();
    }

    private void handleAppIsLeavingBackground() {
        Log.d(TAG, "App is leaving background.");
        BaseActivity baseActivity = getCurrentActivity();

        if (baseActivity != null && baseActivity instanceof OndagoActivity) {
            ((OndagoActivity) baseActivity).leaveBackgroundMode();
        }

        // Undoes the GPS background switch first, then restarts sharing, resumes local trackers,
        // syncs data and resumes jobs, in that order.
        GPSSystemImpl.sharedInstance().handleAppLeavingBackground();

        restartShareLocationIfNeeded();

        getEngine().localGPSTracker().resumeTrackerSessions();

        getEngine().dataSyncManager().syncData(null);

        getEngine().jobManager().resumePendingJobs();
    }

    /**
     * Does nothing here; protected so a subclass can replace it.
     */
    protected void restartShareLocationIfNeeded() {
    }

    /**
     * Each bridge getter returns the single instance created with this object, so callers share
     * its state.
     */
    @Override
    public FeatureAvailabilityManagerBridgeImpl featureAvailabilityManagerBridge() {
        return featureAvailabilityManagerBridge;
    }

    @Override
    public NavigationManagerBridgeImpl navigationManagerBridge() {
        return navigationManagerBridge;
    }

    @Override
    public TokenResolverBridge tokenResolverBridge() {
        return tokenResolverBridge;
    }

    @Override
    public NetworkSystemBridge networkSystemBridge() {
        return networkSystemBridge;
    }

    @Override
    public MapBundleDatasourceBridge mapBundleDatasourceBridge() {
        return mapBundleDatasourceBridge;
    }

    @Override
    public BannerCarouselBridge bannerCarouselBridge() {
        return bannerCarouselBridge;
    }

    @Override
    public OfflineDataStorageBridge offlineDataStorageBridge() {
        return offlineDataStorageBridge;
    }

    @Override
    public AuthenticationManagerBridge authenticationManagerBridge() {
        return authenticationManagerBridge;
    }

    @Override
    public AWSMobileManagerBridge awsMobileManagerBridge() {
        return awsMobileManagerBridge;
    }

    @Override
    public FirebaseManagerBridge firebaseManagerBridge() {
        return firebaseManagerBridge;
    }

    @Override
    public Fragment getFragment(LocalPage.Page page) {
        Fragment fragment = null;

        // Only MAP yields a WorldMapFragment; every other page gets a blank Fragment. A null page
        // throws NullPointerException at the switch.
        switch (page) {
            case MAP: {
                fragment = new WorldMapFragment();

                break;
            }

            default: {
                fragment = new Fragment();
                break;
            }
        }

        return fragment;
    }

    @Override
    public PendingIntent createPendingIntentForStartupActivity() {
        PendingIntent pendingIntent;

        Intent intent = new Intent(this, StartupActivity.class);
        // Request code 0 and FLAG_UPDATE_CURRENT make repeated calls reuse one PendingIntent;
        // FLAG_IMMUTABLE stops receivers from changing the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent;
    }

    @Override
    public void addActivityResultCallback(int requestCode, ActivityEx.ActivityResultCallback callback) {
        // OndagoActivity is checked first; when the current activity is neither type, or null, the
        // callback is dropped without notice.
        if (isCurrentActivityOndagoActivity()) {
            ((OndagoActivity) getCurrentActivity()).addActivityResultCallback(requestCode, callback);
        } else if (isCurrentActivityActivityEx()) {
            ((ActivityEx) getCurrentActivity()).addActivityResultCallback(requestCode, callback);
        }
    }

    @Override
    public boolean isCurrentActivityOndagoActivity() {
        // Reads UIEngine on each call, so the answer can change between two calls.
        return getCurrentActivity() != null && getCurrentActivity() instanceof OndagoActivity;
    }

    @Override
    public boolean isCurrentActivityActivityEx() {
        return getCurrentActivity() != null && getCurrentActivity() instanceof ActivityEx;
    }
}
