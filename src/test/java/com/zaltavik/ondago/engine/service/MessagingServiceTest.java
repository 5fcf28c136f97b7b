/*
 * Robolectric tests of push messages as the user sees them. The first test signs a user up, opens
 * the settings screen and passes MessagingService a RemoteMessage built from an FCM-style Bundle
 * whose jsonData field holds the payload. It then waits for the AlertDialog and checks its title,
 * its text and its button labels against ResourceManager strings. Finally it clicks the positive
 * button and checks that the next activity started from that screen is the map for application 42.
 * The second test posts two notifications through the engine's messaging manager and checks that
 * each one's content intent carries its own link. waitForAlert and text are static helpers that
 * keep no state between tests.
 */
package com.zaltavik.ondago.engine.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.raldelio.ondagocommon.messaging.MessagingResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.activity.DeepLinkingActivity;
import com.zaltavik.ondago.activity.accesscode.AccessCodeListActivity;
import com.zaltavik.ondago.application.map.NewMapActivity;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A push message that arrives while the app is open is shown to the user with its title
 * and text; a message leading to a map application offers to open it, and "Open Map" follows the
 * link to that application's map; messages posted as notifications each open their own link.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest extends AppTest {

    @Test
    public void pushMessageWithAnApplicationLinkIsShownAndFollowed() throws Exception {
        // Read up front so the button labels can be compared with the localized MessagingResources
        // strings rather than hard-coded English.
        ResourceManager resources = engine().resourceManager();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        // The screen is kept so that nextStartedActivity can later be asked what was started from
        // it after the dialog's button is clicked.
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class); // the user is in the app

        // The Bundle mimics an FCM data message: google.message_id is the key RemoteMessage reads
        // its message id from, and jsonData carries title and message as maps keyed by language,
        // here only "en".
        Bundle fcm = new Bundle();
        fcm.putString("google.message_id", "m-1");
        fcm.putString("jsonData", "{\"id\":\"m-1\",\"type\":\"publisher\",\"publisherId\":\"parks\","
                + "\"applicationId\":\"42\",\"title\":{\"en\":\"Trail closed\"},"
                + "\"message\":{\"en\":\"The north loop is closed today.\"}}");
        // Called directly on a new service instance, so no real push delivery takes part in the
        // test.
        new MessagingService().onMessageReceived(new RemoteMessage(fcm));

        // The dialog is polled for rather than checked once, so it may appear after later
        // main-looper tasks have run.
        AlertDialog alert = waitForAlert();
        assertEquals("Trail closed", text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals("The north loop is closed today.", text(alert, android.R.id.message));
        // Positive is expected to be Open Map and neutral Close; both labels come from the same
        // ResourceManager read above.
        assertEquals(resources.getString(MessagingResources.OPEN_MAP_BUTTON),
                alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(resources.getString(MessagingResources.CLOSE_BUTTON),
                alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // "Open Map" follows ondago://applications/42: its server describes a map application.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the started Intent out of waitUntil.
        Intent[] started = new Intent[1];
        waitUntil("the map opened", () -> (started[0] = nextStartedActivity(screen)) != null, 10000);
        assertEquals(NewMapActivity.class.getName(), started[0].getComponent().getClassName());
        // The payload sent applicationId as the string "42" but the extra is read as an int. -1 is
        // the default for a missing extra, so a missing extra fails the check.
        assertEquals(42, started[0].getIntExtra("evoualaApplicationId", -1));
    }

    /** Two messages posted as notifications (the user is elsewhere): tapping each opens its own link. */
    @Test
    public void twoNotifiedMessagesOpenTheirOwnLinks() {
        engine().messagingManager().showNotification("m-1", "Trail closed", "The north loop is closed today.", "ondago://settings", true, false);
        engine().messagingManager().showNotification("m-2", "Snow report", "20 cm of fresh snow.", "ondago://accessCodes", true, false);
        idle();

        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Two entries means the second post did not replace the first; NotificationManager
        // replaces a notification posted again under the same id and tag.
        assertEquals(2, notifications.size());
        // Each notification is looked up under the hashCode of its message id, so "m-1" and "m-2"
        // map to separate ids. getSavedIntent reads the Intent the PendingIntent wraps without
        // firing it.
        Intent first = shadowOf(notifications.getNotification("m-1".hashCode()).contentIntent).getSavedIntent();
        assertEquals("ondago://settings", first.getStringExtra(DeepLinkingActivity.PARAM_NOTIFICATION_LINK_TO));
        Intent second = shadowOf(notifications.getNotification("m-2".hashCode()).contentIntent).getSavedIntent();
        DeepLinkingActivity tapped = Robolectric.buildActivity(DeepLinkingActivity.class, second).setup().get();
        open(tapped, AccessCodeListActivity.class);
    }

    /**
     * Polls up to 200 times with a 50 ms sleep, about 10 seconds in all, running idle each round
     * so queued main-looper work can show the dialog. Only a showing AlertDialog counts, so an
     * older dismissed dialog is skipped; when none appears, an AssertionError is thrown.
     */
    private static AlertDialog waitForAlert() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert shown");
    }

    /**
     * Returns null when the dialog has no view with that id, so assertEquals reports a mismatch
     * instead of throwing a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
