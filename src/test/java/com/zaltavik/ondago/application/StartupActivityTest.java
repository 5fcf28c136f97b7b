package com.zaltavik.ondago.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;
import com.zaltavik.shared.mobile.application.base.engine.UIEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @After
    public void forgetProcessWideState() throws Exception {
        UIEngine.INSTANCE.setCurrentActivity(null);
        java.lang.reflect.Field instance = NavigationSystemImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void launcherStartsTheEngineAndPreparesTheData() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, OndagoApplication.sharedInstance().getCurrentActivity());
        // the splash message from res/raw/application_config.json, under the data sync message
        assertEquals("Preparing your maps", ((TextView) activity.findViewById(R.id.extra_message_label)).getText().toString());
        assertEquals("Synchronizing data...", ((TextView) activity.findViewById(R.id.message_label)).getText().toString());
    }
}
