/*
 * Shows the user account screen as a preference list and hands its widgets to a shared
 * UserAccountDetailController through the UserAccountDetailView getters. onCreate installs
 * ContentFragment, whose preference XML is chosen by a configuration flag. onResume then waits
 * until the preference views exist, either at once or through bind callbacks, before prepare()
 * registers the native views in a NativeControlImplManager, wraps list rows in
 * ForPreferenceButtonControlImpl, and builds and sets up the controller. The sign-out button is
 * registered only after that, followed by setupLogoutButton(). Most getters read from the manager
 * by resource id, so they need prepare() to have run.
 */
package com.zaltavik.ondago.application.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.raldelio.ondagocommon.application.authentication.UserAccountDetailController;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.authentication.AuthenticationSystemImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller reads and drives the screen through the getters below, while the activity only
 * supplies controls and reacts to lifecycle events.
 */
public class UserAccountDetailActivity extends OndagoActivity implements UserAccountDetailController.UserAccountDetailView {

    /**
     * Replaced by every prepare() call and null until the first one, so the id-based getters and
     * reset() depend on prepare() having run.
     */
    private NativeControlImplManager        controlsManager;
    private UserAccountDetailController     controller;
    /**
     * Hosts the preference list; its findPreference lookups by key are how this activity reaches
     * each row and the views inside it.
     */
    private ContentFragment                 contentFragment;

    /**
     * Button controls backed by preference rows rather than native views; each one is recreated by
     * prepare(), so references held from an earlier call point at old wrappers.
     */
    private ForPreferenceButtonControlImpl  shareYourLocationButtonControl;
    private ForPreferenceButtonControlImpl  equipmentListButtonControl;
    private ForPreferenceButtonControlImpl  messageListButtonControl;
    private ForPreferenceButtonControlImpl  activityListButtonControl;
    private ForPreferenceButtonControlImpl  subscribeToOurNewsletterButtonControl;
    private ForPreferenceButtonControlImpl  changePasswordButtonControl;
    private ForPreferenceButtonControlImpl  changeUserPictureButtonControl;
    private ForPreferenceButtonControlImpl  changeUserNameButtonControl;
    private ForPreferenceButtonControlImpl  changeEmailButtonControl;
    private ForPreferenceButtonControlImpl  deleteUserAccountButtonControl;

