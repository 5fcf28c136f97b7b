/*
 * Renders annotations as a map layer. The observable filter drops hidden annotations, and the
 * converter turns each remaining one into at most one GeoJSON feature. Label styling is read from
 * feature properties whose names come from the chosen property dictionary, and every label getter
 * returns null when labels are turned off. Per-zoom values such as style id, icon scale and icon
 * offset come from properties named after a world zoom. These are combined through step or
 * interpolate expressions over the current map zoom.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.map.expression.MapExpression;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.Hideable;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnnotationLayer extends NewMapControlLayer<Annotation> {

    /**
     * Maps each label attribute to the name of the feature property that holds it, so one layer
     * class can read either the normal or the status-visible set of properties.
     */
    public interface AnnotationLayerPropertyDictionary {
        String labelColor();
        String label();
        String labelHaloColor();
        String labelHaloWidth();
    }

    /**
     * Property names for the normal label appearance.
     */
    final public static AnnotationLayerPropertyDictionary NORMAL_STYLE = new AnnotationLayerPropertyDictionary() {
        @Override
        public String labelColor() {
            return "labelColor";
        }

        @Override
        public String label() {
            return "label";
        }

        @Override
        public String labelHaloColor() {
            return "labelTextOutlineColor";
        }

        @Override
        public String labelHaloWidth() {
            return "labelTextOutlineWidth";
        }
    };
    /**
     * The same label attributes, read from status-prefixed properties; for example, the label text
     * comes from "statusVisibleLabel" instead of "label".
     */
    final public static AnnotationLayerPropertyDictionary STATUS_VISIBLE_STYLE = new AnnotationLayerPropertyDictionary() {
        @Override
        public String labelColor() {
            return "statusVisibleLabelColor";
        }

        @Override
        public String label() {
            return "statusVisibleLabel";
        }

        @Override
        public String labelHaloColor() {
            return "statusVisibleLabelTextOutlineColor";
        }

        @Override
        public String labelHaloWidth() {
            return "statusVisibleLabelTextOutlineWidth";
        }
    };
    private final AnnotationLayerPropertyDictionary propertyDictionary;
    /**
     * When false, each label and text-anchor getter returns null instead of an expression.
     */
    private final boolean labelVisible;

    public AnnotationLayer(
            String id,
            MapDataStream<Annotation> source,
            LiveMapDataStream<Annotation> liveSource,
            AnnotationLayerPropertyDictionary propertyDictionary,
            ProjectionProxy projectionProxy,
            Predicate varianceBuckets,
            List<StylePredicate> opacityBuckets,
            List<StylePredicate> radiusBuckets,
            List<StylePredicate> iconSizeBuckets,
            List<NewMapControlStyle> styles,
            Hideable hideable,
            AsyncManager asyncManager,
            boolean labelVisible
    ) {
        // The inline converter returns null for a hidden annotation, an empty list when a visible
        // one builds no feature, and otherwise a one-element list.
        super(
                id, source, liveSource, projectionProxy, varianceBuckets,
                opacityBuckets, radiusBuckets, iconSizeBuckets,
                styles, null, asyncManager, hideable,
                new Converter<Annotation>() {
                    @Override
                    public List<GeoJSONFeature> convert(Annotation source, List<Float> zoomStops, ProjectionProxy projectionProxy, List<StylePredicate> opacityBuckets, List<StylePredicate> radiusBuckets, List<StylePredicate> strokeColorBuckets, List<NewMapControlStyle> styles, List<StylePredicate> iconSizeBuckets) {
                        if (source.isVisible()) {
                            source.setZoomStopsToSupport(zoomStops);
                            // Stroke color buckets fill the third bucket slot, and the fourth
                            // argument is always null here.
                            GeoJSONFeature feature = source.toGeoJSONFeature(opacityBuckets, radiusBuckets, strokeColorBuckets, null, styles, projectionProxy);
                            if (feature != null) {
                                return ArrayUtils.newList(feature);
                            } else {
                                return new ArrayList<>();
                            }
                        } else {
                            return null;
                        }
                    }
                }
        );
        this.propertyDictionary = propertyDictionary;
        this.labelVisible = labelVisible;
    }

    @Override
    protected Observable.MapFunction<List<Annotation>> observableMapFunction() {
        return new Observable.MapFunction<List<Annotation>>() {
            @Override
            public List<Annotation> map(List<Annotation> list) {
                // Null and empty lists pass through unchanged. Otherwise a new list holds only the
                // visible items in their original order, and the input list is left as it was.
                if (list != null && list.size() != 0) {
                    List<Annotation> output = new ArrayList<>();
                    for (Annotation item : list) {
                        if (item.isVisible()) {
                            output.add(item);
                        }
                    }
                    return output;
                } else {
                    return list;
                }
            }
        };
    }


    /**
     * Builds the per-zoom property key from the zoom times 100, rounded: zoom 12.5 gives
     * "stop_1250_" plus the property, and 0.333 gives "stop_33_".
     */
    private String zoomStopProperty(float zoomStop, String propertyString) {
        return ("stop_" + (int)Math.round(zoomStop * 100.0) + "_").replace(",", ".").replace(".", "_") + propertyString;
    }

    final public boolean getLabelVisible() {
        return labelVisible;
    }

    /**
     * The label text key depends on the dictionary, e.g. "statusVisibleLabel" with
     * STATUS_VISIBLE_STYLE.
     */
    public MapExpression getLabelExpression() {
        if (labelVisible) {
            return MapExpression.forKeyPath(propertyDictionary.label());
        } else {
            return null;
        }
    }

    public MapExpression getLabelColorExpression() {
        if (labelVisible) {
            return MapExpression.forKeyPath(propertyDictionary.labelColor());
        } else {
            return null;
        }
    }

    /**
     * Text size, text offset and text anchor use fixed keys that do not depend on the property
     * dictionary.
     */
    public MapExpression getLabelTextSizeExpression() {
        if (labelVisible) {
            return MapExpression.forKeyPath("labelTextSize");
        } else {
            return null;
        }
    }

    public MapExpression getLabelTextOffsetArrayExpression() {
        if (labelVisible) {
            return MapExpression.forKeyPath("labelTextOffsetArray");
        } else {
            return null;
        }
    }

    public MapExpression getLabelTextOutlineColor() {
        if (labelVisible) {
            return MapExpression.forKeyPath(propertyDictionary.labelHaloColor());
        } else {
            return null;
        }
    }

    public MapExpression getLabelTextOutlineWidth() {
        if (labelVisible) {
            return MapExpression.forKeyPath(propertyDictionary.labelHaloWidth());
        } else {
            return null;
        }
    }

    public MapExpression getTextAnchor() {
        if (labelVisible) {
            return MapExpression.forKeyPath("textAnchor");
        } else {
            return null;
        }
    }

    /**
     * Reads styleId directly with no per-zoom lookup; the overload taking a ProjectionProxy steps
     * through zoom-specific keys instead.
     */
    public MapExpression getStyleIdExpression() {
        return MapExpression.forKeyPath("styleId");
    }

    /**
     * Builds a step expression over the map zoom whose stops are the zoom stops of all available
     * styles, converted to world zoom, each reading the property from its own per-zoom key.
     */
    private MapExpression zoomStopExpressionForProperty(String propertyString, ProjectionProxy projectionProxy) {
        List<Float> zoomStops = getZoomStopsAcrossAllAvailableStyles();
        // When no style configures zoom stops, the value is read only from the key for world zoom
        // 0.
        if (zoomStops == null || zoomStops.size() <= 0) {
            return MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0), propertyString));
        }
        List<MapExpression.Stop> styleSizeStops = new ArrayList<>();
        // Works on a sorted copy so the list returned by getZoomStopsAcrossAllAvailableStyles is
        // not reordered. Stops come out ascending, e.g. [14, 10] becomes [10, 14].
        List<Float> configuredStops = new ArrayList<>(zoomStops);
        Collections.sort(configuredStops, new Comparator<Float>() {
            @Override
            public int compare(Float o1, Float o2) {
                return o1.compareTo(o2);
            }
        });
        for (Float zoomStop : configuredStops) {
            // Both the stop position and its key use the converted zoom, so a world zoom of 10
            // reads "stop_1000_" plus the property.
            float worldZoomStop = projectionProxy.toWorldZoom((float) zoomStop);
            styleSizeStops.add(MapExpression.stop(worldZoomStop, MapExpression.forKeyPath(zoomStopProperty(worldZoomStop, propertyString))));
        }
        // Below the first stop, the value comes from the key for world zoom 0.
        return MapExpression.forStep(
                MapExpression.forZoom(),
                MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0), propertyString)),
                styleSizeStops
        );
    }

    public MapExpression getStyleIdExpression(ProjectionProxy projectionProxy) {
        return zoomStopExpressionForProperty("styleId", projectionProxy);
    }
    /**
     * With interpolation, this builds one stop for each whole zoom from 0 to 30 (31 stops), each
     * reading "iconScale" from the key for that world zoom. Without interpolation, every icon gets
     * the constant scale 1.
     */
    public MapExpression getIconScaleExpression(boolean interpolationSupported, ProjectionProxy projectionProxy) {
        Float fallback = 1f;
        if (interpolationSupported) {
            // The fallback is 1f, so this list is simply 0 through 30.
            List<Float> zoomStops = ArrayUtils.newList(0f, fallback, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f, 13f, 14f, 15f, 16f, 17f, 18f, 19f, 20f, 21f, 22f, 23f, 24f, 25f, 26f, 27f, 28f, 29f, 30f);
            List<MapExpression.Stop> configuredStops = new ArrayList<>();
            for (Float zoomStop : new ArrayList<>(zoomStops)) {
                configuredStops.add(MapExpression.stop(projectionProxy.toWorldZoom(zoomStop), MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(zoomStop), "iconScale"))));
            }
            return MapExpression.forInterpolate(MapExpression.forZoom(), configuredStops);
        } else {
            return MapExpression.forConstantValue(fallback);
        }
    }
    /**
     * Uses the same 31-stop interpolation for icon offsets. Without interpolation, it reads the
     * world-zoom-0 key instead of using a constant.
     */
    public MapExpression getIconOffsetArrayExpression(boolean interpolationSupported, ProjectionProxy projectionProxy) {
        if (interpolationSupported) {
            List<Float> zoomStops = ArrayUtils.newList(0f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f, 13f, 14f, 15f, 16f, 17f, 18f, 19f, 20f, 21f, 22f, 23f, 24f, 25f, 26f, 27f, 28f, 29f, 30f);
            List<MapExpression.Stop> configuredStops = new ArrayList<>();
            for (Float zoomStop : new ArrayList<>(zoomStops)) {
                configuredStops.add(MapExpression.stop(projectionProxy.toWorldZoom(zoomStop), MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(zoomStop), "iconOffsetArray"))));
            }
            return MapExpression.forInterpolate(MapExpression.forZoom(), configuredStops);
        } else {
            return MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0), "iconOffsetArray"));
        }
    }

    @Override
    protected boolean isFillLayerNeeded(List<Annotation> annotations) {
        return false;
    }

    @Override
    protected List<String> getStrokePatternStrings(List<Annotation> annotations) {
        return null;
    }

    /**
     * This layer has nothing of its own to release on unload.
     */
    @Override
    protected void internalUnload() {

    }

}
