/*
 * Loads, saves and deletes form records held in an Evouala datasource as JSON maps, and supplies
 * the row helpers and event processors a form screen uses for them. loadData takes one of three
 * paths: a route query with filters, a datasource query by uuid, or an empty map. Every fetched
 * response goes through processEvoualaAPIResponse, which unwraps the first record's properties.
 * saveData and deleteData wrap flat data as a feature with a properties map and send it through
 * saveToDatasource, using a multipart content type when the form has media fields. All settings
 * come from the constructor and stay fixed: the form, the datasource id, the route and the
 * foreign-list field id and value.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.helper.EvoualaPhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.EvoualaVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerFactory;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.LengthAreaCalculator;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.platform.impl.PlatformObjectComparatorImpl;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.responseprocessor.ImageFieldEvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.ui.generic.EvoualaFormFieldEventProcessor;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Form handler bound to one form and one datasource, whose records are JSONMap values either flat
 * or wrapped as features under a properties key; the datasource id, route and foreign-list field
 * id and value set in the constructor steer every query and save.
 */
public class EvoualaFormHandler implements FormHandler<JSONMap> {

    private final FormService formService;
    private final LogService logService;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final CameraManager cameraManager;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final AssetManager assetManager;
    private final FormValueTransformerFactory formValueTransformerFactory;
    private final AsyncManager asyncManager;
    private final String evoualaServerName;
    private final String evoualaAPIRoute;
    /**
     * A negative value makes loadData resolve an empty map, but only when evoualaAPIRoute is null,
     * since the route path is tried first.
     */
    private final int evoualaDatasourceId;
    private final Form form;
    /**
     * When both this id and the value below are set, they add an EQUAL filter to route queries and
     * overwrite that field's value in prepareDataFieldValue.
     */
    private final String foreignListForeignFieldId;
    private final String foreignListForeignFieldValue;
    private final GenericBitmapFactory bitmapFactory;
    private final FileManager fileManager;

    /**
     * Only stores its arguments and checks none of them; note that the datasource id comes before
     * the route in the parameter list.
     */
    public EvoualaFormHandler (
            FormService formService, LogService logService, ResourceManager resourceManager, AlertManager alertManager,
            CameraManager cameraManager, EvoualaRestAPIService evoualaRestAPIService, AssetManager assetManager,
            FormValueTransformerFactory formValueTransformerFactory, AsyncManager asyncManager, String evoualaServerName,
            int evoualaDatasourceId, String evoualaAPIRoute, Form form, String foreignListForeignFieldId, String foreignListForeignFieldValue,
            GenericBitmapFactory bitmapFactory, FileManager fileManager
    ) {
        this.formService = formService;
        this.logService = logService;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.cameraManager = cameraManager;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.assetManager = assetManager;
        this.formValueTransformerFactory = formValueTransformerFactory;
        this.asyncManager = asyncManager;
        this.evoualaServerName = evoualaServerName;
        this.evoualaAPIRoute = evoualaAPIRoute;
        this.evoualaDatasourceId = evoualaDatasourceId;
        this.form = form;
        this.foreignListForeignFieldId = foreignListForeignFieldId;
        this.foreignListForeignFieldValue = foreignListForeignFieldValue;
        this.bitmapFactory = bitmapFactory;
        this.fileManager = fileManager;
    }

    /**
     * Checks whether the data still needs to be inserted
     *
     * @param newData new data
     * @return is new Data
     */
    @Override
    public boolean isNewData(JSONMap newData) {
        // The service decides from the map's content whether the record must be inserted rather
        // than updated.
        return evoualaRestAPIService.isDataNeedToBeInserted(newData);
    }

    /**
     * load the form
     *
     * @param data data
     * @return Promise<Form>
     */
    @Override
    public Promise<Form> loadForm(JSONMap data) {
        // Resolves at once with the form given to the constructor, which may be null; the data
        // argument is not read.
        return Promise.resolve(this.form);
    }

