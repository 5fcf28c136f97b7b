/*
 * Builds the rows of a vertical scrolling form from form field and tab definitions, and binds
 * those rows to a form model. createRowFromFormField maps a field's type to a row class. It
 * resolves labels through the resource manager, wires click handlers, and attaches validators, the
 * tab owner and the divider setting. createTabFromFormTab then groups already built rows under a
 * tab row. createBindingFromVSLRow seeds the model value and wraps row, model and key in a
 * FormBinding, choosing a value transformer first from the row itself, then from the row's data
 * format type, and for text inputs from the runtime type of the model value.
 */
package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.controller.form.transformer.DateStringToLongTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.DoubleRowValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.ForeignListValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.IntegerRowValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.IpAddressValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.LongRowValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.MultiValueStringValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.MultiselectToStringValueTransformer;
import com.raldelio.ondagocommon.controller.form.validator.MandatoryValueValidator;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldPossibleValue;
import com.raldelio.ondagocommon.model.form.FormTab;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.settings.TimeUnit;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLAudioFileRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLDatePickerRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLElevationGraphRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLHiddenRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLHtmlRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLabelRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultiSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultilineTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRatingRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRecordAudioRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSegmentedFieldRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSwitchRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTabRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLToggleButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoFileRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-form state, only final collaborators set once in the constructor, so one instance
 * can build rows and bindings for any number of forms.
 */
public class VSLRowFactory {

    /**
     * Resolves multilingual labels, placeholders, hints and display values into strings, and is
     * also handed to most row constructors.
     */
    private final ResourceManager resourceManager;

    /**
     * Supplies the HTML base path and performs navigation for PDFs and actionable labels; it is
     * also passed into foreign list rows.
     */
    private final NavigationManager navigationManager;

    /**
     * Used only to build the IP address transformer in getRowTransformerFromType.
     */
    private final NetworkManager networkManager;

    /**
     * Passed with the TokenDataObject to every row that reads a value from token data.
     */
    private final TokenResolver tokenResolver;

    /**
     * Loads the remote document behind a URL-formatted FILE field when its button is clicked.
     */
    private final AssetManager assetManager;

    /**
     * Read on every DATETIME_STRING lookup, so a changed time unit setting affects transformers
     * created after the change.
     */
    private final SettingsManager settingsManager;

    /**
     * Builds transformers from a field's transformer spec for image gallery, audio record and
     * video record rows.
     */
    private final FormValueTransformerFactory formValueTransformerFactory;

    /**
     * Stores the collaborators without checks; a null one only fails when a branch that uses it
     * runs.
     */
    public VSLRowFactory(
            ResourceManager resourceManager,
            NavigationManager navigationManager,
            NetworkManager networkManager,
            TokenResolver tokenResolver,
            AssetManager assetManager,
            SettingsManager settingsManager,
            FormValueTransformerFactory formValueTransformerFactory
    ) {
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.networkManager = networkManager;
        this.tokenResolver = tokenResolver;
        this.assetManager = assetManager;
        this.settingsManager = settingsManager;
        this.formValueTransformerFactory = formValueTransformerFactory;
    }

