/*
 * English and French text for the menu's app-sharing line, the PRO feature unlock notice and the
 * purchase-restore outcomes. Each TextResource is built from alternating language tags and texts,
 * "en" first and then "fr".
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.resource.TextResource;

public class HamburgerMenuResources
{
    /**
     * The text ends with a colon, so any content that follows it must be appended by the caller.
     */
    public static final TextResource THINK_YOU_MIGH_LIKE_APP = new TextResource("en", "I think you might like this app:", "fr", "Je pense que tu vas aimer cette application:");
    public static final TextResource UNLOCK_PRO_FEATURES = new TextResource("en", "Unlock PRO features", "fr", "Activer les fonctionnalités PRO");
    /**
     * Title and message for the notice shown when PRO features are unlocked by a purchase restored
     * from another device.
     */
    public static final TextResource PRO_FEATURES_UNLOCKED_TITLE = new TextResource("en", "PRO features has been unlocked.", "fr", "Les fonctionnalités PRO ont été activées.");
    public static final TextResource PRO_FEATURES_UNLOCKED_MESSAGE = new TextResource("en", "Your purchase has been restored from an other device.", "fr", "Votre achat a été récupéré d'un autre appareil.");
    public static final TextResource RESTORE_YOUR_PURCHASES_SUCCESS = new TextResource("en", "Your purchases have been restored successfully.", "fr", "Vos achats ont été récupérés avec succès.");
    /**
     * The failure title and message are separate constants so they can be shown as an alert's
     * title and body.
     */
    public static final TextResource RESTORE_YOUR_PURCHASES_FAILURE_TITLE = new TextResource("en", "An error occurred.", "fr", "Une erreur est survenue.");
    public static final TextResource RESTORE_YOUR_PURCHASES_FAILURE_MESSAGE = new TextResource("en", "Please verify your network connection and try again.", "fr", "Veuillez vérifier votre connextion réseau et ré-essayer.");
}
