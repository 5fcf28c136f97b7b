/*
 * Holds the bilingual texts for authentication errors, each TextResource built from pairs of a
 * language code and its text, here English ("en") and French ("fr"). AuthenticationErrorBuilder
 * picks a TITLE and MESSAGE pair from these by error code. Several entries carry identical
 * wording, such as the three "already in use" titles, but each is a separate object, so editing
 * one leaves the others as they are.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

public class AuthenticationErrorResources {

    /**
     * Selected for "auth_user_already_exists"; its English and French texts match those of
     * EMAIL_ALREADY_IN_USE_TITLE and USER_ALREADY_EXISTS_FACEBOOK_TITLE.
     */
    public static TextResource USER_ALREADY_EXISTS_TITLE = new TextResource("en", "This email address is already in use.",
            "fr", "Cette adresse courriel est déjà prise.");

    public static TextResource USER_ALREADY_EXISTS_MESSAGE = new TextResource("en", "Please use another email to create a new profile or use this email to connect to the existing profile.",
            "fr", "Veuillez SVP utiliser un autre courriel pour créer un nouveau profil ou connectez-vous au profil existant en utilisant ce courriel.");

    /**
     * Used for "auth_user_already_exists_from_facebook"; only the message below sets this case
     * apart from the plain already-exists pair.
     */
    public static TextResource USER_ALREADY_EXISTS_FACEBOOK_TITLE = new TextResource("en", "This email address is already in use.",
            "fr", "Cette adresse courriel est déjà prise.");

    public static TextResource USER_ALREADY_EXISTS_FACEBOOK_MESSAGE = new TextResource("en", "This email address has been used to create a profile through Facebook login. You can login directly through this email or use the Facebook login function.",
            "fr", "Cette adresse courriel a été utilisée pour créer un profil via Facebook. Vous pouvez vous connecter directement avec ce courriel ou utiliser la fonction de connexion Facebook.");

    /**
     * Chosen for the code "auth_invalid_email", so the constant's name and the error code do not
     * share a word.
     */
    public static TextResource MALFORMED_EMAIL_TITLE = new TextResource("en", "The specified email is in an incorrect format.",
            "fr", "Le courriel spécifié est dans un format invalide.");

    public static TextResource MALFORMED_EMAIL_MESSAGE = new TextResource("en", "Please, modify it and try again.",
            "fr", "Veuillez le corriger et essayer de nouveau.");

    public static TextResource EMAIL_ALREADY_IN_USE_TITLE = new TextResource("en", "This email address is already in use.",
            "fr", "Cette adresse courriel est déjà prise.");

    /**
     * Same wording as USER_ALREADY_EXISTS_MESSAGE, but a separate object returned only for
     * "auth_email_already_in_use".
     */
    public static TextResource EMAIL_ALREADY_IN_USE_MESSAGE = new TextResource("en", "Please use another email to create a new profile or use this email to connect to the existing profile.",
            "fr", "Veuillez SVP utiliser un autre courriel pour créer un nouveau profil ou connectez-vous au profil existant en utilisant ce courriel.");

    public static TextResource ACCOUNT_DISABLED_TITLE = new TextResource("en", "This profile has been disabled.",
            "fr", "Ce profil a été désactivé.");

    public static TextResource ACCOUNT_DISABLED_MESSAGE = new TextResource("en", "Please contact technical support to have more details.",
            "fr", "Veuillez contacter le support technique pour avoir plus d'information.");

    public static TextResource WEAK_PASSWORD_TITLE = new TextResource("en", "The specified password is too short.",
            "fr", "Le mot de passe est trop court.");

    /**
     * Paired with WEAK_PASSWORD_TITLE for "auth_weak_password". The minimum length is literal text
     * in both languages, so any change to it must be made in each string.
     */
    public static TextResource WEAK_PASSWORD_MESSAGE = new TextResource("en", "The password must be at least 6 characters long.",
            "fr", "Le mot de passe doit contenir au moins 6 caractères.");

    public static TextResource WRONG_PASSWORD_TITLE = new TextResource("en", "The specified password is incorrect.",
            "fr", "Le mot de passe spécifié est incorrect.");

    public static TextResource WRONG_PASSWORD_MESSAGE = new TextResource("en", "Please correct the password and try again.",
            "fr", "Veuillez corriger le mot de passe et essayer à nouveau.");

    public static TextResource USER_NOT_FOUND_TITLE = new TextResource("en", "User Profile not found.",
            "fr", "Profil d'utilisateur non trouvé.");

    public static TextResource USER_NOT_FOUND_MESSAGE = new TextResource("en", "We did not find a user profile associated with this email address. Please make sure that you have entered the correct email address. If not sure, create a new User Profile account for this email address.",
            "fr", "Nous n'avons pas trouvé de profil d'utilisateur associé à cette adresse électronique. Veuillez vous assurer que vous avez saisi l'adresse électronique correctement. Autrement, créez un nouveau profil d'utilisateur pour cette adresse électronique.");

    /**
     * Short button label in both languages, placed next to the user-not-found title and message;
     * unlike those, it is not tied to an error code.
     */
    public static TextResource USER_NOT_FOUND_TRY_AGAIN_BUTTON = new TextResource("en","Try again",
            "fr", "Réessayer");

    public static TextResource USER_NOT_FOUND_CREATE_PROFILE_BUTTON = new TextResource("en", "Create a profile",
            "fr", "Créer un profil");

    /**
     * Selected for "google_sign_in_no_account_found", the only code in the builder without the
     * "auth_" prefix.
     */
    public static TextResource NO_GOOGLE_ACCOUNT_FOUND_TITLE = new TextResource("en", "No Google account found.",
            "fr", "Aucun profil Google trouvé.");

    public static TextResource NO_GOOGLE_ACCOUNT_FOUND_MESSAGE = new TextResource("en", "Please use an other login method.",
            "fr", "Veuillez utiliser une autre méthode de connexion.");

    /**
     * Returned for null errors, null codes and unknown codes as well as for
     * "auth_unexpected_error", so its wording has to fit any failure.
     */
    public static TextResource UNEXPECTED_ERROR_TITLE = new TextResource("en", "An unexpected error has occurred.",
            "fr", "Une erreur imprévue est survenue.");

    /**
     * Message half of the fallback pair, returned in exactly the cases where
     * UNEXPECTED_ERROR_TITLE is the title.
     */
    public static TextResource UNEXPECTED_ERROR_MESSAGE = new TextResource("en", "Please verify your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau.");

}
