/*
 * Describes a collapsible tab header in the vertical scroll layout that owns a list of child rows.
 * The expanded flag only reaches the children when updateChildrenVisibility is called, so
 * setExpanded alone shows or hides nothing. The title falls back from label to name. equals and
 * hashCode cover all seven fields, including the child list, so two tabs match only when their
 * children also match.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.Color;

import java.util.List;

public class VSLTabRow extends VSLRow {

    /**
     * Must be set through setChildren before updateChildrenVisibility or containsAMandatoryChild
     * run, because both loop over it without a null check.
     */
    private List<VSLRow> children;
    private final String name;
    private String label;
    private String fontAwesomeIcon;
    private boolean expanded;
    private boolean keepEmptyIconGapVisible;
    private Color backgroundColor;

    public VSLTabRow(String name, String label, String fontAwesomeIcon, Color backgroundColor, boolean expanded, boolean keepEmptyIconGapVisible) {
        this.name = name;
        this.label = label;
        this.fontAwesomeIcon = fontAwesomeIcon;
        this.expanded = expanded;
        this.backgroundColor = backgroundColor;
        this.keepEmptyIconGapVisible = keepEmptyIconGapVisible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getFontAwesomeIcon() {
        return fontAwesomeIcon;
    }

    public void setFontAwesomeIcon(String fontAwesomeIcon) {
        this.fontAwesomeIcon = fontAwesomeIcon;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public List<VSLRow> getChildren() {
        return children;
    }

    public void setChildren(List<VSLRow> children) {
        this.children = children;
    }

    public boolean isKeepEmptyIconGapVisible() {
        return keepEmptyIconGapVisible;
    }

    public void setKeepEmptyIconGapVisible(boolean keepEmptyIconGapVisible) {
        this.keepEmptyIconGapVisible = keepEmptyIconGapVisible;
    }

    /**
     * Call after setExpanded. Every child's visibility is overwritten with the expanded flag, so
     * any visibility set on a single child is lost.
     */
    public void updateChildrenVisibility() {
        for (VSLRow row : children) {
            row.setVisible(expanded);
        }
    }

    /**
     * A tab named general with a null label gets the title general. An empty label is not null, so
     * it is still used.
     */
    public String getTabTitle() {
        return label != null ? label : name;
    }

    /**
     * 1231 and 1237 are the hash values Boolean uses for true and false, and null fields add 0.
     * Because the hash reads mutable fields, a tab changed after being used as a hash key can no
     * longer be found under its old hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((backgroundColor == null) ? 0 : backgroundColor.hashCode());
        result = prime * result + ((children == null) ? 0 : children.hashCode());
        result = prime * result + (expanded ? 1231 : 1237);
        result = prime * result + ((fontAwesomeIcon == null) ? 0 : fontAwesomeIcon.hashCode());
        result = prime * result + (keepEmptyIconGapVisible ? 1231 : 1237);
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain VSLTabRow. This keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        VSLTabRow other = (VSLTabRow) obj;
        if (backgroundColor == null) {
            if (other.backgroundColor != null)
                return false;
        } else if (!backgroundColor.equals(other.backgroundColor))
            return false;
        if (children == null) {
            if (other.children != null)
                return false;
        } else if (!children.equals(other.children))
            return false;
        if (expanded != other.expanded)
            return false;
        if (fontAwesomeIcon == null) {
            if (other.fontAwesomeIcon != null)
                return false;
        } else if (!fontAwesomeIcon.equals(other.fontAwesomeIcon))
            return false;
        if (keepEmptyIconGapVisible != other.keepEmptyIconGapVisible)
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    /**
     * Looks only at direct children that are VSLFormRow and returns at the first mandatory one. An
     * empty child list gives false.
     */
    public boolean containsAMandatoryChild() {
        for (VSLRow row : this.children) {
            if (row instanceof VSLFormRow) {
                boolean mandatory = ((VSLFormRow) row).isMandatory();
                if (mandatory) {
                    return true;
                }
            }
        }
        return false;
    }
}
