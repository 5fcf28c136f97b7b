package com.zaltavik.ondago.application.generic;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.reachServersOverHttp;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
        reachServersOverHttp("localhost:" + ContentServer.PORT);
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

    /** The data application 5 of the Evouala server: datasource 7, whose form has a required name and a place. */
    static final String DATA_APP = "{\"status\":1,\"data\":{\"resource_type\":\"dataapplication\",\"name\":\"Huts\","
            + "\"form\":{\"attributes\":[{\"name\":\"uuid\",\"type\":\"text\",\"hidden\":true},"
            + "{\"name\":\"name\",\"label\":\"Hut name\",\"type\":\"text\",\"required\":true},{\"name\":\"place\",\"label\":\"Place\",\"type\":\"text\"}]},"
            + "\"datasource\":{\"resource_id\":7,\"field_pk\":\"uuid\",\"fields\":[{\"name\":\"uuid\"},{\"name\":\"name\"},{\"name\":\"place\"}]}}}";

    /** Its two records (Evouala record ids are numbers). */
    static final String HUTS = "{\"status\":1,\"data\":{\"features\":["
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
        reachServersOverHttp("localhost:" + ContentServer.PORT);
    }

    @Test
    public void dataApplicationShowsAndSavesTheTappedRecord() throws Exception {
        List<String> saved = new CopyOnWriteArrayList<>();
        playEvoualaServer(saved);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        idle();

        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://application/run/5", false);
        waitFor("the application", () -> shadowOf(screen).peekNextStartedActivity() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        GenericListActivity list = open(screen, GenericListActivity.class);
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
        idle();
        assertTrue(saved.toString(), saved.isEmpty());
        inputs.get(0).setText("Pine lodge refuge");
        detail.findViewById(R.id.save_button).performClick();
        waitFor("the saved record", () -> !saved.isEmpty());
        assertTrue(saved.get(0), saved.get(0).contains("\"update\":[") && saved.get(0).contains("\"uuid\":42") && saved.get(0).contains("Pine lodge refuge"));
        assertTrue(saved.get(0), !saved.get(0).contains("41") && !saved.get(0).contains("Col du Lac"));
    }

    static List<EditText> editTexts(View view) {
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
