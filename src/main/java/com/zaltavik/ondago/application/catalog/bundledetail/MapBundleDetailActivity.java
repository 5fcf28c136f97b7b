/*
 * Screen for one map bundle, whose id arrives as an intent extra. onCreate sets up a transparent
 * overlay action bar and creates the alert dialogs. It then registers each layout view with a
 * control manager under its own resource id. Finally it hands this activity, as the view, to a
 * MapBundleDetailController built from engine services and calls setup with the id. The controller
 * works through the accessor methods, which return either stored alert and indicator objects or
 * the manager's wrapper for a resource id. Every id an accessor asks for must therefore be
 * registered in onCreate before the controller is built.
 */
package com.zaltavik.ondago.application.catalog.bundledetail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;

import com.raldelio.ondagocommon.application.catalog.bundledetail.MapBundleDetailController;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.ProgressIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.raldelio.ondagocommon.ui.control.WebControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.AlertWithButtonsControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithInputControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithYesNoButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.ListControlImpl;
import com.zaltavik.ondago.engine.ui.control.LoadingIndicatorControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.engine.ui.control.ProgressIndicatorControlImpl;

public class MapBundleDetailActivity extends OndagoActivity implements MapBundleDetailController.MapBundleDetailView {

    /**
     * Intent extra key for the bundle id. onCreate reads it with getStringExtra, so callers must
     * put a String under this key.
     */
    public final static String PARAM_MAP_BUNDLE_ID = "mapBundleId";

    private MapBundleDetailController controller;
    /**
     * Maps layout resource ids to control wrappers. It is filled in onCreate and read by most
     * accessors.
     */
    private NativeControlImplManager controlManager;
    private AlertWithOkButtonControlImpl errorAlert;
    private LoadingIndicatorControlImpl generalLoadingIndicator;
    private ProgressIndicatorControlImpl downloadProgressIndicator;

    /**
     * The four alerts below are created once in onCreate, and the same instance is returned on
     * every accessor call.
     */
    private AlertWithButtonsControl updateAppAlert;
    private AlertWithYesNoButtonControl deleteConfirmationAlert;
    private AlertWithButtonsControl downloadNowConfirmationAlert;
    private AlertWithInputControl accessCodesForDownloadAlert;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this runs ahead of
        // super.onCreate and setContentView. The overlay feature lets the content lie under the
        // action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_bundle_detail_activity);

        ActionBar actionBar = getSupportActionBar();
        // Fully transparent backgrounds plus zero elevation let the content show through the bar
        // with no shadow.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        actionBar.setElevation(0);