    /**
     * Returns null when the field or its type is null. ROW is an unchecked cast of the built
     * VSLRow, so the caller's declared type must match the row class chosen by the switch, or the
     * assignment fails at the call site.
     */
    public <ROW, MODEL, MODEL_VALUE_TYPE> ROW createRowFromFormField(FormField formField, TokenDataObject value) {
        VSLRow row = null;
        if (formField == null || formField.getType() == null) {
            return (ROW) row;
        }
        // Title and placeholder are resolved before the switch for every type, even the ones that
        // ignore them, such as HIDDEN.
        String title = resourceManager.getString(formField.getLabel());
        String placeholder = resourceManager.getString(formField.getPlaceHolder());
        switch (formField.getType()) {
            case TEXT_INPUT: {
                // The data format type is stored on the row because createFormBinding later reads
                // it back to pick a transformer.
                row = createTextInputRow(title, placeholder, value, formField.getDataFormatType(), formField.isEditable(), formField.getMaxCharacters());
                break;
            }
            case MULTILINE_TEXT_INPUT: {
                // Receives the label resolved a second time, the number of lines and the data
                // format type; length limit and editability are applied after construction.
                VSLMultilineTextInputRow textAreaRow = new VSLMultilineTextInputRow(tokenResolver, value, resourceManager, resourceManager.getString(formField.getLabel()), formField.getNbLines(), formField.getDataFormatType());
                textAreaRow.setMaxCharacters(formField.getMaxCharacters());
                textAreaRow.setEditable(formField.isEditable());
                row = textAreaRow;
                break;
            }

            // All four selection types share one builder, which picks single, multi or segmented
            // rows from the field type.
            case SINGLE_SELECT:
            case MULTI_SELECT:
            case SINGLE_SELECT_BUTTONS:
            case MULTI_SELECT_BUTTONS: {
                row = createSelectorRow(title, value, formField);
                break;
            }
            case TOGGLE_BUTTON: {
                // Both toggle labels are multilingual resource ids, resolved to plain strings
                // before the row is built.
                MultiValue<String> trueLabelResourceId = formField.getTrueLabel();
                String trueLabel = resourceManager.getString(trueLabelResourceId);
                MultiValue<String> falseLabelResourceId = formField.getFalseLabel();
                String falseLabel = resourceManager.getString(falseLabelResourceId);
                row = createToggleButtonRow(title, trueLabel, falseLabel, formField.getTrueColor(), formField.getFalseColor(), value, formField.isEditable());
                break;
            }
            case SECTION: {
                row = createSectionRow(title);
                break;
            }
            case IMAGES: {
                // The transformer is stored on the gallery row, so at binding time
                // getValueTransformerFromRow returns it ahead of any data-format transformer.
                FormValueTransformerSpec valueTransformerSpec = formField.getValueTransformerSpec();
                FormValueTransformer valueTransformer = formValueTransformerFactory.create(valueTransformerSpec);
                row = createImageGalleryRow(value, resourceManager.getString(formField.getLabel()), formField.isCanAdd(), formField.isCanRemove(), formField.getMaxAllowedImages(), valueTransformer);
                break;
            }
            case ELEVATION_GRAPH: {
                row = createElevationGraphRow(value, title);
                break;
            }
            case HTML: {
                // The base path lets relative references in the HTML content resolve against
                // navigation's content location.
                row = new VSLHtmlRow(tokenResolver, value, resourceManager, title, navigationManager.getBasePathForHTMLContent());
                break;
            }
            case RATING: {
                // The hint is resolved and set after construction, through a cast of the generic
                // row variable.
                row = new VSLRatingRow(tokenResolver, value, resourceManager, title);
                ((VSLRatingRow) row).setHint(resourceManager.getString(formField.getHint()));
                break;
            }

            case HIDDEN: {
                // Built without a title; the row only carries a value.
                row = new VSLHiddenRow(tokenResolver, value, resourceManager);
                break;
            }
            case DATE: {
                // DATE and DATETIME build the same picker row; only the data format type set here
                // tells them apart when a binding is created.
                row = new VSLDatePickerRow(tokenResolver, value, resourceManager, title);
                ((VSLDatePickerRow) row).setEditable(formField.isEditable());
                ((VSLDatePickerRow) row).setDataFormatType(formField.getDataFormatType());
                break;
            }
            case DATETIME: {
                row = new VSLDatePickerRow(tokenResolver, value, resourceManager, title);
                ((VSLDatePickerRow) row).setEditable(formField.isEditable());
                ((VSLDatePickerRow) row).setDataFormatType(formField.getDataFormatType());
                break;
            }
            case SWITCH: {
                // Built from the title and editability only; the constructor receives null in
                // place of the token data object.
                row = createSwitchRow(title, formField.isEditable());
                break;
            }
            case FILE: {
                // FILE fields with any other format leave row null. For URL fields, value must be
                // non-null, because the URL is read from it by the field id.
                if (FormField.DataFormatType.URL.equals(formField.getDataFormatType())) {
                    VSLButtonRow buttonRow = new VSLButtonRow(title);
                    row = buttonRow;
                    String pdfUrlString = value.getTokenStringValue(formField.getId());
                    final NetworkUrl networkUrl = new NetworkUrl(pdfUrlString);
                    // A null or empty URL shows the no-value label instead of the title, and no
                    // click listener is attached.
                    if (networkUrl.getUrlString() == null || "".equals(networkUrl.getUrlString())) {
                        buttonRow.setLabel(this.resourceManager.getString(BaseFormResources.NO_VALUE_PDF_FIELD));
                    } else {
                        buttonRow.setClickListener(new VSLButtonRow.OnClickListener() {
                            @Override
                            public void handleClick() {
                                // The asset is loaded only when the button is clicked, not when
                                // the row is built; on success the PDF viewer opens on the local
                                // copy.
                                assetManager.loadAsset(networkUrl, true, true, false, false, true, new AssetManager.AssetLoadedCallback() {
                                    @Override
                                    public void handleSuccess(AssetManager.Asset asset) {
                                        navigationManager.navigateToPDF(asset.getLocalUrl());
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {

                                    }
                                });
                            }
                        });
                    }
                }

                break;
            }
            case FOREIGN_LIST: {
                // The null argument fills the summary field id. Creating and editing share one flag,
                // which is set if either is enabled on the field.
                row = createForeignListButtonRow(value, title, formField.getForeignListParentFieldId(), formField.getForeignListPrimaryKeyFieldId(), formField.getForeignListChildTitleFieldId(), null, formField.getForeignListDatasourceId(), formField.getForeignListForeignFieldId(), formField.getForeignListGetUrl(), formField.getForeignListFormUrl(), (formField.isForeignListEnableCreate() || formField.isForeignListEnableEdit()));
                break;
            }
            case IP_ADDRESS: {
                // IP addresses reuse the generic label row; their data format type later selects
                // the IP address transformer at binding time.
                row = createLabelRow(title, placeholder, formField.isActionable(), formField.getDataFormatType(), value);
                break;
            }
            case AUDIO: {
                row = createAudioFileRow(value, resourceManager.getString(formField.getLabel()));
                break;
            }
            case VIDEO: {
                row = createVideoFileRow(value, resourceManager.getString(formField.getLabel()));
                break;
            }
            case AUDIO_RECORD: {
                FormValueTransformerSpec valueTransformerSpec = formField.getValueTransformerSpec();
                FormValueTransformer valueTransformer = formValueTransformerFactory.create(valueTransformerSpec);
                // The spec-built transformer is kept on the recorder row and takes precedence when
                // the binding is created.
                row = createAudioRecorderRow(value, resourceManager.getString(formField.getLabel()), valueTransformer, formField.isEditable());
                break;
            }
            case VIDEO_RECORD: {
                FormValueTransformerSpec valueTransformerSpec = formField.getValueTransformerSpec();
                FormValueTransformer valueTransformer = formValueTransformerFactory.create(valueTransformerSpec);
                // Like the image gallery, the video gallery carries its own transformer and the
                // add/remove flags, but no item limit.
                row = createVideoRecordGalleryRow(value, resourceManager.getString(formField.getLabel()), formField.isCanAdd(), formField.isCanRemove(), valueTransformer);
                break;
            }

            default: {
                // Any type without its own case becomes a label row, clickable only when the field
                // is actionable.
                row = createLabelRow(title, placeholder, formField.isActionable(), formField.getDataFormatType(), value);
                break;
            }
        }
        // Validators come from the field as a raw list; a mandatory field gets a
        // MandatoryValueValidator appended to it.
        List validatorSpecList = formField.getValidators();
        if (validatorSpecList == null) {
            validatorSpecList = new ArrayList<>();
        }
        if (formField.isMandatory()) {
            validatorSpecList.add(new MandatoryValueValidator());
        }
        // Validators are only set when at least one exists and a row was built, so rows without
        // rules keep their default.
        if (validatorSpecList.size() != 0 && row != null) {
            row.setValidators(validatorSpecList);
        }
        // A FILE field that is not a URL creates no row
        if (row != null) {
            row.setTabOwner(formField.getTab());
            row.setRowDividerVisible(formField.isRowDividerVisible());
        }
        return (ROW) row;
    }


    /**
     * Returns null for a null tab; otherwise the children are attached and their visibility is set
     * from the flag.
     */
    public <ROW> ROW createTabFromFormTab(FormTab formTab, List<VSLRow> children, boolean childrenInitialVisibility) {
        if (formTab != null) {
            return (ROW) createTabRow(formTab.getName(), formTab.getLabel(), formTab.getIcon(), formTab.getBackgroundColor(), formTab.isActive(), children, childrenInitialVisibility);
        } else {
            return null;
        }
    }

    /**
     * Returns a new transformer on each call, and null for a null type or any type without a case
     * below.
     */
    public FormValueTransformer<?, ?> getRowTransformerFromType(FormField.DataFormatType type) {
        if (type != null) {
            switch (type) {
                case INTEGER: {
                    return new IntegerRowValueTransformer();
                }
                case DOUBLE: {
                    return new DoubleRowValueTransformer();
                }
                case LONG: {
                    return new LongRowValueTransformer();
                }
                case DATE_STRING: {
                    // Date-only values use the same pattern for both arguments.
                    return new DateStringToLongTransformer("yyyy-MM-dd", "yyyy-MM-dd");
                }
                case DATETIME_STRING: {
                    // The 12-hour setting swaps the second pattern for one with hours 1 to 12 and
                    // an AM/PM marker; any other stored setting uses the 24-hour pattern with
                    // seconds.
                    if (TimeUnit.toInt(TimeUnit.FORMAT_12_HOUR_CLOCK).equals(settingsManager.getTimeUnit())) {
                        return new DateStringToLongTransformer("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd hh:mm a");
                    } else {
                        return new DateStringToLongTransformer("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                    }
                }
                case MULTISTRING: {
                    return new MultiselectToStringValueTransformer();
                }
                case FOREIGN_LIST: {
                    return new ForeignListValueTransformer();
                }
                case MULTILINGUAL_STRING: {
                    return new MultiValueStringValueTransformer();
                }
                case IP_ADDRESS: {
                    // The only transformer that needs a collaborator, the network manager.
                    return new IpAddressValueTransformer(networkManager);
                }
            }
        }
        return null;
    }

    /**
     * Maps a boxed runtime value to a data format type. For example, a Long 42 gives LONG and so a
     * LongRowValueTransformer, while a String, a Float or null returns null.
     */
    private FormValueTransformer<?, ?> getRowTransformerFromValue(Object value) {
        FormField.DataFormatType dataFormatType = null;
        if (value instanceof Integer) {
            dataFormatType = FormField.DataFormatType.INTEGER;
        } else if (value instanceof Double) {
            dataFormatType = FormField.DataFormatType.DOUBLE;
        } else if (value instanceof Long) {
            dataFormatType = FormField.DataFormatType.LONG;
        }
        if (dataFormatType != null) {
            return getRowTransformerFromType(dataFormatType);
        }
        return null;
    }

    /**
     * Only these three row kinds carry their own transformer; every other row returns null.
     */
    public FormValueTransformer<?, ?> getValueTransformerFromRow(VSLFormRow<?> row) {
        if (row instanceof VSLImageGalleryRow) {
            return ((VSLImageGalleryRow) row).getValueTransformer();
        } else if (row instanceof VSLRecordAudioRow) {
            return ((VSLRecordAudioRow) row).getValueTransformer();
        } else if (row instanceof VSLVideoRecordGalleryRow) {
            return ((VSLVideoRecordGalleryRow) row).getValueTransformer();
        }
        return null;
    }

    /**
     * Seeding rule, traced: value 5 with no model entry sets 5; value 5 with an existing entry 3
     * keeps 3; when onlySetValueIfNull is true the value is written whatever the model holds, even
     * a null value. Rows that are not VSLFormRow, such as section, button and tab rows, give null.
     */
    public <T extends FormModelObject> FormBinding<T, ?, ?> createBindingFromVSLRow(VSLRow vslRow, String vslRowId, T model, Object value, boolean onlySetValueIfNull) {
        if (((value != null) && (model.get(vslRowId) == null)) || onlySetValueIfNull) {
            model.set(vslRowId, value);
        }
        if (vslRow instanceof VSLRatingRow) {
            // A transformation needs to be made there, as a rating may return an integer value
            // but we want the form model to hold a double value for this field
            Object modelValue = model.get(vslRowId);
            if (modelValue instanceof Number) {
                model.set(vslRowId, ((Number) modelValue).doubleValue());
            }
            return createFormBinding((VSLRatingRow) vslRow, model, vslRowId);
        } else if (vslRow instanceof VSLDatePickerRow) {
            VSLDatePickerRow vslDatePickerRow = ((VSLDatePickerRow) vslRow);
            // Every format type reaches the same builder; inside it, the picker's data format type
            // is what selects the date or datetime transformer.
            FormField.DataFormatType dataFormatType = vslDatePickerRow.getDataFormatType();
            if (FormField.DataFormatType.DATE_STRING.equals(dataFormatType)) {
                return createFormBinding(vslDatePickerRow, model, vslRowId);
            } else if (FormField.DataFormatType.DATETIME_STRING.equals(dataFormatType)) {
                return createFormBinding(vslDatePickerRow, model, vslRowId);
            } else {
                return createFormBinding(vslDatePickerRow, model, vslRowId);
            }
        } else if (vslRow instanceof VSLForeignListRow) {
            VSLForeignListRow vslForeignListRow = (VSLForeignListRow) vslRow;
            String foreignListParentKey = vslForeignListRow.getForeignListParentKeyFieldId();
            // Foreign list rows bind under their parent key field id when it is set, so the model
            // entry read and written can differ from the row id.
            return createFormBinding(vslForeignListRow, model, foreignListParentKey != null ? foreignListParentKey : vslRowId);
        } else if (vslRow instanceof VSLFormRow) {
            return createFormBinding((VSLFormRow<?>) vslRow, model, vslRowId);
        }
        return null;
    }

    /**
     * Transformer precedence is the row's own transformer, then one for the row's data format
     * type, then, for text inputs only, one for the model value's runtime type. The result may
     * remain null.
     */
    private <MODEL extends FormModelObject, MODEL_VALUE_TYPE, UI_VALUE_TYPE> FormBinding<MODEL, MODEL_VALUE_TYPE, UI_VALUE_TYPE> createFormBinding(VSLFormRow<UI_VALUE_TYPE> vslRow, MODEL model, String vslRowId) {
        FormValueTransformer valueTransformer = getValueTransformerFromRow(vslRow);
        if (valueTransformer == null) {
            valueTransformer = getRowTransformerFromType(vslRow.getDataFormatType());
            if ((valueTransformer == null) && (vslRow instanceof VSLTextInputRow)) {
                valueTransformer = getRowTransformerFromValue(model.get(vslRowId));
            }
        }
        // The row's validators are cast without checks to a raw list for the binding constructor.
        List validatorSpecList = (List) UnsafeCastUtils.cast(vslRow.getValidators());
        return new FormBinding<>(vslRow, model, vslRowId, valueTransformer, validatorSpecList);
    }

    /**
     * Applies format type, editability and maximum length after construction; the format type
     * matters later for transformer choice.
     */
    private VSLTextInputRow createTextInputRow(String rowTitle, String placeholder, TokenDataObject value,
                                               FormField.DataFormatType dataFormatType, boolean editable, int maxCharacters) {
        VSLTextInputRow textInputRow = new VSLTextInputRow(tokenResolver, value, resourceManager, rowTitle, placeholder);
        textInputRow.setDataFormatType(dataFormatType);
        textInputRow.setEditable(editable);
        textInputRow.setMaxCharacters(maxCharacters);
        return textInputRow;
    }

    private VSLSwitchRow createSwitchRow(String rowTitle, boolean editable) {
        VSLSwitchRow vslSwitchRow = new VSLSwitchRow(tokenResolver, null, resourceManager, rowTitle);
        vslSwitchRow.setEditable(editable);
        return vslSwitchRow;
    }

    /**
     * Called only for the four selection types, each of which maps to one branch below. Three
     * converters are installed, and then the possible values are added.
     */
    private VSLSelectorRow<String, FormFieldPossibleValue<?>> createSelectorRow(final String rowTitle, TokenDataObject value, final FormField field) {
        VSLSelectorRow<String, FormFieldPossibleValue<?>> vslSelectorRow = null;
        if (field.getType().equals(FormField.Type.SINGLE_SELECT)) {
            vslSelectorRow = new VSLSingleSelectorRow<>(tokenResolver, value, resourceManager, rowTitle);
        } else if (field.getType().equals(FormField.Type.SINGLE_SELECT_BUTTONS)) {
            vslSelectorRow = new VSLSegmentedFieldRow<>(tokenResolver, value, resourceManager, false);
        } else if (field.getType().equals(FormField.Type.MULTI_SELECT)) {
            vslSelectorRow = new VSLMultiSelectorRow<>(tokenResolver, value, resourceManager, rowTitle);
        } else if (field.getType().equals(FormField.Type.MULTI_SELECT_BUTTONS)) {
            vslSelectorRow = new VSLSegmentedFieldRow<>(tokenResolver, value, resourceManager, true);
        }
        vslSelectorRow.setEditable(field.isEditable());
        vslSelectorRow.setDataFormatType(field.getDataFormatType());
        vslSelectorRow.setLabel(rowTitle);
        // Turns a possible value into its resolved display string; a null possible value gives
        // null.
        vslSelectorRow.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<FormFieldPossibleValue<?>, String>() {
            @Override
            public String toValue(FormFieldPossibleValue<?> origin) {
                if (origin != null) {
                    MultiValue<String> displayValueResourceId = origin.getDisplayValue();
                    return resourceManager.getString(displayValueResourceId);
                }
                return null;
            }
        });
        // Converts selected values to display values.
        // Selected values in the database are values, not display values,
        // but in the row they need to be displayed for an easier user consumption
        final VSLSelectorRow<String, FormFieldPossibleValue<?>> selectorRow = vslSelectorRow;
        vslSelectorRow.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<String, String>() {
            @Override
            public String toValue(String origin) {
                // Needs both a stored value and a list of possible values; otherwise the display
                // value is null.
                if ((origin != null) && (field.getPossibleValues() != null)) {
                    // For a multi string row, the origin is split on commas
                    // into the values to convert
                    List<String> values = new ArrayList<>();

                    // The multi string check reads the format type from the row, which was set
                    // from the field just above.
                    if (FormField.DataFormatType.MULTISTRING.equals(selectorRow.getDataFormatType())) {
                        // Example: with possible values a shown as Alpha and b shown as Beta, the
                        // stored "a,b" becomes "Alpha,Beta"; a piece with no matching possible
                        // value is dropped.
                        String[] splitValues = origin.split(",");
                        for (String splitValue : splitValues) {
                            values.add(splitValue);
                        }
                    } else {
                        values.add(origin);
                    }

                    // For each value to convert, we seek the display value to return
                    StringBuilder csvValueBuilder = new StringBuilder();
                    for (String value : values) {
                        // Only the first possible value equal to the piece is used, so duplicate
                        // values in the field list never add a second display string.
                        for (FormFieldPossibleValue possibleValue : field.getPossibleValues()) {
                            if (ObjectUtils.areValuesEqual(value, possibleValue.getValue())) {
                                csvValueBuilder.append(resourceManager.getString(possibleValue.getDisplayValue()));
                                csvValueBuilder.append(",");
                                break;
                            }
                        }
                    }

                    String csvValue = csvValueBuilder.toString();
                    // Strips the single trailing comma; when nothing matched, the builder is empty
                    // and "" is returned.
                    if ((csvValue != null) && csvValue.endsWith(",")) {
                        csvValue = csvValue.substring(0, csvValue.length() - 1);
                    }
                    return csvValue;
                }
                return null;
            }
        });
        // Converts a possible value to the value stored in the row
        vslSelectorRow.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<FormFieldPossibleValue<?>, String>() {
            @Override
            public String toValue(FormFieldPossibleValue<?> origin) {
                if (origin != null) {
                    Object value = origin.getValue();
                    if (value != null) {
                        return value.toString();
                    }
                }
                return null;
            }
        });


        // Possible values are added in the field's order; a null list leaves the row with none.
        if (field.getPossibleValues() != null) {
            for (FormFieldPossibleValue<?> possibleValue : field.getPossibleValues()) {
                vslSelectorRow.addPossibleValue(possibleValue);
            }
        }
        return vslSelectorRow;
    }

