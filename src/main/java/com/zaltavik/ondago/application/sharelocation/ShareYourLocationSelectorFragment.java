/*
 * Presents a bottom sheet for location sharing and wraps its layout's widgets as controls that a
 * shared controller drives through the view methods below. The host must call setup first: it only
 * stores the map and friend arguments, and setupDialog later builds the controller and hands those
 * stored values to it. Each accessor looks its control up by layout id in the manager filled
 * during setupDialog, so none of them works before the dialog is set up. Selecting a friend row or
 * pressing either of the two buttons dismisses the sheet.
 */
package com.zaltavik.ondago.application.sharelocation;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.raldelio.ondagocommon.application.sharelocation.ShareYourLocationSelectorController;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

import java.util.List;

public class ShareYourLocationSelectorFragment extends BottomSheetDialogFragment implements ShareYourLocationSelectorController.ShareYourLocationSelectorView
{
    /**
     * Created in setupDialog with this fragment as its view, so the controller reaches every
     * control through the accessors below.
     */
    private ShareYourLocationSelectorController controller;

    /**
     * Built once per dialog setup; simpleAlert returns this same instance on every call rather
     * than a new one.
     */
    private AlertWithOkButtonControl alertControlImpl;
    /**
     * Maps layout ids to wrapped widgets; it is filled only in setupDialog, and reset and every
     * id-based accessor read from it.
     */
    private NativeControlImplManager controlManager;

