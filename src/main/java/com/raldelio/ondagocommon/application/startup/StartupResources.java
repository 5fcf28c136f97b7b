/*
 * Holds the fixed, two-language texts shown while the app starts: progress messages, download and
 * update prompts, button labels and error dialogs. Each constant is a static final TextResource
 * built once with an English and a French text, and callers pick the texts they need by field.
 * Titles and messages come in pairs named ..._TITLE and ..._MESSAGE, which are meant to go
 * together in one dialog.
 */
package com.raldelio.ondagocommon.application.startup;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Has only static fields, so its constants are shared by every caller and are built once when the
 * class is first loaded.
 */
public class StartupResources {

	/**
	 * Each constructor call takes language-code and text pairs in order: the code "en" and its
	 * English text, then "fr" and its French text.
	 */
	public final static TextResource COMING_SOON = new TextResource("en", "Coming soon...", "fr",  "Bientôt disponible.");
	public final static TextResource PLEASE_WAIT = new TextResource("en", "Please wait...", "fr",  "Un instant svp...");
	
	/**
	 * Progress texts for the stages of loading; some end with an ellipsis and some, such as the
	 * downloading and refreshing texts, do not, so any progress suffix a caller appends should
	 * allow for both forms.
	 */
	public final static TextResource CHECKING_DATA = new TextResource("en", "Checking data...", "fr",  "Vérification des données...");
	public final static TextResource CHECKING_FOR_UPDATES = new TextResource("en", "Checking for updates...", "fr",  "Vérification des mises à jour disponibles...");
	public final static TextResource DOWNLOADING_DATA = new TextResource("en", "Downloading data", "fr",  "Téléchargement des données");
	public final static TextResource REFRESHING_DATA = new TextResource("en", "Refreshing data", "fr",  "Rafraichissement des données");
	public final static TextResource PREPARING_DATA = new TextResource("en", "Preparing map data...", "fr",  "Préparation des données de la carte...");
	public final static TextResource UPDATE_IN_PROGRESS = new TextResource("en", "Update in progress...", "fr",  "Mise à jour en cours...");
	public final static TextResource SYNCHRONIZING_DATA = new TextResource("en", "Synchronizing data...", "fr",  "Synchronisation des données...");
	
	/**
	 * Shown when a map is opened before its data is on the device.
	 */
	public final static TextResource MAP_MUST_FIRST_BE_DOWNLOADED = new TextResource("en", "Map must first be downloaded before accessing it.", "fr",  "La carte doit d'abord être téléchargée avant de pouvoir la consulter.");
	
	/**
	 * Button labels for the download screen; the cancel label here is its own instance, separate
	 * from CANCEL_BUTTON further down.
	 */
	public final static TextResource START_DOWNLOAD_BUTTON = new TextResource("en", "Start Download", "fr",  "Démarrer le téléchargement");
	public final static TextResource CANCEL_DOWNLOAD_BUTTON = new TextResource("en", "Cancel", "fr",  "Annuler");

	/**
	 * The English message asks only "Are you sure?" while the French one repeats the whole
	 * question, so edits to one language do not carry over to the other.
	 */
	public final static TextResource ARE_YOU_SURE_CANCEL_DOWNLOAD_TITLE = new TextResource("en", "Cancel download?", "fr",  "Annuler le téléchargement ?");
	public final static TextResource ARE_YOU_SURE_CANCEL_DOWNLOAD_MESSAGE = new TextResource("en", "Are you sure?", "fr",  "Voulez-vous vraiment annuler le téléchargement en cours ?");
	
	public final static TextResource ASK_FOR_DOWNLOAD_TITLE = new TextResource("en", "Welcome!", "fr",  "Bienvenue !");
	/**
	 * Both texts hold a %d placeholder that the caller must fill with a whole number of megabytes
	 * before display; for example, with 250 the English text reads "The size of the download is
	 * 250 MB.".
	 */
	public final static TextResource ASK_FOR_DOWNLOAD_MESSAGE = new TextResource("en", "Data must be downloaded to use this app. The size of the download is %d MB. Do you want to proceed now?", 
																				 "fr", "Des données doivent d'abord être téléchargées afin d'utiliser cette application. Ceci représente un téléchargement de %d MB. Voulez-vous démarrer le téléchargement maintenant ?");

