package com.zaltavik.ondago.application.catalog.bundledetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;
import com.raldelio.ondagocommon.application.resource.catalog.bundledetail.MapBundleDetailResources;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.map.NewMapActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * The detail screen of a catalog map bundle (link bundles/<id>) describes the bundle, and
 * its download button hands the bundle's archive to the system download service (after its access
 * code, for a bundle that has one); a paid bundle says when the store cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class MapBundleDetailActivityTest extends AppTest {

    /**
     * Checks the loaded content first: the title among the screen's texts, the description HTML in
     * the web view, and the button label from the shared resources. It then checks that starting
     * the download alone does not install the bundle.
     */
    @Test
    public void downloadButtonStartsTheBundleDownload() throws Exception {
        ResourceManager resources = engine().resourceManager();
        MapBundleDetailActivity activity = openLink("ondago://bundles/testvalley", MapBundleDetailActivity.class);
        View downloadButton = activity.findViewById(R.id.download_button);
        // Button visibility is the signal used for "bundle loaded", here and in the other tests of
        // this class.
        waitUntil("the bundle", () -> downloadButton.getVisibility() == View.VISIBLE, 10000);

        assertTrue(texts(activity).toString(), texts(activity).contains("Test Valley"));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.map_bundle_description_web_view))
                .getLastLoadDataWithBaseURL().data.contains("A small valley with one map"));
        assertEquals(resources.getString(MapBundleDetailResources.DOWNLOAD_BUTTON),
                ((android.widget.Button) downloadButton).getText().toString());

        startArchiveDownload(downloadButton);
        // The archive request exists now but nothing has completed it, so testvalley must not yet
        // appear among the installed bundles.
        assertFalse(isInstalled("testvalley"));
    }

    /** A bundle download that fails: the user is told once that it could not be downloaded. */
    @Test
    public void failedDownloadSaysSoOnce() throws Exception {
        String unableToDownload = engine().resourceManager().getString(MapBundleDetailResources.ERROR_UNABLE_TO_DOWNLOAD);
        MapBundleDetailActivity activity = openLink("ondago://bundles/testvalley", MapBundleDetailActivity.class);
        View downloadButton = activity.findViewById(R.id.download_button);
        waitUntil("the bundle", () -> downloadButton.getVisibility() == View.VISIBLE, 10000);
        // id is the archive's index in the list built by startArchiveDownload, and it is used as
        // the request id in the shadow download manager.
        long id = startArchiveDownload(downloadButton);

        // The download service fails the download, and some time later reports it done.
        shadowOf(downloadManager().getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        // The completion broadcast is sent only after at least 300 ms of wall-clock time have
        // passed since the failure was set; waitUntil polls the clock until then.
        long reported = System.currentTimeMillis() + 300;
        waitUntil("the download service's report", () -> System.currentTimeMillis() > reported, 5000);
        // Sends the broadcast the system download service sends when a download ends, carrying the
        // failed request's id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitUntil("the download error", () -> shownMessages().contains(unableToDownload), 10000);
        // idle() runs any work still queued after the first error appears, so a duplicate message
        // would already be showing when the messages are counted; exactly one must be found.
        idle();
        assertEquals(1, Collections.frequency(shownMessages(), unableToDownload));
    }

    /**
     * A bundle kept for those given its access code (Mont Gris): a wrong code is refused, the right one lets
     * the download start, and the bundle is installed from its archive.
     */
    @Test
    public void bundleDownloadsAfterItsAccessCode() throws Exception {
        ResourceManager resources = engine().resourceManager();
        MapBundleDetailActivity activity = openLink("ondago://bundles/mont-gris", MapBundleDetailActivity.class);
        View downloadButton = activity.findViewById(R.id.download_button);
        waitUntil("the bundle", () -> downloadButton.getVisibility() == View.VISIBLE, 10000);

        // First attempt with GRIS-GUEST: closeDialog dismisses the resulting alert and returns its
        // text, which must equal the incorrect-code resource.
        downloadButton.performClick();
        enterAccessCode("GRIS-GUEST");
        assertEquals(resources.getString(MapBundleDetailResources.ERROR_THE_ENTERED_ACCESS_CODE_IS_INCORRECT), closeDialog());
        // The second attempt, with GRIS-MEMBER, leads to the same download confirmation that
        // startArchiveDownload taps.
        downloadButton.performClick();
        enterAccessCode("GRIS-MEMBER");
        waitUntil("the download confirmation", () -> latestAlert() != null, 10000);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the download is completed through NewMapActivityTest's helper, and the
        // installed list is polled until mont-gris appears.
        NewMapActivityTest.completeDownload();
        waitUntil("Mont Gris installed", () -> isInstalled("mont-gris"), 10000);
    }

    /** A bundle the catalog does not hold: the spinner goes, the load error shows, and its OK leaves the screen. */
    @Test
    public void unknownBundleSaysSoAndGoesBack() {
        String unableToLoad = engine().resourceManager().getString(MapBundleDetailResources.ERROR_UNABLE_TO_LOAD_MAP_DESCRIPTION);
        MapBundleDetailActivity activity = openLink("ondago://bundles/no-such-park", MapBundleDetailActivity.class);
        waitUntil("the load error", () -> shownMessages().contains(unableToLoad), 10000);
        // A progress dialog still showing here would mean the spinner outlived the load error.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("spinner still shown", dialog instanceof android.app.ProgressDialog && dialog.isShowing());
        }
        closeDialog();
        // Either outcome counts as leaving the screen: the activity finishing itself, or it having
        // started another activity.
        assertTrue(activity.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /**
     * Idles first so the prompt opened by the button click is showing, then types into the first
     * EditText in the latest alert's window and presses its positive button. It idles again so the
     * result of the check (error alert or download confirmation) is posted before the caller looks
     * for it.
     */
    private static void enterAccessCode(String code) {
        idle();
        AlertDialog alert = latestAlert();
        firstView(EditText.class, alert.getWindow().getDecorView()).setText(code);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A paid bundle without the store (Play Billing unavailable here): the detail stops waiting and
     * tells the user that the purchase cannot be made now.
     */
    @Test
    public void paidBundleWithoutTheStoreSaysSo() {
        ResourceManager resources = engine().resourceManager();
        Map<String, Object> product = new HashMap<>();
        product.put("googlePlayStoreId", "testvalley_bundle");
        product.put("type", "nonConsumable");
        // Writes a product for testvalley under purchasables/mapBundles/testvalley in the realtime
        // database before the link is opened, so the screen loads the bundle as paid.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.<String, Object>singletonMap("purchasables/mapBundles/testvalley",
                Collections.singletonMap("activeProducts", Collections.singletonMap("testvalley", product))));

        openLink("ondago://bundles/testvalley", MapBundleDetailActivity.class);
        String unableToBuy = resources.getString(MapBundleDetailResources.ERROR_UNABLE_TO_BUY);
        waitUntil("the store's unavailability", () -> shownMessages().contains(unableToBuy), 10000);
    }

    /** The messages of the alerts on screen. */
    private static List<String> shownMessages() {
        // For each dialog still showing, both the message view and the appcompat alert title view
        // are read, so an error shown in either one matches. Dialogs shown earlier but since
        // dismissed are skipped by the isShowing check.
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (int id : new int[] {android.R.id.message, androidx.appcompat.R.id.alertTitle}) {
                android.widget.TextView text = dialog.isShowing() ? dialog.findViewById(id) : null;
                if (text != null) {
                    messages.add(text.getText().toString());
                }
            }
        }
        return messages;
    }

    /** Taps Download and confirms; waits for the bundle's archive to reach the system download service and returns its id there. */
    private static long startArchiveDownload(View downloadButton) {
        // The awaited archive URL is fixed to the testvalley bundle on the local content server,
        // so this helper only fits tests on that bundle.
        downloadButton.performClick();
        waitUntil("the download confirmation", () -> latestAlert() != null, 10000);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String archive = "http://localhost:" + ContentServer.PORT + "/mapbundles/testvalley/content.omb";
        waitUntil("the archive download", () -> requestedDownloads(downloadManager()).contains(archive), 10000);
        // Returns the archive's index in the list from requestedDownloads, whose entries follow
        // request ids counted up from 0.
        return requestedDownloads(downloadManager()).indexOf(archive);
    }

    /**
     * Shadow of the application's DownloadManager, through which the tests read queued requests
     * and set their status.
     */
    private static ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Walks ids upward from 0, skipping ids that have no request, until as many URIs as
     * getRequestCount reports have been collected. With no requests it returns an empty list at
     * once.
     */
    private static List<String> requestedDownloads(ShadowDownloadManager downloads) {
        List<String> uris = new ArrayList<>();
        for (long id = 0; uris.size() < downloads.getRequestCount(); id++) {
            if (downloads.getRequest(id) != null) {
                uris.add(shadowOf(downloads.getRequest(id)).getUri().toString());
            }
        }
        return uris;
    }

    /**
     * Overwrites the result with each showing AlertDialog, so it ends as the last one in
     * getShownDialogs order, or null when none is showing. The waits above treat null as "no alert
     * yet".
     */
    private static AlertDialog latestAlert() {
        AlertDialog alert = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            alert = dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : alert;
        }
        return alert;
    }

    /**
     * Rereads the installed bundles from the engine's local file on every call and compares ids
     * exactly, so it can be polled.
     */
    private static boolean isInstalled(String bundleId) {
        for (MapBundle bundle : engine().mapBundleDatasource().loadInstalledBundlesLocalFile()) {
            if (bundleId.equals(bundle.getId())) {
                return true;
            }
        }
        return false;
    }
}
