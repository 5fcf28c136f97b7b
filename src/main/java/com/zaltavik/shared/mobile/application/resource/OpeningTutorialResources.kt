/*
 * Holds the fixed text and image resources for an opening tutorial, grouped by name prefix into
 * welcome, works-offline, plus and follow-us entries. All values live in the companion object, so
 * callers read them by class name without creating an instance. Each TextResource lists a language
 * code followed by its text, pairing English with French, while each ImageResource is built from
 * an asset name alone.
 */
package com.zaltavik.shared.mobile.application.resource

import com.zaltavik.models.resource.ImageResource
import com.zaltavik.models.resource.TextResource

class OpeningTutorialResources {
    companion object {
        /**
         * The background image has no group prefix, unlike every other entry here.
         */
        val OPENING_TUTORIAL_BACKGROUND = ImageResource("OpeningTutorialBackground")

        val WELCOME_PAGE_TITLE = TextResource(
            "en",
            "ON YOUR MAPS, GET SET, GO!",
            "fr", "À VOS CARTES, PRÊTS, PARTEZ !")
        val WELCOME_PAGE_DESCRIPTION = TextResource(
            "en",
            "Discover official maps of your favorite places.",
            "fr",
            "Découvrez les cartes officielles de vos endroits préférés."
        )
        /**
         * Only the welcome group defines a main image in addition to its step image.
         */
        val WELCOME_PAGE_MAIN_IMAGE = ImageResource("OndagoFullLogo")
        val WELCOME_PAGE_STEP_IMAGE = ImageResource("OpeningTutorialWelcomePageStepImage")
        /**
         * Only the welcome, plus and follow-us groups define an action button label; the
         * works-offline group has none.
         */
        val WELCOME_PAGE_ACTION_BUTTON = TextResource("en", "SIGN IN...", "fr", "SE CONNECTER...")

        val WORKS_OFFLINE_TITLE = TextResource("en", "WORKS OFFLINE", "fr", "DISPONIBLE SANS RÉSEAU")
        val WORKS_OFFLINE_DESCRIPTION = TextResource(
            "en",
            "Download your maps to use them even when no network connection is available.",
            "fr",
            "Téléchargez vos cartes pour les utiliser même sans réseau cellulaire."
        )
        val WORKS_OFFLINE_STEP_IMAGE = ImageResource("OpeningTutorialWorksOfflineStepImage")

        /**
         * The brand title is the same string in both languages.
         */
        val ONDAGO_PLUS_TITLE = TextResource("en", "ONDAGO+", "fr", "ONDAGO+")
        val ONDAGO_PLUS_DESCRIPTION = TextResource(
            "en",
            "Remove ads and share your location with your friends when purchasing Ondago+.",
            "fr",
            "Supprimez les publicités et partagez votre position avec vos amis en vous procurant Ondago+."
        )
        val ONDAGO_PLUS_ACTION_BUTTON = TextResource("en", "LEARN MORE...", "fr", "EN SAVOIR PLUS...")
        val ONDAGO_PLUS_STEP_IMAGE = ImageResource("OpeningTutorialOndagoPlusStepImage")

        val FOLLOW_US_TITLE = TextResource("en","FOLLOW US!", "fr", "SUIVEZ-NOUS!")
        val FOLLOW_US_DESCRIPTION = TextResource("en","Stay up to date.", "fr", "Restez à l'affût.")
        val FOLLOW_US_ACTION_BUTTON = TextResource(
            "en",
            "SUBSCRIBE TO OUR NEWSLETTER",
            "fr",
            "ABONNEZ-VOUS À L'INFOLETTRE"
        )
        /**
         * The social buttons are images, not text, so they carry no language pairs, and the
         * follow-us group has no step image.
         */
        val FOLLOW_US_TWITTER_BUTTON = ImageResource("TwitterLogoWhite")
        val FOLLOW_US_FACEBOOK_BUTTON = ImageResource("FacebookLogoWhite")
    }
}
