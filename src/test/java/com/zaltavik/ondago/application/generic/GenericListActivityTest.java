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
import com.raldelio.ondagocommon.application.resource.navigation.NavigationResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormTab;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.service.authentication.AuthenticationService;
import com.raldelio.ondagocommon.ui.controller.BasicDetailResources;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.EvoualaServer;

/**
 * A genericList link lists the records of an Evouala datasource; a tapped record opens its detail screen.
 * An Evouala data application (application/run link) lists its records (a filtered one only those the server
 * matches); the tapped record is shown and edited. The Evouala API is its stand-in (stubs/localserver/EvoualaServer).
 */
@RunWith(RobolectricTestRunner.class)
public class GenericListActivityTest extends AppTest {

    @Test
    public void linkListsTheDatasourceRecordsSyncsThemAndOpensOne() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        waitForNetworkCheck();

        // Links are followed from the screen the user is on (here the settings screen).
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://genericList?loadFromEvoualaDatasourceId=7&titleFieldId=name&summaryFieldId=place", false);
        GenericListActivity list = open(screen, GenericListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_list_view);
        waitFor("the records", () -> layOut(rows).getChildCount() == 2);
        assertTrue(textsIn(rows.getChildAt(0)).contains("Col du Lac hut"));
        assertTrue(textsIn(rows.getChildAt(1)).contains("Valley"));
        assertTrue(textsIn(rows.getChildAt(1)), textsIn(rows.getChildAt(1)).contains("View")); // the row's detail button

        // The link's list may sync but not add: its menu holds the sync item alone, which loads the records again.
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals(R.drawable.sync_all_icon, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
        int queries = queries();
        shadowOf(list).clickMenuItem(menu.getItem(0).getItemId());
        waitFor("the records loaded again", () -> queries() > queries);
        waitFor("the records", () -> layOut(rows).getChildCount() == 2);

        rows.getChildAt(0).performClick();
        GenericDetailActivity detail = open(list, GenericDetailActivity.class);
        assertEquals("41", ((GenericDetailConfig) detail.getIntent().getSerializableExtra(GenericDetailActivity.PARAM_CONFIG)).getEvoualaRecordUUID());
    }

