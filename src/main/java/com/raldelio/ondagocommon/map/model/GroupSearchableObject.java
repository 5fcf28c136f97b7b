/*
 * An abstract SearchableObject that groups other searchable objects under one id and icon,
 * reporting the type "layer". It holds only the id, icon, hideable flag, visibility and a child
 * list; most other SearchableObject methods return fixed null or false values. The child list
 * stays null until setChildren is called, and setVisible pushes the new visibility down to every
 * child. Equality and hashing use id, icon, hideable and visible but not the children.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;

import java.util.List;

public abstract class GroupSearchableObject extends ObservableObjectImpl implements SearchableObject {

    private final String id;
    /**
     * Stored as given by setChildren, not copied; it is null until then, and both child getters
     * return this same list.
     */
    private List<SearchableObject> children;
    private final boolean hideable;
    /**
     * Mutable; because it takes part in equals and hashCode, calling setVisible changes both.
     */
    private boolean visible;
    private final GenericBitmap icon;

    public GroupSearchableObject(String id, GenericBitmap icon, boolean hideable, boolean visible) {
        super();
        this.id = id;
        this.icon = icon;
        this.hideable = hideable;
        this.visible = visible;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Info getInfoById(String infoId) {
        return null;
    }

    @Override
    public String getType() {
        //group layer
        return "layer";
    }

    @Override
    public boolean hasSearchableChildren() {
        // False for both a null list and an empty one, so callers can test this before iterating
        // getSearchableChildren.
        return this.children != null && this.children.size() > 0;
    }

    @Override
    public List<SearchableObject> getSearchableChildren() {
        return this.children;
    }

    public void setChildren(List<SearchableObject> children) {
        this.children = children;
    }

    @Override
    public List<SearchableObject> getAllChildren() {
        return this.children;
    }

    @Override
    public List<MapObjectStatus> getStatus() {
        return null;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isHideable() {
        return this.hideable;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isVisibleInSelector() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        // The own flag is set before the children; each child's own setVisible runs, so a nested
        // group cascades further down, and with no children only this object changes.
        List<SearchableObject> children = this.getSearchableChildren();
        if (children != null) {
            for (SearchableObject o : children) {
                o.setVisible(visible);
            }
        }
    }

    @Override
    public GenericBitmap getIconBitmap() {
        return this.icon;
    }

    @Override
    public MultiValue<String> getSummary() {
        return null;
    }

    @Override
    public String getTokenStringValue(String key) {
        return null;
    }

    @Override
    public Object getTokenValue(String key) {
        return null;
    }

    @Override
    public MultiValue<String> getDescription() {
        return null;
    }

    @Override
    public MultiValue<String> getIconFilename() {
        return null;
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public Point getOrigin() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (hideable ? 1231 : 1237);
        result = prime * result + ((icon == null) ? 0 : icon.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + (visible ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison: instances of two different subclasses are never equal, even with
        // equal fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupSearchableObject other = (GroupSearchableObject) obj;
        if (hideable != other.hideable) {
            return false;
        }
        if (icon == null) {
            if (other.icon != null) {
                return false;
            }
        } else if (!icon.equals(other.icon)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (visible != other.visible) {
            return false;
        }
        return true;
    }
}
