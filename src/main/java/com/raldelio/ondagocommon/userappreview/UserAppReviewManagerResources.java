/*
 * Holds the localized texts for the review dialogs, each a TextResource pairing the language codes
 * "en" and "fr" with a string, which UserAppReviewManager resolves through
 * ResourceManager.getString. Non-ASCII letters in the French text are written as Unicode escapes,
 * which Java reads as the characters themselves.
 */
package com.raldelio.ondagocommon.userappreview;

import com.raldelio.ondagocommon.resource.TextResource;

public class UserAppReviewManagerResources
{
    /**
     * Title and message of the first yes/no question.
     */
    public static final TextResource DO_YOU_LIKE_THE_APP_TITLE = new TextResource(
            "en", "Is your experience with this app positive?",
            "fr", "Votre exp\u00e9rience avec l\u2019app est-elle positive ?");

    public static final TextResource DO_YOU_LIKE_THE_APP_MESSAGE = new TextResource(
            "en", "Your feedback is essential to making the app better.",
            "fr", "Votre r\u00e9troaction est essentielle \u00e0 l\u2019am\u00e9lioration de l\u2019app.");

    /**
     * Title and message of the rating prompt shown after a yes.
     */
    public static final TextResource WOULD_YOU_LIKE_TO_REVIEW_THE_APP_TITLE = new TextResource(
            "en", "Do you have a few seconds to rate the app?",
            "fr", "Avez-vous quelques secondes pour noter l\u2019app?");

    public static final TextResource WOULD_YOU_LIKE_TO_REVIEW_THE_APP_MESSAGE = new TextResource(
            "en", "You will be redirected to the Store to rate the app and let us know how we can further improve your experience.",
            "fr", "Vous serez redirig\u00e9(e) vers le Store pour noter l\u2019app et nous laisser savoir comment nous pouvons am\u00e9liorer votre exp\u00e9rience.");

    /**
     * Title and message of the feedback prompt shown after a no.
     */
    public static final TextResource SORRY_YOU_DID_NOT_LIKE_EXPERIENCE_TITLE = new TextResource(
            "en", "Tell us how we can improve.",
            "fr", "Dites-nous comment nous pouvons nous am\u00e9liorer.");

    public static final TextResource SORRY_YOU_DID_NOT_LIKE_EXPERIENCE_MESSAGE = new TextResource(
            "en", "We need your comments to improve the user experience and launch new features.",
            "fr", "Nous avons besoin de vos commentaires pour am\u00e9liorer l\u2019exp\u00e9rience utilisateur et cr\u00e9er de nouvelles fonctionnalit\u00e9s.");

    /**
     * Mail subject template. Both languages must keep exactly two %s slots, filled in order with
     * the application name and the compact version.
     */
    public static final TextResource COMMENT_ON_THE_APP_MESSAGE_TITLE = new TextResource(
            "en", "Comments on the app %s - %s",
            "fr", "Commentaires sur l'application %s - %s");

    public static final TextResource YES_BUTTON = new TextResource(
            "en", "Yes",
            "fr", "Oui");

    public static final TextResource LATER_BUTTON = new TextResource(
            "en", "Later",
            "fr", "Plus tard");

    /**
     * Third button, added to either prompt only after at least one skip.
     */
    public static final TextResource DONT_ASK_AGAIN_BUTTON = new TextResource(
            "en", "Don't ask again",
            "fr", "Ne plus demander");

}
