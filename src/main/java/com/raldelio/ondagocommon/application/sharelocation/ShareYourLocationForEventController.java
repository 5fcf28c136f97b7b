/*
 * Lets a signed-in user link themself to an event attendee by bib number, then share their
 * location for that event. setup stores the map identifiers, shows the empty state and wires the
 * share switch. It then signs the user in and loads any attendee already linked to their user id.
 * A bib search finds a candidate and asks for confirmation; a yes saves the link in two steps and
 * turns sharing on. The callbacks share eventId, selectedAttendee (the candidate awaiting an
 * answer) and confirmedAttendee (the linked attendee whose details are sent when sharing starts).
 */
package com.raldelio.ondagocommon.application.sharelocation;

import static com.raldelio.ondagocommon.application.resource.sharelocation.ShareYourLocationForEventResources.*;

import com.raldelio.ondagocommon.application.resource.sharelocation.ShareYourLocationWithFriendsResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.EventDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.event.EventAttendee;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnKeyboardActionButtonPressedListener;

public class ShareYourLocationForEventController extends BaseShareYourLocationController {

    private final ShareYourLocationForEventView view;
    private final ResourceManager resourceManager;
    private final EventDatasource eventDatasource;
    private final AuthenticationManager authenticationManager;
    private final ApplicationConfiguration applicationConfig;

    /**
     * Attendee linked to the current user. While it is non-null the share switch is enabled, and
     * its id and names are what startSharingLocation sends.
     */
    private EventAttendee confirmedAttendee;
    /**
     * Candidate from a bib search, held only between the search result and the user's yes/no
     * answer. It is cleared before each search, after a successful confirmation, and on a "no".
     */
    private EventAttendee selectedAttendee;
    /**
     * Together with mapId, set in setup and used as the scope of findEventAttendee in
     * searchForAthlete.
     */
    private String mapBundleId;
    private String mapId;
    /**
     * Set by the datasource callback, either when the user's existing attendee loads or when a
     * search finds a match. The association save, the attendee save and starting to share all read
     * it.
     */
    private String eventId;

    /**
     * Controls this screen needs beyond the base view: bib entry and select button, the name
     * labels shown once linked, the dissociate button and the yes/no confirmation alert.
     */
    public interface ShareYourLocationForEventView extends BaseShareYourLocationView {
        LabelControl  generalInstructionLabel();
        LabelControl  bibNumberFieldLabel();
        TextInputControl bibNumberTextInput();
        ButtonControl selectButton();
        LabelControl preAthleteNameLabel();
        LabelControl athleteNameLabel();
        ButtonControl dissociateAthleteButton();
        AlertWithYesNoButtonControl  athleteIdentityConfirmationAlert();
    }

    /**
     * The base gets the collaborators it shares; the event datasource, authentication manager and
     * configuration are kept only here.
     */
    public ShareYourLocationForEventController(ShareYourLocationForEventView view,
                                               ShareLocationManager shareLocationManager,
                                               ResourceManager resourceManager,
                                               EventDatasource eventDatasource,
                                               AuthenticationManager authenticationManager,
                                               NetworkManager networkManager,
                                               SettingsManager settingsManager,
                                               ApplicationConfiguration applicationConfig) {
        super(view, shareLocationManager, resourceManager, networkManager, settingsManager);
        this.view = view;
        this.resourceManager = resourceManager;
        this.eventDatasource = eventDatasource;
        this.authenticationManager = authenticationManager;
        this.applicationConfig = applicationConfig;
    }

