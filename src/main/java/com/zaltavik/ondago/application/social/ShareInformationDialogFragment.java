/*
 * Shows a bottom sheet with two sharing actions, current location and picture, driven by a
 * ShareInformationController. The caller passes the map bundle and map ids through setup before
 * the sheet is shown. The ids are written to the saved-instance bundle and read back in onCreate,
 * so they survive when the fragment is recreated. setupDialog inflates the layout, registers the
 * two buttons and builds the controller with this fragment as its view. It then makes both buttons
 * dismiss the sheet when clicked.
 */
package com.zaltavik.ondago.application.social;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.raldelio.ondagocommon.application.social.ShareInformationController;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.LoadingIndicatorControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ShareInformationDialogFragment extends BottomSheetDialogFragment implements ShareInformationController.ShareInformationView {

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the two ids across recreation.
     */
    private static final String KEY_MAP_BUNDLE_ID = "mapBundleId";

    private static final String KEY_MAP_ID = "mapId";

    private String mapBundleId;

    private String mapId;

    private NativeControlImplManager controlManager;

    private ShareInformationController controller;

    private AlertWithOkButtonControlImpl infoAlertImpl;

    private LoadingIndicatorControlImpl loadingIndicatorControl;

    /**
     * Must be called before setupDialog runs, because that method hands these fields to
     * controller.setup; without it both ids stay null.
     */
    public void setup(String mapBundleId, String mapId) {
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on recreation; on first creation the bundle is null and the values given to setup()
        // are kept.
        if (savedInstanceState != null) {
            mapBundleId = savedInstanceState.getString(KEY_MAP_BUNDLE_ID);
            mapId = savedInstanceState.getString(KEY_MAP_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either value may be null if setup() was never called; the bundle stores the null and
        // onCreate restores it as null.
        outState.putString(KEY_MAP_BUNDLE_ID, mapBundleId);
        outState.putString(KEY_MAP_ID, mapId);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_share_information_dialog, null);
        dialog.setContentView(contentView);

        // The alert and loading indicator are created directly instead of through controlManager,
        // so infoAlert() and loadingIndicatorControl() return these fields.
        this.infoAlertImpl = new AlertWithOkButtonControlImpl(getContext());
        this.loadingIndicatorControl = new LoadingIndicatorControlImpl(getContext());

        // Only the two buttons are registered; their accessors below look them up by these same
        // ids.
        controlManager = new NativeControlImplManager();
        controlManager.addControl(R.id.share_current_location_button, contentView.findViewById(R.id.share_current_location_button));
        controlManager.addControl(R.id.share_picture_button, contentView.findViewById(R.id.share_picture_button));

        // The engine comes from the application singleton because a fragment is not an
        // OndagoActivity.
        final OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        controller = new ShareInformationController(this,
                engine.shareInformationManager(),
                engine.cameraManager(),
                engine.gpsManager(),
                engine.mapBundleDatasource(),
                engine.mapBundleItemDatasource(),
                engine.mapDatasource(),
                engine.asyncManager(),
                engine.networkManager(),
                engine.resourceManager(),
                engine.genericBitmapFactory(),
                engine.assetManager(),
                engine.settingsManager(),
                engine.notificationManager(),
                engine.applicationConfiguration());

        // setup
        controller.setup(mapBundleId, mapId, null);

        // Added after controller.setup; clicking either button closes the sheet.
        sharePictureButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                dismiss();
            }
        });
        shareCurrentLocationButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                dismiss();
            }
        });
    }

    @Override
    public ButtonControl shareCurrentLocationButton() {
        return controlManager.buttonControl(R.id.share_current_location_button);
    }

    @Override
    public ButtonControl sharePictureButton() {
        return controlManager.buttonControl(R.id.share_picture_button);
    }

    @Override
    public AlertWithOkButtonControl infoAlert() {
        return infoAlertImpl;
    }

    @Override
    public LoadingIndicatorControl loadingIndicatorControl() {
        return loadingIndicatorControl;
    }
}
