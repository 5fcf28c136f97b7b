/*
 * Holds the settings for one form field: its kind, value format, labels, default value or formula,
 * choice list, validators, converters, a change listener, and a group of foreign-list settings. A
 * field is built with one of the constructors and then filled through setters. Each getter returns
 * the stored value unchanged, and setMathFormula is the one setter that also changes a second
 * field. The validators list exists from construction and is changed in place by addValidator and
 * clearValidator. equals and hashCode compare the same set of settings and leave out validators,
 * event actions, the three converters, maxCharacters, editable and the change listener.
 */
package com.raldelio.ondagocommon.model.form;

import com.raldelio.ondagocommon.controller.form.FormValueTransformerSpec;
import com.raldelio.ondagocommon.controller.form.FormValueValidator;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields set to different values in the excluded members still compare equal and hash alike. Any
 * new member that should count toward identity must be added to both equals and hashCode, in
 * matching form, to keep their contract.
 */
public class FormField implements Serializable {

    /**
     * Sets which kind of input the field is, separately from DataFormatType, which describes how
     * its value is formatted.
     */
    public static enum Type {
        TEXT_INPUT,
        SINGLE_SELECT,
        MULTI_SELECT,
        SINGLE_SELECT_BUTTONS,
        MULTI_SELECT_BUTTONS,
        HIDDEN,
        FILE,
        LABEL,
        TOGGLE_BUTTON,
        SECTION,
        IMAGES,
        ELEVATION_GRAPH,
        HTML,
        RATING,
        MULTILINE_TEXT_INPUT,
        DATE,
        DATETIME,
        SWITCH,
        FOREIGN_LIST,
        AUDIO,
        VIDEO,
        AUDIO_RECORD,
        VIDEO_RECORD,
        IP_ADDRESS;

        /**
         * Maps text to a constant through EnumUtils, so matching rules and the result for null or
         * unknown text come from that helper.
         */
        public static Type fromString(String s) {
            return EnumUtils.getEnumFromString(Type.class, s);
        }
    }

    /**
     * Callback that receives both the field and its new value, so one listener can serve several
     * fields. This class only stores it and never calls it itself.
     */
    public interface OnValueChangedListener {
        void onValueChanged(FormField field, Object value);
    }

    /**
     * Sets how the field's value is interpreted and formatted. It is independent of Type, so a
     * field can pair any input kind with any format.
     */
    public static enum DataFormatType {
        NORMAL,
        DURATION,
        URL,
        EMAIL,
        PHONE,
        DISTANCE,
        DATE,
        DATE_TIME,
        SPEED,
        ELEVATION,
        FOREIGN_LIST,
        INTEGER,
        DOUBLE,
        LONG,
        DATE_STRING,
        DATETIME_STRING,
        MULTISTRING,
        HEADING,
        MULTILINGUAL_STRING,
        IP_ADDRESS,
        ;

        /**
         * Resolves text through the same EnumUtils helper as Type.fromString, with the same
         * handling of unmatched input.
         */
        public static DataFormatType fromString(String s) { return EnumUtils.getEnumFromString(DataFormatType.class, s); }
    }

    /**
     * Fixed stream version. Changing it makes previously serialized FormField data fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private Object defaultValue;
    /**
     * Becomes true only through setMathFormula. No setter turns it back to false, so once a
     * formula is set the field stays auto-calculated.
     */
    private boolean autoCalculated = false;
    private boolean forceDefaultValue = false;
    private String formula;
    private boolean bindingAllowed = true;
    private boolean editable = true;
    private String id;
    private String tab;
    private Type type;
    private MultiValue<String> label;
    private MultiValue<String> placeHolder;
    private MultiValue<String> hint;
    /**
     * Starts at -1 rather than 0. No setter checks the range, and this value takes no part in
     * equals or hashCode.
     */
    private int maxCharacters = -1;
    /**
     * Stays null until setPossibleValues is called. Readers must handle null separately from an
     * empty list.
     */
    private List<FormFieldPossibleValue<?>> possibleValues;
    private List<FormFieldEventAction> onValueChangedEventActions;
    /**
     * Created empty here so addValidator works on a new field without any setup step. No setter
     * replaces the list, and it is left out of equals and hashCode.
     */
    private List<FormValueValidator<?,?>> validators = new ArrayList<>();
    private FormValueTransformerSpec valueTransformerSpec;
    private boolean mandatory;
    private int nbLines;
    /**
     * Converters are stored only for callers to read back and are not part of equality. Two fields
     * that differ only in converters compare equal.
     */
    private VSLSelectorRow.ValueConverter<?, ?> possibleValueToDisplayValueConverter, possibleValueToValueConverter;
    private VSLSelectorRow.ValueConverter<?, ?> valueToDisplayValueConverter;

