/*
 * Builds the admin list of a publisher's map object status templates, split into a trails section
 * and a points-of-interest section. setup first shows both section headers with loading rows, then
 * asks MapObjectStatusService for the templates and waits on a callback. On success, every row is
 * replaced with the final layout: each section header gets an add button, and each template gets a
 * row that deep-links to its edit screen. On failure, a single message row is shown instead.
 * buildActionLink shares the sentinel ids of MapObjectStatusTemplateEditController, so the "add"
 * links open that controller in creation mode for the right type.
 */
package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLActionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLEmptySectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLoadingRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;

import java.util.ArrayList;
import java.util.List;

public class MapObjectStatusTemplateAdminController {

    /**
     * Supplies the title, the scrolling row container that setup fills, and an error alert.
     */
    private final MapAdminStatusView view;
    private final MapObjectStatusService mapObjectStatusService;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration applicationConfig;
    private final GenericBitmapFactory bitmapFactory;

    /**
     * Dependencies are only stored here; nothing is drawn until setup is called.
     */
    public MapObjectStatusTemplateAdminController(MapAdminStatusView view, MapObjectStatusService mapObjectStatusService, ResourceManager resourceManager,
                                                  ApplicationConfiguration applicationConfig, GenericBitmapFactory bitmapFactory) {

        this.view = view;
        this.mapObjectStatusService = mapObjectStatusService;
        this.resourceManager = resourceManager;
        this.applicationConfig = applicationConfig;
        this.bitmapFactory = bitmapFactory;
    }

    /**
     * Can be called again to reload, because the container is emptied before any row is added.
     */
    public void setup(final String publisherId) {
        view.setTitle(resourceManager.getString(MapObjectStatusTemplateAdminResources.TITLE));

        // Clearing first keeps a second call from stacking a new set of rows under the old ones.
        view.container().removeAllRows();
        // Without a publisher id there is nothing to load, so an error row is shown and the
        // service is not called.
        if (publisherId == null) {
            view.container().addRow(
                    new VSLEmptySectionRow(resourceManager.getString(MapObjectStatusTemplateAdminResources.UNEXPECTED_ERROR_ROW)));

        } else {
            // These placeholder headers pass null for the button and the link, so no add button is
            // offered until the load succeeds.
            view.container().addRow(new VSLSectionRow(resourceManager.getString(MapObjectStatusTemplateAdminResources.TRAILS_SECTION), null, null));
            view.container().addRow(new VSLLoadingRow());

            view.container().addRow(new VSLSectionRow(resourceManager.getString(MapObjectStatusTemplateAdminResources.POI_SECTION), null, null));
            view.container().addRow(new VSLLoadingRow());

            // The result arrives through the callback, so setup returns while the loading rows are
            // still visible.
            mapObjectStatusService.loadMapObjectStatusTemplates(publisherId, new BaseOndagoAPIService.ReadCallback<List<MapObjectStatusTemplate>>() {
                @Override
                public void handleSuccess(List<MapObjectStatusTemplate> mapObjectStatuses) {

                    List trailRows = new ArrayList<>();
                    List poiRows = new ArrayList<>();
                    // Sorts the templates into two groups by type, and any type other than TRAIL
                    // goes to the POI group; for example TRAIL a, POI b, TRAIL c gives trail rows
                    // a, c and POI row b, each kept in list order.
                    for (MapObjectStatusTemplate template : mapObjectStatuses) {
                        // The label is the template's localized status string, and the link points
                        // to the edit screen for this template's id.
                        VSLActionRow actionRow = new VSLActionRow(resourceManager.getString(template.getStatusString()),
                                buildActionLink(publisherId, template, template.getType()));
                        if (MapObjectStatusTemplate.Type.TRAIL.equals(template.getType())) {
                            trailRows.add(actionRow);
                        } else {
                            poiRows.add(actionRow);
                        }
                    }

                    // Builds the whole list again instead of editing the placeholders, so setRows
                    // below replaces both loading rows at once.
                    List rows = new ArrayList<>();
                    rows.add(new VSLSectionRow(resourceManager.getString(MapObjectStatusTemplateAdminResources.TRAILS_SECTION),
                            bitmapFactory.addButton(),
                            buildActionLink(publisherId, null, MapObjectStatusTemplate.Type.TRAIL)));
                    // A section with no templates shows a "no status defined" row, so its header
                    // is never left alone.
                    if (trailRows.isEmpty()) {
                        rows.add(new VSLEmptySectionRow(resourceManager.getString(MapObjectStatusTemplateAdminResources.NO_STATUS_DEFINED)));
                    } else {
                        rows.addAll(trailRows);
                    }

                    rows.add(new VSLSectionRow(resourceManager.getString(MapObjectStatusTemplateAdminResources.POI_SECTION),
                            bitmapFactory.addButton(),
                            buildActionLink(publisherId, null, MapObjectStatusTemplate.Type.POI)));
                    if (poiRows.isEmpty()) {
                        rows.add(new VSLEmptySectionRow(resourceManager.getString(MapObjectStatusTemplateAdminResources.NO_STATUS_DEFINED)));
                    } else {
                        rows.addAll(poiRows);
                    }

                    view.container().setRows(rows);
                }

                @Override
                public void handleFailure(OndagoError e) {
                    // Removes both headers and both loading rows, so the screen shows only the
                    // error message and no add buttons.
                    view.container().removeAllRows();
                    view.container().addRow(new VSLEmptySectionRow(
                            resourceManager.getString(MapObjectStatusTemplateAdminResources.UNABLE_TO_LOAD_STATUS_TEMPLATES)));
                }
            });
        }
    }

    /**
     * With a template, the link targets that template's id; with null, it targets the sentinel
     * new-template key for the given type; for example (p1, null, POI) puts ":new_poi_template" in
     * the link for publisher p1.
     */
    private String buildActionLink(String publisherId, MapObjectStatusTemplate template, MapObjectStatusTemplate.Type type) {
        String defaultLink = type.equals(MapObjectStatusTemplate.Type.POI) ?
                MapObjectStatusTemplateEditController.NEW_POI_TEMPLATE : MapObjectStatusTemplateEditController.NEW_TRAIL_TEMPLATE;

        return DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).
                forPublisher(publisherId).
                forMapObjectStatusTemplate(template != null ? template.getId() : defaultLink).
                build();
    }

    /**
     * Implemented by the platform screen that hosts this controller.
     */
    public interface MapAdminStatusView {
        void setTitle(String title);
        VerticalScrollLayoutControl container();
        AlertWithOkButtonControl errorAlert();
    }
}
