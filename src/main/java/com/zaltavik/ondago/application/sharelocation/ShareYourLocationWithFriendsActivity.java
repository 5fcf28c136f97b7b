/*
 * Hosts the screen for sharing location with friends: onCreate registers the layout's widgets,
 * builds five alerts that are reused for the life of the activity and creates a shared controller
 * that drives everything through the view methods below. Two optional intent extras, a friend
 * request id and a deep-link value, are read once and handed to the controller's setup. Lifecycle
 * events are forwarded to the controller: activation on resume, and dismissal on pause and again
 * on destroy. As a deep-link receiver, it leaves the decision whether a link targets this screen
 * to the controller.
 */
package com.zaltavik.ondago.application.sharelocation;

import android.os.Bundle;

import com.raldelio.ondagocommon.application.sharelocation.ShareYourLocationWithFriendsController;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SeekBarControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ShareYourLocationWithFriendsActivity extends OndagoActivity implements ShareYourLocationWithFriendsController.ShareYourLocationWithFriendsView, DeepLinkReceiver
{
    /**
     * Intent extra keys read in onCreate; code starting this activity has to use these same
     * strings for the values to arrive.
     */
    public static final String PARAM_FRIEND_REQUEST_ID = "friendRequestId";
    public static final String PARAM_FROM_DEEP_LINK = "fromDeepLink";

    private ShareYourLocationWithFriendsController controller;

    /**
     * Holds the wrapped widgets by layout id; the id-based accessors read from it, so it has to be
     * filled before the controller asks for any control.
     */
    private NativeControlImplManager controlManager;
    /**
     * These alerts are created once in onCreate and each accessor returns the same instance, so
     * the controller keeps working with one object per alert.
     */
    private AlertWithInputControl addNewFriendInputAlert;
    private AlertWithYesNoButtonControl acceptFriendRequestAlert;
    private AlertWithButtonsControl buyPremiumAlert;
    private AlertWithYesNoButtonControl deleteFriendRequestAlert;
    private AlertWithYesNoButtonControl deleteFriendAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_your_location_with_friends);

        // getStringExtra yields null when an extra is absent, so either value can reach
        // controller.setup as null.
        String friendRequestId = getIntent().getStringExtra(PARAM_FRIEND_REQUEST_ID);
        String fromDeepLink = getIntent().getStringExtra(PARAM_FROM_DEEP_LINK);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        controlManager = new NativeControlImplManager();
        controlManager.addControl(R.id.master_switch, findViewById(R.id.master_switch));
        controlManager.addControl(R.id.master_switch_label, findViewById(R.id.master_switch_label));
        controlManager.addControl(R.id.update_interval_label, findViewById(R.id.update_interval_label));
        controlManager.addControl(R.id.update_interval_value, findViewById(R.id.update_interval_value));
        controlManager.addControl(R.id.update_interval_seekbar, findViewById(R.id.update_interval_seekbar));
        controlManager.addControl(R.id.verify_network_coverage_label, findViewById(R.id.verify_network_coverage_label));
        // Group containers go through addGroupControl and are read back with groupControl, not
        // with the per-type lookups used for single widgets.
        controlManager.addGroupControl(R.id.not_signed_in_group, findViewById(R.id.not_signed_in_group));
        controlManager.addControl(R.id.you_must_first_sign_in_label, findViewById(R.id.you_must_first_sign_in_label));
        controlManager.addControl(R.id.connect_button, findViewById(R.id.connect_button));
        controlManager.addGroupControl(R.id.signed_in_group, findViewById(R.id.signed_in_group));
        controlManager.addControl(R.id.friends_list_label, findViewById(R.id.friends_list_label));
        controlManager.addControl(R.id.add_friend_button, findViewById(R.id.add_friend_button));
        controlManager.addControl(R.id.friends_list, findViewById(R.id.friends_list));
        controlManager.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator));

        // Every alert takes this activity as its context; the delete-request and delete-friend
        // confirmations are two separate yes/no instances, not one shared one.
        addNewFriendInputAlert = controlManager.newAlertWithInputControl(this);
        acceptFriendRequestAlert = controlManager.newAlertWithYesNoButtonControl(this);
        buyPremiumAlert = controlManager.newAlertWithButtonsControl(this);
        deleteFriendRequestAlert = controlManager.newAlertWithYesNoButtonControl(this);
        deleteFriendAlert = controlManager.newAlertWithYesNoButtonControl(this);

        // ondagoEngine comes from the base activity; the controller receives this activity as its
        // view plus the managers it uses.
        final OndagoEngine engine = ondagoEngine();
        controller = new ShareYourLocationWithFriendsController(this,
                engine.shareLocationManager(),
                engine.resourceManager(),
                engine.authenticationManager(),
                engine.userManager(),
                engine.asyncManager(),
                engine.networkManager(),
                engine.settingsManager(),
                engine.genericBitmapFactory(),
                engine.navigationManager(),
                engine.iapManager(),
                engine.appStateManager(),
                engine.applicationConfiguration(),
                engine.featureAvailabilityManager(),
                engine.alertManager());

        // Runs after every control and alert is registered, so any accessor the controller calls
        // during setup finds its control.
        controller.setup(friendRequestId, fromDeepLink);
    }

    @Override
    public void setTitle(String title)
    {
        // Passes the title supplied through the view interface to the superclass implementation.
        super.setTitle(title);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each time the screen returns to the foreground the controller is told it is active
        // again; onPause reports the opposite.
        controller.handleControllerActivated();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        controller.handleControllerDismissed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissal is reported here as well as in onPause, and since onPause runs before
        // onDestroy, the controller receives it twice when the activity finishes.
        controller.handleControllerDismissed();
    }

    @Override
    public GroupControl authenticatedUserControlsGroup()
    {
        // Both groups are read by id from the manager, where addGroupControl registered them in
        // onCreate.
        return controlManager.groupControl(R.id.signed_in_group);
    }

    @Override
    public GroupControl unauthenticatedUserControlsGroup()
    {
        return controlManager.groupControl(R.id.not_signed_in_group);
    }

    @Override
    public LabelControl youMustFirstLoginLabel()
    {
        return controlManager.labelControl(R.id.you_must_first_sign_in_label);
    }

    @Override
    public ButtonControl loginFirstButton()
    {
        return controlManager.buttonControl(R.id.connect_button);
    }

    @Override
    public ButtonControl addNewFriendButton()
    {
        return controlManager.buttonControl(R.id.add_friend_button);
    }

    @Override
    public LabelControl addedFriendsListLabel()
    {
        return controlManager.labelControl(R.id.friends_list_label);
    }

    @Override
    public SimpleListControl addedFriendsList()
    {
        return controlManager.simpleListControl(R.id.friends_list);
    }

    @Override
    public AlertWithInputControl addNewFriendInputAlert()
    {
        return addNewFriendInputAlert;
    }

    @Override
    public LabelControl verifyNetworkCoverageLabel()
    {
        return controlManager.labelControl(R.id.verify_network_coverage_label);
    }

    @Override
    public LabelControl shareMasterSwitchLabel()
    {
        return controlManager.labelControl(R.id.master_switch_label);
    }

    @Override
    public SwitchControl shareMasterSwitch()
    {
        return controlManager.switchControl(R.id.master_switch);
    }

    @Override
    public LabelControl updateIntervalLabel()
    {
        return controlManager.labelControl(R.id.update_interval_label);
    }

    @Override
    public LabelControl updateIntervalValueLabel()
    {
        return controlManager.labelControl(R.id.update_interval_value);
    }

    @Override
    public SeekBarControl updateIntervalSeekBar()
    {
        return controlManager.seekBarControl(R.id.update_interval_seekbar);
    }

    /**
     * Unlike the other alerts, a new instance is built on every call, so settings made on one
     * returned alert do not carry over to the next.
     */
    @Override
    public AlertWithOkButtonControl simpleAlert()
    {
        return controlManager.newAlertWithOkButtonControl(this);
    }

    @Override
    public AlertWithYesNoButtonControl acceptFriendRequestAlert()
    {
        return acceptFriendRequestAlert;
    }

    @Override
    public AlertWithButtonsControl buyPremiumAlert()
    {
        return buyPremiumAlert;
    }

    @Override
    public LoadingIndicatorControl loadingIndicator()
    {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    @Override
    public AlertWithYesNoButtonControl deleteFriendRequestAlert()
    {
        return deleteFriendRequestAlert;
    }

    @Override
    public AlertWithYesNoButtonControl deleteFriendAlert()
    {
        return deleteFriendAlert;
    }

    @Override
    public void reset()
    {
        // Delegates to the manager, which resets the controls registered in onCreate.
        controlManager.resetControls();
    }

    @Override
    public String getBasePathForHTMLContent()
    {
        // Returns null: this screen supplies no base path for HTML content.
        return null;
    }

    @Override
    public boolean processUrlIfLinkLeadsHere(DeepLinkInfo deepLinkInfo)
    {
        // The controller decides whether the link targets this screen, and its boolean is passed
        // back unchanged to the caller dispatching the link.
        return controller.processUrlIfLinkLeadsHere(deepLinkInfo);
    }
}
