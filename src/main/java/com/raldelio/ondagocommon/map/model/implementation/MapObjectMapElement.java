/*
 * Wraps a MapObject as a map element, forwarding most getters to it while keeping selection,
 * status visibility and draggability on the element itself. The hidden flag lives on the
 * MapObject, so visibility reads and writes go through it. Selection, visibility, status
 * visibility and draggability changes fire notifyChanges events and are pushed to linked elements;
 * children are only collected and returned. Zoom bounds are converted once at construction from
 * the object's zoom scales, keeping 0 as the unset value. Name and label resolve through localized
 * MultiValues with JSON property fallbacks, and updateFeatureProperties copies the resolved label
 * and its style into a GeoJSON feature.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.OSMUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MapObjectMapElement extends BaseMapElement implements FormModelObject {

	private final MapObject mapObject;

	/**
	 * Filled by addChild and returned as the live list by getChildren; no state change in this
	 * class is forwarded to children.
	 */
	private final List<MapElement> children;

	/**
	 * Elements that mirror this element's selection, visibility, status visibility and
	 * draggability changes; linkWith appends without a duplicate check, so linking the same
	 * element twice makes it receive each change twice.
	 */
	private final List<MapElement> linkedMapElements;

	private final String locale;

	private final ResourceManager resourceManager;

	private boolean selected;
	private boolean statusVisible = true;
	// Indicates whether visibilty has changed/set yet
	private boolean visibilityInitialized = false;

	private boolean draggable;

	private final boolean useNameWhenNoLabel;

	/**
	 * Zoom converted from the MapObject's zoom scale using tileZoom, or 0 when the object has
	 * none; both adjusted bounds take part in equals and hashCode.
	 */
	private final float adjustedMinZoom;

	private final float adjustedMaxZoom;

	private final MapElement masterMapElement;

	public MapObjectMapElement(MapObject mapObject, String locale, int tileZoom, ResourceManager resourceManager, GenericBitmapRepository bitmapRepository,
			GeoJSONFeatureFactory geoJSONFeatureFactory, MapStyle defaultMapStyle, List<Float> zoomLevels,
			boolean useNameWhenNoLabel, boolean statusVisible, boolean centerVerticaleOrigin, MapElement masterMapElement, ProjectionProxy projectionProxy) {
		super(geoJSONFeatureFactory, centerVerticaleOrigin, zoomLevels, tileZoom, defaultMapStyle, bitmapRepository, locale, projectionProxy);
		this.mapObject = mapObject;
		children = new ArrayList<>();
		linkedMapElements = new ArrayList<>();
		this.locale = locale;
		this.resourceManager = resourceManager;
		this.useNameWhenNoLabel = useNameWhenNoLabel;
		this.masterMapElement = masterMapElement;
		// A zero zoom scale is kept as 0 instead of being passed to OSMUtils.zoomFromZoomScale.
		adjustedMinZoom = mapObject.getMinZoom() != 0 ? OSMUtils.zoomFromZoomScale(mapObject.getMinZoom(), tileZoom) : 0;
		adjustedMaxZoom = mapObject.getMaxZoom() != 0 ? OSMUtils.zoomFromZoomScale(mapObject.getMaxZoom(), tileZoom) : 0;
		this.statusVisible = statusVisible;
	}

	public MapObject getMapObject() {
		return mapObject;
	}

	public void linkWith(MapElement mapElement) {
		linkedMapElements.add(mapElement);
	}

	public void addChild(MapElement mapElement) {
		children.add(mapElement);
	}

	@Override
	public String getId() {
		return mapObject.getId();
	}

	@Override
	public String getName() {
		// Resolves the localized name through the resource manager with the MapObject as context,
		// otherwise reads the "name" JSON property; returns null when neither exists.
		String name = null;
		MultiValue<String> multiValueName = mapObject.getName();
		if (multiValueName != null) {
			name = resourceManager.getString(multiValueName, mapObject);
		} else {
			JSONMap jsonProperties = mapObject.getProperties();
			if (jsonProperties != null) {
				name = jsonProperties.getString("name");
			}
		}
		return name;
	}

    @Override
    public String getSummary() {
        return mapObject.getSummary() != null ? resourceManager.getString(mapObject.getSummary(), mapObject) : null;
    }

	@Override
	public Location getLocation() {
		return mapObject.getLocation();
	}

	@Override
	public void setLocation(Location location) {
		// The cache is flushed on every call, but the "location" event fires only when the old and
		// new values differ per ObjectUtils.areValuesEqual.
		Location oldLocation = mapObject.getLocation();
		mapObject.setLocation(location);
		flushCache(true);
		if (!ObjectUtils.areValuesEqual(oldLocation, location)) {
			notifyChanges("location", oldLocation, location);
		}
	}

	@Override
	public Point getOrigin() {
		return mapObject.getOrigin();
	}

	@Override
	public float getMinZoom() {
		return adjustedMinZoom;
	}

	@Override
	public float getMaxZoom() {
		return adjustedMaxZoom;
	}

	@Override
	public boolean isSelectable() {
		return mapObject.isInteractive();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		// Notification and propagation happen only on a real change, so when two
		// MapObjectMapElements link each other the echoed call finds the value already set and
		// stops.
		boolean oldSelected = this.selected;
		this.selected = selected;
		if (oldSelected != selected) {
			notifyChanges("selected", oldSelected, this.selected);
			if (linkedMapElements != null) {
				for (MapElement linkedMapElement : linkedMapElements) {
					linkedMapElement.setSelected(selected);
				}
			}
		}
		// Force visibility if not visible
		if (selected && !isVisible()) {
			// Runs even when the selection did not change, so selecting an already selected but
			// hidden element still shows it.
			setVisible(true);
		}
	}

	@Override
	public MapElement getMasterMapElement() {
		return masterMapElement;
	}

	@Override
	public boolean isVisible() {
		// Always-visible and force-always-visible both override the MapObject's hidden flag.
		if (isAlwaysVisible()) {
			return true;
		}
		if (mapObject.isForceAlwaysVisible()) {
			return true;
		}
		return !mapObject.isHidden();
	}

	@Override
	public void setVisible(boolean visible) {
		internalSetVisible(visible, true);
	}

	/**
	 * shouldNotify is false for linked MapObjectMapElements, so only the element the call started
	 * on fires "visible"; linked elements of other types go through their public setVisible.
	 */
	private void internalSetVisible(boolean visible, boolean shouldNotify) {
		if (!isAlwaysVisible()) {
			// Force deselection if we decide to hide it
			if (!visible && isSelected()) {
				// Deselecting cannot re-enter setVisible, because setSelected only forces
				// visibility when selecting.
				setSelected(false);
			}
			if (!mapObject.isForceAlwaysVisible()) {
				boolean oldVisible = !mapObject.isHidden();
				// On the first call the write happens even if unchanged: with hidden false and
				// visible true, old equals new, but visibilityInitialized is false, so the flag is
				// written, links are updated and the event is sent with firstValueDefined true;
				// later identical calls do nothing.
				if (oldVisible != visible || !visibilityInitialized) {
					mapObject.setHidden(!visible);
					boolean firstValueDefined = !visibilityInitialized;
					visibilityInitialized = true;
					if (linkedMapElements != null) {
						for (MapElement linkedMapElement : linkedMapElements) {
							if (linkedMapElement instanceof MapObjectMapElement) {
								((MapObjectMapElement) linkedMapElement).internalSetVisible(visible, false);
							} else {
								linkedMapElement.setVisible(visible);
							}
						}
					}
					if (shouldNotify) {
						notifyChanges("visible", oldVisible, visible, firstValueDefined);
					}
				}
			}
			// Showing an element also unhides its parent MapObject, even when forceAlwaysVisible
			// skipped the write above; hiding never touches the parent.
			if (visible && mapObject.getParent() != null && mapObject.getParent().isHidden()) {
				mapObject.getParent().setHidden(false);
			}
		}
	}

	@Override
	public boolean isStatusVisible() {
		return statusVisible;
	}

	@Override
	public void setStatusVisible(boolean statusVisible) {
		// Same change-only pattern as setSelected: the event and propagation happen only when the
		// value actually flips.
		boolean oldstatusVisible = this.statusVisible;
		this.statusVisible = statusVisible;
		if (oldstatusVisible != statusVisible) {
			notifyChanges("statusVisible", oldstatusVisible, this.statusVisible);
			if (linkedMapElements != null) {
				for (MapElement linkedMapElement : linkedMapElements) {
					linkedMapElement.setStatusVisible(statusVisible);
				}
			}
		}
	}

	@Override
	public boolean isDraggable() {
		return draggable;
	}

	/**
	 * Only linked elements that are MapObjectMapElements receive the new draggable value; other
	 * linked types are skipped.
	 */
	public void setDraggable(boolean draggable) {
		boolean oldDraggable = this.draggable;
		this.draggable = draggable;
		if (oldDraggable != draggable) {
			notifyChanges("draggable", oldDraggable, this.draggable);
			if (linkedMapElements != null) {
				for (MapElement linkedMapElement : linkedMapElements) {
					if (linkedMapElement instanceof MapObjectMapElement) {
						((MapObjectMapElement) linkedMapElement).setDraggable(draggable);
					}
				}
			}
		}
	}

	@Override
	public String getLabel() {
		// Resolution order: localized label MultiValue (without the MapObject context getName
		// passes), then a "label" JSON property returned directly without the name fallback, then
		// getName.
		String labelValue = null;
		MultiValue<String> multiValueLabel = mapObject.getLabel();
		if (multiValueLabel != null) {
			labelValue = resourceManager.getString(multiValueLabel);
		} else {
			JSONMap jsonProperties = mapObject.getProperties();
			if (jsonProperties != null && jsonProperties.hasField("label")) {
				return jsonProperties.getString("label");
			}
		}
		// Fall back to the name when no label is available
		return labelValue == null ? getName() : labelValue;
	}

	@Override
	public String getDescription() {
		return resourceManager.getString(mapObject.getDescription());
	}

	@Override
	public String getType() {
		return mapObject.getType();
	}

	@Override
	public boolean isHideable() {
		return mapObject.isHideable();
	}

	@Override
	public boolean isPremium() {
		return mapObject.isPremium();
	}

	@Override
	public GenericBitmap getIconBitmap() {
		return mapObject.getIconBitmap();
	}

	@Override
	public String getIconFilename() {
		// Picks this element's locale variant of the icon file name MultiValue.
		return mapObject.getIconFilename().get(locale);
	}

	@Override
	public List<MapObjectStatus> getStatus() {
		return mapObject.getStatus();
	}

	@Override
	public List<MapElement> getLinkedMapElements() {
		return linkedMapElements;
	}

	@Override
	public List<MapElement> getChildren() {
		return children;
	}

	@Override
	public Info getInfoById(String infoId) {
		return mapObject.getInfoById(infoId);
	}

	@Override
	public String getAssociatedTilesetId() {
		return mapObject.getAssociatedTilesetId();
	}

	@Override
	public List<String> getAccessCodes() {
		return mapObject.getAccessCodes();
	}

	@Override
	public int getZOrder() {
		return mapObject.getZOrder();
	}

	@Override
	public boolean isOfMultiGeometry() {
		return mapObject.isOfMultiGeometry();
	}

	@Override
	public MapStyle getDefaultNormalMapStyle() {
		// Returns the "default" entry of the normal style, or null when the MapObject has no
		// style.
		MapStyle defaultNormalMapStyle = null;
		MultiValue<MapStyle> normalMapStyle = getNormalMapStyle();
		if (normalMapStyle != null) {
			defaultNormalMapStyle = normalMapStyle.get("default");
		}
		return defaultNormalMapStyle;
	}

	@Override
	public MultiValue<MapStyle> getNormalMapStyle() {
		return mapObject.getStyle();
	}

	@Override
	public MultiValue<MapStyle> getSelectedMapStyle() {
		return mapObject.getSelectedStyle();
	}

	@Override
	public MultiValue<MapStyle> getStatusMapStyle() {
		return mapObject.getStatusStyle();
	}

	/**
	 * Style predicates are evaluated against the MapObject rather than this element.
	 */
	@Override
	protected Object getValueToEvaluateByPredicates() {
		return mapObject;
	}

	@Override
	public String getTokenStringValue(String token) {
		return mapObject.getTokenStringValue(token);
	}

	@Override
	public boolean isSearchable() {
		return mapObject.isVisibleInSelector();
	}

	@Override
	public void markChanged() {
		// Always passes false to true, acting as a one-shot signal rather than stored state;
		// markDeleted does the same for "deleted".
		notifyChanges("changed", false, true);
	}

	@Override
	public void markDeleted() {
		notifyChanges("deleted", false, true);
	}

	@Override
	protected void updateFeatureProperties(GeoJSONFeature geoJSONFeature, NewMapControlStyle mapStyle, NewMapControlStyle selectedMapStyle,
			NewMapControlStyle statusMapStyle, List<Float> zoomLevels, int tileZoom, ProjectionProxy projectionProxy, List<StylePredicate> styleValues) {
		// Only label properties are written, and only when a label resolves; only the normal
		// mapStyle is read. The label text itself is added only if a label color or outline color
		// exists, and sizes and widths only when positive, so a style with no colors still gets
		// its font size but no "label".
		String labelValue = getLabel();
		if (labelValue != null) {
			if (mapStyle.getLabelColor() != null || mapStyle.getLabelOutlineColor() != null) {
				geoJSONFeature.addStringProperty("label", labelValue);
			}
			if (mapStyle.getLabelFontSize() > 0) {
				geoJSONFeature.addNumberProperty("labelTextSize", mapStyle.getLabelFontSize());
			}
			if (mapStyle.getLabelOriginOffset() != null) {
				// The label offset is flattened to a two-element float array [x, y].
				geoJSONFeature.addFloatArrayProperty("labelTextOffsetArray",
						new float[] { (float) mapStyle.getLabelOriginOffset().getX(),
								(float) mapStyle.getLabelOriginOffset().getY() });
			}
			if (mapStyle.getLabelColor() != null) {
				geoJSONFeature.addStringProperty("labelColor", mapStyle.getLabelColor().toRGBString());
			}
			if (mapStyle.getLabelOutlineColor() != null) {
				geoJSONFeature.addStringProperty("labelTextOutlineColor",
						mapStyle.getLabelOutlineColor().toRGBString());
			}
			if (mapStyle.getLabelOutlineWidth() > 0) {
				geoJSONFeature.addNumberProperty("labelTextOutlineWidth", mapStyle.getLabelOutlineWidth());
			}
            if (mapStyle.getTextAnchor() != null) {
				geoJSONFeature.addStringProperty("textAnchor", mapStyle.getTextAnchor());
            }
		}
	}

	@Override
	public int hashCode() {
		// Built from the same fields equals compares; selection, visibility and links are
		// excluded, so toggling them never changes the hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(adjustedMaxZoom);
		result = prime * result + Float.floatToIntBits(adjustedMinZoom);
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());
		result = prime * result + ((mapObject == null) ? 0 : mapObject.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapObjectMapElement other = (MapObjectMapElement) obj;
		// floatToIntBits makes NaN equal to NaN and tells 0.0 and -0.0 apart, unlike ==.
		if (Float.floatToIntBits(adjustedMaxZoom) != Float.floatToIntBits(other.adjustedMaxZoom))
			return false;
		if (Float.floatToIntBits(adjustedMinZoom) != Float.floatToIntBits(other.adjustedMinZoom))
			return false;
		if (locale == null) {
			if (other.locale != null)
				return false;
		} else if (!locale.equals(other.locale))
			return false;
		if (mapObject == null) {
			if (other.mapObject != null)
				return false;
		} else if (!mapObject.equals(other.mapObject))
			return false;
		return true;
	}

	@Override
	public <T> T get(String property) {
		return mapObject.get(property);
	}

	@Override
	public <T> void set(String property, T value) {
		mapObject.set(property, value);
	}

	@Override
	public boolean hasField(String field) {
		return mapObject.hasField(field);
	}

}
