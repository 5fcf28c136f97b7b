package com.zaltavik.ondago.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;
import com.auth0.android.provider.AuthenticationActivity;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.screen.ScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest extends AppTest {
    @Test
    public void launcherPreparesTheDataThenOpensTheOpeningLink() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        idle();

        assertSame(activity, OndagoApplication.sharedInstance().getCurrentActivity());
        // the splash message from res/raw/application_config.json, under the data sync message
        assertEquals("Preparing your maps", ((TextView) activity.findViewById(R.id.extra_message_label)).getText().toString());
        assertEquals("Synchronizing data...", ((TextView) activity.findViewById(R.id.message_label)).getText().toString());

        // Once the data is ready and the user signed in (anonymously), the configuration's opening
        // link ondago://customScreen?provider=... opens the home screen, which shows its catalog.
        Intent[] next = new Intent[1];
        waitUntil("the opening link's screen", () -> (next[0] = nextStartedActivity(activity)) != null, 20000);
        assertEquals(ScreenActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("http://localhost:8089/catalog/home.json", next[0].getStringExtra(ScreenActivity.PARAM_PROVIDER_URL));
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class, next[0]).setup().get();
        waitUntil("the catalog's bundles", () -> texts(home).contains("Test Valley"), 20000);
    }

    @Test
    public void auth0WebLoginReturnsIntoStartupActivity() {
        // A white-label app that signs in with Auth0 at startup: an anonymous user is sent to the
        // Auth0 web login (an outside sign-in service: only its start is seen here).
        ApplicationConfiguration config = engine().applicationConfiguration();
        config.setAuthenticateToCustomAuthAtStartup(true);
        config.setAuthenticatedToAuth0(true);
        waitForNetworkCheck();
        // the device's browser, in which the web login opens
        ComponentName browser = new ComponentName("org.local.browser", "org.local.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        Intent[] login = new Intent[1];
        waitUntil("the Auth0 web login", () -> (login[0] = nextStartedActivity(startup)) != null, 20000);
        assertEquals(AuthenticationActivity.class.getName(), login[0].getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        // The login's return address, as the app builds it from its configuration, comes back into
        // StartupActivity, which hands it to the login flow: a return that does not match the
        // login that was started is refused with the app's own alert.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("ondagoauth://auth0.localhost/android/com.zaltavik.ondago/callback?code=c1&state=not-this-login"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        assertNotNull("nothing takes the Auth0 return", handler);
        assertEquals(StartupActivity.class.getName(), handler.activityInfo.name);
        back.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        Robolectric.buildActivity(StartupActivity.class, back).setup();
        waitUntil("the refused login's alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
    }
}