    /**
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(this.ondagoEngine().resourceManager().getString("user_account_detail_title"));

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setContentView(R.layout.activity_user_account_detail);

        // The fragment replaces the content of the signed_in_group container, so the preference
        // list sits inside the view that signedInGroup() returns.
        contentFragment = new ContentFragment();
        this.getFragmentManager().beginTransaction().replace(R.id.signed_in_group, contentFragment).commit();
    }

    /**
     * Runs on every resume, so each resume rebuilds the manager, the preference button wrappers
     * and the controller.
     */
    protected void onResume() {
        super.onResume();

        final UserAccountInformationPreference userAccountInformationPreference =
                (UserAccountInformationPreference)contentFragment.findPreference("user_account_information_preference");

        final ButtonPreference signOutButtonPreference = (ButtonPreference)contentFragment.findPreference("sign_out");

        // If either preference is missing from the loaded XML, neither prepare() nor
        // setupLogoutButton() runs and the screen is left unwired.
        if (userAccountInformationPreference != null && signOutButtonPreference != null) {
            // Both preferences already hold views from an earlier bind, so setup runs straight
            // away; the sign-out button is added after prepare() because prepare() replaces
            // controlsManager with a new, empty one.
            if (userAccountInformationPreference.getUserIconImageView() != null
                && signOutButtonPreference.getCustomButton() != null) {
                prepare();
                controlsManager.addControl(R.id.sign_out_button, signOutButtonPreference.getCustomButton());
                controller.setupLogoutButton();
            } else {

                // Otherwise setup is deferred: once the account row binds its views prepare() can
                // read them, and only then is a callback placed on the sign-out row. Both
                // callbacks stay attached, so every later bind of these rows runs this chain
                // again.
                userAccountInformationPreference.setBindViewCallback(new UserAccountInformationPreference.BindViewCallback() {
                    @Override
                    public void handleBindViewCalled(UserAccountInformationPreference sender) {
                        prepare();

                        signOutButtonPreference.setBindViewCallback(new ButtonPreference.BindViewCallback() {
                            @Override
                            public void handleBindViewCalled(ButtonPreference sender) {
                                // On this path the sign-out button is added to the manager here, and
                                // setupLogoutButton() comes after it so the controller finds the
                                // button.
                                controlsManager.addControl(R.id.sign_out_button, signOutButtonPreference.getCustomButton());
                                controller.setupLogoutButton();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Precondition: the account row has been bound, because its getters return null until its
     * onBindView has run.
     */
    private void prepare() {
        final UserAccountInformationPreference userAccountInformationPreference =
                (UserAccountInformationPreference)contentFragment.findPreference("user_account_information_preference");

        final ButtonPreference signOutButtonPreference = (ButtonPreference)contentFragment.findPreference("sign_out");

        // A new manager each call, so controls from an earlier call, including sign_out_button,
        // are dropped and have to be added again by the caller.
        controlsManager = new NativeControlImplManager();
        // Views from the activity layout and from the bound account row share one registry keyed
        // by resource id; each getter below looks its control up by the same id.
        controlsManager.addControl(R.id.signed_in_group, this.findViewById(R.id.signed_in_group));
        controlsManager.addControl(R.id.user_icon_image_view, userAccountInformationPreference.getUserIconImageView());
        controlsManager.addControl(R.id.user_display_name_label, userAccountInformationPreference.getUserDisplayNameLabel());
        controlsManager.addControl(R.id.user_server_name_label, userAccountInformationPreference.getUserServerNameLabel());
        controlsManager.addControl(R.id.user_email_label, userAccountInformationPreference.getEmailLabel());
        controlsManager.addControl(R.id.progress_bar_photo, userAccountInformationPreference.getLoadingProgressBar());
        controlsManager.addControl(R.id.not_signed_in_group, this.findViewById(R.id.not_signed_in_group));
        controlsManager.addControl(R.id.ondago_logo_badge, this.findViewById(R.id.ondago_logo_badge));
        controlsManager.addControl(R.id.you_must_first_sign_in_label, this.findViewById(R.id.you_must_first_sign_in_label));
        controlsManager.addControl(R.id.connect_button, this.findViewById(R.id.connect_button));
        controlsManager.addControl(R.id.background_image, this.findViewById(R.id.background_image));
        controlsManager.addControl(R.id.create_ondago_account_button, this.findViewById(R.id.create_ondago_account_button));
        controlsManager.addControl(R.id.connect_with_facebook_button, this.findViewById(R.id.connect_with_facebook_button));
        controlsManager.addControl(R.id.connect_with_apple_button, this.findViewById(R.id.connect_with_apple_button));
        controlsManager.addControl(R.id.connect_with_google_button, this.findViewById(R.id.connect_with_google_button));


        // no such view from controlManager so custom control just for preference
        shareYourLocationButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("share_your_location"));
        // findPreference returns null for a key absent from the XML that was loaded; the wrapper
        // then ignores every call and its listeners never fire.
        equipmentListButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("equipment_list"));
        messageListButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("message_list"));
        activityListButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("activity_list"));
        subscribeToOurNewsletterButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("subscribe_to_our_newsletter"));
        changePasswordButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("change_password"));
        changeUserPictureButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("change_user_picture"));
        changeUserNameButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("change_user_name"));
        changeEmailButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("change_email"));
        deleteUserAccountButtonControl = new ForPreferenceButtonControlImpl(contentFragment.findPreference("delete_user_account"));

        OndagoEngine engine = this.ondagoEngine();
        this.controller = new UserAccountDetailController(
                this,
                engine.authenticationManager(),
                engine.navigationManager(),
                engine.resourceManager(),
                engine.genericBitmapFactory(),
                engine.analyticsManager(),
                engine.applicationConfiguration(),
                engine.cameraManager(),
                engine.firebaseManager(),
                engine.genericBitmapFactory(),
                engine.featureAvailabilityManager(),
                engine.alertManager(),
                engine.networkManager(),
                engine.auth0AuthenticationService(),
                engine.appStateManager()
        );
        // setup() runs last, after every control above exists, so any getter it calls can answer;
        // logoutButton() is the exception, since sign_out_button is only added after prepare()
        // returns.
        this.controller.setup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is passed on to the authentication singleton to
        // handle.
        AuthenticationSystemImpl.getInstance().handleUserLoginActivityResult(requestCode, resultCode, data);
    }


