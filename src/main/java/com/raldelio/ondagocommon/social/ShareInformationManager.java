package com.raldelio.ondagocommon.social;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.resource.ResourceManager;

import java.util.List;

/**
 * Performs an action when the user requests to share some information with
 * other applications installed on its device and allow the application to
 * be referenced outside of the app.
 */
public class ShareInformationManager {

   /**
    * The system which allows the share of information.
    */
   private final ShareInformationSystem system;

   /**
    * The manager which allows access to application configuration options.
    */
   private final ApplicationConfiguration appConfig;

   /**
    * The resource manager which allows to access system-specific resources.
    */
   private final ResourceManager resourceManager;

   /**
    * The projection manager.
    */
   private final Proj4 proj4;

   /**
    * Creates a new {@link ShareInformationManager}.
    *
    * @param system The system which allows sharing information.
    * @param appConfig The manager which allows access to application configuration options.
    */
   public ShareInformationManager(final ShareInformationSystem system,
                                  final ResourceManager resourceManager,
                                  final ApplicationConfiguration appConfig,
                                  final Proj4 proj4) {
      // Parameter order is system, resourceManager, appConfig, proj4, which differs from the field
      // order. Callers must pass the resource manager before the configuration. No argument is
      // checked, so a null only fails later, when a method first uses it.
      this.system = system;
      this.appConfig = appConfig;
      this.resourceManager = resourceManager;
      this.proj4 = proj4;
   }

   /**
    * Shares the specified plain text message with other apps on the device.
    *
    * @param message The message to share with other apps.
    * @param sourceForAnchoring The source of the action used for anchoring on iOS,
    *                           or null if none should be defined.
    */
   public void shareTextWithOtherApps(final String message,
                                      final Object sourceForAnchoring) {
      // Pure delegation. A null anchoring source is passed through unchanged and means no anchor.
      system.shareTextWithOtherApps(message, sourceForAnchoring);
   }

   /**
    * Shares the specified link (URL) with other apps on the device.
    *
    * @param subject The subject (title) of the URL to share.
    * @param url The URL to share with other apps.
    * @param sourceForAnchoring The source of the action used for anchoring on iOS,
    *                           or null if none should be defined.
    */
   public void shareUrlWithOtherApps(final String subject,
                                     final String url,
                                     final Object sourceForAnchoring) {
      // The subject and URL go to the system as given, with no encoding or validation here.
      system.shareUrlWithOtherApps(subject, url, sourceForAnchoring);
   }

   /**
    * Shares the specified location with other people, using their favorite
    * application, as a text message and a link to view the location if they
    * do not have the application on their device.
    *
    * @param mapBundleId The identifier for the map bundle on which the location
    *                    that will be shared lives.
    * @param mapId The identifier of the map on which the location that will be
    *              shared lives.
    * @param location The location being shared.
    */
   public void shareLocationWithOtherApps(final String mapBundleId,
                                          final String mapId,
                                          final Location location) {
      // Get the default message to include in the check-in message that will be printed.
      final String message = resourceManager.getString(ShareInformationManagerResources.DEFAULT_MESSAGE_FOR_CHECK_IN_ON_SOCIAL_MEDIA);

      // Generate the deep-link URL.
      final String deepLinkUrl = generateDeepLinkToShare(mapBundleId, mapId, location);

      // Do not define a source for anchoring because this is letting the user
      // select where he wants to post his check-in.
      system.shareUrlWithOtherApps(message, deepLinkUrl, null);
   }

   /**
    * Generate the deep-link to share so that it is possible for the user to view
    * the location shared outside of the application directly with the same application.
    *
    * @param mapBundleId The identifier for the map bundle on which the location
    *                    that will be shared lives.
    * @param mapId The identifier of the map on which the location that will be
    *              shared lives.
    * @param location The location being shared.
    * @return The URL representing the location shared in a deep-link.
    */
   private String generateDeepLinkToShare(final String mapBundleId,
                                          final String mapId,
                                          final Location location) {
      // The configuration is read on every call, so a changed base domain or transformer applies
      // to the next share without rebuilding this manager. Steps go bundle, then map, then
      // location. Latitude is passed before longitude and is projected through proj4. The location
      // must not be null, since its coordinates are read directly.
      return DeepLinkingBuilder
         .create(this.appConfig.getBaseAppDomain())
         .withTransformer(this.appConfig.getDeepLinkingTransformer())
         .forMapBundle(mapBundleId)
         .forMap(mapId)
         .forLocation(proj4, location.getLatitude(), location.getLongitude())
         .build();
   }




   /**
    * Shares the specified bitmap with other apps on the device.
    *
    * @param description The description of the image to share.
    * @param bitmap The bitmap to be shared.
    * @param sourceForAnchoring The source for the action on the device that
    *                           must be used for anchoring the share information
    *                           UI flow.
    */
   public void shareBitmapWithOtherApps(final String description,
                                        final GenericBitmap bitmap,
                                        final Object sourceForAnchoring) {
      // The bitmap is passed through without checking whether it is empty; any such check is left
      // to the system.
      system.shareBitmapWithOtherApps(description,
                                      bitmap,
                                      sourceForAnchoring);
   }

   /**
    * Shares the specified HTML content with other apps on the device.
    *
    * @param html The HTML to be shared.
    * @param sourceForAnchoring The source for the action on the device that
    *                           must be used for anchoring the share information
    *                           UI flow.
    */
   public void shareHTMLWithOtherApps(final String html,
                                      final Object sourceForAnchoring) {
      // The HTML string is forwarded verbatim.
      system.shareHTMLWithOtherApps(html, sourceForAnchoring);
   }

   /**
    * Shares the specified file with other apps on the device.
    *
    * @param description The description of the file being shared.
    * @param fileName The name of the file to share.
    * @param sourceForAnchoring The source for the action on the device that
    *                           must be used for anchoring the share information
    *                           UI flow.
    */
   public void shareFile(final String description,
                         final String fileName,
                         final Object sourceForAnchoring) {
      // Only the file name crosses this boundary. Resolving it to a file is up to the system.
      system.shareFile(description, fileName, sourceForAnchoring);
   }

   /**
    * Shares the specified set of information via Email.
    *
    * @param subject The subject of the Email.
    * @param body The body of the Email.
    * @param recipients The list of Email addresses that will be added to the recipient list.
    * @param attachments The list of files that should be attached to all posts. May be null or empty.
    */
   public void shareViaEmail(final String subject,
                             final String body,
                             final String recipients,
                             final List<EmailAttachment> attachments) {
      // The recipients are a single string, not a list. Attachments may be null or empty and are
      // forwarded untouched, so the system must handle both cases.
      system.shareViaEmail(subject, body, recipients, attachments);
   }




   /**
    * Defines an email attachment that will be added to a post made by the {@link ShareInformationManager}.
    * <p/>
    * The associated data is required and will be used to define the contents to attach to the email.
    * The file name is optional and will be used to better describe the attachment.
    */
   public static class EmailAttachment {

      /**
       * The data to attach to the outgoing email.
       */
      private final Object data;

      /**
       * The optional file name for the attachment.
       */
      private final String fileName;

      /**
       * This is an immutable holder; both values are stored as given. The data is typed as Object,
       * so the system implementation decides which types it accepts. The file name may be null.
       */
      public EmailAttachment(final Object data, final String fileName) {
         this.data = data;
         this.fileName = fileName;
      }

      /**
       * Returns the stored reference itself, not a copy.
       */
      public Object getData() {
         return data;
      }

      /**
       * May return null when no file name was given.
       */
      public String getFileName() {
         return fileName;
      }
   }
}
