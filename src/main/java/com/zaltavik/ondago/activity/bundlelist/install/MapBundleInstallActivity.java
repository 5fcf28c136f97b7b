/*
 * Shows one map bundle's description and lets the user buy it if needed and install it. onCreate
 * resolves the bundle from the id in the intent and renders its HTML or plain-text description in
 * a WebView. For a downloadable bundle it asks the purchase manager whether the bundle is already
 * bought; if not, it loads the store product, shows its price on the install button and keeps it
 * as activeProduct. installBundle buys activeProduct first when one is set, then runs
 * InstallBundleTask, which waits on a background thread for the installer and reports progress in
 * a dialog. On success it returns the bundle id as the activity result and may navigate to the
 * bundle or to a map.
 */
package com.zaltavik.ondago.activity.bundlelist.install;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.iap.IAPProduct;
import com.raldelio.ondagocommon.model.MapBundle;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.notification.NotificationBuilder;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.engine.EngineMobile;

import java.util.List;

@Deprecated
public class MapBundleInstallActivity extends OndagoActivity {

    //==============================================================================================

    private static final String TAG = "MapBundleInstallActivity";

    /**
     * Parameter send to this activity for a map bundle
     */
    public static final String PARAM_MAP_BUNDLE = "mapBundle";

    /**
     * Parameter send to this activity to indicate the map ID to open after the installation
     */
    public static final String PARAM_MAP_ID_TO_OPEN_AFTER_INSTALL = "mapIdToOpen";

    /**
     * Call this activity from a deep link intent
     */
    public static final String PARAM_CALLED_FROM_DEEP_LINK = "calledFromDeepLink";

    /**
     * Id of the installed map bundle returned as the activity result.
     */
    public static final String RETURNED_INSTALLED_MAP_BUNDLE = "installedMapBundle";

    //==============================================================================================
    //
    //	CLASS VARIABLES

    private OndagoEngine ondagoEngine;

    /**
     * Resolved in onCreate and read again by InstallBundleTask, both to install it and to report
     * its id.
     */
    private MapBundle mapBundle;
    /**
     * When non-null after a successful install, the map with this id inside the installed bundle
     * is opened.
     */
    private String mapIdToOpenAfterInstall;

    /**
     * Set only when the bundle is not bought yet and a store product loaded; when it is non-null,
     * installBundle must buy before installing.
     */
    private IAPProduct activeProduct;

    /**
     * When true and no map id was passed, the installed bundle itself is opened after a successful
     * install.
     */
    private boolean calledFromDeepLink;

    //==============================================================================================

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the activity's lifetime and used by the purchase checks and the install task.
        this.ondagoEngine = OndagoEngine.newInstance(this);

        this.setContentView(R.layout.activity_bundle_install);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the passed map bundle id and search for the corresponding one
        String mapBundleId = this.getIntent().getStringExtra(PARAM_MAP_BUNDLE);
        // Search remote and local.
        this.mapBundle =
            this.ondagoEngine.mapBundleDatasource().searchLocallyRemoteBundleWithId(mapBundleId);

        // Both extras are optional: a missing map id gives null and a missing flag gives false,
        // and either way no navigation follows install.
        this.mapIdToOpenAfterInstall = this.getIntent()
            .getStringExtra(PARAM_MAP_ID_TO_OPEN_AFTER_INSTALL);
        this.calledFromDeepLink = this.getIntent().getBooleanExtra(PARAM_CALLED_FROM_DEEP_LINK,
            false);

        // Set title
        setTitle(this.mapBundle.getName()
            .get(this.ondagoEngine.settingsManager().getContentDisplayLanguage()));

