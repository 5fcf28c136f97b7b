/*
 * Holds the English and French strings for the password reset screen: the email field, the reset
 * button, input errors, a failure notice and the confirmation that a reset email went out. Each
 * constant is a public static final TextResource with "en" then "fr" text.
 */
package com.raldelio.ondagocommon.application.resource.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

public class ResetPasswordResources {
    public static final TextResource YOUR_EMAIL_PLACE_HOLDER = new TextResource("en", "Your Email", "fr", "Votre courriel");
    public static final TextResource RESOURCE_RESET_PASSWORD_BUTTON = new TextResource("en", "Reset password", "fr", "Réinitialiser le mot de passe");
    /**
     * The empty-input error is kept apart from the format error below, so the two cases can be
     * reported with different texts.
     */
    public static final TextResource RESOURCE_ERROR_EMAIL_MUST_BE_PROVIDED = new TextResource("en", "An email address and a password must be provided.", "fr", "Une adresse courriel doit être fournie.");
    /**
     * The example addresses sit inside escaped double quotes, so the stored text shows literal
     * quote marks; each language's message is a single string.
     */
    public static final TextResource RESOURCE_ERROR_EMAIL_VALID_MUST_BE_PROVIDED = new TextResource("en", "Your email address does not appear to follow the required format (for example: \"username@example.com\"). Please check and correct your email address.", "fr", "Votre adresse email ne semble pas respecter le format requis (par exemple : \"nom_utilisateur@exemple.com\"). Veuillez vérifier et corriger votre adresse email.");
    public static final TextResource RESOURCE_ERROR_RESETTING_PASSWORD = new TextResource("en", "An error occurred while resetting your password", "fr", "Une erreur est survenue lors de la réinitialisation de votre mot de passe");
    public static final TextResource RESOURCE_EMAIL_SENT = new TextResource("en", "An email has been sent to you with a link to reset your password", "fr", "Un courriel vous a été envoyé avec un lien pour réinitialiser votre mot de passe");
    /**
     * Named without the RESOURCE_ prefix used by the other errors here, so references must use
     * NO_ACCOUNT as it stands.
     */
    public static final TextResource NO_ACCOUNT = new TextResource("en", "There is no account associated with this email address. Create an account or try with another email address.", "fr", "Il n'y a aucun profil avec l'adresse courriel saisie. Créez un profil ou essayez avec une autre adresse courriel.");
}
