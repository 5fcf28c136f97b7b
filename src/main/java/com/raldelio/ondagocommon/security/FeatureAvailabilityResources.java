/*
 * Holds the fixed English and French texts shown when a user of the basic version reaches a
 * feature that needs a subscription. It also holds the button labels for those prompts and
 * title-and-message pairs for subscription setup and server problems. Every entry is a static
 * TextResource built from alternating language code and text arguments, "en" first and "fr"
 * second, so callers use a ready-made constant instead of assembling strings. There is no logic:
 * the constants are built once when the class is initialized and only read after that.
 */
package com.raldelio.ondagocommon.security;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Has only static fields, so no instance is needed to reach any of the texts.
 */
public class FeatureAvailabilityResources {
    /**
     * Label for the button that leads toward subscribing. Its English text reads "More Info..."
     * rather than naming a purchase, and the French says the same thing.
     */
    public static TextResource SUBSCRIBE_BUTTON = new TextResource("en", "More Info...", "fr", "En savoir plus...");
    
    /**
     * Label for the action that restores purchases made earlier.
     */
    public static TextResource RESTORE_PURCHASE_BUTTON = new TextResource("en", "Restore purchase", "fr", "Récupérer vos achats");
    
    /**
     * Label for dismissing a prompt without subscribing.
     */
    public static TextResource LATER_BUTTON = new TextResource("en", "Later", "fr", "Plus tard");
    
    /**
     * Confirmation text shown once restoring purchases has succeeded.
     */
    public static final TextResource RESTORE_YOUR_PURCHASES_SUCCESS = new TextResource("en", "Your purchases have been restored successfully.", "fr", "Vos achats ont été récupérés avec succès.");
    
