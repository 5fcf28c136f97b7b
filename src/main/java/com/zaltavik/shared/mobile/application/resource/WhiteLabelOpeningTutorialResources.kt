/*
 * Supplies the same kind of companion-object constants as the standard tutorial resources, with
 * generic wording and different background and main image names. The plus and follow-us groups are
 * replaced by map and questions-comments groups, and the works-offline group is kept.
 */
package com.zaltavik.shared.mobile.application.resource

import com.zaltavik.models.resource.ImageResource
import com.zaltavik.models.resource.TextResource

class WhiteLabelOpeningTutorialResources {
    companion object {

        val OPENING_TUTORIAL_BACKGROUND = ImageResource("tutorialBackground")

        val WELCOME_PAGE_TITLE = TextResource("en","Welcome!","fr","Bienvenue !")
        val WELCOME_PAGE_DESCRIPTION = TextResource(
            "en",
            "",
            "fr",
            ""
        )
        val WELCOME_PAGE_MAIN_IMAGE = ImageResource("splashscreen_logo")
        /**
         * Step images reuse the standard tutorial's asset names, while the background and main
         * image above differ.
         */
        val WELCOME_PAGE_STEP_IMAGE = ImageResource("OpeningTutorialWelcomePageStepImage")
        val WELCOME_PAGE_ACTION_BUTTON = TextResource("en", "SIGN IN...", "fr", "SE CONNECTER...")

        /**
         * The map group defines only a title and description, with no step image or action button.
         */
        val MAP_PAGE_TITLE = TextResource("en", "THE MAP", "fr", "LA CARTE")
        val MAP_PAGE_DESCRIPTION = TextResource(
            "en",
            "Through the map, you can view all the trails, the nearby points of interest as well as your own location.",
            "fr",
            "La carte vous permet de voir tous les sentiers, points d'intérêt à proximité, ainsi que votre propre position."
        )
        /**
         * The title matches the standard tutorial, but the description drops the mention of
         * downloading maps.
         */
        val WORKS_OFFLINE_TITLE = TextResource("en", "WORKS OFFLINE", "fr", "DISPONIBLE SANS RÉSEAU")
        val WORKS_OFFLINE_DESCRIPTION = TextResource(
            "en",
            "Use this app even when no network connection is available.",
            "fr",
            "Utilisez cette application même aux endroits sans couverture de réseau cellulaire."
        )
        val WORKS_OFFLINE_STEP_IMAGE = ImageResource("OpeningTutorialWorksOfflineStepImage")

        val QUESTIONS_COMMENTS_PAGE_TITLE = TextResource("en", "QUESTIONS, COMMENTS?", "fr", "Questions, commentaires ?")
        val QUESTIONS_COMMENTS_PAGE_DESCRIPTION = TextResource(
            "en",
            "Questions, Comments? If you have questions or comments do not hesitate to contact us.",
            "fr",
            "Vous avez des questions ou des commentaires ? N'hésitez pas à nous contacter."
        )

        /**
         * Only the welcome and questions-comments groups carry an action button label.
         */
        val QUESTIONS_COMMENTS_PAGE_ACTION_BUTTON = TextResource("en", "Contact us", "fr", "Contactez nous")
    }
}
