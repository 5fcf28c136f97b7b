package com.zaltavik.ondago;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app, run on demand (not a test: it asserts nothing):
 * <pre>mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=ondago://...]</pre>
 * Robolectric creates the application from the manifest; the files of stubs/server and the server stand-ins of
 * stubs/localserver are served at http://localhost:8089, where the settings point the app's servers, and the app's
 * https:// calls to those servers reach them there; the device gets its ANDROID_ID; this launches the launcher activity with the
 * launcher's intent (or the VIEW intent of -Dlink), runs the main looper, follows each activity that the app
 * starts, prints each screen's name with its visible texts (and those of a dialog it shows) and saves a PNG of it to app/target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final int MAX_SCREENS = Integer.getInteger("screens", 6);
    private static final long WAIT_MS = Long.getLong("waitMs", 3000);

    @BeforeClass
    public static void startServers() throws Exception {
        ContentServer.start(); // the servers the settings point at this machine (stubs/server, stubs/localserver)
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef"); // the device's id
        ContentServer.reachFromTheApp(OndagoApplication.sharedInstance());
        // a device's looper runs while the first screen is built, so the app's network check gets its answer in time;
        // here the looper waits for the screen, so the check is run (as AppTest does) before the first screen
        AppTest.waitForNetworkCheck();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = runUntilNextActivity(app, activity);
            View root = activity.getWindow().getDecorView().getRootView();
            System.out.println("[screen " + screen + "] " + type.getName() + " " + visibleTexts(root));
            Dialog dialog = ShadowDialog.getLatestDialog(); // an alert or spinner shows in its own window
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog " + dialog.getClass().getSimpleName() + " " + visibleTexts(dialog.getWindow().getDecorView()));
            }
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            save(root, png);
            System.out.println("  saved " + png.getAbsolutePath());
        }
    }

    private static Intent runUntilNextActivity(Application app, Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void save(View root, File png) throws Exception {
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
