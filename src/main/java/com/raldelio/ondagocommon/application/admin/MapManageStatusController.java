package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.EvoualaStatus;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for managing the map objects status for a given map.
 */
public class MapManageStatusController extends BaseMapAdminController {

    private final ResourceManager resourceManager;
    private final MapObjectStatusService mapObjectStatusService;
    private final TokenResolver tokenResolver;
    private final MapManageStatusView view;

    /**
     * Used as the publisher when saving statuses. Templates are instead loaded for the bundle's
     * publisher.
     */
    private String publisherId;
    /**
     * These flags only choose the empty-list message. The rows list every layer, point and path
     * regardless.
     */
    private boolean forTrails;
    private boolean forPOI;

    /**
     * Filled in postSetup and set to an empty list when loading fails, so the lookups below can
     * iterate without a null check.
     */
    private List<MapObjectStatus> allMapObjectStatus;
    private List<MapObjectStatusTemplate> statusTemplates;

    public MapManageStatusController(MapManageStatusView view, ResourceManager resourceManager, MapBundleDatasource mapBundleDatasource, MapBundleItemDatasource mapBundleItemDatasource, MapDatasource mapDatasource, SecurityManager securityManager, MapObjectStatusService mapObjectStatusService, TokenResolver tokenResolver) {
        super(view, resourceManager, mapBundleDatasource, mapBundleItemDatasource, mapDatasource, securityManager);
        this.view = view;
        this.resourceManager = resourceManager;
        this.mapObjectStatusService = mapObjectStatusService;
        this.tokenResolver = tokenResolver;
    }

    /**
     * Requests the controller to setup the list displaying trails and POIs and allow the user to manage their status
     *
     * @param publisherId     the publisher id
     * @param mapBundleId     the map bundle id
     * @param mapBundleItemId the map bundle item id
     * @param forPoi          {@code true} if the list is for POI.
     * @param forTrail        {@code true} if the list is for trails.
     */
    public void setup(String publisherId, String mapBundleId, String mapBundleItemId, boolean forPoi, boolean forTrail) {

        super.setup(mapBundleId, mapBundleItemId);

        this.publisherId = publisherId;
        this.forPOI = forPoi;
        this.forTrails = forTrail;
    }

    @Override
    protected void postSetup(final BaseMapAdminController.SetupDoneCallback setupCallback) {

        // Falls back to "ondago", like the base permission check, when the bundle or its publisher
        // is missing.
        final String templatePublisherId = getMapBundle() != null && getMapBundle().getPublisherId() != null ? getMapBundle().getPublisherId() : "ondago";

        // load status templates
        mapObjectStatusService.loadMapObjectStatusTemplates(templatePublisherId, new BaseOndagoAPIService.ReadCallback<List<MapObjectStatusTemplate>>() {
            // Templates are stored before the statuses load, since buildUI hands them to each row.
            @Override public void handleSuccess(List<MapObjectStatusTemplate> templates) {

                // set the templates
                MapManageStatusController.this.statusTemplates = templates;

                // use the first evouala status of the map, if any
                Map map = getMap();
                List<EvoualaStatus> evoualaStatuses = map.getEvoualaStatuses();
                // Only the first Evouala status is used. A null or empty list passes null.
                EvoualaStatus evoualaStatus = evoualaStatuses != null && evoualaStatuses.size() > 0 ? evoualaStatuses.get(0) : null;

                // load all the map object status
                mapObjectStatusService.loadMapObjectStatuses("ondago", getMapBundle().getId(), map, evoualaStatus, false, null, 0L, new MapObjectStatusService.MapObjectStatusCallback() {
                    @Override
                    public void handleSuccess(List<MapObjectStatus> mapObjectStatuses, boolean firstPage, boolean lastPage, long totalNumberOfElements) {
                        // Both outcomes call handleDone, so the UI is built even without existing
                        // statuses. On failure every object shows no current status.
                        MapManageStatusController.this.allMapObjectStatus = mapObjectStatuses;
                        setupCallback.handleDone();
                    }

                    @Override
                    public void handleFailure(OndagoError error, int statusCode) {
                        MapManageStatusController.this.allMapObjectStatus = new ArrayList<>();
                        setupCallback.handleDone();
                    }
                });
            }

            @Override public void handleFailure(OndagoError error) {
                MapManageStatusController.this.statusTemplates = new ArrayList<>();
                MapManageStatusController.this.allMapObjectStatus = new ArrayList<>();
                setupCallback.handleDone();
            }
        });

    }

    @Override
    protected void buildUI() {

        Map map = getMap();
        // Treated as empty when the map has no objects. forPOI wins when both flags are set, and
        // no message is set when neither is.
        if (map == null || map.getObjects() == null || map.getObjects().size() == 0) { // show empty list

            if (forPOI) {
                view.emptyListLabel().setText(resourceManager.getString(MapManageStatusResources.NO_POI));
            } else if (forTrails) {
                view.emptyListLabel().setText(resourceManager.getString(MapManageStatusResources.NO_TRAIL));
            }

        } else { // show the list of either POI or trails or both.

            List rows = new ArrayList<>();

            // create one available selectable row per map object.
            for (final MapObject obj : map.getObjects()) {

                // Layers become section headers and points and paths become status rows. Any other
                // type is skipped.
                if (obj.getType().equals("layer")) {
                    rows.add(new VSLSectionRow(resourceManager.getString(obj.getName()), null, null));
                } else if (obj.getType().equals("point") || obj.getType().equals("path")) {
                    rows.add(newStatusRow(obj, statusTemplates));
                }
            }
            view.container().setRows(rows);
        }
    }

