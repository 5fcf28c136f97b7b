/*
 * Drives the detail panel for a selected map element: it fills a DetailView from a DetailSpec,
 * loads the element's form into the vertical scroll layout and binds it there, and wires the
 * panel's buttons to opening, routing, subscribing, check-in, reviewing, saving, deleting and
 * moving the element on the map. A setup call resets the panel for one spec, or for the first spec
 * of a multi-selection that the previous and next buttons then walk through by index. The panel's
 * states arrive through handlePreview, handleOpened and handleClose, while the
 * DetailContainerController does the actual opening, closing and marking of changed or deleted
 * data. Saving chains the listener's applyEditedData, then form validation, then the form
 * controller's save, all through promises. Moving an element on the map is bracketed by
 * startEditionOnMap and stopEditionOnMap, which share the editionStarted flag and the remembered
 * original location.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.application.mapobject.MapObjectStatusController;
import com.raldelio.ondagocommon.audio.RecordingSystem;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.MapDataManager;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.NotificationTopicMapObject;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.security.Permission;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.subscribing.SubscriptionManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.PictogramListControl;
import com.raldelio.ondagocommon.ui.control.RatingControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.ui.controller.detail.FormController;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the foreign list callback so that the FormController created in setupVSL can ask
 * whether the data must be saved before a foreign list opens, and can start that save.
 */
public class DetailController<DATA_TYPE extends FormModelObject> implements ForeignListPreClickDefaultCallback.ForeignListSaveFormController {

    /**
     * Set by startEditionOnMap and cleared in stopEditionOnMap, except when a temporary element is
     * neither saved nor cancelled. While true, preview hides the edit and more detail buttons and
     * shows the header save and cancel buttons.
     */
    private boolean editionStarted;
    /**
     * False from the start of setup until the asynchronous form binding has finished and the
     * buttons are configured. handlePreview shows the edit button only when this is true.
     */
    private boolean setupCompleted;
    /**
     * True between handleOpened and the next handlePreview. setupButtons reads it to keep the more
     * detail button hidden on a panel that is already open.
     */
    private boolean isOpened = false;
    /**
     * Stored on each setup. It is passed to form binding and used to start and stop map edition.
     */
    private EditMapWorkflowController editMapWorkflowController;
    /**
     * Set only by the list setup. Previous and next navigation report the newly shown spec and the
     * one just left to it.
     */
    private MapDataManager.ChangedCurrentSelectionListener changedCurrentSelectionListener;
    private FormController<DATA_TYPE> formController;
    private DetailContainerController<DATA_TYPE> containerController;
    /**
     * The form currently bound to the vsl. It must be unbound and unsetup before it is replaced or
     * the panel is torn down.
     */
    private FormController.PreparedForm<DATA_TYPE> preparedForm;
    /**
     * The spec currently shown. Most private methods dereference it without a check, so they
     * assume a setup with a non-null spec has run.
     */
    private DetailSpec<DATA_TYPE> spec;
    /**
     * Walked by the previous and next buttons. Single-spec setup clears it when the given spec is
     * not in it, so a plain selection drops the navigation header.
     */
    private List<DetailSpec<DATA_TYPE>> multiSelectedSpecs = new ArrayList<>();
    /**
     * Index into multiSelectedSpecs of the spec shown. The list setup resets it to 0, and previous
     * and next keep it within 0 to size minus 1.
     */
    private int currentSpecIndex;
    /**
     * Model loaded by formController.loadData for the current spec. It is the object saved,
     * deleted, marked changed or deleted, and checked by isNewData.
     */
    private DATA_TYPE data;
    private final DetailView<DATA_TYPE> view;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    private final AnalyticsManager analyticsManager;
    private final VSLRowFactory vslRowFactory;
    private final AuthenticationManager authenticationManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AlertManager alertManager;
    private final GPSManager gpsManager;
    private final SubscriptionManager subscriptionManager;
    private final SettingsManager settingsManager;
    private final SecurityManager securityManager;
    /**
     * Non-null means subscribed. It is filled by the asynchronous fetch in setup or by a
     * subscribe, and cleared on unsubscribe and at the start of every setup.
     */
    private NotificationTopicMapObject notificationTopic = null;
    private DetailListener<DATA_TYPE> listener;
    /**
     * Location captured when map edition starts, so a cancelled move can be put back. It is
     * cleared when edition fully stops.
     */
    private Location originalLocation;
    private RecordingSystem recordingSystem;
    /**
     * Set when validateAndSaveData has already shown the invalid form alert, so saveData does not
     * show a second one. It is reset at the start of each validation.
     */
    private boolean invalidFormAlertShown;

    /**
     * Only stores collaborators. setDetailContainerController, setDetailListener and a setup call
     * must follow before the panel's actions do anything.
     */
    public DetailController(DetailView<DATA_TYPE> view, ResourceManager resourceManager, NavigationManager navigationManager,
    AnalyticsManager analyticsManager, VSLRowFactory vslRowFactory, AuthenticationManager authenticationManager, FeatureAvailabilityManager featureAvailabilityManager,
    AlertManager alertManager, GPSManager gpsManager, SubscriptionManager subscriptionManager, SettingsManager settingsManager, SecurityManager securityManager,RecordingSystem recordingSystem){

        this.view = view;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.analyticsManager = analyticsManager;
        this.vslRowFactory = vslRowFactory;
        this.authenticationManager = authenticationManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.alertManager = alertManager;
        this.gpsManager = gpsManager;
        this.subscriptionManager = subscriptionManager;
        this.settingsManager = settingsManager;
        this.securityManager = securityManager;
        this.recordingSystem = recordingSystem;
    }

    /**
     * May stay null. Opening, closing, previewing and marking are then skipped by the handlers
     * that check for null.
     */
    public void setDetailContainerController(DetailContainerController<DATA_TYPE> containerController){
        this.containerController = containerController;
    }

    /**
     * Optional. Without a listener, validateBeforeSave always passes and panel-closed and routing
     * notifications are dropped.
     */
    public void setDetailListener(DetailListener<DATA_TYPE> listener){
        this.listener = listener;
    }

