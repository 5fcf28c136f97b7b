/*
 * Section row carrying a label and an optional action icon and URL, with value equality over those
 * three fields.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

public class VSLSectionRow extends VSLRow {
    private GenericBitmap actionIcon;
    private String label;
    private String actionUrl;

    public VSLSectionRow(String label, GenericBitmap actionIcon, String actionUrl) {
        this.label = label;
        this.actionIcon = actionIcon;
        this.actionUrl = actionUrl;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public GenericBitmap getActionIcon() {
        return actionIcon;
    }

    public void setActionIcon(GenericBitmap actionIcon) {
        this.actionIcon = actionIcon;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    /**
     * Starts from 1 rather than the base hash, so only label, actionIcon and actionUrl count, and
     * id, visibility and the other VSLRow fields play no part. This matches the fields equals
     * compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (actionIcon == null ? 0 : actionIcon.hashCode());
        result = prime * result + (actionUrl == null ? 0 : actionUrl.hashCode());
        result = prime * result + (label == null ? 0 : label.hashCode());
        return result;
    }

    /**
     * Rows are equal when they are of exactly the same class and their icon, URL and label match
     * pairwise, with two nulls counting as equal. For example, two rows labelled "Stops" with null
     * icon and URL are equal even if their ids differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VSLSectionRow other = (VSLSectionRow) obj;
        if (actionIcon == null) {
            if (other.actionIcon != null) {
                return false;
            }
        } else if (!actionIcon.equals(other.actionIcon)) {
            return false;
        }
        if (actionUrl == null) {
            if (other.actionUrl != null) {
                return false;
            }
        } else if (!actionUrl.equals(other.actionUrl)) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        return true;
    }
}
