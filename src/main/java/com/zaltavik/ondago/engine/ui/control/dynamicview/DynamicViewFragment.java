/*
 * Hosts one dynamic view inside a white, padded FrameLayout and connects it to a
 * DynamicViewController that fills it. onCreateView reads the id from the fragment arguments. It
 * then registers the frame with a NativeControlImplManager under CONTAINER_VIEW_ID and builds an
 * alert control. Finally it creates the controller with the engine's services and calls setup with
 * the id. The controller then calls back through setTitle, dynamicViewContainer and alertControl,
 * so the manager and alert are created before setup runs.
 */
package com.zaltavik.ondago.engine.ui.control.dynamicview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.dynamicview.DynamicViewController;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class DynamicViewFragment extends Fragment implements DynamicViewController.DynamicViewControllerView {

    private final static String PARAM_DYNAMIC_VIEW_ID = "dynamicViewId";
    /**
     * Key under which the root frame is registered and later looked up as the group container;
     * both uses must agree.
     */
    private final static int CONTAINER_VIEW_ID = 0;

    private DynamicViewController controller;
    private String dynamicViewId;
    private FrameLayout view;
    private NativeControlImplManager controlManager;
    private AlertWithOkButtonControlImpl alertWithOkButton;

    /**
     * Use this instead of the constructor: onCreateView reads the id from the arguments bundle,
     * and a fragment built without arguments would fail there on a null bundle.
     */
    public static DynamicViewFragment newInstance(String dynamicViewId) {
        Bundle args = new Bundle();
        args.putString(PARAM_DYNAMIC_VIEW_ID, dynamicViewId);

        DynamicViewFragment fragment = new DynamicViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Whatever is set here is replaced in onCreateView by the value from the arguments bundle.
     */
    public void setup(String dynamicViewId) {
        this.dynamicViewId = dynamicViewId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Arguments survive fragment recreation, so the id is read from them each time the view is
        // built.
        this.dynamicViewId = this.getArguments().getString(PARAM_DYNAMIC_VIEW_ID);

        this.view = new FrameLayout(this.getContext());
        this.view.setBackgroundColor(Color.WHITE);
        this.view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Padding is in raw pixels, 10 on every side, not density-independent units.
        this.view.setPadding(10, 10, 10, 10);
        // A clickable view consumes touches, so taps on empty areas do not fall through to views
        // behind the fragment.
        this.view.setClickable(true);

        this.controlManager = new NativeControlImplManager();
        this.controlManager.addControl(CONTAINER_VIEW_ID, this.view);

        this.alertWithOkButton = new AlertWithOkButtonControlImpl(this.getContext());

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        // A new controller is built each time the view is created, so it always works on the
        // current frame and control manager.
        this.controller = new DynamicViewController(this, engine.dynamicViewFactory(), engine.dynamicViewDatasource(),
                engine.asyncManager(), engine.authenticationManager(), engine.userManager(), engine.firebaseManager(),
                engine.settingsManager(), engine.navigationManager());
        this.controller.setup(this.dynamicViewId);

        return this.view;
    }

    @Override
    public void setTitle(String title) {
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public GroupControl dynamicViewContainer() {
        // Returns the group control for the root frame registered in onCreateView, so the
        // controller's children end up inside that FrameLayout.
        return this.controlManager.groupControl(CONTAINER_VIEW_ID);
    }

    @Override
    public AlertWithOkButtonControl alertControl() {
        return this.alertWithOkButton;
    }

}
