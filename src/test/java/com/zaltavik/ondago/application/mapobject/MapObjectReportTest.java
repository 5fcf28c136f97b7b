package com.zaltavik.ondago.application.mapobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raldelio.ondagocommon.application.mapobject.MapObjectDetailController;
import com.raldelio.ondagocommon.application.mapobject.MapObjectDetailResources;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object detail of the legacy map: the detail's share button shares the object's report
 * and its send-report button has it mailed to the signed-in user, both made by the publisher's
 * report functions from the object as the publisher stored it; an object the publisher does not
 * have cannot be shared.
 */
@RunWith(RobolectricTestRunner.class)
public class MapObjectReportTest extends AppTest {

    @Test
    public void shareAndSendReportMakeTheReportOfTheStoredObject() {
        Map<String, Object> hut = new HashMap<>();
        hut.put("name", texts("Summit hut", "Refuge du sommet"));
        hut.put("description", texts("Open all year", "Ouvert toute l'année"));
        FirebaseFirestore.getInstance().document("publishers/valley-parks/mapObjects/summit-hut").set(hut);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("lea@example.com", "secret42");
        idle();
        engine().settingsManager().setContentLanguage("fr");
        // The app takes suggestions from its users: a signed-in user may edit and share the map's objects.
        engine().applicationConfiguration().setUserSuggestionAvailable(true);
        Activity screen = openLink("ondago://settings", AppSettingsActivity.class); // the user is in the app

        // Share: the chooser gets the report of the stored object.
        detail(screen, "summit-hut").findViewById(R.id.share_information_button).performClick();
        idle();
        Intent chooser = nextStartedActivity(screen);
        assertNotNull("nothing shared", chooser);
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(shared, shared.contains("Summit hut") && shared.contains("Open all year"));

        // Send report: once confirmed, it is mailed to the user in the content language.
        detail(screen, "summit-hut").findViewById(R.id.send_report_button).performClick();
        closeDialog();
        assertEquals(text(MapObjectDetailResources.SEND_REPORT_SUCCESS_MESSAGE), closeDialog());
        List<DocumentSnapshot> mails = FirebaseFirestore.getInstance().collection("mail").get().getResult().getDocuments();
        assertEquals(1, mails.size());
        assertEquals("lea@example.com", mails.get(0).getData().get("to"));
        Map<?, ?> message = (Map<?, ?>) mails.get(0).getData().get("message");
        assertEquals("Refuge du sommet", message.get("subject"));
        assertTrue(message.get("html").toString().contains("Ouvert toute l'année"));

        // An object the publisher does not have: the report cannot be made.
        detail(screen, "lake-shelter").findViewById(R.id.share_information_button).performClick();
        assertEquals(text(MapObjectDetailResources.ERROR_SHARING_INFORMATION), closeDialog());
    }

    /** The configuration is the engine's, which outlives the test: back to res/raw/application_config.json. */
    @After
    public void restoreConfiguration() {
        engine().applicationConfiguration().setUserSuggestionAvailable(false);
        engine().settingsManager().setContentLanguage("");
    }

    /** The object's detail panel as the map shows it, for the publisher of the map's bundle. */
    private static MapObjectDetailViewImpl detail(Activity screen, String id) {
        MapObject object = new MapObject();
        object.setId(id);
        object.setName(new MultiValue<>("Summit hut"));
        object.setPOIType(MapObject.POIType.NORMAL);
        MapObjectDetailViewImpl detail = new MapObjectDetailViewImpl(screen, "valley-parks", "testvalley", "main", object, false,
                new MapObjectDetailController.MapObjectDetailListener() {
                    public void handleMapObjectSaved(MapObject mapObject) { }
                    public void handleMapObjectDeleted(MapObject mapObject) { }
                    public void handleMapObjectIconChanged(MapObject mapObject) { }
                    public void handleClose() { }
                });
        idle();
        return detail;
    }

    private static Map<String, Object> texts(String en, String fr) {
        Map<String, Object> texts = new HashMap<>();
        texts.put("en", en);
        texts.put("fr", fr);
        return texts;
    }

    private static String text(com.raldelio.ondagocommon.resource.TextResource resource) {
        return engine().resourceManager().getString(resource);
    }
}
