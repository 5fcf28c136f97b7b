/*
 * Builds a localized friend-request email for location sharing and sends it as a multipart POST to
 * a hosted mail API, reporting the outcome to an optional callback. The message text and links
 * come from application configuration and a resource template, filled in twice: once with the raw
 * display name for the plain-text subject and once with an HTML-escaped name for the HTML body.
 * The configured sender and subject prefix replace the built-in defaults when present. The send is
 * asynchronous, so the method returns before the callback fires.
 */
package com.raldelio.ondagocommon.mail;

import com.raldelio.ondagocommon.application.resource.mail.SendFriendRequestForShareLocationMailResources;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.platform.StringFactory;
import com.raldelio.ondagocommon.utils.StringUtils;

public class MailManager {

    private final NetworkManager networkManager;
    private final StringFactory stringFactory;
    private final ApplicationConfiguration applicationConfig;

    /**
     * User-and-key pair that is Base64-encoded into the Basic Authorization header of every
     * request this class sends.
     */
    private static final String MAILGUN_API_KEY = "api:YOUR_MAILGUN_API_KEY";
    /**
     * The single messages endpoint that every mail request is posted to.
     */
    private static final String MAILGUN_URL = "https://api.mailgun.net/v3/mail.example/messages";
    // Sender used when the configuration provides none
    private static final String FROM = "Mailer <no-reply@mail.example>";


    public MailManager(NetworkManager networkManager, StringFactory stringFactory, ApplicationConfiguration applicationConfig) {
        this.networkManager = networkManager;
        this.stringFactory = stringFactory;
        this.applicationConfig = applicationConfig;
    }

    /**
     * Reads all links and branding values from the configuration on each call, so configuration
     * changes apply to the next mail sent. The deep link carries the friend request id and
     * language so it can open that request in the app.
     */
    public void sendFriendRequestForShareLocationMail(String friendRequestId, String requesterDisplayName, String requesterEmail, String recipientEmail, String language, final SendMailCallback callback) {
        String ondagoLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain())
                .forFriendRequestForShareLocation(friendRequestId, language).build();
        String iosAppStoreLink = applicationConfig.getAppStoreLink();
        String androidGooglePlayLink = applicationConfig.getGooglePlayLink();
        String mailBackgroundUrl = applicationConfig.getMailBackgroundUrl();
        String mailLogoUrl = applicationConfig.getMailLogoUrl();
        String organizationReadableUrl = applicationConfig.getOrganizationReadableUrl();
        String organizationUrl = applicationConfig.getOrganizationUrl();
        String organizationName = applicationConfig.getOrganizationName();
        String applicationName = applicationConfig.getApplicationName();

        // Falls back to the requester's email when StringUtils.isEmpty reports the display name as
        // empty, so the greeting always names someone.
        String displayName = StringUtils.isEmpty(requesterDisplayName) ? requesterEmail : requesterDisplayName;
        // This copy is filled with the unescaped name and used only for the subject, which is
        // plain text, so entities such as &amp; would show literally there.
        MailMessage message = SendFriendRequestForShareLocationMailResources.
                MAIL_MESSAGE(displayName, ondagoLink, iosAppStoreLink, androidGooglePlayLink, mailBackgroundUrl,
                        mailLogoUrl, organizationReadableUrl, organizationUrl, organizationName, applicationName);
        String subject = message.getSubject(language);
        // The body is HTML, so the name is escaped before it is inserted. For example, a display
        // name of Tom <T> is rendered as Tom &lt;T&gt; and cannot open a tag in the mail. Only the
        // display name is escaped; the links and organization values go in unchanged.
        MailMessage htmlMessage = SendFriendRequestForShareLocationMailResources.
                MAIL_MESSAGE(escapeHtml(displayName), ondagoLink, iosAppStoreLink, androidGooglePlayLink, mailBackgroundUrl,
                        mailLogoUrl, organizationReadableUrl, organizationUrl, organizationName, applicationName);
        String mailContent = htmlMessage.getContent(language);
        // A null configured sender falls back to FROM; an empty string is kept as is.
        String from = applicationConfig.getSystemMailFrom();
        from = from == null ? FROM : from;
        // A null prefix becomes "" so the concatenation below never yields the text "null"; for
        // example, prefix "[Test] " gives "[Test] " followed by the localized subject.
        String subjectPrefix = applicationConfig.getSystemMailSubjectPrefix();
        subjectPrefix = subjectPrefix == null ? "" : subjectPrefix;
        // The sender, recipient, subject and HTML body are sent as multipart form fields, with
        // authentication sent as a Basic header built from MAILGUN_API_KEY.
        NetworkRequest request = NetworkRequest.create(MAILGUN_URL)
                .setMethod(NetworkRequest.Method.POST)
                .setContentType(NetworkRequest.ContentType.MULTIPART)
                .withHeader("Authorization", "Basic " + stringFactory.toBase64NoWrap(MAILGUN_API_KEY))
                .withParameter("from", from)
                .withParameter("to", recipientEmail)
                .withParameter("subject", subjectPrefix+subject)
                .withParameter("html", mailContent);

        // Upload progress is ignored; only the final success or failure is forwarded, and the
        // failure response body is dropped.
        networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleProgress(long bytesTransferredSoFar, long totalBytesToTransfer) {

            }

            @Override
            public void handleSuccess(NetworkResponse response) {
                // A null callback is allowed, which makes the send fire-and-forget.
                if (callback != null)
                    callback.handleSuccess();
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse failureResponse) {
                if (callback != null)
                    callback.handleFailure(error);
            }
        });
    }

    /**
     * Replaces the five HTML-special characters with entities, and null stays null. For example,
     * "Tom & 'Jerry'" becomes "Tom &amp; &#39;Jerry&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Receives exactly one of the two outcomes for each send; a failure carries the network error.
     */
    public interface SendMailCallback {

        void handleSuccess();
        void handleFailure(OndagoError error);
    }
}