        // SHOW BACK BUTTON IF NOT ROOT
        if (!isTaskRoot()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // SET THE BACK BUTTON ICON ONLY IF SHOWING THE BUTTON
            Drawable upArrow = getDrawable(R.drawable.abc_ic_ab_back_material);
            // SRC_ATOP tints only the arrow's drawn pixels with the color value -1 and leaves
            // transparent areas clear.
            upArrow.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        Intent intent = getIntent();

        // Null when the extra is missing; it is passed to controller.setup without a check.
        String mapId = intent.getStringExtra(PARAM_MAP_BUNDLE_ID);

        // Alerts take this activity as context and must exist before the controller is built,
        // since it reaches them through the accessors.
        errorAlert = new AlertWithOkButtonControlImpl(this);
        updateAppAlert = new AlertWithButtonsControlImpl(this);
        deleteConfirmationAlert = new AlertWithYesNoButtonControlImpl(this);
        downloadNowConfirmationAlert = new AlertWithButtonsControlImpl(this);
        accessCodesForDownloadAlert = new AlertWithInputControlImpl(this);


        controlManager = new NativeControlImplManager();
        // Each view is registered under the same id its accessor later asks for, so the ids here
        // and in the accessors must match.
        controlManager.addControl(R.id.map_bundle_icon_image, findViewById(R.id.map_bundle_icon_image));
        controlManager.addControl(R.id.map_bundle_name_label, findViewById(R.id.map_bundle_name_label));
        controlManager.addControl(R.id.download_button, findViewById(R.id.download_button));
        controlManager.addControl(R.id.download_not_available_label, findViewById(R.id.download_not_available_label));
        controlManager.addControl(R.id.download_without_contribution_button, findViewById(R.id.download_without_contribution_button));
        controlManager.addControl(R.id.delete_button, findViewById(R.id.delete_button));

        controlManager.addControl(R.id.contribution_icon, findViewById(R.id.contribution_icon));
        controlManager.addControl(R.id.download_and_contribute_label, findViewById(R.id.download_and_contribute_label));
        controlManager.addControl(R.id.by_contributing_you_support_label, findViewById(R.id.by_contributing_you_support_label));
        controlManager.addControl(R.id.contribution_summary_label, findViewById(R.id.contribution_summary_label));
        controlManager.addControl(R.id.contribution_detail_button, findViewById(R.id.contribution_detail_button));

        controlManager.addControl(R.id.tabs, findViewById(R.id.tabs));
        controlManager.addControl(R.id.map_bundle_description_web_view, findViewById(R.id.map_bundle_description_web_view));
        controlManager.addControl(R.id.you_must_first_download_label, findViewById(R.id.you_must_first_download_label));

        // Registered through addListControl, unlike the others, so that listControl can return it
        // as a typed list.
        controlManager.addListControl(R.id.maps_list, findViewById(R.id.maps_list));

        controlManager.addControl(R.id.download_loading_indicator, findViewById(R.id.download_loading_indicator));
        controlManager.addControl(R.id.maps_list_loading_indicator, findViewById(R.id.maps_list_loading_indicator));
        controlManager.addControl(R.id.booking_button, findViewById(R.id.booking_button));

        // Gives the maps list its row layout, list_item_map, for MapBundleItem data. This must
        // follow addListControl because it fetches the list by the same id.
        controlManager.<MapBundleItem>listControl(R.id.maps_list).addCellDefinition(
                new ListControlImpl.ListControlCellDefinitionImpl<MapBundleItem>(this, R.layout.list_item_map, null)
        );

        // These two indicators are made by the manager rather than found in the layout, and are
        // kept in fields for their accessors.
        generalLoadingIndicator = controlManager.newLoadingIndicatorControl(this);
        downloadProgressIndicator = controlManager.newProgressIndicatorControl(this);

        OndagoEngine ondagoEngine = ondagoEngine();
        // Built last, after every control and alert exists, with this activity as its view and the
        // engine's services as dependencies. setup then receives the bundle id.
        controller = new MapBundleDetailController(
                this,
                ondagoEngine.mapBundleDatasource(),
                ondagoEngine.mapBundleItemDatasource(),
                ondagoEngine.mapBundleInstaller(),
                ondagoEngine.iapManager(),
                ondagoEngine.asyncManager(),
                ondagoEngine.resourceManager(),
                ondagoEngine.settingsManager(),
                ondagoEngine.environment(),
                ondagoEngine.navigationManager(),
                ondagoEngine.genericBitmapFactory(),
                ondagoEngine.fileManager(),
                ondagoEngine.bookingService(),
                ondagoEngine.analyticsManager(),
                ondagoEngine.applicationConfiguration()
        );
        controller.setup(mapId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate. Pressing it closes this screen, and the
        // event still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public LoadingIndicatorControl generalLoadingIndicator() {
        return generalLoadingIndicator;
    }

    @Override
    public LoadingIndicatorControl downloadButtonLoadingIndicator() {
        // Unlike generalLoadingIndicator, this wraps a layout view registered under its id in
        // onCreate.
        return controlManager.loadingIndicatorControl(R.id.download_loading_indicator);
    }

    @Override
    public ProgressIndicatorControl installProgressIndicator() {
        return downloadProgressIndicator;
    }

    @Override
    public LoadingIndicatorControl mapsListLoadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.maps_list_loading_indicator);
    }

    @Override
    public void reset() {

    }

    @Override
    public void setupLayoutForInstalledMapBundle() {

    }

    @Override
    public void setupLayoutForNotInstalledMapBundle() {

    }

    @Override
    public void setupLayoutForBookingButtonVisible() {

    }

    @Override
    public void setupLayoutForContributionIcon() {

    }

    @Override
    public void setupLayoutForNoContributionIcon() {

    }

    @Override
    public void setupLayoutForContributions() {

    }

    @Override
    public void setupLayoutForNoContributions() {

    }

    /**
     * From here down, each accessor returns the manager's wrapper for an id registered in
     * onCreate, so the wrapper type asked for must suit the view stored under that id.
     */
    @Override
    public ImageControl mapBundleIcon() {
        return controlManager.imageControl(R.id.map_bundle_icon_image);
    }

    @Override
    public LabelControl mapBundleTitle() {
        return controlManager.labelControl(R.id.map_bundle_name_label);
    }

    @Override
    public ImageControl downloadAndContributeIcon() {
        return controlManager.imageControl(R.id.contribution_icon);
    }

    @Override
    public LabelControl downloadAndContributeLabel() {
        return controlManager.labelControl(R.id.download_and_contribute_label);
    }

    @Override
    public LabelControl byContributingYouHelpLabel() {
        return controlManager.labelControl(R.id.by_contributing_you_support_label);
    }

    @Override
    public LabelControl contributionSummaryLabel() {
        return controlManager.labelControl(R.id.contribution_summary_label);
    }

    @Override
    public ButtonControl downloadButton() {
        return controlManager.buttonControl(R.id.download_button);
    }

    @Override
    public LabelControl downloadNotAvailableLabel() {
        return controlManager.labelControl(R.id.download_not_available_label);
    }

    @Override
    public ButtonControl downloadWithoutContributingButton() {
        return controlManager.buttonControl(R.id.download_without_contribution_button);
    }

    @Override
    public ButtonControl contributionDescriptionButton() {
        return controlManager.buttonControl(R.id.contribution_detail_button);
    }

    @Override
    public ButtonControl bookingButton() {
        return controlManager.buttonControl(R.id.booking_button);
    }

    @Override
    public ButtonControl deleteButton() {
        return controlManager.buttonControl(R.id.delete_button);
    }

    @Override
    public TabControl tabs() {
        return controlManager.tabControl(R.id.tabs);
    }

    @Override
    public WebControl mapBundleDescriptionText() {
        return controlManager.webControl(R.id.map_bundle_description_web_view);
    }

    @Override
    public LabelControl youMustFirstDownloadLabel() {
        return controlManager.labelControl(R.id.you_must_first_download_label);
    }

    @Override
    public ListControl<MapBundleItem> mapsList() {
        // The list registered through addListControl, already carrying the row definition added in
        // onCreate.
        return controlManager.listControl(R.id.maps_list);
    }

    @Override
    public AlertWithOkButtonControl errorAlert() {
        return errorAlert;
    }

    @Override
    public AlertWithButtonsControl updateAppAlert() {
        return updateAppAlert;
    }

    @Override
    public AlertWithYesNoButtonControl deleteConfirmationAlert() {
        return deleteConfirmationAlert;
    }

    @Override
    public AlertWithButtonsControl downloadNowConfirmationAlert() {
        return downloadNowConfirmationAlert;
    }

    @Override
    public AlertWithInputControl accessCodesForDownloadAlert() {
        return accessCodesForDownloadAlert;
    }
}
