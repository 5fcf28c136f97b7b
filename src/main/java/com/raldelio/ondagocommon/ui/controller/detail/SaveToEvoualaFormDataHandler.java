/*
 * Lets a MapObjectMapElement be edited with the JSONMap-based EvoualaFormHandler. Most calls
 * convert the element to GeoJSON through geoJSONService, with the same field mappings, language
 * and id prefix each time, and hand the result to an embedded handler built in the constructor.
 * The form and the element are fixed at construction, so loading returns them directly. Saving is
 * the one call whose result flows back: after the embedded save succeeds, the id and properties
 * held by the converted map are copied onto the element, its map object is synced, and the save is
 * logged to analytics.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerFactory;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;

import java.util.List;

public class SaveToEvoualaFormDataHandler implements FormHandler<MapObjectMapElement>{

    private final AnalyticsManager analyticsManager;

    private final GeoJSONService geoJSONService;

    private final Form form;

    private final MapObjectMapElement mapObjectMapElement;

    /**
     * fieldsMapping, language and idPrefix are passed unchanged to every GeoJSON conversion in
     * this class.
     */
    private final List<DatasourceFieldMapping> fieldsMapping;

    private final String language;

    private final String idPrefix;

    /**
     * Does the actual form work on GeoJSON data; it is created once and shared by all calls.
     */
    private final EvoualaFormHandler embeddedFormHandler;


    public SaveToEvoualaFormDataHandler(AnalyticsManager analyticsManager, FormService formService,
            LogService logService, ResourceManager resourceManager, final AlertManager alertManager,
            final CameraManager cameraManager, EvoualaRestAPIService evoualaRestAPIService,
            GeoJSONService geoJSONService, AssetManager assetManager, FormValueTransformerFactory valueTransformerFactory,
            AsyncManager asyncManager, String applicationId, int serverPort, Form form, String publisherId, String mapId,
            MapObjectMapElement mapObjectMapElement, List<DatasourceFieldMapping> fieldsMapping,
            String language, String idPrefix, GenericBitmapFactory genericBitmapFactory, FileManager fileManager){
        this.analyticsManager = analyticsManager;
        this.geoJSONService = geoJSONService;
        this.form = form;
        this.mapObjectMapElement = mapObjectMapElement;
        this.fieldsMapping = fieldsMapping;
        this.language = language;
        this.idPrefix = idPrefix;
        // Most constructor arguments only serve to build this handler, which receives the same
        // form, with null passed for the argument between serverPort and form.
        this.embeddedFormHandler = new EvoualaFormHandler(formService, logService, resourceManager, alertManager, cameraManager,
                evoualaRestAPIService, assetManager, valueTransformerFactory, asyncManager, applicationId, serverPort,
                null, form, publisherId, mapId, genericBitmapFactory, fileManager);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNewData(MapObjectMapElement data) {
        // The element is converted again on each call, and the embedded handler decides newness
        // from that converted map, not from the element.
        JSONMap geoJSONdata = this.geoJSONService.convertToGeoJSON(data, this.fieldsMapping, this.language, this.idPrefix);
        return this.embeddedFormHandler.isNewData(geoJSONdata);
    }

    @Override
    public Promise<MapObjectMapElement> loadData(String id) {
        // The id is ignored: the element given at construction is returned whatever id is asked
        // for, including null.
        return Promise.resolve(mapObjectMapElement);
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Form> loadForm(final MapObjectMapElement data) {
        // data is ignored and the constructor's form is returned; the embedded handler was built
        // with this same form.
        return Promise.resolve(this.form);
    }

    @Override
    public Promise<Void> adjustVSLContent(MapObjectMapElement data, Form form, VerticalScrollLayoutControl vslControl, EditMapWorkflowController controller) {
        // Each hook converts the element afresh, so its current field values are what the embedded
        // handler sees.
        JSONMap geoJSONdata = this.geoJSONService.convertToGeoJSON(data, this.fieldsMapping, this.language, this.idPrefix);
        return this.embeddedFormHandler.adjustVSLContent(geoJSONdata, form, vslControl, controller);
    }

    /**
     * {@inheritDoc}
     */
    public Promise<MapObjectMapElement> saveData(final MapObjectMapElement data, final Form form) {
        return new Promise<>(callback -> {
            // The converted map is kept in a local so that, after the embedded save, whatever it
            // then holds can be copied back to the element.
            JSONMap georJSONdata = geoJSONService.convertToGeoJSON(data, fieldsMapping, language, idPrefix);
            embeddedFormHandler.saveData(georJSONdata, form).then(
                    data1 -> {
                        // Values are copied back only from a non-null conversion; with null, the
                        // element keeps its values, but the save is still logged and resolved.
                        if(georJSONdata != null) {
                            // The element's id is set from the converted map after the save, so
                            // any id the save placed there reaches the element.
                            data.set("id", georJSONdata.getString("id"));
                            JSONMap properties = georJSONdata.getMap("properties");
                            if(properties != null) {
                                // Each top-level property is written onto the element under its
                                // own key; element keys absent from properties stay untouched.
                                for(String key:properties.keySet()){
                                    data.set(key, properties.get(key));
                                }
                                // Runs once, after all properties are set, and only when a
                                // properties map was present.
                                data.getMapObject().syncInfosWithProperties();
                            }
                        }
                        // The event uses the id and type of the element given at construction, not
                        // those of data. The application id and server name are null when there is
                        // no shared MapContext.
                        analyticsManager.logMapObject("mapObjectSaved",
                                null,
                                null,
                                MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null,
                                MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null,
                                mapObjectMapElement.getId(),
                                mapObjectMapElement.getType());
                        // Resolves with the same element instance, now updated, not with a new
                        // object.
                        callback.resolve(data);
                    }).error(error -> callback.reject(error));
        });
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Void> deleteData(final MapObjectMapElement data) {
        // Deletion is fully delegated; whatever the embedded handler returns for the converted map
        // is returned here.
        JSONMap georJSONdata = geoJSONService.convertToGeoJSON(data, this.fieldsMapping, this.language, this.idPrefix);
        return embeddedFormHandler.deleteData(georJSONdata);
    }

    @Override
    public FormFieldEventProcessor getFormFieldEventProcessor(FormField field, MapObjectMapElement currentAnnotation) {
        JSONMap geoJSONdata = this.geoJSONService.convertToGeoJSON(currentAnnotation, this.fieldsMapping, this.language, this.idPrefix);
        return this.embeddedFormHandler.getFormFieldEventProcessor(field, geoJSONdata);
    }

    @Override
    public VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(Form form, MapObjectMapElement currentAnnotation, ForeignListPreClickDefaultCallback.ForeignListSaveFormController formController) {
        JSONMap geoJSONdata = this.geoJSONService.convertToGeoJSON(currentAnnotation, this.fieldsMapping, this.language, this.idPrefix);
        return this.embeddedFormHandler.getForeignListPreClickCallback(form, geoJSONdata, formController);
    }

    @Override
    public void prepareDataFieldValue(MapObjectMapElement currentAnnotation, FormField field) {
        // Unlike in saveData, the converted map is not copied back onto the element here.
        JSONMap geoJSONdata = this.geoJSONService.convertToGeoJSON(currentAnnotation, this.fieldsMapping, this.language, this.idPrefix);
        this.embeddedFormHandler.prepareDataFieldValue(geoJSONdata, field);
    }

    @Override
    public BasePhotoControllerHelper getPhotoControllerHelper(VSLImageGalleryRow imageGalleryRow, final FormField field, MapObjectMapElement currentAnnotation) {
        JSONMap geoJSONdata = this.geoJSONService.convertToGeoJSON(currentAnnotation, this.fieldsMapping, this.language, this.idPrefix);
        return this.embeddedFormHandler.getPhotoControllerHelper(imageGalleryRow, field, geoJSONdata);
    }

    @Override
    public BaseVideoRecordControllerHelper getVideoRecordControllerHelper(VSLVideoRecordGalleryRow videoRecordGalleryRow, final FormField field, MapObjectMapElement currentAnnotation) {
        JSONMap geoJSONdata = this.geoJSONService.convertToGeoJSON(currentAnnotation, this.fieldsMapping, this.language, this.idPrefix);
        return this.embeddedFormHandler.getVideoRecordControllerHelper(videoRecordGalleryRow, field, geoJSONdata);
    }
}
