/*
 * Declares the English and French interface texts for a map bundle detail screen as public
 * constants. Each constant is a TextResource built from language code and text pairs, always "en"
 * first and then "fr". The class has no methods and no state beyond these static finals, so other
 * code just reads a constant to get its text. The constants cover tab titles, the download and
 * contribution prompts, progress step labels, confirmation and access code dialogs, and error
 * messages. Exactly two texts carry format placeholders that callers must fill.
 */
package com.raldelio.ondagocommon.application.resource.catalog.bundledetail;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapBundleDetailResources {

    /**
     * Titles of the screen's two tabs, this one and INFORMATION_TAB_TITLE below.
     */
    public static final TextResource AVAILABLE_MAPS_TAB_TITLE = new TextResource(
            "en", "Available Maps",
            "fr", "Cartes disponibles"
    );

    public static final TextResource INFORMATION_TAB_TITLE = new TextResource(
            "en", "Information",
            "fr", "Informations"
    );

    /**
     * Together with BY_CONTRIBUTING_YOU_SUPPORT, DOWNLOAD_WITHOUT_CONTRIBUTING and
     * CONTRIBUTION_DETAILS, this forms the set of texts that offer a contribution alongside the
     * download. The French lead-in keeps a space before its colon, as French typography requires.
     */
    public static final TextResource DOWNLOAD_AND_CONTRIBUTE = new TextResource(
            "en", "Download and contribute!",
            "fr", "Téléchargez et contribuez!"
    );

    public static final TextResource BY_CONTRIBUTING_YOU_SUPPORT = new TextResource(
            "en", "By contributing, you support:",
            "fr", "En contribuant, vous supportez :"
    );

    public static final TextResource DOWNLOAD_WITHOUT_CONTRIBUTING = new TextResource(
            "en", "Download without contributing",
            "fr", "Télécharger sans contribuer"
    );

    public static final TextResource CONTRIBUTION_DETAILS = new TextResource(
            "en", "Details on contributions",
            "fr", "Détails sur les contributions"
    );

    public static final TextResource DOWNLOAD_BUTTON = new TextResource(
            "en", "Download",
            "fr", "Télécharger"
    );

    public static final TextResource UPDATE_BUTTON = new TextResource(
            "en", "Update",
            "fr", "Mettre à jour"
    );

    public static final TextResource CANCEL_BUTTON = new TextResource(
            "en", "Cancel",
            "fr", "Annuler"
    );

    public static final TextResource NOT_AVAILABLE_FOR_DOWNLOAD = new TextResource(
            "en", "Not available.",
            "fr", "Non disponible."
    );

    //Default description to use when there is no description available for the map Bundle
    public static final TextResource NO_MAP_BUNDLE_DESCRIPTION_AVAILABLE = new TextResource(
            "en", "No description is available for the moment.",
            "fr", "Aucune description n'est disponible pour le moment."
    );

    /**
     * Title, message and the two answer labels of a dialog asking the user to update the
     * application before a map update can go ahead. The message ends in a yes/no question, which
     * APP_UPDATE_NOW_BUTTON or APP_UPDATE_LATER answers.
     */
    public static final TextResource APP_UPDATE_REQUIRED_TITLE = new TextResource(
            "en", "Ondago Update Required.",
            "fr", "Mise à jour d'Ondago nécessaire."
    );

    public static final TextResource APP_UPDATE_REQUIRED_MESSAGE = new TextResource(
            "en", "You must update the application before being able to update this map. Do you want to proceed with the update now?",
            "fr", "Vous devez mettre à jour l'application avant de procéder à la mise à jour de cette carte. Voulez procéder à la mise à jour maintenant ?"
    );

    public static final TextResource APP_UPDATE_NOW_BUTTON = new TextResource(
            "en", "Update...",
            "fr", "Mettre à jour..."
    );

    public static final TextResource APP_UPDATE_LATER = new TextResource(
            "en", "Later",
            "fr", "Plus tard"
    );


    /**
     * Progress labels for the stages named buy, download and install. The buy stage shows a
     * neutral waiting text rather than naming a purchase, and each stage has a matching
     * ERROR_UNABLE_TO_ text further down.
     */
    public static final TextResource STEP_BUY = new TextResource(
            "en", "Please wait...",
            "fr", "Veuillez patienter..."
    );

    public static final TextResource STEP_DOWNLOAD = new TextResource(
            "en", "Download in progress...",
            "fr", "Téléchargement en cours..."
    );

    public static final TextResource STEP_INSTALL = new TextResource(
            "en", "Installation in progress...",
            "fr", "Installation en cours..."
    );

    public static final TextResource OPEN_MAP_LABEL = new TextResource(
            "en", "Open",
            "fr", "Ouvrir"
    );

    /**
     * The text tells the user that the list previews the maps that will become available once the
     * download completes.
     */
    public static final TextResource YOU_MUST_FIRST_DOWNLOAD_MAPS_BEFORE_OPENING = new TextResource(
            "en", "This list gives an overview of the maps that will be available after the download has been completed.",
            "fr", "Cette liste vous donne un aperçu des cartes qui seront disponibles une fois le téléchargement effectué."
    );

    /**
     * Title and message of the delete confirmation; the message tells the user the map can be
     * downloaded again.
     */
    public static final TextResource CONFIRM_DELETION_TITLE = new TextResource(
            "en", "Are you sure you want to delete this map ?",
            "fr", "Voulez-vous vraiment supprimer cette carte ?"
    );

    public static final TextResource CONFIRM_DELETION_MESSAGE = new TextResource(
            "en", "You will always be able to download it again later.",
            "fr", "Vous pourrez toujours la télécharger à nouveau ultérieurement."
    );

    /**
     * Dialog for opening a map that has not been downloaded yet: a title, a message, and the
     * answer labels that follow below.
     */
    public static final TextResource YOU_MUST_FIRST_DOWNLOAD_MAPS_TITLE = new TextResource(
            "en", "You must first download the map before opening it.",
            "fr", "Vous devez tout d'abord télécharger la carte."
    );

    public static final TextResource YOU_MUST_FIRST_DOWNLOAD_MAPS_MESSAGE = new TextResource(
            "en", "You can proceed with the download now or later using the button at the top of this screen.",
            "fr", "Vous pouvez procéder au téléchargement maintenant ou le faire plus tard en utilisant le bouton au haut de cet écran."
    );

    /**
     * The free and purchase variants of this button differ only by the %s placeholder, which both
     * language versions of the purchase text keep inside the parentheses. The caller must format
     * the purchase text with one string argument, or the literal %s shows on the button.
     */
    public static final TextResource YOU_MUST_FIRST_DOWNLOAD_DOWNLOAD_NOW_FREE_BUTTON = new TextResource(
            "en", "Download Now",
            "fr", "Télécharger maintenant"
    );

    public static final TextResource YOU_MUST_FIRST_DOWNLOAD_DOWNLOAD_NOW_PURCHASE_BUTTON = new TextResource(
            "en", "Download Now (%s)",
            "fr", "Télécharger maintenant (%s)"
    );

    public static final TextResource YOU_MUST_FIRST_DOWNLOAD_LATER_BUTTON = new TextResource(
            "en", "Later",
            "fr", "Plus tard"
    );

    /**
     * Dialog form of NOT_AVAILABLE_FOR_DOWNLOAD, used when a map cannot be downloaded right now.
     */
    public static final TextResource YOU_CANNOT_DOWNLOAD_THIS_MAP_FOR_THE_MOMENT_TITLE = new TextResource(
            "en", "This map cannot be downloaded at this moment.",
            "fr", "Vous ne pouvez télécharger cette carte pour le moment."
    );

    public static final TextResource YOU_CANNOT_DOWNLOAD_THIS_MAP_FOR_THE_MOMENT_MESSAGE = new TextResource(
            "en", "This map is not available for download right now. Please try again later.",
            "fr", "Cette carte n'est pas disponible pour le téléchargement pour l'instant. Veuillez essayer à nouveau plus tard."
    );

    /**
     * Access code prompt shown before a download. ACCESS_CODE_PLACE_HOLDER is its input hint and
     * ERROR_THE_ENTERED_ACCESS_CODE_IS_INCORRECT is its rejection text.
     */
    public static final TextResource PLEASE_ENTER_PROVIDED_ACCESS_CODE_TITLE = new TextResource(
            "en", "Please enter the access code.",
            "fr", "Veuillez entrer le code d'accès."
    );

    public static final TextResource PLEASE_ENTER_PROVIDED_ACCESS_CODE_MESSAGE = new TextResource(
            "en", "To download this map, you must enter the access code that has been given to you.",
            "fr", "Pour télécharger cette carte, vous devez tout d'abord entrer le code d'accès qui vous a été donné."
    );

    public static final TextResource ACCESS_CODE_PLACE_HOLDER = new TextResource(
            "en", "Access code",
            "fr", "Code d'accès"
    );

    /**
     * Generic error title, meant to pair with the specific ERROR_ messages below.
     */
    public static final TextResource ERROR_OCCURRED_TITLE = new TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue."
    );

    /**
     * There is one error per progress stage. The purchase and download errors point to the network
     * connection, while the install error points to free space on the device.
     */
    public static final TextResource ERROR_UNABLE_TO_BUY = new TextResource(
            "en", "Unable to perform the purchase right now. Please, verify your network connection and try again.",
            "fr", "Impossible de procéder à l'achat présentement. Veuillez vérifier votre connexion réseau et essayer à nouveau."
    );

    public static final TextResource ERROR_UNABLE_TO_DOWNLOAD = new TextResource(
            "en", "Unable to download this map right now. Please verify your network connection and then try again.",
            "fr", "Impossible de télécharger cette carte présentement. Veuillez vérifier votre connexion réseau puis essayez à nouveau."
    );

    public static final TextResource ERROR_UNABLE_TO_INSTALL = new TextResource(
            "en", "Unable to download this map right now. Verify if you have available space on your device and try again.",
            "fr", "Impossible de télécharger cette carte présentement. Veuillez vérifier l'espace disponible sur votre appareil puis essayez à nouveau."
    );

    public static final TextResource ERROR_UNABLE_TO_LOAD_MAP_DESCRIPTION = new TextResource(
            "en", "Unable to load map description. Please verify your network connection.",
            "fr", "Impossible de télécharger la description de cette carte. Veuillez vérifier votre connexion réseau."
    );

    public static final TextResource ERROR_THE_ENTERED_ACCESS_CODE_IS_INCORRECT = new TextResource(
            "en", "The access code you have entered is incorrect.",
            "fr", "Le code d'accès que vous avez entré est incorrect."
    );

    public static final TextResource ASK_FOR_DOWNLOAD_TITLE = new TextResource(
            "en", "Download",
            "fr", "Téléchargement"
    );

    /**
     * Both language versions keep exactly one %d placeholder for the size in megabytes, and under
     * Java format rules %d accepts only integral values. For a 120 MB bundle the English text
     * reads "The download size of this map is 120 MB. Do you want to proceed now ?".
     */
    public static final TextResource ASK_FOR_DOWNLOAD_MESSAGE = new TextResource(
            "en", "The download size of this map is %d MB. Do you want to proceed now ?",
            "fr", "La taille du téléchargement de cette carte est de %d MB. Voulez-vous démarrer le téléchargement maintenant ?"
    );
}
