package com.zaltavik.ondago.engine.ui.control.dynamicview;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.raldelio.ondagocommon.datasource.DynamicViewDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.dynamicview.DynamicView;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The link views/<id> shows the server-defined view of the RTDB; its button script saves the fields under the user. */
@RunWith(RobolectricTestRunner.class)
public class DynamicViewActivityTest extends AppTest {

    @Test
    public void viewLinkShowsTheFieldsAndSavesTheEnteredValues() throws Exception {
        // getResult is read at once, which requires the task to be complete on return;
        // Task.getResult throws IllegalStateException otherwise. The uid keys the saved values
        // checked below.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("hiker@example.com", "secret1").getResult().getUser().getUid();
        // The children are a label, a text input and a button, and the test later fetches them by
        // child index 0, 1 and 2. The input id "comment" is the key its value is saved under, as
        // the assertion on the saved map shows.
        SimpleJSONMap view = new SimpleJSONMap("type", "verticalLayout", "title", new SimpleJSONMap("en", "Trail report"),
                "children", new SimpleJSONList(
                        new SimpleJSONMap("type", "label", "text", "How was the trail?"),
                        new SimpleJSONMap("type", "textInput", "id", "comment", "mandatory", true),
                        new SimpleJSONMap("type", "button", "text", "Send", "onClick", "saveDynamicViewContent();")));
        // updateChildren with a one-entry map writes only dynamicViews/trailReport and leaves any
        // other views under dynamicViews in place, which setValue on dynamicViews would replace.
        FirebaseDatabase.getInstance().getReference().child("dynamicViews")
                .updateChildren(Collections.<String, Object>singletonMap("trailReport", view.toMap()));

        DynamicViewActivity activity = openLink("ondago://views/trailReport", DynamicViewActivity.class);
        // The root is taken once here and its children appear later, which is why the next line
        // waits for them instead of asserting at once.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        waitUntil("the view's fields", () -> root.getChildCount() > 0, 5000);
        assertEquals("Trail report", activity.getSupportActionBar().getTitle().toString());
        // fields is the vertical layout, the root's first child; its own children follow the order
        // of the JSON children list.
        ViewGroup fields = (ViewGroup) root.getChildAt(0);
        assertEquals("How was the trail?", ((TextView) fields.getChildAt(0)).getText().toString());
        EditText comment = (EditText) fields.getChildAt(1);
        Button send = (Button) fields.getChildAt(2);
        assertEquals("Send", send.getText().toString());

        // The text is entered before the click so that the button's script finds a value in the
        // field marked mandatory.
        comment.setText("Muddy after the bridge");
        send.performClick();
        // The path is polled because the save completes asynchronously; once it exists it is read
        // once more to inspect the stored map.
        waitUntil("the entered values stored", () -> read("dynamicViewValues/trailReport/" + uid) != null, 5000);
        Map<?, ?> saved = (Map<?, ?>) read("dynamicViewValues/trailReport/" + uid);
        assertEquals("Muddy after the bridge", saved.get("comment"));
        // Besides the field values keyed by input id, the stored record carries the signer's uid
        // as userId.
        assertEquals(uid, saved.get("userId"));
    }

    @Test
    public void routeDesBieresViewRunsItsButtonScriptForAVisitorNotSignedIn() throws Exception {
        // No user is created in this test, so the view is opened by a visitor who is not signed
        // in. It carries a customContextId, and its only child is a button whose script calls
        // navigateToURL.
        SimpleJSONMap view = new SimpleJSONMap("type", "verticalLayout", "title", new SimpleJSONMap("en", "Beer route"),
                "customContextId", "LaRouteDesBieresDeLEstDuQuebec",
                "children", new SimpleJSONList(
                        new SimpleJSONMap("type", "button", "text", "Settings", "onClick", "navigateToURL('ondago://settings');")));
        FirebaseDatabase.getInstance().getReference().child("dynamicViews")
                .updateChildren(Collections.<String, Object>singletonMap("beerRoute", view.toMap()));

        DynamicViewActivity activity = openLink("ondago://views/beerRoute", DynamicViewActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        waitUntil("the view's button", () -> root.getChildCount() > 0, 5000);
        Button settings = (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals("Settings", settings.getText().toString());

        settings.performClick();
        // A one-element array lets the lambda hand out the Intent that nextStartedActivity
        // returns.
        Intent[] started = new Intent[1];
        waitUntil("the script's link followed", () -> (started[0] = nextStartedActivity(activity)) != null, 5000);
        assertEquals(AppSettingsActivity.class.getName(), started[0].getComponent().getClassName());
    }

    /** A view id the database does not hold is still answered (with no view), so the screen's load ends. */
    @Test
    public void missingViewIsAnsweredWithNoView() throws Exception {
        waitForNetworkCheck();
        // answer stays null until a callback runs, which is what the wait checks. A success with a
        // null view is stored as the string "no view", so it differs from both null and an error.
        AtomicReference<Object> answer = new AtomicReference<>();
        engine().dynamicViewDatasource().loadDynamicView("noSuchView", new DynamicViewDatasource.DynamicViewLoadedCallback() {
            public void handleFailure(OndagoError error) { answer.set(error); }
            public void handleSuccess(DynamicView dynamicView) { answer.set(dynamicView == null ? "no view" : dynamicView); }
        });
        waitUntil("the answer", () -> answer.get() != null, 5000);
        // A failure would store an OndagoError and fail this assertion, so the test demands a
        // success callback carrying no view.
        assertEquals("no view", answer.get());
    }

    /**
     * Adds a single-value listener, runs idle once and returns whatever the listener stored by
     * then. The result is null if onDataChange has not run yet, if the path holds nothing, or if
     * the read is cancelled, which is why callers poll it.
     */
    private static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }
}
