package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLActionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLoadingRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller of the map admin screen
 */
public class MapAdminController extends BaseMapAdminController {

    /**
     * Kept here as well because the base class holds its own copies privately.
     */
    private final ResourceManager resourceManager;
    private final GenericBitmapFactory bitmapFactory;
    private final ApplicationConfiguration applicationConfig;
    private final MapAdminView view;

    public MapAdminController(MapAdminView view, MapBundleDatasource mapBundleDatasource, MapBundleItemDatasource mapBundleItemDatasource, MapDatasource mapDatasource, ResourceManager resourceManager, SecurityManager securityManager, GenericBitmapFactory bitmapFactory, ApplicationConfiguration applicationConfig) {
        super(view, resourceManager, mapBundleDatasource, mapBundleItemDatasource, mapDatasource, securityManager);
        this.view = view;
        this.resourceManager = resourceManager;
        this.bitmapFactory = bitmapFactory;
        this.applicationConfig = applicationConfig;
    }

    /**
     * Will be called to setup the list based on the concrete implementation of this controller.
     *
     * @param mapBundleId     the bundle id
     * @param mapBundleItemId the bundle item id
     */
    @Override
    public void setup(String mapBundleId, String mapBundleItemId) {
        // Only delegates; it makes setup public so the screen can start loading.
        super.setup(mapBundleId, mapBundleItemId);
    }

    @Override
    protected void buildUI() {

        // set title
        view.setTitle(resourceManager.getString(getMap().getName()));

        // A raw list is used because it mixes section and action row types.
        List rows = new ArrayList<>();

        // status section only if the user can administrate or manage status
        if (canAdministrateStatus() || canManageStatus()) {

            // The header appears when either permission is held. Its settings button and link are
            // given only to users who can administrate status; otherwise both are null.
            rows.add(new VSLSectionRow(resourceManager.getString(MapAdminResources.STATUS_HEADER), canAdministrateStatus() ? bitmapFactory.settingsButton() : null, canAdministrateStatus() ? navigateToMapObjectStatusTemplateAdminUrl() : null));

            // The trail and POI rows need the manage permission, whatever the administrate rights.
            if (canManageStatus()) {
                rows.add(new VSLActionRow(resourceManager.getString(MapAdminResources.TRAIL_STATUS_ROW), navigateToManageTrailStatusUrl()));
                rows.add(new VSLActionRow(resourceManager.getString(MapAdminResources.POI_STATUS_ROW), navigateToManagePOIStatusUrl()));
            }
        }

        if (canAdministrateMapOpeningMessages()) {

            // ":new" asks the opening message screen to create a message rather than edit one.
            rows.add(new VSLSectionRow(resourceManager.getString(MapAdminResources.MAP_OPENING_MESSAGES_HEADER), bitmapFactory.addButton(), navigateToAdminOpeningMessage(":new")));
            rows.add(new VSLLoadingRow());
        }

        // All rows are handed to the container in one call, after every permission check.
        view.container().setRows(rows);
    }

    /**
     * Private helper method to create an App Link to navigate to the status template admin screen
     *
     * @return a deep link to the status template list screen
     */
    private String navigateToMapObjectStatusTemplateAdminUrl() {
        // Uses "ondago" when the bundle has no publisher, the same fallback used for the
        // permission check.
        return DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forPublisher(getMapBundle().getPublisherId() != null ? getMapBundle().getPublisherId() : "ondago").forMapObjectStatusTemplateAdmin().build();
    }

    /**
     * private method to create a app link for manage trail status screen
     *
     * @return an app link that will open the manage trail status screen.
     */
    private String navigateToManageTrailStatusUrl() {
        // Relies on setup having found the bundle and the map. It is called only from buildUI,
        // which runs after both are set.
        return DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(getMapBundle().getId()).forMap(getMap().getId()).forManageTrailStatus().build();
    }

    /**
     * private helper to help creating deep link that opens the manage POI Status screen.
     *
     * @return a deep link that will open the manage Status Screen for the current map.
     */
    private String navigateToManagePOIStatusUrl() {
        return DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(getMapBundle().getId()).forMap(getMap().getId()).forManagePOIStatus().build();
    }


    /**
     * Will create a deep link to the specified admin opening message screen
     *
     * @param openingMessagesId the opening message id of the message ot edit, or ":new" to create a new one.
     */
    private String navigateToAdminOpeningMessage(String openingMessagesId) {
        return DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(getMapBundle().getId()).forMap(getMap().getId()).forOpeningMessagesId(openingMessagesId).build();
    }


    /**
     * the interface that must be implemented by the concrete activity displaying the map admin
     */
    public interface MapAdminView extends BaseMapAdminView {

        /**
         * will return the vertical scrolling layout that needs to display the options
         */
        VerticalScrollLayoutControl container();

        /**
         * Will set the title of the view
         *
         * @param title the title
         */
        void setTitle(String title);
    }
}
