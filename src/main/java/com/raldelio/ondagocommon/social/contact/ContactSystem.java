package com.raldelio.ondagocommon.social.contact;

import java.util.List;

/**
 * Defines the entry for the contact system.
 */
public interface ContactSystem {

   /**
    * Prompts the user for permission to access the contacts stored in the device's address book.
    * If the user already authorized the application to access its contact list, then the
    * {@link com.raldelio.ondagocommon.social.contact.ContactSystem.ContactAccessCallback#handleAccessGranted()} method
    * is called when this method is invoked.
    *
    * @param callback The callback that will be invoked to handle the result of the user interaction.
    */
   public void grantContactAccess(final ContactAccessCallback callback);

   /**
    * Performs a search of all the contact information in the user's device contacts database.
    * <p/>
    * Note that it is necessary for {@link #grantContactAccess(com.raldelio.ondagocommon.social.contact.ContactSystem.ContactAccessCallback)}
    * be invoked before searching the contacts, because only a set of results will be returned and not for all
    * contacts!
    *
    * @param searchQuery The search query to execute (like an SQL LIKE query wildcard). If null, then all contacts
    *                    should be returned.
    * @param callback The callback which will be invoked once the search has been executed and the results are known
    *                 or an error occurred.
    */
   public void searchContact(final String searchQuery, final SearchCallback callback);

   /**
    * Defines a callback providing the result of a check on whether the user
    * has given the proper authorization to the application to access its contact
    * information (full name, phone numbers and Email addresses at a minimum).
    */
   public interface ContactAccessCallback {

      /**
       * The method to invoke when contacts were denied indicating that the application will not
       * be able to work properly.
       */
      void handleAccessDenied();

      /**
       * The method to invoke when access to the contacts was granted (allowed).
       */
      void handleAccessGranted();
   }

   /**
    * Defines a callback providing the result of a search in the contacts
    * of the device.
    * <p/>
    * The values are provided using a list of {@link Contact}.
    */
   public interface SearchCallback {

      /**
       * The contacts are being provided as a list of contacts that need to be
       * manually parsed to extract the information.
       *
       * @param contacts The list of contacts as returned by the operating system.
       */
      void handleContactsFound(final List<Contact> contacts);
   }
}
