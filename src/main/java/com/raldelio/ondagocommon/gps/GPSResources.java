/*
 * Holds the English and French texts for the GPS permission explanations and the GPS status
 * dialogs, as static TextResource fields. Each constructor call lists a language code followed by
 * its text, for "en" and then "fr". The four permission-explanation fields are not final, so code
 * may replace them at runtime. Every status-message field is final.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Because the class is deprecated, each reference to these fields draws a compiler deprecation
 * warning, but the fields keep working.
 */
@Deprecated
public class GPSResources {

    /* --------------------------------------------------------------------------------------------------------------
    Translations of the explanations of permissions related to the use of the GPS.
    / ------------------------------------------------------------------------------------------------------------ */

    public static TextResource GPS_BACKGROUND_USAGE_TITLE = new TextResource("en", "Usage of your device's GPS",
            "fr", "Utilisation du GPS de votre appareil");

    /**
     * Body shown together with GPS_BACKGROUND_USAGE_TITLE before the system location-permission
     * prompt. Both language versions describe the same collection rule, so a change to one text
     * needs the same change in the other.
     */
    public static TextResource GPS_BACKGROUND_USAGE_MESSAGE = new TextResource("en", "This app collects location data to enable features such as sharing your location. Your location will be recorded whether the app is open or running in the background. Data collection immediately stops when the app is closed, even if a feature is being used. If you want to use these features, please grant the app permission to access your device's location in the next pop-up message.",
            "fr", "Cette application collecte des données de localisation pour activer des fonctionnalités telles que le partage de votre position. Votre position sera enregistrée, que l'application soit ouverte ou s'exécute en arrière-plan. La collecte de données s'arrête immédiatement lorsque l'application est fermée même si une fonctionnalité est utilisée. Si vous souhaitez utiliser ces fonctionnalités, veuillez accorder à l'application l'autorisation d'accéder à la localisation de votre appareil dans la prochaine fenêtre de message.");

    /**
     * Title for the dialog that asks for permission to use location at all times, paired with
     * GPS_ALWAYS_USAGE_MESSAGE.
     */
    public static TextResource GPS_ALWAYS_USAGE_TITLE = new TextResource("en", "GPS Usage and geofences",
            "fr", "Utilisation du GPS et de points d'intérêt (geofence)");

    /**
     * The quoted permission label is escaped with \" in both languages and must stay in step with
     * the wording of the platform's own prompt. The text also tells users that other features work
     * with a lower permission.
     */
    public static TextResource GPS_ALWAYS_USAGE_MESSAGE = new TextResource("en", "This map integrates geofences to keep you updated on what could be interesting for you nearby your location. If you want to benefit from this feature, please grant \"Allow all the time\" permission to your device location on the next popup message. Other features like sharing your location, recording your activities and pin yourself on a map will work with a lower permission.",
            "fr", "Cette carte intègre des points d'intérêt (geofence) pour vous tenir au courant de ce qui pourrait vous intéresser à proximité de votre emplacement. Si vous souhaitez bénéficier de cette fonctionnalité, veuillez accorder le droit d’accès \"Toujours autoriser\" à la localisation de votre appareil sur la prochaine fenêtre de message. D'autres fonctionnalités telles que le partage de votre position, l'enregistrement de vos activités et vous placer sur une carte fonctionneront avec une autorisation inférieure.");

    /* --------------------------------------------------------------------------------------------------------------
    Translations of GPS status messages displayed to users.
     / ------------------------------------------------------------------------------------------------------------ */

    // Translation of messages telling that the user must activate the device GPS.

    public static final TextResource GPS_NOT_AVAILABLE_TITLE = new TextResource("en", "The device's GPS is currently not available.",
            "fr", "Le GPS de l'appareil n'est présentement pas accessible.");

    /**
     * The question this body ends with is answered by the ACTIVE_MY_LOCATION and
     * DO_NOT_ACTIVE_MY_LOCATION buttons, so their wording must still fit it.
     */
    public static final TextResource GPS_NOT_AVAILABLE_MESSAGE = new TextResource("en", "In order to start this feature, you must activate your device GPS. Do you want to access the application settings to activate GPS?",
            "fr", "Afin de démarrer cette fonctionnalité, vous devez activer le GPS de votre appareil. Voulez-vous accéder aux réglages pour activer le GPS ?");

    /**
     * Affirmative answer to GPS_NOT_AVAILABLE_MESSAGE.
     */
    public static final TextResource ACTIVE_MY_LOCATION = new TextResource("en", "Yes, active my location",
            "fr", "Oui, activez ma localisation");

    /**
     * Negative answer to GPS_NOT_AVAILABLE_MESSAGE.
     */
    public static final TextResource DO_NOT_ACTIVE_MY_LOCATION = new TextResource("en", "No thanks",
            "fr", "Non, merci");

    // Translation of messages telling that access of location is not granted

    public static final TextResource GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_TITLE = new TextResource("en", "The application doesn't have the required access to use GPS.",
            "fr", "L'application n'a pas les autorisations nécessaires pour utiliser le GPS.");

    /**
     * The \n\n breaks separate the explanation from the feature list, and each feature sits on its
     * own line beginning with "- ". The French list keeps the same three items in the same order.
     */
    public static final TextResource GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_MESSAGE = new TextResource("en", "To fully utilize our application, access to your device's location is necessary. Location may be used in the background when the application is closed. Here are the features of the application that may require the use of location in the background:\n\n- Cloud Device Tracker\n- Recording a ride\n- Tracking your location on the map",
            "fr", "Pour utiliser pleinement notre application, l'accès à la localisation de votre appareil est nécessaire. La localisation peut être utilisée en arrière-plan lorsque l'application est fermée. Voici les fonctionnalités de l'application qui peuvent nécessiter l'utilisation de la localisation en arrière-plan :\n\n- Traceur infonuagique\n- Enregistrement d'itinéraire\n- Suivi de votre localisation sur la carte");

    /**
     * Button for the missing-permission dialog, paired with NOT_NOW_BUTTON.
     */
    public static final TextResource GO_TO_SETTINGS_BUTTON = new TextResource("en", "Go to Settings",
            "fr", "Accéder aux réglages");

    /**
     * Dismiss button for the missing-permission dialog.
     */
    public static final TextResource NOT_NOW_BUTTON = new TextResource("en", "Not now",
            "fr", "Pas maintenant");

    // Translation of messages when GPS doesn't work when starting it.

    public static final TextResource GPS_STARTED_ERROR_TITLE = new TextResource("en", "We are unable to activate the GPS.",
            "fr", "Nous n'avons pas réussi à activer le GPS.");

    /**
     * Body shown with GPS_STARTED_ERROR_TITLE when starting the GPS fails.
     */
    public static final TextResource GPS_STARTED_ERROR_MESSAGE = new TextResource("en", "Please, try to start it manually.",
            "fr", "Veuillez essayer de l'activer manuellement.");

}
