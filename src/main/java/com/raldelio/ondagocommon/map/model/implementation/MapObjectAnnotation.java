/*
 * Builds the rendering properties of a point-like map element backed by a single MapObject, on top
 * of the properties its superclass writes. updateFeatureProperties first runs the superclass
 * version, then adds to the GeoJSON feature a style id per zoom stop (or an invisible marker
 * outside the element's zoom range), a rotation alignment, icon scale and offset per zoom, and the
 * colours and text of a status label. Bounds collapse to the element's single location, and
 * equality and hashing use only the MapObject.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.ColorUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class MapObjectAnnotation extends MapObjectMapElement implements Annotation
{
    /**
     * Key of the style id, written both once under the plain key and once per zoom stop through
     * getPropertyStringForZoomStop.
     */
    public static final String PROPERTY_STYLE_ID = "styleId";

    private static final String PROPERTY_ROTATION_ALIGNMENT = "rotationAlignment";
    private static final String ALIGNMENT_MAP = "map";
    private static final String ALIGNMENT_VIEWPORT = "viewport";

    /**
     * Written in place of the style id for zoom stops outside the element's zoom range.
     */
    private static final String INVISIBLE = "__invisible__";

    private static final String PROPERTY_SCALABLE = "scalable";
    private static final String PROPERTY_ICON_SCALE = "iconScale";
    private static final String PROPERTY_ICON_OFFSET_ARRAY = "iconOffsetArray";

    private static final String PROPERTY_STATUS_VISIBLE_LABEL = "statusVisibleLabel";
    private static final String PROPERTY_STATUS_VISIBLE_LABEL_COLOR = "statusVisibleLabelColor";
    private static final String PROPERTY_STATUS_VISIBLE_LABEL_OUTLINE_COLOR = "statusVisibleLabelTextOutlineColor";
    private static final String PROPERTY_STATUS_VISIBLE_LABEL_OUTLINE_WIDTH = "statusVisibleLabelTextOutlineWidth";

    /**
     * Kept to turn the status template title into the displayed label text.
     */
    private final ResourceManager resourceManager;

    public MapObjectAnnotation(MapObject mapObject, String iconFilename, int radius, ResourceManager resourceManager, GenericBitmapRepository bitmapRepository, GeoJSONFeatureFactory geoJSONFeatureFactory, MapStyle mapStyle, List<Float> zoomStops, boolean isHidable, boolean isPinnable, boolean isVisible, MapElement parentMapElement, ProjectionProxy projectionProxy)
    {
        super(mapObject, iconFilename, radius, resourceManager, bitmapRepository, geoJSONFeatureFactory, mapStyle, zoomStops, isHidable, isPinnable, isVisible, parentMapElement, projectionProxy);
        this.resourceManager = resourceManager;
    }

    /**
     * The status label is shown only for a standalone annotation: false when a master map element
     * exists or when any direct child of the MapObject has type "path"; a null or empty child list
     * gives true.
     */
    private boolean mustDisplayStatusLabel()
    {
        if (getMasterMapElement() != null)
        {
            // annotation belongs to a master map element, no status label
            return false;
        }

        MapObject mapObject = getMapObject();

        if (mapObject.getChildren() != null && mapObject.getChildren().size() > 0)
        {
            for (MapObject child : mapObject.getChildren())
            {
                if ("path".equals(child.getType()))
                {
                    // a child path exists, no status label
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List<SimpleDateFormat> getDateFormats()
    {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public Location getTopLeftBounds()
    {
        // Both bounds are the same point, so the bounding box of an annotation has zero area.
        return getLocation();
    }

    @Override
    public Location getBottomRightBounds()
    {
        return getLocation();
    }

    @Override
    protected void updateFeatureProperties(GeoJSONFeature geoJSONFeature, NewMapControlStyle mapElementStyle, NewMapControlStyle secondaryMapElementStyle, NewMapControlStyle statusStyle, List<Float> zoomStops, int zoomLevel, ProjectionProxy projectionProxy, List<StylePredicate> stylePredicates)
    {
        // Superclass properties are written first; everything below adds the annotation-specific
        // ones to the same feature.
        super.updateFeatureProperties(geoJSONFeature, mapElementStyle, secondaryMapElementStyle, statusStyle, zoomStops, zoomLevel, projectionProxy, stylePredicates);

        if (mapElementStyle != null)
        {
            String styleId = mapElementStyle.getId();
            if (styleId != null)
            {
                // Dots become underscores, e.g. "poi.shop" is written as "poi_shop".
                styleId = styleId.replace(".", "_");
                // set style id property, use entire zoom interval
                float minZoom = getMinZoom();
                // A min zoom of 0 counts as unset and falls back to the style's min OSM zoom when
                // that is positive; e.g. element 0 and style 14 gives 14, while element 0 and
                // style 0 stays 0. Max zoom is resolved the same way.
                minZoom = minZoom == 0f && mapElementStyle.getMinOSMZoom() > 0 ? mapElementStyle.getMinOSMZoom() : minZoom;
                float maxZoom = getMaxZoom();
                maxZoom = maxZoom == 0f && mapElementStyle.getMaxOSMZoom() > 0 ? mapElementStyle.getMaxOSMZoom() : maxZoom;

                // Bounds and stops are all converted to world zoom so they are compared on the
                // same scale.
                float minZoomWorld = projectionProxy.toWorldZoom(minZoom);
                float maxZoomWorld = projectionProxy.toWorldZoom(maxZoom);
                for (Float zoomStop : zoomStops)
                {
                    Float zoomStopWorld = projectionProxy.toWorldZoom(zoomStop);
                    // A bound equal to the world value of zoom 0 means no bound. The visible range
                    // is half-open: a stop equal to the min bound gets the style id, a stop equal
                    // to the max bound gets INVISIBLE.
                    if (minZoomWorld != projectionProxy.toWorldZoom(0.f) && zoomStopWorld < minZoomWorld)
                    {
                        // below min zoom, set style id to invisible
                        geoJSONFeature.addStringProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_STYLE_ID), INVISIBLE);
                    }
                    else if (maxZoomWorld != projectionProxy.toWorldZoom(0.f) && zoomStopWorld >= maxZoomWorld)
                    {
                        // equal above max zoom, set style id to invisible
                        geoJSONFeature.addStringProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_STYLE_ID), INVISIBLE);
                    }
                    else
                    {
                        // inside min and max zoom
                        geoJSONFeature.addStringProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_STYLE_ID), styleId);
                    }
                }
                geoJSONFeature.addStringProperty(PROPERTY_STYLE_ID, styleId); // for when there is no zoom
            }

            MapObject mapObject = getMapObject();

            // An explicit alignment on the MapObject wins; only when it is neither MAP nor
            // VIEWPORT is the alignment inferred from the style.
            if (MapObject.Alignment.MAP.equals(mapObject.getAlignment()))
            {
                geoJSONFeature.addStringProperty(PROPERTY_ROTATION_ALIGNMENT, ALIGNMENT_MAP);
            }
            else if (MapObject.Alignment.VIEWPORT.equals(mapObject.getAlignment()))
            {
                geoJSONFeature.addStringProperty(PROPERTY_ROTATION_ALIGNMENT, ALIGNMENT_VIEWPORT);
            }
            else if (((mapElementStyle.getIcon() != null && mapElementStyle.getIcon().getSize().getWidth() != mapElementStyle.getIcon().getSize().getHeight())
                        // if not a square icon should rotate with map (arrow)
                || (mapElementStyle.getOriginOffset() != null && (mapElementStyle.getOriginOffset().x != 0 || mapElementStyle.getOriginOffset().y != 0))
                // offseted icon needs to be rotated with map
                || getLocation() == null || mapElementStyle.isScalable()))
            {
                // Inferred map alignment when the icon is not square, the origin offset is
                // non-zero, there is no location, or the style is scalable; any other case falls
                // to viewport.
                geoJSONFeature.addStringProperty(PROPERTY_ROTATION_ALIGNMENT, ALIGNMENT_MAP);
            }
            else
            {
                geoJSONFeature.addStringProperty(PROPERTY_ROTATION_ALIGNMENT, ALIGNMENT_VIEWPORT);
            }

            // Scalable styles get a scale and offset for every integer zoom from 0 to 30, anchored
            // at the current zoom level and doubling per level upward.
            if (mapElementStyle.isScalable())
            {
                // scalable
                geoJSONFeature.addBooleanProperty(PROPERTY_SCALABLE, true);
                Float zoomStopWorld = projectionProxy.toWorldZoom(zoomLevel);
                // Base scale at the current zoom: 4 when the style has a positive radius,
                // otherwise 2.
                double scale = mapElementStyle.getRadius() > 0 ? 4 : 2;
                geoJSONFeature.addNumberProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_SCALE), scale); // default scale
                // The offset is the negated origin offset, or [0, 0] without one, and is repeated
                // unchanged at every zoom.
                geoJSONFeature.addFloatArrayProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_OFFSET_ARRAY), new float[]{mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getX() : 0f, mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getY() : 0f});
                // below current
                int i = 1;
                // i counts levels away from the current zoom, so the scale halves per level down
                // to zoom 0; e.g. zoomLevel 15 with scale 4 gives 2 at zoom 14 and 1 at zoom 13.
                for (int zoom = zoomLevel - 1; zoom >= 0; zoom--, i++)
                {
                    zoomStopWorld = projectionProxy.toWorldZoom(zoom);
                    geoJSONFeature.addNumberProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_SCALE), scale / Math.pow(2, i)); // default scale
                    geoJSONFeature.addFloatArrayProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_OFFSET_ARRAY), new float[]{mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getX() : 0f, mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getY() : 0f});
                }
                // above current
                i = 1;
                // Same stepping upward to zoom 30 inclusive, doubling per level: zoomLevel 15 with
                // scale 4 gives 8 at zoom 16 and 16 at zoom 17. With zoomLevel 30 or more this
                // loop writes nothing.
                for (int zoom = zoomLevel + 1; zoom <= 30; zoom++, i++)
                {
                    zoomStopWorld = projectionProxy.toWorldZoom(zoom);
                    geoJSONFeature.addNumberProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_SCALE), scale * Math.pow(2, i)); // default scale + size
                    geoJSONFeature.addFloatArrayProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_OFFSET_ARRAY), new float[]{mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getX() : 0f, mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getY() : 0f});
                }
            }
            else
            {
                // Non-scalable styles get a single stop at world zoom 0 with scale 1 and the
                // negated origin offset.
                Float zoomStopWorld = projectionProxy.toWorldZoom(0f);
                geoJSONFeature.addNumberProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_SCALE), 1f); // default scale
                geoJSONFeature.addFloatArrayProperty(getPropertyStringForZoomStop(zoomStopWorld, PROPERTY_ICON_OFFSET_ARRAY), new float[]{mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getX() : 0f, mapElementStyle.getOriginOffset() != null ? (float) -mapElementStyle.getOriginOffset().getY() : 0f});
            }
        }

        if (statusStyle != null)
        {
            // style for map object status
            MapObject mapObject = getMapObject();
            // Only the first status in the list is used; a null template writes no status
            // properties at all.
            if (mapObject.getStatus() != null && mapObject.getStatus().size() > 0) // TODO status may not be active
            {
                MapObjectStatus status = mapObject.getStatus().get(0);
                MapObjectStatusTemplate statusTemplate = status.getMapObjectStatusTemplate();
                if (statusTemplate != null)
                {
                    // Only the label text depends on mustDisplayStatusLabel; the colour and
                    // outline properties are written either way.
                    if (mustDisplayStatusLabel())
                    {
                        geoJSONFeature.addStringProperty(PROPERTY_STATUS_VISIBLE_LABEL, resourceManager.getString(statusTemplate.getTitle()));
                    }
                    // Label colour is picked for contrast with the status colour: brightness above
                    // 150 gives black text, otherwise white; e.g. brightness 200 gives black. The
                    // outline then uses the status colour itself at width 2.
                    geoJSONFeature.addStringProperty(PROPERTY_STATUS_VISIBLE_LABEL_COLOR,
                            (ColorUtils.getBrightness(statusTemplate.getColor()) > 150 ? Color.BLACK : Color.WHITE).toRGBString());
                    geoJSONFeature.addStringProperty(PROPERTY_STATUS_VISIBLE_LABEL_OUTLINE_COLOR, statusTemplate.getColor().toRGBString()); // status color
                    geoJSONFeature.addNumberProperty(PROPERTY_STATUS_VISIBLE_LABEL_OUTLINE_WIDTH, 2); // outline width
                }
            }
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        MapObject mapObject = getMapObject();
        // Hash uses only the MapObject, matching equals, so annotations of equal map objects are
        // equal whatever their icon, radius or style.
        result = prime * result + ((mapObject == null) ? 0 : mapObject.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison, so a subclass instance never equals an instance of this class.
        if (getClass() != obj.getClass()) return false;
        MapObjectAnnotation other = (MapObjectAnnotation) obj;
        MapObject mapObject = getMapObject();
        if (mapObject == null)
        {
            if (other.getMapObject() != null) return false;
        }
        else if (!mapObject.equals(other.getMapObject())) return false;
        return true;
    }

}
