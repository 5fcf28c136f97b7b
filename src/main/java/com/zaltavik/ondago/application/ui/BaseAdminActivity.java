/*
 * Provides a base screen for admin editing with a language selector, a scrolling container, an
 * error label and a bottom toolbar with save and delete buttons. onCreate sets the layout returned
 * by layoutView(), finds six views by id and registers them with a NativeControlImplManager. It
 * also creates an error alert and a delete confirmation alert through that manager. The public
 * accessors read controls back from the manager by the same ids, so they are usable only after
 * onCreate. A subclass that overrides layoutView must supply a layout with views of the same ids
 * and types, since the typed findViewById calls cast to those types.
 */
package com.zaltavik.ondago.application.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.SingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.engine.ui.control.view.SingleSelectorView;

public class BaseAdminActivity extends OndagoActivity {

    /**
     * Views found in onCreate; they are used only to register them with controlManager, and
     * callers use the control accessors instead.
     */
    private SingleSelectorView languageSelectorView;
    private RecyclerView containerRecyclerView;
    private TextView globalErrorLabel;
    private LinearLayout bottomToolbar;
    private Button saveButton;
    private Button deleteButton;

    private NativeControlImplManager controlManager;

    private AlertWithOkButtonControl errorAlert;
    private AlertWithYesNoButtonControl deleteConfirmationAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutView() is called here during super.onCreate of any subclass, so an override runs
        // before the subclass's own onCreate body and cannot rely on state set there.
        setContentView(layoutView());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        languageSelectorView = findViewById(R.id.language_selector_control);
        containerRecyclerView = findViewById(R.id.container_recycler_view);
        globalErrorLabel = findViewById(R.id.global_error_label);
        bottomToolbar = findViewById(R.id.bottom_toolbar);
        saveButton = findViewById(R.id.save_button);
        deleteButton = findViewById(R.id.delete_button);

        // setup component manager
        controlManager = new NativeControlImplManager();
        controlManager.addControl(R.id.language_selector_control, languageSelectorView);
        controlManager.addControl(R.id.global_error_label, globalErrorLabel);
        controlManager.addGroupControl(R.id.bottom_toolbar, bottomToolbar);
        controlManager.addControl(R.id.save_button, saveButton);
        controlManager.addControl(R.id.delete_button, deleteButton);
        // The RecyclerView is registered as a vertical scroll layout, which container() reads back
        // as a VerticalScrollLayoutControl.
        controlManager.addVerticalScrollLayout(R.id.container_recycler_view, containerRecyclerView);

        // setup interfaces
        errorAlert = controlManager.newAlertWithOkButtonControl(this);
        // Both alerts are built by the manager with this activity as context; errorAlert() and
        // deleteConfirmationAlert() return null before onCreate.
        deleteConfirmationAlert = controlManager.newAlertWithYesNoButtonControl(this);
    }

    /**
     * A public String overload that delegates to Activity.setTitle(CharSequence).
     */
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Each accessor looks its control up by id on every call; the id must match the one registered
     * in onCreate.
     */
    public SingleSelectorControl languageSelector() {
        return controlManager.singleSelectorControl(R.id.language_selector_control);
    }

    public VerticalScrollLayoutControl container() {
        return controlManager.verticalScrollLayoutControl(R.id.container_recycler_view);
    }

    public LabelControl globalErrorLabel() {
        return controlManager.labelControl(R.id.global_error_label);
    }

    public GroupControl bottomToolbarGroup() {
        return controlManager.groupControl(R.id.bottom_toolbar);
    }

    public ButtonControl saveButton() {
        return controlManager.buttonControl(R.id.save_button);
    }

    public ButtonControl deleteButton() {
        return controlManager.buttonControl(R.id.delete_button);
    }

    public AlertWithOkButtonControl errorAlert() {
        return errorAlert;
    }

    public AlertWithYesNoButtonControl deleteConfirmationAlert() {
        return deleteConfirmationAlert;
    }

    /**
     * Subclasses can override this method to select a different layout
     */
    protected int layoutView() {
        return R.layout.activity_admin;
    }
}
