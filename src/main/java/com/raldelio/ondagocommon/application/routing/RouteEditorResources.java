/*
 * Two-language text constants for the route editor: buttons, value labels, a login prompt, a
 * progress text, a name request, a set of error titles and messages, closing prompts, a save
 * confirmation and a waypoint limit notice. Each TextResource receives a language code followed by
 * its string, English first and French second, and is created once when the class loads. Several
 * constants repeat the strings of RouteDetailResources, but each is a separate object.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.resource.TextResource;

public class RouteEditorResources {

    /**
     * Editor buttons; SAVE_BUTTON and CANCEL_BUTTON hold the same strings as the constants with
     * those names in RouteDetailResources.
     */
    public static final TextResource ADD_BUTTON = new TextResource("en", "Add a destination",
                                                                   "fr",  "Ajouter une destination");
    public static final TextResource REVERSE_BUTTON = new TextResource("en", "Reverse",
                                                                       "fr",  "Inverser");
    public static final TextResource SAVE_BUTTON = new TextResource("en", "Save",
                                                                   "fr",  "Sauvegarder");
    public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel",
                                                                     "fr",  "Annuler");
    /**
     * Value labels with the same strings as ROUTE_TOTAL_DISTANCE and ROUTE_TOTAL_DURATION in
     * RouteDetailResources.
     */
    public static final TextResource DISTANCE = new TextResource("en", "Distance",
                                                                 "fr",  "Distance");
    public static final TextResource DURATION = new TextResource("en", "Duration",
                                                                 "fr",  "Durée");
    /**
     * Hint text asking the user to touch to start editing; it holds no placeholder.
     */
    public static final TextResource TOUCH_TO_EDIT_ROUTE = new TextResource("en", "Touch here to edit route",
                                                                            "fr",  "Toucher ici pour éditer l'itinéraire");
    /**
     * Login prompt identical, string for string, to the four matching constants in
     * RouteDetailResources.
     */
    public static final TextResource YOU_MUST_BE_LOGGED_IN_TITLE = new TextResource("en", "You are not logged in.",
                                                                                    "fr",  "Vous n'êtes pas connecté.");
    public static final TextResource YOU_MUST_BE_LOGGED_IN_MESSAGE = new TextResource("en", "You must first login before recording a new route. Do you want to do it now?",
                                                                                     "fr",  "Vous devez tout d'abord vous connecter avant de pouvoir enregistrer un itinéraire. Voulez-vous le faire maintenant ?");
    public static final TextResource YOU_MUST_BE_LOGGED_ACTION_BUTTON = new TextResource("en", "Yes",
                                                                                        "fr", "Oui");
    public static final TextResource YOU_MUST_BE_LOGGED_CANCEL_BUTTON = new TextResource("en", "Later",
                                                                                        "fr", "Plus tard");
    /**
     * Status text for a save in progress, with no count or percentage in it.
     */
    public static final TextResource SAVING_ROUTE = new TextResource("en", "Saving route",
                                                                                        "fr", "Sauvegarde de l'itinéraire");

    /**
     * A request for a route name, plus the placeholder for the input that receives it.
     */
    public static final TextResource PLEASE_PROVIDE_ROUTE_NAME = new TextResource("en", "Please give a name to this route.",
                                                                                  "fr",  "Veuillez spécifiez le nom de cet itinéraire.");
    public static final TextResource ROUTE_NAME_PLACE_HODER = new TextResource("en", "Route name",
                                                                               "fr",  "nom de l'itinéraire");

    /**
     * Loading failure pair: the message advises retrying and then contacting support, and gives no
     * network hint.
     */
    public static final TextResource ERROR_LOADING_ROUTE_TITLE = new TextResource("en", "Error loading route.",
                                                                                  "fr",  "Erreur de chargement de l'itinéraire.");
    public static final TextResource ERROR_LOADING_ROUTE_MESSAGE = new TextResource("en", "Please try again. If the error persists, contact our technical support.",
                                                                                    "fr",  "Veuillez ré-essayer. Si l'erreur demeurre, contactez notre support technique.");
    /**
     * Update failure pair: the title speaks of calculating the route, and the message points to
     * the network connection.
     */
    public static final TextResource ERROR_UPDATING_ROUTE_TITLE = new TextResource("en", "Error calculating route.",
                                                                                   "fr",  "Une erreur est survenue lors du calcul de l'itinéraire.");
    public static final TextResource ERROR_UPDATING_ROUTE_MESSAGE = new TextResource("en", "Please verify your network connection and try again.",
                                                                                     "fr",  "Veuillez vérifier votre connexion réseau et ré-essayer.");
    /**
     * Save failure pair, giving the same network advice as the update pair above.
     */
    public static final TextResource ERROR_SAVING_ROUTE_TITLE = new TextResource("en", "Error saving route.",
                                                                                     "fr",  "Une erreur est survenue lors de la sauvegarde de l'itinéraire.");
    public static final TextResource ERROR_SAVING_ROUTE_MESSAGE = new TextResource("en", "Please verify your network connection and try again.",
                                                                                     "fr",  "Veuillez vérifier votre connexion réseau et ré-essayer.");
    /**
     * Calculation failure pair: unlike the other error messages, this one points to where the
     * departure and arrival points lie on the trail network rather than to the connection.
     */
    public static final TextResource ERROR_CALCULATE_ROUTE_TITLE = new TextResource("en", "No route could be calculated between the waypoints.",
                                                                                   "fr",  "Aucun trajet n’a pu être calculé depuis les destinations.");
    public static final TextResource ERROR_CALCULATE_ROUTE_MESSAGE = new TextResource("en", "Ensure that the point of departure and arrival are on the trail network.",
                                                                                     "fr",  "Assurez-vous que les points de départ et d'arrivée soient sur le réseau de sentiers.");

    /**
     * Unexpected-error pair with network advice; the next constant is a separate message that asks
     * the user to wait a few minutes before retrying, and it has no title of its own.
     */
    public static final TextResource ERROR_UNEXPECTED_ROUTE_TITLE = new TextResource("en", "An unexpected error occured.",
                                                                                   "fr",  "Une erreur inattendu est survenue.");
    public static final TextResource ERROR_UNEXPECTED_ROUTE_MESSAGE = new TextResource("en", "Please verify your network connection try again.",
                                                                                     "fr",  "Veuillez vérifier votre connexion réseau et essayer à nouveau.");

    public static final TextResource ERROR_SOMETHING_WENT_WRONG_ROUTE_MESSAGE = new TextResource("en", "Unfortunately, something unexpected happened when trying to process your route, Please wait for few minutes before trying again",
                                                                                                 "fr",  "Malheureusement, une erreur inattendue s'est produite lors de la tentative de création de la route. Veuillez patienter quelques minutes avant de réessayer.");

    /**
     * Close confirmation: the message reminds the user to save changes before closing the route.
     */
    public static final TextResource CANCEL_ROUTE_CREATION_TITLE = new TextResource("en", "Do you want to close this route ?",
                                                                                    "fr",  "Voulez-vous fermer cet itinéraire ?");
    public static final TextResource CANCEL_ROUTE_CREATION_MESSAGE = new TextResource("en", "Be careful to save all your changes.",
                                                                                      "fr",  "Veillez à enregistrer toutes vos modifications.");

    /**
     * A question about cancelling newly added data, given only as a title, with no MESSAGE
     * constant.
     */
    public static final TextResource CANCEL_DATA_CREATION_TITLE = new TextResource("en", "Do you want to cancel the addition of new data.",
                                                                                   "fr",  "Voulez vous annuler l'ajout de nouvelle donnée.");

    /**
     * Save confirmation pair, matching RouteDetailResources word for word.
     */
    public static TextResource ROUTE_SAVED_TITLE = new TextResource("en", "Route saved.",
                                                                    "fr",  "Itinéraire sauvegardé.");
    public static TextResource ROUTE_SAVED_MESSAGE = new TextResource("en", "Your route has been saved successfully.",
                                                                      "fr",  "Votre itinéraire a été sauvegardé avec succès.");

    /**
     * Waypoint limit pair: the limit of 26 is written into both translations, so a different limit
     * needs both strings edited.
     */
    public static TextResource ERROR_MAX_NUMBER_OF_WAYPOINTS_REACHED_TITLE = new TextResource("en", "Maximum number of waypoints reached.",
                                                                                              "fr",  "Nombre maximal de points intermédiaires atteint.");
    public static TextResource ERROR_MAX_NUMBER_OF_WAYPOINTS_REACHED_MESSAGE = new TextResource("en", "You cannot create a route with more than 26 waypoints.",
                                                                                                "fr",  "Vous ne pouvez créer un itinéraire avec plus de 26 points intermédiares.");
}
