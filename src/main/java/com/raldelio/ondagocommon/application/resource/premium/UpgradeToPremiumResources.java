/*
 * Holds the English and French texts for the Ondago+ subscription screens: button labels, slide
 * titles and line fragments, the subscription terms, and the titles and messages for purchase,
 * cancellation and restore outcomes. Each TextResource is built from alternating language-code and
 * text arguments, "en" first and then "fr". Nothing here picks a language, formats a value or
 * decides which text is shown; the class has only public static final constants and no methods.
 */
package com.raldelio.ondagocommon.application.resource.premium;

import com.raldelio.ondagocommon.resource.TextResource;

public class UpgradeToPremiumResources {

    public static final TextResource BUY_BUTTON_LABEL = new TextResource(
            "en", "Buy",
            "fr", "Acheter");

    public static final TextResource CLOSE_BUTTON_LABEL = new TextResource(
            "en", "Close",
            "fr", "Fermer");

    /**
     * A fragment rather than a sentence, worded to follow a price shown just before it.
     */
    public static final TextResource PER_YEAR = new TextResource(
            "en", "per year",
            "fr", "par année");

    /**
     * The trailing dots are part of the label text in both languages.
     */
    public static final TextResource PRIVACY_POLICY_BUTTON = new TextResource(
            "en", "Privacy Policy...",
            "fr", "Politique de confidentialité...");

    public static final TextResource TERMS_OF_USE_BUTTON = new TextResource(
            "en", "Terms of Use...",
            "fr", "Conditions d'utilisation...");

    /**
     * A fragment in both languages ("Choose", "Passez à") that needs other content after it to
     * read as a full title.
     */
    public static final TextResource SLIDE_1_TITLE = new TextResource(
            "en", "Choose",
            "fr", "Passez à");

    public static final TextResource SLIDE_2_TITLE = new TextResource(
            "en", "Find Your Friends",
            "fr", "Retrouvez vos amis");

    public static final TextResource SLIDE_2_LINE_1 = new TextResource(
            "en", "using",
            "fr", "grâce au");

    public static final TextResource SLIDE_2_LINE_2 = new TextResource(
            "en", "SHARE LOCATION",
            "fr", "PARTAGE");

    public static final TextResource SLIDE_2_LINE_3 = new TextResource(
            "en", "feature",
            "fr", "de");

    public static final TextResource SLIDE_2_LINE_4 = new TextResource(
            "en", "",
            "fr", "POSITION");

    public static final TextResource SLIDE_2_LINE_5 = new TextResource(
            "en", "(network connection required)",
            "fr", "(requiert une connexion réseau)");

    /**
     * Full sentence shown below the slide 2 phrase; it is independent of the line split above.
     */
    public static final TextResource SLIDE_2_LINE_6 = new TextResource(
            "en", "Your friends will see your location on maps even if they have not purchased Ondago+.",
            "fr", "Vos amis verront votre position sur les cartes même s'ils n'ont pas eux-mêmes acheté Ondago+.");

    public static final TextResource SLIDE_3_TITLE = new TextResource(
            "en", "Explore with peace of mind",
            "fr", "Explorez en toute tranquilité");

    public static final TextResource SLIDE_3_LINE_1 = new TextResource(
            "en", "using",
            "fr", "avec des");

    public static final TextResource SLIDE_3_LINE_2 = new TextResource(
            "en", "MAPS",
            "fr", "CARTES");

    public static final TextResource SLIDE_3_LINE_3 = new TextResource(
            "en", "without",
            "fr", "sans");

    public static final TextResource SLIDE_3_LINE_4 = new TextResource(
            "en", "ADVERTISEMENT",
            "fr", "PUBLICITÉ");


    /**
     * Each language holds exactly one %s, which sits where the yearly cost is worded, so one value
     * must be formatted in before display. Adding or removing a %s in only one language would make
     * the two versions need different arguments.
     */
    public static final TextResource SLIDE_4_TEXT = new TextResource("en",
            "Ondago+ is a %s per year auto-renewable subscription. Payment will be charged to iTunes account at confirmation of purchase. " +
                    "Auto-renewal may be turned off by going to the user's account settings after purchase. " +
                    "Subscription automatically renews unless auto-renew is turned off at least 24-hours before the end of the current period. " +
                    "Account will be charged for renewal within 24-hours prior to the end of the current period, and identify the cost of the renewal.",
        "fr", "Ondago+ est une souscription annuelle de %s qui se renouvelle automatiquement. Le paiement sera appliqué au compte iTunes à la " +
                    "confirmation de l'achat. " +
                "L'auto-renouvellement peut être désactivé en allant dans les réglages du compte de l'utilisateur après l'achat. " +
                "L'abonnement se renouvellera automatiquement à moins que l'auto-renouvellement ait été désactivé au moins 24 heures avant " +
                    "la fin de la période courante. " +
                "Le compte sera chargé pour le renouvellement dans les 24 heures avant la fin de la période courante, et " +
                    "le coût du renouvellement sera identifié.");

