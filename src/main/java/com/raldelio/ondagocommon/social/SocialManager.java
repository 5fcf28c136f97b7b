package com.raldelio.ondagocommon.social;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;

/**
 * Interacts with the different social networks such that
 * it is possible to share information with friends.
 */
public class SocialManager {

   /**
    * The system to use to control the displaying of the social network selection dialog.
    */
   private final SocialSystem socialSystem;

   /**
    * The manager to use to show notifications to the user in certain workflows.
    */
   private final NewNotificationManager notificationManager;

   /**
    * The manager to use access resources about the application.
    */
   private final ResourceManager resourceManager;

   /**
    * Default constructor.
    *
    * @param socialSystem The system to use to control the displaying of the social network selection dialog.
    * @param notificationManager The manager to use to show notifications to the user in certain workflows.
    * @param resourceManager The manager to use access resources about the application.
    */
   public SocialManager(final SocialSystem socialSystem,
                        final NewNotificationManager notificationManager,
                        final ResourceManager resourceManager) {
      // The references are stored without null checks.
      this.socialSystem = socialSystem;
      this.notificationManager = notificationManager;
      this.resourceManager = resourceManager;
   }

   /**
    * Displays the selection dialog for which social network the user would like to post photos on.
    * <p/>
    * In order for this method to function properly, the image MUST be set (not empty).
    *
    * @param facebookMessageTemplate The facebook message template to display to the user. This is the full post message that
    *                                will be sent to facebook. Can be null or empty if none.
    * @param twitterMessageTemplate The twitter message template to display to the user. This is the full tweet message that
    *                               will be sent to twitter. Can be null or empty if none.
    * @param photo The photo that will be posted to the SELECTED external service. If it is empty, an error
    *              notification is shown instead.
    * @param overlayImageFileName The complete name of the image to use as an overlay when posting the photo to the external social service. May be null for the overlay image to not be applied.
    * @param overlayImageOrigin The point representing the top-left origin point for the overlay image when posting the photo to the external social service. May be null if the overlay image to use is also null.
    */
   public void selectSocialNetworkAndSharePhoto(final String facebookMessageTemplate,
                                                final String twitterMessageTemplate,
                                                final GenericBitmap photo,
                                                final String overlayImageFileName,
                                                final Point overlayImageOrigin) {
      // Validate that the photo is not empty.
      if (photo.isEmpty()) {
         // An empty photo ends the flow here. The error notification is shown and the selection
         // dialog never opens. The photo must not be null, because isEmpty is called on it
         // directly.
         this.notificationManager.showErrorNotification(
            resourceManager.anErrorHasOccurred(),
            this.resourceManager.anErrorOccurredWhileTakingPhoto()
         );
      } else {
         // The overlay is applied only inside the callback, after the user has picked a network. A
         // cancelled selection therefore never pays for compositing the image. The callback
         // captures the final parameters and the outer socialSystem.
         final SocialSystem.SocialSystemSocialNetworkSelectedCallback innerCallback = new SocialSystem.SocialSystemSocialNetworkSelectedCallback() {
            @Override
            public void handleSocialNetworkSelected(final String socialNetworkAppIdentifier) {
               // Apply the overlay on the image before posting it.
               final GenericBitmap overlayedPhoto = socialSystem.applyOverlayImage(overlayImageFileName, overlayImageOrigin, photo);

               // According to the application identifier of the social network, we
               // must call the proper method to send the content.
               if (SocialSystem.SOCIAL_NETWORK_FACEBOOK.equals(socialNetworkAppIdentifier)) {
                  // The template is sent as given and may be null or empty.
                  postToFacebook(facebookMessageTemplate, overlayedPhoto);
               } else if (SocialSystem.SOCIAL_NETWORK_TWITTER.equals(socialNetworkAppIdentifier)) {
                  // Any identifier other than the two constants is ignored, and nothing is posted.
                  // The constant's equals is called, so a null identifier falls through without an
                  // exception.
                  postToTwitter(twitterMessageTemplate, overlayedPhoto);
               }
            }
         };

         // If the user cancels, the callback may never run and nothing is posted or shown.
         this.socialSystem.selectSocialNetwork(innerCallback);
      }
   }

   /**
    * Posts the given message and photo to the twitter social network if
    * the user has one that is configured on its device.
    *
    * @param message The message to post with the image on twitter.
    * @param photo The photo to add to the tweet message.
    */
   public void postToTwitter(final String message,
                             final GenericBitmap photo) {
      // Calling this directly skips the empty-photo check and the overlay step done in the
      // selection flow.
      this.socialSystem.postToTwitter(message, photo);
   }

   /**
    * Posts the given message and photo to the facebook social network if
    * the user has one that is configured on its device.
    *
    * @param message The message to post with the image on facebook.
    * @param photo The photo to add to the facebook status message.
    */
   public void postToFacebook(final String message,
                              final GenericBitmap photo) {
      // Calling this directly skips the empty-photo check and the overlay step done in the
      // selection flow.
      this.socialSystem.postToFacebook(message, photo);
   }

   /**
    * Shares the specified content on the app's facebook page.
    *
    * @param title The title to attach to the facebook post.
    * @param href The href to attach to the status (usually a URL).
    */
   public void shareOnFacebook(final String title,
                               final String href) {
      // Forwards the title and href unchanged, without checking the href.
      this.socialSystem.shareOnFacebook(title, href);
   }

   /**
    * Shares the specified content on the app's twitter page.
    *
    * @param title The title to attach to the twitter post.
    * @param url The URL to attach to the status.
    */
   public void shareOnTwitter(final String title,
                              final String url) {
      // Forwards the title and URL unchanged, without checking the URL.
      this.socialSystem.shareOnTwitter(title, url);
   }
}
