/*
 * Reads the device address book off the main thread and delivers contacts that have an email back
 * on the main thread, asking for the contacts permission when it is missing. grantContactAccess
 * either reports access at once or asks the current activity for permission and re-checks the
 * grant when the result arrives. searchContact cancels any running search and starts a SearchTask
 * in the background. The shared currentSearchTask field, guarded by this instance's lock, ensures
 * that only the latest search can report results.
 */
package com.zaltavik.ondago.engine.social.contact;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.core.app.ActivityCompat;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.social.contact.Contact;
import com.raldelio.ondagocommon.social.contact.ContactSystem;
import com.raldelio.ondagocommon.utils.StringUtils;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.graphics.GenericBitmapFactoryImpl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;

import java.util.ArrayList;
import java.util.List;

public class ContactSystemImpl implements ContactSystem {

    /**
     * The latest started search. It is replaced and cleared under this instance's lock and is
     * volatile so that reads outside that lock see the newest task.
     */
    private volatile SearchTask currentSearchTask;

    @Override
    public void grantContactAccess(final ContactAccessCallback callback) {
        if (callback == null) {
            return;
        }

        // When the permission is already held, the callback runs synchronously on the calling
        // thread. When there is no current activity, nothing is requested and the callback is
        // never invoked.
        if (ActivityCompat.checkSelfPermission(OndagoApplication.sharedInstance().getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            callback.handleAccessGranted();
        } else {
            BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
            if (activity != null) {
                // Only an OndagoActivity can register the result callback. Other activities still
                // get the permission prompt, but no callback answers it.
                if (activity instanceof OndagoActivity) {
                    // Ask permission.
                    ((OndagoActivity) activity).addActivityResultCallback(ActivityEx.ACCESS_CONTACT_LIST_REQUEST_CODE, new ActivityEx.ActivityResultCallback() {
                        @Override
                        public void handleDone(int i) {
                            // Checks the permission again instead of reading the result code, so
                            // the answer matches the system's actual state.
                            if (ActivityCompat.checkSelfPermission(OndagoApplication.sharedInstance().getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                callback.handleAccessGranted();
                            } else {
                                callback.handleAccessDenied();
                            }
                        }
                    });
                }

                // Uses the same request code, ACCESS_CONTACT_LIST_REQUEST_CODE, that the result
                // callback above was registered with.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        ActivityEx.ACCESS_CONTACT_LIST_REQUEST_CODE);
            }
        }
    }

    @Override
    public synchronized void searchContact(String keyword, SearchCallback callback) {
        // Cancelling the previous task makes it stop at its next row and skip its main-thread
        // delivery, so a slow old search cannot overwrite newer results.
        if (this.currentSearchTask != null) {
            this.currentSearchTask.cancel();
        }

        // A null keyword becomes empty, which lists every contact. Lowercasing matches the
        // lowercase name comparison in SearchTask.
        String keywordToUse = keyword != null ? keyword.toLowerCase() : "";
        this.currentSearchTask = new SearchTask(keywordToUse, callback);
        AsyncUtils.runAsync(this.currentSearchTask);
    }

    private class SearchTask implements Runnable {
        private SearchCallback callback;
        private String keywordToUse;
        /**
         * Volatile because cancel() is called from the caller's thread while run() reads the flag
         * on a background thread.
         */
        private volatile boolean cancelled = false;

        public SearchTask(String keyword, SearchCallback callback) {
            this.keywordToUse = keyword;
            this.callback = callback;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            ContentResolver contentResolver = OndagoApplication.sharedInstance().getApplicationContext().getContentResolver();
            Cursor cursor = null;
            try {

                final List<Contact> contacts = new ArrayList<>();
                // An empty keyword returns all contacts ordered by name. Otherwise the keyword is
                // wrapped in wildcards, for example "ann" becomes "%ann%", and matches anywhere in
                // the display name.
                if (keywordToUse == null || keywordToUse.equals("")) {
                    cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME + " ASC");
                } else {
                    cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, Phone.DISPLAY_NAME + " LIKE ?", new String[]{"%" + keywordToUse + "%"}, Phone.DISPLAY_NAME + " ASC");
                }

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        // Checked once per row, so cancellation takes effect between contacts.
                        // Returning here skips delivery, and the finally block closes the cursor.
                        if (cancelled) {
                            return;
                        }
                        // The contact id links this row to its rows in the email table.
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                        com.raldelio.ondagocommon.social.contact.Contact newContact = new com.raldelio.ondagocommon.social.contact.Contact();

                        // query the first email based on id.
                        Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                        // Only the first email row is used when a contact has several.
                        if (emailCursor.moveToNext()) {
                            String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            newContact.setEmail(email);
                        }
                        emailCursor.close();

                        // email is required to be added.
                        if (newContact.getEmail() == null) {
                            continue;
                        }

                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // use the display name as first name when it matches the keyword.
                        if (displayName != null) {
                            // With an empty keyword, contains("") is true, so every contact with a
                            // display name gets it as first name.
                            if (displayName.toLowerCase().contains(this.keywordToUse)) {
                                newContact.setFirstName(displayName);
                            }
                        }

                        // Falls back to the email for initials when the contact has no display
                        // name.
                        String initials = StringUtils.buildInitials(displayName != null ? displayName : newContact.getEmail());

                        int size = 40;
                        com.raldelio.ondagocommon.graphics.GenericBitmap avatar = GenericBitmapFactoryImpl.getInstance().createAvatarFromString(initials, size, Color.generateColorFromWords(displayName));
                        newContact.setAvatar(avatar);

                        contacts.add(newContact);
                    }
                    cursor.close();
                }


                // The list is handed to the main thread. Cancellation is checked there again
                // because a new search may start after this row loop ends.
                AsyncUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {


                        // check again the process was not cancelled.
                        if (callback != null && !SearchTask.this.cancelled) {
                            callback.handleContactsFound(contacts);
                        }
                    }
                }, OndagoApplication.sharedInstance());

                // Clears the field only if it still points to this task, so a newer search started
                // meanwhile is not erased. This uses the same lock as searchContact.
                synchronized (ContactSystemImpl.this) {
                    if (currentSearchTask == SearchTask.this) {
                        currentSearchTask = null;
                    }
                }

            } catch (SecurityException exception) {
                if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                    // Ask permission.
                    ActivityCompat.requestPermissions(OndagoApplication.sharedInstance().getCurrentActivity(),
                            new String[]{Manifest.permission.READ_CONTACTS},
                            ActivityEx.ACCESS_CONTACT_LIST_REQUEST_CODE);
                }
            } finally {
                // Closes the cursor when an early return or an exception left it open. The
                // isClosed check avoids a second close after the normal path.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

}
