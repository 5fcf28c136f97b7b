/*
 * Shows one map object's detail panel as a custom FrameLayout. init inflates the layout into this
 * view, registers each child widget and eight alert controls with a NativeControlImplManager, then
 * creates a MapObjectDetailController and calls setup with the bundle, group and layer ids, the
 * object, its ownership flag and the listener. The controller drives the panel through accessors
 * that return controls by layout id and through switchToViewMode and switchToEditMode, which swap
 * the name label and input, the save and close buttons, the scroll layout and the toolbar. A touch
 * listener turns on sliding for the nearest SlidingLayer ancestor for the length of a gesture and
 * restores its earlier setting afterwards.
 */
package com.zaltavik.ondago.application.mapobject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.application.mapobject.MapObjectDetailController;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.wunderlist.slidinglayer.SlidingLayer;

/**
 * The controller sees this view only through the MapObjectDetailView interface, so every control
 * it uses must be registered in init before setup.
 */
public class MapObjectDetailViewImpl extends FrameLayout implements MapObjectDetailController.MapObjectDetailView {

    private NativeControlImplManager controlManager;

    // Controller of view
    private MapObjectDetailController controller;

    private MapObjectDetailController.MapObjectDetailListener listener;

    /**
     * Each alert is created once in init, and its accessor returns that same instance on every
     * call.
     */
    private AlertWithButtonsControl askForLoginAlertImpl;
    private AlertWithYesNoButtonControl deleteConfirmAlertImpl;
    private AlertWithYesNoButtonControl deletePhotoConfirmAlertImpl;
    private AlertWithOkButtonControl errorAlertImpl;
    private AlertWithOkButtonControl infoAlertImpl;
    private AlertWithOkButtonControl actionConfirmationAlertImpl;
    private AlertWithYesNoButtonControl confirmSendReportAlertImpl;
    private AlertWithOkButtonControl successAlertImpl;

    /**
     * Holds the SlidingLayer's sliding flag as it was at ACTION_DOWN, so that ACTION_UP can put it
     * back.
     */
    private boolean originalScrollState;

    /**
     * All three constructors differ only in the superclass constructor they call; each then runs
     * the same init.
     */
    public MapObjectDetailViewImpl(Context context, String bundleId, String groupId, String layerId, MapObject mapObject, boolean isOwnedObject, MapObjectDetailController.MapObjectDetailListener listener) {
        super(context);
        init(bundleId, groupId, layerId, mapObject, isOwnedObject, listener);
    }

    public MapObjectDetailViewImpl(Context context, AttributeSet attrs, String bundleId, String groupId, String layerId, MapObject mapObject, boolean isOwnedObject, MapObjectDetailController.MapObjectDetailListener listener) {
        super(context, attrs);
        init(bundleId, groupId, layerId, mapObject, isOwnedObject, listener);
    }

    public MapObjectDetailViewImpl(Context context, AttributeSet attrs, int defStyleAttr, String bundleId, String groupId, String layerId, MapObject mapObject, boolean isOwnedObject, MapObjectDetailController.MapObjectDetailListener listener) {
        super(context, attrs, defStyleAttr);
        init(bundleId, groupId, layerId, mapObject, isOwnedObject, listener);
    }