    /**
     * private helper to find the first matching status entry, if any, from the given list.
     *
     * @param obj the map object to match for.
     * @return the matching MapObjectStatus or {@code null} if no match found.
     */
    private MapObjectStatus findMapObjectStatusForObject(MapObject obj) {

        // Linear scan returning the first status for the object id. Later entries with the same id
        // are ignored.
        for (MapObjectStatus motStatus : allMapObjectStatus) {
            if (motStatus.getMapObjectId().equals(obj.getId())) {
                return motStatus;
            }
        }
        return null;
    }

    /**
     * Private helper method to find the status template for the given status id
     *
     * @param statusId the id of the status to look for
     * @param statuses the list of available statuses
     * @return the matching status or {@code null} if not found.
     */
    private MapObjectStatusTemplate findMapObjectStatusTemplate(String statusId, List<MapObjectStatusTemplate> statuses) {
        for (MapObjectStatusTemplate status : statuses) {
            if (status.getId().equals(statusId)) {
                return status;
            }
        }
        return null;
    }

    /**
     * private helper method to create the status row for the given map object with the given statuses.
     *
     * @param obj      the map object
     * @param statuses the available status for the object
     * @return a VSLSingleSelectorRow suitable to display the map object with status.
     */
    private VSLSingleSelectorRow<MapObjectStatus, MapObjectStatusTemplate> newStatusRow(final MapObject obj, final List<MapObjectStatusTemplate> statuses) {

        // create new status row
        final VSLSingleSelectorRow<MapObjectStatus, MapObjectStatusTemplate> row = new VSLSingleSelectorRow<>(tokenResolver, null, resourceManager, resourceManager.getString(obj.getName()));

        // set convertion operator to convert from status template to mapobjectstatus.
        row.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<MapObjectStatusTemplate, MapObjectStatus>() {
            @Override public MapObjectStatus toValue(MapObjectStatusTemplate mapObjectStatusTemplate) {

                // see is if we already have a mapobjectstatus definition
                MapObjectStatus status = findMapObjectStatusForObject(obj);
                // Reuses the loaded status so an existing entry is updated in place and keeps its
                // other fields. Otherwise a new one is linked to the object id.
                if (status == null) { // if not create one.
                    status = new MapObjectStatus();
                    status.setMapObjectId(obj.getId());
                }

                status.setMapObjectStatusTemplateId(mapObjectStatusTemplate.getId());
                status.setStatusString(mapObjectStatusTemplate.getStatusString());

                // return the new or updated status
                return status;
            }
        });

        // set conversion operator from MapObjectStatus to String
        row.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<MapObjectStatus, String>() {
            @Override public String toValue(MapObjectStatus mapObjectStatus) {

                // Prefers the status's own text. When that resolves to null it falls back to the
                // template's text, and returns null if neither is found.
                String displayValue = resourceManager.getString(mapObjectStatus.getStatusString());
                if (displayValue == null) { // then see if we can find from the mapObjectStatusTemplate

                    String statusTemplateId = mapObjectStatus.getMapObjectStatusTemplateId();
                    if (statusTemplateId != null) {

                        // find the matching status template
                        MapObjectStatusTemplate template = findMapObjectStatusTemplate(statusTemplateId, statuses);
                        if (template != null) {
                            displayValue = resourceManager.getString(template.getStatusString());
                        }
                    }
                }
                return displayValue;
            }
        });

        // see if we have a current status
        row.setValue(findMapObjectStatusForObject(obj));

        // Add all available statuses of the right type
        boolean isPoi = "point".equals(obj.getType());
        // Points get only POI templates. Every other row object, meaning paths, gets TRAIL
        // templates.
        for (MapObjectStatusTemplate status : statuses) {
            if ((isPoi && MapObjectStatusTemplate.Type.POI.equals(status.getType())) || (!isPoi && MapObjectStatusTemplate.Type.TRAIL.equals(status.getType()))) {
                row.addPossibleValue(status);
            }
        }

        row.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<MapObjectStatus>() {
            // Saves under the screen's publisherId. On success the whole list is rebuilt instead
            // of just the single row.
            @Override public void onValueChanged(final MapObjectStatus newStatus) {

                // save the new status
                mapObjectStatusService.saveMapObjectStatus(publisherId, newStatus, new BaseOndagoAPIService.WriteCallback() {
                    @Override public void handleSuccess() {

                        // keep a newly created status so the rebuilt list shows it
                        if (findMapObjectStatusForObject(obj) == null) {
                            allMapObjectStatus.add(newStatus);
                        }

                        // build the full list, which will imply updating the new status
                        buildUI();
                    }

                    // Shows an alert only; no retry is made here.
                    @Override public void handleFailure(OndagoError error) {

                        // notify the user that something went wrong
                        view.errorAlert().show(
                                resourceManager.getString(MapManageStatusResources.ERROR_OCCURRED),
                                resourceManager.getString(MapManageStatusResources.ERROR_SAVING_MAP_OBJECT_STATUS));
                    }
                });

            }
        });

        return row;
    }

    public interface MapManageStatusView extends BaseMapAdminView {

        /**
         * Will return an instance of the VerticalScrollLayoutControl allowing to populate the content of this view.
         *
         * @return an instance of the VerticalScrollLayoutControl allowing to populate the content of this view
         */
        VerticalScrollLayoutControl container();

        /**
         * Will return an instance of a LabelControl to use to display a message when there is not data to display.
         *
         * @return an instance of a LabelControl to use to display a message when there is not data to display.
         */
        LabelControl emptyListLabel();
    }
}
