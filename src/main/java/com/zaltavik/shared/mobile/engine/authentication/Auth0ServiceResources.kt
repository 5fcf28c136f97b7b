/*
 * Holds the English and French texts for the authentication errors raised by
 * Auth0AuthenticationService, as title and message pairs. There are three pairs: invalid
 * membership, closed login browser, and a fallback for unknown errors. getErrorTitle and
 * getErrorMessage choose one pair by error code and read the text through the resource manager.
 * Each TextResource takes a language code followed by its text, first for "en" and then for "fr".
 */
package com.zaltavik.shared.mobile.engine.authentication

import com.zaltavik.models.resource.TextResource

/**
 * Auth0 service resources
 *
 * List of all common resources related to the Auth0 authentication service
 */
object Auth0ServiceResources {
    /**
     * Used when the error code is "unauthorized".
     */
    val INVALID_MEMBERSHIP_PASS_TITLE = TextResource(
            "en", "Authentication failed due to invalid membership pass.",
            "fr", "Échec de l'authentification en raison d'une carte de membre invalide.")

    val INVALID_MEMBERSHIP_PASS_MESSAGE = TextResource(
            "en", "The authentication credentials you provided are " +
            "associated with an account that does not have a valid membership pass, " +
            "please proceed to activate your account by heading to the association website.",
            "fr", "Les informations d'authentification que vous avez " +
            "fournies sont associées à un compte qui n'a pas de carte de membre valide. " +
            "Veuillez procéder à l'activation de votre compte en vous rendant sur le site " +
            "web de l'association.")

    /**
     * Used when the error code is "a0.authentication_canceled".
     */
    val USER_CLOSED_AUTHENTICATION_BROWSER_TITLE = TextResource(
            "en", "The authentication is required to use this app.",
            "fr", "L'authentification est obligatoire pour utiliser " +
            "cette application.")

    val USER_CLOSED_AUTHENTICATION_BROWSER_MESSAGE = TextResource(
            "en", "To use this app you will need to provide a valid " +
            "authentication credentials, please try again.",
            "fr", "Pour utiliser cette application, vous devez fournir " +
            "des informations d'authentification valides, veuillez réessayer.")

    /**
     * Used for any other or null code, and for a launch rejected before the browser opens,
     * including a launch while a login is already shown.
     */
    val UNKNOWN_ERROR_TITLE = TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue.")

    val UNKNOWN_ERROR_MESSAGE = TextResource(
            "en", "An error occurred while processing your request. " +
            "Please verify your network connection and try again.",
            "fr", "Une erreur s'est produite lors du traitement de votre demande. " +
            "Veuillez vérifier votre connexion réseau et réessayer.")
}
