/*
 * Read-only form row that shows a label and turns its value into display text. getStringValue
 * checks the value's runtime type first, then the row's data format type, and formats through the
 * ResourceManager it keeps. Values that no branch claims fall back to toString. equals and
 * hashCode extend the base row's versions with this row's display fields.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.MapEnumeration;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormField.DataFormatType;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

import java.util.Date;

public class VSLLabelRow<TYPE> extends VSLFormRow<TYPE> {
    private String label;
    private String placeHolder;
    private boolean actionable;
    private OnClickListener clickListener;
    private FormField.DataFormatType dataFormatType;
    /**
     * Kept here as well as passed to the base constructor, because getStringValue formats every
     * value through it.
     */
    private final ResourceManager resourceManager;
    private boolean asTitle;

    public VSLLabelRow(final TokenResolver tokenResolver,
                       final TokenDataObject tokenDataObject,
                       final ResourceManager resourceManager,
                       final String label,
                       final String placeHolder,
                       final boolean actionable,
                       final FormField.DataFormatType dataFormatType) {
        super(tokenResolver, tokenDataObject, resourceManager);
        this.resourceManager = resourceManager;
        this.label = label;
        this.placeHolder = placeHolder;
        this.actionable = actionable;
        this.dataFormatType = dataFormatType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public boolean isActionable() {
        return actionable;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    public OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Overrides the base accessors so the format type lives in this row's own field, the one
     * getStringValue reads.
     */
    @Override
    public DataFormatType getDataFormatType() {
        return dataFormatType;
    }

    @Override
    public void setDataFormatType(DataFormatType dataFormatType) {
        this.dataFormatType = dataFormatType;
    }

    public boolean isAsTitle() {
        return asTitle;
    }

    public void setAsTitle(boolean asTitle) {
        this.asTitle = asTitle;
    }

    /**
     * Returns null for a null value. Type checks come before format checks, so a Boolean is
     * rendered as the localized Yes or No and a MapEnumeration as its localized label whatever the
     * format type; for example, true under DISTANCE gives Yes.
     */
    public String getStringValue() {
        final TYPE value = getValue();
        if (value == null)
            return null;

        if (value instanceof MultiValue) {
            return resourceManager.getString((MultiValue) value);
        } else if (value instanceof Boolean) {
            return resourceManager.getString((Boolean) value ? VSLResources.YES : VSLResources.NO);
        } else if (value instanceof MapEnumeration<?>) {
            return resourceManager.getString(((MapEnumeration<?>) value).getLabel());
        } else if (DataFormatType.DURATION.equals(dataFormatType)) {
            if (value instanceof Number) {
                return resourceManager.formatMillisecondsToDuration(((Number)value).longValue(), false, false);
            } else if (value instanceof String) {
                try {
                    return resourceManager.formatMillisecondsToDuration(
                            Long.parseLong((String) value), false, false);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        } else if (DataFormatType.DISTANCE.equals(dataFormatType)) {
            if (value instanceof Number) {
                return resourceManager.formatDistance(((Number) value).doubleValue());
            } else if (value instanceof String) {
                try {
                    return resourceManager.formatDistance(
                            Double.parseDouble((String) value));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        } else if (DataFormatType.DATE_TIME.equals(dataFormatType) || DataFormatType.DATETIME_STRING.equals(dataFormatType)) {
            if (value instanceof Date) {
                return resourceManager.formatDateTime((Date) value);
            } else if (value instanceof Long) {
                final Long time = (Long)value;
                if (time != 0L)
                    return resourceManager.formatDateTime(new Date(time));
                else
                    return null;
            } else if (value instanceof String) {
                return (String) value;
            }
            return null;
        } else if (DataFormatType.DATE.equals(dataFormatType) || DataFormatType.DATE_STRING.equals(dataFormatType)) {
            if (value instanceof Date) {
                return resourceManager.formatDate((Date) value);
            } else if (value instanceof Long) {
                final Long time = (Long)value;
                if (time != 0L)
                    return resourceManager.formatDate(new Date(time));
                else
                    return null;
            } else if (value instanceof String) {
                return (String) value;
            }
            return null;
        } else if (DataFormatType.SPEED.equals(dataFormatType)) {
            if (value instanceof Number) {
                return resourceManager.formatSpeed(((Number) value).doubleValue());
            } else if (value instanceof String) {
                try {
                    return resourceManager.formatSpeed(
                            Double.parseDouble((String) value));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        } else if (DataFormatType.ELEVATION.equals(dataFormatType)) {
            if (value instanceof Number) {
                return resourceManager.formatElevation(((Number) value).doubleValue());
            } else if (value instanceof String) {
                try {
                    return resourceManager.formatElevation(
                            Double.parseDouble((String) value));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        // Reached when the format type is null or matches none of the branches above; for example,
        // an Integer with no format type prints its digits.
        return value.toString();
    }

    /**
     * Adds the same six fields that equals compares to the base hash, in the usual 31-multiplier
     * pattern; 1231 and 1237 are the values Boolean.hashCode uses for true and false. Any field
     * added to equals must be added here too, so that equal rows keep hashing alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (actionable ? 1231 : 1237);
        result = prime * result + (clickListener == null ? 0 : clickListener.hashCode());
        result = prime * result + (dataFormatType == null ? 0 : dataFormatType.hashCode());
        result = prime * result + (label == null ? 0 : label.hashCode());
        result = prime * result + (placeHolder == null ? 0 : placeHolder.hashCode());
        result = prime * result + (resourceManager == null ? 0 : resourceManager.hashCode());
        return result;
    }

    /**
     * Identity short-circuits first, then the base comparison must pass before the exact class is
     * checked, so a subclass instance is never equal to a VSLLabelRow. Fields are compared
     * pairwise, with two nulls counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        @SuppressWarnings("rawtypes")
        final VSLLabelRow other = (VSLLabelRow) obj;
        if (actionable != other.actionable) {
            return false;
        }
        if (clickListener == null) {
            if (other.clickListener != null) {
                return false;
            }
        } else if (!clickListener.equals(other.clickListener)) {
            return false;
        }
        if (dataFormatType != other.dataFormatType) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        if (placeHolder == null) {
            if (other.placeHolder != null) {
                return false;
            }
        } else if (!placeHolder.equals(other.placeHolder)) {
            return false;
        }
        if (resourceManager == null) {
            if (other.resourceManager != null) {
                return false;
            }
        } else if (!resourceManager.equals(other.resourceManager)) {
            return false;
        }
        return true;
    }

    /**
     * Callback with no arguments, held by the row through setClickListener.
     */
    public interface OnClickListener {
        void handleOnClick();
    }
}