    /**
     * These arguments are copied in by setup and forwarded unchanged to the controller; they stay
     * null if setup was not called before the dialog is created.
     */
    private String mapBundleId;
    private String mapId;
    private String fromDeepLink;
    private List<SharedLocation> visibleFriends;
    private List<SharedLocation> notVisibleFriends;

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);
        // The root is inflated with no parent, so it only gains a parent once setContentView
        // attaches it to the dialog.
        View contentView = View.inflate(getContext(), R.layout.fragment_share_your_location_selector, null);
        dialog.setContentView(contentView);

        alertControlImpl = new AlertWithOkButtonControlImpl(getContext());

        controlManager = new NativeControlImplManager();
        // Each widget is registered under its own layout id, and the accessors below look up these
        // same ids, so an id dropped here leaves its accessor with nothing to return.
        controlManager.addControl(R.id.network_required_label, contentView.findViewById(R.id.network_required_label));
        controlManager.addControl(R.id.share_location_title_label, contentView.findViewById(R.id.share_location_title_label));
        controlManager.addControl(R.id.friends_list, contentView.findViewById(R.id.friends_list));
        controlManager.addControl(R.id.add_friends_button, contentView.findViewById(R.id.add_friends_button));
        controlManager.addControl(R.id.upgrade_to_premium_button, contentView.findViewById(R.id.upgrade_to_premium_button));
        controlManager.addControl(R.id.loading_indicator, contentView.findViewById(R.id.loading_indicator));
        controlManager.addControl(R.id.share_location_master_switch, contentView.findViewById(R.id.share_location_master_switch));
        controlManager.addControl(R.id.shared_locations_label, contentView.findViewById(R.id.shared_locations_label));
        controlManager.addControl(R.id.sign_in_button, contentView.findViewById(R.id.sign_in_button));
        controlManager.addControl(R.id.ondago_plus_logo, contentView.findViewById(R.id.ondago_plus_logo));

        // The engine comes from the application singleton, and the controller takes this fragment
        // as its view together with the engine's managers.
        final OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        this.controller = new ShareYourLocationSelectorController(this,
                engine.navigationManager(),
                engine.resourceManager(),
                engine.genericBitmapFactory(),
                engine.networkManager(),
                engine.authenticationManager(),
                engine.iapManager(),
                engine.settingsManager(),
                engine.gpsManager(),
                engine.shareLocationManager(),
                engine.asyncManager(),
                engine.appStateManager(),
                engine.applicationConfiguration());

        // Passes the values stored by setup; because this runs inside setupDialog, setup has to be
        // called before the dialog is created for them to arrive.
        this.controller.setup(this.mapBundleId,
                this.mapId,
                this.fromDeepLink,
                this.visibleFriends,
                this.notVisibleFriends);

        // Pressing add-friends closes the sheet; the upgrade button and row selection below are
        // given the same dismissal.
        controlManager.buttonControl(R.id.add_friends_button).addClickListener(new ButtonControl.OnClickListener()
        {
            @Override
            public void onClick(ButtonControl control)
            {
                ShareYourLocationSelectorFragment.this.dismiss();
            }
        });

        controlManager.buttonControl(R.id.upgrade_to_premium_button).addClickListener(new ButtonControl.OnClickListener()
        {
            @Override
            public void onClick(ButtonControl control)
            {
                ShareYourLocationSelectorFragment.this.dismiss();
            }
        });

        // Every row index leads to the same dismissal; the index itself is not used here.
        controlManager.simpleListControl(R.id.friends_list).addOnRowSelectedListener(new SimpleListControl.OnRowSelectedListener()
        {
            @Override
            public void onRowSelected(int index)
            {
                ShareYourLocationSelectorFragment.this.dismiss();
            }
        });

        // The behavior is taken from the content view's parent, which exists only after
        // setContentView has run above.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) contentView.getParent());
        float density = getResources().getDisplayMetrics().density;
        // The peek height is 425 density-independent pixels converted to pixels: at density 2.0
        // this is 850 px, and at 1.5 it is 637.5, rounded to 638.
        behavior.setPeekHeight(Math.round(425f * density));
        // With hiding disabled the sheet cannot be dragged into the hidden state, so it closes
        // through dismiss instead.
        behavior.setHideable(false);
        contentView.requestLayout();
    }

    /**
     * Only stores the arguments; they reach the controller when setupDialog runs, so values set
     * after that are not passed to the controller already built.
     */
    public void setup(String mapBundleId, String mapId, String fromDeepLink, List<SharedLocation> visibleFriends, List<SharedLocation> notVisibleFriends)
    {
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.fromDeepLink = fromDeepLink;
        this.visibleFriends = visibleFriends;
        this.notVisibleFriends = notVisibleFriends;
    }

    @Override
    public void reset()
    {
        // Delegates to the manager, which resets the controls registered in setupDialog.
        controlManager.resetControls();
    }

    @Override
    public LabelControl networkRequiredLabel()
    {
        return controlManager.labelControl(R.id.network_required_label);
    }

    @Override
    public LabelControl shareLocationTitleLabel()
    {
        return controlManager.labelControl(R.id.share_location_title_label);
    }

    @Override
    public LabelControl friendsListTitleLabel()
    {
        return controlManager.labelControl(R.id.shared_locations_label);
    }

    @Override
    public SimpleListControl friendsList()
    {
        return controlManager.simpleListControl(R.id.friends_list);
    }

    @Override
    public ButtonControl addFriendsButton()
    {
        return controlManager.buttonControl(R.id.add_friends_button);
    }

    @Override
    public ButtonControl upgradeToPremiumButton()
    {
        return controlManager.buttonControl(R.id.upgrade_to_premium_button);
    }

    @Override
    public LoadingIndicatorControl loadingIndicator()
    {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    @Override
    public SwitchControl shareLocationMasterSwitch()
    {
        return controlManager.switchControl(R.id.share_location_master_switch);
    }

    @Override
    public ButtonControl signInButton()
    {
        return controlManager.buttonControl(R.id.sign_in_button);
    }

    @Override
    public AlertWithOkButtonControl simpleAlert()
    {
        // Unlike the other accessors, this one is not looked up by id; it returns the alert
        // created in setupDialog.
        return alertControlImpl;
    }

    @Override
    public ImageControl ondagoPlusLogoImage()
    {
        return controlManager.imageControl(R.id.ondago_plus_logo);
    }
}
