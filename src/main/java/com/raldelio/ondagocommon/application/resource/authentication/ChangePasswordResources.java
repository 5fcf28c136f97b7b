/*
 * Holds the fixed English and French strings for a password change screen: field placeholders,
 * buttons, input errors and the result of the update. Each constant is a public static final
 * TextResource built from language code and text pairs, "en" first and "fr" second, so any code
 * reads them straight from the class without creating an instance.
 */
package com.raldelio.ondagocommon.application.resource.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * No constructor is declared, so Java supplies a public no-argument one; the class keeps no
 * instance state and all use goes through its static fields.
 */
public class ChangePasswordResources {
    public static final TextResource OLD_PASSWORD_PLACE_HOLDER = new TextResource("en", "Old Password", "fr", "Ancien mot de passe");
    public static final TextResource NEW_PASSWORD_PLACE_HOLDER = new TextResource("en", "New Password", "fr", "Nouveau mot de passe");
    public static final TextResource CONFIRM_PASSWORD_PLACE_HOLDER = new TextResource("en", "Confirm Password", "fr", "Entrez de nouveau le mot de passe");
    public static final TextResource CHANGE_PASSWORD_BUTTON = new TextResource("en", "Change your password", "fr", "Changer votre mot de passe");
    public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");

    /**
     * Input checks come first; ERROR_OLD_PASSWORD_IS_INCORRECT and ERROR_OLD_PASSWORD_INVALID
     * carry close but different wording, so a caller picks the constant whose exact text it wants
     * shown.
     */
    public static final TextResource ERROR_PASSWORDS_DO_NOT_MATCH_MESSAGE = new TextResource("en", "New password and confirmation are not identical.", "fr", "La confirmation et le nouveau mot de passe entrés ne sont pas identiques.");
    public static final TextResource ERROR_OLD_PASSWORD_MUST_BE_PROVIDED = new TextResource("en", "old password must be provided.", "fr", "Le vieux mot de passe doit être fourni");
    public static final TextResource ERROR_NEW_PASSWORDS_MISSING = new TextResource("en", "A password is missing", "fr", "Un mot de passe est manquant");
    public static final TextResource ERROR_OLD_PASSWORD_IS_INCORRECT = new TextResource("en", "Old password is incorrect", "fr", "l'ancien mot de passe est incorrect");
    /**
     * The success and failure texts report the outcome of the update itself rather than a problem
     * with what was typed.
     */
    public static final TextResource PASSWORD_UPDATE_SUCCEEDED = new TextResource("en", "Password updated successfully.", "fr", "Le mot de passe à été mis à jour.");
    public static final TextResource PASSWORD_UPDATE_FAILED = new TextResource("en", "Password update failed.", "fr", "La mise à jour du mot de passe a échouée.");
    public static final TextResource PASSWORD_UPDATE_NEED_OLD_PASSWORD = new TextResource("en", "Enter your old password to continue.", "fr", "Entrez votre ancien mot de passe pour continuer.");
    public static final TextResource ERROR_OLD_PASSWORD_INVALID = new TextResource("en", "Your old password is invalid.", "fr", "Votre ancien mot de passe est invalide.");
    /**
     * Covers a new password equal to the old one, a case apart from a mismatch between the new
     * password and its confirmation.
     */
    public static final TextResource ERROR_PASSWORDS_ARE_IDENTICAL = new TextResource("en", "The new password and the old password are identical", "fr", "Le nouveau mot de passe et l'ancien mot de passe sont identiques");

}
