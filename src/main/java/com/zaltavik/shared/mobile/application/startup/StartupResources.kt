/*
 * Holds the fixed English and French wording for app startup: progress labels, the first-download
 * prompt and its cancel confirmation, update and storage-permission prompts, and error dialogs for
 * loading, updating, low space and failed synchronization. Each entry is built as a TextResource
 * from alternating language-code and text arguments, and every constant here passes "en" first and
 * "fr" second. As a Kotlin object, its values are created once, on first access, and then shared
 * by every caller.
 */
package com.zaltavik.shared.mobile.application.startup

import com.zaltavik.models.resource.TextResource

/**
 * Many dialogs are split into separate _TITLE and _MESSAGE constants, with button labels kept as
 * their own constants, so each piece of wording can be edited on its own.
 */
object StartupResources {
	val COMING_SOON = TextResource("en", "Coming soon...", "fr", "Bientôt disponible.")
	val PLEASE_WAIT = TextResource("en", "Please wait...", "fr", "Un instant svp...")
	val CHECKING_DATA = TextResource("en", "Checking data...", "fr", "Vérification des données...")
	val CHECKING_FOR_UPDATES = TextResource("en", "Checking for updates...", "fr", "Vérification des mises à jour disponibles...")
	val DOWNLOADING_DATA = TextResource("en", "Downloading data", "fr", "Téléchargement des données")
	val REFRESHING_DATA = TextResource("en", "Refreshing data", "fr", "Rafraichissement des données")
	/**
	 * The wording refers to map data even though the constant name is generic, so check the
	 * displayed text before reusing it elsewhere.
	 */
	val PREPARING_DATA = TextResource("en", "Preparing map data...", "fr", "Préparation des données de la carte...")
	val UPDATE_IN_PROGRESS = TextResource("en", "Update in progress...", "fr", "Mise à jour en cours...")
	val SYNCHRONIZING_DATA = TextResource("en", "Synchronizing data...", "fr", "Synchronisation des données...")
	val MAP_MUST_FIRST_BE_DOWNLOADED = TextResource("en", "Map must first be downloaded before accessing it.", "fr", "La carte doit d'abord être téléchargée avant de pouvoir la consulter.")
	val START_DOWNLOAD_BUTTON = TextResource("en", "Start Download", "fr", "Démarrer le téléchargement")
	/**
	 * This has the same text as CANCEL_BUTTON below. Because they are separate constants, editing
	 * one label leaves the other unchanged.
	 */
	val CANCEL_DOWNLOAD_BUTTON = TextResource("en", "Cancel", "fr", "Annuler")
	val ARE_YOU_SURE_CANCEL_DOWNLOAD_TITLE = TextResource("en", "Cancel download?", "fr", "Annuler le téléchargement ?")
	/**
	 * The French message names the download explicitly, while the English message relies on the
	 * title for context. Keep this in mind when editing either language.
	 */
	val ARE_YOU_SURE_CANCEL_DOWNLOAD_MESSAGE = TextResource("en", "Are you sure?", "fr", "Voulez-vous vraiment annuler le téléchargement en cours ?")
	val ASK_FOR_DOWNLOAD_TITLE = TextResource("en", "Welcome!", "fr", "Bienvenue !")
	/**
	 * Both languages contain exactly one %d, so the caller must supply one integer megabyte count,
	 * for example 250 gives "The size of the download is 250 MB." If this is formatted with
	 * String.format, passing a non-integer or no argument throws an exception instead of producing
	 * text.
	 */
	val ASK_FOR_DOWNLOAD_MESSAGE = TextResource("en", "Data must be downloaded to use this app. The size of the download is %d MB. Do you want to proceed now?", "fr", "Des données doivent d'abord être téléchargées afin d'utiliser cette application. Ceci représente un téléchargement de %d MB. Voulez-vous démarrer le téléchargement maintenant ?")
	val DOWNLOAD_BUTTON = TextResource("en", "Download", "fr", "Télécharger")
	val CANCEL_BUTTON = TextResource("en", "Cancel", "fr", "Annuler")

	val UPDATE_IS_AVAILABLE_TITLE = TextResource(
			"en", "An update is available.",
			"fr", "Une mise à jour est disponible.")

	/**
	 * Unlike the download prompt, this message has no placeholder, so it can be shown as is.
	 */
	val UPDATE_IS_AVAILABLE_MESSAGE = TextResource(
			"en", "Installing this update requires a network connection. Do you want to install it now ?",
			"fr", "L'installation de cette mise à jour requiert une connexion réseau. Voulez-vous l'installer maintenant ?")