    /**
     * Rebuilds the panel for one spec. Flags are reset and the header parts filled synchronously,
     * while the form loads asynchronously; buttons and ratings are configured only in the done
     * callback, so their handlers see the loaded data. With a null spec only the subscription
     * title, the layout and the recording system are reset.
     */
    public void setup(final DetailSpec<DATA_TYPE> spec, EditMapWorkflowController editMapWorkflowController){
        // Cleared first so handlePreview keeps the edit button hidden while the new form is still
        // loading.
        setupCompleted = false;
        this.spec = spec;
        this.editMapWorkflowController = editMapWorkflowController;
        // Previous and next pass a spec that is in the list, so the multi-selection survives. Any
        // other spec, for example a fresh tap on the map, ends it.
        if (!multiSelectedSpecs.contains(spec)){
            multiSelectedSpecs.clear();
        }

        // Cleared before the fetch so the button reads as unsubscribed until the topic for this
        // spec arrives.
        notificationTopic = null;
        updateSubscriptionButtonTitle();
        if (spec != null) {
            if (spec.isSubscriptionActionAvailable()) {
                // The topic is fetched asynchronously. When it arrives for the spec still shown,
                // only the stored topic, the UI and the button title are updated.
                subscriptionManager.getNotificationTopicForMapObject(((MapObjectMapElement) spec.getData()).getMapObject()).then(notificationTopicMapObject -> {
                    if (DetailController.this.spec == spec) {
                        notificationTopic = notificationTopicMapObject;
                        view.updateUI();
                        updateSubscriptionButtonTitle();
                    }
                });
            }

            // The navigation header depends only on the index and the list size, so it can be set
            // before the form loads.
            setupNavigationHeader();
            setupHeaderInfo();
            setupHeader();
            // Every path through setupVSL that loads a form calls the callback, including load and
            // bind failures, so setupCompleted becomes true even when loading fails. When the spec
            // has no form handler the callback is not called, and buttons and ratings keep their
            // previous configuration.
            setupVSL(new DoneCallback() {
                @Override
                public void handleDone() {
                    setupButtons();
                    setupRatingControls();
                    setupCompleted = true;
                }
            });
        }

        // Runs for a null spec too, so the view can relayout an empty panel.
        view.adjustLayout();

        // Runs on every setup, including previous and next navigation and the reload after a save.
        recordingSystem.reset();
    }

    /**
     * A null or empty list is ignored and leaves the previous state in place. Example: with three
     * specs the index becomes 0, the first spec is set up, previous is hidden, next is shown and
     * the label reads "1 of 3".
     */
    public void setup(List<DetailSpec<DATA_TYPE>> multiSelectedSpecs, EditMapWorkflowController editMapWorkflowController, MapDataManager.ChangedCurrentSelectionListener changedCurrentSelectionListener){
        if (multiSelectedSpecs != null && multiSelectedSpecs.size() > 0){
            this.changedCurrentSelectionListener = changedCurrentSelectionListener;
            // The caller's list is kept by reference, so the contains check in the single setup
            // finds the first spec and keeps the multi-selection.
            this.multiSelectedSpecs = multiSelectedSpecs;
            currentSpecIndex = 0;
            setup(multiSelectedSpecs.get(0), editMapWorkflowController);
        }
    }

    /**
     * Detaches the listeners of the more detail, close, routing, subscription and check-in
     * buttons. It then clears the rows and releases the bound form the same way setupVSL does
     * before rebinding.
     */
    public void unsetup(){
        view.moreDetailButton().setClickListener(null);
        view.closeButton().setClickListener(null);
        view.routingButton().setClickListener(null);
        view.subscriptionButton().setClickListener(null);
        view.checkInButton().setClickListener(null);

        view.vsl().removeAllRows();
        // The form is unbound from the vsl before its own unsetup, and the field is cleared so a
        // later setupVSL does not release it twice.
        if (preparedForm != null){
            if (formController != null){
                formController.unbind(view.vsl(), preparedForm);
            }
            preparedForm.unsetup();
            preparedForm = null;
        }
    }

    /**
     * Called when the panel moves to preview. It recomputes each action button from the spec and
     * the edition state, and it checks spec for null, so it can run before any setup.
     */
    public void handlePreview(){
        // The edit button also needs setupCompleted, so it stays hidden until the form binding has
        // finished.
        if (setupCompleted && spec != null && spec.isEditable() && spec.isGeometryEditable() && !editionStarted){
            setupEditButtonLabel();
            view.editButton().show(false);
        }
        else{
            view.editButton().hide(false);
        }

        if (spec != null && spec.isMoreDetailActionAvailable() && !editionStarted){
            view.moreDetailButton().show(false);
        }
        else{
            view.moreDetailButton().hide(false);
        }

        // Routing is hidden for temporary map objects. The spec data is cast to
        // MapObjectMapElement here without a type check.
        if (spec != null && spec.isRoutingActionAvailable() && !((MapObjectMapElement)spec.getData()).getMapObject().isTemporary()){
            view.routingButton().show(false);
        }
        else{
            view.routingButton().hide(false);
        }

        // Shown only when subscriptions are activated globally and the spec offers the action.
        if (spec != null && subscriptionManager.isSubscriptionActivated() && spec.isSubscriptionActionAvailable()){
            view.subscriptionButton().show(false);
        }
        else{
            view.subscriptionButton().hide(false);
        }

        // Check-in is offered only on the spec whose id is "user_location" and which allows
        // check-in.
        if (spec != null && spec.isCheckInActionAvailable(true) && "user_location".equals(spec.getId())){
            view.checkInButton().show(false);
        }
        else{
            view.checkInButton().hide(false);
        }

        if (spec != null && spec.getGoToMapLink() != null){
            view.goToMapButton().show(false);
            view.moreDetailButton().hide(false); // if we have a go to map link then do not show more detail button
        }
        else{
            view.goToMapButton().hide(false);
        }

        view.closeButton().hide(false);
        view.expandHeader();

        isOpened = false;

        // In preview the form rows are hidden and only the header part stays visible.
        view.vsl().hide(true);

        // During a map edition the preview shows the header save and cancel buttons so the user
        // can finish the move; handleOpened hides them again.
        if (editionStarted){
            view.headerSaveButton().show(true);
            view.headerCancelButton().show(true);
        }
    }

    /**
     * Switches to the full panel: close replaces more detail, the header collapses and the form
     * rows appear.
     */
    public void handleOpened(){
        view.moreDetailButton().hide(true);
        view.closeButton().show(true);
        view.collapseHeader();

        isOpened = true;

        view.vsl().show(true);

        if (editionStarted){
            view.headerSaveButton().hide(true);
            view.headerCancelButton().hide(true);
        }
    }

    /**
     * Resets the buttons to preview first, then stops a running edition as cancelled, then
     * notifies the listener.
     */
    public void handleClose(){
        handlePreview();

        if (editionStarted){
            // saved false and cancelled true: a captured location is restored, and the edition
            // ends even for temporary ids.
            stopEditionOnMap(false, true);
        }

        if (listener != null){
            listener.handlePanelClosed();
        }
    }