    /**
     * UserAccountDetailActivity
     */

    public void setTitle(String title) {
        // String overload that passes through to the platform's CharSequence setTitle.
        super.setTitle(title);
    }

    /**
     * UserAccountDetailView
     */

    @Override
    public GroupControl signedInGroup() {
        return controlsManager.groupControl(R.id.signed_in_group);
    }

    @Override
    public GroupControl notSignedInGroup() {
        return controlsManager.groupControl(R.id.not_signed_in_group);
    }

    @Override
    public ImageControl userImage() {
        return controlsManager.imageControl(R.id.user_icon_image_view);
    }

    @Override
    public LabelControl displayNameLabel() {
        return controlsManager.labelControl(R.id.user_display_name_label);
    }

    @Override
    public LabelControl serverNameLabel() {
        return controlsManager.labelControl(R.id.user_server_name_label);
    }

    @Override
    public LoadingIndicatorControl loadingImage() {
        return controlsManager.loadingIndicatorControl(R.id.progress_bar_photo);
    }

    @Override
    public LabelControl emailLabel() {
        return controlsManager.labelControl(R.id.user_email_label);
    }

    @Override
    public ButtonControl shareLocationButton() {
        // Preference-backed buttons are returned straight from their fields; a call after a new
        // prepare() gets the new wrapper.
        return shareYourLocationButtonControl;
    }

    @Override
    public ButtonControl equipmentListButton() {
        return equipmentListButtonControl;
    }

    @Override
    public ButtonControl messageListButton() {
        return messageListButtonControl;
    }

    @Override
    public ButtonControl myActivitiesButton() {
        return activityListButtonControl;
    }

    @Override
    public ButtonControl subscribeToNewsletterButton() {
        return subscribeToOurNewsletterButtonControl;
    }

    @Override
    public ButtonControl logoutButton() {
        // sign_out_button is registered in onResume, after prepare() has run.
        return controlsManager.buttonControl(R.id.sign_out_button);
    }

    @Override
    public ButtonControl changePasswordButton() {
        return changePasswordButtonControl;
    }

    @Override
    public ButtonControl changeUserPictureButton() {
        return changeUserPictureButtonControl;
    }

    @Override
    public ButtonControl changeUserNameButton() {
        return changeUserNameButtonControl;
    }

    @Override
    public ButtonControl changeEmailButton() {
        return changeEmailButtonControl;
    }

    @Override
    public ButtonControl deleteAccountButton() {
        return deleteUserAccountButtonControl;
    }



    @Override
    public ImageControl ondagoLogoBadgeImage() {
        return controlsManager.imageControl(R.id.ondago_logo_badge);
    }

    @Override
    public LabelControl youMustFirstSignInLabel() {
        return controlsManager.labelControl(R.id.you_must_first_sign_in_label);
    }

    @Override
    public ButtonControl signInButton() {
        return controlsManager.buttonControl(R.id.connect_button);
    }

    @Override
    public ButtonControl createAccountButton() {
        return controlsManager.buttonControl(R.id.create_ondago_account_button);
    }

    @Override
    public ButtonControl signInWithFacebookButton() {
        return controlsManager.buttonControl(R.id.connect_with_facebook_button);
    }

    @Override
    public ButtonControl signInWithAppleButton() {
        return controlsManager.buttonControl(R.id.connect_with_apple_button);
    }

    @Override
    public ButtonControl signInWithGoogleButton() {
        return controlsManager.buttonControl(R.id.connect_with_google_button);
    }

