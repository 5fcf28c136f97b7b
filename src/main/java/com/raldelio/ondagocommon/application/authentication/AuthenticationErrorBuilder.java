/*
 * Maps an OndagoError to a localized title and message by comparing its code with a fixed set of
 * authentication error codes and looking up the matching TextResource through the injected
 * ResourceManager. Both public methods test the codes in the same order and pair each code with
 * the TITLE and MESSAGE constants that share a name prefix, so a caller showing both gets a
 * matching pair. A null error, a null code or an unknown code falls back to the unexpected-error
 * texts. The resource manager is the only state, so one instance can serve repeated lookups.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.resource.ResourceManager;

public class AuthenticationErrorBuilder {

    /**
     * Supplies every string both methods return; the chosen constant is resolved here and its
     * result is returned unchanged.
     */
    private final ResourceManager resourceManager;

    public AuthenticationErrorBuilder(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * The literal is always the receiver of equals, so a null code makes every test false and the
     * method reaches the fallback instead of throwing. For example, "auth_weak_password" fails
     * seven earlier tests and returns WEAK_PASSWORD_TITLE, while "auth_network" matches none and
     * yields UNEXPECTED_ERROR_TITLE.
     */
    public String getErrorTitle(OndagoError e) {
        if (e != null) {
            if ("auth_account_disabled".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.ACCOUNT_DISABLED_TITLE);
            }
            if ("auth_email_already_in_use".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.EMAIL_ALREADY_IN_USE_TITLE);
            }
            if ("auth_invalid_email".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.MALFORMED_EMAIL_TITLE);
            }
            if ("auth_unexpected_error".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.UNEXPECTED_ERROR_TITLE);
            }
            // Exact equality stops "auth_user_already_exists" from matching the longer Facebook
            // code below, even though that code begins with the same text.
            if ("auth_user_already_exists".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.USER_ALREADY_EXISTS_TITLE);
            }
            if ("auth_user_already_exists_from_facebook".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.USER_ALREADY_EXISTS_FACEBOOK_TITLE);
            }
            if ("auth_user_not_found".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.USER_NOT_FOUND_TITLE);
            }
            if ("auth_weak_password".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.WEAK_PASSWORD_TITLE);
            }
            if ("auth_wrong_password".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.WRONG_PASSWORD_TITLE);
            }
            if ("google_sign_in_no_account_found".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.NO_GOOGLE_ACCOUNT_FOUND_TITLE);
            }
            // An unknown code ends on the same resource as an explicit "auth_unexpected_error" and
            // as a null error.
            return resourceManager.getString(AuthenticationErrorResources.UNEXPECTED_ERROR_TITLE);
        } else {
            return resourceManager.getString(AuthenticationErrorResources.UNEXPECTED_ERROR_TITLE);
        }
    }

    /**
     * Must keep the same code list as getErrorTitle. A code added to only one method would pair a
     * specific title with the generic message, or the reverse.
     */
    public String getErrorMessage(OndagoError e) {
        if (e != null) {
            if ("auth_account_disabled".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.ACCOUNT_DISABLED_MESSAGE);
            }
            if ("auth_email_already_in_use".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.EMAIL_ALREADY_IN_USE_MESSAGE);
            }
            if ("auth_invalid_email".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.MALFORMED_EMAIL_MESSAGE);
            }
            if ("auth_unexpected_error".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.UNEXPECTED_ERROR_MESSAGE);
            }
            if ("auth_user_already_exists".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.USER_ALREADY_EXISTS_MESSAGE);
            }
            if ("auth_user_already_exists_from_facebook".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.USER_ALREADY_EXISTS_FACEBOOK_MESSAGE);
            }
            if ("auth_user_not_found".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.USER_NOT_FOUND_MESSAGE);
            }
            if ("auth_weak_password".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.WEAK_PASSWORD_MESSAGE);
            }
            if ("auth_wrong_password".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.WRONG_PASSWORD_MESSAGE);
            }
            if ("google_sign_in_no_account_found".equals(e.getCode())) {
                return resourceManager.getString(AuthenticationErrorResources.NO_GOOGLE_ACCOUNT_FOUND_MESSAGE);
            }
            return resourceManager.getString(AuthenticationErrorResources.UNEXPECTED_ERROR_MESSAGE);
        } else {
            return resourceManager.getString(AuthenticationErrorResources.UNEXPECTED_ERROR_MESSAGE);
        }
    }

}
