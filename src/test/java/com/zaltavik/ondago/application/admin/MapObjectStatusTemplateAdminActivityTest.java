/*
 * Seeds two status templates for the publisher "parks" in Firestore, opens that publisher's
 * template link and checks the list shows each template under its own section header. Tapping the
 * point-of-interest template must start the edit screen with the publisher and template ids. The
 * form then loads the stored name, and the test saves a new one and reads the same Firestore
 * document until the change shows. The templates are written before the link opens, so the list
 * can find them when it loads.
 */
package com.zaltavik.ondago.application.admin;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.raldelio.ondagocommon.application.admin.MapObjectStatusTemplateAdminResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The publisher's status-template link lists its templates from Firestore, trails and
 * points of interest apart, and a template row opens its edit screen, whose form saves a new name.
 */
@RunWith(RobolectricTestRunner.class)
public class MapObjectStatusTemplateAdminActivityTest extends AppTest {

    @Test
    public void templatesLinkListsThePublishersTemplatesAndOpensOne() {
        ResourceManager resources = engine().resourceManager();
        // Type "TRAIL" puts this template under the trails section, and "POI" below puts the next
        // one under points of interest.
        template("t-open", "TRAIL", "Open");
        template("t-closed", "POI", "Closed for the season");

        MapObjectStatusTemplateAdminActivity admin = openLink("ondago://publishers/parks/mapObjectStatusTemplates",
                MapObjectStatusTemplateAdminActivity.class);
        assertEquals(resources.getString(MapObjectStatusTemplateAdminResources.TITLE), admin.getTitle().toString());
        RecyclerView rows = admin.findViewById(R.id.container_recycler_view);
        // Four items are expected: two section headers plus the two templates. The adapter is
        // polled because the list may fill only after the activity is set up.
        waitUntil("the templates listed", () -> rows.getAdapter().getItemCount() == 4, 10000);
        // The measure spec 0 means unspecified, and the layout gives a 5000-pixel height. Without
        // it the RecyclerView creates no child rows and getChildCount would be 0; with it all four
        // rows fit.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 5000);
        assertEquals(4, rows.getChildCount());
        // The trails section comes first, and its header is compared upper-cased with the resource
        // string.
        assertEquals(resources.getString(MapObjectStatusTemplateAdminResources.TRAILS_SECTION).toUpperCase(), label(rows.getChildAt(0)));
        assertEquals("Open", label(rows.getChildAt(1)));
        assertEquals(resources.getString(MapObjectStatusTemplateAdminResources.POI_SECTION).toUpperCase(), label(rows.getChildAt(2)));
        assertEquals("Closed for the season", label(rows.getChildAt(3)));

        // Child 3 is the "Closed for the season" row, the POI template with id t-closed.
        rows.getChildAt(3).performClick();
        idle();
        Intent edit = shadowOf(admin).getNextStartedActivity();
        // The edit screen may be started through the activity or through the application context,
        // so the application's shadow is checked when the activity has none.
        if (edit == null) {
            edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(edit);
        assertEquals(MapObjectStatusTemplateEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("parks", edit.getStringExtra("publisherId"));
        assertEquals("t-closed", edit.getStringExtra("templateId"));

        // The template opens in its form; a new name is saved to the publisher's template.
        MapObjectStatusTemplateEditActivity form = Robolectric.buildActivity(MapObjectStatusTemplateEditActivity.class, edit).setup().get();
        RecyclerView fields = form.findViewById(R.id.container_recycler_view);
        waitUntil("the template's form", () -> fields.getAdapter() != null && fields.getAdapter().getItemCount() > 0, 10000);
        // The form's rows exist only after a layout pass, which JobSteps.layOut gives it at 1080
        // by 1920.
        layOut(fields);
        EditText name = firstView(EditText.class, fields);
        assertEquals("Closed for the season", name.getText().toString());
        name.setText("Closed for winter");
        form.findViewById(R.id.save_button).performClick();
        // statusString is stored as a language map, such as {en=Closed for winter}, so its string
        // form is checked with contains.
        waitUntil("the template saved", () -> String.valueOf(FirebaseFirestore.getInstance()
                .document("publishers/parks/mapObjectStatusTemplates/t-closed").get().getResult().getData().get("statusString")).contains("Closed for winter"), 10000);
    }

    private static void template(String id, String type, String status) {
        // The name is kept per language, and "en" is the only entry written.
        Map<String, Object> statusString = new HashMap<>();
        statusString.put("en", status);
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", id);
        doc.put("type", type);
        doc.put("statusString", statusString);
        FirebaseFirestore.getInstance().document("publishers/parks/mapObjectStatusTemplates/" + id).set(doc);
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.label_text_view)).getText().toString();
    }
}