    /**
     * Prompt for the offline map background. Like the other BUY_PRO texts, it says the user is on
     * the basic version and ends by asking whether to subscribe now.
     */
    public static TextResource BUY_PRO_TO_GET_OFFLINE_MAP_BACKGROUND = new TextResource("en", 
            "You're using the basic version of the app. To display map background when offline, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez présentement la version basique de l'application. Pour accéder au fond de carte de manière hors ligne, il vous faut vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Same prompt shape, but for a high-resolution map background rather than offline use.
     */
    public static TextResource BUY_PRO_TO_GET_HIGH_RES_MAP_BACKGROUND = new TextResource("en", 
            "You're using the basic version of the app. To display high resolution map background, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez présentement la version basique de l'application. Pour accéder au fond de carte haute résolution, il vous faut vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt shown before trails can be drawn on the map.
     */
    public static TextResource BUY_PRO_TO_SEE_TRAILS = new TextResource("en", 
            "You're using the basic version of the app. To see trails on the map, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour voir les sentiers sur la carte, il faut vous abonner. Voulez-vous le faire maintenant ?");

    /**
     * Prompt for showing points of interest on the map.
     */
    public static TextResource BUY_PRO_TO_SEE_POIS = new TextResource("en", 
            "You're using the basic version of the app. To see the points of interest on the map, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour voir les points d'intérêt sur la carte, il faut vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for the routing feature; the French wording speaks of creating an itinerary.
     */
    public static TextResource BUY_PRO_FOR_ROUTE_EDITION = new TextResource("en",
            "You're using the basic version of the app. To use the routing feature, you must subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour créer votre itinéraire, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * The name refers to layer subscription, but the text the user sees is about enabling alerts.
     */
    public static TextResource BUY_PRO_FOR_LAYER_SUBSCRIPTION = new TextResource("en",
            "You're using the basic version of the app. To enable alerts, you must subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour activer les alertes, vous devez vous abonner. Voulez-vous le faire maintenant ?");

    /**
     * Prompt for sharing a route.
     */
    public static TextResource BUY_PRO_FOR_ROUTE_SHARING = new TextResource("en",
            "You're using the basic version of the app. To share route, you must subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour partager votre itinéraire, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Title that goes with the message below it, for when the map must be updated before
     * subscription features can be used.
     */
    public static final TextResource UPDATE_CONFIGURATION_TO_USE_SUBSCRIPTION_FEATURE_TITLE = new TextResource("en", "Update required.", "fr", "Mise à jour requise.");

    
    /**
     * Body text for the update-required case; it asks the user to install the map update first.
     */
    public static final TextResource UPDATE_CONFIGURATION_TO_USE_SUBSCRIPTION_FEATURE_MESSAGE = new TextResource("en", 
            "Please install map update before you can use subscription feature.", 
            "fr", "Veuillez installer la mise à jour de la carte avant de pouvoir utiliser la fonction d'abonnement.");
    
    /**
     * Title for when the subscription server is temporarily unavailable.
     */
    public static final TextResource SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_TITLE = new TextResource("en", "Server maintenance.", "fr", "Maintenance du serveur.");
    
    /**
     * Body text for the unavailable-server case; it asks the user to try again later and gives no
     * time.
     */
    public static final TextResource SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_MESSAGE = new TextResource("en", 
            "Our service is currently busy. Please try again at another time.", 
            "fr", "Notre service est actuellement occupé. Veuillez réessayer à un autre moment.");
    
    /**
     * Title for when subscription handling is not configured correctly on the device.
     */
    public static final TextResource SUBSCRIPTION_MANAGER_NOT_SET_PROPERLY_TITLE = new TextResource("en", "Subscription feature unavailable.", "fr", "Fonction d'abonnement indisponible.");
    
    /**
     * Body text for that case; it names the device token provider as the thing to check.
     */
    public static final TextResource SUBSCRIPTION_MANAGER_NOT_SET_PROPERLY_MESSAGE = new TextResource("en", 
            "Subscription feature is not set properly. Please check device token provider.", 
            "fr", "La fonction d'abonnement n'est pas configurée correctement. Veuillez vérifier le fournisseur de jeton de l'appareil.");
    
    /**
     * Prompt for push notifications about trail status changes along an itinerary. The English
     * asks the user to subscribe to a plan, which keeps it apart from subscribing to the
     * notifications themselves.
     */
    public static TextResource BUY_PRO_FOR_ROUTE_SUBSCRIBING = new TextResource("en",
            "You're using the basic version of the app. To subscribe to push notifications concerning trail status changes on your itinerary, you must subscribe to a plan. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour recevoir des notifications concernant les changements d'état des sentiers sur votre itinéraire, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for searching through map content.
     */
    public static TextResource BUY_PRO_FOR_SEARCH_MAP_CONTENT = new TextResource("en",
            "You're using the basic version of the app. To search through map content, you must subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour rechercher le contenu de la carte, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for showing the user's own position on the map.
     */
    public static TextResource BUY_PRO_TO_SEE_YOUR_LOCATION_ON_THE_MAP = new TextResource("en",
            "You're using the basic version of the app. To see your location on the map, you must subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour voir votre position sur la carte, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for switching into drive mode.
     */
    public static TextResource BUY_PRO_TO_SWITCH_TO_DRIVE_MODE = new TextResource("en", 
            "You're using the basic version of the app. To switch into drive mode, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour passer en mode conduite, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for seeing trail statuses at all.
     */
    public static final TextResource BUY_PRO_TO_SHOW_TRAIL_STATUS = new TextResource("en",
            "You're using the basic version of the app. To see trails statuses, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour voir les statuts des sentiers, vous devez d'abord vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for toggling trail statuses on or off, separate from the prompt for seeing them.
     */
    public static final TextResource BUY_PRO_TO_SHOW_HIDE_STATUS = new TextResource("en",
            "You're using the basic version of the app. To show/hide trails statuses, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour afficher/cacher les statuts des sentiers, vous devez d'abord vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for showing distance markers.
     */
    public static final TextResource BUY_PRO_TO_SHOW_DISTANCE_MARKERS = new TextResource("en",
            "You're using the basic version of the app. To see distance markers, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour voir les marqueurs de distance, vous devez d'abord vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * The name refers to label markers; the text shown speaks of trail markers.
     */
    public static final TextResource BUY_PRO_TO_SHOW_LABEL_MARKERS = new TextResource("en",
            "You're using the basic version of the app. To see trail markers, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour voir les marqueurs de sentiers, vous devez d'abord vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for a premium layer. The text says "this layer" without naming one, so it relies on
     * the screen that shows it to make clear which layer is meant.
     */
    public static final TextResource BUY_PRO_TO_SHOW_PREMIUM_LAYERS = new TextResource("en",
            "You're using the basic version of the app. To show this layer, you must subscribe. Do you want to do it now?", 
            "fr", "Vous utilisez la version basique de l'application. Pour voir cette couche, vous devez d'abord vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for sharing the user's location.
     */
    public static TextResource BUY_PRO_TO_SHARE_LOCATION = new TextResource("en",
            "You're using the basic version of the app. To share your location, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour partager votre position, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for recording an activity.
     */
    public static TextResource BUY_PRO_TO_RECORD_ACTIVITY = new TextResource("en",
            "You're using the basic version of the app. To record your activity, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour enregistrer vos activités, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for viewing recorded activities that were shared.
     */
    public static TextResource BUY_PRO_TO_SEE_SHARED_RECORDED_ACTIVITIES = new TextResource("en",
            "You're using the basic version of the app. To see shared recorded activities, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour voir les activités partagées, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for accessing routes, kept separate from BUY_PRO_FOR_ROUTE_EDITION, which covers the
     * routing feature itself.
     */
    public static TextResource BUY_PRO_TO_USE_ROUTING_TOOL = new TextResource("en",
            "You're using the basic version of the app. To access routes, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour accéder aux itinéraires, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for managing equipment.
     */
    public static TextResource BUY_PRO_TO_MANAGE_EQUIPMENT = new TextResource("en",
            "You're using the basic version of the app. To manage your equipment, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour enregistrer vos activités, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for managing messages.
     */
    public static TextResource BUY_PRO_TO_MANAGE_MESSAGE = new TextResource("en",
            "You're using the basic version of the app. To manage your messages, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour gérer vos messages, vous devez d'abord vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for managing the account; the French speaks of editing profile data.
     */
    public static TextResource BUY_PRO_TO_EDIT_USER_ACCOUNT = new TextResource("en",
            "You're using the basic version of the app. To manage your account, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour éditer les données de votre profil, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for changing the friends list.
     */
    public static TextResource BUY_PRO_TO_MANAGE_FRIENDS_LIST = new TextResource("en",
            "You're using the basic version of the app. To manage your friends list, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour modifier votre liste d'amis, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for one premium map element. The text says "this element", so it reads correctly only
     * when a specific object is involved.
     */
    public static TextResource BUY_PRO_TO_SEE_PREMIUM_OBJECTS = new TextResource("en",
            "You're using the basic version of the app. To see this element on the map, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour voir cet élément sur la carte, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for adding a new element to the map.
     */
    public static TextResource BUY_PRO_TO_ADD_PRIVATE_OBJECTS = new TextResource("en",
            "You're using the basic version of the app. To add an element on the map, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour ajouter un élément sur la carte, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for saving and editing an element, a separate step from adding one.
     */
    public static TextResource BUY_PRO_TO_SAVE_PRIVATE_OBJECTS = new TextResource("en",
            "You're using the basic version of the app. To save and edit an element on the map, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour sauvegarder et editer un élément sur la carte, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for using the app in landscape orientation.
     */
    public static TextResource BUY_PRO_TO_USE_LANDSCAPE = new TextResource("en",
            "You're using the basic version of the app. To use the app in landscape mode, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour utiliser l'application en mode paysage, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for creating a profile.
     */
    public static TextResource BUY_PRO_TO_CREATE_PROFILE = new TextResource("en",
            "You're using the basic version of the app. To create a profile, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour créer un profil, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for downloading a district.
     */
    public static TextResource BUY_PRO_TO_DOWNLOAD_DISTRICTS = new TextResource("en",
            "You're using the basic version of the app. To download a district, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour télécharger un district, vous devez vous abonner. Voulez-vous le faire maintenant ?");
    
    /**
     * Prompt for checking in on social media.
     */
    public static TextResource BUY_PRO_FOR_CHECKIN_ON_SOCIAL_MEDIA = new TextResource("en",
            "You're using the basic version of the app. To check in on social media, you must first subscribe. Do you want to do it now?",
            "fr", "Vous utilisez la version basique de l'application. Pour signaler votre présence à un endroit sur les médias sociaux, vous devez vous abonner. Voulez-vous le faire maintenant ?");
}
