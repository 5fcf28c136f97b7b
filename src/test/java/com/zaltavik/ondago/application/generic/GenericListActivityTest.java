package com.zaltavik.ondago.application.generic;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.ui.controller.BasicDetailResources;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 30: a genericList link lists the records of an Evouala datasource; a tapped record opens its detail screen.
 * An Evouala data application (application/run link) lists its records; the tapped record is shown and edited.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericListActivityTest extends AppTest {

    private static final String RECORDS = "{\"status\":1,\"data\":{\"features\":["
            + "{\"id\":\"r1\",\"uuid\":\"r1\",\"properties\":{\"uuid\":\"r1\",\"name\":\"Col du Lac hut\",\"place\":\"North ridge\"}},"
            + "{\"id\":\"r2\",\"uuid\":\"r2\",\"properties\":{\"uuid\":\"r2\",\"name\":\"Pine lodge\",\"place\":\"Valley\"}}]}}";

    @Test
    public void linkListsTheDatasourceRecordsAndOpensOne() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        ContentServer.route("/api/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            boolean query = exchange.getRequestURI().getPath().equals("/api/v1/datasource/7/query");
            ContentServer.send(exchange, query ? 200 : 404, "application/json", query ? RECORDS.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        });
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        idle();

        // Links are followed from the screen the user is on (here the settings screen).
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://genericList?loadFromEvoualaDatasourceId=7&titleFieldId=name&summaryFieldId=place", false);
        GenericListActivity list = open(screen, GenericListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_list_view);
        waitFor("the records", () -> layOut(rows).getChildCount() == 2);
        assertTrue(asked.toString(), asked.contains("/api/v1/datasource/7/query"));
        assertTrue(textsIn(rows.getChildAt(0)).contains("Col du Lac hut"));
        assertTrue(textsIn(rows.getChildAt(1)).contains("Valley"));

        rows.getChildAt(0).performClick();
        GenericDetailActivity detail = open(list, GenericDetailActivity.class);
        assertEquals("r1", ((GenericDetailConfig) detail.getIntent().getSerializableExtra(GenericDetailActivity.PARAM_CONFIG)).getEvoualaRecordUUID());
    }

    @Test
    public void listThatMaySyncButNotAddSyncsFromItsOneMenuItem() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        ContentServer.route("/api/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            boolean query = exchange.getRequestURI().getPath().equals("/api/v1/datasource/7/query");
            ContentServer.send(exchange, query ? 200 : 404, "application/json", query ? RECORDS.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        });
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        waitForNetworkCheck();

        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://genericList?loadFromEvoualaDatasourceId=7&titleFieldId=name&summaryFieldId=place", false);
        GenericListActivity list = open(screen, GenericListActivity.class);
        waitFor("the records", () -> layOut((RecyclerView) list.findViewById(R.id.recycler_list_view)).getChildCount() == 2);

        // The link's list may sync but not add: its menu holds the sync item alone, which loads the records again.
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals(R.drawable.sync_all_icon, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
        int queries = Collections.frequency(asked, "/api/v1/datasource/7/query");
        shadowOf(list).clickMenuItem(menu.getItem(0).getItemId());
        waitFor("the records loaded again", () -> Collections.frequency(asked, "/api/v1/datasource/7/query") > queries);
    }

    /** The data application 5 of the Evouala server: datasource 7, whose form has a required name and a place. */
    public static final String DATA_APP = "{\"status\":1,\"data\":{\"resource_type\":\"dataapplication\",\"name\":\"Huts\","
            + "\"form\":{\"attributes\":[{\"name\":\"uuid\",\"type\":\"text\",\"hidden\":true},"
            + "{\"name\":\"name\",\"label\":\"Hut name\",\"type\":\"text\",\"required\":true},{\"name\":\"place\",\"label\":\"Place\",\"type\":\"text\"}]},"
            + "\"datasource\":{\"resource_id\":7,\"field_pk\":\"uuid\",\"fields\":[{\"name\":\"uuid\"},{\"name\":\"name\"},{\"name\":\"place\"}]}}}";

    /** Its two records (Evouala record ids are numbers). */
    public static final String HUTS = "{\"status\":1,\"data\":{\"features\":["
            + "{\"id\":41,\"uuid\":41,\"properties\":{\"uuid\":41,\"name\":\"Col du Lac hut\",\"place\":\"North ridge\"}},"
            + "{\"id\":42,\"uuid\":42,\"properties\":{\"uuid\":42,\"name\":\"Pine lodge\",\"place\":\"Valley\"}}]}}";

    /**
     * Plays the Evouala server of data application 5 at this machine: its description, the records of datasource 7
     * (the whole list, whatever the query), and the saves, whose decoded bodies are kept in saved.
     */
    static void playEvoualaServer(List<String> saved) throws Exception {
        ContentServer.route("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String answer = path.equals("/api/resource/context") ? DATA_APP : path.equals("/api/v1/datasource/7/query") ? HUTS : null;
            if (path.equals("/api/v1/datasource/7/features")) {
                saved.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
                answer = "{\"status\":1,\"data\":{}}";
            }
            ContentServer.send(exchange, answer != null ? 200 : 404, "application/json", answer != null ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        });
    }

    @Test
    public void dataApplicationShowsAndSavesTheTappedRecord() throws Exception {
        List<String> saved = new CopyOnWriteArrayList<>();
        playEvoualaServer(saved);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        idle();

        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://application/run/5", false);
        GenericListActivity list = openWhenStarted(GenericListActivity.class, screen);
        RecyclerView rows = list.findViewById(R.id.recycler_list_view);
        waitFor("the records", () -> layOut(rows).getChildCount() == 2);
        assertTrue(textsIn(rows.getChildAt(1)).contains("Pine lodge"));

        // The second record is tapped: its form shows it, not the first record.
        rows.getChildAt(1).performClick();
        GenericDetailActivity detail = open(list, GenericDetailActivity.class);
        RecyclerView form = detail.findViewById(R.id.form_list_view);
        waitFor("the record's form", () -> editTexts(layOut(form)).size() == 2);
        List<EditText> inputs = editTexts(form);
        assertEquals("Pine lodge", inputs.get(0).getText().toString());
        assertEquals("Valley", inputs.get(1).getText().toString());

        // A required name left empty: nothing is sent. Then the edit is saved to the tapped record.
        inputs.get(0).setText("");
        detail.findViewById(R.id.save_button).performClick();
        closeInvalidFormAlert();
        assertTrue(saved.toString(), saved.isEmpty());
        inputs.get(0).setText("Pine lodge refuge");
        detail.findViewById(R.id.save_button).performClick();
        waitFor("the saved record", () -> !saved.isEmpty());
        assertTrue(saved.get(0), saved.get(0).contains("\"update\":[") && saved.get(0).contains("\"uuid\":42") && saved.get(0).contains("Pine lodge refuge"));
        assertTrue(saved.get(0), !saved.get(0).contains("41") && !saved.get(0).contains("Col du Lac"));
    }

    @Test
    public void genericDetailLinkOpensTheFormItNamesAndSavesEachRecord() throws Exception {
        List<String> saved = new CopyOnWriteArrayList<>();
        playEvoualaServer(saved);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        FirebaseFirestore.getInstance().document("publishers/p1/forms/f1").set(new SimpleJSONMap("id", "f1", "type", "generic", "uiHook", "main",
                "formFields", Arrays.asList(new SimpleJSONMap("id", "name", "label", "Hut name", "mandatory", true).toMap(),
                        new SimpleJSONMap("id", "place", "label", "Place").toMap())).toMap());
        idle();

        for (String hut : new String[] {"Birch hut", "Lake hut"}) {
            // Links are followed from the screen the user is on (here the settings screen).
            AppSettingsActivity from = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
            idle();
            engine().navigationManager().navigateTo("ondago://genericDetail?saveToEvoualaDatasourceId=7&formPublisherId=p1&formType=generic", false);
            GenericDetailActivity detail = openWhenStarted(GenericDetailActivity.class, from);
            RecyclerView form = detail.findViewById(R.id.form_list_view);
            waitFor("the link's form", () -> editTexts(layOut(form)).size() == 2);
            assertTrue(textsIn(form), textsIn(form).contains("Hut name") && textsIn(form).contains("Place"));
            List<EditText> inputs = editTexts(form);
            inputs.get(1).setText("Valley");
            if (saved.isEmpty()) {
                // The required name forgotten: nothing is sent.
                detail.findViewById(R.id.save_button).performClick();
                closeInvalidFormAlert();
                assertTrue(saved.toString(), saved.isEmpty());
            }
            inputs.get(0).setText(hut);
            int before = saved.size();
            detail.findViewById(R.id.save_button).performClick();
            waitFor("the saved record", () -> saved.size() == before + 1);
            assertTrue(saved.get(before), saved.get(before).contains("\"insert\":[") && saved.get(before).contains(hut) && saved.get(before).contains("Valley"));
            // The saved screen closes (here the root of its task, so the app goes back to its start screen).
            waitFor("the screen to close", () -> detail.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            while (nextStartedActivity(detail) != null) {
                idle();
            }
        }
    }

    /** The alert an invalid form shows, closed with its OK button. */
    public static void closeInvalidFormAlert() throws InterruptedException {
        String invalid = engine().resourceManager().getString(BasicDetailResources.ERROR_INVALID_FORM_MESSAGE);
        waitFor("the invalid-form alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && invalid.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The screen the app starts next (from one of the given screens or the application), once it has started it. */
    public static <T extends Activity> T openWhenStarted(Class<T> expected, Activity... from) throws InterruptedException {
        Activity[] starter = new Activity[1];
        waitFor(expected.getSimpleName(), () -> {
            for (Activity screen : from) {
                if (shadowOf(screen).peekNextStartedActivity() != null) {
                    starter[0] = screen;
                }
            }
            return starter[0] != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        return open(starter[0], expected);
    }

    public static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
