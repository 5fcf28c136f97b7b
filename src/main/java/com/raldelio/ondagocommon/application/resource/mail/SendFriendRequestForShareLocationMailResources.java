/*
 * Builds the e-mail that invites a recipient to share locations with a user. The HTML template and
 * the localized texts are private TextResource constants. MAIL_MESSAGE assembles a MailMessage
 * from the subject and the template, then registers a value for each brace token through chained
 * addTokenValue calls. Some of those values are texts that themselves hold tokens such as
 * {username} and {application_name}, so those keys are registered as well. The only choice made at
 * run time is which invite text to use; beginByVoyelle decides it from the application name so the
 * French wording elides correctly.
 */
package com.raldelio.ondagocommon.application.resource.mail;

import com.raldelio.ondagocommon.mail.MailMessage;
import com.raldelio.ondagocommon.resource.TextResource;

public class SendFriendRequestForShareLocationMailResources {

    /**
     * The {username} token appears in the subject as well as in the body.
     */
    private static final TextResource MAIL_SUBJECT = new TextResource(
            "en", "{username} wants to share his/her location with you.",
            "fr", "{username} veut partager sa position avec vous."
    );

    /**
     * A single HTML layout under the "default" key serves both languages, and all wording that
     * depends on language reaches it through brace tokens. Those tokens cover the logo and
     * background, the username heading, the invite text, the accept button with its deep link, the
     * signature and explanation, the organization link, and two store badges, each with a link and
     * an image. Styles sit inline on each element because mail clients commonly drop style sheets.
     */
    private static final TextResource MAIL_CONTENT = new TextResource(
            "default", "<html>" +
                    "<head>" +
                    "<meta charset=\"UTF-8\">" +
                    "<link href=\"https://fonts.googleapis.com/css?family=Lato:300\" rel=\"stylesheet\" type=\"text/css\">" +
                    "</head>" +
                    "<body style=\"background: url({mail_background_url}) no-repeat; background-size: cover;  margin: 0 auto;\">" +
                    "<div style=\"background-color: #FFFFFF; height: 50px; padding: 20px;\"><img style=\"width: 250px; height: 50px;\" src=\"{mail_logo_url}\" /></div>" +
                    "<div style=\"padding: 10px; font-family: 'Lato', sans-serif;\">" +
                    "<div style=\"padding: 10px;\">" +
                    "<div style=\"color: #148637; font-size: 18pt; font-weight: bold;\">{username}</div>" +
                    "<div style=\"color: #000000; font-size: 12pt; font-weight: 300; margin-top: 20px; max-width: 600px;\">{invite_message}</div>" +
                    "<div style=\"margin-top: 40px; text-align: left; max-width: 600px;\"><a style=\"padding: 10px 30px; text-decoration: none; color: #148637; border: 2px solid #148637; font-weight: bold; font-size: 14pt; background-color: #ffffff\" href=\"{accept_deep_link}\">{accept_button_label}</a></div>" +
                    "</div>" +
                    "<div style=\"height: 50px;\">&nbsp;</div>" +
                    "<div style=\"padding: 10px;\"><div style=\"color: #000000; font-size: 18pt; font-weight: bold;\">{ondago_team_signature}</div><div style=\"font-size: 10pt; color: #000000; font-weight: 300;\">{why_do_i_receive_this_message}</div></div>" +
                    "<div style=\"padding: 10px; text-align: left;\"><div style=\"padding: 5px;\"><a href=\"{organization_url}\" style=\"color: #000000; font-size: 14pt; font-weight: bold; text-align: right; text-decoration: none;\">{organization_readable_url}</a></div><div style=\"display: inline-block;\"><a style=\"padding: 5px;\" href=\"{app_store_link}\" target=\"_blank\"><img style=\"height: 40px;\" src=\"{app_store_image}\" /></a></div><div style=\"display: inline-block;\"><a style=\"padding: 5px;\" href=\"{google_play_link}\" target=\"_blank\"><img style=\"height: 40px;\" src=\"{google_play_image}\" /></a></div></div>" +
                    "</div>" +
                    "</body>" +
                    "</html>"
    );

