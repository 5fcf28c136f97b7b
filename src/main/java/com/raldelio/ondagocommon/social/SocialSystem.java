package com.raldelio.ondagocommon.social;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Point;

/**
 * Interacts with the different social networks such that
 * it is possible to share information with friends.
 */
public interface SocialSystem {

   /**
    * The facebook application identifier.
    */
   public static final String SOCIAL_NETWORK_FACEBOOK = "facebook";

   /**
    * The twitter application identifier.
    */
   public static final String SOCIAL_NETWORK_TWITTER = "twitter";

   /**
    * Simple callback providing the selected social network for the configuration defined
    * on the device mobile phone.
    */
   interface SocialSystemSocialNetworkSelectedCallback {

      /**
       * The callback method to invoke at the end of the interaction with the user.
       *
       * @param socialNetworkAppIdentifier The identifier of the selected social network application.
       */
      void handleSocialNetworkSelected(final String socialNetworkAppIdentifier);
   }

   /**
    * Displays a dialog that lets the user select which social network
    * account it wants to post the information on.
    * <p/>
    * Note that the user can cancel, in which case using this method nothing
    * will have happened.
    *
    * @param callback The callback that will be invoked when the user selected the desired social network.
    */
   void selectSocialNetwork(final SocialSystemSocialNetworkSelectedCallback callback);

   /**
    * Posts the given message and photo to the twitter social network if
    * the user has one that is configured on its device.
    *
    * @param message The message to post with the image on twitter.
    * @param photo The photo to add to the tweet message.
    */
   void postToTwitter(final String message, final GenericBitmap photo);

   /**
    * Posts the given message and photo to the facebook social network if
    * the user has one that is configured on its device.
    *
    * @param message The message to post with the image on facebook.
    * @param photo The photo to add to the facebook status message.
    */
   void postToFacebook(final String message, final GenericBitmap photo);

   /**
    * Shares the specified content on the app's facebook page.
    *
    * @param title The title to attach to the facebook post.
    * @param href The href to attach to the status (usually a URL).
    */
   void shareOnFacebook(final String title, final String href);

   /**
    * Shares the specified content on the app's twitter page.
    *
    * @param title The title to attach to the twitter post.
    * @param url The URL to attach to the status.
    */
   void shareOnTwitter(final String title, final String url);

   /**
    * Applies the specified overlay image on the given input image and return the result.
    *
    * @param overlayImageFileName The complete name of the image to use as an overlay on the input image.
    * @param overlayImageOrigin The point representing the top-left origin point for the overlay image when applied on the input image.
    * @param inputImage The image on which to apply the overlay.
    * @return The resulting image, with the overlay applied to it.
    */
   GenericBitmap applyOverlayImage(final String overlayImageFileName,
                                   final Point overlayImageOrigin,
                                   final GenericBitmap inputImage);
}
