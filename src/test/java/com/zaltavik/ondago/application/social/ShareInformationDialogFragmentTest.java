package com.zaltavik.ondago.application.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;

import com.raldelio.ondagocommon.application.resource.social.ShareInformationResources;
import com.raldelio.ondagocommon.datasource.converter.MapBundleConverter;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.AboutActivity;
import com.zaltavik.ondago.engine.gps.GPSSystemImpl;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;

/** Check-in / share: the share sheet gets the user's position (link shareInformation) or the map check-in link. */
@RunWith(RobolectricTestRunner.class)
public class ShareInformationDialogFragmentTest extends AppTest {

    /**
     * GPSManager and GPSSystemImpl are process-wide and kept when the engine is rebuilt: made for an
     * earlier test's application, they would read that device's location. Cleared before this class
     * and after each test, so each test's application makes its own.
     */
    @BeforeClass
    public static void forgetLocationSingletons() throws Exception {
        for (Class<?> holder : new Class<?>[]{GPSManager.class, GPSSystemImpl.class}) {
            for (String name : new String[]{"INSTANCE", "SINGLETON"}) {
                try {
                    Field field = holder.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (NoSuchFieldException other) {
                    // the holder names its instance the other way
                }
            }
        }
    }

    @After
    public void forgetLocation() throws Exception {
        forgetLocationSingletons();
    }

    @Test
    public void shareInformationLinkSharesTheCurrentLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(6.6);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        waitUntil("the app's connection check", () -> engine().networkManager().isAnyNetworkConnectionAvailable(), 10000);
        NavigationSystemImpl.getInstance().navigateToAbout();
        AboutActivity screen = open(null, AboutActivity.class);
        // A bundle installed: the link has no bundle id to look up in the installed list.
        engine().mapBundleDatasource().saveInstalledBundlesList(Collections.singletonList(new MapBundleConverter(engine().fileManager(),
                engine().settingsManager()).convert(engine().jsonParser().parseObject("{\"uniqueIdentifier\": \"testvalley\"}"))));

        // The sheet's background work (the map lookup) runs in line, so an exception there (a crash on a device) fails the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        engine().navigationManager().navigateTo("ondago://shareInformation", false);
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("share sheet not shown", sheet);
        Button shareLocation = sheet.findViewById(R.id.share_current_location_button);
        assertEquals(engine().resourceManager().getString(ShareInformationResources.SHARE_YOUR_LOCATION_BUTTON), shareLocation.getText().toString());
        shareLocation.performClick();

        assertEquals("lat, long: 46.5, 6.6", sharedText(screen));
    }

    @Test
    public void mapCheckInSharesALinkThatOpensThePlace() throws Exception {
        subscribeToPro();
        NavigationSystemImpl.getInstance().navigateToAbout();
        AboutActivity screen = open(null, AboutActivity.class);

        // What the map's check-in button does.
        engine().navigationManager().navigateToCheckInOnSocialMedia("alps", "summer", new Location(46.5, 6.6));
        String text = sharedText(screen);
        DeepLinkInfo link = engine().navigationManager().analyzeDeepLink(text.substring(text.lastIndexOf('\n') + 1));
        assertEquals("alps", link.getMapBundleId());
        assertEquals("summer", link.getMapId());
        assertEquals(46.5, link.getLocation().getLatitude(), 1e-6);
        assertEquals(6.6, link.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void sharedUrlFollowsItsSubjectLine() {
        NavigationSystemImpl.getInstance().navigateToAbout();
        AboutActivity screen = open(null, AboutActivity.class);

        engine().shareInformationManager().shareUrlWithOtherApps("Our ride", "ondago://bundles/alps/maps/summer", null);
        assertEquals("Our ride\r\nondago://bundles/alps/maps/summer", sharedText(screen));
        // Without a subject (route and place shares), the URL alone is shared.
        engine().shareInformationManager().shareUrlWithOtherApps(null, "ondago://bundles/alps/maps/summer", null);
        assertEquals("ondago://bundles/alps/maps/summer", sharedText(screen));
    }

    /** The text of the ACTION_SEND intent the share sheet (chooser) was opened with. */
    private static String sharedText(Activity from) {
        idle();
        Intent chooser = nextStartedActivity(from);
        assertNotNull("share sheet not opened", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
