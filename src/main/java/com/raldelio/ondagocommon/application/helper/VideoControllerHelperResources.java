/*
 * Defines constant localized texts for a video workflow. They cover a dialog offering to record a
 * video or pick one from the gallery, a delete confirmation, and a notice that a video was kept on
 * the device for later transfer, plus generic, load, add and remove error messages. Each constant
 * is a final static TextResource built from alternating language code and text arguments, English
 * then French, and every caller shares the same reference.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Text resources used by the video controller helper.
 */
public class VideoControllerHelperResources {
	/**
	 * Title of the source-choice dialog; its message, its two option labels and its cancel label
	 * are the next four constants.
	 */
	public static final TextResource CHOOSE_VIDEO_TITLE = new TextResource(
			"en", "Select video source",
			"fr", "Source de la video"
	);
	public static final TextResource CHOOSE_VIDEO_MESSAGE = new TextResource(
			"en", "Do you want to record a video or select one from your Gallery?",
			"fr", "Voulez-vous enregistrer une vidéo ou en sélectionner une de votre bibliothèque ?"
	);
	public static final TextResource RECORD_VIDEO = new TextResource(
			"en", "Record a video",
			"fr", "Enregistrer une video"
	);
	public static final TextResource USE_GALLERY_VIDEO = new TextResource(
			"en", "Select a video",
			"fr", "Sélectionner une video"
	);
	public static final TextResource CANCEL = new TextResource(
			"en", "Cancel",
			"fr", "Annuler"
	);
	/**
	 * Title and message pair for confirming the removal of a video.
	 */
	public static final TextResource DELETE_VIDEO_CONFIRM_TITLE = new TextResource(
			"en", "Delete video?",
			"fr", "Supprimer cette video ?"
	);
	public static final TextResource DELETE_VIDEO_CONFIRM_MESSAGE = new TextResource(
			"en", "Are you sure you want to delete this video?",
			"fr", "Voulez-vous vraiment supprimer cette video ?"
	);
	/**
	 * Title and message pair shown once a video is stored on the device until a network connection
	 * is available.
	 */
	public static final TextResource VIDEO_SAVED_LOCALLY_TITLE = new TextResource(
			"en", "Video saved.",
			"fr", "La video a été sauvegardée."
	);
	public static final TextResource VIDEO_SAVED_LOCALLY_MESSAGE = new TextResource(
			"en", "Video has been saved on your device. It will be transfered when a network connection is detected.",
			"fr", "La video a été sauvegardée sur votre appareil. Elle sera transférée lorsqu'une connexion réseau sera détectée."
	);
	/**
	 * Generic error text; the three constants below name the operation that failed and ask the
	 * user to check the network first.
	 */
	public static final TextResource ERROR_HAS_OCCURRED = new TextResource(
			"en", "An error has occurred.",
			"fr", "Une erreur est survenue."
	);
	public static final TextResource ERROR_LOADING_VIDEOS = new TextResource(
			"en", "An error has occurred while loading videos. Please first check your network connection and try again. Contact technical support if the problem persists.",
			"fr", "Une erreur est survenue lors du chargement des videos. Veuillez vérifier votre connextion réseau et essayer à nouveau. Contactez le support technique si le problème persiste."
	);
	public static final TextResource ERROR_ADDING_VIDEO = new TextResource(
			"en", "An error has occurred while adding the video. Please first check your network connection and try again. Contact technical support if the problem persists.",
			"fr", "Une erreur est survenue lors de l'ajout de la video. Veuillez vérifier votre connextion réseau et essayer à nouveau. Contactez le support technique si le problème persiste."
	);
	/**
	 * Unlike the load and add errors, this one does not suggest contacting technical support.
	 */
	public static final TextResource ERROR_REMOVING_VIDEO = new TextResource(
			"en", "An error has occurred while removing the video. Please first check your network connection and try again.",
			"fr", "Une erreur est survenue lors de la suppression de la video. Veuillez vérifier votre connextion réseau et essayer à nouveau."
	);
}
