/*
 * Bottom-sheet dialog that offers to share your location or to receive shared locations; it acts
 * as the view for ShareOrReceiveLocationDialogController. The caller passes the map ids and the
 * event flag through setup. Those values are saved in onSaveInstanceState and read back in
 * onCreate, so a recreated fragment keeps them. setupDialog inflates the layout, registers four
 * views, builds the controller with the application's engine and hands it the stored values. Each
 * of the two buttons dismisses the sheet, and after the first layout pass all buttons get the
 * width of the widest one.
 */
package com.zaltavik.ondago.application.sharelocation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.raldelio.ondagocommon.application.sharelocation.ShareOrReceiveLocationDialogController;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ShareOrReceiveLocationDialogFragment extends BottomSheetDialogFragment implements ShareOrReceiveLocationDialogController.ShareOrReceiveLocationDialogView {

    private BottomSheetBehavior behavior;

    /**
     * Values set by setup and persisted across recreation; setupDialog hands them to the
     * controller.
     */
    private boolean forEvents;
    private String mapBundleId;
    private String mapId;

    private NativeControlImplManager controlManager;
    private ShareOrReceiveLocationDialogController controller;

    /**
     * Must be called before the dialog is built, because setupDialog reads these fields. Without
     * it they stay null and false.
     */
    public void setup(String mapBundleId, String mapId, boolean forEvents){
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.forEvents = forEvents;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, and the values from setup are kept; on
        // recreation the keys written in onSaveInstanceState replace them.
        if (savedInstanceState != null) {
            this.mapBundleId = savedInstanceState.getString("mapBundleId");
            this.mapId = savedInstanceState.getString("mapId");
            this.forEvents = savedInstanceState.getBoolean("forEvents");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreate, or restored fields come back null or false.
        outState.putString("mapBundleId", this.mapBundleId);
        outState.putString("mapId", this.mapId);
        outState.putBoolean("forEvents", this.forEvents);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Back presses and outside taps no longer close the sheet; only dismiss() calls, such as
        // the two button listeners, close it.
        setCancelable(false);

        View view = View.inflate(getContext(), R.layout.fragment_share_or_receive_location_dialog, null);
        dialog.setContentView(view);

        // Views are registered before the controller is built, so the controller's setup can
        // already reach them through the accessors.
        initializeControlManager(view);

        // Unlike the activities, a fragment has no ondagoEngine() helper, so it takes the engine
        // from the application singleton.
        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        controller = new ShareOrReceiveLocationDialogController(this, engine.resourceManager(), engine.navigationManager());
        controller.setup(this.forEvents, this.mapBundleId, this.mapId);

        //Once laid out, give every button the width of the widest one.
        final LinearLayout layout = view.findViewById(R.id.share_or_receive_container_layout);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself on the first callback so widths are set only once;
                // setWidth causes another layout pass, and without removal it would fire again.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // First pass finds the largest width among Button children only; for buttons 200
                // and 320 pixels wide, maxWidth ends at 320.
                int maxWidth = 0;
                for(int i = 0; i < layout.getChildCount(); i++){
                    View child = layout.getChildAt(i);
                    if (child instanceof Button){
                        if (child.getWidth() > maxWidth){
                            maxWidth = child.getWidth();
                        }
                    }
                }

                // Second pass sets each Button to maxWidth, 320 in that example; other children
                // keep their size.
                for(int i = 0; i < layout.getChildCount(); i++){
                    View child = layout.getChildAt(i);
                    if (child instanceof Button){
                        ((Button) child).setWidth(maxWidth);
                    }
                }
            }
        });
    }

    private void initializeControlManager(View view){

        this.controlManager = new NativeControlImplManager();

        this.controlManager.addControl(R.id.instruction_label, view.findViewById(R.id.instruction_label));
        this.controlManager.addControl(R.id.share_your_location_button, view.findViewById(R.id.share_your_location_button));
        this.controlManager.addControl(R.id.receive_shared_locations_button, view.findViewById(R.id.receive_shared_locations_button));
        this.controlManager.addControl(R.id.sponsor_logo_image, view.findViewById(R.id.sponsor_logo_image));

        // Either button closes the sheet; these listeners are added before the controller exists.
        this.controlManager.buttonControl(R.id.share_your_location_button).addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                dismiss();
            }
        });

        this.controlManager.buttonControl(R.id.receive_shared_locations_button).addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                dismiss();
            }
        });
    }

    @Override
    public LabelControl instructionLabel() {
        return this.controlManager.labelControl(R.id.instruction_label);
    }

    @Override
    public ButtonControl shareYourLocationButton() {
        return this.controlManager.buttonControl(R.id.share_your_location_button);
    }

    /**
     * The accessor name says received, but it returns the receive_shared_locations_button control.
     */
    @Override
    public ButtonControl receivedSharedLocationButton() {
        return this.controlManager.buttonControl(R.id.receive_shared_locations_button);
    }

    @Override
    public ImageControl sponsorLogoImage() {
        return this.controlManager.imageControl(R.id.sponsor_logo_image);
    }

    @Override
    public void reset() {
        this.controlManager.resetControls();
    }
}
