package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.Permission;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all map admin specific controller. Perform the common operation for such controller like loading and checking permissions
 */
public abstract class BaseMapAdminController {

    private final BaseMapAdminView view;
    private final ResourceManager resourceManager;
    private final SecurityManager securityManager;
    private final MapBundleDatasource mapBundleDatasource;
    private final MapBundleItemDatasource mapBundleItemDatasource;
    private final MapDatasource mapDatasource;

    /**
     * These flags are filled only once permissions are loaded during setup. Until then they are
     * false, so subclasses should read them from postSetup or buildUI.
     */
    private boolean canAdministrateStatus;
    private boolean canManageStatus;
    private boolean canAdministrateMapOpeningMessages;

    /**
     * Set during setup only when the bundle, and then the map, is found. They stay null when a
     * lookup fails.
     */
    private MapBundle mapBundle;
    private Map map;

    public BaseMapAdminController(BaseMapAdminView view, ResourceManager resourceManager, MapBundleDatasource mapBundleDatasource, MapBundleItemDatasource mapBundleItemDatasource, MapDatasource mapDatasource, SecurityManager securityManager) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.securityManager = securityManager;
        this.mapBundleDatasource = mapBundleDatasource;
        this.mapBundleItemDatasource = mapBundleItemDatasource;
        this.mapDatasource = mapDatasource;
    }

    /**
     * Should be called by the concrete implementation.
     * @param mapBundleId the bundle id
     * @param mapBundleItemId the bundle item id
     */
    protected void setup(String mapBundleId, String mapBundleItemId) {

        // load the bundle
        MapBundle mapBundle = loadBundle(mapBundleId);
        // Each lookup depends on the previous one: the item is searched inside the bundle, and the
        // map needs both. Any miss shows the same generic error alert and stops here, so buildUI
        // is never called.
        if (mapBundle != null) {

            this.mapBundle = mapBundle;

            // load the bundle item
            MapBundleItem mapBundleItem = loadMapBundleItem(mapBundleItemId, mapBundle);
            if (mapBundleItem != null) {

                // load the map
                Map map = mapDatasource.loadMapDefinition(mapBundle, mapBundleItem);
                if (map != null) {

                    // The map must be stored before permissions load, because loadUserPermissions
                    // reads this field to build the security context.
                    this.map = map;

                    // load the permissions
                    loadUserPermissions(new LoadUserPermissionsCallback() {
                        // May run asynchronously when the security manager answers. The order is
                        // always permissions, then postSetup, then buildUI.
                        @Override public void handlePermissions(List<Permission> userPermissions) {

                            // see what we can do
                            canAdministrateStatus = userPermissions.contains(Permission.EDIT_PUBLISHER_INFO);
                            canManageStatus = userPermissions.contains(Permission.MANAGE_STATUS);
                            // opening messages administration is always disabled
                            canAdministrateMapOpeningMessages = false;

                            // do extra stuff if needed
                            postSetup(new SetupDoneCallback() {
                                @Override public void handleDone() {

                                    // build the UI
                                    buildUI();
                                }
                            });
                        }
                    });

                } else {
                    // handle error - could not load the map
                    view.errorAlert().show(resourceManager.getString(MapAdminResources.ERROR_LOADING_CONTENT_TITLE), resourceManager.getString(MapAdminResources.ERROR_LOADING_CONTENT_MESSAGE));
                }
            } else {
                // handle error - bundle item not found
                view.errorAlert().show(resourceManager.getString(MapAdminResources.ERROR_LOADING_CONTENT_TITLE), resourceManager.getString(MapAdminResources.ERROR_LOADING_CONTENT_MESSAGE));
            }
        } else {

            // handle error -bundle not found locally
            view.errorAlert().show(resourceManager.getString(MapAdminResources.ERROR_LOADING_CONTENT_TITLE), resourceManager.getString(MapAdminResources.ERROR_LOADING_CONTENT_MESSAGE));
        }
    }

    protected MapBundle getMapBundle() {
        return mapBundle;
    }

    protected Map getMap() {
        return map;
    }

    protected boolean canAdministrateStatus() {
        return canAdministrateStatus;
    }

    protected boolean canManageStatus() {
        return canManageStatus;
    }

    protected boolean canAdministrateMapOpeningMessages() {
        return canAdministrateMapOpeningMessages;
    }

    /**
     * private method for loading the bundle
     *
     * @param mapBundleId the id of the bundle to load
     * @return the matching installed bundle, or {@code null} if not found
     */
    private MapBundle loadBundle(String mapBundleId) {

        // Scans only the locally installed bundles. A null list or no id match returns null.
        // mapBundleId must not be null, since equals is called on it.
        List<MapBundle> mapBundles = mapBundleDatasource.loadInstalledBundlesLocalFile();
        if (mapBundles != null) {

            for (MapBundle mapBundle : mapBundles) {
                if (mapBundleId.equals(mapBundle.getId())) {
                    return mapBundle;
                }
            }

        }

        return null;
    }

    /**
     * provate  method to load a specific map bundle item for a given bundle
     *
     * @param mapBundleItemId the id of the bundle item to load
     * @param mapBundle the bundle containing the item
     * @return the matching bundle item, or {@code null} if not found
     */
    private MapBundleItem loadMapBundleItem(String mapBundleItemId, MapBundle mapBundle) {
        // Returns the first item with an equal id, or null. mapBundleItemId must not be null.
        List<MapBundleItem> mapBundleItems = mapBundleItemDatasource.loadLocalItemsForBundle(mapBundle);
        if (mapBundleItems != null) {
            for (MapBundleItem mapBundleItem : mapBundleItems) {
                if (mapBundleItemId.equals(mapBundleItem.getId())) {
                    return mapBundleItem;
                }
            }
        }
        return null;
    }

    /**
     * Private method for loading the user permissions
     *
     * @param callback the callback that will receive the result asynchronously
     */
    private void loadUserPermissions(final LoadUserPermissionsCallback callback) {

        // A bundle without a publisher is checked against the "ondago" publisher, the same
        // fallback used when building the admin deep links.
        String publisherId = mapBundle != null ? mapBundle.getPublisherId() : null;
        if (publisherId == null) {
            publisherId = "ondago"; // fall back to ondago publisher
        }
        String bundleId = mapBundle != null ? mapBundle.getId() : null;
        String mapId = map != null ? map.getId() : null;

        // check if we have all values needed
        if (publisherId == null || bundleId == null || mapId == null) {// if not, just return an empty list of permissions.

            // no permission can be determined without the full context
            callback.handlePermissions(new ArrayList<Permission>());
        } else {

            // create security context
            SecurityContext context = SecurityContext.create().forPublisher(publisherId).forMapBundle(bundleId).forMap(mapId);

            // invoke the security manager
            securityManager.can(ArrayUtils.newList(new Permission[]{Permission.EDIT_PUBLISHER_INFO, Permission.MANAGE_STATUS, Permission.EDIT_MAP}), context, new SecurityManager.CanCallback() {
                // Only permissions mapped to true are kept. For example,
                // {EDIT_PUBLISHER_INFO=true, MANAGE_STATUS=false} yields [EDIT_PUBLISHER_INFO].
                @Override public void handleCan(boolean success, java.util.Map<Permission, Boolean> permResults) {

                    // parse permission values
                    List<Permission> permissions = new ArrayList<>();
                    for (Permission perm : permResults.keySet()) {
                        if (permResults.get(perm)) {
                            permissions.add(perm);
                        }
                    }

                    callback.handlePermissions(permissions);
                }
            });
        }
    }

    /**
     * Will be called by the implementation to perform additional setup work if applicable.
     *
     * @param setupDoneCallback the callback handler to call when the additional work is done.
     */
    protected void postSetup(SetupDoneCallback setupDoneCallback) {
        // The default has no extra work and completes at once. An override must call handleDone,
        // otherwise buildUI never runs.
        setupDoneCallback.handleDone();
    }

    /**
     * Should be implemented by concrete base class. Will be called once everything is ready to build the UI
     */
    protected abstract void buildUI();

    /**
     * This is the minimal view contract the base needs: an alert for load errors.
     */
    protected interface BaseMapAdminView {
        AlertWithOkButtonControl errorAlert();
    }

    /**
     * Callback interface to receive the result of loading the list of permissions
     */
    private interface LoadUserPermissionsCallback {
        void handlePermissions(List<Permission> userPermissions);
    }

    /**
     * Callback interface to specify the action to perform when additional setup work, if any, is done.
     * Implementat this interface to define the action to perform in the handleDone() method.
     */
    protected interface SetupDoneCallback {

        /**
         * Callback to notify the completion of the additiona setup work, if any.
         */
        void handleDone();
    }
}
