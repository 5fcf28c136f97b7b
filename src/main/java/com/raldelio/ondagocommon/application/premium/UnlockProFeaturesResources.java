/*
 * Supplies the English and French text for the subscription purchase screen: button labels,
 * subscription-state labels, and title and message pairs for purchase, verification, restore and
 * error dialogs. Each constant is built from alternating language codes and texts, "en" first and
 * then "fr". Labels with a %s placeholder expect one value to be substituted before display, which
 * the wording places before "/ year".
 */
package com.raldelio.ondagocommon.application.premium;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Holds only static TextResource constants and no per-instance state, so callers read the fields
 * directly without creating an instance.
 */
public class UnlockProFeaturesResources {
    public static TextResource CHOOSE_SUBSCRIPTION =  new TextResource("en", "Choose a subscription", "fr", "Choisissez une souscription");
    /**
     * The single %s appears exactly once in both languages, so one format argument fits either
     * translation; the same holds for the other placeholder labels down to
     * SWITCH_TO_PRO_S_APP_BUTTON_LABEL.
     */
    public static TextResource PRO_APP_BUTTON_LABEL =  new TextResource("en", "PRO (%s / year)", "fr", "PRO (%s / année)");
    public static TextResource PRO_S_APP_BUTTON_LABEL =  new TextResource("en", "PRO S (%s / year)", "fr", "PRO S (%s / année)");
    public static TextResource BUY_BUTTON_LABEL =  new TextResource("en", "Subscribe (%s / year)", "fr", "S'abonner (%s / année)");
    /**
     * Carries no placeholder, unlike the buy and PRO labels around it, so it must not be passed
     * through formatting that expects an amount.
     */
    public static TextResource FREE_TRIAL_BUTTON_LABEL =  new TextResource("en", "Start with the free trial", "fr", "Commencez par l'essai gratuit");
    /**
     * The switch labels reuse the PRO and PRO S wording with the same single %s, so they take the
     * same argument as the matching PRO_APP and PRO_S_APP labels.
     */
    public static TextResource SWITCH_TO_PRO_APP_BUTTON_LABEL =  new TextResource("en", "Change to a PRO subscription (%s / year)", "fr", "Changer pour un abonnement PRO (%s / année)");
    public static TextResource SWITCH_TO_PRO_S_APP_BUTTON_LABEL =  new TextResource("en", "Change to a PRO S subscription (%s / year)", "fr", "Changer pour un abonnement PRO S (%s / année)");
    public static TextResource CANCEL_SUBSCRIPTION_BUTTON_LABEL = new TextResource("en", "Unsubscribe", "fr", "Se désabonner");
    public static TextResource MANAGE_SUBSCRIPTION_BUTTON_LABEL =  new TextResource("en", "Manage subscription", "fr", "Gérer l'abonnement");
    public static TextResource BACK_BUTTON_LABEL =  new TextResource("en", "Close", "fr", "Fermer");
    public static TextResource TRY_AGAIN_BUTTON_LABEL =  new TextResource("en", "Try Again", "fr", "Essayer à nouveau");
    public static TextResource CANCEL_BUTTON_LABEL =  new TextResource("en", "Cancel", "fr", "Annuler");
    /**
     * These three short status labels have no placeholder; the text of SUBSCRIPTION_PAUSED_LABEL
     * reads "Pending", not "Paused".
     */
    public static TextResource ALREADY_SUBSCRIBED_LABEL =  new TextResource("en", "Subscribed", "fr", "Abonné");
    public static TextResource SUBSCRIPTION_PAUSED_LABEL =  new TextResource("en", "Pending", "fr", "En attente");
    public static TextResource SUBSCRIPTION_UNKNOWN_STATE_LABEL =  new TextResource("en", "Unknown state", "fr", "État inconnu");

