package com.raldelio.ondagocommon.social;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Lists all of the resource messages that will be used when managing
 * the current location sharing state on the device.
 */
public class ShareLocationResources {

   /**
    * The title of a notification showing that the user's location is
    * being shared with his friends.
    */
   public static final TextResource YOU_ARE_CURRENTLY_SHARING_YOUR_LOCATION = new TextResource(
      "en", "You are currently sharing your location with your friends.",
      "fr", "Vous partagez actuellement votre position avec vos amis."
   );

   /**
    * The message to display in a notification when there is currently
    * no network connection available.
    */
   public static final TextResource NO_NETWORK_CONNECTION_AVAILABLE = new TextResource(
      "en", "No network connection is available right now. Your location will start to be shared when a network connection is detected.",
      "fr", "Aucune connexion réseau n'est disponible pour le moment. Votre position sera partagée lorsqu'une connexion sera détectée."
   );

   /**
    * The message to display in a notification when a bad network connection
    * is currently detected (event if a network connection is available).
    */
   public static final TextResource BAD_NETWORK_CONNECTION_DETECTED = new TextResource(
      "en", "A bad network connection has been detected which might cause a delay when sharing your location.",
      "fr", "Une mauvaise connexion réseau a été détectée ce qui pourrait provoquer un délai dans le partage de votre position."
   );

   /**
    * The message to display in a notification when the device's GPS is
    * currently not available. This can happen in the following circumstances:
    * 1. The app does not have permission to access the GPS.
    * 2. The GPS is simply turned off by the user in the settings.
    * 3. Something is wrong with the GPS on the device.
    */
   public static final TextResource GPS_NOT_AVAILABLE_TITLE = new TextResource(
      "en", "The device's GPS is currently not available.",
      "fr", "Le GPS de l'appareil n'est présentement pas accessible."
   );

   /**
    * The message to display in a notification when the device's GPS is
    * currently not available. This can happen in the following circumstances:
    * 1. The app does not have permission to access the GPS.
    * 2. The GPS is simply turned off by the user in the settings.
    * 3. Something is wrong with the GPS on the device.
    */
   public static final TextResource GPS_NOT_AVAILABLE_MESSAGE = new TextResource(
      "en", "In order to share your location, you must activate your device GPS and give the app permission to access it. Do you want to access the application settings to activate GPS?",
      "fr", "Afin de partager votre position, vous devez activer le GPS de votre appareil et donner la permission à l'application d'y accéder. Voulez-vous aux réglages pour activer le GPS ?"
   );

   /**
    * The message to display as a warning to the user if the app does not
    * have permission to access the GPS because of these permissions.
    */
   public static final TextResource GIVE_ACCESS_TO_GPS_TITLE = new TextResource(
      "en", "Allow the application to access your device GPS.",
      "fr", "Permettre à l'application d'accéder au GPS de votre appareil."
   );

   /**
    * The message to display as a warning to the user if the app does not
    * have permission to access the GPS because of these permissions.
    */
   public static final TextResource GIVE_ACCESS_TO_GPS_MESSAGE = new TextResource(
      "en", "In order to properly share your location, the application must be able to access your device GPS. This will allow you to share your location when the app is opened. Do you want to access the application settings in order to adjust the access permission to your GPS?",
      "fr", "Afin de partager votre position, l'application doit pouvoir accéder au GPS de votre appareil. Ceci permettra de partager votre position lorsque l'application sera ouverte. Voulez-vous accéder aux réglages de l'application afin d'ajuster la permission d'accès à votre GPS ?"
   );

   /**
    * The text used for the button allowing the user to go to the application's settings.
    */
   public static final TextResource GO_TO_SETTINGS_BUTTON = new TextResource(
      "en", "Go to Settings",
      "fr", "Accéder aux réglages"
   );

   /**
    * The text used for the button allowing the user to cancel any
    * corrective action regarding the GPS.
    */
   public static final TextResource NOT_NOW_BUTTON = new TextResource(
      "en", "Not now",
      "fr", "Pas maintenant"
   );

   /**
    * The message to display on the tracking HUD in the situation where sharing
    * of the location was not activated because of missing permissions for
    * accessing the device GPS.
    */
   public static final TextResource SHARE_LOCATION_NOT_ACTIVATED_BECAUSE_OF_GPS_PERMISSION = new TextResource(
      "en", "Sharing your location is not enabled as the app cannot access your device GPS, which is required for this feature to work.",
      "fr", "Le partage de votre position n'est pas activé étant donné qu'il est impossible à l'application d'accéder au GPS de votre appareil, ce qui est obligatoire pour que cette fonctionnalité puisse fonctionner."
   );

   /**
    * The message to display on the tracking HUD in the situation where sharing
    * of the location was not activated because of issues with the device GPS.
    * This may include that the GPS is turned off or that something on the device
    * is simply preventing the GPS from working properly.
    */
   public static final TextResource SHARE_LOCATION_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE = new TextResource(
      "en", "Sharing of your location is not activated as it is not possible to access the device GPS at the moment.",
      "fr", "Le partage de votre position n'est pas activé étant donné qu'il est actuellement impossible d'accéder au GPS de votre appareil."
   );
}
