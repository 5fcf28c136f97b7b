/*
 * Checks two store paths in one test. First, the hamburger menu's share item queues an ACTION_SEND
 * intent carrying the store link. Second, the review prompt's two dialogs lead to the store page.
 * It signs up, opens settings through a link, then opens a generic list over settings and drives
 * the list's navigation menu. Started intents are read through next. Each prompt is found with
 * waitForAlert, which is given the previous dialog so a new one can be told apart.
 */
package com.zaltavik.ondago.engine.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.application.map.HamburgerMenuResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.userappreview.UserAppReviewManagerResources;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.generic.GenericListActivity;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Share app" in the hamburger menu sends the store link to a sharing app; the review
 * prompt leads a user who likes the app to the store's review page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest extends AppTest {

    @Test
    public void hamburgerSharesTheStoreLinkAndReviewLeadsToTheStore() throws Exception {
        ResourceManager resources = engine().resourceManager();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("hiker@example.com", "secret1");
        // Lets the sign-up finish before screens are opened.
        idle();
        AppSettingsActivity settings = openLink("ondago://settings", AppSettingsActivity.class); // lists open over a screen
        engine().navigationManager().navigateTo("ondago://genericList?loadFromEvoualaDatasourceId=7&titleFieldId=name", false);
        GenericListActivity list = open(settings, GenericListActivity.class);

        NavigationView menu = list.findViewById(R.id.nav_view);
        // Runs the menu item's action as a tap would, without opening the drawer.
        menu.getMenu().performIdentifierAction(R.id.nav_share_app, 0);
        idle();
        Intent share = next(list);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the localized message, a newline, then the configured store link.
        assertEquals(resources.getString(HamburgerMenuResources.THINK_YOU_MIGH_LIKE_APP) + "\n"
                + engine().applicationConfiguration().getGooglePlayLink(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Rate: the prompt the map screen shows once the app has been used enough.
        engine().userAppReviewManager().checkForReview(false);
        // With null, any showing AlertDialog counts.
        AlertDialog like = waitForAlert(null);
        assertEquals(resources.getString(UserAppReviewManagerResources.DO_YOU_LIKE_THE_APP_TITLE), title(like));
        like.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing the first dialog forces a different, newer dialog to be returned.
        AlertDialog review = waitForAlert(like);
        assertEquals(resources.getString(UserAppReviewManagerResources.WOULD_YOU_LIKE_TO_REVIEW_THE_APP_TITLE), title(review));
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = next(list);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + list.getPackageName(), store.getDataString());
        // Accepting the review also records that the review was done.
        assertTrue(engine().analyticsManager().isAppReviewDone());
    }

    /**
     * Falls back to the application's queue, where a start made through the application context
     * lands instead of the activity's queue. Fails if both queues are empty.
     */
    private static Intent next(GenericListActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("nothing started", intent);
        return intent;
    }

    /**
     * Polls up to 200 times, idling and then sleeping 25 ms, which is about 5 s of sleep, for a
     * showing AlertDialog that differs from previous. Throws AssertionError if none appears.
     */
    private static AlertDialog waitForAlert(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog != previous && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no alert shown");
    }

    /**
     * Returns null when the dialog has no AppCompat title view.
     */
    private static String title(Dialog dialog) {
        TextView view = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return view == null ? null : view.getText().toString();
    }
}
