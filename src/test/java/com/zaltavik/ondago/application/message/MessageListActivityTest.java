/*
 * A test drives the profile's messages list end to end. It stores one unread message under a newly
 * created user and opens the list through the profile row, checking the title bar and the single
 * row's title. It then taps that row, checks that the detail screen shows the message title and
 * text, and reads the stored document back to see its messageRead flag turn true. The account, the
 * stored message and the subscription are all set up before the list is opened.
 */
package com.zaltavik.ondago.application.message;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.openProfileRow;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raldelio.ondagocommon.application.message.MessageListResources;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile's "Messages" lists /users/<uid>/messages; a tapped message opens with its text and counts as read. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest extends AppTest {

    @Test
    public void listsTheUsersMessagesAndOpensOne() throws Exception {
        // Creating the account also signs it in, and the returned uid names the messages
        // collection the list reads.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("reader@example.com", "secret1").getResult().getUser().getUid();
        // The message is stored unread, with messageRead false and English-only title and text, so
        // the later read-back of true can only come from opening it.
        FirebaseFirestore.getInstance().document("users/" + uid + "/messages/m1").set(new SimpleJSONMap("id", "m1", "type", "publisher",
                "title", new SimpleJSONMap("en", "Trail closed"), "message", new SimpleJSONMap("en", "The north loop is closed today."),
                "messageRead", false).toMap());
        // The user is made PRO before the profile row is opened.
        subscribeToPro();

        MessageListActivity list = open(openProfileRow("message_list"), MessageListActivity.class);
        assertEquals(engine().resourceManager().getString(MessageListResources.MESSAGE_LIST_TITLE), list.getSupportActionBar().getTitle().toString());
        // A RecyclerView has child rows only after layout, so the count of one is checked on the
        // laid-out view.
        RecyclerView rows = layOut((RecyclerView) list.findViewById(R.id.recycler_list_view));
        assertEquals(1, rows.getChildCount());
        assertTrue(textsIn(rows.getChildAt(0)).contains("Trail closed"));

        rows.getChildAt(0).performClick();
        // The tap starts the detail screen from the list, so it is opened with the list as the
        // activity that started it.
        MessageDetailActivity detail = open(list, MessageDetailActivity.class);
        assertEquals("Trail closed", detail.getTitle().toString());
        assertTrue(textsIn(layOut(detail.findViewById(R.id.form_list_view))).contains("The north loop is closed today."));
        // This reads Firestore directly after the detail opened, so the flag going from false to
        // true shows the message was marked read.
        assertEquals(true, FirebaseFirestore.getInstance().document("users/" + uid + "/messages/m1").get().getResult().getData().get("messageRead"));
    }
}
