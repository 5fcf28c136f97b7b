/*
 * Fetches forms, form style predicates and map-object field values from Firestore, and writes
 * field values back. JSON results go through the V2 converters and are reported through callbacks;
 * a missing match is reported as success with null or an empty list, not as a failure. The class
 * also builds Form models in memory from datasource field lists, DatasourceFieldMapping lists or a
 * flat JSON map. Each source type, together with its hidden, readonly and required flags, decides
 * a FormField's type, data format and validators. buildReadOnlyForm rewrites a built form in place
 * for display. The static helpers read bracketed field names and day counts out of math formula
 * strings.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.CallbackAggregator;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerSpec;
import com.raldelio.ondagocommon.controller.form.validator.MandatoryValueValidator;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2FormConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2FormFieldValueConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2StylePredicateConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldPossibleValue;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.model.form.FormTab;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends the base API service so the load methods can call queryFirestore and the save method can
 * call writeDocumentToFirestore; the form-building methods call neither.
 */
public class FormService extends BaseOndagoAPIService {

    /**
     * Used only by buildFormFromEvoualaDatasourceFieldsMapping, together with tokenResolver, to
     * resolve a mapping's value and default value before field names are pulled from them.
     */
    private final ResourceManager resourceManager;
    private final TokenResolver tokenResolver;
    /**
     * Turns the first matching Firestore form document into a Form; built with the bitmap factory
     * passed to the constructor.
     */
    private final V2FormConverter formConverter;
    /**
     * Converts in both directions: a query result list into FormFieldValue objects when loading,
     * and a single FormFieldValue into a document map when saving.
     */
    private final V2FormFieldValueConverter formFieldValueConverter;
    /**
     * Converts the stylePredicates list of a form document.
     */
    private final V2StylePredicateConverter stylePredicateConverter;