	/**
	 * Labels for the two buttons of the download prompt above.
	 */
	public final static TextResource DOWNLOAD_BUTTON = new TextResource("en", "Download", "fr",  "Télécharger");
	/**
	 * Same words as CANCEL_DOWNLOAD_BUTTON but a separate field, so the two labels can be changed
	 * independently.
	 */
	public final static TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");
	
	/**
	 * Title and message for the update offer, which warns that installing needs a network
	 * connection.
	 */
	public final static TextResource UPDATE_IS_AVAILABLE_TITLE = new TextResource("en", "An update is available.", "fr", "Une mise à jour est disponible.");
	public final static TextResource UPDATE_IS_AVAILABLE_MESSAGE = new TextResource("en", "Installing this update requires a network connection. Do you want to install it now ?",
			"fr", "L'installation de cette mise à jour requiert une connexion réseau. Voulez-vous l'installer maintenant ?");
	
	/**
	 * Explains the storage permission request before the system prompt appears, telling the user
	 * to answer yes or to grant it later in the device settings.
	 */
	public final static TextResource ASK_FOR_PERMISSION_TO_WRITE_LOCAL_STORAGE_TITLE = new TextResource("en", "Access to device's storage", "fr", "Accès au stockage interne de l'appareil");
	public final static TextResource ASK_FOR_PERMISSION_TO_WRITE_LOCAL_STORAGE_MESSAGE = new TextResource("en", "The app will download and save data on your device. Before it can do so, you must first grant permission. Please answer yes when prompted. You can also go to your device's settings to allow it.",
																									       "fr", "L'application téléchargera et sauvegardera des données cartographiques sur votre appareil. Vous devrez l’y autoriser. Lorsque demandé, veuillez répondre oui à la question. Vous pouvez également aller dans les réglages de votre appareil pour donner cette permission.");
	
	/**
	 * Title for failures while the app opens; ERROR_UNABLE_TO_LOAD_PREPACKAGED_MAP below is the
	 * matching message.
	 */
	public final static TextResource ERROR_WHILE_OPENING_APP_TITLE = new TextResource("en", "An error occurred while opening this application.", "fr", "Une erreur est survenue lors de l'ouverture de l'application.");
	
	public final static TextResource ERROR_UNABLE_TO_LOAD_PREPACKAGED_MAP = new TextResource("en", "Unable to load prepackaged map. To solve the issue, check your network connection and try to start the application again. If the problem persists, please contact our technical support.", 
                                                                                              "fr", "Impossible de charger la carte pré-installée. Pour régler le problème, veuillez vérifier votre connexion réseau et redémarrer l'application. Si le problème persiste, veuillez communiquer avec notre support technique.");
	
	/**
	 * Title for update failures; ERROR_UNABLE_TO_UPDATE_PREPACKAGED_MAP below is its message and
	 * tells the user the app keeps working with the data it already has.
	 */
	public final static TextResource ERROR_WHILE_UPDATING_TITLE = new TextResource("en", "An error occurred while updating data..", "fr", "Une erreur est survenue lors de la mise à jour des données.");
	public final static TextResource ERROR_UNABLE_TO_UPDATE_PREPACKAGED_MAP = new TextResource("en", "Unable to update data at this time. The app will continue to work properly but please be advised that it has not been updated.", 
                                                                                              "fr", "Impossible de mettre à jour les données pour le moment. L'application va continuer à fonctionner normalement mais prenez note que les données n'ont pas été mises à jour.");

	/**
	 * Title and message for a lack of free storage, asking the user to free space and retry.
	 */
	public final static TextResource ERROR_NOT_ENOUGH_SPACE_TITLE = new TextResource("en", "Not enough space available on the device.", 
			"fr", "Espace disponible insuffisant.");
	public final static TextResource ERROR_NOT_ENOUGH_SPACE_MESSAGE = new TextResource("en", "Downloaded data are stored on the local storage of your device. Please free some space and try again.", 
			"fr", "Les données téléchargées sont sauvegardées sur le stockage interne de votre appareil. Veuillez y libérer de l'espace et essayer à nouveau.");
	
