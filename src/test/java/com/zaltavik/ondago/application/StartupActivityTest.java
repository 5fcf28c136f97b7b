package com.zaltavik.ondago.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.screen.ScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
