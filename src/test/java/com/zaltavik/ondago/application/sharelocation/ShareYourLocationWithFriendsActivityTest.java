package com.zaltavik.ondago.application.sharelocation;

import static com.zaltavik.ondago.application.JobSteps.clickProfileRow;
import static com.zaltavik.ondago.application.JobSteps.openProfileRow;
import static com.zaltavik.ondago.application.JobSteps.reachServersOverHttp;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 27: from the profile, an unpaid user is offered Pro instead of location sharing; a Pro user opens the
 * screen and invites a friend by e-mail: the request is stored in /friendRequests and the invitation mailed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareYourLocationWithFriendsActivityTest extends AppTest {

    @Test
    public void proUserInvitesAFriendByEmail() throws Exception {
        List<String> mails = new CopyOnWriteArrayList<>();
        ContentServer.route("/v3/", exchange -> {
            mails.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ContentServer.send(exchange, 200, "application/json", "{\"message\":\"Queued. Thank you.\"}".getBytes(StandardCharsets.UTF_8));
        });
        reachServersOverHttp("api.mailgun.net");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("hiker@example.com", "secret1");
        ResourceManager resources = engine().resourceManager();

        UserAccountDetailActivity profile = openProfileRow("share_your_location");
        assertEquals(resources.getString(FeatureAvailabilityResources.BUY_PRO_TO_SHARE_LOCATION), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(profile).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        subscribeToPro();
        clickProfileRow(profile, "share_your_location");
        ShareYourLocationWithFriendsActivity share = open(profile, ShareYourLocationWithFriendsActivity.class);
        share.findViewById(R.id.add_friend_button).performClick();
        ContactSelectorActivity selector = open(share, ContactSelectorActivity.class);
        ((EditText) selector.findViewById(R.id.enter_email_text_input)).setText("friend@example.com");
        selector.findViewById(R.id.enter_email_confirm_button).performClick();
        idle();
        shadowOf(share).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        waitFor("the invitation sent", () -> ShadowDialog.getLatestDialog() != null
                && resources.getString(ShareYourLocationWithFriendsResources.INVITE_SENT_MESSAGE).equals(message(ShadowDialog.getLatestDialog())));
        assertTrue(mails.get(0), mails.get(0).contains("friend@example.com"));
        Map<?, ?> requests = (Map<?, ?>) read("friendRequests");
        assertEquals(1, requests.size());
        assertEquals("friend@example.com", ((Map<?, ?>) requests.values().iterator().next()).get("inviteeId"));
    }

    private static String message(Dialog dialog) {
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    private static Object read(String path) {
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
