/*
 * Holds the English and French texts for the selector screen's prompt label and button titles,
 * each given as language-code and text pairs, and read by AuthenticationSelectorController in
 * setup().
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

public class AuthenticationSelectorResources {

    public static final TextResource YOU_MUST_FIRST_SIGN_IN = new TextResource("en",
            "You must first sign in to access your account.",
            "fr",
            "Vous devez tout d'abord vous enregistrer afin de pouvoir accéder à votre compte.");

    public static final TextResource SIGN_IN_BUTTON = new TextResource("en",
            "Sign In with your email",
            "fr",
            "Se connecter avec votre courriel");

    public static final TextResource CREATE_ONDAGO_ACCOUNT_BUTTON = new TextResource("en",
            "Create a profile",
            "fr",
            "Créer un profil");

    /**
     * The leading spaces are part of the title text, three in English and two in French, and they
     * stay in the text set on the button; the Apple title below follows the same pattern.
     */
    public static final TextResource FACEBOOK_LOGIN_BUTTON = new TextResource("en",
            "   Sign in with Facebook",
            "fr",
            "  Se connecter avec Facebook");

    public static final TextResource APPLE_LOGIN_BUTTON = new TextResource("en",
            "   Sign in with Apple",
            "fr",
            "  Se connecter avec Apple");

    public static final TextResource CANCEL_BUTTON = new TextResource("en",
            "Cancel",
            "fr",
            "Annuler");

}
