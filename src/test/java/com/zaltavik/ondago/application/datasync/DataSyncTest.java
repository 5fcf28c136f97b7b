package com.zaltavik.ondago.application.datasync;

import static com.zaltavik.ondago.application.JobSteps.reachServersOverHttp;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Job 31: a record saved without network is kept in the offline store; the dataSync link sends it to the Evouala API. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest extends AppTest {

    @Test
    public void recordSavedOfflineIsSentByTheManualSync() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        ContentServer.route("/api/v1/datasource/9/features", exchange -> {
            sent.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            ContentServer.send(exchange, 200, "application/json", "{\"status\":1,\"data\":{}}".getBytes(StandardCharsets.UTF_8));
        });
        reachServersOverHttp("localhost:" + ContentServer.PORT);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("warden@example.com", "secret1");
        EvoualaRestAPIService evouala = engine().evoualaRestAPIService();

        measure(); // the app's own first measure, before the network goes away
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AtomicReference<Object> saved = new AtomicReference<>();
        JSONMap record = new SimpleJSONMap("name", "Fallen tree", "place", "km 12");
        evouala.saveToDatasource("localhost:" + ContentServer.PORT, 9, null, java.util.Collections.singletonList(record), null, true, true, false,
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
        assertTrue(sent.isEmpty());
        waitFor("the record in the offline store", () -> Boolean.TRUE.equals(syncNeeded(evouala)));

        // Back online: the app measures the connection again once its last measure (at most 10 s old) has lapsed.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        long end = System.currentTimeMillis() + 30000;
        while (measure() != NetworkManager.NetworkConnectionQuality.GOOD && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }

        engine().navigationManager().navigateTo("ondago://dataSync", false);
        waitFor("the synced record", () -> !sent.isEmpty());
        assertTrue(sent.get(0), sent.get(0).contains("Fallen tree"));
        waitFor("the offline store to be clean", () -> Boolean.FALSE.equals(syncNeeded(evouala)));
    }

    private static NetworkManager.NetworkConnectionQuality measure() throws InterruptedException {
        AtomicReference<NetworkManager.NetworkConnectionQuality> quality = new AtomicReference<>();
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
