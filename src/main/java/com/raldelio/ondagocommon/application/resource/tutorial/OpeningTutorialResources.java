/*
 * Holds the fixed images and two-language texts for an opening tutorial as public static
 * constants, each created once when the class loads. Each TextResource receives a language code
 * followed by its string, English first and French second. Each ImageResource receives a single
 * asset name. Nothing here is computed or changed after loading. The class is marked deprecated,
 * and WhiteLabelOpeningTutorialResources declares a parallel set that reuses many of the same
 * constant names.
 */
package com.raldelio.ondagocommon.application.resource.tutorial;

import com.raldelio.ondagocommon.resource.ImageResource;
import com.raldelio.ondagocommon.resource.TextResource;

/**
 * A set of resources required by the opening tutorial.
 */
@Deprecated
public class OpeningTutorialResources {
    /**
     * The string is an asset name passed as is, so renaming the asset means changing it here too.
     */
    public static final ImageResource OPENING_TUTORIAL_BACKGROUND = new ImageResource("OpeningTutorialBackground");

    /**
     * Welcome page group: title, description, main image, step image and action button, each text
     * giving its English string before its French one.
     */
    public static final TextResource WELCOME_PAGE_TITLE = new TextResource("en", "ON YOUR MAPS, GET SET, GO!",
                                                                           "fr",  "À VOS CARTES, PRÊTS, PARTEZ !");
    public static final TextResource WELCOME_PAGE_DESCRIPTION = new TextResource("en", "Discover official maps of your favorite places.",
                                                                                 "fr",  "Découvrez les cartes officielles de vos endroits préférés.");
    /**
     * The main image uses a full logo asset rather than a tutorial step image; the step image is
     * the separate constant that follows.
     */
    public static final ImageResource WELCOME_PAGE_MAIN_IMAGE = new ImageResource("OndagoFullLogo");
    public static final ImageResource WELCOME_PAGE_STEP_IMAGE = new ImageResource("OpeningTutorialWelcomePageStepImage");
    /**
     * The trailing ellipsis is part of the stored text in both languages, not something added at
     * display time.
     */
    public static final TextResource WELCOME_PAGE_ACTION_BUTTON = new TextResource("en", "SIGN IN...",
                                                                                   "fr",  "SE CONNECTER...");
    /**
     * Offline page group: it has a step image but no action button, unlike the welcome page group
     * above.
     */
    public static final TextResource WORKS_OFFLINE_TITLE = new TextResource("en", "WORKS OFFLINE",
                                                                            "fr",  "DISPONIBLE SANS RÉSEAU");
    public static final TextResource WORKS_OFFLINE_DESCRIPTION = new TextResource("en", "Download your maps to use them even when no network connection is available.",
                                                                                 "fr",  "Téléchargez vos cartes pour les utiliser même sans réseau cellulaire.");
    public static final ImageResource WORKS_OFFLINE_STEP_IMAGE = new ImageResource("OpeningTutorialWorksOfflineStepImage");
    /**
     * The title string is the same in both languages, yet both language entries are still
     * supplied.
     */
    public static final TextResource ONDAGO_PLUS_TITLE = new TextResource("en", "ONDAGO+",
                                                                          "fr",  "ONDAGO+");
    public static final TextResource ONDAGO_PLUS_DESCRIPTION = new TextResource("en", "Remove ads and share your location with your friends when purchasing Ondago+.",
                                                                                "fr",  "Supprimez les publicités et partagez votre position avec vos amis en vous procurant Ondago+.");
    public static final TextResource ONDAGO_PLUS_ACTION_BUTTON = new TextResource("en", "LEARN MORE...",
                                                                                  "fr",  "EN SAVOIR PLUS...");
    public static final ImageResource ONDAGO_PLUS_STEP_IMAGE = new ImageResource("OpeningTutorialOndagoPlusStepImage");
    /**
     * Follow-us group: title, description and action button text, plus two image-only buttons;
     * unlike the other groups it has no step image.
     */
    public static final TextResource FOLLOW_US_TITLE = new TextResource("en", "FOLLOW US!",
                                                                        "fr",  "SUIVEZ-NOUS!");
    public static final TextResource FOLLOW_US_DESCRIPTION = new TextResource("en", "Stay up to date.",
                                                                             "fr",  "Restez à l'affût.");
    public static final TextResource FOLLOW_US_ACTION_BUTTON = new TextResource("en", "SUBSCRIBE TO OUR NEWSLETTER",
                                                                                "fr",  "ABONNEZ-VOUS À L'INFOLETTRE");
    /**
     * These two buttons have images only, with no TextResource for a caption.
     */
    public static final ImageResource FOLLOW_US_TWITTER_BUTTON = new ImageResource("TwitterLogoWhite");
    public static final ImageResource FOLLOW_US_FACEBOOK_BUTTON = new ImageResource("FacebookLogoWhite");
}
