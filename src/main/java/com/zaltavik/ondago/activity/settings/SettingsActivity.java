/*
 * Hosts a PreferenceFragment inflated from R.xml.activity_settings and wires the preferences it
 * finds by their XML keys: titles come from the ResourceManager, rows open NavigationManager
 * destinations, and the two checkboxes read and write the SettingsManager. onCreate commits the
 * fragment synchronously and then runs prepare once, since prepare needs the inflated preferences;
 * onResume, which follows on every return to the screen, refreshes the account row through
 * showUserAccount. The account row is a UserAccountInformationPreference whose text is filled in a
 * bind callback, reading the authentication state fresh each time.
 */
package com.zaltavik.ondago.activity.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.raldelio.ondagocommon.application.settings.AppSettingsResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.authentication.UserAccountInformationPreference;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;

/**
 * Catalog settings, opened from the gear of the catalog screen's top bar: the signed-in account
 * (a tap opens the account detail, or the sign-in choice when nobody is signed in), the access
 * codes, two catalog options kept in the SettingsManager, the application settings and About.
 */
public class SettingsActivity extends OndagoActivity {

    /**
     * Holds the inflated preference hierarchy; prepare and showUserAccount look every row up in
     * it.
     */
    private ContentFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        setTitle(engine.resourceManager().getString(AppSettingsResources.TITLE));

        contentFragment = new ContentFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings_container, contentFragment).commit();
        // Runs the commit now, so the fragment has loaded its preferences before prepare; with the
        // commit still pending, findPreference would find nothing there.
        getFragmentManager().executePendingTransactions();

        // prepare runs once per creation; only the account row is filled again on resume.
        prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may have signed in or out on the account screen.
        showUserAccount();
    }

    private void prepare() {
        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        final ResourceManager resourceManager = engine.resourceManager();
        final SettingsManager settingsManager = engine.settingsManager();
        final NavigationManager navigationManager = engine.navigationManager();

        // Keys must match R.xml.activity_settings: findPreference returns null for an unknown key,
        // and the call on it would then throw.
        contentFragment.findPreference("account_category").setTitle(resourceManager.getString(SettingsActivityResources.ACCOUNT));
        contentFragment.findPreference("main_category").setTitle(resourceManager.getString(SettingsActivityResources.GENERAL));

        Preference userAccountPreference = contentFragment.findPreference("user_account_information_preference");
        userAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The authentication state is read at click time rather than in prepare, so a
                // sign-in or sign-out made since then picks the right destination.
                AuthenticationManager authenticationManager = OndagoApplication.sharedInstance().getEngine().authenticationManager();
                if (authenticationManager.isUserAuthenticated()) {
                    navigationManager.navigateToUserAccountDetail();
                } else {
                    navigationManager.navigateToAuthenticationSelector(null);
                }
                return true;
            }
        });

        Preference accessCodesPreference = contentFragment.findPreference("access_codes");
        accessCodesPreference.setTitle(resourceManager.getString(AppSettingsResources.ACCESS_CODES));
        accessCodesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                navigationManager.navigateToAccessCodes();
                return true;
            }
        });

        // Both options live in the SettingsManager, not in the shared preferences.
        CheckBoxPreference updateOnlyOnWifiPreference = (CheckBoxPreference) contentFragment.findPreference("check_for_update_only_on_wifi");
        updateOnlyOnWifiPreference.setTitle(resourceManager.getString(AppSettingsResources.CHECK_FOR_UPDATE_ONLY_ON_WIFI));
        // The box shows the stored value as of creation; the listener below keeps the manager in
        // step afterwards.
        updateOnlyOnWifiPreference.setChecked(settingsManager.isCheckForUpdateOnlyOnWifi());
        updateOnlyOnWifiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference hands the new state as a Boolean; it is stored and saved at
                // once, and returning true lets the box show the change, while false would reject
                // it.
                settingsManager.setCheckForUpdateOnlyOnWifi((Boolean) newValue);
                settingsManager.saveValues();
                return true;
            }
        });

        CheckBoxPreference externalBrowserPreference = (CheckBoxPreference) contentFragment.findPreference("open_link_in_external_browser");
        externalBrowserPreference.setTitle(resourceManager.getString(SettingsActivityResources.OPEN_LINKS_IN_EXTERNAL_BROWSER));
        externalBrowserPreference.setChecked(settingsManager.getOpenLinkInExternalBrowser());
        externalBrowserPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsManager.setOpenLinkInExternalBrowser((Boolean) newValue);
                // Same pattern as the Wi-Fi option: store, save, then accept the change.
                settingsManager.saveValues();
                return true;
            }
        });

        Preference appSettingsPreference = contentFragment.findPreference("app_settings");
        appSettingsPreference.setTitle(resourceManager.getString(SettingsActivityResources.APP_SETTINGS));
        appSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                navigationManager.navigateToSettings();
                return true;
            }
        });

        Preference aboutPreference = contentFragment.findPreference("about");
        aboutPreference.setTitle(resourceManager.getString(SettingsActivityResources.ABOUT));
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                navigationManager.navigateToAbout();
                return true;
            }
        });
    }

    /**
     * Fills the account row once its views are bound: name, email and server of the signed-in
     * user, or the sign-in invitation for an anonymous user.
     */
    private void showUserAccount() {
        // The cast requires the XML row with this key to be a UserAccountInformationPreference.
        final UserAccountInformationPreference userAccountPreference =
                (UserAccountInformationPreference) contentFragment.findPreference("user_account_information_preference");
        // The callback is replaced on each resume and runs on every bind of the row, so the row
        // reflects the engine state at bind time.
        userAccountPreference.setBindViewCallback(new UserAccountInformationPreference.BindViewCallback() {
            @Override
            public void handleBindViewCalled(UserAccountInformationPreference sender) {
                OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
                AuthenticationManager authenticationManager = engine.authenticationManager();
                // user stays null when nobody is authenticated.
                AuthenticatedUser user = authenticationManager.isUserAuthenticated() ? authenticationManager.getAuthenticatedUser() : null;

                if (sender.getLoadingProgressBar() != null) {
                    // The progress bar is hidden on every bind, whichever branch below fills the
                    // row.
                    sender.getLoadingProgressBar().setVisibility(View.GONE);
                }
                // An anonymous user is shown like no user: the sign-in text replaces the name, and
                // the email and server labels disappear.
                if (user != null && !user.isAnonymous()) {
                    setText(sender.getUserDisplayNameLabel(), user.getDisplayName());
                    setText(sender.getEmailLabel(), user.getEmail());
                    setText(sender.getUserServerNameLabel(), user.getEvoualaServerName());
                } else {
                    setText(sender.getUserDisplayNameLabel(), engine.resourceManager().getString(SettingsActivityResources.SIGN_IN));
                    // Passing null hides the label through setText.
                    setText(sender.getEmailLabel(), null);
                    setText(sender.getUserServerNameLabel(), null);
                }
            }
        });
        // Toggling the enabled state makes the list bind the row again, so the callback runs now.
        userAccountPreference.setEnabled(false);
        userAccountPreference.setEnabled(true);
    }

    /**
     * Null labels are skipped, and a label is visible only with non-empty text: null or "" gives
     * GONE, "abc" gives VISIBLE.
     */
    private static void setText(android.widget.TextView label, String text) {
        if (label != null) {
            label.setText(text);
            label.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Public and static so the framework can recreate the fragment by class name.
     */
    public static class ContentFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key that prepare and showUserAccount look up has to be defined in this
            // resource.
            addPreferencesFromResource(R.xml.activity_settings);
        }
    }
}
