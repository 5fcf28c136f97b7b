package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.ObservableList;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.tundra.utils.ObjectUtils;

/**
 * Base for rows that hold an editable value with validity, mandatory and editable flags. It
 * notifies one value listener and one state listener.
 */
public class VSLFormRow<T> extends VSLRow {

    /** The data format type for this form row */
    private FormField.DataFormatType dataFormatType;

    /** The value associated with the row */
    private T value;

    /** Flag to indicate whether value is valid or pass validation */
    private boolean valid = true;

    /** Optional error message */
    private String errorMsg = "";

    /** Whether row is mandatory */
    private boolean mandatory = false;

    /** Whether the row can be edited */
    private boolean editable = true;

    /** Listener to be notified upon value change */
    protected OnValueChangedListener<T> listener;

    /** State Changed Listener */
    protected OnStateChangedListener<T> stateChangedListener;

    /** Token Resolver */
    private final TokenResolver tokenResolver;

    /** Context Tokendata Object */
    private final TokenDataObject contextTokenDataObject;

    /** Resource Manager */
    private final ResourceManager resourceManager;

    /** Observable list of values */
    private Observable<Object> listValueObservable;

    /**
     * Creates form row
     */
    public VSLFormRow(TokenResolver tokenResolver, TokenDataObject contextTokenDataObject,ResourceManager resourceManager) {
        this.tokenResolver = tokenResolver;
        this.contextTokenDataObject = contextTokenDataObject;
        this.resourceManager = resourceManager;
    }

    /**
     * Gets data format type
     * @return Data format type
     */
    public FormField.DataFormatType getDataFormatType() {
        return dataFormatType;
    }

    /**
     * Sets data format type
     * @param dataFormatType Data format type
     */
    public void setDataFormatType(FormField.DataFormatType dataFormatType) {
        this.dataFormatType = dataFormatType;
    }

    /**
     * Gets value
     * @return Row value
     */
    public T getValue() {
        return value;
    }

    /**
     * Sets value
     * @param value New row value
     */
    public void setValue(T value) {
        // Drops the subscription to the previous list first, so changes to a list that is no
        // longer the value stop firing listeners.
        if(this.listValueObservable != null) {
            listValueObservable.unsubscribeAll();
            listValueObservable = null;
        }
        if(value instanceof ObservableList) {
            // Changes inside an observable list count as value changes. The listener receives the
            // row's stored value, not the change item.
            this.listValueObservable = ((ObservableList)value).observeChanges();
            this.listValueObservable.subscribe(new BaseObserver<Object>() {
                @Override
                public void next(Object value) {
                    super.next(value);
                    if(VSLFormRow.this.listener != null) {
                        VSLFormRow.this.listener.onValueChanged(VSLFormRow.this.value);
                    }
                    // A list change with a null payload notifies the value listener but not the
                    // state listener.
                    if(value != null && VSLFormRow.this.stateChangedListener != null) {
                        VSLFormRow.this.stateChangedListener.onStateChanged(VSLFormRow.this.value, valid, VSLFormRow.this);
                    }
                }
            });
        }
        // The comparison uses the stored value, which for strings is the token-resolved text.
        // Setting the raw text again therefore counts as a change whenever resolution altered it.
        if(!ObjectUtils.areValuesEqual(this.value, value)) {
            if(value instanceof String) {
                String strValue = (String) value;
                T strValueWithTokens = (T) this.tokenResolver.resolveTextTokens(contextTokenDataObject, strValue);
                // A null from the resolver falls back to the raw string, so a non-null string is
                // never stored as null.
                if(strValueWithTokens != null) {
                    this.value = strValueWithTokens;
                } else {
                    this.value = value;
                }
            } else {
                this.value = value;
            }
            if(this.listener != null) {
                this.listener.onValueChanged(this.value);
            }
            if(this.stateChangedListener != null) {
                this.stateChangedListener.onStateChanged(this.value, valid, this);
            }
        }
    }

    /**
     * Gets whether form row is valid
     * @return Whether form row is valid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Sets whether form row is valid
     * @param valid Whether form row is valid
     */
    public void setValid(boolean valid) {
        // Fires only when validity flips; repeated calls with the same flag stay silent.
        if(valid != this.valid) {
            this.valid = valid;
            if(this.stateChangedListener != null) {
                this.stateChangedListener.onStateChanged(this.value, valid, this);
            }
        }
    }

    /**
     * Sets whether form row is valid with accompanying error message
     * @param valid Whether form row is valid
     * @param errorMsg Error message resource
     */
    public void setValid(boolean valid, TextResource errorMsg) {
        // The message is set before validity so the state listener, if it fires, can already read
        // the new message.
        setErrorMsg(errorMsg);
        setValid(valid);
    }

    /**
     * Gets error message
     * @return Error message
     */
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Sets error message
     * @param errorMsg New error message
     */
    public void setErrorMsg(TextResource errorMsg) {
        // Resolved to text once, when set; later resource changes are not reflected.
        this.errorMsg = this.resourceManager.getString(errorMsg);
    }

    /**
     * Gets on value changed listener
     * @return On value changed listener
     */
    public OnValueChangedListener<T> getOnValueChangedListener() {
        return this.listener;
    }

    /**
     * Sets on value changed listener
     * @param listener New on value changed listener
     */
    public void setOnValueChangedListener(OnValueChangedListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Gets on state changed listener
     * @return On state changed listener
     */
    public OnStateChangedListener<T> getOnStateChangedListener() {
        return this.stateChangedListener;
    }

    /**
     * Sets on state changed listener
     * @param stateChangedListener New on state changed listener
     */
    public void setOnStateChangedListener(OnStateChangedListener<T> stateChangedListener) {
        this.stateChangedListener = stateChangedListener;
        // Fires once on registration so a new listener starts from the current value and validity.
        if (this.stateChangedListener != null) {
            this.stateChangedListener.onStateChanged(this.value, this.valid, this);
        }
    }

    /**
     * Gets whether row is mandatory
     * @return Whether row is mandatory
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Sets whether row is mandatory
     * @param mandatory New mandatory flag
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Gets whether row is editable
     * @return Whether row is editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets whether row is editable
     * @param editable New editable flag
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Listener notified on value change
     * @param <T> Data type of value changed event
     */
    public interface OnValueChangedListener<T> {
        void onValueChanged(T val);
    }

    /**
     * Listener notified on state change
     * @param <T> Data type of row value
     */
    public interface OnStateChangedListener<T> {
        void onStateChanged(T val, boolean valid, VSLFormRow<T> sender);
    }

    /**
     * Checks whether the object value can be accepted
     * @param o Object to be checked
     * @return Whether the object can be accepted
     */
    public boolean canAcceptValue(Object o) {
        // Accepts every object by default.
        return true;
    }

    /**
     * Compute hash code for row
     * @return Hash code for row
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the Boolean.hashCode values for true and false.
        result = prime * result + (valid ? 1231 : 1237);
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    /**
     * Checks whether two objects are equal
     * @param obj Object to check
     * @return Whether specified object is equal to this object
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses only validity and value. Two separate rows with the same value and
        // validity are equal, which matters when rows are kept in hash collections.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VSLFormRow other = (VSLFormRow) obj;
        if (valid != other.valid)
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

}