	/**
	 * Dialog for a data sync that cannot run for lack of a usable network; the message asks the
	 * user to choose between the two button labels that follow.
	 */
	public final static TextResource ERROR_DATA_SYNC_FAILED_NO_NETWORK_TITLE = new TextResource("en", "No network connection available.", 
			"fr", "Aucune connexion réseau disponible.");
	public final static TextResource ERROR_DATA_SYNC_FAILED_NO_NETWORK_MESSAGE = new TextResource("en", "The data synchronization cannot be performed right now as no network connection is available or the network connection is too poor to send data effectively. Do you want to retry syncing data now or later?", 
			"fr", "La synchronisation de vos données ne peut être complétée car aucune connexion réseau n'est disponible ou la connexion est trop faible pour transférer les données efficacement. Voulez-vous ré-essayer la synchronisation maintenant ou plus tard ?");
	/**
	 * Label for the button that starts the sync again at once.
	 */
	public final static TextResource ERROR_DATA_SYNC_FAILED_NO_NETWORK_RETRY_NOW = new TextResource("en", "Retry Now", 
			"fr", "Ré-essayer maintenant");
	/**
	 * Label for the button that puts the sync off; the French text is shorter than a word-for-word
	 * rendering.
	 */
	public final static TextResource ERROR_DATA_SYNC_FAILED_NO_NETWORK_RETRY_LATER = new TextResource("en", "Retry Later", 
			"fr", "Plus tard");

	/**
	 * Shown when the app is locked and the user must reach an administrator.
	 */
	public final static TextResource PLEASE_THIS_APP_IS_LOCKED = new TextResource("en", "This app is locked. Please contact an administrator.", 
			"fr", "Cette application est verrouillée. Veuillez contacter un administrateur.");
	
	/**
	 * Title and message for a sync failure from an unexpected error; the message says the app will
	 * retry the sync on its own later.
	 */
	public final static TextResource ERROR_DATA_SYNC_FAILED_UNEXPECTED_ERROR_TITLE = new TextResource("en", "Data synchronization failed.", 
			"fr", "La synchronisation des données a échouée.");
	public final static TextResource ERROR_DATA_SYNC_FAILED_UNEXPECTED_ERROR_MESSAGE = new TextResource("en", "An unexpected error occurred during data synchronization. The app will automatically try to synchronize your data at a later time. Please verify your network connection as it might be a cause of this problem.", 
			"fr", "Une erreur est survenue lors de la synchronisation des données. L'application essayera automatiquement de synchroniser les données plus tard. Veuillez vérifier votre connexion réseau. Ceci peut être une cause du problème.");


	
	/**
	 * Title for the notice that the device's operating system will soon lose support.
	 */
	public final static TextResource THE_OS_WILL_BE_UNSUPPORTED_SOON_TITLE = new TextResource("en", "Outdated operating system version notice", 
			"fr", "Version obsolète du système d'exploitation notice");
	/**
	 * Only the opening part of the notice: both texts end with a colon and two line breaks, so
	 * whatever the caller appends (the list of versions and dates) starts on a new paragraph.
	 */
	public final static TextResource THE_OS_WILL_BE_UNSUPPORTED_SOON_MESSAGE_PART_DISCLAIMER = new TextResource("en", "In a near future, our app will no longer be compatible with the version of Operating system your are currently running on your device. Please update your Operating System version before the expiry date to continue using the app. Thank you for your understanding.\n\nHere is the calendar. The specified date is the date where we will stop supporting the specified version:\n\n", 
			"fr", "Dans un futur proche, notre application ne sera plus compatible avec la version du système d'exploitation que vous utilisez actuellement sur votre appareil. Veuillez mettre à jour la version de votre système d'exploitation avant la date d'expiration pour continuer à utiliser l'application. Merci de votre compréhension.\n\nVoici le calendrier. La date spécifiée est la date à laquelle nous arrêterons de supporter la version spécifiée :\n\n");
	


}
