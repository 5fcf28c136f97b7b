package com.zaltavik.ondago.application.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.local.LocalFirebase;
import com.raldelio.ondagocommon.application.authentication.AuthenticationErrorResources;
import com.raldelio.ondagocommon.application.authentication.StartupAuthenticationResources;
import com.raldelio.ondagocommon.application.resource.authentication.ChangePasswordResources;
import com.raldelio.ondagocommon.application.resource.authentication.CreateUserAccountResources;
import com.raldelio.ondagocommon.application.resource.authentication.ResetPasswordResources;
import com.raldelio.ondagocommon.application.resource.authentication.UserAccountDetailResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.accesscode.AccessCodeListActivity;
import com.zaltavik.ondago.activity.settings.SettingsActivity;
import com.zaltavik.ondago.application.JobSteps;
import com.zaltavik.ondago.application.StartupActivity;
import com.zaltavik.ondago.engine.authentication.AuthenticationSystemImpl;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Account screens: sign-in to an Evouala server at startup; custom (Auth0) sign-in, the check of
 * the stored token at startup (the Auth0 web login itself cannot run here); email log-in,
 * account creation, password reset and change, and the profile, run from the profile screen ("My
 * profile" of the map menu, or the account row of the settings) against the local Firebase auth
 * stand-in; the sign-in chooser, which answers its caller and leaves the screen under it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the profile sizes the avatar initials by measuring text
public class AuthenticationScreensTest extends AppTest {

    private static final String EMAIL = "lea@example.com";
    private static final String PASSWORD = "secret42";
    /**
     * A custom token of the sign-in stand-in for a custom auth (Auth0) user: uid "auth0-lea", claims
     * customAuthUsername "lea@example.com", customAuthPassword, customAuthAccessToken "access-7f3a",
     * customAuthRefreshToken.
     */
    private static final String AUTH0_USER_TOKEN = "eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0."
            + "eyJ1aWQiOiJhdXRoMC1sZWEiLCJjbGFpbXMiOnsiY3VzdG9tQXV0aFVzZXJuYW1lIjoibGVhQGV4YW1wbGUuY29tIiwiY3VzdG9tQXV0aFBhc3N3b3JkIjoidHJhaWwtcGFzcyIsImN1c3RvbUF1dGhBY2Nlc3NUb2tlbiI6ImFjY2Vzcy03ZjNhIiwiY3VzdG9tQXV0aFJlZnJlc2hUb2tlbiI6InJlZnJlc2gtMTljMiJ9fQ"
            + ".unsigned";

    /** The screens on the back stack, top first: each new screen comes over the one that opened it. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /**
     * The engine outlives each test's application and keeps the NavigationSystemImpl made for the
     * first one, whose context is gone: its NavigationManager gets this application's.
     */
    @Before
    public void navigateInThisApplication() throws Exception {
        java.lang.reflect.Field system = NavigationManager.class.getDeclaredField("navigationSystem");
        system.setAccessible(true);
        system.set(engine().navigationManager(), NavigationSystemImpl.getInstance());
    }

    @Before
    public void identifyTheDevice() {
        // the device's id, which the (process-wide) GPS tracker of a server user is registered under
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e41d7a8e3");
    }

    /** The configuration is the engine's, which outlives the test: back to res/raw/application_config.json. */
    @After
    public void restoreConfiguration() {
        ApplicationConfiguration config = engine().applicationConfiguration();
        config.setChangePasswordManagementAvailable(false);
        config.setAuthenticateToCustomAuthAtStartup(false);
        config.setAuthenticatedToAuth0(false);
        config.setCustomAuthServiceId(null);
    }

    /**
     * The engine and its AuthenticationSystemImpl live for the whole process, while each test's
     * application has its own (empty) Firebase auth data: the user signed in by the previous test
     * is forgotten.
     */
    @Before
    @After
    public void forgetSignedInUser() throws Exception {
        java.lang.reflect.Field loggedUser = AuthenticationSystemImpl.class.getDeclaredField("loggedUser");
        loggedUser.setAccessible(true);
        loggedUser.set(AuthenticationSystemImpl.getInstance(), null);
    }

    @Test
    public void evoualaSignInAtStartupSignsTheServerUserInAndOpensTheLink() throws Exception {
        // The Cloud Function that signs in to the Evouala server answers with a custom token of the
        // server's user (functions stand-in, seed file of this test). The server's own REST API
        // (https://<server>/api/..., used after sign-in) is not served here: localhost:8443.
        System.setProperty(LocalFirebase.SEED_PROPERTY, new File(getClass().getResource("evouala_seed.json").toURI()).getPath());
        try {
            StartupAuthenticationActivity signIn = openLink(
                    "ondago://authentication?servername=localhost:8443&username=lea&redirect=ondago://accessCodes",
                    StartupAuthenticationActivity.class);
            assertEquals("localhost:8443", ((TextView) signIn.findViewById(R.id.server_name_text_input)).getText().toString());
            assertEquals("lea", ((TextView) signIn.findViewById(R.id.email_text_input)).getText().toString());
            waitForNetworkCheck(); // the screen signs in only over a good connection
            // A user the server does not know is refused: the screen says so and nobody is signed in.
            type(signIn, R.id.email_text_input, "leah");
            type(signIn, R.id.password_text_input, "trail-pass");
            signIn.findViewById(R.id.connect_button).performClick();
            assertEquals(text(StartupAuthenticationResources.ERROR_CANNOT_LOGIN_WITH_USERNAME_PASSWORD), dialogMessage());
            assertEquals(null, engine().authenticationManager().getAuthenticatedUser());

            type(signIn, R.id.email_text_input, "lea");
            signIn.findViewById(R.id.connect_button).performClick();
            idle();

            AuthenticatedUser user = engine().authenticationManager().getAuthenticatedUser();
            assertEquals("evouala-lea", user.getUID());
            assertEquals("lea", user.getEvoualaUsername());
            assertEquals("localhost:8443", user.getEvoualaServerName());
            assertEquals("localhost:8443", engine().settingsManager().getLastAuthenticationEnteredServerName());
            assertEquals("lea", engine().settingsManager().getLastAuthenticationEnteredUserName());
            open(signIn, AccessCodeListActivity.class);
            assertTrue(signIn.isFinishing());
        } finally {
            System.clearProperty(LocalFirebase.SEED_PROPERTY);
            // The engine's settings outlive this test's application: later sign-ins must not reach
            // for this server.
            engine().settingsManager().setLastAuthenticationEnteredServerName(null);
            engine().settingsManager().setLastAuthenticationEnteredUserName(null);
        }
    }

    @Test
    public void auth0UserWithAValidAccessTokenIsLetInAtStartup() throws Exception {
        // A white-label app that signs in with Auth0; the user signed in at an earlier launch (the
        // Auth0 web login itself cannot run here). The Cloud Function that checks the stored
        // access token with the custom auth service says it is still valid (seed file of this test).
        ApplicationConfiguration config = engine().applicationConfiguration();
        config.setAuthenticateToCustomAuthAtStartup(true);
        config.setAuthenticatedToAuth0(true);
        config.setCustomAuthServiceId("trails-auth0");
        System.setProperty(LocalFirebase.SEED_PROPERTY, new File(getClass().getResource("custom_auth_seed.json").toURI()).getPath());
        try {
            waitForNetworkCheck();
            FirebaseAuth.getInstance().signInWithCustomToken(AUTH0_USER_TOKEN);
            idle();
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ondago://accessCodes"))
                    .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
            StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, link).setup().get();

            Intent[] next = new Intent[1];
            waitUntil("the link's screen", () -> (next[0] = nextStartedActivity(startup)) != null, 20000);
            assertEquals(AccessCodeListActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(startup.isFinishing());
            assertEquals("access-7f3a", engine().authenticationManager().getAuthenticatedUser().getCustomAuthAccessToken());
        } finally {
            System.clearProperty(LocalFirebase.SEED_PROPERTY);
        }
    }

    @Test
    public void emailLogInSignsInAndAWrongPasswordShowsTheError() {
        account("Léa", EMAIL, PASSWORD);
        UserAccountDetailActivity profile = profileFromMapMenu();
        assertTrue(view(profile, R.id.not_signed_in_group).isShown());

        profile.findViewById(R.id.connect_button).performClick();
        UserLoginActivity login = show(UserLoginActivity.class);
        type(login, R.id.email_address_edit_text, EMAIL);
        type(login, R.id.password_edit_text, "not-the-password");
        login.findViewById(R.id.connect_button).performClick();
        assertEquals(text(AuthenticationErrorResources.WRONG_PASSWORD_MESSAGE), dialogMessage());
        assertEquals(null, engine().authenticationManager().getAuthenticatedUser());

        type(login, R.id.password_edit_text, PASSWORD);
        login.findViewById(R.id.connect_button).performClick();
        assertEquals(profile, back());
        assertEquals(EMAIL, engine().authenticationManager().getAuthenticatedUser().getEmail());
        assertEquals(EMAIL, accountLabel(profile, R.id.user_email_label));
    }

    @Test
    public void createAccountChecksTheConfirmationAndSignsTheNewAccountIn() {
        UserAccountDetailActivity profile = profileFromMapMenu();
        profile.findViewById(R.id.create_ondago_account_button).performClick();
        CreateUserAccountActivity create = show(CreateUserAccountActivity.class);
        type(create, R.id.email_address_edit_text, EMAIL);
        type(create, R.id.password_edit_text, PASSWORD);
        type(create, R.id.password_confirmation_edit_text, "secret43");
        create.findViewById(R.id.connect_button).performClick();
        assertEquals(text(CreateUserAccountResources.ERROR_PASSWORDS_DO_NOT_MATCH_MESSAGE), dialogMessage());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        type(create, R.id.password_confirmation_edit_text, PASSWORD);
        create.findViewById(R.id.connect_button).performClick();
        assertEquals(profile, back());
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(engine().authenticationManager().isUserAuthenticated());
        assertTrue(view(profile, R.id.signed_in_group).isShown());
        // without a display name, the email is the name shown
        assertEquals(EMAIL, accountLabel(profile, R.id.user_display_name_label));
    }

    @Test
    public void resetPasswordNeedsAnExistingAccountAndConfirmsTheEmail() {
        account("Léa", EMAIL, PASSWORD);
        UserAccountDetailActivity profile = profileFromMapMenu();
        profile.findViewById(R.id.connect_button).performClick();
        UserLoginActivity login = show(UserLoginActivity.class);
        login.findViewById(R.id.forgot_password_button).performClick();
        ResetPasswordActivity reset = show(ResetPasswordActivity.class);

        type(reset, R.id.email_address_edit_text, "nobody@example.com");
        reset.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(text(ResetPasswordResources.NO_ACCOUNT), dialogMessage());
        assertFalse(reset.isFinishing());

        type(reset, R.id.email_address_edit_text, EMAIL);
        reset.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(text(ResetPasswordResources.RESOURCE_EMAIL_SENT), closeDialog());
        assertEquals(login, back());
    }

    @Test
    public void changePasswordChecksTheOldOneAndStoresTheNewOne() {
        signedIn("Léa", EMAIL, PASSWORD);
        // a white-label configuration that lets users change their password
        engine().applicationConfiguration().setChangePasswordManagementAvailable(true);
        UserAccountDetailActivity profile = profileFromSettings();
        click(preference(profile, "change_password"));
        ChangePasswordActivity change = show(ChangePasswordActivity.class);
        type(change, R.id.old_password_edit_text, "not-the-password");
        type(change, R.id.new_password_edit_text, "newsecret7");
        type(change, R.id.confirm_new_password_edit_text, "newsecret7");
        change.findViewById(R.id.change_password_button).performClick();
        assertEquals(text(ChangePasswordResources.ERROR_OLD_PASSWORD_INVALID), dialogMessage());

        type(change, R.id.old_password_edit_text, PASSWORD);
        change.findViewById(R.id.change_password_button).performClick();
        assertEquals(text(ChangePasswordResources.PASSWORD_UPDATE_SUCCEEDED), closeDialog());
        assertEquals(profile, back());
        FirebaseAuth.getInstance().signOut();
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD).isSuccessful());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "newsecret7").isSuccessful());
    }

    @Test
    public void changePasswordToATooShortOneShowsTheErrorInsteadOfSuccess() {
        signedIn("Léa", EMAIL, PASSWORD);
        engine().applicationConfiguration().setChangePasswordManagementAvailable(true);
        UserAccountDetailActivity profile = profileFromSettings();
        click(preference(profile, "change_password"));
        ChangePasswordActivity change = show(ChangePasswordActivity.class);
        type(change, R.id.old_password_edit_text, PASSWORD);
        type(change, R.id.new_password_edit_text, "abc");
        type(change, R.id.confirm_new_password_edit_text, "abc");
        change.findViewById(R.id.change_password_button).performClick();
        assertEquals(text(AuthenticationErrorResources.WEAK_PASSWORD_MESSAGE), dialogMessage());
        assertFalse(change.isFinishing());
    }

    @Test
    public void profileShowsTheAccountAndSignOutReturnsToAnonymous() {
        signedIn("Léa Martin", EMAIL, PASSWORD);
        UserAccountDetailActivity profile = profileFromSettings();
        assertEquals(text(UserAccountDetailResources.MY_PROFILE_TITLE), profile.getTitle().toString());
        assertEquals("Léa Martin", accountLabel(profile, R.id.user_display_name_label));
        assertEquals(EMAIL, accountLabel(profile, R.id.user_email_label));
        assertTrue(view(profile, R.id.signed_in_group).isShown());
        // The rows the configuration offers: name, e-mail, account deletion and the newsletter.
        for (String row : new String[] {"change_user_name", "change_email", "delete_user_account", "subscribe_to_our_newsletter"}) {
            assertNotNull(row, preference(profile, row));
        }

        waitForNetworkCheck(); // signing out needs a working connection
        ListView rows = (ListView) view(profile, R.id.signed_in_group).findViewById(android.R.id.list);
        rows.setSelection(rows.getCount() - 1); // the sign-out button is the last row, below the others
        JobSteps.layOut(rows);
        ((ButtonPreference) preference(profile, "sign_out")).getCustomButton().performClick();
        idle();
        assertTrue(view(profile, R.id.not_signed_in_group).isShown());
        assertFalse(view(profile, R.id.signed_in_group).isShown());
        AuthenticatedUser user = engine().authenticationManager().getAuthenticatedUser();
        assertTrue(user.isAnonymous());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void signInChooserCancelClosesOnlyTheChooserAndAnswersFalse() {
        SettingsActivity settings = catalogSettings();
        // as an object's detail (review) or the location-sharing selector asks
        List<Boolean> answers = new ArrayList<>();
        engine().navigationManager().navigateToAuthenticationSelector(answers::add);
        idle();
        chooser(settings).findViewById(R.id.cancel_button).performClick();
        idle();
        assertEquals(List.of(false), answers);
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("authenticationSelector"));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void signInFromTheSettingsRowComesBackToSettingsShowingTheUser() {
        account("Léa", EMAIL, PASSWORD);
        SettingsActivity settings = catalogSettings();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        click(fragment.findPreference("user_account_information_preference"));
        idle();
        chooser(settings).findViewById(R.id.sign_in_button).performClick();
        UserLoginActivity login = show(UserLoginActivity.class);
        assertTrue(texts(login).containsAll(List.of("Terms of use", "Privacy policy")));
        login.findViewById(R.id.connect_button).performClick(); // both fields empty
        assertEquals("The username and password must be provided", dialogMessage());

        type(login, R.id.email_address_edit_text, EMAIL);
        type(login, R.id.password_edit_text, PASSWORD);
        login.findViewById(R.id.connect_button).performClick();
        // back on the settings, which stay and show the user
        assertEquals(settings, back());
        assertFalse(settings.isFinishing());
        UserAccountInformationPreference row = (UserAccountInformationPreference) fragment.findPreference("user_account_information_preference");
        assertEquals("Léa", row.getUserDisplayNameLabel().getText().toString());
        assertEquals(EMAIL, row.getEmailLabel().getText().toString());
    }

    // Screens

    /** The catalog settings, opened over the home screen (not the root of the task). */
    private SettingsActivity catalogSettings() {
        NavigationSystemImpl.getInstance().navigateToOndagoCatalogSettings();
        SettingsActivity settings = show(SettingsActivity.class);
        shadowOf(settings).setIsTaskRoot(false);
        return settings;
    }

    /** The sign-in chooser (bottom sheet) shown over the screen. */
    private static View chooser(SettingsActivity screen) {
        return ((AuthenticationSelectorDialog) screen.getSupportFragmentManager().findFragmentByTag("authenticationSelector")).getView();
    }

    /** The map menu's "My profile" (HamburgerMenuController) over the catalog settings. */
    private UserAccountDetailActivity profileFromMapMenu() {
        NavigationSystemImpl.getInstance().navigateToOndagoCatalogSettings();
        show(SettingsActivity.class);
        engine().navigationManager().navigateToUserAccountDetail();
        return show(UserAccountDetailActivity.class);
    }

    /** The account row of the catalog settings, for a signed-in user. */
    private UserAccountDetailActivity profileFromSettings() {
        NavigationSystemImpl.getInstance().navigateToOndagoCatalogSettings();
        SettingsActivity settings = show(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        click(fragment.findPreference("user_account_information_preference"));
        return show(UserAccountDetailActivity.class);
    }

    /** Builds the screen the top screen (or the application) just started, over it. */
    private <T extends Activity> T show(Class<T> expected) {
        idle();
        Activity from = screens.isEmpty() ? null : screens.peek().get();
        Intent intent = from != null ? shadowOf(from).getNextStartedActivity() : null;
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        if (from != null) {
            screens.peek().pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        // Only the first screen is the root of the task.
        shadowOf(controller.get()).setIsTaskRoot(screens.isEmpty());
        screens.push(controller);
        idle();
        return controller.get();
    }

    /** The top screen has finished: its result goes to the screen below, which comes to the front again. */
    private Activity back() {
        idle();
        ActivityController<? extends Activity> top = screens.pop();
        Activity finished = top.get();
        assertTrue("screen not closed", finished.isFinishing());
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = screens.peek();
        shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        below.resume();
        idle();
        return below.get();
    }

    // Helpers

    /** An email account in the Firebase auth stand-in, signed out. */
    private static void account(String name, String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password).getResult().getUser()
                .updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        auth.signOut();
        idle();
    }

    /** An email account in the Firebase auth stand-in, signed in. */
    private static void signedIn(String name, String email, String password) {
        account(name, email, password);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
    }

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(TextResource resource) {
        ResourceManager resources = engine().resourceManager();
        return resources.getString(resource);
    }

    private static String dialogMessage() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no alert shown", dialog);
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static Preference preference(UserAccountDetailActivity profile, String key) {
        PreferenceFragment fragment = (PreferenceFragment) profile.getFragmentManager().findFragmentById(R.id.signed_in_group);
        return fragment.findPreference(key);
    }

    private static String accountLabel(UserAccountDetailActivity profile, int id) {
        UserAccountInformationPreference information = (UserAccountInformationPreference) preference(profile, "user_account_information_preference");
        TextView label = id == R.id.user_email_label ? information.getEmailLabel() : information.getUserDisplayNameLabel();
        return label.getText().toString();
    }
}