    /**
     * A click listener is attached only when actionable, and on click it acts only when the row's
     * current value is a String.
     */
    private VSLLabelRow<Object> createLabelRow(final String rowTitle, String placeholder, boolean actionable, final FormField.DataFormatType dataFormatType, TokenDataObject value) {
        final VSLLabelRow<Object> vslLabelRow = new VSLLabelRow<Object>(tokenResolver, value, resourceManager, rowTitle, placeholder, actionable, dataFormatType);
        if (actionable) {
            vslLabelRow.setClickListener(new VSLLabelRow.OnClickListener() {
                @Override
                public void handleOnClick() {
                    if (vslLabelRow.getValue() instanceof String) {
                        // EMAIL values open a mailto target and PHONE values a tel target, with
                        // the flag set to true; other formats are treated as web addresses.
                        if (FormField.DataFormatType.EMAIL.equals(dataFormatType)) {
                            String targetUrl = "mailto:" + vslLabelRow.getStringValue();
                            navigationManager.navigateToURL(targetUrl, true);
                        } else if (FormField.DataFormatType.PHONE.equals(dataFormatType)) {
                            String targetUrl = "tel:" + vslLabelRow.getStringValue();
                            navigationManager.navigateToURL(targetUrl, true);
                        } else {
                            String stringValueCsv = vslLabelRow.getStringValue();
                            String[] stringValueArray = null;
                            if ((stringValueCsv != null) && ((stringValueArray = stringValueCsv.split("[;,]")).length > 0)) {
                                stringValueCsv = stringValueArray[0];
                            } else {
                                stringValueCsv = "";
                            }

                            // we add the http:// if the value does not contain a protocol
                            if ((stringValueCsv != null) && (!stringValueCsv.contains("://"))) {
                                stringValueCsv = "http://" + stringValueCsv;
                                stringValueCsv = stringValueCsv.trim();
                            }
                            String targetUrl = stringValueCsv;
                            // Web targets are opened with the flag set to false, unlike the mail
                            // and phone targets above.
                            navigationManager.navigateToURL(targetUrl, false);
                        }
                    }
                }
            });
        }
        return vslLabelRow;
    }


