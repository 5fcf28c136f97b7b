package com.zaltavik.ondago.application.generic;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.reachServersOverHttp;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 30: a genericList link lists the records of an Evouala datasource; a tapped record opens its detail screen. */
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
}
