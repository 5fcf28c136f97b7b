/*
 * Two-language text constants for the route detail screens: screen titles, buttons, dialog texts,
 * input placeholders, value labels and status messages. Each TextResource receives a language code
 * followed by its string, English first and French second. Each field is static final and created
 * once when the class loads. Most dialog texts are split into a TITLE constant and a MESSAGE
 * constant that share a prefix, with button texts declared separately.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * A set of resources required by the route detail (which includes creating or editing a route)
 */
public class RouteDetailResources {
    /**
     * None of these texts has a placeholder such as a route name, so each is used exactly as
     * written in the chosen language.
     */
    public static final TextResource NEW_ROUTE_TITLE = new TextResource("en", "New route",
                                                                        "fr",  "Nouvel itinéraire");
    public static final TextResource EDIT_BUTTON = new TextResource("en", "Edit",
                                                                    "fr",  "Modifier");
    /**
     * The trailing ellipsis is part of the stored text in both languages.
     */
    public static final TextResource SHOW_DETAILS_BUTTON = new TextResource("en", "Show details...",
                                                                            "fr",  "Voir les détails...");
    /**
     * Login prompt group: a title, a yes-or-no question as the message, and two answer texts;
     * RouteEditorResources repeats these four strings word for word, so changing one class leaves
     * the other untouched.
     */
    public static final TextResource YOU_MUST_BE_LOGGED_IN_TITLE = new TextResource("en", "You are not logged in.",
                                                                                    "fr",  "Vous n'êtes pas connecté.");
    public static final TextResource YOU_MUST_BE_LOGGED_IN_MESSAGE = new TextResource("en", "You must first login before recording a new route. Do you want to do it now?",
                                                                                     "fr",  "Vous devez tout d'abord vous connecter avant de pouvoir enregistrer un itinéraire. Voulez-vous le faire maintenant ?");
    /**
     * Affirmative answer to the question in YOU_MUST_BE_LOGGED_IN_MESSAGE; the cancel text that
     * follows postpones the login rather than refusing it.
     */
    public static final TextResource YOU_MUST_BE_LOGGED_ACTION_BUTTON = new TextResource("en", "Yes",
                                                                                         "fr", "Oui");
    public static final TextResource YOU_MUST_BE_LOGGED_CANCEL_BUTTON = new TextResource("en", "Later",
                                                                                         "fr", "Plus tard");
    /**
     * The minimum of 2 locations is written into both translations, so a different minimum means
     * editing both strings.
     */
    public static final TextResource YOU_MUST_SELECT_A_MINIMUM_OF_WAYPOINTS_TITLE = new TextResource("en", "Invalid number of waypoints.",
                                                                                                     "fr",  "Nombre d'emplacements invalide.");
    public static final TextResource YOU_MUST_SELECT_A_MINIMUM_OF_WAYPOINTS_MESSAGE = new TextResource("en", "You need to select at least 2 locations on the map in order to save a route.",
                                                                                                      "fr",  "Vous devez sélectionner au moins 2 emplacements sur la carte afin de pouvoir enregistrer un itinéraire.");
    /**
     * Delete confirmation: the message warns that the action is final, and CANCEL_BUTTON and
     * DELETE_BUTTON give the two answers.
     */
    public static final TextResource ARE_YOU_SURE_YOU_WANT_TO_DELETE_TITLE = new TextResource("en", "Delete this route?",
                                                                                             "fr",  "Supprimer cet itinéraire ?");
    public static final TextResource ARE_YOU_SURE_YOU_WANT_TO_DELETE_MESSAGE = new TextResource("en", "Are you sure you want to delete this route? This action cannot be undone.",
                                                                                                "fr",  "Êtes-vous certain de vouloir supprimer cet itinéraire ? Il ne pourra être récupéré.");
    public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel",
                                                                      "fr",  "Annuler");
    public static final TextResource DELETE_BUTTON = new TextResource("en", "Delete",
                                                                     "fr",  "Supprimer");
    /**
     * Fallback text for an unnamed route; RouteCellController does not use it and shows an empty
     * name instead.
     */
    public static final TextResource UNNAMED_ROUTE = new TextResource("en", "Unnamed route",
                                                                      "fr",  "Itinéraire sans nom");
    /**
     * One generic error title, then separate messages for saving, deleting, loading and sharing;
     * only the sharing message asks for a network check, while the other three advise retrying and
     * then contacting support.
     */
    public static final TextResource ERROR_OCCURRED_TITLE = new TextResource("en", "An error occurred.",
                                                                            "fr",  "Une erreur est survenue.");
    public static final TextResource ERROR_OCCURRED_WHILE_SAVING = new TextResource("en",
                                                                                    "An unexpected error occurred while saving the route. Please try again. If the error persists, contact technical support.",
                                                                                    "fr",  "Une erreur est survenue lors de la sauvegarde. Veuillez essayer à nouveau. Si l'erreur demeurre, veuillez contacter le support technique.");
    public static final TextResource ERROR_OCCURRED_WHILE_DELETING = new TextResource("en",
                                                                                      "An unexpected error occurred while deleting the route. Please try again. If the error persists, contact technical support.",
                                                                                      "fr",  "Une erreur est survenue lors de la suppression. Veuillez essayer à nouveau. Si l'erreur demeurre, veuillez contacter le support technique.");
    public static final TextResource ERROR_OCCURRED_WHILE_LOADING_ROUTE = new TextResource("en",
                                                                                         "An error occurred while loading route detail. Please try again. If the error persists, contact technical support.",
                                                                                         "fr",  "Une erreur est survenue lors du chargement du détail de l'itinéraire. Veuillez essayer à nouveau. Si l'erreur demeurre, veuillez contacter le support technique.");
    public static final TextResource ERROR_OCCURRED_WHILE_SHARING_ROUTE = new TextResource("en",
                                                                                           "An error occurred while sharing your route. Please check your network connection and try again.",
                                                                                           "fr",  "Une erreur est survenue lors du partage de votre itinéraire. Veuillez vérifier votre connexion réseau et ré-essayer.");
    /**
     * Placeholders for the name and description inputs; the description placeholder is the same
     * word in both languages.
     */
    public static final TextResource ROUTE_NAME_PLACE_HOLDER = new TextResource("en", "Route name",
                                                                                "fr",  "Nom de l'itinéraire");
    public static final TextResource ROUTE_DESCRIPTION_PLACE_HOLDER = new TextResource("en", "Description",
                                                                                       "fr",  "Description");
    /**
     * Labels for the distance and duration values; the distance label reads the same in both
     * languages.
     */
    public static final TextResource ROUTE_TOTAL_DISTANCE = new TextResource("en", "Distance",
                                                                             "fr",  "Distance");
    public static final TextResource ROUTE_TOTAL_DURATION = new TextResource("en", "Duration",
                                                                             "fr",  "Durée");
    /**
     * Header for the list of steps, followed by the text stating that steps will be listed once
     * they are available.
     */
    public static final TextResource ROUTE_INSTRUCTIONS = new TextResource("en", "Steps:",
                                                                           "fr",  "Étapes :");
    public static final TextResource ROUTE_INSTRUCTIONS_UNAVAILABLE = new TextResource("en", "Steps will be listed here when available.",
                                                                                      "fr",  "Les étapes seront répertoriées ici lorsqu'elles seront disponibles.");
    /**
     * Two save texts: a long form that mentions the route and a one-word form.
     */
    public static final TextResource SAVE_ROUTE_BUTTON = new TextResource("en", "Save this route",
                                                                          "fr",  "Sauvegarder cet itinéraire");
    public static final TextResource SAVE_BUTTON = new TextResource("en", "Save",
                                                                   "fr",  "Sauvegarder");
    public static final TextResource DELETE_ROUTE_BUTTON = new TextResource("en", "Delete this route",
                                                                            "fr",  "Supprimer cet itinéraire");
    /**
     * Save confirmation title and message; RouteEditorResources declares the same pair with
     * identical strings.
     */
    public static final TextResource ROUTE_SAVED_TITLE = new TextResource("en", "Route saved.",
                                                                         "fr",  "Itinéraire sauvegardé.");
    public static final TextResource ROUTE_SAVED_MESSAGE = new TextResource("en", "Your route has been saved successfully.",
                                                                            "fr",  "Votre itinéraire a été sauvegardé avec succès.");
    /**
     * Subscribe and unsubscribe failures each have their own title but identical message strings,
     * both advising a check of the internet connection.
     */
    public static final TextResource UNABLE_TO_SUBSCRIBE_TO_ROUTE_TITLE = new TextResource("en", "Unable to subscribe to route.",
                                                                                           "fr",  "Impossible de s'abonner à l'itinéraire.");
    public static final TextResource UNABLE_TO_SUBSCRIBE_TO_ROUTE_MESSAGE = new TextResource("en", "Please verify your internet connection and try again later.",
                                                                                             "fr",  "Veuillez vérifier votre connexion Internet et réessayer plus tard.");
    public static final TextResource UNABLE_TO_UNSUBSCRIBE_FROM_ROUTE_TITLE = new TextResource("en", "Unable to unsubscribe from route.",
                                                                                               "fr",  "Impossible de se désabonner de l'itinéraire.");
    public static final TextResource UNABLE_TO_UNSUBSCRIBE_FROM_ROUTE_MESSAGE = new TextResource("en", "Please verify your internet connection and try again later.",
                                                                                                 "fr",  "Veuillez vérifier votre connexion Internet et réessayer plus tard.");
    /**
     * Name-entry prompt: title, message, input placeholder and accept button; the title and the
     * placeholder hold the same strings.
     */
    public static final TextResource ADD_ROUTE_NAME_TITLE = new TextResource("en", "Route name",
                                                                             "fr",  "Nom de l'itinéraire");
    public static final TextResource ADD_ROUTE_NAME_MESSAGE = new TextResource("en", "Please enter a name for the route.",
                                                                              "fr",  "Veuillez entrer un nom pour l'itinéraire.");
    public static final TextResource ADD_ROUTE_NAME_PLACEHOLDER = new TextResource("en", "Route name",
                                                                                   "fr",  "Nom de l'itinéraire");
    public static final TextResource ADD_ROUTE_NAME_ACTION_LABEL = new TextResource("en", "Accept",
                                                                                   "fr",  "Accepter");
    /**
     * A title with no matching MESSAGE constant, unlike the other dialog texts in this class.
     */
    public static final TextResource INVALID_ROUTE_NAME_TITLE = new TextResource("en", "Please enter a route name.",
                                                                                 "fr",  "Veuillez saisir un nom d'itinéraire.");
}