    /**
     * Starts the screen in the disabled, empty state before any async work, so the switch cannot
     * be used until an attendee is confirmed. The sign-in and attendee lookup run only when both
     * map ids are present.
     */
    public void setup(String mapBundleId, String mapId) {
        // call base setup
        super.internalSetup();

        // save data sent in
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;

        // setup view (with no data)
        setupViewForAttendee(null);

        // register listeners
        view.shareMasterSwitch().setOnToggleListener(new SwitchControl.OnToggleListener() {
            @Override
            public void onToggle(SwitchControl control) {
                // start or stop sharing
                if (control.isOn()) {
                    startSharingLocation();
                } else {
                    stopSharingLocation();
                }
            }
        });

        // do we have the minimum data required? if so, try to authenticate and setup the view
        if (mapBundleId != null && mapId != null) {
            // ensure the user is logged in
            authenticationManager.ensureUserAuthenticated(true, new AuthenticationManager.AuthenticationSignInCallback() {
                @Override
                public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                    // try to find an attendee associated to this user - might not have selected an athlete yet
                    eventDatasource.loadEventAttendeeForUserId(authenticatedUser.getUID(), new EventDatasource.EventAttendeeReceivedCallback() {
                        @Override
                        public void handleSuccess(String eventId, EventAttendee eventAttendee) {
                            // associate the attendee to this controller
                            ShareYourLocationForEventController.this.eventId = eventId;
                            // If the lookup returns a null attendee, setupViewForAttendee(null)
                            // keeps the empty state and the user must search by bib number.
                            ShareYourLocationForEventController.this.confirmedAttendee = eventAttendee;

                            // setup the view
                            setupViewForAttendee(confirmedAttendee);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            // The vendor support email is formatted into the message so the user
                            // has a contact for an unexpected failure.
                            String errorMessage = resourceManager.getFormattedString(RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_MESSAGE,
                                    applicationConfig.getVendorSupportEmail());

                            view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_TITLE), errorMessage);
                        }
                    });
                }

                @Override
                public void handleSignInFailed(OndagoError error) {
                    view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_UNABLE_TO_AUTHENTICATE_TITLE), resourceManager.getString(RESOURCE_ERROR_UNABLE_TO_AUTHENTICATE_MESSAGE));
                }
            });
        } else {
            // Missing map ids show the same unknown-error alert; no sign-in is attempted and the
            // switch stays disabled from the earlier setupViewForAttendee(null).
            view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_TITLE), resourceManager.getFormattedString(RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_MESSAGE,
                    applicationConfig.getVendorSupportEmail()));
        }
    }

    /**
     * All content for this screen is loaded asynchronously from setup.
     */
    @Override
    protected void loadContent() {
        // nothing to do
    }

    @Override
    protected String getMasterSwitchLabelText(ResourceManager resourceManager) {
        return resourceManager.getString(RESOURCE_MASTER_SWITCH_LABEL);
    }

    @Override
    protected String getUpdateIntervalLabelText(ResourceManager resourceManager) {
        // The update interval label text comes from the friends-sharing resources rather than this
        // screen's own.
        return resourceManager.getString(ShareYourLocationWithFriendsResources.UPDATE_INTERVAL_LABEL);
    }

    /**
     * The keyboard action button and the select button both route to handleBibNumberEntered, so
     * both apply the same empty-input check. A "yes" on the confirmation alert links the
     * candidate; a "no" discards it.
     */
    @Override
    protected void setupView() {
        // set labels
        view.generalInstructionLabel().setText(resourceManager.getString(RESOURCE_INSTRUCTIONS_LABEL));
        view.bibNumberFieldLabel().setText(resourceManager.getString(RESOURCE_BIB_NUMBER_LABEL));
        view.bibNumberTextInput().setPlaceHolder(resourceManager.getString(RESOURCE_BIB_NUMBER_PLACE_HOLDER));
        view.bibNumberTextInput().addOnKeyboardActionButtonPressedListener(new OnKeyboardActionButtonPressedListener() {
            @Override
            public void handleActionButtonPressed() {
                handleBibNumberEntered();
            }
        });
        view.selectButton().setTitle(resourceManager.getString(RESOURCE_SELECT_BUTTON_LABEL));

        // setup listeners
        view.selectButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                handleBibNumberEntered();
            }
        });
        view.dissociateAthleteButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                dissociateAthleteIdentity();
            }
        });

        // listeners for athlete confirmation dialog
        view.athleteIdentityConfirmationAlert().addOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                confirmAthleteIdentity();
            }

            @Override
            public void onNo() {
                invalidateAthleteIdentity();
            }
        });
    }

    /**
     * Sharing starts only when both eventId and confirmedAttendee are set, passing the attendee
     * id, null, then first and last name. If eventId is known but no attendee is confirmed, the
     * switch is turned back off and the no-bib alert shown. When eventId is null neither branch
     * acts and the callback is not called here.
     */
    @Override
    protected void startSharingLocation(ShareLocationManager shareLocationManager, ShareLocationManager.StartSharingCurrentLocationCallback callback) {
        if (eventId != null && confirmedAttendee != null) {
            shareLocationManager.startSharingCurrentLocationForEvent(eventId, confirmedAttendee.getId(), null, confirmedAttendee.getFirstName(), confirmedAttendee.getLastName(), callback);
        } else {
            if (eventId != null && confirmedAttendee == null) {
                // no athlete selected; don't start sharing
                view.shareMasterSwitch().setOn(false);
                // raise a dialog
                view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_NO_BIB_NUMBER_ENTERED_TITLE), resourceManager.getString(RESOURCE_ERROR_NO_BIB_NUMBER_ENTERED_MESSAGE));
            }
        }
    }

    /**
     * A null attendee hides the name labels and dissociate button, clears the bib field and name,
     * and disables the switch. A non-null one shows them, fills the bib field with the attendee id
     * and enables the switch.
     */
    private void setupViewForAttendee(EventAttendee attendee) {
        // check if an athlete has been selected
        if (attendee == null) {
            view.preAthleteNameLabel().hide(false);
            view.athleteNameLabel().hide(false);
            view.dissociateAthleteButton().hide(false);
            view.bibNumberTextInput().setText(null);
            view.athleteNameLabel().setText(null);
            view.shareMasterSwitch().disable();
        } else {
            view.preAthleteNameLabel().show(false);
            view.athleteNameLabel().show(false);
            view.dissociateAthleteButton().show(false);
            view.bibNumberTextInput().setText(attendee.getId());
            view.preAthleteNameLabel().setText(resourceManager.getString(RESOURCE_YOU_ARE));
            // The displayed name is read from the confirmedAttendee field rather than the
            // parameter; each caller in this class passes confirmedAttendee itself, so the two
            // match.
            view.athleteNameLabel().setText(confirmedAttendee.getFirstName() + " " + confirmedAttendee.getLastName());
            view.shareMasterSwitch().enable();
        }
    }

    /**
     * Only null or empty text is rejected; whitespace is not trimmed, so "  " has length 2, is not
     * empty and is sent to the search.
     */
    private void handleBibNumberEntered() {
        String bibNumber = view.bibNumberTextInput().getText();
        if (bibNumber != null && !bibNumber.isEmpty()) {
            // search for athlete
            searchForAthlete(view.bibNumberTextInput().getText());
        } else {
            view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_NO_BIB_NUMBER_ENTERED_TITLE), resourceManager.getString(RESOURCE_ERROR_NO_BIB_NUMBER_ENTERED_MESSAGE));
        }
    }

    /**
     * The candidate is cleared before the async search so an earlier match cannot be confirmed if
     * this search fails or finds nothing.
     */
    private void searchForAthlete(String bibNumber) {
        // clear previous athlete
        selectedAttendee = null;

        eventDatasource.findEventAttendee(mapBundleId, mapId, bibNumber, new EventDatasource.EventAttendeeReceivedCallback() {
            @Override
            public void handleSuccess(String eventId, EventAttendee selectedAttendee) {
                // A successful call with a null attendee means no match: the not-found alert is
                // shown, and eventId and the candidate stay unset.
                if (selectedAttendee != null) {
                    ShareYourLocationForEventController.this.eventId = eventId;
                    ShareYourLocationForEventController.this.selectedAttendee = selectedAttendee;

                    // show an alert and ask if this is the right athlete
                    view.athleteIdentityConfirmationAlert().show(resourceManager.getString(RESOURCE_ATHLETE_IDENTITY_CONFIRMATION_TITLE),
                            resourceManager.getFormattedString(RESOURCE_ATHLETE_IDENTITY_CONFIRMATION_MESSAGE, selectedAttendee.getFirstName(), selectedAttendee.getLastName()));
                } else {
                    view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_NO_ATHLETE_FOUND_TITLE), resourceManager.getString(RESOURCE_ERROR_NO_ATHLETE_FOUND_MESSAGE));
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_WHILE_SEARCHING_FOR_ATHLETE_TITLE), resourceManager.getFormattedString(RESOURCE_ERROR_WHILE_SEARCHING_FOR_ATHLETE_MESSAGE, applicationConfig.getVendorSupportEmail()));
            }
        });
    }

    /**
     * Requires a pending candidate from searchForAthlete. The user id is set on the attendee
     * before saving, so the saved record carries it. The association is saved first, and the
     * attendee record only after that succeeds. Either failure shows the same alert and leaves
     * selectedAttendee set. If the second save fails, the association from the first save remains.
     */
    private void confirmAthleteIdentity() {
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null) {
            selectedAttendee.setUserId(authenticatedUser.getUID());
            eventDatasource.associateUserIdToEventAttendee(authenticatedUser.getUID(), eventId, selectedAttendee.getId(), new EventDatasource.EventAttendeeSavedCallback() {
                @Override
                public void handleSuccess() {
                    // also save the attendee with its user ID
                    eventDatasource.saveEventAttendee(eventId, selectedAttendee, new EventDatasource.EventAttendeeSavedCallback() {
                        @Override
                        public void handleSuccess() {
                            // select this athlete and update the view
                            confirmedAttendee = selectedAttendee;
                            // The candidate is promoted to confirmed and then dropped, so a later
                            // "no" or new search cannot change the linked attendee.
                            selectedAttendee = null;

                            // update the view
                            setupViewForAttendee(confirmedAttendee);

                            // unfocus the text field
                            view.bibNumberTextInput().setFocus(false);

                            // start sharing the user's location
                            view.shareMasterSwitch().setOn(true);
                            startSharingLocation();
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_TITLE), resourceManager.getFormattedString(RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_MESSAGE, applicationConfig.getVendorSupportEmail()));
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError error) {
                    view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_TITLE), resourceManager.getFormattedString(RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_MESSAGE, applicationConfig.getVendorSupportEmail()));
                }
            });
        } else {
            // the user is not signed in; ask for sign-in
            authenticationManager.ensureUserAuthenticated(true, new AuthenticationManager.AuthenticationSignInCallback() {
                @Override
                public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                    confirmAthleteIdentity();
                }

                @Override
                public void handleSignInFailed(OndagoError error) {
                    view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_TITLE), resourceManager.getFormattedString(RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_MESSAGE, applicationConfig.getVendorSupportEmail()));
                }
            });
        }
    }

    /**
     * Acts only when a user is signed in; otherwise nothing happens and no alert is shown.
     */
    private void dissociateAthleteIdentity() {
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null) {
            eventDatasource.dissociateUserIdFromEventAttendee(authenticatedUser.getUID(), new EventDatasource.EventAttendeeSavedCallback() {
                @Override
                public void handleSuccess() {
                    // stop sharing the user's location
                    stopSharingLocation();

                    // invalidate the identity
                    confirmedAttendee = null;
                    invalidateAthleteIdentity();
                }

                @Override
                public void handleFailure(OndagoError error) {
                    view.simpleAlert().show(resourceManager.getString(RESOURCE_ERROR_DISSOCIATING_ATHLETE_IDENTITY_TITLE), resourceManager.getFormattedString(RESOURCE_ERROR_DISSOCIATING_ATHLETE_IDENTITY_MESSAGE, applicationConfig.getVendorSupportEmail()));
                }
            });
        }
    }

    /**
     * Drops the candidate and redraws for whatever is still confirmed. After a "no", a previously
     * linked attendee stays displayed. With no linked attendee, the empty state returns.
     */
    private void invalidateAthleteIdentity() {
        selectedAttendee = null;
        setupViewForAttendee(confirmedAttendee);
    }
}