	/**
	 * This title and the message below go together to explain a storage permission request before
	 * the system prompt appears, as the message text itself says.
	 */
	val ASK_FOR_PERMISSION_TO_WRITE_LOCAL_STORAGE_TITLE = TextResource(
			"en", "Access to device's storage",
			"fr", "Accès au stockage interne de l'appareil"
	)

	val ASK_FOR_PERMISSION_TO_WRITE_LOCAL_STORAGE_MESSAGE = TextResource(
			"en", "The app will download and save data on your device. Before it can do so, you must first grant permission. Please answer yes when prompted. You can also go to your device's settings to allow it.",
			"fr", "L'application téléchargera et sauvegardera des données cartographiques sur votre appareil. Vous devrez l’y autoriser. Lorsque demandé, veuillez répondre oui à la question. Vous pouvez également aller dans les réglages de votre appareil pour donner cette permission."
	)

	val ERROR_WHILE_OPENING_APP_TITLE = TextResource(
			"en", "An error occurred while opening this application.",
			"fr", "Une erreur est survenue lors de l'ouverture de l'application."
	)
	/**
	 * The message tells the user to check the network and restart the app, so it fits failures
	 * that a retry could fix.
	 */
	val ERROR_UNABLE_TO_LOAD_PREPACKAGED_MAP = TextResource(
			"en", "Unable to load prepackaged map. To solve the issue, check your network connection and try to start the application again. If the problem persists, please contact our technical support.",
			"fr", "Impossible de charger la carte pré-installée. Pour régler le problème, veuillez vérifier votre connexion réseau et redémarrer l'application. Si le problème persiste, veuillez communiquer avec notre support technique."
	)
	val ERROR_WHILE_UPDATING_TITLE = TextResource(
			"en", "An error occurred while updating data..",
			"fr", "Une erreur est survenue lors de la mise à jour des données."
	)
	/**
	 * This wording says the app keeps working, so it fits an update failure that does not stop the
	 * app.
	 */
	val ERROR_UNABLE_TO_UPDATE_PREPACKAGED_MAP = TextResource(
			"en", "Unable to update data at this time. The app will continue to work properly but please be advised that it has not been updated.",
			"fr", "Impossible de mettre à jour les données pour le moment. L'application va continuer à fonctionner normalement mais prenez note que les données n'ont pas été mises à jour."
	)

	val ERROR_NOT_ENOUGH_SPACE_TITLE = TextResource(
			"en", "Not enough space available on the device.",
			"fr", "Espace disponible insuffisant."
	)
	val ERROR_NOT_ENOUGH_SPACE_MESSAGE = TextResource(
			"en", "Downloaded data are stored on the local storage of your device. Please free some space and try again.",
			"fr", "Les données téléchargées sont sauvegardées sur le stockage interne de votre appareil. Veuillez y libérer de l'espace et essayer à nouveau."
	)

	val ERROR_DATA_SYNC_FAILED_NO_NETWORK_TITLE = TextResource(
			"en", "No network connection available.",
			"fr", "Aucune connexion réseau disponible."
	)
	/**
	 * The message asks "now or later", which matches the two button labels that follow. If the
	 * question changes, those labels should change with it.
	 */
	val ERROR_DATA_SYNC_FAILED_NO_NETWORK_MESSAGE = TextResource(
			"en", "The data synchronization cannot be performed right now as no network connection is available or the network connection is too poor to send data effectively. Do you want to retry syncing data now or later?",
			"fr", "La synchronisation de vos données ne peut être complétée car aucune connexion réseau n'est disponible ou la connexion est trop faible pour transférer les données efficacement. Voulez-vous ré-essayer la synchronisation maintenant ou plus tard ?"
	)
	val ERROR_DATA_SYNC_FAILED_NO_NETWORK_RETRY_NOW = TextResource(
			"en", "Retry Now",
			"fr", "Ré-essayer maintenant"
	)
	val ERROR_DATA_SYNC_FAILED_NO_NETWORK_RETRY_LATER = TextResource(
			"en", "Retry Later",
			"fr", "Plus tard"
	)

	val ERROR_DATA_SYNC_FAILED_UNEXPECTED_ERROR_TITLE = TextResource(
			"en", "Data synchronization failed.",
			"fr", "La synchronisation des données a échouée."
	)
	/**
	 * This text promises an automatic retry later, so it should only be shown where such a retry
	 * actually happens.
	 */
	val ERROR_DATA_SYNC_FAILED_UNEXPECTED_ERROR_MESSAGE = TextResource(
			"en", "An unexpected error occurred during data synchronization. The app will automatically try to synchronize your data at a later time. Please verify your network connection as it might be a cause of this problem.",
			"fr", "Une erreur est survenue lors de la synchronisation des données. L'application essayera automatiquement de synchroniser les données plus tard. Veuillez vérifier votre connexion réseau. Ceci peut être une cause du problème."
	)
}
