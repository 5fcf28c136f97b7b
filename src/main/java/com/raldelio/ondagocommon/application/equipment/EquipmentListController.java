/*
 * Drives the equipment list screen on top of the generic list controller. It loads the signed-in
 * user's equipment through EquipmentService, deletes single items the same way, and opens the
 * shared equipment detail screen for both viewing and adding. Capability flags allow adding,
 * searching and deleting, and turn off syncing, icons, sign-out and the hamburger menu. A list of
 * equipment types is fetched once from the constructor and stored in a field. convertDataToJSON
 * later reads that field to attach the matching type name, so conversions that run before the
 * types arrive carry no name.
 */
package com.raldelio.ondagocommon.application.equipment;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.V2.V2EquipmentConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.MapSpecLoaderFactory;
import com.raldelio.ondagocommon.model.activity.Equipment;
import com.raldelio.ondagocommon.model.activity.EquipmentType;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.service.EquipmentService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.controller.BasicListController;
import com.raldelio.ondagocommon.utils.TimerFactory;

import java.util.List;

public class EquipmentListController extends BasicListController<Equipment> {
    /**
     * Created directly in the constructor rather than injected, and used only by
     * convertDataToJSON.
     */
    private final V2EquipmentConverter equipmentConverter;

    private final ResourceManager resourceManager;
    private final EquipmentService equipmentService;
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;
    private final MapSpecLoaderFactory mapSpecLoaderFactory;

    /**
     * Stays null until the type request's success callback runs, and stays null if that request
     * fails.
     */
    private List<EquipmentType> equipmentTypes;

    public EquipmentListController(BasicListView<Equipment> view,
                                   ResourceManager resourceManager,
                                   EquipmentService equipmentService,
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
        super(view, resourceManager, assetManager, genericBitmapFactory, networkManager,
                asyncManager, navigationManager, applicationConfiguration,
                analyticsManager, settingsManager, accessCodeManager, fileLocator,
                actionsManager, iapManager, alertManager, gpsTracker, timerFactory, bookingService, fileManager, environment, mapSpecLoaderFactory);
        // Only the dependencies this subclass uses itself are kept in fields after the base class
        // receives them all.
        equipmentConverter = new V2EquipmentConverter();
        this.resourceManager = resourceManager;
        this.equipmentService = equipmentService;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
        this.mapSpecLoaderFactory = mapSpecLoaderFactory;
        // Equipment types are kept to add type names when converting to JSON; on failure they stay unset.
        equipmentService.loadAllEquipmentTypes(new BaseOndagoAPIService.ReadCallback<List<EquipmentType>>() {
            @Override
            public void handleSuccess(List<EquipmentType> data) {
                EquipmentListController.this.equipmentTypes = data;
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
            }
        });
    }

    @Override
    protected TextResource getTitle() {
        return EquipmentListResources.EQUIPMENT_LIST_TITLE;
    }

    @Override
    protected TextResource getErrorLoadingDataMessage(OndagoError loadDataError) {
        // Only the specific missing-or-anonymous-user error gets the log-in message; any other
        // error, including null, falls to the network message.
        if (OndagoErrors.equipmentServiceUserMissingOrAnonymous().equals(loadDataError)) {
            return EquipmentListResources.UNABLE_TO_LOAD_EQUIPMENTS_NOT_LOGGED_IN;
        } else {
            return EquipmentListResources.UNABLE_TO_LOAD_EQUIPMENTS_UNKNOWN_ERROR;
        }
    }

    @Override
    protected TextResource getEmptyListMessage() {
        return EquipmentListResources.NO_EQUIPMENT_ADDED;
    }

    @Override
    public boolean canAddData() {
        return true;
    }

    @Override
    protected boolean canAccessHamburgerMenu() {
        // The hamburger menu and sign-out are hidden, so the screen offers no way to leave the
        // account from here.
        return false;
    }

    @Override
    protected boolean canSignOut() {
        return false;
    }

    @Override
    protected boolean canSearchList() {
        return true;
    }

    @Override
    protected boolean canDeleteData() {
        return true;
    }

    @Override
    public boolean canShowIconImage() {
        // With icons turned off, getDataIconImageUrl returning null is consistent.
        return false;
    }

    @Override
    public boolean canSyncData() {
        // Syncing is off, which matches the empty syncData below.
        return false;
    }

    @Override
    protected void loadData(final DataLoadedCallback<Equipment> callback) {
        // The current user is read at every load rather than stored, so a sign-in after
        // construction is picked up on the next refresh.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();

        equipmentService.loadEquipments(authenticatedUser, new BaseOndagoAPIService.ReadCallback<List<Equipment>>() {
            @Override
            public void handleSuccess(List<Equipment> data) {
                // Both branches just forward the service result unchanged to the base class
                // callback.
                callback.handleSuccess(data);
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
                callback.handleFailure(ondagoError);
            }
        });
    }

    @Override
    protected String getDataTitle(Equipment data) {
        // The equipment name is resolved through the resource manager rather than used as a raw
        // string.
        return resourceManager.getString(data.getName());
    }

    @Override
    protected String getDataSummary(Equipment data) {
        // The summary line is the equipment's accumulated distance, stored in meters and formatted
        // for display by the resource manager.
        return resourceManager.formatDistance(data.getDistanceInMeters());
    }

    @Override
    protected String getDataIconImageUrl(Equipment data) {
        return null;
    }

    @Override
    protected Boolean getDataAvailableOffline(Equipment data) {
        // Every item is reported as available offline, whatever its data.
        return true;
    }

    @Override
    protected void navigateToDetail(Equipment data, NavigationManager.NavigationManagerCallback<Void> callback) {
        // Viewing an existing item passes its id to the same detail destination used for adding.
        navigationManager.navigateToEquipmentDetail(data.getId(), callback);
    }

    @Override
    protected void navigateToAddNewData(NavigationManager.NavigationManagerCallback<Void> callback) {
        // A null id opens the detail screen with no existing equipment, which is what separates
        // adding from editing here.
        navigationManager.navigateToEquipmentDetail(null, callback);
    }

    @Override
    protected void deleteData(Equipment deletedData, final DataDeletedCallback callback) {
        // Deletion re-reads the current user and sends only the item's id; the callback is
        // forwarded unchanged so the base class handles the list update or the error.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        equipmentService.deleteEquipment(authenticatedUser, deletedData.getId(), new BaseOndagoAPIService.WriteCallback() {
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

    @Override
    protected void syncData(Equipment data) {

    }

    @Override
    protected JSONMap convertDataToJSON(Equipment data) {
        // The converter produces the base JSON; the step below may add one extra key.
        JSONMap jsonMap = equipmentConverter.convert(data);

        // Both checks are required: types may not have loaded yet, and equipment with no type id
        // has nothing to match.
        if (equipmentTypes != null && data.getEquipmentTypeId() != null) {
            for (EquipmentType equipmentType : equipmentTypes) {
                // The loop does not stop at the first match, so every type whose id equals the
                // equipment's type id writes the key in turn.
                if (data.getEquipmentTypeId().equals(equipmentType.getId())) {
                    // The type's name is stored under this key; if no type matches, no key is
                    // added here.
                    jsonMap.put("alternativeEquipmentTypeNames", equipmentType.getName());
                }
            }
        }

        return jsonMap;
    }
}
