/*
 * Holds the English and French strings for the login screen: third-party sign-in buttons, email
 * and password fields, and the forgot-password, sign-in, create-profile and skip buttons. Each
 * constant is a TextResource with "en" then "fr" text, read straight from the class.
 */
package com.raldelio.ondagocommon.application.resource.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Some fields are declared "final static" and others "static final"; Java treats both orders the
 * same.
 */
public class UserLoginResources {
    /**
     * The leading spaces are part of the stored labels and differ by language, three in English
     * and two in French, so trimming them changes the shown text.
     */
    public final static TextResource RESOURCE_FACEBOOK_SIGN_IN_BUTTON = new TextResource("en", "   Sign in with Facebook", "fr", "  Se connecter avec Facebook");
    public final static TextResource RESOURCE_APPLE_SIGN_IN_BUTTON = new TextResource("en", "   Sign in with Apple", "fr", "  Se connecter avec Apple");
    public final static TextResource RESOURCE_GOOGLE_SIGN_IN_BUTTON = new TextResource("en", "   Sign in with Google", "fr", "  Se connecter avec Google");

    public final static TextResource YOUR_EMAIL_PLACE_HOLDER = new TextResource("en", "Your Email", "fr", "Votre courriel");
    public static final TextResource YOUR_PASSWORD_PLACE_HOLDER = new TextResource("en", "Your password", "fr", "Votre mot de passe");
    public static final TextResource RESOURCE_FORGOT_PASSWORD_BUTTON = new TextResource("en", "Forgot password?", "fr", "J'ai oublié mon mot de passe.");
    public static final TextResource RESOURCE_SIGN_IN_BUTTON = new TextResource("en", "Sign in", "fr", "Se connecter");
    /**
     * Same texts as UserAccountDetailResources.CREATE_ONDAGO_ACCOUNT_BUTTON, but a separate
     * object, so each screen's label can be edited on its own.
     */
    public static final TextResource CREATE_ONDAGO_ACCOUNT_BUTTON = new TextResource("en", "Create a profile", "fr", "Créer un profil");
    public final static TextResource SKIP_THIS_STEP_BUTTON = new TextResource("en", "Skip this step", "fr", "Passer cette étape");
}