    /**
     * Load the data
     *
     * @param id Data ID
     * @return Promise<JSONMap>
     */
    @Override
    public Promise<JSONMap> loadData(String id) {
        // Branch order matters: a null id wins, then a non-null route, then a non-negative
        // datasource id, else an empty map.
        return new Promise<>(callback -> {
            // Empty form
            if (id == null) {
                // A null id means a new record, so no request is made.
                callback.resolve(new SimpleJSONMap());
            } else if (this.evoualaAPIRoute != null) { // Query data

                // Variables needed
                List<EvoualaAPIResponseProcessor> fieldProcessors = extractFieldProcessorsFromForm(form);
                // Holds the foreign-list filter, if configured, plus a uuid filter for this id.
                List<EvoualaRestAPIService.QueryFilter> queryFilters = prepareQueryDatasourceFromRouteFilters(id);

                // Do Query
                this.evoualaRestAPIService.queryDatasourceFromRoute(
                        this.evoualaAPIRoute,
                        queryFilters,
                        this.evoualaDatasourceId,
                        fieldProcessors,
                        new EvoualaRestAPIService.QueryCallback() {
                            @Override
                            public void handleSuccess(JSONMap response, boolean isFromServer) {
                                // Only a response from the server gets the fallback search below;
                                // a response not from the server is processed as it is.
                                if (isFromServer) {

                                    // Get array from online response
                                    JSONMap data = response.getMap("data");
                                    JSONList recordList = null;
                                    // Features are checked before records, and an empty list
                                    // counts as not found, so both empty lists leave recordList
                                    // null.
                                    if (data != null && data.hasField("features") && data.getList("features").size() > 0) {
                                        recordList = data.getList("features");
                                    } else if (data != null && data.hasField("records") && data.getList("records").size() > 0) {
                                        recordList = data.getList("records");
                                    }

                                    // Records were found for this id, or there is no data map to search
                                    if (recordList != null || data == null) {
                                        // Process the response
                                        processEvoualaAPIResponse(response, callback);
                                        // Returning here skips the second, unfiltered query.
                                        return;
                                    }

                                    // Nothing found by uuid: load all data and keep
                                    // only the records whose id matches
                                    List<EvoualaRestAPIService.QueryFilter> queryFilters = prepareQueryDatasourceFromRouteFilters(null);
                                    // Same route without the uuid filter, so only the foreign-list
                                    // filter applies; with no foreign-list field configured the
                                    // filter list is empty and the whole route is queried.
                                    evoualaRestAPIService.queryDatasourceFromRoute(evoualaAPIRoute, queryFilters, evoualaDatasourceId, fieldProcessors, new EvoualaRestAPIService.QueryCallback() {
                                        @Override
                                        public void handleSuccess(JSONMap response, boolean isFromServer) {

                                            // Get array from online response
                                            JSONMap data = response.getMap("data");
                                            JSONList recordList = null;
                                            if (data != null && data.hasField("features") && data.getList("features").size() > 0) {
                                                recordList = data.getList("features");
                                            } else if (data != null && data.hasField("records") && data.getList("records").size() > 0) {
                                                recordList = data.getList("records");
                                            }

                                            // Remove the records whose id does not
                                            // match the requested one
                                            if (recordList != null) {
                                                // Matches are collected first and removed
                                                // afterwards, so the list is not changed while its
                                                // indices are being walked.
                                                List<JSONMap> objectsToBeRemoved = new ArrayList<>();
                                                for(int i=0;i<recordList.size();i++) {
                                                    JSONMap record = recordList.getMap(i);
                                                    if(!isIdEquals(record, id)) {
                                                        objectsToBeRemoved.add(record);
                                                    }
                                                }
                                                for (JSONMap objectToBeRemoved : objectsToBeRemoved) {
                                                    recordList.remove(objectToBeRemoved);
                                                }
                                            }

                                            // If nothing matched, the list is now empty and
                                            // processEvoualaAPIResponse resolves an empty map, as
                                            // long as the status is 1.
                                            processEvoualaAPIResponse(response, callback);
                                        }

                                        @Override
                                        public void handleFailure(OndagoError error) {
                                            // The error of the second query is passed on
                                            // unchanged.
                                            callback.reject(error);
                                        }
                                    });
                                } else {
                                    processEvoualaAPIResponse(response, callback);
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                callback.reject(error);
                            }
                        });
            } else if (this.evoualaDatasourceId >= 0) { // Query data

                // Variables needed
                List<EvoualaAPIResponseProcessor> fieldProcessors = extractFieldProcessorsFromForm(form);
                // A one-element list holding only the requested id.
                List<String> uuids = ArrayUtils.newList(new String[]{id});

                // Do Query
                this.evoualaRestAPIService.queryDatasource(
                this.evoualaServerName,
                this.evoualaDatasourceId,
                uuids,
                fieldProcessors,
                null,
                null,
                new EvoualaRestAPIService.QueryCallback() {
                    @Override
                    public void handleSuccess(JSONMap response, boolean isFromServer) {
                        // Process the response
                        processEvoualaAPIResponse(response, callback);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        callback.reject(error);
                    }
                });
            } else {
                // Neither a route nor a usable datasource id: the form opens empty.
                callback.resolve(new SimpleJSONMap());
            }
        });
    }

    /**
     * Builds EQUAL filters, the foreign-list filter first and then the uuid filter. For example,
     * foreign field "p" with value "42" and id "abc" give [p = 42, uuid = abc]. With a null id and
     * no foreign field the list is empty.
     */
    private List<EvoualaRestAPIService.QueryFilter> prepareQueryDatasourceFromRouteFilters(String id) {
        List<EvoualaRestAPIService.QueryFilter> queryFilters = new ArrayList<>();
        if (this.foreignListForeignFieldId != null && this.foreignListForeignFieldValue != null) {
            queryFilters.add(new EvoualaRestAPIService.QueryFilter(this.foreignListForeignFieldId, EvoualaRestAPIService.QueryFilterOperator.EQUAL, this.foreignListForeignFieldValue));
        }
        if (id != null) {
            queryFilters.add(new EvoualaRestAPIService.QueryFilter("uuid", EvoualaRestAPIService.QueryFilterOperator.EQUAL, id));
        }
        return queryFilters;
    }

    /**
     * Looks for the record's id under the top-level id, then the top-level uuid, then
     * properties.uuid, and compares its string form, so a numeric id 7 matches "7". A null
     * requested id never matches.
     */
    private boolean isIdEquals(JSONMap properties, String _id) {

        if (_id == null) {
            return false;
        }

        Object id = null;

        // Use the id if present, otherwise the uuid
        id = properties.get("id");

        if (id == null) {
            id = properties.get("uuid");
        }

        // Fall back to the uuid inside the record properties
        if (id == null) {
            if ((properties.hasField("properties") && properties.getMap("properties").hasField("uuid"))) {
                id = properties.getMap("properties").get("uuid");
            }
        }
        return (id != null && _id.equals(id.toString()));
    }

    @Override
    public Promise<JSONMap> saveData(final JSONMap newData, Form _form) {
        return new Promise<>(callback -> {
            JSONMap data = newData;
            if (data != null) {

                // A flat map such as {name:"x"} becomes {properties:{name:"x"}}, which
                // calculateAutomaticField needs in order to write geometry_length.
                if (!data.hasField("properties")) {
                    JSONMap jsonMap = new SimpleJSONMap();
                    jsonMap.set("properties", data);
                    data = jsonMap;
                }

                final JSONMap feature = calculateAutomaticField(data);
                // The datasource id is written onto every saved feature, wrapped or not.
                feature.set("datasourceId", evoualaDatasourceId);

                // The form id comes from the argument here, not from the form field, and is null
                // when no form is passed.
                String formId = _form != null ? _form.getId() : null;

                // The one-element feature list goes in the fourth argument and null in the fifth;
                // deleteData swaps these and passes true for the second boolean, and that is the
                // only difference between the two calls.
                evoualaRestAPIService.saveToDatasource(
                        evoualaServerName,
                        evoualaDatasourceId,
                        formId,
                        ArrayUtils.newList(new JSONMap[]{feature}),
                        null,
                        true,
                        false,
                        isMultipartRequestContentTypeWhenSavingRequired(),
                        new EvoualaRestAPIService.SaveCallback() {
                            @Override
                            public void handleSuccess() {
                                callback.resolve(feature);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                callback.reject(error);
                            }
                        }
                );
            } else {
                callback.resolve(null);
            }
        });
    }

    /**
     * Delete Data and resolve the promise with null
     *
     * @param data data
     * @return Promise<Void>
     */
    @Override
    public Promise<Void> deleteData(final JSONMap data) {
        // data must be non-null, since it is read without a check.
        return new Promise<>(callback -> {
            JSONMap feature = data;

            // Only a flat map gets wrapped, and only a wrapped map gets datasourceId added here; a
            // map that already has properties is sent as it is.
            if (!feature.hasField("properties")) {
                feature = new SimpleJSONMap();
                feature.set("properties", data);

                // Include datasourceId
                feature.set("datasourceId", evoualaDatasourceId);
            }

            // Get Properties out of the feature
            JSONMap properties = data.getMap("properties");

            // The id is copied only when data itself carries a properties map, with uuid taking
            // priority over the local id.
            if (properties != null) {

                // Use the uuid as id if present
                if (properties.hasField("uuid")) {
                    data.set("id", properties.get("uuid"));
                } else if (properties.hasField("id")) {

                    // Otherwise use the local id
                    data.set("id", properties.get("id"));
                }
            }

            // Uses the form given to the constructor, since deleteData receives no form.
            String formId = form != null ? form.getId() : null;

            evoualaRestAPIService.saveToDatasource(
                    evoualaServerName,
                    evoualaDatasourceId,
                    formId,
                    null,
                    ArrayUtils.newList(new JSONMap[]{feature}),
                    true,
                    true,
                    isMultipartRequestContentTypeWhenSavingRequired(),
                    new EvoualaRestAPIService.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            callback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            callback.reject(error);
                        }
                    }
            );
        });
    }

    @Override
    public void prepareDataFieldValue(JSONMap data, FormField formField) {
        if (formField != null && data != null) {
            // Works on the properties map when the data is a feature, so both flat and wrapped
            // records are handled.
            JSONMap value = data.hasField("properties") ? data.getMap("properties") : data;

            final FormField.DataFormatType dataFormatType = formField.getDataFormatType();
            if (dataFormatType != null) {
                final Object curValue = value.get(formField.getId());
                // DOUBLE: Integer 2 becomes 2.0, "3.5" becomes 3.5, and a string that will not
                // parse, such as "abc", becomes 0.0.
                if (FormField.DataFormatType.DOUBLE.equals(dataFormatType)) {
                    if (curValue instanceof Integer) {
                        value.set(formField.getId(), ((Integer)curValue).doubleValue());
                    } else if (curValue instanceof String) {
                        double dbl;
                        try {
                            dbl = Double.parseDouble((String)curValue);
                            value.set(formField.getId(), dbl);
                        } catch (final Exception e) {
                            value.set(formField.getId(), 0d);
                        }
                    }
                } else if (FormField.DataFormatType.INTEGER.equals(dataFormatType) || FormField.DataFormatType.LONG.equals(dataFormatType)) {
                    // A Double is truncated, so 2.9 becomes 2; this applies to LONG fields as
                    // well.
                    if (curValue instanceof Double) {
                        value.set(formField.getId(), ((Double)curValue).intValue());
                    } else if (curValue instanceof String) {
                        int integerValue;
                        try {
                            long longValue = Long.parseLong((String)curValue);
                            // The cast test is true only when the value falls outside int range;
                            // so "5000000000" on a LONG field is stored as a long, while "42" is
                            // stored as an int.
                            if (FormField.DataFormatType.LONG.equals(dataFormatType) && (int) longValue != longValue) {
                                value.set(formField.getId(), longValue);
                            } else {
                                // For an INTEGER field a value beyond int range makes parseInt
                                // throw, so "5000000000" ends up as 0.
                                integerValue = Integer.parseInt((String)curValue);
                                value.set(formField.getId(), integerValue);
                            }
                        } catch (final Exception e) {
                            value.set(formField.getId(), 0);
                        }
                    }
                }
            }

            // Runs after the type conversion, so the foreign-list value always wins for that
            // field; the field id must be non-null.
            if (this.foreignListForeignFieldId != null && formField.getId().equals(this.foreignListForeignFieldId)) {
                value.set(formField.getId(), this.foreignListForeignFieldValue);
            }
        }
    }

    @Override
    public Promise<Void> adjustVSLContent(JSONMap data, Form _form, VerticalScrollLayoutControl verticalScrollLayoutControl, EditMapWorkflowController editMapWorkflowController) {
        // Nothing to adjust: resolves immediately without touching the layout.
        return Promise.resolve(null);
    }

    @Override
    public FormFieldEventProcessor getFormFieldEventProcessor(FormField formField, JSONMap data) {
        // A new processor is built on each call, using the data passed in.
        return new EvoualaFormFieldEventProcessor(formService, logService, new PlatformObjectComparatorImpl(), null, data);
    }

    @Override
    public VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(Form _form, JSONMap data, ForeignListPreClickDefaultCallback.ForeignListSaveFormController foreignListSaveFormController) {
        // The form and data arguments are not used; only the shared alert and resource managers
        // and the save controller are passed on.
        return new ForeignListPreClickDefaultCallback(alertManager, resourceManager, foreignListSaveFormController);
    }

    @Override
    public BasePhotoControllerHelper getPhotoControllerHelper(VSLImageGalleryRow galleryRow, FormField formField, JSONMap data) {
        // Builds a new photo helper for each gallery row, sharing this handler's camera, bitmap
        // and async managers.
        return new EvoualaPhotoControllerHelper(resourceManager, alertManager, cameraManager, formValueTransformerFactory, galleryRow, data, formField, bitmapFactory, asyncManager);
    }

    @Override
    public BaseVideoRecordControllerHelper getVideoRecordControllerHelper(VSLVideoRecordGalleryRow row, FormField field, JSONMap data) {
        // Builds a new video helper for each row, using the same managers plus the file manager.
        return new EvoualaVideoRecordControllerHelper(resourceManager, alertManager, cameraManager, formValueTransformerFactory, row, data, field, this.fileManager);
    }

    /**
     * Resolves the callback with one record or rejects it with error_loading_data; a status other
     * than 1, or no status field, always rejects. With a data map, records are preferred and
     * features are used when records are missing or empty. Only the first record is used, and its
     * properties map is returned when it has one. For example, {status:1,
     * data:{features:[{properties:{a:1}}]}} resolves {a:1}.
     */
    private void processEvoualaAPIResponse(JSONMap onlineResponse, Promise.PromiseCallback<JSONMap> callback) {
        if (onlineResponse.hasField("status")) {
            final int status = onlineResponse.getInt("status");
            if (status == 1) {
                JSONMap map = onlineResponse.getMap("data");
                JSONList recordsList;
                if (map != null) {
                    recordsList = map.getList("records");
                    if (recordsList == null || recordsList.size() == 0) {
                        recordsList = map.getList("features");
                    }
                    if (recordsList != null && recordsList.size() > 0) {
                        map = recordsList.getMap(0);
                        JSONMap result;
                        if (map.hasField("properties")) {
                            result = map.getMap("properties");
                        } else {
                            result = map;
                        }
                        callback.resolve(result);
                    } else {
                        // A successful response with no records gives an empty map, not an error.
                        callback.resolve(new SimpleJSONMap());
                    }
                } else {
                    // Without a data map, features are read from the top level of the response,
                    // and an empty or missing list is an error.
                    recordsList = onlineResponse.getList("features");
                    if (recordsList != null && recordsList.size() > 0) {
                        map = recordsList.getMap(0).getMap("properties");
                        if (map != null) {
                            callback.resolve(map);
                        } else {
                            // A first feature without properties is returned whole.
                            callback.resolve(recordsList.getMap(0));
                        }
                    } else {
                        callback.reject(new OndagoError("error_loading_data", null));
                    }
                }
            } else {
                callback.reject(new OndagoError("error_loading_data", null));
            }
        } else {
            callback.reject(new OndagoError("error_loading_data", null));
        }
    }

    /**
     * Collects the ids of all IMAGES fields into a single image processor passed to the queries;
     * with no form, no fields or no image fields, the list is empty.
     */
    private List<EvoualaAPIResponseProcessor> extractFieldProcessorsFromForm(Form form) {
        List<String> imageFieldIds = new ArrayList<>();
        if (form != null) {
            List<FormField> fields = form.getFields();
            if (fields != null) {
                for(FormField field : fields) {
                    if (FormField.Type.IMAGES.equals(field.getType())) {
                        imageFieldIds.add(field.getId());
                    }
                }
            }
        }

        List<EvoualaAPIResponseProcessor> fieldProcessors = new ArrayList<>();
        if (!imageFieldIds.isEmpty()) {
            fieldProcessors.add(new ImageFieldEvoualaAPIResponseProcessor(this.assetManager, imageFieldIds));
        }

        return fieldProcessors;
    }

    /**
     * For a LineString geometry, stores the line's length in properties.geometry_length, truncated
     * to an int, so 152.9 becomes 152. Other geometry types and features without geometry are
     * returned unchanged. It changes the given map in place and requires a properties map, a type
     * string and Double coordinates.
     */
    private JSONMap calculateAutomaticField(JSONMap feature) {
        if (feature.hasValue("geometry")) {
            JSONMap geometry = feature.getMap("geometry");
            if (geometry.getString("type").equals("LineString")) {
                final JSONList coordinateList = geometry.getList("coordinates");
                final ArrayList<Location> locationList = new ArrayList<>();
                // Each coordinate pair is read with index 1 as latitude and index 0 as longitude,
                // the reverse of the Location argument order.
                for (int i = 0 ; i < coordinateList.size() ; i++) {
                    // Latitude, Longitude
                    locationList.add(new Location(
                            ((Double) coordinateList.getList(i).get(1)).doubleValue(),
                            ((Double) coordinateList.getList(i).get(0)).doubleValue()
                            ));
                }

                LengthAreaCalculator areaCalculator = new LengthAreaCalculator();
                double length = areaCalculator.getLength(locationList);
                feature.getMap("properties").set("geometry_length", (int) length);
            }
        }
        return feature;
    }

    /**
     * True as soon as any field of the constructor's form is IMAGES, AUDIO_RECORD or VIDEO_RECORD;
     * false for a null form or field list. saveData checks this form, not the one passed to it.
     */
    private boolean isMultipartRequestContentTypeWhenSavingRequired() {
        if (this.form != null) {
            List<FormField> fields = this.form.getFields();
            if (fields != null) {
                for(FormField field : fields) {
                    if (FormField.Type.IMAGES.equals(field.getType()) ||
                        FormField.Type.AUDIO_RECORD.equals(field.getType()) ||
                        FormField.Type.VIDEO_RECORD.equals(field.getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