    private void init(String bundleId, String groupId, String layerId, MapObject mapObject, boolean isOwnedObject, MapObjectDetailController.MapObjectDetailListener listener) {
        // Passing this as the root attaches the inflated children to this view, which is what lets
        // the findViewById calls below find them.
        inflate(getContext(), R.layout.view_map_object_detail, this);

        this.listener = listener;

        // Get all controls
        TextView nameTextView = (TextView)findViewById(R.id.name_label);
        EditText nameEditText = (EditText)findViewById(R.id.name_input);
        TextView summaryLabel =  (TextView)findViewById(R.id.summary_label);
        Button dragButton = (Button)findViewById(R.id.drag_button);
        Button selectIconButton = (Button)findViewById(R.id.change_icon_button);
        ImageButton shareButton = (ImageButton)findViewById(R.id.share_information_button);
        Button collapsedSaveButton = (Button)findViewById(R.id.collapsed_save_button);
        ImageButton closeButton = (ImageButton)findViewById(R.id.close_button);
        Button saveButton = (Button)findViewById(R.id.save_button);
        Button deleteButton = (Button)findViewById(R.id.delete_button);
        ProgressBar loadingIndicator = (ProgressBar)findViewById(R.id.loading_indicator);
        ImageButton sendReportButton = (ImageButton)findViewById(R.id.send_report_button);
        // The RecyclerView is registered through addVerticalScrollLayout rather than addControl,
        // and verticalScrollLayout() reads it back by the same id.
        RecyclerView vsl = (RecyclerView)findViewById(R.id.vertical_scroll_layout);

        controlManager = new NativeControlImplManager();

        controlManager.addControl(R.id.name_label, nameTextView);
        controlManager.addControl(R.id.name_input, nameEditText);
        controlManager.addControl(R.id.summary_label, summaryLabel);
        controlManager.addControl(R.id.drag_button, dragButton);
        controlManager.addControl(R.id.change_icon_button, selectIconButton);
        controlManager.addControl(R.id.share_information_button, shareButton);
        controlManager.addControl(R.id.collapsed_save_button, collapsedSaveButton);
        controlManager.addControl(R.id.close_button, closeButton);
        controlManager.addControl(R.id.save_button, saveButton);
        controlManager.addControl(R.id.delete_button, deleteButton);
        controlManager.addControl(R.id.loading_indicator, loadingIndicator);
        controlManager.addControl(R.id.send_report_button, sendReportButton);
        controlManager.addVerticalScrollLayout(R.id.vertical_scroll_layout, vsl);

        // Every alert is built with this view's context.
        askForLoginAlertImpl = controlManager.newAlertWithButtonsControl(getContext());
        deleteConfirmAlertImpl = controlManager.newAlertWithYesNoButtonControl(getContext());
        deletePhotoConfirmAlertImpl = controlManager.newAlertWithYesNoButtonControl(getContext());
        errorAlertImpl = controlManager.newAlertWithOkButtonControl(getContext());
        infoAlertImpl = controlManager.newAlertWithOkButtonControl(getContext());
        actionConfirmationAlertImpl = controlManager.newAlertWithOkButtonControl(getContext());
        confirmSendReportAlertImpl = controlManager.newAlertWithYesNoButtonControl(getContext());
        successAlertImpl = controlManager.newAlertWithOkButtonControl(getContext());

        // Create controller
        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        // The control manager is filled before this point so that the accessors the controller may
        // call during setup can find their controls.
        controller = new MapObjectDetailController(
                this,
                engine.resourceManager(),
                engine.mapObjectService(),
                engine.authenticationManager(),
                engine.navigationManager(),
                engine.cameraManager(),
                engine.genericBitmapFactory(),
                engine.formService(),
                engine.shareInformationManager(),
                engine.logService(),
                engine.objectComparator(),
                engine.securityManager(),
                engine.settingsManager(),
                engine.networkManager(),
                engine.vslRowFactory(),
                engine.tokenResolver());

        // Setup controller
        controller.setup(bundleId, groupId, layerId, mapObject, isOwnedObject, listener);

        // Fix bug with VSL inside SlidingLayer fighting for the vertical scroll
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The search starts at this view itself, which is a ViewParent because it is a
                // ViewGroup, and walks up on every touch event, so a panel moved to another
                // container is still handled.
                SlidingLayer slidingLayer = getContainingSlidingLayer(MapObjectDetailViewImpl.this);
                if (slidingLayer != null) {
                    // Only down and up are handled; every other action leaves the sliding flag as
                    // it is.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // Save current state
                        originalScrollState = slidingLayer.isSlidingEnabled();

                        // Enable sliding of sliding layer
                        slidingLayer.setSlidingEnabled(true);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // Revert back to normal state
                        slidingLayer.setSlidingEnabled(originalScrollState);
                    }
                }

                // Returning false leaves the event unconsumed, so normal touch handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * Walks up the parent chain recursively and returns the first SlidingLayer it finds, or null
     * when it reaches the top; for example, this view inside a LinearLayout inside a SlidingLayer
     * returns that SlidingLayer after two steps.
     */
    private SlidingLayer getContainingSlidingLayer(ViewParent viewParent) {
        if (viewParent == null) {
            return null;
        }
        else if (viewParent instanceof SlidingLayer) {
            return (SlidingLayer)viewParent;
        }
        else {
            return getContainingSlidingLayer(viewParent.getParent());
        }
    }

    @Override
    public MapObjectDetailController getController() {
        return controller;
    }