        // Set description
        WebView descriptionWebView = (WebView) findViewById(R.id.bundleDescriptionLabel);
        // Set Web encoding
        descriptionWebView.getSettings().setDefaultTextEncodingName("utf-8");
        descriptionWebView.getSettings().setJavaScriptEnabled(true);
        descriptionWebView.setBackgroundColor(Color.TRANSPARENT);
        String htmlDescription;
        // The description variant is picked by the environment's locale language, unlike the
        // title, which uses the content display language setting.
        if (this.mapBundle.getHtmlDescription() != null) {
            htmlDescription = this.mapBundle.getHtmlDescription()
                .get(EngineMobile.INSTANCE.getEnvironment().getLocaleLanguage());
        } else {
            // Fall back to the plain text description
            String desc = "<html><body style=\"font-family: sans-serif; font-size: 12pt; " +
                "text-align: justify;\">%s</body></html>";
            // Newlines become line breaks so paragraphs survive in HTML; for example "a\nb"
            // becomes "a<br/>b" inside the justified 12pt body.
            htmlDescription = String.format(desc, this.mapBundle.getTextDescription()
                .get(EngineMobile.INSTANCE.getEnvironment().getLocaleLanguage())
                .replaceAll("\n", "<br/>"));
        }
        String css = "<style type=\"text/css\">body {  }</style>";
        htmlDescription += css;
        String report = htmlDescription;
        // The MIME type and the encoding argument both name UTF-8, matching the default encoding
        // set above, so non-ASCII text is shown correctly.
        descriptionWebView.loadData(report,
            "text/html; charset=utf-8", "utf-8");

