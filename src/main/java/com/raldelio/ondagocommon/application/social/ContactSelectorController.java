/*
 * Drives a contact-picking screen through the ContactSelectorView interface. setup fills labels
 * from string resources, adds two tabs and wires every control listener, and after that all
 * behavior happens in those callbacks. The email tab lets the user type an address and returns a
 * new Contact carrying it. The search tab first shows a one-time usage consent alert, then asks
 * ContactManager for access and fills the list from search results. Results are kept in
 * displayedContacts so a tapped row index can be mapped back to a Contact. Every exit goes through
 * NavigationManager.navigateBack, with null on cancel and a Contact otherwise.
 */
package com.raldelio.ondagocommon.application.social;

import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.application.resource.social.ContactSelectorResources;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.social.contact.Contact;
import com.raldelio.ondagocommon.social.contact.ContactManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;
import com.raldelio.ondagocommon.utils.GenericBitmapUtils;

import java.util.List;

public class ContactSelectorController {

    /**
     * These tab ids are used twice: as keys when setup adds the tabs, and as the values compared
     * with tab.getId() in the selection listener. Renaming one use without the other would leave a
     * tab with no branch.
     */
    private static final String ENTER_EMAIL_TAB = "enter_email";
    private static final String SEARCH_CONTACT_TAB = "search_contact";

    /**
     * Accessors are called again each time a control is needed rather than cached. An
     * implementation should return the same control on each call, so listeners attached in setup
     * stay on the control that is shown.
     */
    public interface ContactSelectorView {
        void setTitle(String title);

        ButtonControl cancelButton();

        TabControl tabControl();

        GroupControl searchContactsGroup();

        TextInputControl searchContactTextInput();

        LabelControl onlyContactsWithEmailNoteLabel();

        SimpleListControl contactsList();

        GroupControl enterEmailGroup();

        LabelControl enterEmailLabel();

        TextInputControl enterEmailTextInput();

        ButtonControl enterEmailConfirmButton();

        LoadingIndicatorControl loadingIndicator();

        AlertWithYesNoButtonControl confirmAlert();

        AlertWithOkButtonControl simpleAlert();
    }

    private final ContactSelectorView view;
    private final ContactManager contactManager;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    private final GenericBitmapFactory genericBitmapFactory;
    private final AuthenticationManager authenticationManager;
    private final AlertManager alertManager;
    private final AppStateManager appStateManager;

    /**
     * Holds the last list handed back by a search, or null before any search has finished. Rows
     * are added in this list's order, so a row index from the list control is a position in it.
     */
    private List<Contact> displayedContacts;
    /**
     * Format strings stored by setup. When both are null, a tapped contact is returned at once;
     * otherwise the confirm alert is shown first.
     */
    private String selectionConfirmationAlertTitle;
    private String selectionConfirmationAlertMessage;

    public ContactSelectorController(ContactSelectorView view,
                                     ContactManager contactManager,
                                     NavigationManager navigationManager,
                                     ResourceManager resourceManager,
                                     GenericBitmapFactory genericBitmapFactory,
                                     AuthenticationManager authenticationManager,
                                     AlertManager alertManager,
                                     AppStateManager appStateManager) {
        this.view = view;
        this.contactManager = contactManager;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.genericBitmapFactory = genericBitmapFactory;
        this.authenticationManager = authenticationManager;
        this.alertManager = alertManager;
        this.appStateManager = appStateManager;
    }

