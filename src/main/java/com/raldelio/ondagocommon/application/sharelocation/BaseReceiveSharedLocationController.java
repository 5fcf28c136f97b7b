/*
 * Manages a screen listing the shared locations the user follows. setup resets the view, wires the
 * bib-number input, the add button and row deletion, then loads the followed locations from
 * ShareLocationManager. Loaded locations are cut to one per attendee, grouped by attendee, and
 * shown as list rows. displayedSharedLocations is kept parallel to the rows, so a row index maps
 * back to its location. Deleting a row asks the manager to remove every location of that attendee;
 * on success they are dropped from the local list and the rows are rebuilt. Subclasses supply row
 * summaries, the row filter, icons, and how a bib number becomes a location.
 */
package com.raldelio.ondagocommon.application.sharelocation;

import static com.raldelio.ondagocommon.application.resource.sharelocation.ReceiveSharedLocationForEventResources.RESOURCE_ERROR_UNABLE_TO_DELETE_SHARED_LOCATION_MESSAGE;
import static com.raldelio.ondagocommon.application.resource.sharelocation.ReceiveSharedLocationForEventResources.RESOURCE_ERROR_UNABLE_TO_DELETE_SHARED_LOCATION_TITLE;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnKeyboardActionButtonPressedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseReceiveSharedLocationController {
    private ShareLocationManager shareLocationManager;
    private BaseReceiveSharedLocationView view;
    private ResourceManager resourceManager;
    /**
     * Null until the first load or until getSharedLocations is called; refreshAddedLocationsList
     * checks it for null before reading.
     */
    private List<SharedLocation> sharedLocations;
    /**
     * Used by removeSharedLocation to find every location of an attendee; locations with no
     * attendee id never appear in it.
     */
    private Map<String, List<SharedLocation>> sharedLocationsByAttendees;
    /**
     * Entry i is the location shown in list row i; refreshAddedLocationsList rebuilds both
     * together so row deletions map back to the right location.
     */
    private List<SharedLocation> displayedSharedLocations = new ArrayList<>();
    private SettingsManager settingsManager;
    /**
     * Re-groups the current sharedLocations list. The location passed in is not inserted there,
     * so it counts only if it is already in that list. The visible rows are not refreshed here
     * either; the caller has already added its row, so it is recorded as the last displayed one.
     */
    private SharedLocationAddedCallback sharedLocationAddedCallback = new SharedLocationAddedCallback() {
        @Override
        public void handleSharedLocationAdded(SharedLocation sharedLocation) {
            displayedSharedLocations.add(sharedLocation);
            // rebuild the per-attendee grouping so the new location is taken into account
            sharedLocationsByAttendees = sortSharedLocationByAttendees(sharedLocations);
        }
    };

    /**
     * Only stores collaborators; nothing is shown or loaded until setup is called.
     */
    public BaseReceiveSharedLocationController(BaseReceiveSharedLocationView view, ResourceManager resourceManager, ShareLocationManager shareLocationManager, GenericBitmapFactory bitmapFactory, SettingsManager settingsManager
    ) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.shareLocationManager = shareLocationManager;
        this.settingsManager = settingsManager;
    }

    /**
     * Creates the list lazily so subclasses get a non-null list even before the first load, and it
     * is the same list the controller itself reads.
     */
    protected List<SharedLocation> getSharedLocations() {
        if (sharedLocations == null) {
            sharedLocations = new ArrayList<>();
        }
        return sharedLocations;
    }

    /**
     * setupView runs first so the list control is reset and its delete listener registered before
     * the load fills in rows.
     */
    public void setup() {
        setupView();
        loadCurrentlySharedLocations();
    }

    protected void setupView() {
        view.reset();
        // Pressing done on the keyboard hands the current text straight to the subclass; the blank
        // check is done only on the button path below.
        view.addAttendeeBibNumberInput().setOnKeyboardActionButtonPressedListener(new OnKeyboardActionButtonPressedListener() {
            @Override
            public void handleActionButtonPressed() {
                // call the add attendee method directly when the user presses done on the keyboard
                String bibNumber = view.addAttendeeBibNumberInput().getText();
                handleNewLocationAskedToBeAdded(bibNumber, sharedLocationAddedCallback);
            }
        });
        view.addAttendeeButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                String bibNumber = view.addAttendeeBibNumberInput().getText();
                // if the bib is not specified, we ask for it
                if (bibNumber == null || bibNumber.trim().isEmpty()) {
                    view.addAttendeeBibNumberInput().setFocus(true);
                } else {
                    handleNewLocationAskedToBeAdded(bibNumber, sharedLocationAddedCallback);
                }
            }
        });
        view.addedLocationsList().addOnRowDeletedListener(new SimpleListControl.OnRowDeletedListener() {
            @Override
            public void onRowDeleted(int rowIndex) {
                // The row index is used as a position in the displayed locations. The bound check ignores
                // indexes past the end of that list.
                if (rowIndex < displayedSharedLocations.size()) {
                    removeSharedLocation(displayedSharedLocations.get(rowIndex));
                }
            }
        });
    }

    private void loadCurrentlySharedLocations() {
        shareLocationManager.loadCurrentlySharedWithLocations(null, true, new ShareLocationManager.SharedLocationReceivedCallback() {
            @Override
            public boolean handleSharedLocationsReceived(List<SharedLocation> sharedLocations) {
                // The parameter shadows the field here: the field keeps the de-duplicated list,
                // but the grouping on the next line is built from the raw received list. An
                // attendee's group can therefore hold several entries, such as an estimated and an
                // exact one, and all of them are removed together.
                BaseReceiveSharedLocationController.this.sharedLocations = cleanUpDuplicateLocations(sharedLocations);
                sharedLocationsByAttendees = sortSharedLocationByAttendees(sharedLocations);
                refreshAddedLocationsList();
                return false;
            }
        });
    }

    /**
     * Groups by attendee id, keeping encounter order inside each group; locations with a null
     * attendee id are left out, and an empty input gives an empty map.
     */
    private Map<String, List<SharedLocation>> sortSharedLocationByAttendees(List<SharedLocation> sharedLocations) {
        Map<String, List<SharedLocation>> sharedByAttendee = new HashMap<>();
        for (SharedLocation sharedLocation : sharedLocations) {
            if (sharedLocation.getAttendeeId() != null) {
                List<SharedLocation> currentSharedLocationForAttendee = sharedByAttendee.get(sharedLocation.getAttendeeId());
                if (currentSharedLocationForAttendee == null) {
                    currentSharedLocationForAttendee = new ArrayList<>();
                    sharedByAttendee.put(sharedLocation.getAttendeeId(), currentSharedLocationForAttendee);
                }
                currentSharedLocationForAttendee.add(sharedLocation);
            }
        }
        return sharedByAttendee;
    }

    /**
     * Keeps one location per attendee: the first one seen, replaced only when it is estimated and
     * a later one is not. For attendee A, [estimated, exact, estimated] keeps the exact one, while
     * [exact, estimated] keeps the first. Locations without an attendee id are dropped, and the
     * result order follows HashMap iteration, not the input.
     */
    private List<SharedLocation> cleanUpDuplicateLocations(List<SharedLocation> sharedLocations) {
        Map<String, SharedLocation> sharedLocationsById = new HashMap<>();
        for (SharedLocation sharedLocation : sharedLocations) {
            if (sharedLocation.getAttendeeId() != null) {
                SharedLocation sharedLocationToKeep = sharedLocationsById.get(sharedLocation.getAttendeeId());
                if (sharedLocationToKeep == null) {
                    sharedLocationsById.put(sharedLocation.getAttendeeId(), sharedLocation);
                } else if (sharedLocationToKeep.isEstimatedLocation() && !sharedLocation.isEstimatedLocation()) {
                    sharedLocationsById.put(sharedLocation.getAttendeeId(), sharedLocation);
                }
            }
        }
        List<SharedLocation> results = new ArrayList<>();
        for (SharedLocation sharedLocation : sharedLocationsById.values()) {
            results.add(sharedLocation);
        }
        return results;

    }

    /**
     * Clears and rebuilds every row from sharedLocations and resets displayedSharedLocations at
     * the same time, so both stay index-aligned; locations the subclass filter rejects get no row
     * and no entry.
     */
    private void refreshAddedLocationsList() {
        // FIXME : improve this implementation by making some kind of diff ~
        view.addedLocationsList().clearRows(false);
        displayedSharedLocations = new ArrayList<>();
        if (sharedLocations != null) {
            for (SharedLocation sharedLocation : sharedLocations) {
                if (canAddLocationToList(sharedLocation)) {
                    final GenericBitmap icon = createIconForLocation(sharedLocation);
                    String title = null;
                    if (sharedLocation.getUserDisplayName() != null) {
                        // The title is looked up by the content display language from settings,
                        // and stays null when the location has no display names.
                        title = sharedLocation.getUserDisplayName().get(settingsManager.getContentDisplayLanguage());
                    }
                    final String description = buidlSharedLocationSummary(sharedLocation);
                    // The row and its displayedSharedLocations entry are added together; adding
                    // one without the other would make a row deletion remove a different location.
                    view.addedLocationsList().addRow(icon, title, description, true);
                    displayedSharedLocations.add(sharedLocation);
                }
            }
        }
        // reloadData runs once after all rows are added, including when the list ends up empty.
        view.addedLocationsList().reloadData();
    }

    /**
     * The default gives rows no icon; subclasses can override it to supply one.
     */
    protected GenericBitmap createIconForLocation(SharedLocation sharedLocation) {
        return null;
    }

    /**
     * With an attendee id, every location grouped under that id is sent for removal, not just the
     * one clicked; if the grouping has no entry, the list sent is empty. Without an id, only the
     * given location is sent.
     */
    private void removeSharedLocation(SharedLocation sharedLocation) {
        final List<SharedLocation> locationsToRemove = new ArrayList<>();
        if (sharedLocation.getAttendeeId() != null) {
            List<SharedLocation> locations = sharedLocationsByAttendees.get(sharedLocation.getAttendeeId());
            if (locations != null) {
                locationsToRemove.addAll(locations);
            }
        } else {
            locationsToRemove.add(sharedLocation);
        }

        shareLocationManager.removeFollowedSharedLocations(locationsToRemove, new ShareLocationManager.FollowedSharedLocationRemovedCallback() {
            @Override
            public void handleSuccess() {
                // Local state changes only after the manager reports success; the rows are then
                // rebuilt from what remains.
                for (SharedLocation location : locationsToRemove) {
                    sharedLocations.remove(location);
                }
                refreshAddedLocationsList();
            }

            @Override
            public void handleFailure(OndagoError error) {
                // On failure the list and rows stay as they were, and a fixed title and message
                // from resources are shown rather than the error itself.
                view.errorAlert().show(
                        resourceManager.getString(RESOURCE_ERROR_UNABLE_TO_DELETE_SHARED_LOCATION_TITLE),
                        resourceManager.getString(RESOURCE_ERROR_UNABLE_TO_DELETE_SHARED_LOCATION_MESSAGE)
                );
            }
        });
    }

    /**
     * Supplies the description line shown under each row's title.
     */
    protected abstract String buidlSharedLocationSummary(SharedLocation sharedLocation);

    /**
     * Filter applied on each refresh; a rejected location gets no row and no
     * displayedSharedLocations entry.
     */
    protected abstract boolean canAddLocationToList(SharedLocation sharedLocation);

    /**
     * Receives the raw text of the bib input and the controller's sharedLocationAddedCallback for
     * reporting the added location.
     */
    protected abstract void handleNewLocationAskedToBeAdded(String id, SharedLocationAddedCallback sharedLocationAddedCallback);

    protected abstract String addLocationInputAlertTitle();

    protected abstract String addLocationInputAlertMessage();

    protected abstract String addLocationInputAlertPlaceHolder();

    public interface SharedLocationAddedCallback {
        public void handleSharedLocationAdded(SharedLocation sharedLocation);
    }

    /**
     * setupView attaches listeners to the control one call returns and reads text through later
     * calls, so each accessor has to keep returning the same control.
     */
    public interface BaseReceiveSharedLocationView {
        public void reset();

        public LabelControl followedLocationsListHeaderLabel();

        public LabelControl instructionLabel();

        public LabelControl addAttendeeBibNumberLabel();

        public TextInputControl addAttendeeBibNumberInput();

        public ButtonControl addAttendeeButton();

        public AlertWithOkButtonControl errorAlert();

        public SimpleListControl addedLocationsList();

        public LoadingIndicatorControl loadingIndicator();
    }
}