    @Override
    public VerticalScrollLayoutControl verticalScrollLayout() {
        return controlManager.verticalScrollLayoutControl(R.id.vertical_scroll_layout);
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    @Override
    public LabelControl nameLabel() {
        return controlManager.labelControl(R.id.name_label);
    }

    @Override
    public LabelControl summaryLabel() {
        return controlManager.labelControl(R.id.summary_label);
    }

    @Override
    public ButtonControl dragButton() {
        return controlManager.buttonControl(R.id.drag_button);
    }

    @Override
    public ButtonControl closeButton() {
        return controlManager.buttonControl(R.id.close_button);
    }

    @Override
    public ButtonControl changeIconButton() {
        return controlManager.buttonControl(R.id.change_icon_button);
    }

    @Override
    public ButtonControl shareButton() {
        return controlManager.buttonControl(R.id.share_information_button);
    }

    @Override
    public ButtonControl collapsedSaveButton() {
        return controlManager.buttonControl(R.id.collapsed_save_button);
    }

    @Override
    public ButtonControl saveButton() {
        return controlManager.buttonControl(R.id.save_button);
    }

    @Override
    public ButtonControl deleteButton() {
        return controlManager.buttonControl(R.id.delete_button);
    }

    @Override
    public ButtonControl sendReportButton() {
        return controlManager.buttonControl(R.id.send_report_button);
    }

    @Override
    public TextInputControl nameTextInput() {
        return controlManager.textInputControl(R.id.name_input);
    }

    /**
     * Shows the read-only state: name label visible, name input hidden, collapsed save button
     * shown, close button and scroll layout hidden.
     */
    @Override
    public void switchToViewMode() {
        nameLabel().show(true);
        nameTextInput().hide(true);
        collapsedSaveButton().show(true);
        closeButton().hide(true);

        // The keyboard is hidden only when the current activity is an OndagoActivity; with any
        // other activity, or none, this step is skipped.
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null && baseActivity instanceof OndagoActivity) {
            ((OndagoActivity) baseActivity).hideKeyboard();
        }

        verticalScrollLayout().hide(true);

        // Buttons
        Button selectCategoryButton = (Button)findViewById(R.id.change_icon_button);
        selectCategoryButton.setVisibility(View.GONE);

        // The expanded toolbar is not registered with the control manager, so it is toggled here
        // by direct lookup.
        LinearLayout expandedToolbarLayout = (LinearLayout)findViewById(R.id.expanded_toolbar);
        expandedToolbarLayout.setVisibility(View.GONE);

        ImageButton shareButton = (ImageButton)findViewById(R.id.share_information_button);
        shareButton.setVisibility(View.GONE);
    }

    /**
     * Mirror of switchToViewMode; the keyboard is left as it is and the expanded toolbar is shown.
     */
    @Override
    public void switchToEditMode() {
        nameLabel().hide(true);
        nameTextInput().show(true);
        collapsedSaveButton().hide(true);
        closeButton().show(true);

        verticalScrollLayout().show(true);

        // Buttons
        Button selectCategoryButton = (Button)findViewById(R.id.change_icon_button);
        selectCategoryButton.setVisibility(View.GONE);

        LinearLayout expandedToolbarLayout = (LinearLayout)findViewById(R.id.expanded_toolbar);
        expandedToolbarLayout.setVisibility(View.VISIBLE);

        ImageButton shareButton = (ImageButton)findViewById(R.id.share_information_button);
        shareButton.setVisibility(View.GONE);
    }

    /**
     * The same alert instance is returned on every call, so any state the controller puts on it
     * carries over between uses.
     */
    @Override
    public AlertWithButtonsControl askForLoginAlert() {
        return askForLoginAlertImpl;
    }

    @Override
    public AlertWithYesNoButtonControl deleteConfirmAlert() {
        return deleteConfirmAlertImpl;
    }

    @Override
    public AlertWithYesNoButtonControl deletePhotoConfirmAlert() {
        return deletePhotoConfirmAlertImpl;
    }

    @Override
    public AlertWithOkButtonControl errorAlert() {
        return errorAlertImpl;
    }

    @Override
    public AlertWithOkButtonControl infoAlert() {
        return infoAlertImpl;
    }

    @Override
    public AlertWithOkButtonControl actionConfirmationAlert() {
        return actionConfirmationAlertImpl;
    }

    @Override
    public AlertWithYesNoButtonControl confirmSendReportAlert() {
        return confirmSendReportAlertImpl;
    }

    @Override
    public AlertWithOkButtonControl successAlert() {
        return successAlertImpl;
    }
}
