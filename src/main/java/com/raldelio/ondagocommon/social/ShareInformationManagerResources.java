package com.raldelio.ondagocommon.social;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Lists all of the resources to use when sharing information.
 */
public class ShareInformationManagerResources {

   /**
    * The default text message to use when the user wants to check-in on
    * a specific location, to include in the sharing of the location link.
    */
   public static final TextResource DEFAULT_MESSAGE_FOR_CHECK_IN_ON_SOCIAL_MEDIA = new TextResource(
      "en", "", "fr", ""
   );
}
