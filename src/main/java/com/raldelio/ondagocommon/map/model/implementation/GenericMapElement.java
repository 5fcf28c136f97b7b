/*
 * Holds the state of a map element in plain fields: zoom range, text, location, styles, flags,
 * linked elements and a free key/value map. Some setters (location, draggable, selected, visible,
 * status visibility) call the inherited notifyChanges with a property name and the old and new
 * values, and only when the value actually changes. Selection, visibility and status visibility
 * are pushed on to every linked element, and selecting and hiding also adjust each other. The get,
 * set and hasField methods give string-keyed access: four text keys map onto fields, and
 * everything else goes to the data map.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base that stores in fields what the MapElement getters return; several getters return
 * fixed values instead (null tileset, icon file name, token value and date formats, and always
 * searchable).
 */
public abstract class GenericMapElement extends BaseMapElement {

    /**
     * Stays 0 unless set. No setter checks that minZoom is at most maxZoom.
     */
    private float minZoom;
    private float maxZoom;
    private String id;
    private String name;
    private String summary;
    private String label;
    private String description;
    private Location location;
    /**
     * Created lazily by getLinkedMapElements; while it is null, the propagation loops in the
     * setters do nothing.
     */
    private List<MapElement> linkedMapElements;
    private boolean selectable;
    private MapElement masterMapElement;
    private boolean draggable;
    private boolean selected;
    /**
     * Raw flag only. isVisible also reports true whenever isAlwaysVisible does, whatever this
     * holds.
     */
    private boolean visible;
    private boolean hideable;
    private boolean statusVisible;
    private boolean premium;
    private GenericBitmap iconBitmap;
    private List<MapObjectStatus> status;
    private List<MapElement> children;
    private Map<String, Info> infosById;
    private List<String> accessCodes;
    private int zOrder;
    private boolean ofMultiGeometry;
    private MapStyle normalStyle;
    private MapStyle selectedStyle;
    private MapStyle statusVisibleStyle;
    private Color labelColor;
    private int labelFontSize;
    private Point originOffset;
    private Point labelOriginOffset;

    /**
     * Backing store for get and set. Every set call writes here, including the four text keys that
     * also have fields.
     */
    private Map<String, Object> data;

    public GenericMapElement(String id, GeoJSONFeatureFactory geoJSONAdapter,
            GenericBitmapRepository genericBitmapRepository,
            ProjectionProxy projectionProxy) {
        // The base constructor gets the adapter, bitmap repository and projection proxy, with the
        // other arguments passed as the fixed literals shown.
        super(geoJSONAdapter, false, null, 0, null, genericBitmapRepository, "en", projectionProxy);
        minZoom = 0;
        // With no setter calls, an element covers zoom 0 to 99999.
        maxZoom = 99999;
        // Only selectable and visible start true; the other flags keep Java's default of false.
        selectable = true;
        visible = true;
        this.id = id;
        // Created here so that get, set and hasField never meet a null map.
        data = new HashMap<>();
    }