    /**
     * Only as current as the last fetch, subscribe or unsubscribe. A pending fetch for a new spec
     * reads as not subscribed.
     */
    public boolean isSubscribed(){
        return notificationTopic != null;
    }
    /**
     * The spec's colour wins. Without one the header is CLEAR, but a header text with no colour
     * falls back to LIGHT_BLUE. A null text clears the label.
     */
    private void setupHeader(){
        if (spec.getHeaderColor() != null){
            view.setHeaderColor(spec.getHeaderColor());
        }
        else{
            view.setHeaderColor(Color.CLEAR);
        }

        if (spec.getHeaderText() != null){
            if (spec.getHeaderColor() == null){ // default to light blue when a header text is shown
                view.setHeaderColor(Color.LIGHT_BLUE);
            }

            view.headerLabel().setText(spec.getHeaderText());
        }
        else{
            view.headerLabel().setText(null);
        }
    }


    /**
     * Fills icon, pictograms, name, summary and status from the spec. switchToPreview also calls
     * it to refresh the header after a save or edit.
     */
    private void setupHeaderInfo(){
        if (spec.getHeaderIcon() != null){
            view.headerIconImage().setSource(spec.getHeaderIcon());
            view.headerIconImage().show(true);
        }
        else{
            view.headerIconImage().hide(true);
        }

        // Setup pictograms list
        view.pictogramsList().clearPictograms();
        // The list was cleared just above, so each call replaces the pictograms instead of
        // appending to them.
        if (spec.isPictogramsVisible()){
            for (GenericBitmap bitmap : spec.getPictograms()){
                view.pictogramsList().addPictogram(bitmap);
            }
            view.pictogramsListLabel().setText(resourceManager.getString(DetailResources.AVAILABLE_SERVICES));
            view.pictogramsListLabel().show(false);
            view.pictogramsList().show(false);
        }
        else{
            view.pictogramsListLabel().hide(false);
            view.pictogramsList().hide(false);
        }


        view.nameLabel().setText(resourceManager.getString(spec.getName()));

        // A null or empty summary blanks and hides the label, so a previous spec's summary does
        // not linger.
        String summary = resourceManager.getString(spec.getSummary());
        if (summary != null && !summary.isEmpty()){
            view.summaryLabel().setText(resourceManager.getString(summary));
            view.summaryLabel().show(false);
        }
        else{
            view.summaryLabel().setText("");
            view.summaryLabel().hide(false);
        }

        // The status controller is set up again for every spec shown.
        view.mapObjectStatusController().setup(spec.getStatus());
    }

    /**
     * Clears the rows and releases any bound form, then creates a new FormController and chains
     * loadData, loadForm and bind. The callback runs once on each path: after bind whatever its
     * outcome, or after the error alert when data or form loading fails.
     */
    private void setupVSL(final DoneCallback callback){
        view.vsl().removeAllRows();
        if (preparedForm != null){
            if (formController != null){
                formController.unbind(view.vsl(), preparedForm);
            }
            preparedForm.unsetup();
            preparedForm = null;
        }
        FormHandler formHandler = spec.getFormHandler();
        if (formHandler != null){
            // A new controller is created per spec, with this controller as its foreign list save
            // callback.
            formController = new FormController<>(vslRowFactory, settingsManager, formHandler, this);
            formController.loadData(spec.getId()).then(data -> {
                DetailController.this.data = data;
                formController.loadForm(data).then(preparedForm -> {
                    DetailController.this.preparedForm = preparedForm;
                    // inAnyCase lets a failed bind still complete the setup, so the buttons get
                    // configured.
                    formController.bind(view.vsl(), preparedForm, data, editMapWorkflowController).inAnyCase(o -> callback.handleDone());
                }).error(ondagoError -> {
                    DetailController.this.alertManager.showAlertWithOKButton(DetailResources.ERROR_LOADING_DATA_TITLE, DetailResources.ERROR_LOADING_DATA_MESSAGE, null);
                    callback.handleDone();
                });
            }).error(ondagoError -> {
                DetailController.this.alertManager.showAlertWithOKButton(DetailResources.ERROR_LOADING_DATA_TITLE, DetailResources.ERROR_LOADING_DATA_MESSAGE, null);
                callback.handleDone();
            });
        }
    }

    /**
     * With more than one spec, previous is hidden only at index 0, next only at the last index,
     * and the label is 1-based. Example: index 1 of 3 shows both buttons and "2 of 3"; index 2 of
     * 3 hides next and shows "3 of 3". With zero or one spec all three are hidden.
     */
    private void setupNavigationHeader(){
        if (this.multiSelectedSpecs.size() > 1){
            if (currentSpecIndex != 0){
                view.previousButton().show(false);
            }
            else{
                view.previousButton().hide(false);
            }
            if (currentSpecIndex < multiSelectedSpecs.size() - 1){
                view.nextButton().show(false);
            }
            else{
                view.nextButton().hide(false);
            }
            view.itemsCountLabel().setText( currentSpecIndex + 1 + " of " + multiSelectedSpecs.size()) ;
            view.itemsCountLabel().show(false);
        }
        else{
            view.nextButton().hide(false);
            view.itemsCountLabel().hide(false);
            view.previousButton().hide(false);
        }
    }

