/*
 * Holds the English and French strings for the account creation screen, from field placeholders
 * and buttons to the errors shown when creation fails. Each constant is a public static final
 * TextResource taking "en" then "fr" with their texts, read directly from the class.
 */
package com.raldelio.ondagocommon.application.resource.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

public class CreateUserAccountResources {
    public static final TextResource USER_NAME_PLACE_HOLDER = new TextResource("en", "Your Email", "fr", "Votre courriel");
    public static final TextResource PASSWORD_PLACE_HOLDER = new TextResource("en", "Your Password", "fr", "Votre mot de passe");
    public static final TextResource CONFIRM_PASSWORD_PLACE_HOLDER = new TextResource("en", "Confirm your password", "fr", "Confirmez votre mot de passe");
    public static final TextResource CREATE_ACCOUNT_BUTTON = new TextResource("en", "Create profile", "fr", "Créer votre profil");
    public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");

    /**
     * Errors are grouped as TITLE and MESSAGE constants sharing a prefix;
     * ERROR_PASSWORDS_DO_NOT_MATCH_TITLE and ERROR_CREATING_ACCOUNT_TITLE hold the same text but
     * are separate objects, so editing one leaves the other as it is.
     */
    public static final TextResource ERROR_YOU_MUST_PROVIDE_USERNAME_PASSWORD_TITLE = new TextResource("en", "Missing information", "fr", "Informations manquantes");
    public static final TextResource ERROR_YOU_MUST_PROVIDE_USERNAME_PASSWORD_MESSAGE = new TextResource("en", "You must provide your email and a password.", "fr", "Vous devez fournir votre courriel et un mot de passe.");

    public static final TextResource ERROR_PASSWORDS_DO_NOT_MATCH_TITLE = new TextResource("en", "Error while creating profile.", "fr", "Une erreur s'est glissée lors de la création de votre profil.");
    public static final TextResource ERROR_PASSWORDS_DO_NOT_MATCH_MESSAGE = new TextResource("en", "Password and confirmation are not identical.", "fr", "La confirmation et le mot de passe entrés ne sont pas identiques.");

    public static final TextResource ERROR_CREATING_ACCOUNT_TITLE = new TextResource("en", "Error while creating profile.", "fr", "Une erreur s'est glissée lors de la création de votre profil.");
    /**
     * Both languages carry one %s; a caller that formats it, for example with String.format, must
     * pass exactly one value, since String.format throws MissingFormatArgumentException when it is
     * given none.
     */
    public static final TextResource ERROR_CREATING_ACCOUNT_MESSAGE = new TextResource("en", "Please try again or contact us at %s if the error persists.", "fr", "Veuillez ré-essayer à nouveau ou nous contacter à %s si le problème persiste.");

    /**
     * Meant for a duplicate email at creation, which the TITLE and MESSAGE pairs above do not
     * cover.
     */
    public static final TextResource USER_ALREADY_EXISTS = new TextResource("en", "User with this email already exists.", "fr", "Un utilisateur utilisant ce courriel existe déjà.");

}
