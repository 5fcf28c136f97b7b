/*
 * Drives the form that creates, edits or deletes one map object status template for a publisher,
 * built on BaseFormController, which calls the overridden hooks. setup chooses the mode from
 * statusId: a real id loads the template asynchronously and allows deletion, while a sentinel key
 * or null starts a new template of the matching type. setupForm adds a multilingual name row, plus
 * a color row for trails only. handleSave and handleDelete rely on the publisherId stored by
 * setup, so setup must run before either.
 */
package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.controller.form.BaseFormController;
import com.raldelio.ondagocommon.controller.form.transformer.MapStyleStrokeColorValueTransformer;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLColorSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTextInputRow;

public class MapObjectStatusTemplateEditController extends BaseFormController<MapObjectStatusTemplate> {

    /**
     * Sentinel status ids used by the admin list's add links; setup treats them as requests for a
     * new template instead of ids to load.
     */
    public static final String NEW_POI_TEMPLATE = ":new_poi_template";
    public static final String NEW_TRAIL_TEMPLATE = ":new_trail_template";

    /**
     * Set by setup: true only once an existing template has loaded, false for a new one.
     */
    private boolean canDelete;

    /**
     * Kept from setup for the save and delete calls, which have no other way to know the
     * publisher.
     */
    private String publisherId;
    private final ResourceManager resourceManager;
    private final MapObjectStatusService mapObjectStatusService;
    private final TokenResolver tokenResolver;

    public MapObjectStatusTemplateEditController(BaseFormController.BaseFormView view, ResourceManager resourceManager,
                                                 NavigationManager navigationManager, SettingsManager settingsManager,
                                                 MapObjectStatusService mapObjectStatusService, TokenResolver tokenResolver) {
        super(view, resourceManager, navigationManager, settingsManager);

        this.resourceManager = resourceManager;
        this.mapObjectStatusService = mapObjectStatusService;
        this.tokenResolver = tokenResolver;
    }

    /**
     * A null publisher id gives an error form; any statusId other than null or a sentinel is
     * loaded from the service; the rest start a new template.
     */
    public void setup(String publisherId, final String statusId) {
        this.publisherId = publisherId;
        if (publisherId == null) {
            setupForError(resourceManager.getString(MapObjectStatusTemplateEditResources.MAP_OBJECT_STATUS_TEMPLATE_NOT_FOUND));

        } else if (statusId != null && !NEW_TRAIL_TEMPLATE.equals(statusId) && !NEW_POI_TEMPLATE.equals(statusId)) {
            mapObjectStatusService.loadMapObjectStatusTemplate(publisherId, statusId, new BaseOndagoAPIService.ReadCallback<MapObjectStatusTemplate>() {
                @Override
                public void handleSuccess(MapObjectStatusTemplate mapObjectStatus) {
                    // A successful load with no template is treated the same as an unknown id.
                    if (mapObjectStatus != null) {
                        canDelete = true;
                        // The form title is the loaded template's own localized name.
                        setup(resourceManager.getString(mapObjectStatus.getStatusString()), mapObjectStatus);
                    } else {
                        setupForError(resourceManager.getString(MapObjectStatusTemplateEditResources.MAP_OBJECT_STATUS_TEMPLATE_NOT_FOUND));
                    }
                }

                @Override
                public void handleFailure(OndagoError e) {
                    setupForError(resourceManager.getString(MapObjectStatusTemplateEditResources.ERROR_OCCURRED_WHILE_LOADING));
                }
            });
        } else {
            canDelete = false;
            MapObjectStatusTemplate mapObjectStatusTemplate = new MapObjectStatusTemplate();
            // A null statusId falls through to the trail case, so it creates a new TRAIL template.
            if (NEW_POI_TEMPLATE.equals(statusId)) {
                mapObjectStatusTemplate.setType(MapObjectStatusTemplate.Type.POI);
            } else if (NEW_TRAIL_TEMPLATE.equals(statusId) || statusId == null) {
                mapObjectStatusTemplate.setType(MapObjectStatusTemplate.Type.TRAIL);
            }
            setup(resourceManager.getString(MapObjectStatusTemplateEditResources.NEW_STATUS_TITLE), mapObjectStatusTemplate);
        }
    }

    @Override
    protected boolean canDelete() {
        return canDelete;
    }

    @Override
    protected void setupForm(MapObjectStatusTemplate template) {
        // Binds the name input to the template's "statusString" property, which holds one value
        // per language.
        addMultiValueStringRow(new VSLTextInputRow(tokenResolver, null, resourceManager, resourceManager.getString(MapObjectStatusTemplateEditResources.NAME_LABEL),
                resourceManager.getString(MapObjectStatusTemplateEditResources.NAME_PLACE_HOLDER)), "statusString", true);
        // Only trail templates get a color row, so POI templates are saved without a style from
        // this form.
        if (MapObjectStatusTemplate.Type.TRAIL.equals(template.getType())) {
            // The transformer converts between the picked color and the template's "style"
            // property.
            addRow(new VSLColorSelectorRow(tokenResolver, null, resourceManager, resourceManager.getString(MapObjectStatusTemplateEditResources.TRAIL_COLOR_LABEL),
                            resourceManager.getString(MapObjectStatusTemplateEditResources.NO_COLOR_SELECTED_LABEL),
                            resourceManager.getString(MapObjectStatusTemplateEditResources.COLOR_PICKER_TITLE)),
                    "style", new MapStyleStrokeColorValueTransformer(), null);
        }
    }

    @Override
    protected String deleteConfirmationMessage() {
        return resourceManager.getString(MapObjectStatusTemplateEditResources.DELETE_CONFIRMATION);
    }

    @Override
    protected void handleSave(MapObjectStatusTemplate mapObjectStatusTemplate, BaseOndagoAPIService.WriteCallback callback) {
        // A code is only generated when none exists, so saving an existing template keeps its code
        // even if the name changes.
        if (mapObjectStatusTemplate.getCode() == null) {
            // Derive the code from the English name when one is available
            String enName = mapObjectStatusTemplate.getStatusString().get("en");
            if (enName != null) {
                // Only spaces are replaced before upper-casing; for example "Closed for season"
                // becomes "CLOSED_FOR_SEASON". If there is no English name, the code stays null
                // when sent to the service.
                mapObjectStatusTemplate.setCode(enName.replaceAll(" ", "_").toUpperCase());
            }
        }
        mapObjectStatusService.saveMapObjectStatusTemplate(publisherId, mapObjectStatusTemplate, callback);
    }

    @Override
    protected void handleDelete(MapObjectStatusTemplate mapObjectStatusTemplate, BaseOndagoAPIService.WriteCallback callback) {
        // Deletion is by id, and canDelete only allows it for templates that were loaded.
        mapObjectStatusService.deleteMapObjectStatusTemplate(publisherId, mapObjectStatusTemplate.getId(), callback);
    }

    @Override
    protected boolean canSave() {
        // Saving is never blocked here.
        return true;
    }

    @Override
    protected boolean isMultilingual() {
        // Makes the form take values per language, matching the per-language statusString map read
        // in handleSave.
        return true;
    }
}
