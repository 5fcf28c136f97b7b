/*
 * Configures a generic list screen for the signed-in user's messages by overriding the base
 * controller's hooks. Loading and deleting go through MessageService for whichever user
 * AuthenticationManager returns at the moment of the call, and results pass straight to the base
 * class callbacks. Load errors map to two messages depending on whether the error is the
 * missing-or-anonymous-user error. Capability flags turn off adding, hamburger menu, sign-out,
 * icons and sync, and turn on search and delete, which is why several hooks are empty or return
 * null. Row text comes from resolving each message's title and body, and JSON comes from a
 * V2MessageConverter built once.
 */
package com.raldelio.ondagocommon.application.message;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MessageConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.MapSpecLoaderFactory;
import com.raldelio.ondagocommon.model.messaging.Message;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.service.MessageService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.controller.BasicListController;
import com.raldelio.ondagocommon.utils.TimerFactory;

import java.util.List;

/**
 * List screen for the signed-in user's messages. Messages can be opened, searched and deleted, but
 * not added or synced.
 */
public class MessageListController extends BasicListController<Message> {
    /**
     * Built once in the constructor and reused for every convertDataToJSON call.
     */
    private final V2MessageConverter messageConverter;

    private final ResourceManager resourceManager;
    private final MessageService messageService;
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;

    public MessageListController(BasicListView<Message> view,
                                 ResourceManager resourceManager,
                                 MessageService messageService,
                                 AuthenticationManager authenticationManager,
                                 NavigationManager navigationManager,
                                 AssetManager assetManager,
                                 GenericBitmapFactory genericBitmapFactory,
                                 NetworkManager networkManager,
                                 AsyncManager asyncManager,
                                 ApplicationConfiguration applicationConfiguration,
                                 AnalyticsManager analyticsManager,
                                 SettingsManager settingsManager,
                                 AccessCodeManager accessCodeManager,
                                 FileLocator fileLocator,
                                 ActionsManager actionsManager,
                                 IAPManager iapManager,
                                 AlertManager alertManager,
                                 GPSTracker gpsTracker,
                                 TimerFactory timerFactory,
                                 BookingService bookingService,
                                 FileManager fileManager,
                                 Environment environment,
                                 MapSpecLoaderFactory mapSpecLoaderFactory) {
        // Most dependencies are only passed to the base class; this class keeps just four of them
        // and the converter.
        super(view, resourceManager, assetManager, genericBitmapFactory, networkManager,
                asyncManager, navigationManager, applicationConfiguration,
                analyticsManager, settingsManager, accessCodeManager, fileLocator,
                actionsManager, iapManager, alertManager, gpsTracker, timerFactory, bookingService, fileManager, environment, mapSpecLoaderFactory);
        messageConverter = new V2MessageConverter();
        this.resourceManager = resourceManager;
        this.messageService = messageService;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
    }

    @Override
    protected TextResource getTitle() {
        return MessageListResources.MESSAGE_LIST_TITLE;
    }

    @Override
    protected TextResource getErrorLoadingDataMessage(OndagoError loadDataError) {
        // Compared with a freshly built error by equals. Any other error, null included, maps to
        // the unknown-error message.
        if (OndagoErrors.messageServiceUserMissingOrAnonymous().equals(loadDataError)) {
            return MessageListResources.UNABLE_TO_LOAD_MESSAGES_NOT_LOGGED_IN;
        } else {
            return MessageListResources.UNABLE_TO_LOAD_MESSAGES_UNKNOWN_ERROR;
        }
    }

    @Override
    protected TextResource getEmptyListMessage() {
        return MessageListResources.NO_MESSAGE_RECEIVED;
    }

    @Override
    public boolean canAddData() {
        // With adding off, navigateToAddNewData is left empty.
        return false;
    }

    @Override
    protected boolean canAccessHamburgerMenu() {
        // The hamburger menu and sign-out are both hidden on this screen.
        return false;
    }

    @Override
    protected boolean canSignOut() {
        return false;
    }

    @Override
    protected boolean canSearchList() {
        // Search is enabled, and delete is enabled too, with removal handled by deleteData.
        return true;
    }

    @Override
    protected boolean canDeleteData() {
        return true;
    }

    @Override
    public boolean canShowIconImage() {
        // With icons off, getDataIconImageUrl can return null.
        return false;
    }

    @Override
    public boolean canSyncData() {
        // With sync off, syncData is left empty.
        return false;
    }

    @Override
    protected void loadData(final DataLoadedCallback<Message> callback) {
        // A missing or anonymous user is reported by the service as an error, which
        // getErrorLoadingDataMessage maps to the login message.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();

        // The user is looked up on each load, and the service's success or failure is handed to
        // the base callback unchanged.
        messageService.loadMessages(authenticatedUser, new BaseOndagoAPIService.ReadCallback<List<Message>>() {
            @Override
            public void handleSuccess(List<Message> data) {
                callback.handleSuccess(data);
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
                callback.handleFailure(ondagoError);
            }
        });
    }

    @Override
    protected String getDataTitle(Message data) {
        // Title and summary are both resolved from the message's values through
        // resourceManager.getString.
        return resourceManager.getString(data.getTitle());
    }

    @Override
    protected String getDataSummary(Message data) {
        return resourceManager.getString(data.getMessage());
    }

    @Override
    protected String getDataIconImageUrl(Message data) {
        // No icon is needed because canShowIconImage returns false.
        return null;
    }

    @Override
    protected Boolean getDataAvailableOffline(Message data) {
        // Every message is reported as available offline.
        return true;
    }

    @Override
    protected void navigateToDetail(Message data, NavigationManager.NavigationManagerCallback<Void> callback) {
        // Only the message id is passed to the navigation call.
        navigationManager.navigateToMessageDetail(data.getId(), callback);
    }

    /**
     * Messages are not written from this list: canAddData returns false.
     */
    @Override
    protected void navigateToAddNewData(NavigationManager.NavigationManagerCallback<Void> callback) {

    }

    @Override
    protected void deleteData(Message deletedData, final DataDeletedCallback callback) {
        // The user is read at delete time, so the delete uses whoever is signed in at that moment;
        // both outcomes go straight to the base callback.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        messageService.deleteMessage(authenticatedUser, deletedData.getId(), new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {
                callback.handleSuccess();
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
                callback.handleFailure(ondagoError);
            }
        });
    }

    /**
     * Sync is off, which is why syncData does nothing.
     */
    @Override
    protected void syncData(Message data) {

    }

    @Override
    protected JSONMap convertDataToJSON(Message data) {
        // Delegates to the converter created in the constructor.
        return messageConverter.convert(data);
    }
}