    /**
     * Generic error title, suited to pairing with a specific message such as one of the two that
     * follow.
     */
    public static final TextResource AN_ERROR_OCCURRED = new TextResource("en",
            "An error occurred.",
            "fr", "Une erreur est survenue.");

    public static final TextResource UNABLE_TO_PERFORM_PURCHASE = new TextResource("en",
            "Unable to perform purchase right now.",
            "fr", "Impossible de procéder à l'achat pour le moment.");

    /**
     * Used when the Ondago+ offer details cannot be loaded; distinct from the purchase failure
     * text above.
     */
    public static final TextResource UNABLE_TO_LOAD_PRICING_INFORMATION = new TextResource("en",
            "Unable to load Ondago+ information right now.",
            "fr", "Impossible de charger les informations d'Ondago+ pour l'instant.");

    public static final TextResource THANK_YOU = new TextResource("en",
            "Thank you!",
            "fr", "Merci !");

    /**
     * Success message that goes with the THANK_YOU title.
     */
    public static final TextResource THANKS_FOR_GOING_PREMIUM = new TextResource("en",
            "Thank you for becoming a Ondago+ user. Now, enjoy Ondago without any restrictions!",
            "fr", "Merci d'être devenu un utilisateur d'Ondago+. Utilisez Ondago maintenant sans limite!");

    public static final TextResource TRANSACTION_CANCELLED_TITLE = new TextResource("en",
            "Transaction cancelled.",
            "fr", "Transaction annulée.");

    /**
     * Ends with a yes/no question, so it is meant to be shown with the restore and later buttons
     * defined next.
     */
    public static final TextResource TRANSACTION_CANCELLED_MESSAGE = new TextResource("en",
            "If you are already an Ondago+ user, you can restore your purchase. Do you want to do it now?",
            "fr", "Si vous êtes déjà un utilisateur Ondago+, vous pouvez récupérer votre achat. Est-ce que vous voulez le faire maintenant ?");

    public static final TextResource TRANSACTION_CANCELLED_RESTORE_BUTTON = new TextResource("en",
            "Restore purchases",
            "fr", "Récupérer vos achats");

    public static final TextResource TRANSACTION_CANCELLED_LATER_BUTTON = new TextResource("en",
            "Later",
            "fr", "Pas maintenant");

    /**
     * The success case has only a title; the failure case below adds a message asking the user to
     * check the network.
     */
    public static final TextResource RESTORE_TRANSACTION_SUCCEEDED_TITLE = new TextResource("en",
            "Purchases restored successfully.",
            "fr", "Achats récupérées avec succès.");

    public static final TextResource RESTORE_TRANSACTION_FAILED_TITLE = new TextResource("en",
            "An error occurred while restoring your purchases.",
            "fr", "Une erreur est survenue en récupérant vos achats.");

    public static final TextResource RESTORE_TRANSACTION_FAILED_MESSAGE = new TextResource("en",
            "Please verify your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et ré-essayer à nouveau.");

    /**
     * States the one-year term and the 24h cutoff for disabling auto-renewal. These match the
     * figures in SLIDE_4_TEXT, so a change to either term must be made in both constants and in
     * both languages.
     */
    public static final TextResource PURCHASE_CONDITIONS = new TextResource("en",
            "This subscription entitles you to 1 year of unlocked Ondago+ features from the date of purchase, and will be renewed " +
                    "automatically upon expiry. You may disable auto-renewal at any time up until 24h before your subscription " +
                    "expires, which will not impact the remaining duration of your subscription.",
            "fr", "Cet abonnement vous donne accès aux fonctionnalités Ondago+ pour une durée d’un an à compter de la " +
            "date d'achat et sera renouvelé automatiquement à sa date d’expiration. Vous pouvez désactiver le renouvellement " +
                    "automatique à tout moment jusqu'à 24h précédant la date d’expiration sans aucun impact sur la durée restante de " +
                    "votre abonnement.");

}
