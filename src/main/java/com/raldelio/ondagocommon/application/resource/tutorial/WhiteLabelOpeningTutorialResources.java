/*
 * Declares a second, deprecated set of tutorial images and two-language texts, with the same
 * constant layout as OpeningTutorialResources. The welcome page constants keep the same names, but
 * several asset names differ. After the welcome group come a map page, an offline page and a
 * contact page, where the other class has a promotion page and a follow-us page.
 */
package com.raldelio.ondagocommon.application.resource.tutorial;

import com.raldelio.ondagocommon.resource.ImageResource;
import com.raldelio.ondagocommon.resource.TextResource;

/**
 * A set of resources required by the opening tutorial in White Label versions
 */
@Deprecated
public class WhiteLabelOpeningTutorialResources {
    /**
     * Same constant name as in OpeningTutorialResources but a different asset name, so each set
     * loads its own background.
     */
    public static final ImageResource OPENING_TUTORIAL_BACKGROUND = new ImageResource("tutorialBackground");

    public static final TextResource WELCOME_PAGE_TITLE = new TextResource("en", "Welcome!",
                                                                           "fr",  "Bienvenue !");
    public static final TextResource WELCOME_PAGE_DESCRIPTION = new TextResource("en", "",
                                                                                 "fr",  "");
    /**
     * The main image uses a splash screen logo asset, while the step image below keeps the asset
     * name used in OpeningTutorialResources.
     */
    public static final ImageResource WELCOME_PAGE_MAIN_IMAGE = new ImageResource("splashscreen_logo");
    public static final ImageResource WELCOME_PAGE_STEP_IMAGE = new ImageResource("OpeningTutorialWelcomePageStepImage");
    public static final TextResource WELCOME_PAGE_ACTION_BUTTON = new TextResource("en", "SIGN IN...",
                                                                                   "fr",  "SE CONNECTER...");
    /**
     * Map page group: only a title and a description, with no image or button constant.
     */
    public static final TextResource MAP_PAGE_TITLE = new TextResource("en", "THE MAP",
								       "fr", "LA CARTE");
    public static final TextResource MAP_PAGE_DESCRIPTION = new TextResource("en",
							"Through the map, you can view all the trails, the nearby points of interest as well as your own location.",
								     "fr", "La carte vous permet de voir tous les sentiers, points d'intérêt à proximité, ainsi que votre propre position.");
    /**
     * Offline page group: same title strings as in OpeningTutorialResources, with a description
     * that speaks of the app rather than of downloaded maps.
     */
    public static final TextResource WORKS_OFFLINE_TITLE = new TextResource("en", "WORKS OFFLINE",
								     "fr", "DISPONIBLE SANS RÉSEAU");
    public static final TextResource WORKS_OFFLINE_DESCRIPTION = new TextResource("en",
										  "Use this app even when no network connection is available.",
										  "fr",  "Utilisez cette application même aux endroits sans couverture de réseau cellulaire.");
    public static final ImageResource WORKS_OFFLINE_STEP_IMAGE = new ImageResource("OpeningTutorialWorksOfflineStepImage");
    /**
     * Contact page group: title, description and action button, with no image constant.
     */
    public static final TextResource QUESTIONS_COMMENTS_PAGE_TITLE = new TextResource("en", "QUESTIONS, COMMENTS?",
										      "fr",  "Questions, commentaires ?");
    public static final TextResource QUESTIONS_COMMENTS_PAGE_DESCRIPTION = new TextResource("en",
							"Questions, Comments? If you have questions or comments do not hesitate to contact us.",
							"fr",  "Vous avez des questions ou des commentaires ? N'hésitez pas à nous contacter.");
    public static final TextResource QUESTIONS_COMMENTS_PAGE_ACTION_BUTTON = new TextResource("en", "Contact us",
								     "fr",  "Contactez-nous");
    
}
