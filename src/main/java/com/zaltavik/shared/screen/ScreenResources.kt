/*
 * Bundles fixed bilingual user-facing messages as shared TextResource constants. Each is built
 * from alternating language code and text pairs, English first and then French.
 */
package com.zaltavik.shared.screen

import com.zaltavik.models.resource.TextResource

class ScreenResources {
    /**
     * Companion values are created once and shared by all callers.
     */
    companion object {
        /**
         * Asks the user to check the network and retry when content is unavailable.
         */
        val CONTENT_NOT_AVAILABLE_CHECK_NETWORK_CONNECTION: TextResource = TextResource(
            "en",
            "Content not available. Please check your network connection and try again.",
            "fr",
            "Contenu non disponible. Veuillez vérifier votre connexion réseau et essayer à nouveau."
        )
        /**
         * Reports a mistake in the content configuration and asks the user to contact an
         * administrator.
         */
        val CONFIGURATION_ERROR: TextResource = TextResource(
            "en",
            "It seems an error was made when configuring this content. Please contact an administrator to notify this unfortunate dead end.",
            "fr",
            "Il semble qu'une erreur ait été commise lors de la configuration de ce contenu. Veuillez contacter un administrateur pour notifier cette malheureuse impasse."
        )
        /**
         * Reports a workflow that failed while a page was being created.
         */
        val WORKFLOW_ERROR: TextResource = TextResource(
            "en",
            "The workflow execution on page creation exited badly. Please contact an administrator to notify this unfortunate dead end.",
            "fr",
            "L'exécution du workflow à la création de la page s'est mal terminée. Veuillez contacter un administrateur pour notifier cette malheureuse impasse."
        )
        /**
         * Reports a screen whose configuration looks incomplete.
         */
        val CORRUPTED_SCREEN: TextResource = TextResource(
            "en",
            "The configuration of this screen seems incomplete. Please contact an administrator to notify this unfortunate dead end.",
            "fr",
            "La configuration de cette écran semble incomplète. Veuillez contacter un administrateur pour notifier cette malheureuse impasse."
        )
        /**
         * Reports a download failure and asks the user to check the network and refresh the page.
         */
        val ERROR_WHILE_REACHING_OUT_TO_SERVER_ON_DATA_DOWNLOAD: TextResource = TextResource(
            "en",
            "We seem to have some trouble to download the content. Please check your network connection and refresh the page.",
            "fr",
            "Nous semblons avoir du mal à télécharger le contenu. Veuillez vérifier votre connexion réseau et actualiser la page."
        )
        /**
         * Reports a server response during data upload that could not be decrypted.
         */
        val UNABLE_TO_DECRYPT_SERVER_ANSWER_ON_DATA_UPLOAD: TextResource = TextResource(
            "en",
            "Server response could not be decrypted. Please contact an administrator to notify this unfortunate event.",
            "fr",
            "La réponse du serveur n'a pas pu être déchiffrée. Veuillez contacter un administrateur pour notifier cet événement malheureux."
        )
        /**
         * Short label for a retry button, kept alongside the messages that invite a retry.
         */
        val RETRY_BUTTON : TextResource = TextResource(
            "en",
            "Retry",
            "fr",
            "Essayer à nouveau"
        )
    }
}