    @Override
    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        // The field is assigned even when the new location equals the old one, but the cache flush
        // and the notification run only when ObjectUtils.areValuesEqual says they differ.
        Location previous = this.location;
        this.location = location;
        if (!ObjectUtils.areValuesEqual(previous, location)) {
            // flushCache(true) runs before listeners are told, so a listener sees the cache
            // already flushed.
            flushCache(true);
            notifyChanges("location", previous, this.location);
        }
    }

    @Override
    public List<MapElement> getLinkedMapElements() {
        // Callers add links by changing the returned list directly. After the first call the list
        // exists, so selection and visibility changes start reaching the elements added to it.
        if (linkedMapElements == null) {
            linkedMapElements = new ArrayList<>();
        }
        return linkedMapElements;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public MapElement getMasterMapElement() {
        return masterMapElement;
    }

    /**
     * Unlike the observable setters, this one sends no notification.
     */
    public void setMasterMapElement(MapElement masterMapElement) {
        this.masterMapElement = masterMapElement;
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        boolean previous = this.draggable;
        this.draggable = draggable;
        if (previous != draggable) {
            notifyChanges("draggable", previous, this.draggable);
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        boolean previous = this.selected;
        // The new value is stored before the loop. If A links B and B links A, then
        // A.setSelected(true) sets A, calls B, and B calls A again; A's previous value is already
        // true, so the recursion stops there.
        this.selected = selected;
        if (previous != selected) {
            notifyChanges("selected", previous, this.selected);
            if (linkedMapElements != null) {
                for (MapElement me : linkedMapElements) {
                    me.setSelected(selected);
                }
            }
        }
        // Selecting an element forces it visible. This runs even when selection did not change, so
        // setSelected(true) on a selected but hidden element still shows it.
        if (selected && !isVisible()) {
            setVisible(true);
        }
    }

    @Override
    public boolean isVisible() {
        boolean visible = isAlwaysVisible() || this.visible;
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // When the element is always visible, the call is ignored entirely and the stored flag
        // keeps its old value.
        if (!isAlwaysVisible()) {
            boolean previous = this.visible;
            this.visible = visible;
            // Hiding a selected element deselects it first. The "selected" notification, and its
            // spread to linked elements, therefore fires before the "visible" one.
            // setSelected(false) does not call back into setVisible, because its forcing step only
            // runs on selection.
            if (!visible && isSelected()) {
                setSelected(false);
            }
            // Compares against the stored field rather than isVisible(), so only a real change to
            // the flag notifies and propagates.
            if (previous != this.visible) {
                notifyChanges("visible", previous, this.visible);
                if (linkedMapElements != null) {
                    for (MapElement me : linkedMapElements) {
                        // Each linked element applies its own rules, so one that is always visible
                        // ignores this.
                        me.setVisible(visible);
                    }
                }
            }
        }
    }

    @Override
    public boolean isHideable() {
        return hideable;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    @Override
    public boolean isStatusVisible() {
        return statusVisible;
    }

    @Override
    public void setStatusVisible(boolean statusVisible) {
        // Same pattern as setDraggable, plus propagation: notify and push to linked elements only
        // when the flag flips.
        boolean previous = this.statusVisible;
        this.statusVisible = statusVisible;
        if (previous != statusVisible) {
            notifyChanges("statusVisible", previous, this.statusVisible);
            if (linkedMapElements != null) {
                for (MapElement me : linkedMapElements) {
                    me.setStatusVisible(statusVisible);
                }
            }
        }
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    @Override
    public String getAssociatedTilesetId() {
        return null;
    }

    @Override
    public String getIconFilename() {
        return null;
    }

    @Override
    public GenericBitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(GenericBitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public List<MapObjectStatus> getStatus() {
        // Returns the stored list itself, which may be null when never set.
        return status;
    }

    public void setStatus(List<MapObjectStatus> status) {
        this.status = status;
    }

    @Override
    public List<MapElement> getChildren() {
        return children;
    }

    public void setChildren(List<MapElement> children) {
        this.children = children;
    }

    @Override
    public Info getInfoById(String id) {
        // Null-safe read: an unknown id, or no info stored at all, gives null.
        return infosById != null ? infosById.get(id) : null;
    }

    public void setInfoById(String id, Info info) {
        // The map is created on the first write. A second write with the same id replaces the
        // earlier Info.
        if (infosById == null) {
            infosById = new HashMap<>();
        }
        infosById.put(id, info);
    }

    @Override
    public String getTokenStringValue(String key) {
        return null;
    }

    @Override
    protected Object getValueToEvaluateByPredicates() {
        // The element itself, not some field of it, is what the base class hands to its
        // predicates.
        return this;
    }

    @Override
    public List<String> getAccessCodes() {
        return accessCodes;
    }

    public void setAccessCodes(List<String> accessCodes) {
        this.accessCodes = accessCodes;
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public boolean isOfMultiGeometry() {
        return ofMultiGeometry;
    }

    public void setOfMultiGeometry(boolean oMG) {
        ofMultiGeometry = oMG;
    }

    @Override
    public MapStyle getDefaultNormalMapStyle() {
        // Returns the raw normal style. The MultiValue variant below wraps the same object.
        return normalStyle;
    }

    @Override
    public MultiValue<MapStyle> getNormalMapStyle() {
        // Each call builds a new MultiValue around the one style, and gives null when no style is
        // set.
        return normalStyle != null ? new MultiValue<>(normalStyle) : null;
    }

    public void setNormalMapStyle(MapStyle normalStyle) {
        this.normalStyle = normalStyle;
    }

    @Override
    public MultiValue<MapStyle> getSelectedMapStyle() {
        return selectedStyle != null ? new MultiValue<>(selectedStyle) : null;
    }

    public void setSelectedMapStyle(MapStyle selectedStyle) {
        this.selectedStyle = selectedStyle;
    }

    @Override
    public MultiValue<MapStyle> getStatusMapStyle() {
        return statusVisibleStyle != null ? new MultiValue<>(statusVisibleStyle)
                : null;
    }

    public void setStatusMapStyle(MapStyle statusVisibleStyle) {
        this.statusVisibleStyle = statusVisibleStyle;
    }

    @Override
    public void markChanged() {
        // Always sends the pair false to true with no change check, so each call produces one
        // notification, even when repeated.
        notifyChanges("changed", false, true);
    }

    @Override
    public void markDeleted() {
        notifyChanges("deleted", false, true);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares. zOrder, ofMultiGeometry and data are left
        // out of both, so elements that differ only there hash and compare as equal. The result
        // follows the current field values and changes whenever any of them is set.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((accessCodes == null) ? 0 : accessCodes.hashCode());
        result = prime * result
                + ((children == null) ? 0 : children.hashCode());
        result = prime * result
                + ((description == null) ? 0 : description.hashCode());
        // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
        result = prime * result + (draggable ? 1231 : 1237);
        result = prime * result + (hideable ? 1231 : 1237);
        result = prime * result
                + ((iconBitmap == null) ? 0 : iconBitmap.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result
                + ((infosById == null) ? 0 : infosById.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((labelColor == null) ? 0 : labelColor.hashCode());
        result = prime * result + labelFontSize;
        result = prime * result + ((labelOriginOffset == null) ? 0 : labelOriginOffset.hashCode());
        result = prime * result
                + ((linkedMapElements == null) ? 0 : linkedMapElements
                        .hashCode());
        result = prime * result
                + ((location == null) ? 0 : location.hashCode());
        result = prime
                * result
                + ((masterMapElement == null) ? 0 : masterMapElement.hashCode());
        // Hashing the float bits matches the bit comparison in equals. For example, 0.0f and -0.0f
        // give different values here even though they are == as floats.
        result = prime * result + Float.floatToIntBits(maxZoom);
        result = prime * result + Float.floatToIntBits(minZoom);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result
                + ((normalStyle == null) ? 0 : normalStyle.hashCode());
        result = prime * result + ((originOffset == null) ? 0 : originOffset.hashCode());
        result = prime * result + (premium ? 1231 : 1237);
        result = prime * result + (selectable ? 1231 : 1237);
        result = prime * result + (selected ? 1231 : 1237);
        result = prime
                * result
                + ((selectedStyle == null) ? 0 : selectedStyle.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + (statusVisible ? 1231 : 1237);
        result = prime
                * result
                + ((statusVisibleStyle == null) ? 0 : statusVisibleStyle
                        .hashCode());
        result = prime * result + ((summary == null) ? 0 : summary.hashCode());
        result = prime * result + (visible ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires exactly the same runtime class, so two different subclasses are never equal
        // even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        GenericMapElement other = (GenericMapElement) obj;
        if (accessCodes == null) {
            if (other.accessCodes != null)
                return false;
        } else if (!accessCodes.equals(other.accessCodes))
            return false;
        if (children == null) {
            if (other.children != null)
                return false;
        } else if (!children.equals(other.children))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (draggable != other.draggable)
            return false;
        if (hideable != other.hideable)
            return false;
        if (iconBitmap == null) {
            if (other.iconBitmap != null)
                return false;
        } else if (!iconBitmap.equals(other.iconBitmap))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (infosById == null) {
            if (other.infosById != null)
                return false;
        } else if (!infosById.equals(other.infosById))
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        if (labelColor == null) {
            if (other.labelColor != null)
                return false;
        } else if (!labelColor.equals(other.labelColor))
            return false;
        if (labelFontSize != other.labelFontSize)
            return false;
        if (labelOriginOffset == null) {
            if (other.labelOriginOffset != null)
                return false;
        } else if (!labelOriginOffset.equals(other.labelOriginOffset))
            return false;
        // A null list and an empty list count as different. Calling getLinkedMapElements on only
        // one of two otherwise equal elements makes them unequal.
        if (linkedMapElements == null) {
            if (other.linkedMapElements != null)
                return false;
        } else if (!linkedMapElements.equals(other.linkedMapElements))
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        if (masterMapElement == null) {
            if (other.masterMapElement != null)
                return false;
        } else if (!masterMapElement.equals(other.masterMapElement))
            return false;
        // Bit comparison treats NaN as equal to NaN, and 0.0f as different from -0.0f.
        if (Float.floatToIntBits(maxZoom) != Float
                .floatToIntBits(other.maxZoom))
            return false;
        if (Float.floatToIntBits(minZoom) != Float
                .floatToIntBits(other.minZoom))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (normalStyle == null) {
            if (other.normalStyle != null)
                return false;
        } else if (!normalStyle.equals(other.normalStyle))
            return false;
        if (originOffset == null) {
            if (other.originOffset != null)
                return false;
        } else if (!originOffset.equals(other.originOffset))
            return false;
        if (premium != other.premium)
            return false;
        if (selectable != other.selectable)
            return false;
        if (selected != other.selected)
            return false;
        if (selectedStyle == null) {
            if (other.selectedStyle != null)
                return false;
        } else if (!selectedStyle.equals(other.selectedStyle))
            return false;
        if (status == null) {
            if (other.status != null)
                return false;
        } else if (!status.equals(other.status))
            return false;
        if (statusVisible != other.statusVisible)
            return false;
        if (statusVisibleStyle == null) {
            if (other.statusVisibleStyle != null)
                return false;
        } else if (!statusVisibleStyle.equals(other.statusVisibleStyle))
            return false;
        if (summary == null) {
            if (other.summary != null)
                return false;
        } else if (!summary.equals(other.summary))
            return false;
        // Compares the raw visible field, not isVisible(), so the always-visible rule plays no
        // part in equality.
        if (visible != other.visible)
            return false;
        return true;
    }

    @Override
    public List<SimpleDateFormat> getDateFormats() {
        return null;
    }

    @Override
    public <T> T get(String key) {
        // The four text keys are read from their fields; any other key is read from data. The cast
        // is unchecked, so a wrong target type only fails where the caller uses the result.
        if ("name".equals(key)) {
            return UnsafeCastUtils.cast(getName());
        } else if ("summary".equals(key)) {
            return UnsafeCastUtils.cast(getSummary());
        } else if ("label".equals(key)) {
            return UnsafeCastUtils.cast(getLabel());
        } else if ("description".equals(key)) {
            return UnsafeCastUtils.cast(getDescription());
        }
        // An absent key gives null.
        return UnsafeCastUtils.cast(data.get(key));
    }

    @Override
    public <T> void set(String key, T value) {
        if ("name".equals(key)) {
            // Text keys store value.toString() in the field, while data keeps the original object.
            // For example, set("name", 5) stores "5" in name and the Integer 5 in data, and
            // get("name") then returns the String "5".
            setName(value != null ? value.toString() : null);
        } else if ("summary".equals(key)) {
            setSummary(value != null ? value.toString() : null);
        } else if ("label".equals(key)) {
            setLabel(value != null ? value.toString() : null);
        } else if ("description".equals(key)) {
            setDescription(value != null ? value.toString() : null);
        }
        // Runs for every key, including the four text keys, so data always holds the last raw
        // value passed in.
        data.put(key, value);
    }

    @Override
    public boolean hasField(String key) {
        // The four text keys always count as present, even when their fields are null.
        return "name".equals(key) || "summary".equals(key)
                || "label".equals(key) || "description".equals(key)
                || data.containsKey(key);
    }
}