    /**
     * The first five collaborators go to the base service; the converters are created here rather
     * than injected, so each FormService owns its own instances.
     */
    public FormService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, ResourceManager resourceManager, TokenResolver tokenResolver, ApplicationConfiguration applicationConfiguration, GenericBitmapFactory genericBitmapFactory) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
        this.resourceManager = resourceManager;
        this.tokenResolver = tokenResolver;
        this.formConverter = new V2FormConverter(genericBitmapFactory);
        this.formFieldValueConverter = new V2FormFieldValueConverter();
        this.stylePredicateConverter = new V2StylePredicateConverter();
    }

    /**
     * Looks up a form in the top-level forms collection, unlike loadForm, which searches under one
     * publisher. Only the first matching document is converted and any further matches are
     * ignored. No match is reported as success with null rather than as a failure.
     */
    public void loadBasicForm(Form.Type type, Form.UIHook uiHook, String qualifier, final ReadCallback<Form> callback) {

        // A null hook defaults to MAIN, so callers passing null get the same query as callers
        // asking for the main hook.
        if (uiHook == null) {
            uiHook = Form.UIHook.MAIN;
        }

        // Enum names are lowercased before comparison, so stored type and uiHook values must be
        // lower case to match.
        FirestoreQuery query = FirestoreQuery.create("/forms")
                .where("type", FirestoreQuery.Operator.EQUALS, type.toString().toLowerCase())
                .where("uiHook", FirestoreQuery.Operator.EQUALS, uiHook.toString().toLowerCase());

        // A qualifier filters on the nested qualifiers map: with qualifier x the extra condition
        // is qualifiers.x equal to true, so documents lacking that key do not match.
        if (qualifier != null) {
            query.where("qualifiers." + qualifier, FirestoreQuery.Operator.EQUALS, true);
        }

        queryFirestore(query, new ReadCallback<JSONList>() {

            @Override
            public void handleSuccess(JSONList results) {
                // A null callback is tolerated; the query still runs but its result is discarded.
                if (callback != null) {
                    if (results == null || results.isEmpty()) {
                        callback.handleSuccess(null);
                    } else {
                        Form form = formConverter.convert(results.getMap(0));
                        callback.handleSuccess(form);
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Errors from the query are passed through unchanged.
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Reads a form by id from the top-level forms collection and returns only its converted
     * stylePredicates. With a null id no query runs and the callback is never invoked, so callers
     * cannot wait on it in that case.
     */
    public void loadFormStylePredicates(String id, final ReadCallback<List<StylePredicate>> callback) {
        if (id != null) {
            queryFirestore(FirestoreQuery.create("/forms").where("id", FirestoreQuery.Operator.EQUALS, id),
                    new ReadCallback<JSONList>() {

                        @Override
                        public void handleSuccess(JSONList results) {
                            if (callback != null) {

                                if (results == null || results.isEmpty()) {
                                    callback.handleSuccess(null);
                                } else {
                                    // Only the first match is read; any others are ignored.
                                    JSONMap resultsMap = results.getMap(0);

                                    // A form without a stylePredicates entry gives success with
                                    // null, the same as no form at all, so callers cannot tell the
                                    // two cases apart from the result.
                                    if (resultsMap.get("stylePredicates") != null) {
                                        // The entry must be a JSONList, since it is cast before
                                        // conversion.
                                        List<StylePredicate> convertedStylePredicates = stylePredicateConverter.convert((JSONList) resultsMap.get("stylePredicates"));
                                        callback.handleSuccess(convertedStylePredicates);
                                    } else {
                                        callback.handleSuccess(null);
                                    }

                                }
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (callback != null) {
                                callback.handleFailure(error);
                            }
                        }
                    });
        }
    }

    /**
     * Same lookup as loadBasicForm but scoped to the forms subcollection of one publisher, so the
     * same type, hook and qualifier rules apply.
     */
    public void loadForm(String publisherId, Form.Type type, Form.UIHook uiHook, String qualifier, final ReadCallback<Form> callback) {
        // Without a publisher there is no path to query, so the callback gets success with null
        // straight away, before any network work.
        if (publisherId == null) {
            // "fast fail"
            if (callback != null) {
                callback.handleSuccess(null);
            }
        } else {
            if (uiHook == null) {
                uiHook = Form.UIHook.MAIN;
            }

            final FirestoreQuery query = FirestoreQuery.create("/publishers/" + publisherId + "/forms")
                    .where("type", FirestoreQuery.Operator.EQUALS, type.toString().toLowerCase())
                    .where("uiHook", FirestoreQuery.Operator.EQUALS, uiHook.toString().toLowerCase());

            if (qualifier != null) {
                query.where("qualifiers." + qualifier, FirestoreQuery.Operator.EQUALS, true);
            }

            queryFirestore(query, new ReadCallback<JSONList>() {

                @Override
                public void handleSuccess(JSONList results) {
                    if (callback != null) {
                        // Null or empty results give success with null; otherwise only the first
                        // document is converted.
                        if (results != null && !results.isEmpty()) {
                            Form form = formConverter.convert(results.getMap(0));
                            callback.handleSuccess(form);
                        } else {
                            callback.handleSuccess(null);
                        }
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }

            });
        }

    }


    /**
     * Loads the stored answers of one map object, optionally limited to one form. Every
     * non-failure outcome delivers a list, never null, so callers can iterate without a null
     * check. A missing publisher or map object gives an empty list without querying.
     */
    public void loadMapObjectFormFieldValues(String publisherId, String mapObjectId, String formId, final ReadCallback<List<FormFieldValue>> callback) {
        if (publisherId == null || mapObjectId == null) {
            if (callback != null) {
                callback.handleSuccess(new ArrayList<FormFieldValue>());
            }
        } else {
            // An id containing a slash would add segments to the Firestore path, so it is answered
            // with an empty list instead of being queried; for example mapObjectId a/b never
            // reaches Firestore.
            if (mapObjectId != null && mapObjectId.contains("/")) {
                if (callback != null) {
                    callback.handleSuccess(new ArrayList<FormFieldValue>());
                }
            } else {

                // Values live in a formFieldValues subcollection under the map object's document.
                FirestoreQuery q = FirestoreQuery.create("/publishers/" + publisherId + "/mapObjects/" + mapObjectId + "/formFieldValues");
                // Without formId every stored value of the map object is returned, whatever form
                // it belongs to.
                if (formId != null) {
                    q = q.where("formId", FirestoreQuery.Operator.EQUALS, formId);
                }
                queryFirestore(q, new ReadCallback<JSONList>() {
                    @Override
                    public void handleSuccess(JSONList results) {
                        if (callback != null) {
                            // A null result becomes an empty list, keeping the rule that success
                            // never carries null.
                            if (results != null) {
                                List<FormFieldValue> formFieldValues = formFieldValueConverter.convert(results);
                                callback.handleSuccess(formFieldValues);
                            } else {
                                callback.handleSuccess(new ArrayList<FormFieldValue>());
                            }
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes each value as its own document under the map object's formFieldValues subcollection,
     * keyed by the value's id, and reports one combined outcome through the callback.
     */
    public void saveMapObjectFormFieldValues(String publisherId, String mapObjectId, List<FormFieldValue> formFieldValues, final WriteCallback callback) {
        // Empty input takes precedence over missing ids: with no values to write, the callback
        // gets success even if publisherId or mapObjectId is null. Only when values are present
        // but an id is missing is missing_parameters reported.
        if (publisherId == null || mapObjectId == null || formFieldValues == null || formFieldValues.size() <= 0) {
            if ((formFieldValues == null || formFieldValues.size() == 0) && callback != null) {
                callback.handleSuccess();
            } else if (callback != null) {
                callback.handleFailure(new OndagoError("missing_parameters", "missing parameters."));
            }
        } else {
            // The aggregator's overrides map its list results onto the single WriteCallback:
            // success carries no data, and failure passes on only the first error of the list,
            // dropping the rest.
            final CallbackAggregator<Void> aggregateCallbacks = new CallbackAggregator<Void>() {

                @Override
                public void handleSuccess(List<Void> results) {
                    if (callback != null) {
                        callback.handleSuccess();
                    }
                }

                @Override
                public void handleFailure(List<OndagoError> errors) {
                    if (callback != null) {
                        callback.handleFailure(errors.get(0));
                    }
                }

            };

            // Kept in the same order as formFieldValues so the second loop can pair each value
            // with its callback by position.
            final List<BatchableWriteCallback> formFieldValueCallbacks = new ArrayList<>();

            // Every callback is registered with the aggregator before the first write starts, so
            // the aggregator holds the full set of callbacks before any write can report back.
            for (FormFieldValue formfieldValue : formFieldValues) {
                BatchableWriteCallback formfieldValueCallback = new BatchableWriteCallback();
                aggregateCallbacks.addCallback(formfieldValueCallback);
                formFieldValueCallbacks.add(formfieldValueCallback);
            }

            // callbackIndex walks formFieldValueCallbacks in step with this loop; with three
            // values, writes 0, 1 and 2 use callbacks 0, 1 and 2.
            int callbackIndex = 0;
            for (FormFieldValue formFieldValue : formFieldValues) {
                JSONMap doc = formFieldValueConverter.convert(formFieldValue);
                BatchableWriteCallback formFieldValueCallback = formFieldValueCallbacks.get(callbackIndex++);

                // The document path ends with the value's own id, so saving a value whose id
                // already exists targets that same document.
                writeDocumentToFirestore("/publishers/" + publisherId + "/mapObjects/" + mapObjectId + "/formFieldValues/" + formFieldValue.getId(), doc, formFieldValueCallback);
            }

        }
    }

    /**
     * Overload that also stamps the numeric form id as a decimal string on the built form; for
     * formId 42 the id becomes "42". Nothing is set when the delegate returns null for an empty
     * field list.
     */
    public Form buildFormFromEvoualaDatasourceFields(JSONList fields, JSONList fieldsDefinition, JSONList tabsDefinition, String titleFieldName, int formId, boolean editable) {
        Form form = buildFormFromEvoualaDatasourceFields(fields, fieldsDefinition, tabsDefinition, titleFieldName, editable);

        if (form != null) {
            form.setId(String.valueOf(formId));
        }

        return form;
    }

    /**
     * Rewrites the given form in place and returns the same instance, so the caller's form changes
     * too. Input and choice widgets become labels, with a data format set where the shown value
     * needs one; for example a DATE field becomes a LABEL with DATE format. Button selectors keep
     * their type, media fields keep theirs but lose add and remove, and unlisted types only get
     * editable set to false.
     */
    public Form buildReadOnlyForm(Form form) {
        for (FormField field : form.getFields()) {
            field.setEditable(false);
            // These types become plain labels that keep their existing data format; SINGLE_SELECT
            // is included, so a single choice is shown through a label.
            if (field.getType() == FormField.Type.TEXT_INPUT || field.getType() == FormField.Type.SWITCH || field.getType() == FormField.Type.MULTILINE_TEXT_INPUT || field.getType() == FormField.Type.RATING
                || field.getType() == FormField.Type.HTML || field.getType() == FormField.Type.SECTION || field.getType() == FormField.Type.LABEL || field.getType() == FormField.Type.TOGGLE_BUTTON || field.getType() == FormField.Type.SINGLE_SELECT) {
                field.setType(FormField.Type.LABEL);
            } else if (field.getType() == FormField.Type.MULTI_SELECT) {
                // A multi-select holds several strings, so the label is given the MULTISTRING
                // format to render them.
                field.setType(FormField.Type.LABEL);
                field.setDataFormatType(FormField.DataFormatType.MULTISTRING);
            } else if (field.getType() == FormField.Type.MULTI_SELECT_BUTTONS || field.getType() == FormField.Type.SINGLE_SELECT_BUTTONS) {
                // kept as is
            } else if (field.getType() == FormField.Type.FILE) {
                // Files stay FILE widgets with the format forced to URL; read-only comes from the
                // editable flag set above.
                field.setType(FormField.Type.FILE);
                field.setDataFormatType(FormField.DataFormatType.URL);
            } else if (field.getType() == FormField.Type.IMAGES || field.getType() == FormField.Type.VIDEO_RECORD || field.getType() == FormField.Type.AUDIO_RECORD || field.getType() == FormField.Type.VIDEO || field.getType() == FormField.Type.AUDIO) {
                // Media keep their viewer widget but lose the add and remove actions.
                field.setCanAdd(false);
                field.setCanRemove(false);
            } else if (field.getType() == FormField.Type.ELEVATION_GRAPH) {
                field.setType(FormField.Type.LABEL);
                field.setDataFormatType(FormField.DataFormatType.ELEVATION);
            } else if (field.getType() == FormField.Type.DATE) {
                field.setType(FormField.Type.LABEL);
                field.setDataFormatType(FormField.DataFormatType.DATE);
            } else if (field.getType() == FormField.Type.DATETIME) {
                field.setType(FormField.Type.LABEL);
                field.setDataFormatType(FormField.DataFormatType.DATETIME_STRING);
            } else if (field.getType() == FormField.Type.FOREIGN_LIST) {
                field.setType(FormField.Type.LABEL);
                field.setDataFormatType(FormField.DataFormatType.FOREIGN_LIST);
            } else if (field.getType() == FormField.Type.IP_ADDRESS) {
                field.setType(FormField.Type.LABEL);
                field.setDataFormatType(FormField.DataFormatType.IP_ADDRESS);
            }
        }

        return form;
    }

    /**
     * Builds a form from a list of field attribute maps, one FormField per entry that has a name,
     * in list order. fieldsDefinition supplies, per field name, the math formula and the storage
     * type used to choose number formats, and tabsDefinition supplies the tabs. Returns null when
     * fields is null or empty, and tabs are not read in that case.
     */
    public Form buildFormFromEvoualaDatasourceFields(JSONList fields, JSONList fieldsDefinition, JSONList tabsDefinition, String titleFieldName, boolean editable) {

        Form form = null;

        if (fields != null && fields.size() > 0) {

            form = new Form();
            List<FormField> fieldList = new ArrayList<>();
            form.setFields(fieldList);

            // Entries without a name are skipped entirely, so the form can hold fewer fields than
            // the list.
            for (int i = 0; i < fields.size(); i++) {
                JSONMap attr = fields.getMap(i);
                String fieldName = attr.getString("name");
                String tabName = attr.getString("tab");
                String label = attr.getString("label");
                String type = attr.getString("type");

                if (fieldName != null) {
                    FormField field = new FormField();
                    field.setId(fieldName);
                    field.setTab(tabName);
                    // With no label the field name is shown; a field named height with no label is
                    // labelled height.
                    if (label == null) {
                        label = fieldName;
                    }
                    field.setLabel(new MultiValue<>(label));
                    // editable is the caller's flag for the whole form; the per-field readonly,
                    // editable and static attributes only change which widget is chosen below, not
                    // this flag.
                    field.setEditable(editable);

                    // The matching definition, or null when there are no definitions or none has
                    // this name; it is consulted again below for customtype and storage type.
                    JSONMap fieldJsonMap = findFieldByName(fieldName, fieldsDefinition);

                    if (fieldJsonMap != null && fieldJsonMap.getString("name").equals(fieldName)) {
                        // The formula text is taken only from a definition that has a math_fct
                        // entry.
                        if (fieldJsonMap.hasValue("math_fct")) {
                            field.setMathFormula(fieldJsonMap.getString("math_fct"));
                        }
                    }

                    // The raw value attribute becomes the default; the date and datetime cases
                    // below replace a value of now with the current time.
                    if (attr.getString("value") != null) {
                        field.setDefaultValue(attr.getString("value"));
                    }

                    // required defaults to false. A required field gets a mandatory validator,
                    // which the hidden branches below remove again by calling clearValidator.
                    boolean mandatoryField = attr.getOptBoolean("required", false);

                    if (mandatoryField) {
                        field.addValidator(new MandatoryValueValidator<Object, String>());
                        field.setMandatory(true);
                    }

                    if (attr.getString("mobile_scan_regex") != null) {
                        field.setScanningCodeRegex(attr.getString("mobile_scan_regex"));
                    }

                    // The branch order sets the priority: the title field first, then the hidden
                    // flag, then the current-location point case, and only then the type switch. A
                    // title field therefore becomes a LABEL, or HIDDEN if flagged hidden, whatever
                    // its declared type.
                    if (ObjectUtils.areValuesEqual(fieldName, titleFieldName)) {
                        if (attr.getOptBoolean("hidden", false)) {
                            field.setType(FormField.Type.HIDDEN);
                            field.clearValidator();
                        } else {
                            field.setType(FormField.Type.LABEL);
                        }
                    } else if (attr.getOptBoolean("hidden", false)) {

                        field.setType(FormField.Type.HIDDEN);
                        field.clearValidator();

                    } else if (type.equals("wktcurrentlocation") && "point".equals(attr.getString("geometry_type"))) {
                        field.setType(FormField.Type.HIDDEN);
                        field.setDefaultValue("$[wktUserLocation]");
                        field.setForceDefaultValue(true);

                    } else {

                        // A field counts as not editable if readonly is true, editable is false or
                        // static is true; for example, editable omitted and readonly true gives
                        // noEditable true.
                        boolean noEditable = attr.getOptBoolean("readonly", false) || attr.getOptBoolean("editable", true) == false || attr.getOptBoolean("static", false);

                        // Static fields first get a format from their own attributes. Cases below
                        // that set a format overwrite it, while cases that leave the format alone
                        // keep it, such as text with noEditable true.
                        if (attr.getOptBoolean("static", false)) {
                            field.setDataFormatType(getDataTypeFromAttribute(attr));
                        }

                        // Types without a case, and hidden without a RemoteIPAddr customtype, keep
                        // whatever type a new FormField starts with.
                        switch (type) {
                            case "hidden":
                                // An attribute type of hidden whose definition has customtype
                                // RemoteIPAddr becomes an IP address field; this is separate from
                                // the hidden flag handled above.
                                if (fieldJsonMap != null && "RemoteIPAddr".equals(fieldJsonMap.getString("customtype"))) {
                                    field.setType(FormField.Type.IP_ADDRESS);
                                    field.setDataFormatType(FormField.DataFormatType.IP_ADDRESS);
                                }
                                break;
                            // biginteger is always a text input with LONG format, even when
                            // noEditable is true.
                            case "biginteger":
                                field.setType(FormField.Type.TEXT_INPUT);
                                field.setDataFormatType(FormField.DataFormatType.LONG);
                                break;
                            case "number":
                                // Read-only numbers are labels. They use the DISTANCE format when
                                // the definition's customtype is featuresetlength or
                                // featuresetvalue, in any letter case; otherwise any format set
                                // above for static fields is kept.
                                if (noEditable) {
                                    field.setType(FormField.Type.LABEL);

                                    String customType = null;
                                    if (fieldJsonMap != null) {
                                        customType = fieldJsonMap.getString("customtype");
                                    }

                                    if (customType != null && (ObjectUtils.areValuesEqual(customType.toLowerCase(), "featuresetlength") || ObjectUtils.areValuesEqual(customType.toLowerCase(), "featuresetvalue"))) {
                                        field.setDataFormatType(FormField.DataFormatType.DISTANCE);
                                    }
                                } else {
                                    field.setType(FormField.Type.TEXT_INPUT);

                                    // Editable numbers take their format from the definition's
                                    // storage type first, then fall back to the attribute's own
                                    // type or step. For example, definition type integer gives
                                    // INTEGER, and no definition with step 1 also gives INTEGER.
                                    field.setDataFormatType(getDataFormatTypeFromField(fieldJsonMap));

                                    if (field.getDataFormatType() == null) {
                                        field.setDataFormatType(getDataTypeFromAttribute(attr));
                                    }
                                }
                                break;
                            // Unlike number, numeric always ends as DOUBLE unless it is a
                            // read-only distance; the definition is not consulted for editable
                            // numeric fields.
                            case "numeric":
                                if (noEditable) {
                                    field.setType(FormField.Type.LABEL);

                                    String customType = null;
                                    if (fieldJsonMap != null) {
                                        customType = fieldJsonMap.getString("customtype");
                                    }

                                    if (customType != null && (ObjectUtils.areValuesEqual(customType.toLowerCase(), "featuresetlength") || ObjectUtils.areValuesEqual(customType.toLowerCase(), "featuresetvalue"))) {
                                        field.setDataFormatType(FormField.DataFormatType.DISTANCE);
                                    } else {
                                        field.setDataFormatType(FormField.DataFormatType.DOUBLE);
                                    }

                                } else {
                                    field.setType(FormField.Type.TEXT_INPUT);
                                    field.setDataFormatType(FormField.DataFormatType.DOUBLE);
                                }
                                break;
                            case "text":
                                if (noEditable) {
                                    field.setType(FormField.Type.LABEL);
                                } else {
                                    field.setType(FormField.Type.TEXT_INPUT);
                                    // Editable text takes its format from the definition, which is
                                    // null for non-numeric storage types.
                                    field.setDataFormatType(getDataFormatTypeFromField(fieldJsonMap));
                                }
                                break;
                            case "textarea":
                                if (noEditable) {
                                    field.setType(FormField.Type.LABEL);
                                } else {
                                    field.setType(FormField.Type.MULTILINE_TEXT_INPUT);
                                    // Editable multi-line inputs are given ten lines.
                                    field.setNbLines(10);
                                    field.setDataFormatType(getDataFormatTypeFromField(fieldJsonMap));
                                }
                                break;
                            case "date":
                                if (noEditable) {
                                    field.setType(FormField.Type.LABEL);
                                    field.setDataFormatType(FormField.DataFormatType.DATE_STRING);
                                } else {
                                    field.setType(FormField.Type.DATE);
                                    field.setDataFormatType(FormField.DataFormatType.DATE_STRING);
                                }
                                // A default of now is replaced by the current date formatted
                                // yyyy-MM-dd, taken when the form is built.
                                if ("now".equals(attr.getString("value"))) {
                                    field.setDefaultValue(
                                            DateFormatter.getInstance().format(new Date(), "yyyy-MM-dd")
                                    );
                                }
                                break;
                            case "datetime":
                                if (noEditable) {
                                    field.setType(FormField.Type.LABEL);
                                    field.setDataFormatType(FormField.DataFormatType.DATETIME_STRING);
                                } else {
                                    field.setType(FormField.Type.DATETIME);
                                    field.setDataFormatType(FormField.DataFormatType.DATETIME_STRING);
                                }
                                // Same as date but with the time included, formatted
                                // yyyy-MM-dd'T'HH:mm:ss at build time.
                                if ("now".equals(attr.getString("value"))) {
                                    field.setDefaultValue(
                                            DateFormatter.getInstance().format(new Date(), "yyyy-MM-dd'T'HH:mm:ss")
                                    );
                                }
                                break;
                            case "checkbox":
                                // Checkboxes become switches regardless of noEditable.
                                field.setType(FormField.Type.SWITCH);
                                break;
                            // The four list types share choice loading; select holds a single
                            // choice and the other three hold several values.
                            case "select":
                            case "checklist":
                            case "multiselect":
                            case "multiselectlisted": {
                                // The definition's format set here is overwritten with MULTISTRING
                                // in the multi-value branch below, so it only remains for select.
                                field.setDataFormatType(getDataFormatTypeFromField(fieldJsonMap));
                                JSONList choices = attr.getList("choices");

                                List<FormFieldPossibleValue<?>> formFieldPossibleValues = new ArrayList<>();

                                // Each choice's value and label become one possible value; without
                                // a choices list no possible values are set here.
                                if (choices != null) {
                                    for (int j = 0; j < choices.size(); j++) {
                                        FormFieldPossibleValue availableValue = new FormFieldPossibleValue<>();
                                        availableValue.setValue(choices.getMap(j).getString("value"));
                                        availableValue.setDisplayValue(new MultiValue(choices.getMap(j).getString("label")));
                                        formFieldPossibleValues.add(availableValue);
                                    }
                                    field.setPossibleValues(formFieldPossibleValues);
                                }

                                // render_as_buttons picks the button variant; checklist is always
                                // shown as buttons even without that flag.
                                if (type.equals("select")) {
                                    if (attr.getOptBoolean("render_as_buttons", false)) {
                                        field.setType(FormField.Type.SINGLE_SELECT_BUTTONS);
                                    } else {
                                        field.setType(FormField.Type.SINGLE_SELECT);
                                    }
                                } else {
                                    field.setDataFormatType(FormField.DataFormatType.MULTISTRING);
                                    if (attr.getOptBoolean("render_as_buttons", false) || type.equals("checklist")) {
                                        field.setType(FormField.Type.MULTI_SELECT_BUTTONS);
                                    } else {
                                        field.setType(FormField.Type.MULTI_SELECT);
                                    }

                                }
                            }
                            break;
                            case "foreignlist": {
                                field.setType(FormField.Type.FOREIGN_LIST);
                                field.setDataFormatType(FormField.DataFormatType.FOREIGN_LIST);

                                // Foreign list settings come from foreignlist_data_source, or from
                                // foreign_list when the first key is absent.
                                JSONMap foreignList = attr.getMap("foreignlist_data_source");
                                if (foreignList == null) {
                                    foreignList = attr.getMap("foreign_list");
                                }

                                if (foreignList != null) {
                                    // Create and edit default to enabled when their keys are
                                    // missing.
                                    field.setForeignListEnableCreate(foreignList.getOptBoolean("enable_create", true));
                                    field.setForeignListEnableEdit(foreignList.getOptBoolean("enable_edit", true));
                                    field.setForeignListFormUrl(foreignList.getString("get_form_url"));
                                    field.setForeignListGetUrl(foreignList.getString("get_url"));
                                    field.setForeignListChildTitleFieldId(foreignList.getString("child_display_field"));
                                    field.setForeignListParentFieldId(foreignList.getString("parent_key"));
                                    field.setForeignListPrimaryKeyFieldId(foreignList.getString("primary_key"));

                                    // A nested foreign_data_source takes precedence and supplies
                                    // child_key and resource_id; otherwise child_key and
                                    // child_resource_id are read from the outer map. The number is
                                    // turned into the datasource id string with toString.
                                    JSONMap foreignListDataSource = foreignList.getMap("foreign_data_source");
                                    if (foreignListDataSource != null) {
                                        field.setForeignListForeignFieldId(foreignListDataSource.getString("child_key"));
                                        field.setForeignListDatasourceId(foreignListDataSource.getNumber("resource_id").toString());
                                    } else {
                                        field.setForeignListForeignFieldId(foreignList.getString("child_key"));
                                        field.setForeignListDatasourceId(foreignList.getNumber("child_resource_id").toString());
                                    }
                                }
                            }
                            break;
                            case "file":
                                field.setType(FormField.Type.FILE);
                                field.setDataFormatType(FormField.DataFormatType.URL);
                                break;
                            case "image":
                                // Images allow one picture, adding and removing follow
                                // editability, and stored URL strings are transformed into bitmaps
                                // for display.
                                field.setType(FormField.Type.IMAGES);
                                field.setCanAdd(!noEditable);
                                field.setCanRemove(!noEditable);
                                field.setMaxAllowedImages(1);
                                field.setValueTransformerSpec(new FormValueTransformerSpec(FormValueTransformer.Type.URL_STRING_TO_GENERIC_BITMAP));
                                break;
                            case "audio":
                                field.setType(FormField.Type.AUDIO_RECORD);
                                field.setValueTransformerSpec(new FormValueTransformerSpec(FormValueTransformer.Type.URL_STRING_TO_GENERIC_FILE));
                                break;
                            case "video":
                                // Video always allows adding and removing, even when noEditable is
                                // true, unlike image.
                                field.setType(FormField.Type.VIDEO_RECORD);
                                field.setCanAdd(true);
                                field.setCanRemove(true);
                                field.setValueTransformerSpec(new FormValueTransformerSpec(FormValueTransformer.Type.URL_STRING_TO_GENERIC_FILE));
                                break;
                            case "html":
                                field.setType(FormField.Type.HTML);
                                break;
                        }
                    }
                    // Every named field is added, hidden ones included.
                    fieldList.add(field);
                }
            }

            // Runs only after all fields exist, because a formula may refer to a field that comes
            // later in the list. Each auto-calculated field is registered with the names found in
            // brackets in its formula; a formula [a]*[b] links the field to a and b.
            for (FormField field: form.getFields()) {
                if (field.isAutoCalculated()) {
                    form.addRelatedListener(field, extractFieldFromMathFct(field.getFormula()));
                }
            }
        }

        // Tabs are attached only to a built form; without tab definitions the form's tabs are set
        // to null.
        if ( form != null ) {
            form.setTabs(extractTabsFromEvoualaDatasource(tabsDefinition));
        }

        return form;
    }

    /**
     * Builds a form from field mappings. Each mapping's value is resolved through the resource
     * manager and scanned for tokens, and each token becomes its own field; a mapping with no
     * tokens yields one field named by the mapping id. A value with two tokens therefore produces
     * two fields that share label, default, validators and type. Returns null for a null or empty
     * list.
     */
    public Form buildFormFromEvoualaDatasourceFieldsMapping(List<DatasourceFieldMapping> datasourceFieldMappingList) {
        Form form = null;

        if (datasourceFieldMappingList != null && datasourceFieldMappingList.size() > 0) {

            form = new Form();
            List<FormField> fieldList = new ArrayList<>();

            form.setFields(fieldList);

            for (DatasourceFieldMapping fieldMapping : datasourceFieldMappingList) {
                List<String> fieldNames = tokenResolver.extractTokens(resourceManager.getValue(fieldMapping.getValue()));
                DatasourceFieldMapping.Type type = fieldMapping.getType();

                // A null token list is treated like an empty one, so the fallback to the mapping
                // id applies.
                if (fieldNames == null) {
                    fieldNames = new ArrayList<>();
                }

                if (fieldNames.size() == 0) {
                    fieldNames.add(fieldMapping.getId());
                }

                for (String fieldName : fieldNames) {
                    if (fieldName != null) {
                        FormField field = new FormField();
                        field.setId(fieldName);
                        field.setLabel(fieldMapping.getLabel());
                        // The processed default is also resolved through the resource manager
                        // before it is stored.
                        field.setDefaultValue(resourceManager.getValue(fieldMapping.getProcessedDefaultValue()));
                        field.setRowDividerVisible(fieldMapping.isRowDividerVisible());

                        // Unlike the datasource builder, only the validator is added here; the
                        // field's mandatory flag is not set.
                        if (fieldMapping.isRequired()) {
                            field.addValidator(new MandatoryValueValidator<Object, String>());
                        }

                        // The ID reserved field is shown as a label, or hidden when flagged,
                        // whatever its mapping type.
                        if (fieldMapping.getReservedField().equals(DatasourceFieldMapping.ReservedField.ID)) {
                            if (fieldMapping.isHidden()) {
                                field.setType(FormField.Type.HIDDEN);
                                field.clearValidator();
                            } else {
                                field.setType(FormField.Type.LABEL);
                            }
                        } else if (fieldMapping.isHidden()) {
                            field.setType(FormField.Type.HIDDEN);
                            field.clearValidator();
                        } else {
                            // Editability comes only from the mapping's editable flag.
                            boolean noEditable = fieldMapping.isEditable() == false;

                            switch (type) {
                                case STRING:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                    } else {
                                        field.setType(FormField.Type.TEXT_INPUT);
                                    }
                                    break;
                                case STRING_AREA:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                    } else {
                                        field.setType(FormField.Type.MULTILINE_TEXT_INPUT);
                                        field.setNbLines(10);
                                    }
                                    break;
                                case DATE:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.DATE_STRING);
                                    } else {
                                        field.setType(FormField.Type.DATE);
                                        field.setDataFormatType(FormField.DataFormatType.DATE_STRING);
                                    }
                                    break;
                                case DATE_TIME:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.DATETIME_STRING);
                                    } else {
                                        field.setType(FormField.Type.DATETIME);
                                        field.setDataFormatType(FormField.DataFormatType.DATETIME_STRING);
                                    }
                                    break;
                                case CHECKBOX:
                                    field.setType(FormField.Type.SWITCH);
                                    break;
                                case SELECT:
                                    // Choices come from the mapping and are converted into
                                    // possible values.
                                    field.setPossibleValues(fieldMapping.getChoices().convertToFormFieldPossibleValues());
                                    field.setType(FormField.Type.SINGLE_SELECT);
                                    break;
                                case MULTISELECT_LISTED:
                                    field.setPossibleValues(fieldMapping.getChoices().convertToFormFieldPossibleValues());
                                    field.setType(FormField.Type.MULTI_SELECT);
                                    field.setDataFormatType(FormField.DataFormatType.MULTISTRING);
                                    break;
                                // Editable speed, duration, distance, elevation and
                                // elevation-graph fields only get a format; their type stays
                                // whatever a new FormField starts with.
                                case SPEED:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.SPEED);
                                    } else {
                                        field.setDataFormatType(FormField.DataFormatType.SPEED);
                                    }
                                    break;
                                case DURATION:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.DURATION);
                                    } else {
                                        field.setDataFormatType(FormField.DataFormatType.DURATION);
                                    }
                                    break;
                                case DISTANCE:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.DISTANCE);
                                    } else {
                                        field.setDataFormatType(FormField.DataFormatType.DISTANCE);
                                    }
                                    break;
                                case ELEVATION:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.ELEVATION);
                                    } else {
                                        field.setDataFormatType(FormField.DataFormatType.ELEVATION);
                                    }
                                    break;
                                case IMAGES:
                                    // Same image setup as the datasource builder: one picture,
                                    // with add and remove only when editable.
                                    field.setType(FormField.Type.IMAGES);
                                    field.setCanAdd(!noEditable);
                                    field.setCanRemove(!noEditable);
                                    field.setMaxAllowedImages(1);
                                    field.setValueTransformerSpec(new FormValueTransformerSpec(FormValueTransformer.Type.URL_STRING_TO_GENERIC_BITMAP));
                                    break;
                                case EMAIL:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.EMAIL);
                                    } else {
                                        field.setType(FormField.Type.TEXT_INPUT);
                                        field.setDataFormatType(FormField.DataFormatType.EMAIL);
                                    }
                                    break;
                                case PHONE:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.PHONE);
                                    } else {
                                        field.setType(FormField.Type.TEXT_INPUT);
                                        field.setDataFormatType(FormField.DataFormatType.PHONE);
                                    }
                                    break;
                                case URL:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.URL);
                                    } else {
                                        field.setType(FormField.Type.TEXT_INPUT);
                                        field.setDataFormatType(FormField.DataFormatType.URL);
                                    }
                                    break;
                                case SECTION:
                                    field.setType(FormField.Type.SECTION);
                                    break;
                                case HTML:
                                    field.setType(FormField.Type.HTML);
                                    break;
                                case ELEVATION_GRAPH:
                                    if (noEditable) {
                                        field.setType(FormField.Type.LABEL);
                                        field.setDataFormatType(FormField.DataFormatType.ELEVATION);
                                    } else {
                                        field.setDataFormatType(FormField.DataFormatType.ELEVATION);
                                    }
                                    break;
                            }
                        }
                        fieldList.add(field);
                    }
                }
            }
        }

        return form;
    }

    /**
     * Turns a flat JSON map into a display-only form. Each key becomes a LABEL field whose English
     * and French labels are both the key, with the key's string value as its default. Field order
     * follows the iteration order of the key set, and null or empty input gives null.
     */
    public Form buildFormFromJSONMap(JSONMap jsonMap) {
        Form form = null;

        if (jsonMap != null && !jsonMap.isEmpty()) {
            form = new Form();
            List<FormField> fieldList = new ArrayList<>();
            form.setFields(fieldList);

            Set<String> fieldNames = jsonMap.keySet();

            for (String fieldName : fieldNames) {

                FormField field = new FormField();
                field.setId(fieldName);
                field.setLabel(new MultiValue<String>(new SimpleJSONMap("en", fieldName, "fr", fieldName)));
                field.setType(FormField.Type.LABEL);
                field.setDefaultValue(jsonMap.getString(fieldName));

                fieldList.add(field);
            }
        }

        return form;
    }

    /**
     * Builds tabs in list order from name, label, icon, active flag and an optional background
     * color. Returns null when there are no tab definitions.
     */
    private List<FormTab> extractTabsFromEvoualaDatasource(JSONList evoualaTabs) {
        List<FormTab> tabs = null;

        if (evoualaTabs != null && evoualaTabs.size() > 0) {

            tabs = new ArrayList<>();

            for (int i = 0; i < evoualaTabs.size(); i++) {
                JSONMap attr = evoualaTabs.getMap(i);
                String colorStr = attr.getString("background_color");
                Color color;

                // A missing or empty background_color gives a null color instead of constructing
                // one.
                if (colorStr == null || colorStr.isEmpty())
                    color = null;
                else
                    color = new Color(colorStr, false);

                FormTab formTab = new FormTab(
                        attr.getString("name"),
                        attr.getString("label"),
                        attr.getString("icon"),
                        attr.getOptBoolean("active", false),
                        color
                );

                tabs.add(formTab);
            }
        }

        // The first tab is always made active, even if its active attribute is false. The other
        // tabs keep their own active attribute, so more than one tab can end up active.
        if (tabs != null && tabs.size() > 0) {
            FormTab tab = tabs.get(0);
            tab.setActive(true);
        }

        return tabs;
    }

    /**
     * Derives a format from the attribute map itself: date and datetime give their string formats,
     * and a step that is null or a whole number gives INTEGER. For example step 1 gives INTEGER,
     * while step 0.5 or no step key gives null.
     */
    private FormField.DataFormatType getDataTypeFromAttribute(JSONMap attr) {
        if (attr.get("type").equals("date")) {
            return FormField.DataFormatType.DATE_STRING;
        } else if (attr.get("type").equals("datetime")) {
            return FormField.DataFormatType.DATETIME_STRING;
        } else if (attr.hasField("step")) {
            // doubleValue() % 1 == 0 tests for a whole number: 2.0 % 1 is 0, while 0.25 % 1 is
            // 0.25.
            if (attr.getNumber("step") == null || attr.getNumber("step").doubleValue() % 1 == 0) {
                return FormField.DataFormatType.INTEGER;
            }
        }
        return null;
    }

    /**
     * Maps a definition's storage type to a format, returning null for a null definition or an
     * unmapped type. integer gives INTEGER and biginteger gives LONG. double, dec2, dec10, float
     * and numeric give DOUBLE, except numeric with customtype integer, which gives INTEGER.
     */
    private FormField.DataFormatType getDataFormatTypeFromField(JSONMap attr) {
        if (attr != null) {
            String type = attr.getString("type");

            if (ObjectUtils.areValuesEqual(type, "integer")) {
                return FormField.DataFormatType.INTEGER;
            } else if (ObjectUtils.areValuesEqual(type, "biginteger")) {
                return FormField.DataFormatType.LONG;
            } else if (ObjectUtils.areValuesEqual(type, "double")) {
                return FormField.DataFormatType.DOUBLE;
            } else if (ObjectUtils.areValuesEqual(type, "dec2")) {
                return FormField.DataFormatType.DOUBLE;
            } else if (ObjectUtils.areValuesEqual(type, "dec10")) {
                return FormField.DataFormatType.DOUBLE;
            } else if (ObjectUtils.areValuesEqual(type, "numeric")) {
                String customType = attr.getString("customtype");
                if (ObjectUtils.areValuesEqual(customType, "integer")) {
                    return FormField.DataFormatType.INTEGER;
                } else if (ObjectUtils.areValuesEqual(customType, "dec2")) {
                    return FormField.DataFormatType.DOUBLE;
                } else if (ObjectUtils.areValuesEqual(customType, "dec10")) {
                    return FormField.DataFormatType.DOUBLE;
                } else {
                    return FormField.DataFormatType.DOUBLE;
                }
            } else if (ObjectUtils.areValuesEqual(type, "float")) {
                return FormField.DataFormatType.DOUBLE;
            } else if (ObjectUtils.areValuesEqual(type, "number")) {
                // number is DOUBLE only when its format contains a dot, for example 0.00. A format
                // of 0, or no format, gives null and leaves the choice to the caller's fallback.
                String format = (String) attr.get("format");
                if (format != null && format.contains(".")) {
                    return FormField.DataFormatType.DOUBLE;
                }
            }

        }
        return null;
    }

    /**
     * Linear search that returns the first definition whose name equals fieldName; a null list or
     * no match gives null. It runs once per field, so the cost grows with fields times
     * definitions.
     */
    private JSONMap findFieldByName(String fieldName, JSONList fieldsDefinition) {
        if (fieldsDefinition != null) {
            for (int i = 0; i < fieldsDefinition.size(); i++) {
                JSONMap jsonMapElement = fieldsDefinition.getMap(i);
                String fieldNameElementmatch = jsonMapElement.getString("name");
                if (ObjectUtils.areValuesEqual(fieldName, fieldNameElementmatch)) {
                    return jsonMapElement;
                }
            }
        }
        return null;
    }

    /**
     * Collects every bracketed name in a formula, in order of appearance, keeping duplicates. The
     * lazy group stops at the first closing bracket, so [a]+[b]*2 yields a and b.
     */
    public static ArrayList<String> extractFieldFromMathFct(String mathFCT) {
        ArrayList<String> result = new ArrayList<>();
        Pattern pattern = Pattern.compile("\\[(.+?)]");
        Matcher matcher = pattern.matcher(mathFCT);

        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * Reads a count from day(n), month(n) or year(n), checked in that order, counting a month as
     * 30 days and a year as 365. For example month(2) gives 60 and year(1) gives 365, and a string
     * with none of the three gives 0. The greedy group runs to the last closing parenthesis, so
     * the captured text must be a plain integer, or Integer.valueOf throws NumberFormatException.
     */
    public static int extractNumberOfDaysFromMathfct(String mathFct) {
        Matcher dayStringResult = Pattern.compile("(?<=day)\\((.*)\\)").matcher(mathFct);
        if (dayStringResult.find()) {
            return Integer.valueOf(dayStringResult.group(1)) ;
        }

        Matcher monthStringResult = Pattern.compile("(?<=month)\\((.*)\\)").matcher(mathFct);
        if (monthStringResult.find()) {
            return Integer.valueOf(monthStringResult.group(1)) * 30;
        }

        Matcher yearStringResult = Pattern.compile("(?<=year)\\((.*)\\)").matcher(mathFct);
        if (yearStringResult.find()) {
            return Integer.valueOf(yearStringResult.group(1)) * 365;
        }

        return 0;
    }



}
