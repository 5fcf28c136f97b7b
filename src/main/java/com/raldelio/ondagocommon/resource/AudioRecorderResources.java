/*
 * Holds the fixed user-facing strings for the audio recorder: offline playback, deleting a
 * recording, record-button labels, an in-progress recording, online playback failure and
 * microphone permission. Each field is one TextResource built from alternating language-code and
 * text arguments, English ("en") first and French ("fr") second. Most entries come in TITLE and
 * MESSAGE pairs that share a prefix, so a title and its matching message can be looked up side by
 * side. Nothing here holds logic or state beyond these static initialisers, which run once when
 * the class is first used.
 */
package com.raldelio.ondagocommon.resource;

public class AudioRecorderResources {
    
    public static TextResource CANT_PLAY_AUDIO_WHILE_OFFLINE_TITLE = new TextResource(
            "en", "Can't play audio while offline.",
            "fr", "Impossible de lire un fichier audio sans être en ligne.");
    
    /**
     * The English message is joined from three literals with +, so the spaces at the end of each
     * piece are what separate the sentences; the French text is built the same way.
     */
    public static TextResource CANT_PLAY_AUDIO_WHILE_OFFLINE_MESSAGE = new TextResource(
            "en", "You are currently offline. "
            + "Unfortunately you can't listen to prerecorded audio while offline. "
            + "You still can record memos and they will be sent to the server once the network connection is back",
            "fr", "Vous êtes actuellement hors ligne. "
            + "Malheureusement, vous ne pouvez pas écouter de fichiers audio préenregistrés lorsque vous êtes hors ligne. "
            + "Vous pouvez toujours enregistrer des mémos qui seront envoyés au serveur dès que la connexion réseau sera rétablie.");
    
    
    /**
     * The title states the action and the message asks for confirmation, so the two are meant to
     * be read together.
     */
    public static TextResource DELETE_AUDIO_FILE_TITLE = new TextResource(
            "en", "You are about to delete this recording.",
            "fr", "Vous êtes en train d'effacer cet enregistrement.");
    
    public static TextResource DELETE_AUDIO_FILE_MESSAGE = new TextResource(
            "en", "Are you sure that you want to delete this recording ?",
            "fr", "Êtes-vous sûr de vouloir supprimer cet enregistrement ?");
    
    
    /**
     * This label and the one below describe opposite states of the same record button, so any
     * wording change should keep both languages consistent across the pair.
     */
    public static TextResource CLICK_TO_START_RECORDING_LABEL = new TextResource(
            "en", "Click the record button to start recording.",
            "fr", "Cliquez sur le bouton d'enregistrement pour démarrer l'enregistrement.");
    public static TextResource CLICK_TO_STOP_RECORDING_LABEL = new TextResource(
            "en", "Currently recording... Click the record button to stop recording.",
            "fr", "En cours d'enregistrement... Cliquez sur le bouton d'enregistrement pour arrêter l'enregistrement.");
    
    /**
     * These strings tell the user that the current recording must finish before another action is
     * carried out.
     */
    public static TextResource RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_TITLE = new TextResource(
            "en", "You are currently recording.", "fr", "Vous êtes en train d'enregistrer.");
    public static TextResource RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_MESSAGE = new TextResource(
            "en", "You need to finish your current recording before your preform this action.",
            "fr", "Vous devez terminer l'enregistrement en cours avant d'effectuer cette action.");
    
    /**
     * The title and message cover a failure to play audio from an online source, and the message
     * suggests closing and reopening the form.
     */
    public static TextResource FAILED_TO_CONNECT_WITH_ONLINE_RESOURCE_TITLE = new TextResource(
            "en", "An error has occurred when trying to play this audio.",
            "fr", "Une erreur s'est produite lors de la lecture de ce fichier audio.");
    
    public static TextResource FAILED_TO_CONNECT_WITH_ONLINE_RESOURCE_MESSAGE = new TextResource(
            "en", "We are currently having a problem playing your online audio, You may want to close and reopen your form .",
            "fr", "Nous rencontrons actuellement un problème pour lire votre audio en ligne, Vous pouvez fermer et rouvrir votre formulaire.");
    
    
    /**
     * The title is a short heading, while the longer message asks the user to grant microphone
     * access in the app settings.
     */
    public static TextResource USER_DID_NOT_GRANT_MICROPHONE_PERMISSION_TITLE = new TextResource(
            "en", "Microphone Access",
            "fr", "Accès au microphone");
    public static TextResource USER_DID_NOT_GRANT_MICROPHONE_PERMISSION_MESSAGE = new TextResource(
            "en", "This feature requires access to your device's microphone to enable audio recording and use voice-related features. " +
                  "Please grant microphone access in the app settings to ensure full functionality.",
            "fr", "Cette opération nécessite l'accès au microphone de votre appareil pour permettre l'enregistrement audio et l'utilisation des fonctions liées à la voix. "+
                  "Veuillez autoriser l'accès au microphone dans les paramètres de l'application pour garantir une fonctionnalité complète.");
    
    /**
     * Plain button captions placed after the permission strings; SETTING_BUTTON's text points the
     * user to Settings, matching what the message above asks for.
     */
    public static TextResource SETTING_BUTTON = new TextResource(
        "en", "Settings",
        "fr", "Paramètres");
    
    public static TextResource CANCEL_BUTTON = new TextResource(
        "en", "Cancel",
        "fr", "Annuler");
}
