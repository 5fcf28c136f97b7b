/*
 * Defines bilingual English and French text constants for generic list screens: defaults for an
 * empty list and for a load failure, plus title and message pairs for failing to load an
 * application or a form.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.resource.TextResource;

public class GenericListResources
{
    /**
     * Each TextResource is given alternating language codes and texts, here English first and then
     * French.
     */
    public static final TextResource DEFAULT_EMPTY_LIST_MESSAGE = new TextResource("en",
            "No Data to display.",
            "fr",
            "Aucune donnée à afficher.");
    public static final TextResource DEFAULT_ERROR_WHILE_LOADING_DATA_MESSAGE = new TextResource("en",
            "An unexpected error occurred while loading data.",
            "fr",
            "Une erreur est survenue lors du chargement des données.");

    /**
     * The constants from here down form title and message pairs. Both messages ask the user to
     * retry with a network connection, because content is downloaded the first time an application
     * is opened.
     */
    public static final TextResource ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE = new TextResource("en",
            "Unable to load application.",
            "fr",
            "Impossible de charger l'application.");
    public static final TextResource ERROR_APPLICATION_NOT_FOUND_MESSAGE = new TextResource("en",
            "The selected application has not been found. Please verify your network connection and try again. The application must be at least opened once while a network connection is available so it can be downloaded onto the device.",
            "fr",
            "L'application sélectionnée n'a pu être trouvée. Veullez vérifier votre connexion réseau et essayer à nouveau. Une application doit être ouverte au moins une fois lorsqu'une connexion réseau est disponible afin de pouvoir télécharger son contenu.");
    public static final TextResource ERROR_UNABLE_TO_LOAD_FORM_TITLE = new TextResource("en",
            "Unable to load form.",
            "fr",
            "Impossible de charger le formulaire.");
    /**
     * Gives the same advice as the application message, without its not-found sentence.
     */
    public static final TextResource ERROR_UNABLE_TO_LOAD_FORM_MESSAGE = new TextResource("en",
            "Please verify your network connection and try again. The application must be at least opened once while a network connection is available so it can be downloaded onto the device.",
            "fr",
            "Veullez vérifier votre connexion réseau et essayer à nouveau. Une application doit être ouverte au moins une fois lorsqu'une connexion réseau est disponible afin de pouvoir télécharger son contenu.");
}
