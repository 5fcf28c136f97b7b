/*
 * Lets a user follow other people's shared locations during an event on a map by entering a bib
 * number. setup stores the map ids, runs the base setup, then loads the map's events
 * asynchronously into the event selector and selects the first one. When the user asks to add a
 * bib, the datasource resolves it to an attendee and an event id. That event must also be among
 * the loaded events, and the attendee must not already be followed. ShareLocationManager then
 * saves the new followed location, which is appended to the base class's shared location list and
 * shown as a row. availableEvents, selectedEvent and the map ids are the state shared between
 * these asynchronous callbacks.
 */
package com.raldelio.ondagocommon.application.sharelocation;

import static com.raldelio.ondagocommon.application.resource.sharelocation.ReceiveSharedLocationForEventResources.*;

import com.raldelio.ondagocommon.application.resource.sharelocation.ReceiveSharedLocationForEventResources;
import com.raldelio.ondagocommon.datasource.EventDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.event.Event;
import com.raldelio.ondagocommon.model.event.EventAttendee;
import com.raldelio.ondagocommon.model.gps.GPSDocument;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.ui.control.ComboBoxControl;

import java.util.List;
import java.util.Map;

public class ReceiveSharedLocationForEventController extends BaseReceiveSharedLocationController {
    /**
     * Adds the event selector to the base view; its values are Event objects.
     */
    static public interface ReceiveSharedLocationForEventView extends BaseReceiveSharedLocationView {
        ComboBoxControl eventSelector();
    }

    // Constructor
    public ReceiveSharedLocationForEventController(ReceiveSharedLocationForEventView view, EventDatasource eventDatasource, ResourceManager resourceManager, ShareLocationManager shareLocationManager, GenericBitmapFactory genericBitmapFactory, SettingsManager settingsManager) {
        // The base class receives the same collaborators, and this class also keeps its own
        // references in private fields, which the overrides below use.
        super(view, resourceManager, shareLocationManager, genericBitmapFactory, settingsManager);

        this.view = view;
        this.eventDatasource = eventDatasource;
        this.resourceManager = resourceManager;
        this.shareLocationManager = shareLocationManager;
        this.genericBitmapFactory = genericBitmapFactory;
        this.settingsManager = settingsManager;
    }

    ////// Public methods

