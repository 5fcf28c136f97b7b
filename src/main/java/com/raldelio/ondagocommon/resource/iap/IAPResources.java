/*
 * Holds shared bilingual user-facing strings for in-app purchases: a purchase label,
 * subscription-period patterns and messages about the state of the connection to the store. Each
 * constant is a TextResource built from alternating language codes and texts, English then French.
 * Each is created once, when the class loads.
 */
package com.raldelio.ondagocommon.resource.iap;

import com.raldelio.ondagocommon.resource.TextResource;

public class IAPResources {
	/**
	 * Each argument pair is a language code followed by its text, and every constant here keeps
	 * the same en, fr order.
	 */
	public static final TextResource BUY_FOR = new TextResource("en","Buy for","fr","Acheter pour");
	/**
	 * The single-period patterns take one %s argument, so formatting with "4.99" gives "4.99 per
	 * day".
	 */
	public static final TextResource SUBSCRIPTION_PER_1_DAY = new TextResource("en","%s per day","fr","%s par jour");
	public static final TextResource SUBSCRIPTION_PER_1_WEEK = new TextResource("en","%s per week","fr","%s par semaine");
	public static final TextResource SUBSCRIPTION_PER_1_MONTH = new TextResource("en","%s per month","fr","%s par mois");
	public static final TextResource SUBSCRIPTION_PER_1_YEAR = new TextResource("en","%s per year","fr","%s par année");
	/**
	 * The multi-period patterns take a string and then an integer, in that order in both
	 * languages. Formatting with "4.99" and 3 gives "4.99 for 3 days" or "4.99 pour 3 jours".
	 * Swapping the two arguments would fail the %d conversion.
	 */
	public static final TextResource SUBSCRIPTION_PER_X_DAY = new TextResource("en","%s for %d days","fr","%s pour %d jours");
	public static final TextResource SUBSCRIPTION_PER_X_WEEK = new TextResource("en","%s for %d weeks","fr","%s pour %d semaines");
	public static final TextResource SUBSCRIPTION_PER_X_MONTH = new TextResource("en","%s for %d months","fr","%s pour %d mois");
	public static final TextResource SUBSCRIPTION_PER_X_YEAR = new TextResource("en","%s for %d years","fr","%s pour %d années");
	
	/**
	 * These five texts describe successive store connection states: failure to connect,
	 * disconnection, reconnecting, and whether the reconnection succeeded or failed.
	 */
	public static final TextResource BILLING_CLIENT_BROKEN_CONNECTION = new TextResource("en","The connection with the store could not be established.",
																						"fr","La connexion avec le magasin n'a pas pu être établie.");
	public static final TextResource BILLING_CLIENT_SERVICE_DISCONNECTED = new TextResource("en","The connection with the store ended.",
																							"fr","La connexion avec le magasin a pris fin.");
	public static final TextResource BILLING_CLIENT_REESTABLISHING_SERVICE = new TextResource("en","Reconnecting to the store.",
																						 	  "fr","Reconnexion au magasin.");
	public static final TextResource BILLING_CLIENT_REESTABLISHING_SERVICE_SUCCESS = new TextResource("en","Successfully reconnected to the store.",
			  																							"fr","Reconnexion au magasin réussie.");
	public static final TextResource BILLING_CLIENT_REESTABLISHING_SERVICE_FAIL = new TextResource("en","Failed to reconnect to the store.",
																								"fr","Impossible de se reconnecter au magasin.");
	
	public static final TextResource BILLING_IS_UNAVAILABLE_TITLE = new TextResource("en","The Application has failed to connect to the Play Store.",
				"fr","L'application n'a pas réussi à se connecter au Play Store.");

	/**
	 * A multi-paragraph message whose numbered reasons are separated by blank lines built from
	 * "\n\n", and which ends with a single newline. Unlike the pattern constants above, it has no
	 * placeholders to fill.
	 */
	public static final TextResource BILLING_IS_UNAVAILABLE_MESSAGE = new TextResource("en","Unfortunately the application has not been able to connect to the Play Store one of the following reasons :\n\n"+
				"1 - You are not connected to any Google Play Store account on your device. Please check in your Play Store App if you are already connected.\n\n"+
				"2 - You don't have the latest version of Play Store. Please make sure to update your Play Store to the latest version and clear your Google Play services cache.\n\n"+
				"3 - There is an error in your Play Store Configuration which may make you want to reset the device data to restore your configuration.\n\n"+
				"Do not hesitate to contact us if the issue is still present after trying our recommendations.\n","fr",
				"Malheureusement, l'application n'a pas pu se connecter au Play Store pour l'une des raisons suivantes :\n\n"+
				"1- Vous n'êtes pas connecté à un compte Google Play Store sur votre appareil. Veuillez vérifier dans votre application Play Store si vous êtes déjà connecté.\n\n"+
				"2- Vous n'avez pas la dernière version de Play Store. Assurez-vous de mettre à jour votre Play Store avec la dernière version.\n\n"+
				"3- Il y a une erreur dans la configuration de votre Play Store qui peut vous inciter à réinitialiser les données de l'appareil pour restaurer votre configuration.\n\n"+
				"N'hésitez pas à nous contacter si le problème persiste après avoir essayé nos recommandations.\n");
}