    /**
     * Must run before the screen is used, because it is the only place where listeners are
     * attached and the confirmation texts are stored.
     */
    public void setup(String title, String selectionConfirmationAlertTitle, String selectionConfirmationAlertMessage) {
        this.selectionConfirmationAlertTitle = selectionConfirmationAlertTitle;
        this.selectionConfirmationAlertMessage = selectionConfirmationAlertMessage;
        view.setTitle(title);

        view.cancelButton().setTitle(resourceManager.getString(ContactSelectorResources.CANCEL_BUTTON));
        view.cancelButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Passing null tells the previous screen that no contact was picked.
                navigationManager.navigateBack(null);
            }
        });

        view.tabControl().addTab(new TabControl.Tab(ENTER_EMAIL_TAB, resourceManager.getString(ContactSelectorResources.ENTER_EMAIL_TAB)));
        view.tabControl().addTab(new TabControl.Tab(SEARCH_CONTACT_TAB, resourceManager.getString(ContactSelectorResources.SEARCH_YOUR_CONTACTS_TAB)));
        view.tabControl().addOnSelectedTabChangeListener(new TabControl.OnSelectedTabChangedListener() {
            @Override
            public void onSelectedTabChanged(TabControl.Tab tab) {
                if (tab != null) {
                    if (tab.getId().equals(SEARCH_CONTACT_TAB)) {
                        // The consent alert appears only while the stored flag is false. Accepting
                        // sets the flag to true, so later visits go straight to the else branch.
                        // Refusing stores false and switches back to the email tab, so the alert
                        // is shown again next time.
                        if (!appStateManager.isContactListUsageAlertShown()) {
                            alertManager.showAlertWithButtons(
                                ContactSelectorResources.CONTACT_LIST_USAGE_ALERT_TITLE,
                                ContactSelectorResources.CONTACT_LIST_USAGE_ALERT_TEXT,
                                NewMapResources.ACCEPT_BUTTON, null, NewMapResources.REFUSE_BUTTON,
                                new AlertWithButtonsControl.OnCloseListener() {
                                    @Override
                                    public void onCloseWithPositiveActionButton() {
                                        view.enterEmailTextInput().setFocus(false);
                                        view.searchContactsGroup().show(false);
                                        view.enterEmailGroup().hide(false);
                                        // A null keyword is passed on each entry to the tab,
                                        // before the user has typed anything.
                                        searchContacts(null);
                                        appStateManager.setContactListUsageAlertShown(true);
                                    }

                                    @Override
                                    public void onCloseWithNeutralActionButton() {
                                        // just close alert
                                    }

                                    @Override
                                    public void onCloseWithCancelButton() {
                                        view.tabControl().selectTab(ENTER_EMAIL_TAB);
                                        appStateManager.setContactListUsageAlertShown(false);
                                    }
                                }
                            );
                        } else {
                            // Performs the same switch as the accept handler but leaves the stored
                            // flag untouched.
                            view.enterEmailTextInput().setFocus(false);
                            view.searchContactsGroup().show(false);
                            view.enterEmailGroup().hide(false);
                            searchContacts(null);
                        }
                    }
                    else if (tab.getId().equals(ENTER_EMAIL_TAB)) {
                        // Focus is cleared from the input being hidden before the groups swap.
                        // Earlier search results and displayedContacts are kept.
                        view.searchContactTextInput().setFocus(false);
                        view.searchContactsGroup().hide(false);
                        view.enterEmailGroup().show(false);
                    }
                }
            }
        });

        setupSearchContactsGroupContent();
        setupEnterEmailGroupContent();

        // Initial state: no load in progress and the email group visible. This matches the branch
        // for ENTER_EMAIL_TAB, which is the first tab added.
        view.loadingIndicator().hide(false);

        view.searchContactsGroup().hide(false);
        view.enterEmailGroup().show(false);
    }

    private void setupSearchContactsGroupContent() {
        view.searchContactTextInput().setPlaceHolder(resourceManager.getString(ContactSelectorResources.SEARCH_CONTACT_PLACE_HOLDER));
        // Each change to the search text starts a new search, so several results may arrive in
        // turn. The last one to arrive sets displayedContacts and the rows.
        view.searchContactTextInput().addValueChangedListener(new OnValueChangedListener() {
            @Override
            public void handleValueChanged(String value) {
                searchContacts(value);
            }
        });

        view.onlyContactsWithEmailNoteLabel().setText(resourceManager.getString(ContactSelectorResources.ONLY_CONTACTS_WITH_EMAIL_SHOWN));

        view.contactsList().addOnRowSelectedListener(new SimpleListControl.OnRowSelectedListener() {
            @Override
            public void onRowSelected(final int rowIndex) {
                // With no confirmation texts, the contact at the tapped row is returned
                // immediately.
                if ((selectionConfirmationAlertTitle == null) && (selectionConfirmationAlertMessage) == null) {
                    Contact contact = displayedContacts.get(rowIndex);
                    navigateBack(contact);
                }
                else {
                    // reset runs before a new close listener is added, once on every tap.
                    view.confirmAlert().reset();
                    final Contact selectedContact = displayedContacts.get(rowIndex);
                    view.confirmAlert().addOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                        @Override
                        public void onYes() {
                            // Uses the contact taken when the row was tapped, so a search that
                            // finishes in between does not change it.
                            navigateBack(selectedContact);
                        }

                        @Override
                        public void onNo() {
                        }
                    });

                    Contact contact = displayedContacts.get(rowIndex);
                    String title = String.format(selectionConfirmationAlertTitle, contact.getFirstName() + " " + contact.getLastName(), contact.getEmail());
                    String message = String.format(selectionConfirmationAlertMessage, contact.getFirstName() + " " + contact.getLastName(), contact.getEmail());
                    view.confirmAlert().show(title, message);
                }
            }
        });
    }

    /**
     * Returns the chosen contact to the previous screen; used by both the direct and the confirmed
     * row selection.
     */
    private void navigateBack(Contact contact) {
        navigationManager.navigateBack(contact);
    }

    private void setupEnterEmailGroupContent() {
        view.enterEmailLabel().setText(resourceManager.getString(ContactSelectorResources.IF_YOU_KNOW_PERSON_EMAIL_LABEL));
        view.enterEmailTextInput().setPlaceHolder(resourceManager.getString(ContactSelectorResources.ENTER_EMAIL_PLACE_HOLDER));
        view.enterEmailTextInput().addValueChangedListener(new OnValueChangedListener() {
            @Override
            public void handleValueChanged(String value) {
                // Blank or whitespace-only text keeps the button disabled; for example, "   "
                // trims to length zero.
                if ((value == null) || (value.trim().length() == 0)) {
                    view.enterEmailConfirmButton().disable();
                }
                else {
                    view.enterEmailConfirmButton().enable();
                }
            }
        });
        view.enterEmailConfirmButton().setTitle((resourceManager.getString(ContactSelectorResources.SELECT_BUTTON)));
        // Starts disabled because the input begins empty and the listener only runs when the value
        // changes.
        view.enterEmailConfirmButton().disable();
        view.enterEmailConfirmButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                String invitedEmail = view.enterEmailTextInput().getText();
                if (invitedEmail != null) {
                    invitedEmail = invitedEmail.trim();
                }
                String ownerEmail = authenticationManager.getAuthenticatedUser().getEmail();
                if (ownerEmail != null) {
                    ownerEmail = ownerEmail.trim();
                }
                Contact contact = new Contact();
                // The self-invitation check runs only when both addresses are present. Otherwise
                // the Contact is returned with no email set.
                if (ownerEmail != null && invitedEmail != null) {
                    if (invitedEmail.equalsIgnoreCase(ownerEmail)) {
                        view.simpleAlert().show(
                                resourceManager.getString(ContactSelectorResources.ERROR_SENDING_INVITATION_TO_THE_SAME_ACCOUNT_TITLE),
                                resourceManager.getString(ContactSelectorResources.ERROR_SENDING_INVITATION_TO_THE_SAME_ACCOUNT_MESSAGE)
                        );
                        return;
                    }
                    else {
                        // Stores the trimmed value used for the comparison.
                        contact.setEmail(invitedEmail);
                    }
                }
                // The Contact carries only an email; no name fields are set on this path.
                navigationManager.navigateBack(contact);
            }
        });
    }

    private void searchContacts(String keyword) {
        // The indicator is shown before access is requested and hidden in the found and denied
        // callbacks.
        view.loadingIndicator().show(true);
        this.contactManager.grantContactAccess(new ContactManager.ContactAccessCallback() {
            @Override
            public void handleAccessGranted() {
                contactManager.searchContacts(keyword, new ContactManager.SearchCallback() {
                    @Override
                    public void handleContactsFound(List<Contact> contacts) {
                        // The field is replaced before the rows are rebuilt, so row indices and
                        // list positions stay in step.
                        displayedContacts = contacts;

                        // Rows are cleared and rebuilt in full for each result, then reloadData
                        // applies them. A null list leaves the control with no rows.
                        view.contactsList().clearRows(false);
                        if (displayedContacts != null) {
                            for (Contact contact : displayedContacts) {
                                String rowTitle = "";
                                // Both names give "First Last", only one name gives that name
                                // alone, and neither gives an empty title.
                                if ((contact.getFirstName() != null) && (contact.getLastName() != null)) {
                                    rowTitle = contact.getFirstName() + " " + contact.getLastName();
                                }
                                else if (contact.getFirstName() != null) {
                                    rowTitle = contact.getFirstName();
                                }
                                else if (contact.getLastName() != null) {
                                    rowTitle = contact.getLastName();
                                }
                                // Builds the avatar at size 40 and shows the email as the row's
                                // second text.
                                view.contactsList().addSelectableRow(GenericBitmapUtils.getContactAvatar(genericBitmapFactory, contact, 40, true), rowTitle, contact.getEmail(), true);
                            }
                        }
                        view.contactsList().reloadData();
                        view.loadingIndicator().hide(true);
                    }
                });
            }

            @Override
            public void handleAccessDenied() {
                // On denial, displayedContacts and any rows already shown stay as they were.
                view.loadingIndicator().hide(true);

                view.simpleAlert().show(
                        resourceManager.getString(ContactSelectorResources.ERROR_ACCESS_NOT_GRANTED_TITLE),
                        resourceManager.getString(ContactSelectorResources.ERROR_ACCESS_NOT_GRANTED_MESSAGE));
            }
        });
    }
}
