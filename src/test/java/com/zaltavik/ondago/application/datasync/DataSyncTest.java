package com.zaltavik.ondago.application.datasync;

import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static com.zaltavik.ondago.application.generic.GenericListActivityTest.closeInvalidFormAlert;
import static com.zaltavik.ondago.application.generic.GenericListActivityTest.editTexts;
import static com.zaltavik.ondago.application.generic.GenericListActivityTest.evouala;
import static com.zaltavik.ondago.application.generic.GenericListActivityTest.openWhenStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.generic.GenericDetailActivity;
import com.zaltavik.ondago.application.generic.GenericListActivity;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A record saved without network is kept in the offline store; the dataSync link sends it to the Evouala API.
 * Records added offline in a data application are sent once, and the store is clean after the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest extends AppTest {

    @Test
    public void recordSavedOfflineIsSentByTheManualSync() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("warden@example.com", "secret1");
        EvoualaRestAPIService evouala = engine().evoualaRestAPIService();

        measure(); // the app's own first measure, before the network goes away
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo is kept before being cleared so that comeBackOnline can put the
        // same object back.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        saveOffline(evouala, new SimpleJSONMap("properties", new SimpleJSONMap("name", "Fallen tree", "place", "km 12"))); // as the forms send it
        // Datasource 8 still returns 3 records right after the save, which shows the record has
        // not reached the server.
        assertEquals(3, evouala().records(8).size());
        waitFor("the record in the offline store", () -> Boolean.TRUE.equals(syncNeeded(evouala)));

        comeBackOnline(connectivity, online);

        // The dataSync link starts the manual sync. The count of datasource 8 going from 3 to 4
        // shows the record arrived, and index 3, the last entry, carries its fields.
        engine().navigationManager().navigateTo("ondago://dataSync", false);
        waitFor("the synced record", () -> evouala().records(8).size() == 4);
        assertEquals("Fallen tree", evouala().records(8).get(3).get("name"));
        assertEquals("km 12", evouala().records(8).get(3).get("place"));
        // isDataSyncNeeded returning false means nothing is left pending in the offline store.
        waitFor("the offline store to be clean", () -> Boolean.FALSE.equals(syncNeeded(evouala)));
        assertEquals(1, storedRecords("datasource:8:uuid:%")); // under the server's id, no copy left under the temporary one
    }

    @Test
    public void flatRecordSavedOfflineIsSentWithItsFields() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("warden@example.com", "secret1");
        EvoualaRestAPIService evouala = engine().evoualaRestAPIService();

        measure();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        saveOffline(evouala, new SimpleJSONMap("name", "Fallen tree", "place", "km 12")); // flat, without id, as workflow actions send it
        waitFor("the record in the offline store", () -> Boolean.TRUE.equals(syncNeeded(evouala)));

        comeBackOnline(connectivity, online);
        engine().navigationManager().navigateTo("ondago://dataSync", false);
        waitFor("the synced record", () -> evouala().records(8).size() == 4);
        // Even without a properties wrapper, the record reaches the server with name as one of its
        // fields.
        assertEquals("Fallen tree", evouala().records(8).get(3).opt("name"));
    }

    @Test
    public void recordsSavedOfflineInADataApplicationAreSentOnce() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("warden@example.com", "secret1");
        EvoualaRestAPIService evouala = engine().evoualaRestAPIService();
        // Runs pending main-looper work before the first screen is opened.
        idle();

        // The data application is opened online (the app keeps its description for offline use).
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        // The list is opened from the settings screen while still online and must show 2 records
        // before the network is cut.
        engine().navigationManager().navigateTo("ondago://application/run/5", false);
        GenericListActivity list = openWhenStarted(GenericListActivity.class, screen);
        waitFor("the records", () -> layOut((RecyclerView) list.findViewById(R.id.recycler_list_view)).getChildCount() == 2);

        // Offline, two huts are added from the list, the first with its required name forgotten at first.
        measure();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // last holds the previously opened screen so openWhenStarted can tell the new detail
        // screen from ones already seen; it starts as the list itself.
        Activity last = list;
        for (String hut : new String[] {"Birch hut", "Lake hut"}) {
            shadowOf(list).clickMenuItem(R.id.action_add);
            GenericDetailActivity detail = openWhenStarted(GenericDetailActivity.class, list, last);
            RecyclerView form = detail.findViewById(R.id.form_list_view);
            // The form has two text inputs. Index 1 gets Valley for both huts, and index 0 takes
            // the hut's name.
            waitFor("the form", () -> editTexts(layOut(form)).size() == 2);
            List<EditText> inputs = editTexts(form);
            inputs.get(1).setText("Valley");
            // On the first pass only, save is pressed while the name is still empty; the
            // invalid-form alert must appear and be closed before the name is typed.
            if (last == list) {
                detail.findViewById(R.id.save_button).performClick();
                closeInvalidFormAlert();
            }
            inputs.get(0).setText(hut);
            detail.findViewById(R.id.save_button).performClick();
            // A save counts as done once the detail screen finishes or starts another activity.
            waitFor("the screen to close", () -> detail.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            // Loops, running idle() each time, until nextStartedActivity returns null for this
            // screen, so leftover starts do not disturb the next pass.
            while (nextStartedActivity(detail) != null) {
                idle();
            }
            last = detail;
        }
        // Both huts were saved offline, so datasource 7 on the server still has only its 2
        // original records.
        assertEquals(2, evouala().records(7).size());
        waitFor("the records in the offline store", () -> Boolean.TRUE.equals(syncNeeded(evouala)));

        comeBackOnline(connectivity, online);
        engine().navigationManager().navigateTo("ondago://dataSync", false);
        // After the sync the count is 4, and the new records sit at indexes 2 and 3 in the order
        // the huts were added.
        waitFor("the synced records", () -> evouala().records(7).size() == 4);
        assertEquals("Birch hut", evouala().records(7).get(2).get("name"));
        assertEquals("Lake hut", evouala().records(7).get(3).get("name"));
        waitFor("the offline store to be clean", () -> Boolean.FALSE.equals(syncNeeded(evouala)));
        // After the sync the app fetches the application's description it keeps offline again.
        waitFor("the refreshed description", () -> asked("GET /api/resource/context?") == 2);

        // A later sync sends nothing again.
        engine().navigationManager().navigateTo("ondago://dataSync", false);
        // When nothing should happen there is no condition to wait for. A fixed 2 s of wall-clock
        // time plus idle() gives a second sync the chance to post before the checks.
        Thread.sleep(2000);
        idle();
        // There are still two POSTs in all to the features endpoint of datasource 7 and 4 records
        // on the server, so the second sync sent neither hut again.
        assertEquals(2, asked("POST /api/v1/datasource/7/features"));
        assertEquals(4, evouala().records(7).size());
    }

    /** Saves one record to datasource 8 through the app's Evouala service, which keeps it offline. */
    private static void saveOffline(EvoualaRestAPIService evouala, JSONMap record) throws InterruptedException {
        // Holds true on success or the OndagoError on failure; the assertEquals below then shows
        // the error object if the save failed.
        AtomicReference<Object> saved = new AtomicReference<>();
        // Targets the local content server and datasource 8 with a one-record list; the remaining
        // null and boolean arguments are passed as they stand.
        evouala.saveToDatasource("localhost:" + ContentServer.PORT, 8, null, java.util.Collections.singletonList(record), null, true, true, false,
                new EvoualaRestAPIService.SaveCallback() {
                    @Override
                    public void handleSuccess() {
                        saved.set(true);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        saved.set(error);
                    }
                });
        waitFor("the offline save", () -> saved.get() != null);
        assertEquals(true, saved.get());
    }

    /** How many records the offline store keeps (clean or not) under ids like the pattern. */
    private static int storedRecords(String pattern) throws InterruptedException {
        String tenant = engine().applicationConfiguration().getDefaultEvoualaServerName(); // the user has no server name of their own here
        AtomicReference<Integer> count = new AtomicReference<>();
        // Counts records whose offlineRecordId_field matches the pattern with LIKE, so a trailing
        // % matches any suffix. The result arrives through then(), hence the wait.
        engine().offlineDataStorage().count(tenant, java.util.Collections.singletonList(new OfflineRecordQueryFilter("offlineRecordId_field",
                OfflineRecordQueryFilter.Operator.LIKE, pattern)), null, true).then(count::set);
        waitFor("the stored records", () -> count.get() != null);
        return count.get();
    }

    /** How many requests the Evouala stand-in got that start so. */
    private static long asked(String start) {
        // Matches by prefix, so a start such as GET /api/resource/context? counts every such
        // request whatever its query.
        return evouala().requests().stream().filter(request -> request.startsWith(start)).count();
    }

    /** The network returns: the app measures the connection again once its last measure (at most 10 s old) has lapsed. */
    private static void comeBackOnline(ConnectivityManager connectivity, NetworkInfo online) throws InterruptedException {
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Polls every 500 ms and gives up silently after 30 s. A network that never measures GOOD
        // then shows up as a failing wait later in the test.
        long end = System.currentTimeMillis() + 30000;
        while (measure() != NetworkManager.NetworkConnectionQuality.GOOD && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
    }

    private static NetworkManager.NetworkConnectionQuality measure() throws InterruptedException {
        AtomicReference<NetworkManager.NetworkConnectionQuality> quality = new AtomicReference<>();
        // A failure is recorded as NONE, so the wait below always ends with a value.
        engine().networkManager().checkNetworkQuality(2000, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality measured) {
                quality.set(measured);
            }

            @Override
            public void handleFailure(OndagoError error) {
                quality.set(NetworkManager.NetworkConnectionQuality.NONE);
            }
        });
        waitFor("a network measure", () -> quality.get() != null);
        return quality.get();
    }

    /**
     * A failed query leaves the value null, so the wait below keeps polling rather than returning
     * an answer. InterruptedException is rethrown unchecked so the method can be called from the
     * conditions given to waitFor.
     */
    private static Boolean syncNeeded(EvoualaRestAPIService evouala) {
        AtomicReference<Boolean> needed = new AtomicReference<>();
        evouala.isDataSyncNeeded(new EvoualaRestAPIService.DataSyncNeededCallback() {
            @Override
            public void handleSuccess(boolean dataSyncNeeded) {
                needed.set(dataSyncNeeded);
            }

            @Override
            public void handleFailure(OndagoError error) {
                needed.set(null);
            }
        });
        try {
            waitFor("the offline store", () -> needed.get() != null);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return needed.get();
    }
}
