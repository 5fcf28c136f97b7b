/*
 * Asks whether to update an installed map bundle now or later, and returns the bundle id to the
 * caller as the result. onCreate looks the bundle up on the calling thread and builds an
 * UpdateMapBundleController, passing this screen as the native callback so that
 * handleUpdateCompleted can close it. If the business rules say the app itself must be updated to
 * open the bundle, the message is replaced and "Update Now" opens the app's store listing instead
 * of starting the bundle update. "Later" and a completed update both finish with RESULT_OK and the
 * same extra, so the result alone does not tell the caller which one happened.
 */
package com.zaltavik.ondago.activity.bundlelist.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.bundle.update.NativeUpdateMapBundleController;
import com.raldelio.ondagocommon.application.bundle.update.UpdateMapBundleController;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.rules.BusinessRulesManager;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.ui.catalog.MapBundleIconImageView;

@Deprecated
public class MapBundleUpdateActivity extends Activity implements NativeUpdateMapBundleController {

    /**
     * The extra carries the bundle id as a String.
     */
    public static final String PARAM_MAP_BUNDLE = "mapBundle";
    public static final String RETURNED_UPDATED_MAP_BUNDLE = "updatedMapBundle";

    private MapBundle mapBundle;
    private UpdateMapBundleController controller;
    private OndagoEngine ondagoEngine;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ondagoEngine = OndagoEngine.newInstance(this);

        setContentView(R.layout.activity_bundle_update);

        String mapBundleId = this.getIntent().getStringExtra(PARAM_MAP_BUNDLE);
        // The lookup runs synchronously in onCreate, and its result, even if null, is handed to
        // the view and the controller as is.
        mapBundle = ondagoEngine.mapBundleDatasource().searchLocallyInstalledBundleWithId(mapBundleId);
        controller = new UpdateMapBundleController(mapBundle, this, ondagoEngine.notificationManager(), ondagoEngine.resourceManager(), ondagoEngine.asyncManager(), ondagoEngine.mapBundleInstaller());

        // Setup the view
        ((MapBundleIconImageView)this.findViewById(R.id.mapBundleIconImageView)).setup(this.mapBundle, ondagoEngine.fileManager());
        // The same rule is checked again on each "Update Now" tap, so the button's behaviour
        // follows the rule at tap time.
        if (BusinessRulesManager.getInstance().getMapBundleBusinessRules().isAppNeedUpdateForOpeningMapBundle(mapBundle)) {
            ((TextView) this.findViewById(R.id.updateTextView)).setText(getString(R.string.app_update_available_to_update));
        }

        // Setup the "Later" button's callback
        Button laterButton = (Button) this.findViewById(R.id.later_button);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Gives the same result as handleUpdateCompleted, even though nothing was updated.
                returnIntent.putExtra(RETURNED_UPDATED_MAP_BUNDLE, mapBundle.getId());
                MapBundleUpdateActivity.this.setResult(RESULT_OK, returnIntent);
                MapBundleUpdateActivity.this.finish();
            }
        });

        // Setup the "Update Now" button's callback
        Button updateNowButton = (Button) this.findViewById(R.id.update_now_button);
        updateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BusinessRulesManager.getInstance().getMapBundleBusinessRules().isAppNeedUpdateForOpeningMapBundle(mapBundle)) {
                    final String appName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                    }
                } else {
                    // Once the update starts, a touch outside the window no longer closes the
                    // screen, so the controller can run to handleUpdateCompleted.
                    MapBundleUpdateActivity.this.setFinishOnTouchOutside(false);
                    controller.handleUpdateNow();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map_bundle_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleUpdateCompleted() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RETURNED_UPDATED_MAP_BUNDLE, mapBundle.getId());
        this.setResult(RESULT_OK, returnIntent);
        this.finish();
    }
}