    private VSLToggleButtonRow createToggleButtonRow(String rowTitle, String trueLabel, String falseLabel, Color trueColor, Color falseColor, TokenDataObject value, boolean editable) {
        VSLToggleButtonRow vslToggleButtonRow = new VSLToggleButtonRow(tokenResolver, value, resourceManager, rowTitle, trueLabel, falseLabel, trueColor, falseColor);
        vslToggleButtonRow.setEditable(editable);
        return vslToggleButtonRow;
    }

    private VSLSectionRow createSectionRow(String rowTitle) {
        // The section row gets only the title; its two other constructor arguments are null.
        VSLSectionRow vslSectionRow = new VSLSectionRow(rowTitle, null, null);
        return vslSectionRow;
    }

    private VSLTabRow createTabRow(String name, String label, String icon, Color backgroundColor, boolean active, List<VSLRow> children, boolean initialVisibility) {
        VSLTabRow vslTabRow = new VSLTabRow(name, label, icon, backgroundColor, active, initialVisibility);
        // Children must be set before updateChildrenVisibility, so that the initial visibility
        // passed to the constructor is applied to them.
        vslTabRow.setChildren(children);
        vslTabRow.updateChildrenVisibility();
        return vslTabRow;
    }

    private VSLImageGalleryRow createImageGalleryRow(TokenDataObject value, String rowTitle, boolean canAdd, boolean canRemove, int maxAllowedImages, FormValueTransformer<?, ?> valueTransformer) {
        // Add/remove flags go to the constructor, while the image limit and the transformer are
        // set afterwards; the two trailing constructor arguments are null.
        VSLImageGalleryRow vslImageGalleryRow = new VSLImageGalleryRow(tokenResolver, value, resourceManager, rowTitle, canAdd, canRemove, null, null);
        vslImageGalleryRow.setMaxAllowedImages(maxAllowedImages);
        vslImageGalleryRow.setValueTransformer((FormValueTransformer) valueTransformer);
        return vslImageGalleryRow;
    }

