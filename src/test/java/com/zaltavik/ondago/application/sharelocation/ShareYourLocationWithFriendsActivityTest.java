/*
 * Drives the location-sharing screens under Robolectric, with the Firebase auth and database
 * singletons and the latest dialog shared across every step, so the order of steps matters. The
 * first test signs up two accounts, walks the profile row before and after Pro, and calls invite
 * once per friend. It then checks the mail server, the database and the dialogs, and finally
 * replays the mailed link as the second account. Dialog text is read through message and database
 * values through read. The second test is separate: it checks that the shared sensor layer
 * registers its accelerometer listener again after a removal.
 */
package com.zaltavik.ondago.application.sharelocation;

import static com.zaltavik.ondago.application.JobSteps.clickProfileRow;
import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.openProfileRow;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.raldelio.ondagocommon.application.resource.sharelocation.ShareYourLocationWithFriendsResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.authentication.UserAccountDetailActivity;
import com.zaltavik.ondago.application.social.ContactSelectorActivity;
import com.zaltavik.shared.mobile.application.ApplicationEx;
import com.zaltavik.shared.mobile.sensor.SensorSystemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import localserver.MailServer;

/**
 * From the profile, an unpaid user is offered Pro instead of location sharing; a Pro user opens the
 * screen and invites two friends by e-mail: each request is stored in /friendRequests and each invitation
 * mailed (a friend with an account is also notified); that friend accepts from the mail's link and both
 * become friends.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareYourLocationWithFriendsActivityTest extends AppTest {

    /**
     * The walker's account must exist before the hiker signs up, so that the second invitation
     * goes to an address that already has an account.
     */
    @Test
    public void proUserInvitesAFriendByEmail() throws Exception {
        // The walker already has an account; the hiker signs up.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("walker@example.com", "secret2");
        // The check is false until the users subtree arrives, because String.valueOf turns a
        // missing value into "null".
        waitFor("the walker's profile", () -> String.valueOf(read("users")).contains("walker@example.com"));
        // Creating a Firebase user signs that user in, so signing out here lets the next call
        // leave the hiker signed in.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("hiker@example.com", "secret1");
        ResourceManager resources = engine().resourceManager();

        // Before Pro, the share row only shows the buy-Pro prompt.
        UserAccountDetailActivity profile = openProfileRow("share_your_location");
        assertEquals(resources.getString(FeatureAvailabilityResources.BUY_PRO_TO_SHARE_LOCATION), message(ShadowDialog.getLatestDialog()));
        // No queued activity start proves that the share screen was not opened.
        assertNull(shadowOf(profile).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // "Later"

        // With Pro, the same row on the same profile screen now opens the share screen.
        subscribeToPro();
        clickProfileRow(profile, "share_your_location");
        ShareYourLocationWithFriendsActivity share = open(profile, ShareYourLocationWithFriendsActivity.class);
        invite(share, "friend@example.com");
        // A second friend, another address, who has an account: a second request, a second mail, and a
        // notification to the walker.
        invite(share, "walker@example.com");
        // Mails keep invitation order, so index 1 is the walker's mail, which the second half of
        // the test uses.
        List<Map<String, String>> mails = ContentServer.server(MailServer.class).mails();
        assertEquals(List.of("friend@example.com", "walker@example.com"), mails.stream().map(mail -> mail.get("to")).collect(Collectors.toList()));
        // The value is a map with one entry per stored request, so two invitations give a size of
        // 2.
        Map<?, ?> requests = (Map<?, ?>) read("friendRequests");
        assertEquals(2, requests.size());
        waitFor("the walker notified", () -> String.valueOf(read("pushNotifications/tasks")).contains("friend_invite_you_to_be_on_his_list"));

        // The walker signs in and follows the mail's link: accepting lists the hiker as a friend, and the
        // hiker is notified.
        String html = mails.get(1).get("html");
        String link = html.substring(html.indexOf("ondago://friendRequest?")).split("[\"'<\\s]")[0].replace("&amp;", "&");
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("walker@example.com", "secret2");
        // Lets the sign-in finish before the walker's screens are driven.
        idle();
        // The empty loop drains every queued start from the share screen, so nothing stale is left
        // before the link is opened.
        while (nextStartedActivity(share) != null) {
            // signing out went back to the start screen
        }
        ShareYourLocationWithFriendsActivity accept = openLink(link, ShareYourLocationWithFriendsActivity.class);
        // Waits for a showing AlertDialog whose text is the accept prompt. A dialog without a
        // message view yields "null", which fails the comparison.
        waitFor("the request offered", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(message(ShadowDialog.getLatestDialog())).equals(resources.getString(ShareYourLocationWithFriendsResources.ACCEPT_FRIEND_REQUEST_MESSAGE)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The friends list is laid out first, so its rows exist before their texts are collected.
        waitFor("the hiker listed", () -> textsIn(layOut(accept.findViewById(R.id.friends_list))).contains("hiker@example.com"));
        // Accepting removes only the walker's request, which leaves the friend's request as the
        // single entry.
        waitFor("the accepted request removed", () -> ((Map<?, ?>) read("friendRequests")).size() == 1);
        waitFor("the hiker notified", () -> String.valueOf(read("pushNotifications/tasks")).contains("friend_has_accepted_your_invitation"));
    }

    /** Sharing stopped then started again: the beacon's accelerometer listens again. */
    @Test
    public void accelerometerListensAgainAfterItWasStopped() {
        SensorManager system = (SensorManager) ApplicationEx.Companion.sharedInstance().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager needs an accelerometer before any listener can register against
        // it.
        shadowOf(system).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SensorSystemImpl sensorSystem = new SensorSystemImpl();
        com.zaltavik.shared.sensor.SensorManager sensors = new com.zaltavik.shared.sensor.SensorManager(sensorSystem);
        com.zaltavik.shared.sensor.SensorManager.AccelerometerDataListener listener = data -> { };
        sensors.addAccelerometerListener(listener);
        sensors.removeAccelerometerListener(listener);
        sensors.addAccelerometerListener(listener);
        // After add, remove and add, the SensorSystemImpl must be registered again.
        assertTrue(shadowOf(system).hasListener(sensorSystem));
    }

    /** Add friend, type the address in the contact selector, confirm: the invitation is sent. */
    private static void invite(ShareYourLocationWithFriendsActivity share, String email) throws Exception {
        // Opens the contact selector from the share screen, types the address and confirms. It
        // then hands the selector's result back and accepts the confirmation dialog.
        ResourceManager resources = engine().resourceManager();
        share.findViewById(R.id.add_friend_button).performClick();
        ContactSelectorActivity selector = open(share, ContactSelectorActivity.class);
        ((EditText) selector.findViewById(R.id.enter_email_text_input)).setText(email);
        selector.findViewById(R.id.enter_email_confirm_button).performClick();
        idle();
        // Keeps the dialog shown before the result, so the wait below ignores the confirmation
        // left over from an earlier invite.
        Dialog before = ShadowDialog.getLatestDialog();
        // The selector closes: the share screen gets its result and comes back to the foreground.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(selector);
        // Delivers the selector's result code and intent to the share screen, as the closing
        // selector would.
        shadowOf(share).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(share);
        waitFor("the invitation sent", () -> ShadowDialog.getLatestDialog() != before
                && resources.getString(ShareYourLocationWithFriendsResources.INVITE_SENT_MESSAGE).equals(message(ShadowDialog.getLatestDialog())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns null when there is no dialog or the dialog has no android.R.id.message view.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    /**
     * Reads one database path once. It registers a single-value listener, runs pending work with
     * idle, then returns what the callback stored.
     */
    private static Object read(String path) {
        // The anonymous listener can only write to an effectively final holder. The value stays
        // null if the data is absent, the read is cancelled or no callback came.
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get();
    }
}
