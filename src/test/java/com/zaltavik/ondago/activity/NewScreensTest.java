/*
 * Opens screens through the app's own entry points and checks what each built screen shows: its
 * title, list rows, preferences and dialogs. The entry points are NavigationSystemImpl's navigate
 * calls, links handed to the engine's NavigationManager, and a notification intent to
 * DeepLinkingActivity. Most tests go through AppTest's open, which idles the main looper, takes
 * the last started intent from the given activity or else the application, asserts its class and
 * builds it. AppTest clears the process-wide singletons after each test, so stored codes and
 * settings from one test do not reach the next.
 */
package com.zaltavik.ondago.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.about.AboutResources;
import com.raldelio.ondagocommon.application.settings.AppSettingsResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.accesscode.AccessCodeListActivity;
import com.zaltavik.ondago.activity.settings.SettingsActivity;
import com.zaltavik.ondago.application.authentication.AuthenticationSelectorDialog;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens each new screen the way the app does (a navigate* call or a link handed to the
 * engine's NavigationManager), builds the started activity and checks what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest extends AppTest {

    @Test
    public void aboutLeadsToPrivacyPolicyAndTermsOfUse() {
        ResourceManager resources = engine().resourceManager();
        NavigationSystemImpl.getInstance().navigateToAbout();
        // The source is null because navigateToAbout starts the screen without an activity, so
        // only the application's started intents are read.
        AboutActivity about = open(null, AboutActivity.class);
        Button privacyButton = (Button) about.findViewById(R.id.privacy_policy_button);
        Button termsButton = (Button) about.findViewById(R.id.terms_of_use_button);
        // This is checked apart from the equality below, since an empty resource string and an
        // empty button text would still be equal.
        assertFalse(privacyButton.getText().toString().isEmpty());
        assertEquals(resources.getString(AboutResources.PRIVACY_POLICY_BUTTON), privacyButton.getText().toString());
        assertEquals(resources.getString(AboutResources.TERMS_OF_USE_BUTTON), termsButton.getText().toString());

        // Without a page of a map bundle, each button opens the app's own document screen.
        privacyButton.performClick();
        // The click starts the document screen from the About activity, so open reads that
        // activity's started intents first.
        PrivacyPolicyActivity privacy = open(about, PrivacyPolicyActivity.class);
        assertEquals(resources.getString(AboutResources.PRIVACY_POLICY_BUTTON), privacy.getTitle().toString());
        assertNotNull(privacy.findViewById(R.id.content_web_view));

        // The About screen's second button is clicked after the privacy screen is built, and open
        // looks for the intent from privacy and then from the application.
        termsButton.performClick();
        TermsOfUseActivity terms = open(privacy, TermsOfUseActivity.class);
        assertEquals(resources.getString(AboutResources.TERMS_OF_USE_BUTTON), terms.getTitle().toString());
        assertNotNull(terms.findViewById(R.id.content_web_view));
    }

    @Test
    public void accessCodesLinkListsTheStoredCodes() {
        // The code is stored before the link is followed, so the list screen finds it when it is
        // built.
        engine().accessCodeManager().addAccessCode("SUMMIT42", false);
        engine().navigationManager().navigateTo("ondago://accessCodes", false);
        AccessCodeListActivity activity = open(null, AccessCodeListActivity.class);

        assertFalse(activity.getTitle().toString().isEmpty());
        assertEquals(engine().resourceManager().getString(AppSettingsResources.ACCESS_CODES), activity.getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.access_code_list);
        // The count only needs to be at least one, because the loop below compares each adapter
        // item with the stored code string.
        assertTrue(list.getAdapter().getCount() >= 1);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found |= "SUMMIT42".equals(list.getAdapter().getItem(i));
        }
        assertTrue("stored code not listed", found);
        assertFalse(((TextView) activity.findViewById(R.id.empty_label)).getText().toString().isEmpty());
    }

    /** A code entered twice (say from a link and from the list) and then removed from the list is gone. */
    @Test
    public void accessCodeEnteredTwiceIsGoneOnceRemoved() {
        // The same code is added twice; the count of 1 below requires the duplicate to be merged
        // into one row.
        engine().accessCodeManager().addAccessCode("SUMMIT42", false);
        engine().accessCodeManager().addAccessCode("SUMMIT42", false);
        engine().navigationManager().navigateTo("ondago://accessCodes", false);
        AccessCodeListActivity activity = open(null, AccessCodeListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.access_code_list);
        assertEquals(1, list.getAdapter().getCount());

        // The long-click listener is called directly for position 0, the only row, with no row
        // view. The alert it shows is accepted with its first button by closeDialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        closeDialog();
        // Both the adapter and the access-code manager must have dropped the code, so no copy of
        // the duplicate survives.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(engine().accessCodeManager().isAccessCodeActive("SUMMIT42"));
    }

    @Test
    public void catalogSettingsShowTheirRows() {
        NavigationSystemImpl.getInstance().navigateToOndagoCatalogSettings();
        SettingsActivity activity = open(null, SettingsActivity.class);

        assertFalse(activity.getTitle().toString().isEmpty());
        assertEquals(engine().resourceManager().getString(AppSettingsResources.TITLE), activity.getTitle().toString());
        // The preferences sit in a framework PreferenceFragment in settings_container, reached
        // through getFragmentManager, while the sign-in dialog below lives in the support fragment
        // manager.
        SettingsActivity.ContentFragment fragment = (SettingsActivity.ContentFragment)
                activity.getFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals(engine().resourceManager().getString(AppSettingsResources.ACCESS_CODES),
                fragment.findPreference("access_codes").getTitle().toString());
        assertFalse(fragment.findPreference("about").getTitle().toString().isEmpty());

        // Nobody is signed in: the account row opens the sign-in choice.
        Preference account = fragment.findPreference("user_account_information_preference");
        // The click listener is called directly; with nobody signed in, it must leave an
        // AuthenticationSelectorDialog tagged authenticationSelector once the looper has run.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("authenticationSelector") instanceof AuthenticationSelectorDialog);
    }

    @Test
    public void signInChoiceStaysOnScreenWhenTheScreenTurns() {
        NavigationSystemImpl.getInstance().navigateToOndagoCatalogSettings();
        idle();
        // The activity is built by hand instead of through open, so the ActivityController is kept
        // for recreate below; nextStartedActivity(null) reads the application's started intent.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity(null)).setup();
        idle();
        Preference account = ((PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("user_account_information_preference");
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        idle();

        // The device turns while the sign-in choice is shown: the system rebuilds the screen and the sheet.
        screen.recreate();
        idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("authenticationSelector") instanceof AuthenticationSelectorDialog);
    }

    @Test
    public void catalogSettingsTogglesAreSaved() {
        NavigationSystemImpl.getInstance().navigateToOndagoCatalogSettings();
        SettingsActivity activity = open(null, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        // These are the default states; each tap below flips one of them, so the reread values are
        // the opposites.
        assertTrue(((CheckBoxPreference) fragment.findPreference("check_for_update_only_on_wifi")).isChecked());
        assertFalse(((CheckBoxPreference) fragment.findPreference("open_link_in_external_browser")).isChecked());
        tap(fragment, "check_for_update_only_on_wifi");
        tap(fragment, "open_link_in_external_browser");

        // A settings manager reading the saved file (as at the next start) sees both choices.
        SettingsManager reread = new SettingsManager(engine().fileManager(), engine().environment());
        assertFalse(reread.isCheckForUpdateOnlyOnWifi());
        assertTrue(reread.getOpenLinkInExternalBrowser());
    }

    /** Taps the row of the preference in the settings list. */
    private static void tap(PreferenceFragment fragment, String key) {
        // The framework preference list uses android.R.id.list, and each adapter item is a
        // Preference compared by identity with the one found by key.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // A row click on a CheckBoxPreference toggles its checked state, as a user's tap
                // would.
                list.performItemClick(null, i, i);
            }
        }
        // Idling lets any work posted by the click run before the caller reads the saved settings.
        idle();
    }

    @Test
    public void notificationLinkIsHandedOn() {
        // The intent MessagingSystemImpl puts in the notification.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeepLinkingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // This extra carries the link that DeepLinkingActivity must hand on to navigation.
        intent.putExtra(DeepLinkingActivity.PARAM_NOTIFICATION_LINK_TO, "ondago://accessCodes");
        DeepLinkingActivity activity = Robolectric.buildActivity(DeepLinkingActivity.class, intent).setup().get();

        // The activity must finish during setup once it has handed on the link; open then finds
        // AccessCodeListActivity among the started intents.
        assertTrue(activity.isFinishing());
        open(activity, AccessCodeListActivity.class);
    }
}
