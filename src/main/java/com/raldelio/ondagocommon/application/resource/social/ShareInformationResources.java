/*
 * Holds the English and French texts for sharing a location or a picture as public static final
 * TextResource constants, each built from alternating language codes and texts. There are no
 * methods or state, so callers read the constants directly. The error pairs match the three
 * preconditions for sharing: a network connection, a current location and camera access.
 */
package com.raldelio.ondagocommon.application.resource.social;

import com.raldelio.ondagocommon.resource.TextResource;

public class ShareInformationResources {

	/**
	 * These are the two share button labels. Both end with an ellipsis in each language.
	 */
	public static final TextResource SHARE_YOUR_LOCATION_BUTTON = new TextResource("en", "Share where you are...", "fr", "Partager où vous êtes...");
	public static final TextResource SHARE_A_PICTURE_BUTTON = new TextResource("en", "Share a picture...", "fr", "Partager une photo...");

	public static final TextResource ERROR_NO_NETWORK_CONNECTION_AVAILABLE_TITLE = new TextResource("en", "No network connection currently available.", "fr", "Aucune connexion réseau disponible.");
	/**
	 * The arguments wrap onto a second line, where the "fr" code and its text follow the English
	 * text as usual.
	 */
	public static final TextResource ERROR_NO_NETWORK_CONNECTION_AVAILABLE_MESSAGE = new TextResource("en", "A network conection is required to share content. Please verify your network connection and try again.",
																											"fr", "Une connexion réseau est nécessaire pour partager du contenu. Veuillez vérifier votre connexion et essayer à nouveau.");
	
	/**
	 * This message asks the user to check that the GPS is on when no current location is
	 * available.
	 */
	public static final TextResource ERROR_NO_CURRENT_LOCATION_AVAILABLE_TITLE = new TextResource("en", "Your current location is not available.", "fr", "Votre position n'est présentement pas disponible.");
	public static final TextResource ERROR_NO_CURRENT_LOCATION_AVAILABLE_MESSAGE = new TextResource("en", "Please verify that your device's GPS is activated.", "fr", "Veuillez vérifier que le GPS de votre appareil est bien activé.");
	
	
	/**
	 * These texts are for when the device camera can't be accessed, and they ask the user to grant
	 * access and retry.
	 */
	public static final TextResource ERROR_CAMERA_ACCESS_DENIED_TITLE = new TextResource("en", "Unable to access device's camera.", "fr", "Impossible d'accéder à la caméra de l'appareil.");
	public static final TextResource ERROR_CAMERA_ACCESS_DENIED_MESSAGE = new TextResource("en", "Please make sure that you have granted access to your device's camera and try again.", "fr", "Veuillez vérifier que vous avez accordé l'accès à la caméra de l'appareil et recommencer.");
	
	
	
	
}
