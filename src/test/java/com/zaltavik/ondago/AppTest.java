package com.zaltavik.ondago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.shared.mobile.application.base.engine.UIEngine;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the Robolectric tests that run the app: Robolectric creates OndagoApplication from the
 * manifest for each test; screens are opened the way the app opens them and followed from there.
 */
public abstract class AppTest {

    /** The servers the settings point at this machine, as the device's network reaches them. */
    @BeforeClass
    public static void startServers() throws Exception {
        ContentServer.start();
    }

    /**
     * What the app keeps in statics for the whole process, bound to the application of the test
     * that made it: Robolectric makes a new application (a fresh install) for each test, so the
     * next test starts without them. The Firebase stand-ins restart from their seed.
     */
    private static final String[] PROCESS_WIDE = {
            "com.zaltavik.ondago.engine.navigation.NavigationSystemImpl#instance",
            "com.zaltavik.ondago.engine.authentication.AuthenticationSystemImpl#INSTANCE",
            "com.zaltavik.ondago.engine.database.FirebaseSystemImpl#INSTANCE",
            "com.zaltavik.ondago.engine.social.SocialSystemImpl#INSTANCE",
            "com.zaltavik.ondago.engine.camera.CameraSystemImpl#INSTANCE",
            "com.zaltavik.ondago.engine.gps.GPSSystemImpl#SINGLETON",
            "com.zaltavik.ondago.navigation.ActivityParametersManager#instance",
            "com.raldelio.ondagocommon.social.ShareLocationManager#instance",
            "com.raldelio.ondagocommon.gps.GPSManager#INSTANCE",
            "com.raldelio.ondagocommon.livedata.LiveDataManager#INSTANCE",
            "com.raldelio.ondagocommon.application.core.ApplicationMessenger#INSTANCE",
            "com.google.firebase.auth.FirebaseAuth#instance",
            "com.google.firebase.database.FirebaseDatabase#instance",
            "com.google.firebase.firestore.FirebaseFirestore#instance",
            "com.google.firebase.storage.FirebaseStorage#instance",
            "com.google.firebase.functions.FirebaseFunctions#instance",
    };

    /** A device has an ANDROID_ID (the app's device id); Robolectric's has none. */
    @Before
    public void identifyTheDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** The host's part, as for the launcher: the server stand-ins start from their data files and the app's https:// calls reach them. */
    @Before
    public void reachTheServers() throws Exception {
        ContentServer.restartServers();
        ContentServer.reachFromTheApp(OndagoApplication.sharedInstance());
    }

    @After
    public void forgetProcessWideState() throws Exception {
        UIEngine.INSTANCE.setCurrentActivity(null);
        for (String entry : PROCESS_WIDE) {
            String[] parts = entry.split("#");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field singletons = OndagoEngine.class.getDeclaredField("singletonsInstanciated");
        singletons.setAccessible(true);
        singletons.set(null, false);
    }

    protected static OndagoEngine engine() {
        return OndagoApplication.sharedInstance().getEngine();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper in step with real time (server replies come from other threads) until
     * the condition holds; fails after timeoutMs.
     */
    protected static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app's network quality check (a ping of the local server) until it finds a good connection. */
    protected static void waitForNetworkCheck() {
        NetworkManager.NetworkConnectionQuality[] quality = new NetworkManager.NetworkConnectionQuality[1];
        waitUntil("a good connection", () -> {
            engine().networkManager().checkNetworkQuality(2000, new NetworkManager.NetworkQualityCallback() {
                @Override
                public void handleSuccess(NetworkManager.NetworkConnectionQuality result) {
                    quality[0] = result;
                }

                @Override
                public void handleFailure(OndagoError error) {
                    quality[0] = null;
                }
            });
            return quality[0] == NetworkManager.NetworkConnectionQuality.GOOD;
        }, 20000);
    }

    /** The first view of the given type in the tree under view (itself included), or null. */
    protected static <T extends View> T firstView(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstView(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The message of the alert on screen, closed with its first button (OK / Yes). */
    protected static String closeDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no alert shown", dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        return message;
    }

    /** The texts the screen shows (visible TextViews, buttons included), in layout order. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The intent the app started last (from the activity or the application), or null. */
    protected static Intent nextStartedActivity(Activity from) {
        Intent intent = from != null ? shadowOf(from).getNextStartedActivity() : null;
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Takes the intent the app just started (from an activity or the application), checks its screen and builds it. */
    protected static <T extends Activity> T open(Activity from, Class<T> expected) {
        idle();
        Intent intent = nextStartedActivity(from);
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Follows a link the way the app does (NavigationManager) and builds the screen it opens. */
    protected static <T extends Activity> T openLink(String link, Class<T> expected) {
        engine().navigationManager().navigateTo(link, false);
        return open(null, expected);
    }
}