    /**
     * Used when the application name starts with a vowel. The English text is identical to
     * INVITE_MESSAGE. The French text writes d'{application_name} instead of de
     * {application_name}, as French elision requires before a vowel. Both texts open with a verb
     * because the template shows the username just above them.
     */
    private static final TextResource INVITE_MESSAGE_WITH_APOSTROPHE = new TextResource(
            "en", "wants to share his/her location with you. If you accept, you will also be able to share your location with him/her in one click! <b>On your mobile device</b>, please click on the button below to open {application_name} and accept or decline the invite. Be sure to have <b>the latest version of {application_name} installed on your device</b> before clicking the button!",
            "fr", "souhaite partager sa position avec vous. En acceptant, vous pourrez à l’avenir partager vos positions en un seul clic! <b>Sur votre appareil mobile</b>, appuyez sur le bouton ci-dessous pour ouvrir {application_name} et accepter ou décliner l'invitation. Assurez-vous d'avoir <b>la plus récente version d'{application_name} d'installée sur votre appareil</b> avant d'appuyer sur le bouton!"
    );

    /**
     * Variant for a name that starts with any other character, or for a null name; it differs from
     * the one above only in that French word.
     */
    private static final TextResource INVITE_MESSAGE = new TextResource(
            "en", "wants to share his/her location with you. If you accept, you will also be able to share your location with him/her in one click! <b>On your mobile device</b>, please click on the button below to open {application_name} and accept or decline the invite. Be sure to have <b>the latest version of {application_name} installed on your device</b> before clicking the button!",
            "fr", "souhaite partager sa position avec vous. En acceptant, vous pourrez à l’avenir partager vos positions en un seul clic! <b>Sur votre appareil mobile</b>, appuyez sur le bouton ci-dessous pour ouvrir {application_name} et accepter ou décliner l'invitation. Assurez-vous d'avoir <b>la plus récente version de {application_name} d'installée sur votre appareil</b> avant d'appuyer sur le bouton!"
    );

    private static final TextResource ACCEPT_BUTTON_LABEL = new TextResource(
            "en", "Open the app",
            "fr", "Ouvrir l'application"
    );

    /**
     * Holds the {organization_name} token, which is filled from the organizationName argument of
     * MAIL_MESSAGE.
     */
    private static final TextResource ONDAGO_TEAM_SIGNATURE = new TextResource(
            "en", "The {organization_name} Team",
            "fr", "L'équipe {organization_name}"
    );

    /**
     * Uses {username} twice and {application_name} once; MAIL_MESSAGE registers both keys.
     */
    private static final TextResource WHY_DO_I_RECEIVE_THIS_MESSAGE = new TextResource(
            "en", "You received this email because {username} wishes to share his/her location with you from the {application_name} mobile application. If you do not know {username}, please ignore this email.",
            "fr", "Vous avez reçu ce courriel parce que {username} veut partager sa position avec vous à partir de l'application mobile {application_name}. Si vous ne connaissez pas {username}, veuillez ne pas tenir compte de ce message."
    );

    private static final TextResource WHY_DO_I_RECEIVE_THIS_MESSAGE_LINK = new TextResource(
            "en", "https://studio.example/en/share-position/",
            "fr", "https://studio.example/fr/partage-position/"
    );

    /**
     * Store badge images are chosen per language, so the badge matches the language of the mail
     * text.
     */
    private static final TextResource GOOGLE_PLAY_IMAGE = new TextResource(
            "en", "https://www.studio.example/app/mail/images/googlePlay_en.png",
            "fr", "https://www.studio.example/app/mail/images/googlePlay_fr.png"
    );

    private static final TextResource APP_STORE_IMAGE = new TextResource(
            "en", "https://www.studio.example/app/mail/images/appStore_en.png",
            "fr", "https://www.studio.example/app/mail/images/appStore_fr.png"
    );