    private VSLElevationGraphRow createElevationGraphRow(TokenDataObject value, String rowTitle) {
        VSLElevationGraphRow vslElevationGraphRow = new VSLElevationGraphRow(tokenResolver, value, resourceManager, rowTitle);
        return vslElevationGraphRow;
    }

    private VSLForeignListRow createForeignListButtonRow(TokenDataObject value, final String rowTitle, String foreignListParentFieldId, String foreignListParentKeyFieldId, String foreignListParentTileFieldId, String foreignListSummaryFieldId, String foreignListDatasourceId, String foreignListForeignFieldId, String foreignListGetUrl, String foreignListFormUrl, boolean foreignListEnableCreateOrEdit) {
        // Forwards every foreign list setting unchanged; the summary field id is whatever the
        // caller passes, which is null from createRowFromFormField.
        VSLForeignListRow vslForeignListRow = new VSLForeignListRow(tokenResolver, value, resourceManager, navigationManager, rowTitle, foreignListParentFieldId, foreignListParentKeyFieldId, foreignListParentTileFieldId, foreignListSummaryFieldId, foreignListDatasourceId, foreignListForeignFieldId, foreignListGetUrl, foreignListFormUrl, foreignListEnableCreateOrEdit);
        return vslForeignListRow;
    }

    private VSLAudioFileRow createAudioFileRow(TokenDataObject value, final String rowTitle) {
        VSLAudioFileRow vslAudioFileRow = new VSLAudioFileRow(tokenResolver, value, resourceManager, rowTitle);
        return vslAudioFileRow;
    }