        // Install and Cancel button
        final Button action1Button = (Button) this.findViewById(R.id.installButton);
        action1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                installBundle();
            }
        });
        // Hidden until a purchase check shows it, so for a bundle that is not downloadable the
        // install button never appears.
        action1Button.setVisibility(View.GONE);
        // Cancel just closes the screen and sets no result.
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // if the bundle can be downloaded
        if (this.mapBundle.isDownloadable()) {
            final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
            // The spinner stays visible while purchase status and price are being fetched.
            progressBar.setVisibility(View.VISIBLE);

            // Is the map bundle already purchased?
            this.ondagoEngine.iapManager().verifyIfProductIsPurchasedForMapBundle(
                mapBundleId,
                new IAPManager.VerifyIfProductPurchasedCallback() {
                    @Override
                    public void handleSuccess(String productIdentifier,
                                              IAPManager.PurchasedProduct purchasedProduct) {
                        // Product already purchased but not installed, we can install
                        if (purchasedProduct != null && purchasedProduct.isValid()) {
                            action1Button.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        } else {
                            // Not bought: the store product is loaded so its price can label the
                            // button.
                            MapBundleInstallActivity.this.ondagoEngine.iapManager()
                                .loadIAPProductForMapBundle(mapBundleId,
                                    new IAPManager.LoadIAPProductCallback() {
                                        @Override
                                        public void handleSuccess(List<IAPProduct> products,
                                                                  List<IAPProduct> invalidProducts) {
                                            // Only the first product is used; with an empty list
                                            // the spinner keeps running and the button stays
                                            // hidden.
                                            if (products.size() > 0) {
                                                action1Button.setText
                                                    (products.get(0).getPrice());
                                                activeProduct = products.get(0);
                                                action1Button.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void handleFailure(OndagoError ondagoError) {
                                            // On failure the install option is removed, so the
                                            // user can only read the description or cancel.
                                            Button installButton = (Button) findViewById(
                                                R.id.installButton);
                                            installButton.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);

                                            NotificationBuilder.newErrorDialog(
                                                MapBundleInstallActivity.this,
                                                R.string.unable_to_establish_connection,
                                                R.string.unable_to_establish_connection_desc)
                                                .show();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                        // This failure path changes views on the main thread through AsyncUtils.
                        AsyncUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Button installButton = (Button) findViewById(R.id.installButton);
                                installButton.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                NotificationBuilder.newErrorDialog(
                                    MapBundleInstallActivity.this,
                                    R.string.unable_to_establish_connection,
                                    R.string.unable_to_establish_connection_desc).show();
                            }
                        }, MapBundleInstallActivity.this);
                    }
                });
        }
    }

    //==============================================================================================
    //==============================================================================================
    //==============================================================================================
    //
    //	OPTION MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bundle_install, menu);
        // Inflates menu_bundle_install into the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the item is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    //
    //	DOWNLOADING

    private void installBundle() {

        // product not purchased yet
        if (this.activeProduct != null) {
            // Purchase comes first; installing starts only from the success callback.
            this.ondagoEngine.iapManager().buyProduct(this.activeProduct,
                null,
                new IAPManager.BuyProductCallback() {
                    @Override
                    public void handleSuccess(IAPProduct iapProduct) {
                        // Mapbundle purchased successfully, let's install It
                        if (iapProduct != null) {
                            // A success without a product installs nothing, and the button stays
                            // enabled.
                            new InstallBundleTask().execute((Void) null);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                        // A failure shows two notices: a generic install error dialog and an alert
                        // carrying the error detail.
                        NotificationBuilder.newErrorDialog(MapBundleInstallActivity.this,
                            R.string.error_has_occurred,
                            R.string.error_occurred_while_installing_bundle).show();
                        new NativeControlImplManager()
                            .newAlertWithOkButtonControl(MapBundleInstallActivity.this)
                            .show("Error", "Code: " + ondagoError.getDetail());
                    }

                    // A transaction still in progress does nothing here, and neither purchase nor
                    // install goes on.
                    @Override
                    public void handleTransactionInProgress() {
                    }
                });
        } else {
            // No product to buy means it is already purchased, so the install starts directly.
            new InstallBundleTask().execute((Void) null);
        }
    }

    //==============================================================================================

    /**
     * Installs the map bundle in a background thread
     */
    private class InstallBundleTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Created in onPreExecute; it may be dismissed both by an installer callback and again in
         * onPostExecute.
         */
        private ProgressDialog loadingDialog;

        /**
         * Null means success. It is written by the installer callbacks and read in onPostExecute
         * only after the polling loop ends.
         */
        private OndagoError installError;

        /**
         * Volatile so that a write made on whatever thread runs the installer callbacks is seen by
         * the polling loop in doInBackground.
         */
        private volatile boolean installFinished;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both buttons are disabled so no second install or cancel can start while this task
            // runs; onPostExecute enables them again.
            Button action1Button;
            action1Button = (Button) MapBundleInstallActivity.this.findViewById(R.id.installButton);
            action1Button.setEnabled(false);
            Button action2Button = (Button) MapBundleInstallActivity.this.findViewById(
                R.id.cancelButton);
            action2Button.setEnabled(false);

            // Show a loading dialog
            this.loadingDialog = NotificationBuilder.newLoadingNotification(
                MapBundleInstallActivity.this);
            this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.loadingDialog.setMessage(
                MapBundleInstallActivity.this.getString(R.string.connecting_to_server));
            // Says "connecting to server" until the installer reports that installation started.
            this.loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // install may return before the work ends; the loop below holds this background thread
            // until a success or failure callback sets installFinished.
            MapBundleInstallActivity.this.ondagoEngine.mapBundleInstaller()
                .install(MapBundleInstallActivity.this.mapBundle,
                    new MapBundleInstaller.MapBundleInstallerCallback() {

                        // Fractional progress is ignored; only the byte counts from the download
                        // callback are shown.
                        @Override
                        public void handleInstallationProgress(float progress) {
                        }

                        @Override
                        public void handleSuccess(MapBundle installedBundle,
                                                  boolean removedExistingBundle) {
                            // Clears the error and then sets the flag, so onPostExecute sees a
                            // success.
                            InstallBundleTask.this.installError = null;
                            InstallBundleTask.this.installFinished = true;
                            if (InstallBundleTask.this.loadingDialog != null
                                && InstallBundleTask.this.loadingDialog.isShowing()) {
                                InstallBundleTask.this.loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError ondagoError) {
                            // Stores the error and then sets the flag, so onPostExecute takes the
                            // error branch.
                            InstallBundleTask.this.installError = ondagoError;
                            InstallBundleTask.this.installFinished = true;
                            if (InstallBundleTask.this.loadingDialog != null
                                && InstallBundleTask.this.loadingDialog.isShowing()) {
                                InstallBundleTask.this.loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void handleStartingInstallation() {
                            Log.d("test", "handleStartingInstallation");
                            // Dialog text is changed on the UI thread because this callback may
                            // come from a background thread.
                            MapBundleInstallActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("test", "handleStartingInstallation - task");
                                    // Display the installation message
                                    InstallBundleTask.this.loadingDialog
                                        .setMessage(MapBundleInstallActivity.this
                                            .getString(R.string.installing_map));
                                }
                            });
                        }

                        @Override
                        public void
                        handleDownloadProgress(final long downloadedBytes,
                                final long totalBytes,
                                boolean indeterminate) {
                            // Integer division by 1000 truncates: 2,500,000 bytes shows as 2500 KB
                            // and 999 bytes as 0.
                            final long downloadedKilobytes = downloadedBytes / 1000;
                            final long totalKilobytes = totalBytes / 1000;
                            // Called from a background thread so run on UI
                            // Thread
                            MapBundleInstallActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("test", "handleDownloadProgress - in task");
                                    // Display the message with the progress
                                    if (totalKilobytes > 0) {
                                        // The 1 and 2 are minimum field widths, so 2500 of 10000
                                        // reads "2500/10000 KB" while 3 of 5 reads "3/ 5 KB", with
                                        // a space before the 5.
                                        String progressString =
                                            String.format("%1d/%2d KB",
                                                downloadedKilobytes,
                                                totalKilobytes);
                                        String message = MapBundleInstallActivity.this.getString(
                                            R.string.download_in_progress)
                                            + "\n" + progressString;
                                        InstallBundleTask.this.loadingDialog
                                            .setMessage(message);
                                    } else {
                                        String pre = MapBundleInstallActivity.this
                                            .getString(R.string.download_in_progress);
                                        InstallBundleTask.this.loadingDialog
                                            .setMessage(pre);
                                    }
                                }
                            });
                        }
                    });

            // Polls every 100 ms. An interrupt is only printed and the loop goes on, so the task
            // ends only when a callback sets the flag.
            while (!this.installFinished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Button action1Button;
            action1Button = (Button) MapBundleInstallActivity.this.findViewById(R.id.installButton);
            // Both buttons are enabled again whatever the outcome.
            action1Button.setEnabled(true);
            Button action2Button = (Button) MapBundleInstallActivity.this.findViewById(
                R.id.cancelButton);
            action2Button.setEnabled(true);

            if (this.installError == null) {
                // Marks only the in-memory bundle as installed.
                MapBundleInstallActivity.this.mapBundle.setInstalled(true);

                // Send back the id of the installed map bundle
                Intent returnIntent = new Intent();
                returnIntent.putExtra(RETURNED_INSTALLED_MAP_BUNDLE,
                    MapBundleInstallActivity.this.mapBundle.getId());
                // The caller receives RESULT_OK with the bundle id under
                // RETURNED_INSTALLED_MAP_BUNDLE.
                MapBundleInstallActivity.this.setResult(RESULT_OK, returnIntent);

                // Finish the activity
                MapBundleInstallActivity.this.finish();

                // Open a particular map
                if (MapBundleInstallActivity.this.mapIdToOpenAfterInstall != null) {
                    // finish() does not stop this method, so navigation still runs after the
                    // screen is closed; a map id takes priority over the deep-link flag.
                    MapBundleInstallActivity.this.ondagoEngine.navigationManager()
                        .navigateTo(MapBundleInstallActivity.this.mapBundle.getId(),
                            MapBundleInstallActivity.this.mapIdToOpenAfterInstall, null, null);
                } else if (MapBundleInstallActivity.this.calledFromDeepLink) {
                    // Open the installed map bundle
                    MapBundleInstallActivity.this.ondagoEngine.navigationManager()
                        .navigateTo(MapBundleInstallActivity.this.mapBundle.getId(), null, null,
                            null);
                }
                // Dismissed here as well, in case the success callback did not close it.
                this.loadingDialog.dismiss();
                Log.i("BundleInstallActivity", "Bundle installed successfully");
            } else {
                // Remove the loading dialog
                this.loadingDialog.dismiss();

                // Handle error
                Log.i("BundleInstallActivity", "Error: " + this.installError.getCode()
                    + " --- " + this.installError.getDetail());
                // The error code picks the dialog: a connection failure and a lack of space each
                // get their own message, and any other code gets the generic install error.
                if ("network_unable_to_connect".equals(this.installError.getCode())) {
                    NotificationBuilder.newErrorDialog(MapBundleInstallActivity.this,
                        R.string.unable_to_establish_connection,
                        R.string.unable_to_establish_connection_desc).show();
                } else if ("file_insufficient_space".equals(this.installError.getCode())) {
                    NotificationBuilder.newErrorDialog(MapBundleInstallActivity.this,
                        R.string.not_enough_space_on_device,
                        R.string.error_download_not_enough_space).show();
                } else {
                    NotificationBuilder.newErrorDialog(MapBundleInstallActivity.this,
                        R.string.error_has_occurred,
                        R.string.error_occurred_while_installing_bundle).show();
                }
            }
        }
    }

    //==============================================================================================
}