    /**
     * Localized texts and the template go in as TextResource values and caller data as plain
     * strings, each under the token name used in the braces. Both branches register the same
     * seventeen tokens and differ only in the invite_message value, so a token added to one branch
     * must also be added to the other.
     */
    public static MailMessage MAIL_MESSAGE(final String username,
                                           final String acceptDeepLink,
                                           final String appStoreLink,
                                           final String googlePlayLink,
                                           final String mailBackgroundUrl,
                                           final String mailLogoUrl,
                                           final String organizationReadableUrl,
                                           final String organizationUrl,
                                           final String organizationName,
                                           final String applicationName) {
        // The null check runs first so that beginByVoyelle never dereferences null. For example,
        // "Atlas" lowercases to 'a' and takes this branch, giving d'Atlas in French. "Mapa" falls
        // to the else branch. An empty name passes this check, but beginByVoyelle then throws
        // StringIndexOutOfBoundsException.
        if (applicationName != null && beginByVoyelle(applicationName)) {
            return new MailMessage(MAIL_SUBJECT, MAIL_CONTENT)
                    .addTokenValue("invite_message", INVITE_MESSAGE_WITH_APOSTROPHE)
                    .addTokenValue("accept_button_label", ACCEPT_BUTTON_LABEL)
                    .addTokenValue("ondago_team_signature", ONDAGO_TEAM_SIGNATURE)
                    .addTokenValue("why_do_i_receive_this_message_link", WHY_DO_I_RECEIVE_THIS_MESSAGE_LINK)
                    .addTokenValue("why_do_i_receive_this_message", WHY_DO_I_RECEIVE_THIS_MESSAGE)
                    .addTokenValue("google_play_image", GOOGLE_PLAY_IMAGE)
                    .addTokenValue("app_store_image", APP_STORE_IMAGE)
                    .addTokenValue("username", username)
                    .addTokenValue("accept_deep_link", acceptDeepLink)
                    .addTokenValue("app_store_link", appStoreLink)
                    .addTokenValue("google_play_link", googlePlayLink)
                    .addTokenValue("mail_background_url", mailBackgroundUrl)
                    .addTokenValue("mail_logo_url", mailLogoUrl)
                    .addTokenValue("organization_readable_url", organizationReadableUrl)
                    .addTokenValue("organization_url", organizationUrl)
                    .addTokenValue("organization_name", organizationName)
                    .addTokenValue("application_name", applicationName);
        } else {
            // Same chain as above, except that it uses INVITE_MESSAGE.
            return new MailMessage(MAIL_SUBJECT, MAIL_CONTENT)
                    .addTokenValue("invite_message", INVITE_MESSAGE)
                    .addTokenValue("accept_button_label", ACCEPT_BUTTON_LABEL)
                    .addTokenValue("ondago_team_signature", ONDAGO_TEAM_SIGNATURE)
                    .addTokenValue("why_do_i_receive_this_message_link", WHY_DO_I_RECEIVE_THIS_MESSAGE_LINK)
                    .addTokenValue("why_do_i_receive_this_message", WHY_DO_I_RECEIVE_THIS_MESSAGE)
                    .addTokenValue("google_play_image", GOOGLE_PLAY_IMAGE)
                    .addTokenValue("app_store_image", APP_STORE_IMAGE)
                    .addTokenValue("username", username)
                    .addTokenValue("accept_deep_link", acceptDeepLink)
                    .addTokenValue("app_store_link", appStoreLink)
                    .addTokenValue("google_play_link", googlePlayLink)
                    .addTokenValue("mail_background_url", mailBackgroundUrl)
                    .addTokenValue("mail_logo_url", mailLogoUrl)
                    .addTokenValue("organization_readable_url", organizationReadableUrl)
                    .addTokenValue("organization_url", organizationUrl)
                    .addTokenValue("organization_name", organizationName)
                    .addTokenValue("application_name", applicationName);
        }
    }

    /**
     * Lowercases the text and compares its first character with a, e, i, o, u and twelve French
     * accented vowels. Uppercase accented letters match too, because toLowerCase maps É to é. 'y'
     * and 'h' are not counted, so "Hélios" gives false. A null text throws NullPointerException
     * and an empty one throws StringIndexOutOfBoundsException, so callers must pass a non-empty
     * string.
     */
    public static boolean beginByVoyelle(String text) {
        // Only the first character counts, so a name that starts with a digit, a space or a symbol
        // gives false.
        final char firstChar = text.toLowerCase().charAt(0);

        return firstChar == 'a' || firstChar == 'e' || firstChar == 'i' ||
                firstChar == 'o' || firstChar == 'u' || firstChar == 'à' ||
                firstChar == 'â' || firstChar == 'é' || firstChar == 'è' ||
                firstChar == 'ê' || firstChar == 'ë' || firstChar == 'î' ||
                firstChar == 'ï' || firstChar == 'ô' || firstChar == 'ù' ||
                firstChar == 'û' || firstChar == 'ü';
    }
}