    private VSLVideoFileRow createVideoFileRow(TokenDataObject value, final String rowTitle) {
        VSLVideoFileRow vslVideoFileRow = new VSLVideoFileRow(tokenResolver, value, resourceManager, rowTitle);
        return vslVideoFileRow;
    }

    private VSLRecordAudioRow createAudioRecorderRow(TokenDataObject value, String rowTitle, FormValueTransformer<?, GenericFile> valueTransformer, boolean editable) {
        // Editability and the transformer are set after construction; the transformer is later
        // returned by getValueTransformerFromRow.
        VSLRecordAudioRow vslRecordAudioRow = new VSLRecordAudioRow(tokenResolver, value, resourceManager, rowTitle);
        vslRecordAudioRow.setEditable(editable);
        vslRecordAudioRow.setValueTransformer(valueTransformer);
        return vslRecordAudioRow;
    }

    private VSLVideoRecordGalleryRow createVideoRecordGalleryRow(TokenDataObject value, String rowTitle, boolean canAdd, boolean canRemove, FormValueTransformer<?, GenericFile> valueTransformer) {
        // The two trailing constructor arguments are null; the transformer is attached afterwards
        // so that bindings can find it on the row.
        VSLVideoRecordGalleryRow vslVideoRecordGalleryRow = new VSLVideoRecordGalleryRow(tokenResolver, value, resourceManager, rowTitle, canAdd, canRemove, null, null);
        vslVideoRecordGalleryRow.setValueTransformer(valueTransformer);
        return vslVideoRecordGalleryRow;
    }

}