    /**
     * Runs after form binding. It sets titles, visibility and click listeners, and each listener
     * reads this.spec when clicked, so it acts on whichever spec is current then. It ends by
     * starting map edition if the workflow asks for it.
     */
    private void setupButtons() {
        view.moreDetailButton().setTitle(resourceManager.getString(DetailResources.MORE_DETAILS_BUTTON));
        if (spec.isMoreDetailActionAvailable() && !isOpened) {
            view.moreDetailButton().show(false);
        } else {
            view.moreDetailButton().hide(false);
        }

        // Unlike handlePreview, null data counts as not temporary here, so routing stays visible.
        if (spec.isRoutingActionAvailable() && (((MapObjectMapElement)spec.getData()) == null || !((MapObjectMapElement)spec.getData()).getMapObject().isTemporary())){
            view.routingButton().show(false);
        }
        else{
            view.routingButton().hide(false);
        }

        if (subscriptionManager.isSubscriptionActivated() && spec.isSubscriptionActionAvailable()){
            view.subscriptionButton().show(false);
        }
        else{
            view.subscriptionButton().hide(false);
        }

        if (spec.isCheckInActionAvailable(true) && "user_location".equals(spec.getId())){
            view.checkInButton().show(false);
        }
        else{
            view.checkInButton().hide(false);
        }


        // Does nothing without a container. Otherwise it swaps more detail for close, asks the
        // container to open the panel and logs the opening for analytics.
        view.moreDetailButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                if (containerController != null) {
                    view.moreDetailButton().hide(true);
                    view.closeButton().show(true);
                    containerController.openPanel();
                    analyticsManager.logMapObject("mapObjectDetailOpened", spec.getMapBundleId(), spec.getMapId(), spec.getEvoualaApplicationId(), spec.getEvoualaServerName(), spec.getId(), null);
                }
            }
        });
        view.closeButton().setTitle(resourceManager.getString(DetailResources.CLOSE_BUTTON));
        // Close returns to preview through the container.
        view.closeButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                switchToPreview();
            }
        });
        view.routingButton().setTitle(resourceManager.getString(DetailResources.ROUTING_BUTTON));
        view.routingButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                // Without the routing feature the user gets the pro prompt. With it, the listener
                // handles routing first and the panel then closes, not immediately.
                if (featureAvailabilityManager.isRoutingEditionAvailable()) {
                    // routing
                    if (listener != null) {
                        listener.handleRoutingButtonClicked();
                    }
                    if (containerController != null) {
                        containerController.closePanel(false);
                    }
                } else {
                    showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_FOR_ROUTE_EDITION);
                }
            }
        });

        // Refreshed here because the topic fetched in setup may already have arrived.
        updateSubscriptionButtonTitle();

        // Three outcomes: an alert when the subscription manager is not ready, a subscribe or
        // unsubscribe toggle when layer subscription is available, and the pro prompt otherwise.
        // The spinner is shown before the call and hidden on both success and error.
        view.subscriptionButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                // check whether the subscription manager was set properly
                if (!subscriptionManager.isReady()) {
                    // notify user that the subscription manager is not set properly
                    alertManager.showAlertWithOKButton(
                    resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_MANAGER_NOT_SET_PROPERLY_TITLE),
                    resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_MANAGER_NOT_SET_PROPERLY_MESSAGE),
                    null);
                } else if (featureAvailabilityManager.isLayerSubscriptionAvailable() == true) {    // subscribable
                    // show spinner
                    view.loadIndicator().show(true);

                    // subscription action
                    MapObject mapObject = ((MapObjectMapElement) spec.getData()).getMapObject();
                    // The stored topic decides the direction: a non-null topic is unsubscribed, a
                    // null one leads to subscribing the map object and storing the returned topic.
                    if (isSubscribed()) {

                        // On success the topic is cleared, so the title flips back and
                        // isSubscribed turns false.
                        subscriptionManager.unsubscribe(notificationTopic).then(o -> {
                            notificationTopic = null;
                            updateSubscriptionButtonTitle();
                            view.updateUI();

                            // hide spinner
                            view.loadIndicator().hide(true);

                            // show toast
                            alertManager.showToastAlert(resourceManager.getString(DetailResources.TOAST_UNSUBSCRIBED_MESSAGE), AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
                        }).error(e -> {
                            // hide spinner
                            view.loadIndicator().hide(true);

                            // show error
                            if (e != null && e.getCode() != null && e.getCode().equals("subscription_server_answer_error")) {
                                // show error message
                                alertManager.showAlertWithOKButton(
                                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_TITLE),
                                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_MESSAGE),
                                null);
                            } else {
                                // show error message
                                alertManager.showAlertWithOKButton(
                                resourceManager.getString(DetailResources.UNABLE_TO_UNSUBSCRIBE_FROM_MAP_OBJECT_TITLE),
                                resourceManager.getString(DetailResources.UNABLE_TO_UNSUBSCRIBE_FROM_MAP_OBJECT_MESSAGE),
                                null);
                            }
                        });
                    } else {
                        // Subscribe errors are checked in order: the detail "No API server URL
                        // provided." gives the configuration alert, the code
                        // subscription_server_answer_error gives the temporarily unavailable
                        // alert, and anything else gives the generic failure alert.
                        subscriptionManager.subscribeToMapObject(mapObject).then(notificationTopicMapObject -> {
                            notificationTopic = notificationTopicMapObject;

                            // update the title of subscribe button
                            updateSubscriptionButtonTitle();

                            view.updateUI();

                            // hide spinner
                            view.loadIndicator().hide(true);

                            // show toast
                            alertManager.showToastAlert(resourceManager.getString(DetailResources.TOAST_SUBSCRIBED_MESSAGE), AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
                        }).error(e -> {
                            // hide spinner
                            view.loadIndicator().hide(true);

                            // show error
                            if (e != null && e.getDetail() != null && e.getDetail().equals("No API server URL provided.")) {
                                // show error message
                                alertManager.showAlertWithOKButton(resourceManager.getString(FeatureAvailabilityResources.UPDATE_CONFIGURATION_TO_USE_SUBSCRIPTION_FEATURE_TITLE),
                                resourceManager.getString(FeatureAvailabilityResources.UPDATE_CONFIGURATION_TO_USE_SUBSCRIPTION_FEATURE_MESSAGE),
                                null);
                            } else if (e != null && e.getCode() != null && e.getCode().equals("subscription_server_answer_error")) {
                                // show error message
                                alertManager.showAlertWithOKButton(resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_TITLE),
                                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_MESSAGE),
                                null);
                            } else {
                                // show error message
                                alertManager.showAlertWithOKButton(resourceManager.getString(DetailResources.UNABLE_TO_SUBSCRIBE_TO_MAP_OBJECT_TITLE),
                                resourceManager.getString(DetailResources.UNABLE_TO_SUBSCRIBE_TO_MAP_OBJECT_MESSAGE),
                                null);
                            }
                        });
                    }

                } else {
                    showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_FOR_LAYER_SUBSCRIPTION);
                }
            }
        });

        view.checkInButton().setTitle(resourceManager.getString(DetailResources.CHECK_IN_BUTTON));
        // With the feature available, the panel closes first, then the app navigates to check-in
        // only if GPS is available, otherwise it shows the old location alert; the touch is logged
        // in both cases.
        view.checkInButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                if (featureAvailabilityManager.isCheckInOnSocialMediaAvailable()) {
                    // check-in on social media
                    if(containerController != null) {
                        containerController.closePanel(false);
                    }

                    if (gpsManager.isGPSAvailable()) {
                        navigationManager.navigateToCheckInOnSocialMedia(spec.getMapBundleId(), spec.getMapId(), spec.getMapElementLocation());
                    } else {
                        view.errorAlert().show(resourceManager.getString(NewMapResources.OLD_LOCATION_ON_MAP_TITLE), resourceManager.getString(NewMapResources.OLD_LOCATION_ON_MAP));
                    }

                    analyticsManager.logButtonTouched(spec.getMapBundleId(), spec.getMapId(), spec.getEvoualaApplicationId(), spec.getEvoualaServerName(), "mapCheckInOnSocialMediaButtonTouched");
                } else {
                    showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_FOR_CHECKIN_ON_SOCIAL_MEDIA);
                }
            }
        });

        // Shown only when the spec carries a go to map link.
        if (spec.getGoToMapLink() != null){
            view.goToMapButton().show(false);
        }
        else{
            view.goToMapButton().hide(false);
        }
        view.goToMapButton().setTitle(resourceManager.getString(DetailResources.GO_TO_MAP_BUTTON));
        // Asks for confirmation. Yes closes the panel and navigates to the spec's link; no does
        // nothing.
        view.goToMapButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                String quitMapAlertMessage = resourceManager.getString(DetailResources.QUIT_MAP);
                alertManager.showAlertWithYesNoButton(quitMapAlertMessage, null, new AlertWithYesNoButtonControl.OnCloseListener() {
                    @Override
                    public void onYes() {
                        if (containerController != null) {
                            containerController.closePanel(false);
                        }

                        navigationManager.navigateTo(spec.getGoToMapLink(), false);
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // The listener and title are set only for reviewable specs. loadRatingDetails may later
        // change the title to edit review.
        if (spec.isReviewable()){
            view.reviewButton().setTitle(resourceManager.getString(DetailResources.ADD_A_REVIEW));
            view.reviewButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl btn) {
                    handleAddReviewTouched();
                }
            });
            view.reviewButton().show(false);
        }
        else{
            view.reviewButton().hide(false);
        }


        // The toolbar is hidden only when the spec is neither editable nor deletable. Save needs
        // editable and delete needs both, so a deletable but non-editable spec shows the toolbar
        // with both buttons hidden.
        if (!spec.isEditable() && !spec.isDeletable()){
            view.hideBottomToolbar();
        }
        else{
            view.showBottomToolbar();

            // Setup save button visibility and title
            if (spec.isEditable()){
                view.saveButton().setTitle(resourceManager.getString(DetailResources.SAVE));
                view.saveButton().setClickListener(new ButtonControl.OnClickListener() {
                    @Override
                    public void onClick(ButtonControl btn) {
                        saveDataIfPossible();
                    }
                });
                view.saveButton().show(false);
            }
            else{
                view.saveButton().hide(false);
            }

            // Setup delete button visibility and title
            if (spec.isEditable() && spec.isDeletable()){
                view.deleteButton().setTitle(resourceManager.getString(DetailResources.DELETE));
                view.deleteButton().setClickListener(new ButtonControl.OnClickListener() {
                    @Override
                    public void onClick(ButtonControl btn) {
                        // A temporary map object only needs a yes/no confirmation and goes
                        // straight to closeDeletedMapElement without the form controller. Any
                        // other data goes through deleteData, which confirms and then deletes
                        // through the form controller.
                        if (spec.getData() instanceof MapObjectMapElement){
                            if (((MapObjectMapElement)spec.getData()).getMapObject().isTemporary()) {
                                // ask for confirmation before discarding a temporary map object
                                alertManager.showAlertWithYesNoButton(resourceManager.getString(DetailResources.DELETE_CONFIRMATION_TITLE), null, new AlertWithYesNoButtonControl.OnCloseListener() {
                                    @Override
                                    public void onYes() {
                                        closeDeletedMapElement();
                                    }

                                    @Override
                                    public void onNo() {

                                    }
                                });                            }
                            else {
                                deleteData();
                            }
                        }
                        else{
                            deleteData();
                        }
                    }
                });
                view.deleteButton().show(false);
            }
            else{
                view.deleteButton().hide(false);
            }
        }

        // The label follows the geometry type. The button shows only for specs that are editable
        // and geometry-editable.
        setupEditButtonLabel();
        if (spec.isEditable() && spec.isGeometryEditable()){
            view.editButton().show(false);
        }
        else{
            view.editButton().hide(false);
        }
        view.editButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                startEditionOnMap();
            }
        });


        // make annotation (or other hidable data) change its visibility on the map according to the visible switch
        if (containerController != null && containerController.isDataHideable(spec.getData())) {
            // The switch starts from the container's current visibility, and each toggle writes
            // the new state back for the spec current at that moment.
            view.visibleSwitch().setOn(containerController.isDataVisibleOnMap(spec.getData()));
            view.visibleSwitch().setOnToggleListener(new SwitchControl.OnToggleListener() {
                @Override
                public void onToggle(SwitchControl btn) {
                    containerController.setDataVisibleOnMap(spec.getData(), btn.isOn());
                }
            });
            view.visibleSwitch().show(false);
        } else {
            view.visibleSwitch().hide(false);
        }


        // Header save and cancel start hidden. startEditionOnMap and handlePreview show them
        // during an edition, and header save follows the same path as the bottom save button.
        view.headerSaveButton().setTitle(resourceManager.getString(DetailResources.SAVE_CHANGES));
        view.headerSaveButton().hide(false);
        view.headerSaveButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                saveDataIfPossible();
            }
        });
        view.headerCancelButton().setTitle(resourceManager.getString(DetailResources.CANCEL_MOVE));
        view.headerCancelButton().hide(false);
        view.headerCancelButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                // Cancelling the move stops the edition as cancelled, which restores the original
                // location.
                stopEditionOnMap(false, true);
            }
        });

        // previous button
        view.previousButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                // Guarded so index 0 does nothing. After setup, the listener gets the new spec and
                // the one just left, at index plus 1. Example: from index 2 the index becomes 1,
                // and the listener gets spec 1 and spec 2.
                if (currentSpecIndex > 0)  {
                    currentSpecIndex = currentSpecIndex - 1;
                    setup(multiSelectedSpecs.get(currentSpecIndex), editMapWorkflowController);
                    if (multiSelectedSpecs.get(currentSpecIndex) != null && changedCurrentSelectionListener != null){
                        changedCurrentSelectionListener.handleElementChanged((DetailSpec<MapElement>) (DetailSpec) multiSelectedSpecs.get(currentSpecIndex), (DetailSpec<MapElement>) (DetailSpec) multiSelectedSpecs.get(currentSpecIndex + 1));
                    }
                    view.bounce();
                }
            }
        });

        // next button
        view.nextButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl btn) {
                // Mirror of previous. Example: at index 0 of 3 the index becomes 1, and the
                // listener gets spec 1 and spec 0. The double cast through the raw DetailSpec type
                // is unchecked.
                if (currentSpecIndex < multiSelectedSpecs.size() - 1)  {
                    currentSpecIndex = currentSpecIndex + 1;
                    setup(multiSelectedSpecs.get(currentSpecIndex), editMapWorkflowController);
                    if (multiSelectedSpecs.get(currentSpecIndex) != null && changedCurrentSelectionListener != null){
                        changedCurrentSelectionListener.handleElementChanged((DetailSpec<MapElement>) (DetailSpec) multiSelectedSpecs.get(currentSpecIndex), (DetailSpec<MapElement>) (DetailSpec) multiSelectedSpecs.get(currentSpecIndex - 1));
                    }
                    view.bounce();
                }
            }
        });

        // When the workflow says this element must show the header buttons, map edition starts
        // right after setup.
        if (spec.getData() instanceof MapElement && editMapWorkflowController.mustShowDetailHeaderButtons((MapElement)spec.getData())){
            startEditionOnMap();
        }
    }

    /**
     * Saves directly when adding private map objects is available. A NORMAL POI annotation needs
     * the EDIT_MAP permission in the spec's publisher, map bundle and map context: granted saves,
     * denied shows the pro prompt. Any other data saves directly.
     */
    private void saveDataIfPossible() {
        // save button touched
        if (featureAvailabilityManager.isAddPrivateMapObjectAvailable()) {
            // save a private map object
            saveData();
        } else if (spec.getData() instanceof MapObjectAnnotation && ((MapObjectAnnotation)spec.getData()).getMapObject().getPOIType().equals(MapObject.POIType.NORMAL)) {
            // check whether the map object is normal or private
            securityManager.can(ArrayUtils.newList(new Permission[]{Permission.EDIT_MAP}), SecurityContext.create()
                    .forPublisher(spec.getPublisherId())
                    .forMapBundle(spec.getMapBundleId())
                    .forMap(spec.getMapId()), new SecurityManager.CanCallback() {
                // Only the overall granted flag is read; the per-permission map is ignored.
                @Override
                public void handleCan(boolean granted, Map<Permission, Boolean> permissions) {
                    if (granted) {
                        // save map object
                        saveData();
                    } else {
                        // show a sheet to ask to buy pro
                        showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_TO_SAVE_PRIVATE_OBJECTS);
                    }
                }
            });
        } else {
            saveData();
        }
    }

    /**
     * Checked in order annotation, line, polygon, so an annotation always gets the move title;
     * anything else gets the generic edit title.
     */
    private void setupEditButtonLabel(){
        if (spec.isAnnotation()){
            view.editButton().setTitle(resourceManager.getString(DetailResources.MOVE_BUTTON));
        }
        else if (spec.isLineShape()) {
            view.editButton().setTitle(resourceManager.getString(DetailResources.EDIT_LINE_BUTTON));
        } else if (spec.isPolygonShape()) {
            view.editButton().setTitle(resourceManager.getString(DetailResources.EDIT_POLYGON_BUTTON));
        } else {
            view.editButton().setTitle(resourceManager.getString(DetailResources.EDIT_BUTTON));
        }
    }

    /**
     * Hidden first so a previous spec's rating is not shown while the new one loads or when
     * loading fails.
     */
    private void setupRatingControls(){
        view.nbReviewsLabel().hide(false);
        view.reviewRating().hide(false);
        loadRatingDetails();
    }

    /**
     * Loads only for reviewable specs. Example: a rating of 4.5 over 12 reviews shows "(12)" and
     * 4.5 stars; 0 reviews keeps both hidden. The review button title becomes edit or add
     * depending on whether the user has already reviewed. A failure keeps both hidden.
     */
    private void loadRatingDetails(){
        if (spec.isReviewable()){
            spec.loadRatingDetails(new DetailSpec.RatingLoadedCallback() {
                @Override
                public void handleSuccess(double ratingValue, int nbReviews, boolean hasAlreadyMade) {
                    if (nbReviews > 0){
                        view.nbReviewsLabel().setText("(" + nbReviews + ")" );
                        view.reviewRating().setRating(ratingValue);
                        view.nbReviewsLabel().show(false);
                        view.reviewRating().show(false);
                    }
                    else{
                        view.nbReviewsLabel().hide(false);
                        view.reviewRating().hide(false);
                    }

                    if (hasAlreadyMade){
                        view.reviewButton().setTitle(resourceManager.getString(DetailResources.EDIT_REVIEW));
                    }
                    else{
                        view.reviewButton().setTitle(resourceManager.getString(DetailResources.ADD_A_REVIEW));
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    view.nbReviewsLabel().hide(false);
                    view.reviewRating().hide(false);
                }
            });
        }
    }


    /**
     * An authenticated user goes straight to the review form. Otherwise, on yes, the app opens
     * authentication and, on return, retries only if the user is now authenticated. The Boolean
     * result is not read; the authentication state is checked again instead.
     */
    private void handleAddReviewTouched(){
        if (authenticationManager.isUserAuthenticated()){
            navigateToAddReview();
        }
        else{
            view.loginBeforeReviewAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                @Override
                public void onYes() {
                    // navigate to authentication screen and retry navigating to add review when the user is authenticated
                    navigationManager.navigateToAuthenticationSelector(new NavigationManager.NavigationManagerCallback<Boolean>() {
                        @Override
                        public void handleNavigateBack(Boolean result) {
                            if (authenticationManager.isUserAuthenticated()){
                                navigateToAddReview();
                            }
                        }
                    });

                }

                @Override
                public void onNo() {

                }
            });
            view.loginBeforeReviewAlert().show(resourceManager.getString(DetailResources.LOGIN_BEFORE_REVIEW_TITLE), resourceManager.getString(DetailResources.LOGIN_BEFORE_REVIEW_MESSAGE));
        }
    }


    /**
     * Builds a generic detail config for a REVIEW form tied to the spec's publisher, map bundle,
     * map and map object, with the review messages for an invalid form and a successful save. Load
     * and save use the same path template with placeholders for publisher id, map object id and
     * user id.
     */
    private void navigateToAddReview(){
        GenericDetailConfig config = new GenericDetailConfig();
        config.setFormPublisherId(spec.getPublisherId());
        config.setFormType(Form.Type.REVIEW);
        config.setFormQualifier(spec.getReviewFormQualifier());
        config.setCustomNewDataTitle(DetailResources.ADD_A_REVIEW.toMultiValue());
        config.setMapBundleId(spec.getMapBundleId());
        config.setMapId(spec.getMapId());
        config.setMapObjectId(spec.getId());
        config.setMessageForInvalidForm(DetailResources.PLEASE_FILL_OUT_REVIEW_ALL_REQUIRED_FIELD);
        config.setMessageAfterSuccessfulSave(DetailResources.THANK_YOU_FOR_YOUR_REVIEW);
        config.setLoadFromFirebasePath("/publishers/${publisherId}/mapObjects/${mapObjectId}/reviews/${userId}");
        config.setSaveToFirebasePath("/publishers/${publisherId}/mapObjects/${mapObjectId}/reviews/${userId}");
        navigationManager.navigateToGenericDetail(config, null);
    }

    /**
     * On a valid result: preview, mark the data changed, then reload through setup, which also
     * refetches the subscription and resets the recording system. On an invalid result: the
     * listener's own message if it gave one, else the generic alert unless validateAndSaveData
     * already showed it. On rejection: the server detail for evouala_save_failed when present,
     * else a generic message.
     */
    private void saveData(){
        validateAndSaveData().then(result -> {
            if (result.isValid()){
                switchToPreview();

                if (containerController != null) {
                    containerController.markChanged(data);
                }

                // reload the panel
                setup(spec, editMapWorkflowController);
            }
            else{
                if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
                    // The listener's error message goes through getString before it is shown.
                    alertManager.showAlertWithOKButton(resourceManager.getString(DetailResources.ERROR_INVALID_FORM_TITLE), resourceManager.getString(result.getErrorMessage()), new AlertWithOkButtonControl.OnCloseListener() {
                        @Override
                        public void handleClose() {
                            // the panel is left as it is so the user can correct the error
                        }
                    });
                }
                else if (!invalidFormAlertShown) {
                    alertManager.showAlertWithOKButton(resourceManager.getString(DetailResources.ERROR_INVALID_FORM_TITLE),
                    resourceManager.getString(DetailResources.ERROR_INVALID_FORM_MESSAGE), new AlertWithOkButtonControl.OnCloseListener() {
                        @Override
                        public void handleClose() {
                            containerController.openPanel();
                        }
                    });
                }
            }
        }).error(error -> {
            // error occurred while saving
            if (error != null && "evouala_save_failed".equals(error.getCode()) && error.getDetail() != null){
                view.errorAlert().show(resourceManager.getString(DetailResources.ERROR_OCCURRED_WHILE_SAVING_TITLE), error.getDetail());
            }
            else{
                view.errorAlert().show(resourceManager.getString(DetailResources.ERROR_OCCURRED_WHILE_SAVING_TITLE), resourceManager.getString(DetailResources.ERROR_OCCURRED_WHILE_SAVING_MESSAGE));
            }
        });
    }

    /**
     * Wraps the save pipeline in a promise: reset the flag, validate through the listener,
     * validate the form, stop edition as saved, show the spinner and save. It resolves with the
     * listener result on success or on listener failure, and with (false, null) after its own
     * invalid form alert. It rejects on a form validation or save error.
     */
    private Promise<DetailSpec.ValidationResult> validateAndSaveData(){
        return new Promise<DetailSpec.ValidationResult>(callback -> {
            invalidFormAlertShown = false;
            final DetailSpec.ValidationResult result = validateBeforeSave();
            if (result.isValid()) {
                formController.validateForm(preparedForm).then(valid -> {
                    if (valid){
                        // Edition ends before the save runs, so it is already stopped even if the
                        // save then fails. saved true means the location is kept and the edition
                        // ends even for temporary ids.
                        stopEditionOnMap(true, false);

                        view.loadIndicator().show(true);
                        formController.saveData(data, preparedForm).then(o -> {
                            view.loadIndicator().hide(true);
                            callback.resolve(result);
                        }).error(ondagoError -> {
                            view.loadIndicator().hide(true);
                            callback.reject(ondagoError);
                        });
                    }
                    else{
                        alertManager.showAlertWithOKButton(DetailResources.ERROR_INVALID_FORM_TITLE, DetailResources.ERROR_INVALID_FORM_MESSAGE, new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                containerController.openPanel();
                            }
                        });
                        // Set after the alert so saveData's else branch skips a second invalid
                        // form alert for the same attempt.
                        invalidFormAlertShown = true;
                        callback.resolve(new DetailSpec.ValidationResult(false, null));
                    }
                }).error(ondagoError -> callback.reject(ondagoError));
            }
            else{
                callback.resolve(result);
            }
        });
    }

    /**
     * Asks through the dedicated confirmation alert. On yes the form controller deletes the data,
     * then the panel closes as deleted; on failure an error alert shows and the panel stays.
     */
    private void deleteData(){
        view.deleteConfirmationAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                formController.deleteData(data)
                        .then(aVoid -> closeDeletedMapElement())
                        .error(ondagoError -> view.errorAlert().show(resourceManager.getString(DetailResources.ERROR_OCCURRED_WHILE_DELETING_TITLE), resourceManager.getString(DetailResources.ERROR_OCCURRED_WHILE_DELETING_MESSAGE)));
            }

            @Override
            public void onNo() {

            }
        });
        view.deleteConfirmationAlert().show(resourceManager.getString(DetailResources.DELETE_CONFIRMATION_TITLE), null);

    }

    /**
     * Does nothing without a container. The data is marked deleted before the panel is closed
     * immediately.
     */
    private void closeDeletedMapElement(){
        if (containerController != null){
            view.hideKeyboard();
            containerController.markDeleted(data);
            containerController.closePanel(true);
        }
    }

    /**
     * Refreshes the header info so saved edits show, hides the keyboard, swaps close for more
     * detail, re-shows go to map when there is a link, then asks the container for preview. Does
     * nothing without a container.
     */
    public void switchToPreview(){
        if (containerController != null) {
            setupHeaderInfo();
            view.hideKeyboard();
            view.closeButton().hide(true);
            view.moreDetailButton().show(true);
            if (spec.getGoToMapLink() != null){
                view.goToMapButton().show(true);
            }
            containerController.previewPanel();
        }
    }

    /**
     * Swaps the edit button for header save and cancel and hides the multi-selection navigation,
     * so no other spec can be selected mid-edit. setupNavigationHeader in stopEditionOnMap brings
     * it back.
     */
    private void startEditionOnMap(){
        // switch buttons layout
        view.editButton().hide(false);
        view.headerSaveButton().show(true);
        view.headerCancelButton().show(true);
        view.moreDetailButton().hide(true);
        view.previousButton().hide(false);
        view.nextButton().hide(false);
        view.itemsCountLabel().hide(false);

        spec.startEdition();
        // Captured after spec.startEdition and before the workflow starts, so a cancel can restore
        // the position the element had.
        originalLocation = spec.getMapElementLocation();

        if (spec.getData() instanceof MapElement) {
            editMapWorkflowController.startEdition((MapElement)spec.getData());
        }

        editionStarted = true;

        if (spec != null && spec.isEditable() && spec.isGeometryEditable() && !editionStarted){
            setupEditButtonLabel();
            view.editButton().show(false);
        }
        else{
            view.editButton().hide(false);
            view.moreDetailButton().hide(false);
        }

    }

    /**
     * Restores the header and navigation, shows edit and more detail, and puts back the original
     * location on cancel. The edition stays active only when neither saved nor cancelled and the
     * id starts with "temp_id_". The workflow's last argument is false only for a cancelled
     * temporary element: a cancelled temp_id_5 gives (element, true, false), a saved one (element,
     * false, true), a cancelled regular one (element, true, true).
     */
    public void stopEditionOnMap(boolean saved, boolean cancelled){
        spec.stopEdition();
        view.headerSaveButton().hide(true);
        view.headerCancelButton().hide(true);
        // Recomputed because startEditionOnMap hid the previous, next and count controls.
        setupNavigationHeader();
        if (spec.isEditable() && spec.isGeometryEditable() && spec.isGeometryEditable()) {
            view.editButton().show(true);
        }
        view.moreDetailButton().show(true);

        // Restored only on cancel and only if a location was captured at start.
        if (cancelled && originalLocation != null){
            spec.setMapElementLocation(originalLocation);
        }

        if (!saved && !cancelled && spec.getId() != null && spec.getId().startsWith("temp_id_")) {
            // keep edition running for temporary map elements that are neither saved nor cancelled
        }
        else {
            if (spec.getData() instanceof MapElement) {
                editMapWorkflowController.stopEdition((MapElement) spec.getData(), cancelled, cancelled && spec.getId() != null && spec.getId().startsWith("temp_id_") ? false : true);
            }

            editionStarted = false;
            originalLocation = null;
        }
    }

    /**
     * The listener applies the edited data to the model and returns the verdict. Without a
     * listener the result is always valid with no message.
     */
    private DetailSpec.ValidationResult validateBeforeSave(){
        if (listener != null){
            return listener.applyEditedData(data);
        }
        return new DetailSpec.ValidationResult(true, null);
    }

    /**
     * Positive opens the subscribe-to-pro screen. Cancel and the neutral button, which has a null
     * title, do nothing.
     */
    private void showSubscribeToProAlert(TextResource buyProAlertMessage) {
        alertManager.showAlertWithButtons(null, resourceManager.getString(buyProAlertMessage), resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON),
        null, resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
            @Override
            public void onCloseWithPositiveActionButton() {
                navigationManager.navigateToSubscribeToPro();
            }

            @Override
            public void onCloseWithCancelButton() {

            }

            @Override
            public void onCloseWithNeutralActionButton() {

            }
        });
    }

    /**
     * The title depends only on notificationTopic, so every change to the topic is followed by a
     * call here.
     */
    private void updateSubscriptionButtonTitle() {
        if (notificationTopic == null) {
            view.subscriptionButton().setTitle(resourceManager.getString(DetailResources.UNSUBSCRIBED_BUTTON));
        } else {
            view.subscriptionButton().setTitle(resourceManager.getString(DetailResources.SUBSCRIBED_BUTTON));
        }
    }

    /**
     * Delegates to the form controller, so setupVSL must have created one for the current spec.
     */
    @Override
    public boolean mustSaveDataBeforeOpeningForeignList() {
        return formController.isNewData(data);
    }

    /**
     * Reuses the full validate-and-save pipeline, including stopping edition and its alerts, but
     * not saveData's preview switch, change marking or reload.
     */
    @Override
    public Promise<DetailSpec.ValidationResult> saveDataIfRequiredBeforeOpeningForeignList() {
        return validateAndSaveData();
    }

    public boolean isEditionStarted() {
        return editionStarted;
    }

    /**
     * False when no spec has been set up.
     */
    public boolean isEditable(){
        return spec != null && spec.isEditable();
    }

    public DetailContainerController<DATA_TYPE> getContainerController() {
        return containerController;
    }

    /****
     * Internal interface
     *****/
    private interface DoneCallback {
        /**
         * Called once when the form loading path ends, successful or not.
         */
        void handleDone();
    }

    /***************
     * Defines
     *
     *******************/

    public interface DetailView<DATA_TYPE extends FormModelObject>{

        /*****
         * General listeners
         *****/

        void updateUI();

        /*****
         * Layout
         ****/
        void expandHeader();
        void collapseHeader();

        /*******
         * Components
         *******/
        AlertWithOkButtonControl errorAlert();
        /**
         * Used by deleteData for non-temporary data; temporary map objects are confirmed through
         * the alert manager instead.
         */
        AlertWithYesNoButtonControl deleteConfirmationAlert();
        AlertWithYesNoButtonControl loginBeforeReviewAlert();
        /**
         * Shown during saves and subscription calls and hidden on both outcomes.
         */
        LoadingIndicatorControl loadIndicator();
        DetailController<DATA_TYPE> getController();
        VerticalScrollLayoutControl vsl();
        MapObjectStatusController mapObjectStatusController();

        SwitchControl visibleSwitch();
        LabelControl pictogramsListLabel();
        LabelControl itemsCountLabel();
        PictogramListControl pictogramsList();
        LabelControl nameLabel();
        LabelControl summaryLabel();
        LabelControl nbReviewsLabel();
        RatingControl reviewRating();

        ImageControl headerIconImage();
        LabelControl headerLabel();
        /**
         * Receives the spec colour, CLEAR, or LIGHT_BLUE as chosen by setupHeader.
         */
        void setHeaderColor(Color color);

        ButtonControl moreDetailButton();
        ButtonControl closeButton();
        ButtonControl headerSaveButton();
        ButtonControl headerCancelButton();
        ButtonControl editButton();
        ButtonControl routingButton();
        ButtonControl subscriptionButton();
        ButtonControl checkInButton();
        ButtonControl goToMapButton();
        ButtonControl reviewButton();

        ButtonControl previousButton();
        ButtonControl nextButton();

        ButtonControl saveButton();
        ButtonControl deleteButton();

        void showBottomToolbar();
        void hideBottomToolbar();

        /**
         * Called at the end of every setup, including one with a null spec.
         */
        void adjustLayout();

        /**
         * Called after each previous or next step.
         */
        void bounce();

        void hideKeyboard();

    }

    /**
     * applyEditedData runs before form validation on every save. handlePanelClosed runs at the end
     * of handleClose, and handleRoutingButtonClicked before the panel closes for routing.
     */
    public interface DetailListener<DATA_TYPE>{
        DetailSpec.ValidationResult applyEditedData(DATA_TYPE data);
        void handleRoutingButtonClicked();
        void handlePanelClosed();
    }

    /**
     * Performs the panel moves and records outcomes: markChanged after a successful save,
     * markDeleted just before an immediate close. The three visibility methods back the visible
     * switch, with isDataHideable deciding whether it is shown.
     */
    public interface DetailContainerController<DATA_TYPE>{
        void openPanel();
        /**
         * True only after a deletion; every other close passes false.
         */
        void closePanel(boolean immediately);
        void previewPanel();
        void markChanged(DATA_TYPE data);
        void markDeleted(DATA_TYPE data);

        boolean isDataVisibleOnMap(DATA_TYPE data);
        void setDataVisibleOnMap(DATA_TYPE data, boolean isVisible);
        boolean isDataHideable(DATA_TYPE data);
    }
}
