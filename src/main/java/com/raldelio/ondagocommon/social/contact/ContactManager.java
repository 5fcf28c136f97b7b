package com.raldelio.ondagocommon.social.contact;

import java.util.List;

/**
 * Provides access to the contacts stored on the device.
 */
public class ContactManager {

   /**
    * The system to use to access contact information on the device.
    */
   private ContactSystem contactSystem;

   /**
    * Default constructor.
    *
    * @param contactSystem The system to use to access contact information on the device.
    */
   public ContactManager(final ContactSystem contactSystem) {
      // The reference is stored without a null check.
      this.contactSystem = contactSystem;
   }

   /**
    * Prompts that the user for permission to access the contacts stored in the device's address book.
    * If the user already authorized the application to access its contact list, then the {@link com.raldelio.ondagocommon.social.contact.ContactManager.ContactAccessCallback#handleAccessGranted()}
    * callback is called.
    *
    * @param callback The callback invoked with the result of the user interaction. Can be null if this
    *                 information is not actually needed.
    */
   public void grantContactAccess(final ContactAccessCallback callback) {
      // The caller's callback is wrapped so the system always receives a non-null adapter, while
      // callers may pass null. With a null callback, the prompt still happens but its result is
      // dropped.
      this.contactSystem.grantContactAccess(new ContactSystem.ContactAccessCallback() {
         @Override
         public void handleAccessDenied() {
            // This guard is what makes a null callback legal.
            if (callback != null) {
               callback.handleAccessDenied();
            }
         }

         @Override
         public void handleAccessGranted() {
            if (callback != null) {
               callback.handleAccessGranted();
            }
         }
      });
   }

   /**
    * Performs a search of all the contact information in the user's device contacts database.
    * <p/>
    * Note that it is necessary for {@link #grantContactAccess(com.raldelio.ondagocommon.social.contact.ContactManager.ContactAccessCallback)}
    * be invoked before searching the contacts, because only a set of results will be returned and not for all
    * contacts!
    *
    * @param searchQuery The search query to execute (like an SQL LIKE query wildcard). If null, then all contacts
    *                    should be returned.
    * @param callback The callback which will be invoked once the search has been executed and the results are known
    *                 or an error occurred.
    */
   public void searchContacts(final String searchQuery, final SearchCallback callback) {
      // A null query is forwarded as is and means all contacts. Searching before access is granted
      // may return only part of the contacts.
      this.contactSystem.searchContact(searchQuery, new ContactSystem.SearchCallback() {
         @Override
         public void handleContactsFound(final List<Contact> contacts) {
            // With a null callback the search still runs, but its results are discarded. The list
            // is handed over without copying.
            if (callback != null) {
               callback.handleContactsFound(contacts);
            }
         }
      });
   }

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
