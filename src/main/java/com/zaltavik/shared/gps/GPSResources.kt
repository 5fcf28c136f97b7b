/*
 * Bilingual English and French texts for the GPS dialogs. Each TextResource takes alternating
 * language codes and texts, in the order en then fr. They cover the background and always-on
 * permission rationales, the GPS-disabled prompt and its buttons, the missing-permission prompt
 * and its buttons, and the GPS start failure.
 */
package com.zaltavik.shared.gps

import com.zaltavik.models.resource.TextResource

object GPSResources {
    /**
     * Title for the background location rationale below.
     */
    val GPS_BACKGROUND_USAGE_TITLE = TextResource(
        "en",
        "Usage of your device's GPS",
        "fr",
        "Utilisation du GPS de votre appareil"
    )

    /**
     * Its text refers to "the next pop-up", so it reads correctly only when shown before the
     * system's location permission request.
     */
    val GPS_BACKGROUND_USAGE_MESSAGE = TextResource(
        "en",
        "This app collects location data to enable features such " +
                "as sharing your location. Your location will be recorded " +
                "whether the app is open or running in the background. Data collection " +
                "immediately stops when the app is closed, even if a feature is being used. " +
                "If you want to use these features, please grant the app permission to access " +
                "your device's location in the next pop-up message.",
        "fr",
        "Cette application collecte des données de localisation pour activer des " +
                "fonctionnalités telles que le partage de votre position. Votre position sera " +
                "enregistrée, que l'application soit ouverte ou s'exécute en arrière-plan. La " +
                "collecte de données s'arrête immédiatement lorsque l'application est fermée " +
                "même si une fonctionnalité est utilisée. Si vous souhaitez utiliser ces " +
                "fonctionnalités, veuillez accorder à l'application l'autorisation d'accéder à " +
                "la localisation de votre appareil dans la prochaine fenêtre de message."
    )

    /**
     * Title for the "Allow all the time" rationale used for geofences.
     */
    val GPS_ALWAYS_USAGE_TITLE = TextResource(
        "en",
        "GPS Usage and geofences",
        "fr",
        "Utilisation du GPS et de points d'intérêt (geofence)"
    )

    /**
     * Its text asks for the highest permission level for geofences and says that other location
     * features work with a lower one.
     */
    val GPS_ALWAYS_USAGE_MESSAGE = TextResource(
        "en",
        "This map integrates geofences to keep you updated on what could be interesting " +
                "for you nearby your location. If you want to benefit from this feature, " +
                "please grant \"Allow all the time\" permission to your device location " +
                "on the next popup message. " +
                "Other features like sharing your location, recording your activities " +
                "and pin yourself on a map will work with a lower permission.",
        "fr",
        "Cette carte intègre des points d'intérêt (geofence) pour vous tenir " +
                "au courant de ce qui pourrait vous intéresser à proximité de votre emplacement. " +
                "Si vous souhaitez bénéficier de cette fonctionnalité, veuillez accorder le droit d’accès " +
                "\"Toujours autoriser\" à la localisation de votre appareil sur la prochaine fenêtre " +
                "de message. D'autres fonctionnalités telles que le partage de votre position, " +
                "l'enregistrement de vos activités et vous placer sur une carte fonctionneront avec une autorisation inférieure."
    )

    /**
     * Title for the prompt shown when device GPS is turned off.
     */
    val GPS_NOT_AVAILABLE_TITLE = TextResource(
        "en",
        "The device's GPS is currently not available.",
        "fr",
        "Le GPS de l'appareil n'est présentement pas accessible."
    )

    /**
     * Its text asks a yes or no question about opening settings to turn GPS on.
     */
    val GPS_NOT_AVAILABLE_MESSAGE = TextResource(
        "en",
        "In order to start this feature, you must activate your device GPS. " +
                "Do you want to access the application settings to activate GPS?",
        "fr",
        "Afin de démarrer cette fonctionnalité, vous devez activer le GPS de votre appareil. " +
                "Voulez-vous accéder aux réglages pour activer le GPS ?"
    )

    /**
     * This is the affirmative answer to the GPS-disabled question.
     */
    val ACTIVE_MY_LOCATION = TextResource(
        "en",
        "Yes, active my location",
        "fr",
        "Oui, activez ma localisation"
    )

    /**
     * This is the negative answer to that question.
     */
    val DO_NOT_ACTIVE_MY_LOCATION = TextResource(
        "en",
        "No thanks",
        "fr",
        "Non, merci"
    )

    /**
     * Title for the case where GPS is on but the app lacks location permission.
     */
    val GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_TITLE = TextResource(
        "en",
        "The application doesn't have the required access to use GPS.",
        "fr",
        "L'application n'a pas les autorisations nécessaires pour utiliser le GPS."
    )

    /**
     * This message has no question, and is meant to pair with the settings and not-now buttons
     * below.
     */
    val GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_MESSAGE = TextResource(
        "en",
        "In order to use this feature, you must give access to the device's GPS.",
        "fr",
        "Afin d'utiliser cette fonctionnalité, vous devez donner accès au GPS de l'appareil."
    )

    /**
     * Settings button for the missing-permission prompt.
     */
    val GO_TO_SETTINGS_BUTTON = TextResource(
        "en",
        "Go to Settings",
        "fr",
        "Accéder aux réglages"
    )

    /**
     * Dismiss button for that prompt.
     */
    val NOT_NOW_BUTTON = TextResource(
        "en",
        "Not now",
        "fr",
        "Pas maintenant"
    )

    /**
     * Title for the case where GPS could not be started.
     */
    val GPS_STARTED_ERROR_TITLE = TextResource(
        "en",
        "We are unable to activate the GPS.",
        "fr",
        "Nous n'avons pas réussi à activer le GPS."
    )

    /**
     * This message asks the user to start GPS manually.
     */
    val GPS_STARTED_ERROR_MESSAGE = TextResource(
        "en",
        "Please, try to start it manually.",
        "fr",
        "Veuillez essayer de l'activer manuellement."
    )
}