    public void setup(final String mapBundleId, final String mapId) {
        // The map ids are kept for the attendee lookup in handleNewLocationAskedToBeAdded, which
        // searches by map and bib rather than by the selected event.
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;

        // Let the base class do his setup
        super.setup();

        // Let's do specific setup for this class

        this.view.instructionLabel().setText(this.resourceManager.getString(ReceiveSharedLocationForEventResources.ENTER_FRIENDS_BIB_NUMBER_INSTRUCTION));

        // Do we have an event for this map?
        this.view.eventSelector().hide(false);

        // Events arrive asynchronously, so until a callback runs, availableEvents and
        // selectedEvent stay null and adding a bib does nothing.
        this.eventDatasource.loadEvents(mapBundleId, mapId, false, new EventDatasource.EventReceivedCallback() {
            @Override
            public void handleSuccess(List<Event> events, Map<Event, GPSDocument> gpsDocumentsForEvents) {
                // findEvent searches this list, so summaries built before it is set show only the
                // bib, e.g. "#123".
                ReceiveSharedLocationForEventController.this.availableEvents = events;

                // Add all events to selector
                if (events.size() > 0) {
                    for (Event oneEvent : events) {
                        // The Event itself is stored as the selector value and its name as the
                        // label, which lets the selection listener cast the value straight back to
                        // Event.
                        ReceiveSharedLocationForEventController.this.view.eventSelector().addValue(oneEvent, oneEvent.getName());
                    }

                    // Select the first one
                    ReceiveSharedLocationForEventController.this.selectedEvent = events.get(0);
                    // Picking the first event by default lets the user add a bib without touching
                    // the selector; the add button is enabled only on this path.
                    ReceiveSharedLocationForEventController.this.view.eventSelector().setSelectedValue(ReceiveSharedLocationForEventController.this.selectedEvent);
                    ReceiveSharedLocationForEventController.this.view.addAttendeeButton().enable();
                } else {
                    // No Events
                    ReceiveSharedLocationForEventController.this.view.instructionLabel().setText(ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_NO_EVENT_FOUND_FOR_THIS_MAP));
                    // With no events, selectedEvent stays null and the add button is disabled, so
                    // no bib can be submitted.
                    ReceiveSharedLocationForEventController.this.view.addAttendeeButton().disable();
                    ReceiveSharedLocationForEventController.this.view.errorAlert().show(ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_NO_EVENT_FOUND_TITLE), ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_NO_EVENT_FOUND_MESSAGE));
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // A load failure is shown with the same no-event alert as an empty event list.
                ReceiveSharedLocationForEventController.this.view.addAttendeeButton().disable();
                ReceiveSharedLocationForEventController.this.view.errorAlert().show(ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_NO_EVENT_FOUND_TITLE), ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_NO_EVENT_FOUND_MESSAGE));
            }
        });
    }

    ////// Protected methods

    @Override
    protected void setupView() {
        // The base view setup runs first, then the event-specific texts are applied on top of it.
        super.setupView();

        // Setup input label
        this.view.addAttendeeBibNumberLabel().setText(this.resourceManager.getString(ReceiveSharedLocationForEventResources.RESOURCE_ENTER_BIB_NUMBER_TO_ADD));

        // Setup bib input
        this.view.addAttendeeBibNumberInput().setPlaceHolder(this.resourceManager.getString(RESOURCE_BIB_PLACE_HOLDER));

        // Setup add bib button
        this.view.addAttendeeButton().setTitle(this.resourceManager.getString(RESOURCE_ADD_A_PERSON));

        // Setup list header
        this.view.followedLocationsListHeaderLabel().setText(this.resourceManager.getString(RESOURCE_FOLLOWED_PERSONS_LIST_HEADER));

        // Setup selector for events
        this.view.eventSelector().setOnValueSelectedListener(new ComboBoxControl.OnValueSelectedListener() {
            @Override
            public void onValueSelected(Object value) {
                // Only Event values are added to the selector in setup, so the cast holds.
                // selectedEvent only gates adding; the event that is saved comes from the
                // datasource lookup.
                ReceiveSharedLocationForEventController.this.selectedEvent = (Event) value;
            }
        });
    }

    @Override
    protected String addLocationInputAlertTitle() {
        return this.resourceManager.getString(RESOURCE_ADD_BIB_NUMBER);
    }

    @Override
    protected String addLocationInputAlertMessage() {
        // No message is shown in the add-location input alert, only the title and placeholder.
        return null;
    }

    @Override
    protected String addLocationInputAlertPlaceHolder() {
        return this.resourceManager.getString(RESOURCE_BIB_PLACE_HOLDER);
    }

    @Override
    protected String buidlSharedLocationSummary(SharedLocation sharedLocation) {
        // Builds the row title from the bib and the event name; e.g. attendee "123" in a loaded
        // event named "Marathon" gives "#123 - Marathon". A null or unknown event id leaves just
        // "#123".
        String result = "#" + sharedLocation.getAttendeeId();
        String eventId = sharedLocation.getEventId();
        if (eventId != null) {
            Event event = this.findEvent(eventId);
            if (event != null) {
                result += " - " + event.getName();
            }
        }

        return result;
    }

    @Override
    protected void handleNewLocationAskedToBeAdded(String value, final SharedLocationAddedCallback sharedLocationAddedCallback) {
        // Show busy indicator
        this.view.loadingIndicator().show(true);

        // The value should be a bib
        final String bibNumber = value;

        // A null or whitespace-only bib, or no selected event, stops the request. The busy
        // indicator is hidden and sharedLocationAddedCallback is never called.
        if (bibNumber == null || bibNumber.trim().isEmpty() || this.selectedEvent == null) {
            // Nothing to be done
            this.view.loadingIndicator().hide(true);
            return;
        }

        // We need to get an EventAttendee from an event and a bib
        this.eventDatasource.findEventAttendee(this.mapBundleId, this.mapId, bibNumber, new EventDatasource.EventAttendeeReceivedCallback() {
            // The datasource reports which event the bib belongs to, together with the attendee.
            @Override
            public void handleSuccess(String eventId, EventAttendee eventAttendee) {
                // A null event id or attendee means the bib matched nobody, so the
                // person-not-found alert is shown.
                if (eventId == null || eventAttendee == null) {
                    // Hide busy indicator
                    ReceiveSharedLocationForEventController.this.view.loadingIndicator().hide(true);

                    ReceiveSharedLocationForEventController.this.view.errorAlert().show(ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_TITLE_PERSON_NOT_FOUND),
                                                                ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_MESSAGE_PERSON_NOT_FOUND));
                    return;
                }

                // We should also verify that there is an event with that id
                Event event = ReceiveSharedLocationForEventController.this.findEvent(eventId);

                // The returned event must also be one loaded in setup; otherwise the same
                // not-found alert is shown.
                if (event != null) {
                    // We need to verify if we are not already getting the location for this attendee
                    ReceiveSharedLocationForEventController.this.addNewSharedLocationForEventAttendee(event, eventAttendee, sharedLocationAddedCallback);
                } else {
                    // Hide busy indicator
                    ReceiveSharedLocationForEventController.this.view.loadingIndicator().hide(true);

                    ReceiveSharedLocationForEventController.this.view.errorAlert().show(ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_TITLE_PERSON_NOT_FOUND), ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_MESSAGE_PERSON_NOT_FOUND));
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Hide busy indicator
                ReceiveSharedLocationForEventController.this.view.loadingIndicator().hide(true);
                
                // Lookup errors use a generic unexpected-error alert rather than not-found.
                ReceiveSharedLocationForEventController.this.view.errorAlert().show(ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_TITLE_UNABLE_TO_ADD_ATTENDEE), ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_MESSAGE_UNEXPECTED_ERROR_OCCURRED));
            }
        });
    }

    @Override
    protected GenericBitmap createIconForLocation(SharedLocation sharedLocation) {
        // The icon is a bib image built from the attendee id.
        return this.genericBitmapFactory.createAthleteBibImage(sharedLocation.getAttendeeId(), -1);
    }

    @Override
    protected boolean canAddLocationToList(SharedLocation sharedLocation) {
        // We need two informations: eventId and attendeeId
        if (sharedLocation.getEventId() == null || sharedLocation.getAttendeeId() == null) {
            // Locations missing either id are kept out of the list, since both the bib and the
            // event are needed to describe them.
            return false;
        } else {
            return true;
        }
    }

    ////// Private methods

    private void addNewSharedLocationForEventAttendee(Event event, EventAttendee eventAttendee, final SharedLocationAddedCallback sharedLocationAddedCallback) {
        // Verify that we are not already getting that bib
        {
            // A duplicate is matched on attendee id alone, against the base class's shared
            // locations, whichever event they belong to.
            SharedLocation existingLocation = this.findSharedLocationForAttendee(eventAttendee);
            if (existingLocation != null) {
                // Hide busy indicator
                this.view.loadingIndicator().hide(true);

                this.view.errorAlert().show(this.resourceManager.getString(RESOURCE_ERROR_TITLE_ALREADY_FOLLOWING_THAT_PERSON),
                        this.resourceManager.getString(RESOURCE_ERROR_MESSAGE_ALREADY_FOLLOWING_THAT_PERSON));
                return;
            }
        }

        // Show busy indicator
        this.view.loadingIndicator().show(true);

        // Empty the bib number
        this.view.addAttendeeBibNumberInput().setText(null);
        // The bib input is cleared and loses focus before the save starts, so the user can enter
        // another bib while it runs.
        this.view.addAttendeeBibNumberInput().setFocus(false);

        // The save is asynchronous; the busy indicator stays up until one of the two callbacks
        // hides it.
        this.shareLocationManager.saveNewFollowedLocationForEvent(event, eventAttendee, new ShareLocationManager.FollowedSharedLocationAddedCallback() {
            @Override
            public void handleSuccess(SharedLocation sharedLocation) {
                // A null result adds nothing and calls no callback, but still hides the indicator
                // below.
                if (sharedLocation != null) {
                    // Get the shared locations
                    List<SharedLocation> sharedLocations = ReceiveSharedLocationForEventController.this.getSharedLocations();
                    // Verify we don't already have that locationId
                    if (ReceiveSharedLocationForEventController.this.findSharedLocation(sharedLocation.getId(), sharedLocations) == null) {
                        // We have a new one
                        sharedLocations.add(sharedLocation);
                        // Add into list
                        GenericBitmap locationIcon = ReceiveSharedLocationForEventController.this.genericBitmapFactory.createAthleteBibImage(sharedLocation.getAttendeeId(), -1);
                        // The user name stays null when no display name exists; otherwise the
                        // entry for the content display language from settings is used.
                        String userName = null;
                        if (sharedLocation.getUserDisplayName() != null) {
                            userName = sharedLocation.getUserDisplayName().get(ReceiveSharedLocationForEventController.this.settingsManager.getContentDisplayLanguage());
                        }

                        // The row title uses the same summary as other rows, so it needs
                        // availableEvents to include the event's name.
                        String locationTitle = ReceiveSharedLocationForEventController.this.buidlSharedLocationSummary(sharedLocation);
                        ReceiveSharedLocationForEventController.this.view.addedLocationsList().addRow(locationIcon, userName, locationTitle, true);

                        // The caller's callback is optional and runs only when a new location was
                        // actually added to the list.
                        if (sharedLocationAddedCallback != null) {
                            sharedLocationAddedCallback.handleSharedLocationAdded(sharedLocation);
                        }
                    }
                }

                // Hide busy indicator
                ReceiveSharedLocationForEventController.this.view.loadingIndicator().hide(true);
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Hide busy indicator
                ReceiveSharedLocationForEventController.this.view.loadingIndicator().hide(true);

                // Save errors use the same unable-to-add alert as lookup errors.
                ReceiveSharedLocationForEventController.this.view.errorAlert().show(ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_TITLE_UNABLE_TO_ADD_ATTENDEE), ReceiveSharedLocationForEventController.this.resourceManager.getString(RESOURCE_ERROR_MESSAGE_UNEXPECTED_ERROR_OCCURRED));
            }
        });
    }

    /**
     * Linear search of the loaded events by id; returns null when the events are not loaded yet or
     * no id matches.
     */
    private Event findEvent(String eventId) {
        // Return nul if not found

        if (this.availableEvents != null) {
            for (Event oneEvent : this.availableEvents) {
                if (oneEvent.getId().equals(eventId)) {
                    return oneEvent;
                }
            }
        }
        return null;
    }

    /**
     * Compares the attendee's id with each shared location's attendee id; null when the base list
     * is null or nothing matches.
     */
    private SharedLocation findSharedLocationForAttendee(EventAttendee eventAttendee) {
        // Return nul if not found

        List<SharedLocation> sharedLocations = this.getSharedLocations();
        if (sharedLocations != null) {
            for (SharedLocation oneSharedLocations : sharedLocations) {
                if (eventAttendee.getId().equals(oneSharedLocations.getAttendeeId())) {
                    return oneSharedLocations;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the location id, so a saved location whose id is already in the list is not added
     * or shown a second time.
     */
    private SharedLocation findSharedLocation(String locationId, List<SharedLocation> sharedLocations) {
        // Return nul if not found

        if (sharedLocations != null) {
            for (SharedLocation oneSharedLocations : sharedLocations) {
                if (locationId.equals(oneSharedLocations.getId())) {
                    return oneSharedLocations;
                }
            }
        }
        return null;
    }

    ////// Data and properties

    private final ReceiveSharedLocationForEventView view;

    private final EventDatasource eventDatasource;
    private final ResourceManager resourceManager;
    private final ShareLocationManager shareLocationManager;
    private final GenericBitmapFactory genericBitmapFactory;
    private final SettingsManager settingsManager;

    /**
     * Null until loadEvents succeeds; then the events for the current map.
     */
    private List<Event> availableEvents;

    private String mapBundleId;
    private String mapId;
    /**
     * Null until events load; handleNewLocationAskedToBeAdded refuses to add while it is null.
     */
    private Event selectedEvent;
}
