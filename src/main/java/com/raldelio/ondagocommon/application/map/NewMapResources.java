/*
 * Holds the English and French text for the map screen as static TextResource constants: dialog
 * titles, messages, placeholders and button labels. Each entry pairs a language code with its
 * string, and the English and French versions of an entry must be kept in step when one is edited.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.resource.TextResource;

public class NewMapResources {

    /**
     * The coordinate-entry texts describe one input format, latitude then longitude separated by a
     * comma; the title, message, placeholder and error text should stay consistent with each other
     * and with whatever format the input accepts.
     */
    public static TextResource ENTER_COORDONNES_TITLE = new TextResource("en", "Location coordinates", "fr", "Coordonnées de localisation");
    public static TextResource ENTER_COORDONNES_MESSAGE = new TextResource("en", "Please enter your latitude and longitude separated by a comma.", "fr", "Veuillez saisir votre latitude et votre longitude séparées par une virgule.");
    public static TextResource ENTER_COORDONNES_PLACE_HOLDER = new TextResource("en", "Latitude, longitude", "fr", "Latitude, longitude");
    public static TextResource INVALID_COORDINATES = new TextResource("en", "Invalid coordinates.", "fr", "Coordonnées non valides.");
    /**
     * Label for the action that pastes coordinates into the entry field.
     */
    public static TextResource COORDINATES_PASTE = new TextResource("en", "Paste", "fr", "Coller");

    /**
     * Generic map-screen texts; the location label is the same in meaning as the user-location
     * wording used by the warnings further down.
     */
    public static TextResource LOADING_DATA = new TextResource("en", "Loading data...", "fr", "Chargement des données...");
    public static TextResource YOUR_CURRENT_LOCATION = new TextResource("en", "Your current location", "fr", "Votre position actuelle");
    /**
     * Contains a %s slot that the caller must fill, and a \n that splits the button label onto two
     * lines in both languages; a translation must keep exactly one %s.
     */
    public static TextResource DO_NOT_SHOW_FOR_THE_NEXT_X_BUTTON = new TextResource("en", "Do not show for\nthe next %s", "fr", "Ne pas afficher pour\nles prochaines %s");
    public static TextResource OK_BUTTON = new TextResource("en", "OK", "fr", "OK");

    /**
     * Button labels for add, manual coordinate entry, remove and cancel; CANCEL_BUTTON has the
     * same text as the lock dialogs' cancel labels but is a separate object, so editing one does
     * not change the others.
     */
    public static TextResource CONFIRM_ADD_BUTTON = new TextResource("en", "Add", "fr", "Ajouter");
    public static TextResource ENTER_MANUALLY_ADD_BUTTON = new TextResource("en", "Enter Coordinates", "fr", "Saisir coordonnées");
    public static TextResource CONFIRM_REMOVE_BUTTON = new TextResource("en", "Remove", "fr", "Supprimer");
    public static TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");


    /**
     * The English and French texts here differ in wording: "Add New..." against "Ajouter...".
     */
    public static TextResource PLEASE_SELECT_EDITABLE_LAYER = new TextResource("en", "Add New...", "fr", "Ajouter...");

    public static TextResource PLEASE_SELECT_SUGGESTION_LAYER = new TextResource("en", "Select on which layer to make your suggestion:", "fr", "Sélectionner la couche sur laquelle partager vos suggestions:");
    /**
     * Title and body for the closed-place notice; the names keep their spelling as declared, so
     * references elsewhere must use it too.
     */
    public static TextResource CONFIMR_DELETION_SUGGESTION_LAYER_TITLE = new TextResource("en", "Place closed.", "fr", "Lieu fermé.");
    public static TextResource CONFIMR_DELETION_SUGGESTION_LAYER_DESCRIPTION = new TextResource("en", "You are about to notify the administrators that this place has closed. Do you still want to proceed ?", "fr", "Vous êtes sur le point d'informer les administrateurs de la fermeture de ce lieu. Voulez-vous continuer ?");
    /**
     * Location problem texts: outside the map area, not available, and out of date.
     * LOCATION_NOT_AVAILABLE and LOCATION_NOT_AVAILABLE_WARNING below say nearly the same thing in
     * different words, so a change to one is not carried over to the other.
     */
    public static TextResource LOCATION_NOT_ON_MAP_TITLE = new TextResource("en", "Cannot show your current location.", "fr", "Impossible d'afficher votre position.");
    public static TextResource NEW_LABEL_DRIVE_MODE = new TextResource("en", "New", "fr", "Nouveau");
    public static TextResource LOCATION_NOT_ON_MAP = new TextResource("en", "Your location is currently outside the perimeter covered by this map.", "fr", "Vous êtes présentement en dehors du périmètre couvert par cette carte.");
    public static TextResource LOCATION_NOT_AVAILABLE = new TextResource("en", "Your current location is not available. Please verify that your device's GPS is turned on and that this app have access to it.", "fr", "Votre position actuelle n'est pas disponible. Veuillez vérifier que le GPS de votre appareil est en fonction et que cette application y a accès.");
    public static TextResource OLD_LOCATION_ON_MAP_TITLE = new TextResource("en", "Your location is not up-to-date.", "fr", "Votre position n'est pas à jour.");
    public static TextResource OLD_LOCATION_ON_MAP = new TextResource("en", "Your location is old, please activate your GPS location to get current position.", "fr", "Votre localisation est ancienne, s'il-vous-plaît activez votre position GPS pour obtenir la position actuelle.");

    /**
     * Title and description pairs for editing when no layer is usable or layers lack information.
     */
    public static TextResource WARNING_NO_EDITABLE_LAYER_TITLE = new TextResource("en", "No available layer.", "fr", "Aucune couche disponible.");
    public static TextResource WARNING_NO_EDITABLE_LAYER_DESCRIPTION = new TextResource("en", "There are currently no available layers for edition on this map.", "fr", "Il n'y a actuellement aucune couche disponible pour l'édition sur cette carte.");

    public static TextResource WARNING_LAYERS_ARE_MISSING_INFO_TITLE = new TextResource("en", "Missing information.", "fr", "Informations manquantes.");
    public static TextResource WARNING_LAYERS_ARE_MISSING_INFO_DESCRIPTION = new TextResource("en", "Available layers for edition are missing some information.", "fr", "Les couches disponibles pour l'édition manquent de certaines informations.");

    /**
     * Error texts; ERROR_AN_ERROR_HAS_OCCURRED is generic, while the other two name the failing
     * operation.
     */
    public static TextResource ERROR_AN_ERROR_HAS_OCCURRED = new TextResource("en", "An error has occurred.", "fr", "Une erreur est survenue.");
    public static TextResource ERROR_CANNOT_EDIT_MAP = new TextResource("en", "The content of this map cannot be edited.", "fr", "Le contenu de cette carte ne peut être édité.");
    public static TextResource ERROR_LOADING_MAP_SPEC = new TextResource("en", "Unable to load map information.", "fr", "Impossible de charger les informations de la carte.");

    /**
     * Three graded location warnings: none available, a weak GPS signal, and a position taken only
     * from Wi-Fi or a cell tower.
     */
    public static TextResource LOCATION_NOT_AVAILABLE_WARNING = new TextResource("en", "Your location is currently not available. Please verify that the device's GPS is activated and that the app has permission to access it.", "fr", "Votre position n'est présentement pas disponible. Veuillez vérifier que le GPS de votre appareil est activé et que l'application a la permission d'y accéder.");
    public static TextResource LOCATION_NOT_PRECISE_WARNING = new TextResource("en", "The GPS signal strength is currently weak. The accuracy of your location will be affected. Make sure you are outside and in an open area to get a good signal again.", "fr", "La force du signal GPS est présentement faible. La précision de votre position en sera affecté. Assurez-vous d'être à l'extérieur et dans un endroit dégagé pour ré-obtenir un bon signal.");
    public static TextResource LOCATION_NOT_FROM_GPS = new TextResource("en", "Your location could only be acquired through a WIFI network or a nearby cellular tower. To increase the accuracy of your location on the map, make sure you are outside in an open area to make full use of your device's GPS signal.", "fr", "Votre position a été obtenue à partir de votre réseau WIFI ou d'une tour cellulaire. Pour obtenir une position plus précise, assurez-vous d'être à l'extérieur dans un endroit dégagé afin que le GPS de votre appareil acquiert un signal.");

    /**
     * The only entry here built with an extra leading string argument before the language pairs;
     * its "recordedActivities" value is passed as given.
     */
    public static TextResource UNABLE_TO_LOAD_THIS_SHARED_ACTIVITY = new TextResource("recordedActivities","en", "Unable to load this shared activity for the moment.", "fr", "Impossible de charger cette activité partagée pour le moment.");

    public static TextResource CLOSE_CURRENT_SELECTION = new TextResource("en", "You need to finish editing beforehand.", "fr", "Vous devez terminer l'édition au préalable.");

    /**
     * The opt-in message lists the data gathered (location, cellular network status, accelerometer
     * data) and says it is anonymous and changeable in settings, so the text should be updated
     * whenever what is gathered changes.
     */
    public static TextResource TELEMETRY_OPT_IN_TITLE = new TextResource("en", "Sharing app usage information", "fr", "Partage des informations d'utilisation de l'application");
    public static TextResource TELEMETRY_OPT_IN_MESSAGE = new TextResource("en", "The data collected is anonymous. These include your location, cellular network status, and accelerometer data from your cellular device. They will help to accumulate trail usage and condition statistics which will then be used to determine which trails to focus on for maintenance. You can adjust this parameter in the app settings.", "fr", "Les données recueillies le sont de façon anonyme. Celles-ci incluent votre position, l'état du réseau cellulaire et les données accélérométriques de votre appareil cellulaire. Elles aideront à cumuler des statistiques d'utilisation et d'état des sentiers qui seront par la suite utilisées pour déterminer sur quels sentiers mettre l'emphase pour l'entretien. Vous pouvez ajuster ce paramètre dans les réglages de l'application.");

    /**
     * One title is shared by two platform-specific messages that differ only in the platform name.
     */
    public static TextResource UNSUPPORTED_OS_VERSION_TITLE = new TextResource("en", "Outdated operating system version", "fr", "Version obsolète du système d'exploitation");
    public static TextResource UNSUPPORTED_IOS_VERSION_MESSAGE = new TextResource("en", "Important Notice: In a near future, our app will no longer be compatible with the version of iOS your are currently running on your device. Please update your iOS version to continue using the app. Thank you for your understanding.", "fr", "Avis important: Dans un futur proche, notre application ne sera plus compatible avec la version d'iOS que vous utilisez présentement. Veuillez mettre à jour votre version d'iOS pour continuer d'utiliser l'application. Merci de votre compréhension.");
    public static TextResource UNSUPPORTED_ANDROID_VERSION_MESSAGE = new TextResource("en", "Important Notice: In a near future, our app will no longer be compatible with the version of Android your are currently running on your device. Please update your Android version to continue using the app. Thank you for your understanding.", "fr", "Avis important: Dans un futur proche, notre application ne sera plus compatible avec la version d'Android que vous utilisez présentement. Veuillez mettre à jour votre version d'Android pour continuer d'utiliser l'application. Merci de votre compréhension.");

    /**
     * Labels for the three choices in an accept, more info or refuse prompt.
     */
    public static TextResource ACCEPT_BUTTON = new TextResource("en","Accept", "fr", "Accepter");
    public static TextResource MORE_INFO_BUTTON = new TextResource("en","More info...", "fr", "Plus d'information...");
    public static TextResource REFUSE_BUTTON = new TextResource("en","Refuse", "fr", "Refuser");

    /**
     * The back-button lock and the menu lock have parallel sets of title, message, placeholder,
     * action and cancel. Their English texts match, but the French action labels differ
     * ("Débloquer" against "Ouvrir"), so each set is edited on its own.
     */
    public static TextResource BACK_BUTTON_LOCK_TITLE = new TextResource("en", "Going back is locked by a password.", "fr", "Le retour en arrière est bloqué par un mot de passe.");
    public static TextResource BACK_BUTTON_LOCK_MESSAGE = new TextResource("en", "Please enter the password:", "fr", "S'il vous plaît, entrez le mot de passe:");
    public static TextResource BACK_BUTTON_LOCK_PLACE_HOLDER = new TextResource("en", "password", "fr", "motdepasse");
    public static TextResource BACK_BUTTON_LOCK_ACTION_BUTTON = new TextResource("en", "Unlock", "fr", "Débloquer");
    public static TextResource BACK_BUTTON_LOCK_CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");

    /**
     * Title and message for when the map cannot be moved to a selected element outside its bounds.
     */
    public static TextResource ERROR_ELEMENT_OUT_OF_MAP_BOUNDS_TITLE = new TextResource("en", "Unable to scroll the map to this area.", "fr", "Impossible de déplacer la carte dans cette région");
    public static TextResource ERROR_ELEMENT_OUT_OF_MAP_BOUNDS_MESSAGE = new TextResource("en", "The selected element is out of map bounds.", "fr", "L'élément sélectionné est à l'extérieur du périmètre de la carte.");

    public static TextResource HAMBURGER_MENU_LOCK_TITLE = new TextResource("en", "Access to the menu is password protected", "fr", "L'accès au menu est protégé par un mot de passe" );
    public static TextResource HAMBURGER_MENU_LOCK_MESSAGE = new TextResource("en", "Please enter the password:", "fr", "S'il vous plaît, entrez le mot de passe:");
    public static TextResource HAMBURGER_MENU_LOCK_PLACEHOLDER = new TextResource("en", "password", "fr", "motdepasse");
    public static TextResource HAMBURGER_MENU_LOCK_ACTION_BUTTON = new TextResource("en", "Unlock", "fr", "Ouvrir");
    public static TextResource HAMBURGER_MENU_LOCK_CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");

    /**
     * Differs from INVALID_COORDINATES: this covers coordinates that are well formed but fall
     * outside the map boundaries.
     */
    public static TextResource INVALID_COORDINATES_WITHIN_MAPBOUNDS = new TextResource("en", "The coordinates entered are outside the map boundaries. Please try again and make sure that the coordinates are within map boundaries.", "fr", "Les coordonnées saisies sont hors des limites de la carte. Veuillez réessayer et vous assurer que les coordonnées sont à l'intérieur des limites de la carte.");

    /**
     * Two login-required texts: one states a rule for recording an activity, the other asks
     * whether to log in now before adding a point.
     */
    public static TextResource YOU_MUST_BE_LOGGED = new TextResource("en","You must be logged in to register a ride", "fr", "Vous devez être connecté pour enregistrer une activité");
    public static TextResource YOU_MUST_BE_LOGGED_TO_ADD_POI = new TextResource("en","You must be logged in to add a point. Do you want to do it now?", "fr", "Vous devez être connecté pour ajouter un point. Voulez-vous le faire maintenant ?");

    /**
     * Button labels for logging in now or putting it off.
     */
    public static TextResource CONNECT_BUTTON_LABEL  = new TextResource("en", "Connect", "fr", "Se connecter");
    public static TextResource CONNECT_BUTTON_LATER_LABEL  = new TextResource("en", "Later", "fr", "Plus tard");
}