    /**
     * Left null by the two- and three-argument constructors unless setDataFormatType is called.
     * equals treats two null formats as matching.
     */
    private DataFormatType dataFormatType;

    private boolean actionable;

    private MultiValue<String> trueLabel;
    private MultiValue<String> falseLabel;
    private Color trueColor;
    private Color falseColor;

    /**
     * Foreign-list settings: two flags and seven string ids or URLs. All of them take part in
     * equals and hashCode, so changing any one changes the field's identity in hashed collections.
     */
    private boolean foreignListEnableCreate;
    private boolean foreignListEnableEdit;
    private String foreignListParentFieldId;
    private String foreignListDatasourceId;
    private String foreignListPrimaryKeyFieldId;
    private String foreignListForeignFieldId;
    private String foreignListChildTitleFieldId;
    private String foreignListFormUrl;
    private String foreignListGetUrl;

    private boolean canAdd;
    private boolean canRemove;

    /**
     * Defaults to true, unlike the other flags here, which start false unless initialized
     * otherwise.
     */
    private boolean rowDividerVisible = true;

    /**
     * Defaults to 0. No bound is checked when it is set.
     */
    private int maxAllowedImages;

    private String scanningCodeRegex;

    /**
     * Stored outside equals and hashCode, so attaching a listener never changes how the field
     * compares or hashes.
     */
    private OnValueChangedListener onValueChangedListener;

    /**
     * Leaves id, type and label null. Callers must fill them through setters before relying on
     * them.
     */
    public FormField() { }

    /**
     * dataFormatType stays null with this constructor. The four-argument form sets it.
     */
    public FormField(String id, Type type, MultiValue<String> label) {
        this.id = id;
        this.type = type;
        this.label = label;
    }

    /**
     * Delegates to the three-argument constructor first, so id, type and label are set the same
     * way before the format is stored.
     */
    public FormField(String id, Type type, MultiValue<String> label, DataFormatType dataFormatType) {
        this(id, type, label);
        this.dataFormatType = dataFormatType;
    }

    public void setForceDefaultValue(boolean forceDefaultValue) {
        this.forceDefaultValue = forceDefaultValue;
    }