    /**
     * From here on the constants form dialog title and message pairs, matched by their _TITLE and
     * _MESSAGE suffixes.
     */
    public static TextResource BUY_SUCCESS_TITLE =  new TextResource("en", "Thank you!", "fr", "Merci!");
    public static TextResource BUY_SUCCESS_MESSAGE =  new TextResource("en", "Your purchase has completed successfully.", "fr", "Votre achat a été complété avec succès.");
    public static TextResource PAYMENT_FAILED_TITLE =  new TextResource("en", "Payment could not be completed.", "fr", "Le paiement n'a pas pu s'achever.");
    public static TextResource PAYMENT_FAILED_MESSAGE =  new TextResource("en", "Please check the credit card registered in the store is still valid.", "fr", "Veuillez vérifier que la carte de crédit enregistrée dans le magasin est toujours valide.");
    public static TextResource VERIFY_PURCHASE_FAILED_TITLE =  new TextResource("en", "An error has occurred.", "fr", "Une erreur est survenue.");
    public static TextResource VERIFY_PURCHASE_FAILED_MESSAGE =  new TextResource("en", "An unexpected error has occurred while contacting the store to retrieve your purchase. You can try and go to the store to get more information on that matter.", "fr", "Une erreur inattendue s'est produite lors de la communication avec le magasin pour récupérer votre achat. Vous pouvez essayer d'aller directement dans le magasin pour obtenir plus d'informations à ce sujet.");
    /**
     * A missing product list is worded as a configuration error rather than a network problem,
     * unlike the BUY_FAILED messages below.
     */
    public static TextResource NO_PRODUCTS_FOUND_TITLE = new TextResource("en", "Configuration error.", "fr", "Erreur de configuration.");
    public static TextResource NO_PRODUCTS_FOUND_MESSAGE =  new TextResource("en", "No products could be found.", "fr", "Aucun produit n'a pu être trouvé.");
    /**
     * Has the same wording as VERIFY_PURCHASE_FAILED_TITLE but is a separate object, so changing
     * one text leaves the other unchanged.
     */
    public static TextResource BUY_FAILED_TITLE =  new TextResource("en", "An error has occurred.", "fr", "Une erreur est survenue.");
    public static TextResource BUY_FAILED_UNEXPECTED_ERROR_MESSAGE =  new TextResource("en", "An unexpected error has occurred while proceeding to your purchase. Please check your network connection and try again.", "fr", "Une erreur est survenue lors de l'achat. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
    /**
     * This and the next constant have no matching _TITLE constant and both ask the user to check
     * the network and retry.
     */
    public static TextResource BUY_FAILED_PRODUCT_NOT_FOUND =  new TextResource("en", "The product has not been found. Please verify your network connection and try again.", "fr", "Le produit n'a pas été trouvé. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
    public static TextResource BUY_FAILED_TO_LOAD_PRODUCT =  new TextResource("en", "An error occurred while loading product. Please verify your network connection and try again.", "fr", "Une erreur est survenue lors du chargement du produit. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
    /**
     * Pairs with PRODUCT_ALREADY_PURCHASED_MESSAGE, whose text ends with a restore question.
     */
    public static TextResource PRODUCT_ALREADY_PURCHASED_TITLE =  new TextResource("en", "You already purchased this product.", "fr", "Vous avez déjà effectuée cet achat. Voulez-vous récupérer vos achats ?");
    public static TextResource PRODUCT_ALREADY_PURCHASED_MESSAGE =  new TextResource("en", "Do you want to restore your purchases now?", "fr", "Voulez-vous récupérer vos achats maintenant ?");
    /**
     * The remaining constants are standalone messages with no title counterpart.
     */
    public static TextResource PURCHASES_RESTORED_SUCCESSFULLY =  new TextResource("en", "Your purchases have been restored successfully.", "fr", "Vos achats ont été récupérés avec succès.");
    public static TextResource ERROR_OCCURRED_DURING_PURCHASES_RESTORE =  new TextResource("en", "An error occurred while restoring your purchases. Please check your network connection.", "fr", "Une erreur est survenue lors de la récuépration de vos achats. Veuillez vérifier votre connexion réseau.");
    public static TextResource WAITING_FOR_STORE_TO_COMPLETE_TRANSACTION =  new TextResource("en", "Waiting for the store to complete the transaction...", "fr", "En attente de la finalisation de la transaction...");
    /**
     * Worded as a yes or no question about retrying.
     */
    public static TextResource UNEXPECTED_ERROR_OCCURED_WHILE_VERIFYING_PURCHASE =  new TextResource("en", "An unexpected error occured while verifying your purchases. Do you want to try again?", "fr", "Une erreur est survenue lors de la vérification de vos achats. Voulez-vous essayer à nouveau ?");
}
