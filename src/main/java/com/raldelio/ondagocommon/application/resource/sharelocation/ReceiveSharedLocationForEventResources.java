package com.raldelio.ondagocommon.application.resource.sharelocation;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Texts for following friends by entering their bib number instead of sharing your own location.
 */
public class ReceiveSharedLocationForEventResources {
	public static final TextResource ENTER_FRIENDS_BIB_NUMBER_INSTRUCTION = 
			new TextResource(
					"en",   
					"If your friends are sharing their location, you can follow them live by entering their bib number here.", 
					"fr",   
					"Si vos amis partagent leur position, vous pouvez les suivre en direct en entrant leur numémo de dossard ici."
			);

	/**
	 * The trailing colon suggests the bib-number input follows this label on screen.
	 */
	public static final TextResource RESOURCE_ENTER_BIB_NUMBER_TO_ADD = new TextResource("en",   "Enter the bib number of the athlete to follow:", "fr",    "Entrez le numéro de dossard de l'athlète à suivre:");
}
