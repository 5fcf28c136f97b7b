package com.raldelio.ondagocommon.social;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

import java.util.List;

/**
 * Interface to fulfill by each system that allows users to share information
 * using the device's capabilities.
 */
public interface ShareInformationSystem {

   /**
    * Shares the specified plain text message with other apps on the device.
    *
    * @param message The message to share with other apps.
    * @param sourceForAnchoring The source of the action used for anchoring on iOS,
    *                           or null if none should be defined.
    */
   void shareTextWithOtherApps(final String message,
                               final Object sourceForAnchoring);

   /**
    * Shares the specified link (URL) with other apps on the device.
    *
    * @param subject The subject (title) of the URL to share.
    * @param url The URL to share with other apps.
    * @param sourceForAnchoring The source of the action used for anchoring on iOS,
    *                           or null if none should be defined.
    */
   void shareUrlWithOtherApps(final String subject,
                              final String url,
                              final Object sourceForAnchoring);

   /**
    * Shares the specified bitmap with other apps on the device.
    *
    * @param description The description of the image to share.
    * @param bitmap The bitmap to be shared.
    * @param sourceForAnchoring The source for the action on the device that
    *                           must be used for anchoring the share information
    *                           UI flow.
    */
   void shareBitmapWithOtherApps(final String description,
                                 final GenericBitmap bitmap,
                                 final Object sourceForAnchoring);

   /**
    * Shares the specified HTML content with other apps on the device.
    *
    * @param html The HTML to be shared.
    * @param sourceForAnchoring The source for the action on the device that
    *                           must be used for anchoring the share information
    *                           UI flow.
    */
   void shareHTMLWithOtherApps(final String html,
                               final Object sourceForAnchoring);

   /**
    * Shares the specified file with other apps on the device.
    *
    * @param description The description of the file being shared.
    * @param fileName The name of the file to share.
    * @param sourceForAnchoring The source for the action on the device that
    *                           must be used for anchoring the share information
    *                           UI flow.
    */
   void shareFile(final String description,
                  final String fileName,
                  final Object sourceForAnchoring);

   /**
    * Shares the specified set of information via Email.
    *
    * @param subject The subject of the Email.
    * @param body The body of the Email.
    * @param recipients The list of Email addresses that will be added to the recipient list.
    * @param attachments The list of files that should be attached to all posts. May be null or empty.
    */
   void shareViaEmail(final String subject,
                      final String body,
                      final String recipients,
                      final List<ShareInformationManager.EmailAttachment> attachments);
}