    /** A list link that does not allow deleting (the default) offers no delete button on its records. */
    @Test
    public void linkListNotAllowedToDeleteOffersNoDeleteButton() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        waitForNetworkCheck();
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://genericList?loadFromEvoualaDatasourceId=7&titleFieldId=name", false);
        GenericListActivity list = open(screen, GenericListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_list_view);
        waitFor("the records", () -> layOut(rows).getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            assertTrue("a delete button", rows.getChildAt(i).findViewById(R.id.delete_button).getVisibility() != View.VISIBLE);
        }
    }

    private static int queries() {
        return (int) ContentServer.server(EvoualaServer.class).requests().stream().filter(asked -> asked.startsWith("GET /api/v1/datasource/7/query")).count();
    }

    @Test
    public void dataApplicationShowsAndSavesTheTappedRecord() throws Exception {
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
        assertEquals("Pine lodge", hut(42).get("name"));
        inputs.get(0).setText("Pine lodge refuge");
        detail.findViewById(R.id.save_button).performClick();
        waitFor("the saved record", () -> "Pine lodge refuge".equals(hut(42).opt("name")));
        assertEquals("Col du Lac hut", hut(41).get("name"));
        assertEquals(2, evouala().records(7).size());
    }

    /**
     * A data application whose list the server filters (its open reports: s_0=open for the form's status filter)
     * lists only the matching records; a link to an application the server does not have says so.
     */
    @Test
    public void filteredDataApplicationListsOnlyTheMatchingRecords() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        idle();
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://application/run/99", false);
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(engine().resourceManager().getString(NavigationResources.APPLICATION_NOT_FOUND_MESSAGE), closeDialog());

        engine().navigationManager().navigateTo("ondago://application/run/6", false);
        GenericListActivity list = openWhenStarted(GenericListActivity.class, screen);
        RecyclerView rows = list.findViewById(R.id.recycler_list_view);
        waitFor("the open reports", () -> layOut(rows).getChildCount() == 2);
        String shown = textsIn(rows);
        assertTrue(shown, shown.contains("Rockfall") && shown.contains("Muddy section") && !shown.contains("Washed-out bridge"));
    }

    /** Evouala's relative run link with a query opens the application it names (the query is not part of its id). */
    @Test
    public void relativeRunLinkWithAQueryOpensItsApplication() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        idle();
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("/application/run/6?lang=en", false);
        GenericListActivity list = openWhenStarted(GenericListActivity.class, screen);
        waitFor("the open reports", () -> textsIn(layOut(list.findViewById(R.id.recycler_list_view))).contains("Rockfall"));
    }

    /**
     * An Evouala user signed in through the sign-in service (whose token the server holds for the account): the
     * applications list asks the server who the user is and opens the user's home application.
     */
    @Test
    public void applicationsListOpensTheSignedInEvoualaUsersHomeApplication() throws Exception {
        waitForNetworkCheck();
        AtomicReference<Object> signedIn = new AtomicReference<>();
        engine().authenticationServiceProvider().getService("localhost:" + ContentServer.PORT, service -> service.authenticate("warden", "warden-pass",
                new AuthenticationService.AuthenticationServiceCallback() {
                    public void handleSuccess(AuthenticatedUser user) { signedIn.set(user); }
                    public void handleFailure(OndagoError error) { signedIn.set(error); }
                }));
        waitFor("the sign-in", () -> signedIn.get() instanceof AuthenticatedUser);

        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://genericList?loadEvoualaApplicationsList=true&titleFieldId=name", false);
        GenericListActivity applications = open(screen, GenericListActivity.class);
        waitFor("the applications", () -> layOut((RecyclerView) applications.findViewById(R.id.recycler_list_view)).getChildCount() == 3);
        GenericListActivity home = openWhenStarted(GenericListActivity.class, applications, screen);
        waitFor("the home application's reports", () -> textsIn(layOut(home.findViewById(R.id.recycler_list_view))).contains("Rockfall"));
    }

    /** The Evouala server stand-in, to read what it stored. */
    public static EvoualaServer evouala() {
        return ContentServer.server(EvoualaServer.class);
    }

    private static JSONObject hut(int uuid) {
        return evouala().records(7).stream().filter(record -> record.optInt("uuid") == uuid).findFirst().orElseThrow();
    }

    @Test
    public void genericDetailLinkOpensTheFormItNamesAndSavesEachRecord() throws Exception {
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
            int before = evouala().records(7).size();
            if (before == 2) {
                // The required name forgotten: nothing is sent.
                detail.findViewById(R.id.save_button).performClick();
                closeInvalidFormAlert();
                assertEquals(2, evouala().records(7).size());
            }
            inputs.get(0).setText(hut);
            detail.findViewById(R.id.save_button).performClick();
            waitFor("the saved record", () -> evouala().records(7).size() == before + 1);
            JSONObject added = evouala().records(7).get(before);
            assertEquals(hut, added.get("name"));
            assertEquals("Valley", added.get("place"));
            // The saved screen closes (here the root of its task, so the app goes back to its start screen).
            waitFor("the screen to close", () -> detail.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            while (nextStartedActivity(detail) != null) {
                idle();
            }
        }
    }

    /** The detail screen's Cancel menu item leaves the screen without saving the record. */
    @Test
    public void detailCancelMenuItemClosesTheScreenWithoutSaving() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        FirebaseFirestore.getInstance().document("publishers/p1/forms/f1").set(new SimpleJSONMap("id", "f1", "type", "generic", "uiHook", "main",
                "formFields", Arrays.asList(new SimpleJSONMap("id", "name", "label", "Hut name", "mandatory", true).toMap(),
                        new SimpleJSONMap("id", "place", "label", "Place").toMap())).toMap());
        idle();

        AppSettingsActivity from = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://genericDetail?saveToEvoualaDatasourceId=7&formPublisherId=p1&formType=generic", false);
        GenericDetailActivity detail = openWhenStarted(GenericDetailActivity.class, from);
        RecyclerView form = detail.findViewById(R.id.form_list_view);
        waitFor("the link's form", () -> editTexts(layOut(form)).size() == 2);
        editTexts(form).get(0).setText("Birch hut");

        shadowOf(detail).clickMenuItem(R.id.action_cancel);
        waitFor("the screen to close", () -> detail.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(2, evouala().records(7).size());
    }

    /** A form whose fields of one tab are not listed together shows that tab once, with all its fields under it. */
    @Test
    public void detailFormShowsEachTabOnceWithItsFields() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        idle();
        Form hutForm = new Form();
        hutForm.setFields(Arrays.asList(field("name", "Hut name", "hut"), field("place", "Place", "access"), field("beds", "Beds", "hut")));
        hutForm.setTabs(Arrays.asList(new FormTab("hut", "The hut", null, true), new FormTab("access", "Getting there", null, true)));

        RecyclerView form = openDetailForm(hutForm);
        waitFor("the form", () -> editTexts(layOut(form)).size() == 3);
        String shown = textsIn(form);
        assertTrue(shown, shown.indexOf("The hut") == shown.lastIndexOf("The hut") && shown.indexOf("Beds") < shown.indexOf("Getting there"));
    }

    /** A note typed into the first of a form's note fields is still there after the form is scrolled to the others and back. */
    @Test
    public void typedNoteStaysInItsFieldWhenTheFormScrolls() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        idle();
        List<FormField> notes = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            FormField note = new FormField("note" + i, FormField.Type.MULTILINE_TEXT_INPUT, new MultiValue<>("Note " + i));
            note.setNbLines(10);
            notes.add(note);
        }
        Form notesForm = new Form();
        notesForm.setFields(notes);

        RecyclerView form = openDetailForm(notesForm);
        waitFor("the form", () -> !editTexts(layOut(form)).isEmpty());
        editTexts(form).get(0).setText("Rockfall near the bridge");
        for (int dy : new int[] {300, -300}) {
            for (int i = 0; i < 10; i++) {
                form.scrollBy(0, dy);
                layOut(form);
            }
        }
        assertEquals("Rockfall near the bridge", editTexts(form).get(0).getText().toString());
    }

    /** Opens, from Settings, the detail screen of the given form saved to Evouala datasource 7; returns its form's list. */
    private static RecyclerView openDetailForm(Form form) throws InterruptedException {
        GenericDetailConfig config = new GenericDetailConfig();
        config.setEvoualaDatasourceId(7);
        config.setForm(form);
        AppSettingsActivity from = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateToGenericDetail(config, null);
        GenericDetailActivity detail = openWhenStarted(GenericDetailActivity.class, from);
        return detail.findViewById(R.id.form_list_view);
    }

    private static FormField field(String id, String label, String tab) {
        FormField field = new FormField(id, FormField.Type.TEXT_INPUT, new MultiValue<>(label));
        field.setTab(tab);
        return field;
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