    @Override
    public ImageControl backgroundImage() {
        return controlsManager.imageControl(R.id.background_image);
    }




    /**
     * Resets the manager's controls and drops every listener on the ten preference wrappers; the
     * rows themselves keep their titles and enabled state.
     */
    @Override
    public void reset() {
        controlsManager.resetControls();

        shareYourLocationButtonControl.reset();
        equipmentListButtonControl.reset();
        messageListButtonControl.reset();
        activityListButtonControl.reset();
        subscribeToOurNewsletterButtonControl.reset();
        changePasswordButtonControl.reset();
        changeUserPictureButtonControl.reset();
        changeUserNameButtonControl.reset();
        changeEmailButtonControl.reset();
        deleteUserAccountButtonControl.reset();
    }

    /**
     * Adapts a preference row to ButtonControl: title, enabled state, hiding and click listeners
     * are carried over to the row. With a null preference every member leaves the screen
     * untouched.
     */
    private class ForPreferenceButtonControlImpl implements ButtonControl {

        /**
         * Listeners are called in the order they were added.
         */
        private List<ButtonControl.OnClickListener> listeners = new ArrayList<>();
        private Preference preference;

        public ForPreferenceButtonControlImpl(Preference preference) {
            this.preference = preference;

            if (preference != null) {
                // The row's click is what triggers the listeners: each click calls every listener
                // with this wrapper as sender and returns true, marking the click as handled so
                // the preference does no default handling of its own.
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        for (OnClickListener listener : listeners) {
                            listener.onClick(ForPreferenceButtonControlImpl.this);
                        }

                        return true;
                    }
                });
            }
        }


        @Override
        public String getId() {
            return null;
        }

        @Override
        public void setId(String str) {

        }

        @Override
        public void setImage(GenericBitmap image) {

        }

        @Override
        public void setTitle(String title) {
            if (preference != null) preference.setTitle(title);
        }

        @Override
        public void setTitleColor(String colorHex) {

        }

        @Override
        public void setTitleSize(int size) {

        }

        @Override
        public void enable() {
            if (preference != null) preference.setEnabled(true);
        }

        @Override
        public void disable() {
            if (preference != null) preference.setEnabled(false);
        }

        @Override
        public void addClickListener(ButtonControl.OnClickListener listener) {
            // contains() compares with equals, so adding the same listener twice keeps one entry
            // and a click calls it once.
            if (listeners.contains(listener) == false)
                listeners.add(listener);
        }

        @Override
        public void setClickListener(ButtonControl.OnClickListener listener) {
            // Replaces rather than adds: reset() empties the list first, so exactly one listener
            // remains afterwards.
            reset();
            addClickListener(listener);
        }

        @Override
        public void setTouchDownListener(OnTouchDownListener listener) {

        }

        @Override
        public void setBackgroundColor(Color color) {

        }

        @Override
        public void hide(boolean animated) {
            if (preference != null) {
                // Hiding detaches the row from the main_category group of the fragment instead of
                // toggling a visibility flag.
                PreferenceCategory category = (PreferenceCategory)contentFragment.findPreference("main_category");

                category.removePreference(preference);
            }
        }

        @Override
        public void show(boolean animated) {

        }

        @Override
        public void showBadge(String text, boolean animated) {

        }

        @Override
        public void hideBadge(boolean animated) {

        }

        @Override
        public void reset() {
            // Drops all click listeners only; the row's title and enabled state stay as they are.
            listeners.clear();
        }
    };

    /**
     * Public and static so the platform can recreate the fragment on its own. The configuration
     * flag picks which of two preference XMLs fills it, and the activity finds rows by key in
     * whichever one was loaded.
     */
    public static class ContentFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            OndagoApplication app = OndagoApplication.sharedInstance();

            if (app.getEngine().applicationConfiguration().isAuthenticateToEvoualaAtStartup()) {
                addPreferencesFromResource(R.xml.activity_user_account_detail_evouala);
            } else {
                addPreferencesFromResource(R.xml.activity_user_account_detail);
            }
        }
    }
}
