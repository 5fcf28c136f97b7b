/*
 * Drives a detail form backed by an Evouala datasource: it builds the form's rows from a JSONMap
 * record and sends saves and deletes through EvoualaRestAPIService. The record either arrives
 * ready-made as featureProperties or is fetched by featureId in loadFormData. The fetch passes
 * image-field response processors to the query, and the result then goes to createFormRowsForForm.
 * There each field value is coerced to its data format, bound to a row, and optionally wired to
 * value-changed actions and a debounced auto-save. The same data map is handed to the row factory,
 * the bindings, the event processor and the photo helpers, and it is this map that saveFormData
 * wraps and sends.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.application.helper.EvoualaPhotoControllerHelper;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.FormBinding;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerFactory;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.controller.form.model.JSONMapFormModel;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gis.LengthAreaCalculator;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;
import com.raldelio.ondagocommon.model.form.FormTab;
import com.raldelio.ondagocommon.platform.impl.PlatformObjectComparatorImpl;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.responseprocessor.ImageFieldEvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.DetailDataController;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class EvoualaDatasourceDataController implements DetailDataController<JSONMap> {

    private final VSLRowFactory vslRowFactory;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final FormService formService;
    private final LogService logService;
    private final GenericBitmapFactory bitmapFactory;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final CameraManager cameraManager;

    private final AssetManager assetManager;

    private final FormValueTransformerFactory formValueTransformerFactory;
    private final AsyncManager asyncManager;

    private final Form form;

    /**
     * Sent with every query, save and delete, and written into saved records as "datasourceId".
     */
    private final int evoualaDatasourceId;

    /**
     * Null when the controller was built with featureProperties; otherwise the record id passed to
     * the datasource query, or null for a new entry.
     */
    private final String featureId;
    private final JSONMap featureProperties;
    /**
     * When a form field's id equals this, adjustFieldValueForFormField overwrites that field's
     * value with foreignListForeignFieldValue, even when the value is null.
     */
    private final String foreignListForeignFieldId;
    private final Integer foreignListForeignFieldValue;

    private final String evoualaServername;

    /**
     * One Timer per controller; its single background thread runs the auto-save tasks scheduled in
     * createFormRowsForForm.
     */
    Timer asyncSaveTimer = new Timer();
    /**
     * The pending auto-save task, shared by every row's listener; each change cancels the previous
     * task, so a burst of edits ends in one save.
     */
    TimerTask saveTask = null;

    /**
     * @param featureProperties data shown in the form; nothing is loaded from the datasource
     */
    public EvoualaDatasourceDataController(VSLRowFactory vslRowFactory, EvoualaRestAPIService evoualaRestAPIService, FormService formService, LogService logService, GenericBitmapFactory bitmapFactory, ResourceManager resourceManager, AlertManager alertManager, CameraManager cameraManager, AssetManager assetManager, FormValueTransformerFactory formValueTransformerFactory, AsyncManager asyncManager, Form form, int evoualaDatasourceId, JSONMap featureProperties, String foreignListForeignFieldId, Integer foreignListForeignFieldValue, String evoualaServername) {
        this.vslRowFactory = vslRowFactory;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.formService = formService;
        this.logService = logService;
        this.bitmapFactory = bitmapFactory;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.cameraManager = cameraManager;
        this.assetManager = assetManager;
        this.formValueTransformerFactory = formValueTransformerFactory;
        this.asyncManager = asyncManager;
        this.form = form;
        this.evoualaDatasourceId = evoualaDatasourceId;

        // With featureId null and featureProperties set, loadFormData never queries the
        // datasource.
        this.featureId = null;
        this.featureProperties = featureProperties;
        this.foreignListForeignFieldId = foreignListForeignFieldId;
        this.foreignListForeignFieldValue = foreignListForeignFieldValue;
        this.evoualaServername = evoualaServername;
    }

    /**
     * @param featureId id of the record to load from the datasource; null starts a new entry
     */
    public EvoualaDatasourceDataController(VSLRowFactory vslRowFactory, EvoualaRestAPIService evoualaRestAPIService, FormService formService, LogService logService, GenericBitmapFactory bitmapFactory, ResourceManager resourceManager, AlertManager alertManager, CameraManager cameraManager, AssetManager assetManager, FormValueTransformerFactory formValueTransformerFactory, AsyncManager asyncManager, Form form, int evoualaDatasourceId, String featureId, String foreignListForeignFieldId, Integer foreignListForeignFieldValue, String evoualaServername) {
        this.vslRowFactory = vslRowFactory;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.formService = formService;
        this.logService = logService;
        this.bitmapFactory = bitmapFactory;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.cameraManager = cameraManager;
        this.assetManager = assetManager;
        this.formValueTransformerFactory = formValueTransformerFactory;
        this.asyncManager = asyncManager;
        this.form = form;
        this.evoualaDatasourceId = evoualaDatasourceId;

        this.featureId = featureId;
        // featureProperties null sends loadFormData down the query path, where a null featureId
        // yields an empty record.
        this.featureProperties = null;
        this.foreignListForeignFieldId = foreignListForeignFieldId;
        this.foreignListForeignFieldValue = foreignListForeignFieldValue;
        this.evoualaServername = evoualaServername;
    }

    @Override
    public boolean isNewData(JSONMap detailData) {
        // The new-versus-existing decision is left entirely to the service.
        return evoualaRestAPIService.isDataNeedToBeInserted(detailData);
    }

    @Override
    public void loadFormData(VerticalScrollLayoutControl vsl, VSLForeignListRow.PreClickCallback foreignListPreClickCallback, final FormLoadedCallback<JSONMap> callback) {
        if (featureProperties != null) {
            // Rows are built synchronously, so the callback fires before this method returns, and
            // the given map itself is passed back as the detail data.
            callback.handleSuccess(createFormRowsForForm(form, featureProperties, foreignListPreClickCallback), featureProperties);
        } else {
            // Processors are built before the query so the response can be post-processed for the
            // form's image fields.
            final List<EvoualaAPIResponseProcessor> fieldProcessors = extractFieldProcessorsFromForm(form);

            loadData(featureId, fieldProcessors, new DataLoadedCallback<JSONMap>() {
                @Override
                public void handleSuccess(JSONMap data) {
                    List<FormRow> rows = createFormRowsForForm(form, data, foreignListPreClickCallback);

                    callback.handleSuccess(rows, data);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        }
    }

    @Override
    public void saveFormData(JSONMap data, final DataSavedCallback callback) {
        // A null map counts as a successful save, and nothing is sent.
        if (data != null) {
            JSONMap newData = data;
            //If data is json of "properties".This is to support query from evouala's geojson data source
            if (!data.hasField("properties")) {
                JSONMap temp = new SimpleJSONMap();
                temp.set("properties", data);
                newData = temp;
            }

            // calculateAutomaticField looks for "geometry" at the top level, so a length is only
            // added when the caller passed "geometry" next to "properties"; a freshly wrapped flat
            // record has no top-level geometry.
            newData = calculateAutomaticField(newData);

            // datasourceId goes on the outer map, beside "properties", not inside it.
            newData.set("datasourceId", evoualaDatasourceId);

            String formId = form != null ? form.getId() : null;

            // The single record is passed as the first list and the second list is null, whereas
            // deleteFormData uses the reverse order; multipart is requested when the form has
            // image or audio fields.
            evoualaRestAPIService.saveToDatasource(evoualaServername, evoualaDatasourceId, formId, ArrayUtils.newList(newData), null, true, false, isMultipartRequestContentTypeWhenSavingRequired(), new EvoualaRestAPIService.SaveCallback() {
                @Override
                public void handleSuccess() {
                    callback.handleSuccess();
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            callback.handleSuccess();
        }
    }

    private JSONMap calculateAutomaticField(JSONMap data) {
        // Only LineString geometries get a length; any other geometry type, or a map without
        // geometry, is returned untouched.
        if (data.hasValue("geometry") && data.getMap("geometry").getString("type").equals("LineString")) {
            JSONList arrayCoordinate = data.getMap("geometry").getList("coordinates");
            //json in this format:
            //"coordinates": [
            // 	 [100.0, 0.0],
            // 	 [101.0, 1.0]
            // ]
            //convert to ArrayList<Location>
            ArrayList<Location> coordinateLocation = new ArrayList<Location>();
            for (int i = 0; i < arrayCoordinate.size(); i++) {
                // GeoJSON pairs are longitude first, so index 1 is passed as the first Location
                // argument and index 0 as the second; each pair must hold Double values for the
                // casts.
                coordinateLocation.add(new Location((Double)(arrayCoordinate.getList(i).get(1)), (Double)(arrayCoordinate.getList(i).get(0))));
            }
            // The length comes from LengthAreaCalculator over the points in order.
            double geometry_length = new LengthAreaCalculator().getLength(coordinateLocation);
            // The length is truncated to int, e.g. 1234.9 becomes 1234, and the map must already
            // contain "properties".
            data.getMap("properties").set("geometry_length", (int)geometry_length);
        }

        return data;
    }

    @Override
    public void deleteFormData(JSONMap data, final DataSavedCallback callback) {
        // data must not be null, because hasField is called on it directly.
        JSONMap newData = data;
        //If data is json of "properties". This is to support query from evouala's geojson data source
        if (!data.hasField("properties")) {
            // Only a flat record is wrapped, and only then is datasourceId added.
            newData = new SimpleJSONMap();
            newData.set("properties", data);
            newData.set("datasourceId", evoualaDatasourceId);
        }

        //Update id based on uuid or id
        if (data.hasField("uuid")) {
            newData.set("id", data.get("uuid"));
        } else if (data.hasField("id")) {
            newData.set("id", data.get("id"));
        }

        String formId = form != null ? form.getId() : null;

        // The record is passed as the second list with the first list null, and the second flag is
        // true, unlike in saveFormData.
        evoualaRestAPIService.saveToDatasource(evoualaServername, evoualaDatasourceId, formId, null, ArrayUtils.newList(newData), true, true, isMultipartRequestContentTypeWhenSavingRequired(), new EvoualaRestAPIService.SaveCallback() {
            @Override
            public void handleSuccess() {
                callback.handleSuccess();
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    @Override
    public void fillDataFromBarcodeData(JSONMap data, Map<String, String> barcodeData) {
        // A null map is ignored, but barcodeData and each of its values must be non-null.
        if (data != null) {
            for (Map.Entry<String, String> entry : barcodeData.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // Empty barcode values are skipped, so they never blank a field already filled in.
                if (!value.isEmpty()) {
                    data.put(key, value);
                }
            }
        }
    }

    private void loadData(String uuid, List<EvoualaAPIResponseProcessor> fieldProcessors, final DataLoadedCallback<JSONMap> callback) {
        // A null id means a new entry, so an empty map is returned without a query.
        if (uuid == null) {
            callback.handleSuccess(new SimpleJSONMap());
        } else {
            evoualaRestAPIService.queryDatasource(evoualaServername, evoualaDatasourceId, ArrayUtils.newList(uuid), fieldProcessors, null, null, new EvoualaRestAPIService.QueryCallback() {
                @Override
                public void handleSuccess(JSONMap data, boolean isCancelled) {
                    // Two response shapes are accepted when status is 1: a "data" map with a
                    // "records" list gives its first record, and a GeoJSON "features" list gives
                    // the first feature's properties. Any other status, or a missing status, is a
                    // failure.
                    if (data.hasField("status")) {
                        if (data.getInt("status") == 1) {
                            JSONMap data2 = data.getMap("data");
                            if (data2 != null) {
                                JSONList dataList = data2.getList("records");
                                if (dataList != null && dataList.size() > 0) {
                                    // Only the first record is used, since the query asks for one
                                    // id.
                                    callback.handleSuccess(dataList.getMap(0));
                                } else {
                                    // An empty or missing "records" list succeeds with an empty
                                    // map, while an empty "features" list fails at the branch
                                    // below.
                                    callback.handleSuccess(new SimpleJSONMap());
                                }
                            } else {
                                JSONList featuresList = data.getList("features");
                                if (featuresList != null && featuresList.size() > 0) {
                                    JSONMap feature = featuresList.getMap(0);

                                    JSONMap properties = feature.getMap("properties");

                                    callback.handleSuccess(properties);
                                } else {
                                    callback.handleFailure(new OndagoError("error_loading_data", null));
                                }
                            }
                        } else {
                            callback.handleFailure(new OndagoError("error_loading_data", null));
                        }
                    } else {
                        callback.handleFailure(new OndagoError("error_loading_data", null));
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        }
    }

    /**
     * Builds one FormRow per supported field and then, if the form defines tabs, regroups them
     * behind tab header rows.
     */
    private List<FormRow> createFormRowsForForm(Form form, final JSONMap data, VSLForeignListRow.PreClickCallback foreignListPreClickCallback) {
        List<FormRow> formRows = new ArrayList<>();
        // A final alias of the initial list, captured by the auto-save tasks; formRows is
        // reassigned when tabs exist, so the tasks validate the ungrouped list, which has no tab
        // header rows.
        final List<FormRow> formRows2 = formRows;

        // One event processor per build, writing into the same data map the rows are bound to.
        final EvoualaFormFieldEventProcessor formFieldEventProcessor = new EvoualaFormFieldEventProcessor(formService, logService, new PlatformObjectComparatorImpl(), null, new JSONMapFormModel(data));

        if (form != null && form.getFields() != null) {
            for (final FormField field : form.getFields()) {
                // Values are coerced before the row is created, so the row and the binding see the
                // typed value.
                adjustFieldValueForFormField(field, data);

                // The factory can return null for a field, and such a field gets no row, binding
                // or listeners.
                VSLRow row = (VSLRow)vslRowFactory.createRowFromFormField(field, new JSONMapTokenDataObject(null, null, null, null, data, null));
                if (row != null) {
                    row.setRowDividerVisible(field.isRowDividerVisible());
                    // Fields inside a foreign list bind to their parent field's id rather than
                    // their own.
                    String bindingField = field.getForeignListParentFieldId() != null ? field.getForeignListParentFieldId() : field.getId();
                    FormBinding binding = vslRowFactory.createBindingFromVSLRow(row, bindingField, data, field.getDefaultValue(), field.forceDefaultValue());

                    if (binding != null && field.getOnValueChangedEventActions() != null) {
                        binding.addValueChangedListener(new FormBinding.ValueChangedListener() {
                            @Override
                            public void handleValueChanged(Object newValue) {
                                // Actions run in list order for each change, and null entries are
                                // skipped.
                                for (final FormFieldEventAction eventAction : field.getOnValueChangedEventActions()) {
                                    if (eventAction != null) {
                                        formFieldEventProcessor.handleEvent(eventAction, newValue);
                                    }
                                }
                            }
                        });
                    }

                    //Auto Save
                    if (form.isAutoSaved() && binding != null) {
                        binding.addValueChangedListener(new FormBinding.ValueChangedListener() {
                            @Override
                            public void handleValueChanged(Object newValue) {

                                // Debounce: with changes at 0 ms and 1000 ms, the first task is
                                // cancelled and the save runs at about 2500 ms.
                                if (saveTask != null) {
                                    saveTask.cancel();
                                }

                                saveTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        //Loop through all fields and check if they are all valid
                                        for (FormRow row : formRows2) {
                                            // Any invalid binding abandons this save without
                                            // notice; the next change schedules a new attempt.
                                            if (row.getBinding() != null && !row.getBinding().validate()) {
                                                return;
                                            }
                                        }

                                        // Runs on the Timer's thread, and the outcome of the save
                                        // is not reported anywhere.
                                        saveFormData(data, new DataSavedCallback() {
                                            @Override
                                            public void handleSuccess() {
                                            }

                                            @Override
                                            public void handleFailure(OndagoError error) {
                                            }
                                        });
                                    }
                                };

                                asyncSaveTimer.schedule(saveTask, 1500);
                            }
                        });
                    }

                    // A row is kept even when it has no binding; such rows are skipped by the
                    // auto-save validation.
                    formRows.add(new FormRow(row, binding, field));

                    // Foreign list rows get the caller's pre-click callback, and image gallery
                    // rows get a photo helper tied to the same data map and field.
                    if (row instanceof VSLForeignListRow) {
                        VSLForeignListRow foreignListRow = (VSLForeignListRow)row;
                        foreignListRow.setPreClickCallback(foreignListPreClickCallback);
                    } else if (row instanceof VSLImageGalleryRow) {
                        VSLImageGalleryRow imageRow = (VSLImageGalleryRow)row;
                        imageRow.setHelper(new EvoualaPhotoControllerHelper(resourceManager, alertManager, cameraManager, formValueTransformerFactory, imageRow, data, field, null, asyncManager));
                    }
                }
            }
        }

        //Now group into tabs
        List<FormRow> formRows3 = new ArrayList<>();
        // Without tabs the rows stay in field order; with tabs the list becomes each tab's header
        // followed by its rows, and then the rows that have no tab.
        if (form != null && form.getTabs() != null) {
            for (FormTab tab : form.getTabs()) {
                List<FormRow> rows2 = new ArrayList<>();

                //Group the rows of this tab
                List<VSLRow> rows = new ArrayList<>();
                for (FormRow formRow : formRows) {
                    // Rows are matched to a tab by exact equality between the tab name and the
                    // row's tab owner.
                    if (tab.getName().equals(formRow.getRow().getTabOwner())) {
                        rows2.add(formRow);
                        rows.add(formRow.getRow());
                    }
                }

                //Add floating tab header in the beginning of group of rows for this tab
                VSLRow tabRow = (VSLRow)vslRowFactory.createTabFromFormTab(tab, rows, true);
                // The header row carries no binding or field.
                formRows3.add(new FormRow(tabRow, null, null));
                formRows3.addAll(rows2);
            }

            //Now add group of rows that are not attached to any tab
            for (FormRow formRow : formRows) {
                List<FormRow> rows3 = new ArrayList<>();

                // A null or empty tab owner counts as no tab; a row whose owner matches no tab
                // name is left out of the regrouped list.
                if (formRow.getRow().getTabOwner() == null || "".equals(formRow.getRow().getTabOwner())) {
                    rows3.add(formRow);
                }

                formRows3.addAll(rows3);
            }

            formRows = formRows3;
        }

        return formRows;
    }

    /**
     * Coerces stored values to the field's data format. DOUBLE turns an Integer into a double, and
     * an unparsable string into 0.0. INTEGER and LONG truncate a Double, e.g. 3.7 becomes 3.
     * Strings are parsed as int for INTEGER and as long for LONG, so "abc" becomes 0.
     */
    private void adjustFieldValueForFormField(FormField field, JSONMap data) {
        // A null field or a null map makes this a no-op.
        if (field != null && data != null) {
            //Special case for int and double
            FormField.DataFormatType dataFormatType = field.getDataFormatType();
            if (dataFormatType != null) {
                Object valueObj = data.get(field.getId());
                if (FormField.DataFormatType.DOUBLE.equals(dataFormatType)) {
                    // Only Integer and String values are converted; a Long or a Double, for
                    // example, is left as it is.
                    if (valueObj instanceof Integer) {
                        data.set(field.getId(), ((Integer)valueObj).doubleValue());
                    } else if (valueObj instanceof String) {
                        try {
                            double v = Double.parseDouble((String)valueObj);
                            data.set(field.getId(), v);
                        } catch (Exception ex) {
                            data.set(field.getId(), 0.0d);
                        }
                    }
                } else if (FormField.DataFormatType.INTEGER.equals(dataFormatType) || FormField.DataFormatType.LONG.equals(dataFormatType)) {
                    boolean isLong = FormField.DataFormatType.LONG.equals(dataFormatType);
                    if (valueObj instanceof Double) {
                        if (isLong) {
                            // A whole Double stays an Integer when it fits, e.g. 3.0 becomes 3,
                            // while 5.0E9 becomes a Long.
                            data.set(field.getId(), toIntegralValue(((Double)valueObj).longValue()));
                        } else {
                            // Java's narrowing saturates, so 3.0E10 becomes 2147483647.
                            data.set(field.getId(), ((Double)valueObj).intValue());
                        }
                    } else if (valueObj instanceof String) {
                        try {
                            if (isLong) {
                                data.set(field.getId(), toIntegralValue(Long.parseLong((String)valueObj)));
                            } else {
                                int v = Integer.parseInt((String)valueObj);
                                data.set(field.getId(), v);
                            }
                        } catch (Exception ex) {
                            // Any parse failure, including "3.5" for INTEGER, stores an Integer 0,
                            // even for LONG fields.
                            data.set(field.getId(), 0);
                        }
                    }
                }
            }

            //Init foreign field
            if (foreignListForeignFieldId != null) {
                if (field.getId().equals(foreignListForeignFieldId)) {
                    data.set(field.getId(), foreignListForeignFieldValue);
                }
            }
        }
    }

    /**
     * Keeps an Integer when the value fits in int, otherwise a Long.
     */
    private static Object toIntegralValue(long v) {
        // For example, 2147483647 stays an Integer, while 2147483648 becomes a Long.
        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
            return Integer.valueOf((int)v);
        }
        return Long.valueOf(v);
    }

    private List<EvoualaAPIResponseProcessor> extractFieldProcessorsFromForm(Form form) {
        List<String> imageFieldIds = new ArrayList<>();

        if (form != null) {
            List<FormField> fields = form.getFields();
            if (fields != null) {
                for (FormField field : fields) {
                    // All image fields share one processor, and a form without image fields gets
                    // an empty list.
                    if (FormField.Type.IMAGES.equals(field.getType())) {
                        imageFieldIds.add(field.getId());
                    }
                }
            }
        }

        List<EvoualaAPIResponseProcessor> processors = new ArrayList<>();

        if (!imageFieldIds.isEmpty()) {
            processors.add(new ImageFieldEvoualaAPIResponseProcessor(assetManager, imageFieldIds));
        }

        return processors;
    }

    private boolean isMultipartRequestContentTypeWhenSavingRequired() {
        if (form != null) {
            List<FormField> fields = form.getFields();
            if (fields != null) {
                for (FormField field : fields) {
                    // The first image or audio-record field found is enough to require multipart.
                    if (FormField.Type.IMAGES.equals(field.getType()) || FormField.Type.AUDIO_RECORD.equals(field.getType())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
