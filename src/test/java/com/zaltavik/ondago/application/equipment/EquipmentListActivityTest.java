/*
 * Seeds one equipment item for a newly created user, opens the equipment list from the profile,
 * and checks that its title and its single row match that item. The test then adds an item through
 * the detail screen and checks that the user's equipment collection now holds both documents. Each
 * step leans on the one before it: the user's id keys the stored path, and the list is laid out
 * before its rows are read.
 */
package com.zaltavik.ondago.application.equipment;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.openProfileRow;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raldelio.ondagocommon.application.equipment.EquipmentDetailResources;
import com.raldelio.ondagocommon.application.equipment.EquipmentListResources;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The profile's "Equipment" lists the signed-in user's gear; a new item is saved to /users/<uid>/equipments. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentListActivityTest extends AppTest {

    @Test
    public void listsTheUsersEquipmentAndStoresANewItem() throws Exception {
        // The new user's id builds the document path below, so the list only finds the item
        // written for this user.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@example.com", "secret1").getResult().getUser().getUid();
        // The item is stored before the list opens, so the single row checked below comes from
        // this document.
        FirebaseFirestore.getInstance().document("users/" + uid + "/equipments/e1")
                .set(new SimpleJSONMap("id", "e1", "name", new SimpleJSONMap("en", "Trail bike"), "distanceInMeters", 1200).toMap());
        subscribeToPro();

        EquipmentListActivity list = open(openProfileRow("equipment_list"), EquipmentListActivity.class);
        assertEquals(engine().resourceManager().getString(EquipmentListResources.EQUIPMENT_LIST_TITLE), list.getSupportActionBar().getTitle().toString());
        // The list is laid out first, so its rows exist as child views: one seeded document gives
        // one row.
        RecyclerView rows = layOut((RecyclerView) list.findViewById(R.id.recycler_list_view));
        assertEquals(1, rows.getChildCount());
        assertTrue(textsIn(rows.getChildAt(0)).contains("Trail bike"));

        shadowOf(list).clickMenuItem(R.id.action_add);
        EquipmentDetailActivity detail = open(list, EquipmentDetailActivity.class);
        assertEquals(engine().resourceManager().getString(EquipmentDetailResources.NEW_EQUIPMENT_TITLE), detail.getTitle().toString());
        // The form's first text input is taken as the name field.
        EditText name = firstEditText(layOut((RecyclerView) detail.findViewById(R.id.form_list_view)));
        name.setText("Winter skis");
        detail.findViewById(R.id.save_button).performClick();
        // Idling lets the save finish before the store is read.
        idle();

        List<DocumentSnapshot> stored = FirebaseFirestore.getInstance().collection("users/" + uid + "/equipments").get().getResult().getDocuments();
        // One seeded item plus the new one makes two documents.
        assertEquals(2, stored.size());
        // Document order is not assumed: both names are joined and the new name may sit in either,
        // and the joined text is the failure message.
        assertTrue(String.valueOf(stored.get(0).getData().get("name")) + String.valueOf(stored.get(1).getData().get("name")),
                (String.valueOf(stored.get(0).getData().get("name")) + stored.get(1).getData().get("name")).contains("Winter skis"));
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, checking the view
     * itself before its children.
     */
    private static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached when neither this view nor any view below it is an EditText.
        return null;
    }
}
