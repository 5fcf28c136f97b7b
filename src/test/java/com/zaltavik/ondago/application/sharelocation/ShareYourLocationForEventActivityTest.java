/*
 * Two tests exercise live-location sharing against Firebase Auth and the Realtime Database. The
 * first seeds an event with one attendee, enters that bib on the athlete screen, confirms the
 * identity dialog and checks that the attendee record now holds the user's uid. It then opens the
 * spectator screen, checks that an unknown bib gets the not-found alert, adds the known bib to the
 * followed list and deletes it again. The second seeds a visible public shared location owned by
 * the user, grants location permissions and enables GPS, starts and then stops sharing, and waits
 * for the stored visible flag to turn false. Helpers close the latest alert, read a dialog's title
 * or message, and read one database value.
 */
package com.zaltavik.ondago.application.sharelocation;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.raldelio.ondagocommon.application.resource.sharelocation.ReceiveSharedLocationForEventResources;
import com.raldelio.ondagocommon.application.resource.sharelocation.ShareYourLocationForEventResources;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An athlete opens the event-sharing link, enters a bib and confirms who they are (the attendee is
 * linked to the user in the Realtime Database); a spectator's link adds that bib to the followed persons, after
 * a bib nobody wears is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareYourLocationForEventActivityTest extends AppTest {

    @Test
    public void athleteClaimsABibAndASpectatorFollowsIt() throws Exception {
        // Creating the account signs the user in, and its uid is the value the attendee record
        // must end up holding.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@example.com", "secret1").getResult().getUser().getUid();
        // Both paths are written in one updateChildren call: the event and attendee 42 share the
        // event id e1, and the map id b1/m1 matches the bundleId and mapId in the links below.
        FirebaseDatabase.getInstance().getReference().updateChildren(new SimpleJSONMap(
                "events/e1", new SimpleJSONMap("eventId", "e1", "name", "Lake Trail Run", "mapId", "b1/m1").toMap(),
                "eventAttendees/e1/42", new SimpleJSONMap("id", "42", "firstName", "Ana", "lastName", "Rossi").toMap()).toMap());
        // Idling lets the database write settle before the screens query it.
        idle();

        ShareYourLocationForEventActivity share = openLink("ondago://shareLocation?forEvent=true&bundleId=b1&mapId=m1", ShareYourLocationForEventActivity.class);
        ((EditText) share.findViewById(R.id.bib_number_text_edit)).setText("42");
        share.findViewById(R.id.bib_number_search_button).performClick();
        // The expected question is built from the same resource with the seeded first and last
        // names, so the check does not depend on wording or language.
        String question = engine().resourceManager().getFormattedString(ShareYourLocationForEventResources.RESOURCE_ATHLETE_IDENTITY_CONFIRMATION_MESSAGE, "Ana", "Rossi");
        // The identity question appears only after the bib lookup completes, so the latest
        // dialog's message is polled until it matches.
        waitFor("the identity question", () -> question.equals(message(ShadowDialog.getLatestDialog())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the identity is confirmed, the label shows the first name, a space and the last
        // name.
        waitFor("the athlete's name", () -> "Ana Rossi".equals(String.valueOf(((TextView) share.findViewById(R.id.athlete_name_label)).getText())));
        // Reading the attendee back shows that confirmation wrote the user's uid into the record
        // as userId.
        assertEquals(uid, ((Map<?, ?>) read("eventAttendees/e1/42")).get("userId"));

        closeAlert(); // the athlete's screen may still show a notice; links are not followed over an alert

        ReceiveSharedLocationForEventActivity follow = openLink("ondago://receiveSharedLocationsForEvent?bundleId=b1&mapId=m1", ReceiveSharedLocationForEventActivity.class);
        // The spectator's screen speaks in words, and a bib nobody wears is answered in words too.
        assertTrue(texts(follow).toString(), texts(follow).contains(engine().resourceManager().getString(ReceiveSharedLocationForEventResources.RESOURCE_FOLLOWED_PERSONS_LIST_HEADER)));
        assertEquals(engine().resourceManager().getString(ReceiveSharedLocationForEventResources.RESOURCE_ADD_A_PERSON),
                String.valueOf(((TextView) follow.findViewById(R.id.add_attendee_button)).getText()));
        ((EditText) follow.findViewById(R.id.attendee_bib_number_input)).setText("7");
        // Bib 7 was never seeded under event e1, so adding it is refused with the not-found alert.
        follow.findViewById(R.id.add_attendee_button).performClick();
        String notFound = engine().resourceManager().getString(ReceiveSharedLocationForEventResources.RESOURCE_ERROR_TITLE_PERSON_NOT_FOUND);
        waitFor("the bib not found", () -> notFound.equals(title(ShadowDialog.getLatestDialog())));
        closeAlert();
        ((EditText) follow.findViewById(R.id.attendee_bib_number_input)).setText("42");
        follow.findViewById(R.id.add_attendee_button).performClick();
        ListView followed = follow.findViewById(R.id.added_attendees_list);
        // The followed list is a ListView, laid out again on each poll so that the added row
        // exists as a child.
        waitFor("the followed bib", () -> layOut(followed).getChildCount() == 1);
        // The row shows the bib with a leading #.
        assertTrue(textsIn(followed.getChildAt(0)), textsIn(followed.getChildAt(0)).contains("#42"));
        // The bib just added can be deleted again.
        followed.getChildAt(0).findViewById(R.id.simpleListRowDeleteButton).performClick();
        // Deleting the only row leaves the list empty.
        waitFor("the followed bib deleted", () -> layOut(followed).getChildCount() == 0);
    }

    /** A user who stops sharing their location leaves their public shared location hidden. */
    @Test
    public void stoppingSharingHidesThePublicLocation() throws Exception {
        // The seeded public entry belongs to this user and starts out visible, so the final check
        // sees its visible flag go from true to false.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@example.com", "secret1").getResult().getUser().getUid();
        FirebaseDatabase.getInstance().getReference().updateChildren(new SimpleJSONMap("liveData/public/p1", new SimpleJSONMap(
                "liveDataId", "p1", "type", "SHARED_LOCATION", "ownerId", uid, "visible", true, "lastUpdateTimestamp", 1000).toMap()).toMap());
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and the GPS provider enabled through Robolectric
        // shadows before sharing starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The reference stays null until either callback runs. Failure stores false, so only a
        // success that reports a new sharing location gives the true value the test requires.
        AtomicReference<Boolean> started = new AtomicReference<>();
        engine().shareLocationManager().startSharingCurrentLocation(false, null, new ShareLocationManager.StartSharingCurrentLocationCallback() {
            public void handleSuccess(boolean isNewSharingLocation) { started.set(isNewSharingLocation); }
            public void handleFailure(OndagoError error) { started.set(false); }
        });
        waitFor("sharing started", () -> started.get() != null);
        assertEquals(true, started.get());
        // The public entry is then polled until its visible flag reads false.
        engine().shareLocationManager().stopSharingCurrentLocation();
        waitFor("the public location hidden", () -> Boolean.FALSE.equals(((Map<?, ?>) read("liveData/public/p1")).get("visible")));
    }

    private static void closeAlert() {
        // Only the latest dialog is handled: an AlertDialog that has a positive button is answered
        // with it, and any other showing dialog is dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.dismiss();
            }
            // Idling lets the button's handling finish before the next step.
            idle();
        }
    }

    private static String title(Dialog dialog) {
        // The result is null when there is no dialog, it is no longer showing, or it has no alert
        // title view, so polling callers simply keep waiting.
        TextView title = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : String.valueOf(title.getText());
    }

    private static String message(Dialog dialog) {
        // Unlike title, this does not check isShowing, so a dismissed dialog still gives its
        // message text.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    private static Object read(String path) {
        // The listener stores the snapshot's value, which is null for a missing path. The value is
        // read after idle, so a cancelled read or a listener that has not run leaves null.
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
