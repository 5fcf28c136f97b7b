/*
 * Checks that the landing page renders the message and action buttons written under
 * appConfig/landingPage in the Realtime Database, and that each button routes its link. The
 * @Before hook first rebinds the engine's navigation to the current application so the page and
 * the activities it opens start in it. The test writes the configuration, navigates to the page,
 * checks the laid-out views, then clicks each button and checks where it led.
 */
package com.zaltavik.ondago.application.landingpage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.accesscode.AccessCodeListActivity;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The landing page, built from the landing page of the remote configuration (/appConfig in the
 * Realtime Database); each of its buttons opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest extends AppTest {

    /**
     * The engine outlives each test's application and keeps the NavigationSystemImpl made for the
     * first one, whose context is gone: its NavigationManager gets this application's.
     */
    @Before
    public void navigateInThisApplication() throws Exception {
        // The field is looked up by its private name, so renaming navigationSystem in
        // NavigationManager makes every test here fail with NoSuchFieldException.
        java.lang.reflect.Field system = NavigationManager.class.getDeclaredField("navigationSystem");
        system.setAccessible(true);
        // NavigationSystemImpl.getInstance() is taken per test, so the manager starts activities
        // in this test's application.
        system.set(engine().navigationManager(), NavigationSystemImpl.getInstance());
    }

    @Test
    public void landingPageShowsTheConfiguredMessageAndButtonsThatOpenTheirLinks() {
        // LinkedHashMap and Arrays.asList keep the insertion order, which the test then expects as
        // the order of the buttons.
        Map<String, Object> landingPage = new LinkedHashMap<>();
        landingPage.put("message", "Welcome to the trails");
        landingPage.put("actions", Arrays.asList(
                action("Access codes", "ondago://accessCodes"),
                action("News", "http://localhost:8089/news.html")));
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("landingPage", landingPage);
        // updateChildren merges landingPage into appConfig, leaving any other keys of the
        // configuration as they are.
        FirebaseDatabase.getInstance().getReference().child("appConfig").updateChildren(update);

        NavigationSystemImpl.getInstance().navigateToLandingPage();
        LandingPageActivity activity = open(null, LandingPageActivity.class);
        assertEquals("Welcome to the trails", ((TextView) activity.findViewById(R.id.message_label)).getText().toString());
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.buttons_container);
        // One button per action: two actions give exactly two children.
        assertEquals(2, buttons.getChildCount());
        assertEquals("Access codes", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("News", ((Button) buttons.getChildAt(1)).getText().toString());

        buttons.getChildAt(0).performClick();
        open(activity, AccessCodeListActivity.class);

        buttons.getChildAt(1).performClick();
        idle();
        // An http link is handed to the in-app browser; getNextStartedActivity returns the intent
        // it started.
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(TundraWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The browser receives the page address in its "URL" extra, unchanged from the
        // configuration.
        assertEquals("http://localhost:8089/news.html", browser.getStringExtra("URL"));
    }

    /**
     * The keys label and actionLink are the names the landing page reads for each action of the
     * configuration.
     */
    private static Map<String, Object> action(String label, String link) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("label", label);
        action.put("actionLink", link);
        return action;
    }
}
