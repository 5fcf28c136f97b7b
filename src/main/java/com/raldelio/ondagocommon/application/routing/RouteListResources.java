/*
 * Localized texts for the route list screen. Each is an English/French pair that
 * RouteListController turns into a string through ResourceManager.getString.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.resource.TextResource;

public class RouteListResources {

    public static TextResource CREATE_NEW_ROUTE = new TextResource(
            "en", "Create new route",
            "fr", "Créer un nouvel itinéraire");

    public static TextResource NO_ROUTE_AVAILABLE = new TextResource(
            "en", "No route available.",
            "fr", "Aucun itinéraire disponible");

    public static TextResource ERROR_LOADING_ROUTES_TITLE = new TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue.");

    /**
     * Body of the alert shown when loading routes fails, paired with ERROR_LOADING_ROUTES_TITLE.
     */
    public static TextResource ERROR_LOADING_ROUTES_MESSAGE = new TextResource(
            "en", "Please check your network connection and try again. IF the problem persists, contact our technical support.",
            "fr", "Veuillez vérifier votre connexion réseau et ré-essayer. Si le problème demeurre, contactez notre support technique.");


}