    /**
     * Named without a get or is prefix. Tools that find properties by the JavaBeans naming pattern
     * will see forceDefaultValue as write-only.
     */
    public boolean forceDefaultValue() {
        return forceDefaultValue;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public MultiValue<String> getLabel() {
        return label;
    }

    public void setLabel(MultiValue<String> label) {
        this.label = label;
    }

    public MultiValue<String> getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(MultiValue<String> placeHolder) {
        this.placeHolder = placeHolder;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public MultiValue<String> getHint() {
        return hint;
    }

    public void setHint(MultiValue<String> hint) {
        this.hint = hint;
    }

    /**
     * Returns the stored list itself. A caller that adds or removes entries changes this field's
     * equals and hashCode results too.
     */
    public List<FormFieldPossibleValue<?>> getPossibleValues() {
        return possibleValues;
    }

    /**
     * Keeps the given reference rather than a copy, so later changes by the caller show up in this
     * field.
     */
    public void setPossibleValues(List<FormFieldPossibleValue<?>> possibleValues) {
        this.possibleValues = possibleValues;
    }

    public List<FormFieldEventAction> getOnValueChangedEventActions() {
        return onValueChangedEventActions;
    }

    public void setOnValueChangedEventActions(List<FormFieldEventAction> onValueChangedEventActions) {
        this.onValueChangedEventActions = onValueChangedEventActions;
    }

    /**
     * Appends in call order. The same validator can be added more than once, since no duplicate
     * check is made.
     */
    public void addValidator(FormValueValidator<?,?> validator) {
        validators.add(validator);
    }

    /**
     * Returns the live list. Changes through it act on this field, but never affect equality.
     */
    public List<FormValueValidator<?,?>> getValidators() {
        return validators;
    }

    /**
     * Empties the list in place, so any list reference obtained earlier from getValidators also
     * becomes empty.
     */
    public void clearValidator() {
        validators.clear();
    }

    public boolean isActionable() {
        return actionable;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    public MultiValue<String> getTrueLabel() {
        return trueLabel;
    }

    public void setTrueLabel(MultiValue<String> trueLabel) {
        this.trueLabel = trueLabel;
    }

    public MultiValue<String> getFalseLabel() {
        return falseLabel;
    }

    public void setFalseLabel(MultiValue<String> falseLabel) {
        this.falseLabel = falseLabel;
    }

    public Color getTrueColor() {
        return trueColor;
    }

    public void setTrueColor(Color trueColor) {
        this.trueColor = trueColor;
    }

    public Color getFalseColor() {
        return falseColor;
    }

    public void setFalseColor(Color falseColor) {
        this.falseColor = falseColor;
    }

    public DataFormatType getDataFormatType() {
        return dataFormatType;
    }

    public void setDataFormatType(DataFormatType dataFormatType) {
        this.dataFormatType = dataFormatType;
    }

    public int getNbLines() {
        return nbLines;
    }

    public void setNbLines(int nbLines) {
        this.nbLines = nbLines;
    }

    /**
     * Typed as Object, so callers must cast it to what the field's type expects. equals compares
     * it with the stored object's own equals.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Reports true once setMathFormula has been called, even if the formula passed was null.
     */
    public boolean isAutoCalculated() {
        return autoCalculated;
    }

    /**
     * Has no matching setFormula. setMathFormula is the only way to store a formula.
     */
    public String getFormula() {
        return formula;
    }

    /**
     * Sets the flag before storing the text, and both always change together. For example,
     * setMathFormula(null) leaves formula null but autoCalculated true, and that pair then takes
     * part in equals.
     */
    public void setMathFormula(String formula) {
        this.autoCalculated = true;
        this.formula = formula;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isForeignListEnableCreate() {
        return foreignListEnableCreate;
    }

    public void setForeignListEnableCreate(boolean foreignListEnableCreate) {
        this.foreignListEnableCreate = foreignListEnableCreate;
    }

    public boolean isForeignListEnableEdit() {
        return foreignListEnableEdit;
    }

    public void setForeignListEnableEdit(boolean foreignListEnableEdit) {
        this.foreignListEnableEdit = foreignListEnableEdit;
    }

    public String getForeignListParentFieldId() {
        return foreignListParentFieldId;
    }

    public void setForeignListParentFieldId(String foreignListParentFieldId) {
        this.foreignListParentFieldId = foreignListParentFieldId;
    }

    public String getForeignListDatasourceId() {
        return foreignListDatasourceId;
    }

    public void setForeignListDatasourceId(String foreignListDatasourceId) {
        this.foreignListDatasourceId = foreignListDatasourceId;
    }

    public String getForeignListPrimaryKeyFieldId() {
        return foreignListPrimaryKeyFieldId;
    }

    public void setForeignListPrimaryKeyFieldId(String foreignListPrimaryKeyFieldId) {
        this.foreignListPrimaryKeyFieldId = foreignListPrimaryKeyFieldId;
    }

    public String getForeignListForeignFieldId() {
        return foreignListForeignFieldId;
    }

    public void setForeignListForeignFieldId(String foreignListForeignFieldId) {
        this.foreignListForeignFieldId = foreignListForeignFieldId;
    }

    public String getForeignListChildTitleFieldId() {
        return foreignListChildTitleFieldId;
    }

    public void setForeignListChildTitleFieldId(String foreignListChildTitleFieldId) {
        this.foreignListChildTitleFieldId = foreignListChildTitleFieldId;
    }

    public String getForeignListFormUrl() {
        return foreignListFormUrl;
    }

    public void setForeignListFormUrl(String foreignListFormUrl) {
        this.foreignListFormUrl = foreignListFormUrl;
    }

    public String getForeignListGetUrl() {
        return foreignListGetUrl;
    }

    public void setForeignListGetUrl(String foreignListGetUrl) {
        this.foreignListGetUrl = foreignListGetUrl;
    }

    public boolean isCanAdd() {
        return canAdd;
    }

    public void setCanAdd(boolean canAdd) {
        this.canAdd = canAdd;
    }

    public boolean isCanRemove() {
        return canRemove;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    public boolean isRowDividerVisible() {
        return rowDividerVisible;
    }

    public void setRowDividerVisible(boolean rowDividerVisible) {
        this.rowDividerVisible = rowDividerVisible;
    }

    /**
     * Holds whatever int it is given, including zero or negative values.
     */
    public int getMaxAllowedImages() { return maxAllowedImages; }

    public void setMaxAllowedImages(int maxAllowedImages) {
        this.maxAllowedImages = maxAllowedImages;
    }

    /**
     * Part of equality, so two fields with transformer specs that are not equal never compare
     * equal.
     */
    public FormValueTransformerSpec getValueTransformerSpec() {
        return valueTransformerSpec;
    }

    public void setValueTransformerSpec(FormValueTransformerSpec valueTransformerSpec) {
        this.valueTransformerSpec = valueTransformerSpec;
    }

    /**
     * Stored as plain text and not compiled here, so a malformed pattern is not detected when it
     * is set.
     */
    public String getScanningCodeRegex() {
        return scanningCodeRegex;
    }

    public void setScanningCodeRegex(String scanningCodeRegex) {
        this.scanningCodeRegex = scanningCodeRegex;
    }

    public boolean isBindingAllowed() {
        return bindingAllowed;
    }

    public void setBindingAllowed(boolean bindingAllowed) {
        this.bindingAllowed = bindingAllowed;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The converter getters return the stored converter with wildcard types. Callers must know the
     * actual type arguments to use it.
     */
    public VSLSelectorRow.ValueConverter<?, ?> getPossibleValueToDisplayValueConverter() {
        return possibleValueToDisplayValueConverter;
    }

    public void setPossibleValueToDisplayValueConverter(VSLSelectorRow.ValueConverter<?, ?> possibleValueToDisplayValueConverter) {
        this.possibleValueToDisplayValueConverter = possibleValueToDisplayValueConverter;
    }

    public VSLSelectorRow.ValueConverter<?, ?> getPossibleValueToValueConverter() {
        return possibleValueToValueConverter;
    }

    public void setPossibleValueToValueConverter(VSLSelectorRow.ValueConverter<?, ?> possibleValueToValueConverter) {
        this.possibleValueToValueConverter = possibleValueToValueConverter;
    }

    public VSLSelectorRow.ValueConverter<?, ?> getValueToDisplayValueConverter() {
        return valueToDisplayValueConverter;
    }

    public void setValueToDisplayValueConverter(VSLSelectorRow.ValueConverter<?, ?> valueToDisplayValueConverter) {
        this.valueToDisplayValueConverter = valueToDisplayValueConverter;
    }

    public OnValueChangedListener getOnValueChangedListener() {
        return onValueChangedListener;
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    /**
     * Uses the standard 31-multiplier scheme. Booleans add 1231 for true and 1237 for false, and
     * null members add 0. For a new FormField, the first step gives 31*1+1237 = 1268 (actionable
     * false), and the next gives 31*1268+1237 = 40545 (autoCalculated false). Int overflow wraps
     * silently, which is allowed for hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (actionable ? 1231 : 1237);
        result = prime * result + (autoCalculated ? 1231 : 1237);
        result = prime * result + (bindingAllowed ? 1231 : 1237);
        result = prime * result + (canAdd ? 1231 : 1237);
        result = prime * result + (canRemove ? 1231 : 1237);
        // Enum constants hash by object identity, so the result can differ between runs of the
        // program. It must not be stored or compared across processes.
        result = prime * result + ((dataFormatType == null) ? 0 : dataFormatType.hashCode());
        result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
        result = prime * result + ((falseColor == null) ? 0 : falseColor.hashCode());
        result = prime * result + ((falseLabel == null) ? 0 : falseLabel.hashCode());
        result = prime * result + (forceDefaultValue ? 1231 : 1237);
        result = prime * result + ((foreignListChildTitleFieldId == null) ? 0 : foreignListChildTitleFieldId.hashCode());
        result = prime * result + ((foreignListDatasourceId == null) ? 0 : foreignListDatasourceId.hashCode());
        result = prime * result + (foreignListEnableCreate ? 1231 : 1237);
        result = prime * result + (foreignListEnableEdit ? 1231 : 1237);
        result = prime * result + ((foreignListForeignFieldId == null) ? 0 : foreignListForeignFieldId.hashCode());
        result = prime * result + ((foreignListFormUrl == null) ? 0 : foreignListFormUrl.hashCode());
        result = prime * result + ((foreignListGetUrl == null) ? 0 : foreignListGetUrl.hashCode());
        result = prime * result + ((foreignListParentFieldId == null) ? 0 : foreignListParentFieldId.hashCode());
        result = prime * result + ((foreignListPrimaryKeyFieldId == null) ? 0 : foreignListPrimaryKeyFieldId.hashCode());
        result = prime * result + ((formula == null) ? 0 : formula.hashCode());
        result = prime * result + ((hint == null) ? 0 : hint.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + (mandatory ? 1231 : 1237);
        // Int members are added directly, so a negative count lowers the sum rather than causing
        // an error.
        result = prime * result + maxAllowedImages;
        result = prime * result + nbLines;
        result = prime * result + ((placeHolder == null) ? 0 : placeHolder.hashCode());
        // List hash codes depend on every element in order. Reordering the possible values changes
        // the result even when the set of values stays the same.
        result = prime * result + ((possibleValues == null) ? 0 : possibleValues.hashCode());
        result = prime * result + (rowDividerVisible ? 1231 : 1237);
        result = prime * result + ((scanningCodeRegex == null) ? 0 : scanningCodeRegex.hashCode());
        result = prime * result + ((tab == null) ? 0 : tab.hashCode());
        result = prime * result + ((trueColor == null) ? 0 : trueColor.hashCode());
        result = prime * result + ((trueLabel == null) ? 0 : trueLabel.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((valueTransformerSpec == null) ? 0 : valueTransformerSpec.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The identity check returns early, skipping all member comparisons when both references
        // are the same object.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so an instance of a subclass never equals a plain
        // FormField, even with identical settings.
        if (getClass() != obj.getClass())
            return false;
        // The cast cannot fail here, because the class check above guarantees the type.
        FormField other = (FormField) obj;
        if (actionable != other.actionable)
            return false;
        if (autoCalculated != other.autoCalculated)
            return false;
        if (bindingAllowed != other.bindingAllowed)
            return false;
        if (canAdd != other.canAdd)
            return false;
        if (canRemove != other.canRemove)
            return false;
        // Enum members are compared by reference, which is exact because each constant exists as a
        // single instance.
        if (dataFormatType != other.dataFormatType)
            return false;
        // Each object member follows the same null-safe pattern: two nulls match, one null fails,
        // and otherwise the stored object's equals decides.
        if (defaultValue == null) {
            if (other.defaultValue != null)
                return false;
        } else if (!defaultValue.equals(other.defaultValue))
            return false;
        if (falseColor == null) {
            if (other.falseColor != null)
                return false;
        } else if (!falseColor.equals(other.falseColor))
            return false;
        if (falseLabel == null) {
            if (other.falseLabel != null)
                return false;
        } else if (!falseLabel.equals(other.falseLabel))
            return false;
        if (forceDefaultValue != other.forceDefaultValue)
            return false;
        if (foreignListChildTitleFieldId == null) {
            if (other.foreignListChildTitleFieldId != null)
                return false;
        } else if (!foreignListChildTitleFieldId.equals(other.foreignListChildTitleFieldId))
            return false;
        if (foreignListDatasourceId == null) {
            if (other.foreignListDatasourceId != null)
                return false;
        } else if (!foreignListDatasourceId.equals(other.foreignListDatasourceId))
            return false;
        if (foreignListEnableCreate != other.foreignListEnableCreate)
            return false;
        if (foreignListEnableEdit != other.foreignListEnableEdit)
            return false;
        if (foreignListForeignFieldId == null) {
            if (other.foreignListForeignFieldId != null)
                return false;
        } else if (!foreignListForeignFieldId.equals(other.foreignListForeignFieldId))
            return false;
        if (foreignListFormUrl == null) {
            if (other.foreignListFormUrl != null)
                return false;
        } else if (!foreignListFormUrl.equals(other.foreignListFormUrl))
            return false;
        if (foreignListGetUrl == null) {
            if (other.foreignListGetUrl != null)
                return false;
        } else if (!foreignListGetUrl.equals(other.foreignListGetUrl))
            return false;
        if (foreignListParentFieldId == null) {
            if (other.foreignListParentFieldId != null)
                return false;
        } else if (!foreignListParentFieldId.equals(other.foreignListParentFieldId))
            return false;
        if (foreignListPrimaryKeyFieldId == null) {
            if (other.foreignListPrimaryKeyFieldId != null)
                return false;
        } else if (!foreignListPrimaryKeyFieldId.equals(other.foreignListPrimaryKeyFieldId))
            return false;
        if (formula == null) {
            if (other.formula != null)
                return false;
        } else if (!formula.equals(other.formula))
            return false;
        if (hint == null) {
            if (other.hint != null)
                return false;
        } else if (!hint.equals(other.hint))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        if (mandatory != other.mandatory)
            return false;
        if (maxAllowedImages != other.maxAllowedImages)
            return false;
        if (nbLines != other.nbLines)
            return false;
        if (placeHolder == null) {
            if (other.placeHolder != null)
                return false;
        } else if (!placeHolder.equals(other.placeHolder))
            return false;
        // List equality requires the same size and pairwise-equal elements in the same order, so
        // the result rests on the equals of each possible-value entry.
        if (possibleValues == null) {
            if (other.possibleValues != null)
                return false;
        } else if (!possibleValues.equals(other.possibleValues))
            return false;
        if (rowDividerVisible != other.rowDividerVisible)
            return false;
        if (scanningCodeRegex == null) {
            if (other.scanningCodeRegex != null)
                return false;
        } else if (!scanningCodeRegex.equals(other.scanningCodeRegex))
            return false;
        if (tab == null) {
            if (other.tab != null)
                return false;
        } else if (!tab.equals(other.tab))
            return false;
        if (trueColor == null) {
            if (other.trueColor != null)
                return false;
        } else if (!trueColor.equals(other.trueColor))
            return false;
        if (trueLabel == null) {
            if (other.trueLabel != null)
                return false;
        } else if (!trueLabel.equals(other.trueLabel))
            return false;
        // Compared by reference like dataFormatType, so two null types match.
        if (type != other.type)
            return false;
        if (valueTransformerSpec == null) {
            if (other.valueTransformerSpec != null)
                return false;
        } else if (!valueTransformerSpec.equals(other.valueTransformerSpec))
            return false;
        // Reached only when every compared member matched. The members excluded from comparison
        // never influence this result.
        return true;
    }
}
