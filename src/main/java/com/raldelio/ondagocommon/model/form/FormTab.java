/*
 * Holds a tab's name, label, icon, active flag and optional background color. Name, label and icon
 * are fixed at construction with no setters; only active and backgroundColor can change
 * afterwards. equals and hashCode use all five fields.
 */
package com.raldelio.ondagocommon.model.form;

import com.raldelio.ondagocommon.model.Color;

import java.io.Serializable;

/**
 * A tab of a form. Fields belong to a tab through their tab owner, matched against the tab name.
 */
public class FormTab implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String label;
    private String icon;
    private boolean active;
    private Color backgroundColor;

    public FormTab(String name, String label, String icon, boolean active) {
        // Delegates with a null background color.
        this(name, label, icon, active, null);
    }

    public FormTab(String name, String label, String icon, boolean active, Color backgroundColor) {
        this.name = name;
        this.label = label;
        this.icon = icon;
        this.active = active;
        this.backgroundColor = backgroundColor;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * active is part of equals and hashCode, so flipping it changes the tab's hash; a tab should
     * not be changed while it is a key in a hash-based set or map.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormTab formTab = (FormTab) o;

        if (active != formTab.active) return false;
        if (name != null ? !name.equals(formTab.name) : formTab.name != null) return false;
        if (label != null ? !label.equals(formTab.label) : formTab.label != null) return false;
        if (icon != null ? !icon.equals(formTab.icon) : formTab.icon != null) return false;
        return backgroundColor != null ? backgroundColor.equals(formTab.backgroundColor) : formTab.backgroundColor == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        // A boolean adds 1 or 0 before the total is multiplied by 31 again; e.g. with every other
        // field null, an active tab hashes to 1 times 31, so 31, and an inactive one to 0.
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        return result;
    }
}
