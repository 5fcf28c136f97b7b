/*
 * Renders Shape entities as one map layer whose two halves must agree on property names. The
 * converter passed to the superclass turns each visible shape into a GeoJSON feature. The
 * expression getters build MapExpression key paths that read that feature's properties back. Those
 * keys are named per zoom stop and use the dictionary chosen at construction, which picks the
 * normal, selected or status-visible name set. The same predicate and style lists reach the
 * converter through its parameters and are kept in fields. isFillLayerNeeded and
 * getStrokePatternStrings use those fields to resolve each shape's styles when deciding what extra
 * rendering data is needed.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.map.expression.MapExpression;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.model.Hideable;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class ShapeLayer extends NewMapControlLayer<Shape> {

    /**
     * Maps each stroke and fill attribute to the feature property name an expression reads; the
     * three constants below differ only in how those names are prefixed.
     */
    public interface ShapeLayerPropertyDictionary {
        String strokeWidth();
        String strokeColor();
        String strokePattern();
        String fillColor();
        String fillOpacity();
    }

    /**
     * Unprefixed names, e.g. strokeWidth() gives "strokeWidth".
     */
    public static final ShapeLayerPropertyDictionary NORMAL_STYLE = new ShapeLayerPropertyDictionary() {
        @Override
        public String strokeWidth() {
            return "strokeWidth";
        }

        @Override
        public String strokeColor() {
            return "strokeColor";
        }

        @Override
        public String strokePattern() {
            return "strokePattern";
        }

        @Override
        public String fillColor() {
            return "fillColor";
        }

        @Override
        public String fillOpacity() {
            return "fillOpacity";
        }
    };

    /**
     * Names prefixed with "selected" and capitalized, so a layer built with this dictionary reads
     * a separate set of feature properties from one built with NORMAL_STYLE.
     */
    public static final ShapeLayerPropertyDictionary SELECTED_STYLE = new ShapeLayerPropertyDictionary() {
        @Override
        public String strokeWidth() {
            return "selectedStrokeWidth";
        }

        @Override
        public String strokeColor() {
            return "selectedStrokeColor";
        }

        @Override
        public String strokePattern() {
            return "selectedStrokePattern";
        }

        @Override
        public String fillColor() {
            return "selectedFillColor";
        }

        @Override
        public String fillOpacity() {
            return "selectedFillOpacity";
        }
    };

    /**
     * Names prefixed with "statusVisible", a third separate set of feature properties.
     */
    public static final ShapeLayerPropertyDictionary STATUS_VISIBLE_STYLE = new ShapeLayerPropertyDictionary() {
        @Override
        public String strokeWidth() {
            return "statusVisibleStrokeWidth";
        }

        @Override
        public String strokeColor() {
            return "statusVisibleStrokeColor";
        }

        @Override
        public String strokePattern() {
            return "statusVisibleStrokePattern";
        }

        @Override
        public String fillColor() {
            return "statusVisibleFillColor";
        }

        @Override
        public String fillOpacity() {
            return "statusVisibleFillOpacity";
        }
    };

    /**
     * Fixed per layer; every expression getter and property-name getter goes through it, so one
     * ShapeLayer instance reads only one of the three name sets.
     */
    private final ShapeLayerPropertyDictionary propertyDictionary;
    private final List<StylePredicate> normalStylePredicates;
    private final List<StylePredicate> selectedStylePredicates;
    private final List<StylePredicate> statusStylePredicates;
    private final List<StylePredicate> symbolStylePredicates;
    private final List<NewMapControlStyle> availableStyles;
    /**
     * When false, every label getter returns null instead of an expression.
     */
    private final boolean labelVisible;

    public ShapeLayer(String layerId, MapDataStream<Shape> dataStream,
                      LiveMapDataStream<Shape> liveUpdateStream, final ShapeLayerPropertyDictionary propertyDictionary,
                      final ProjectionProxy projectionProxy, Predicate visibilityPredicate,
                      List<StylePredicate> normalStylePredicates, List<StylePredicate> selectedStylePredicates,
                      List<StylePredicate> statusStylePredicates, List<NewMapControlStyle> availableStyles,
                      Hideable hideable, AsyncManager asyncManager, boolean labelVisible, List<StylePredicate> symbolStylePredicates) {

        // The predicate and style lists go to the superclass and, after it returns, into this
        // class's fields, so the converter and the fill and pattern checks resolve styles from the
        // same lists.
        super(layerId, dataStream, liveUpdateStream, projectionProxy, visibilityPredicate, normalStylePredicates, selectedStylePredicates,
                statusStylePredicates, availableStyles, symbolStylePredicates, asyncManager, hideable, new Converter<Shape>() {
                    @Override
                    public List<GeoJSONFeature> convert(Shape entity, List<Float> zoomStopsToSupport, ProjectionProxy projectionProxy, List<StylePredicate> normalStylePredicates,
                                                        List<StylePredicate> selectedStylePredicates, List<StylePredicate> statusStylePredicates,
                                                        List<NewMapControlStyle> availableStyles, List<StylePredicate> symbolStylePredicates) {
                        // Stays null for a hidden shape, so callers get null rather than an empty
                        // list; a visible shape whose conversion yields no feature gives an empty
                        // list instead.
                        List<GeoJSONFeature> features = null;

                        if (entity.isVisible()) {
                            // Stored on the entity before toGeoJSONFeature is called, and it
                            // remains set on the entity after this call returns.
                            entity.setZoomStopsToSupport(zoomStopsToSupport);

                            features = new ArrayList<GeoJSONFeature>();

                            GeoJSONFeature feature = entity.toGeoJSONFeature(normalStylePredicates, selectedStylePredicates,
                                    statusStylePredicates, symbolStylePredicates, availableStyles, projectionProxy);

                            if (feature != null)
                                features.add(feature);
                        }

                        return features;
                    }
                });

        this.propertyDictionary = propertyDictionary;
        this.normalStylePredicates = normalStylePredicates;
        this.selectedStylePredicates = selectedStylePredicates;
        this.statusStylePredicates = statusStylePredicates;
        this.symbolStylePredicates = symbolStylePredicates;
        this.availableStyles = availableStyles;
        this.labelVisible = labelVisible;
    }

    @Override
    protected void internalUnload() {
    }

    /**
     * Returns true as soon as one shape has a fill colour in its normal, selected or status style,
     * and stops scanning there; a null or empty list, or shapes whose resolved styles are all null
     * or have no fill colour, give false.
     */
    @Override
    protected boolean isFillLayerNeeded(List<Shape> items) {
        boolean fillLayerNeeded = false;

        if (items != null) {
            for (Shape shape : items) {
                NewMapControlStyle normalStyle = shape.getNormalStyle(normalStylePredicates, availableStyles);
                NewMapControlStyle selectedStyle = shape.getSelectedStyle(selectedStylePredicates, availableStyles);
                NewMapControlStyle statusStyle = shape.getStatusStyle(statusStylePredicates, availableStyles);

                boolean normalStyleFilled = (normalStyle != null && normalStyle.getFillColor() != null);
                boolean selectedStyleFilled = (selectedStyle != null && selectedStyle.getFillColor() != null);
                boolean statusStyleFilled = (statusStyle != null && statusStyle.getFillColor() != null);

                if (normalStyleFilled || selectedStyleFilled || statusStyleFilled) {
                    fillLayerNeeded = true;
                    break;
                }
            }
        }

        return fillLayerNeeded;
    }

    /**
     * Collects one string per non-null stroke pattern across the normal, selected and status
     * styles of every shape, in that order, keeping duplicates. Each dash length is divided by
     * that style's stroke width and the parts are joined with underscores: pattern {4, 2} at width
     * 2 gives "2.0_1.0". A null list yields an empty list, never null.
     */
    @Override
    protected List<String> getStrokePatternStrings(List<Shape> items) {
        List<String> patternStrings = new ArrayList<String>();

        if (items != null) {
            for (Shape shape : items) {
                NewMapControlStyle normalStyle = shape.getNormalStyle(normalStylePredicates, availableStyles);

                if (normalStyle != null) {
                    double width = normalStyle.getStrokeWidth();
                    float[] pattern = normalStyle.getStrokePattern();

                    if (pattern != null) {
                        StringBuffer patternString = new StringBuffer();

                        // All elements but the last get a trailing separator; the last one is
                        // appended after the loop, so the string never ends with an underscore.
                        for (int i = 0; i < pattern.length - 1; i++) {
                            patternString.append(pattern[i] / (float)width).append("_");
                        }

                        patternString.append(pattern[pattern.length - 1] / (float)width);
                        patternStrings.add(patternString.toString());
                    }
                }

                // Same conversion for the selected style, so one shape can contribute up to three
                // strings.
                NewMapControlStyle selectedStyle = shape.getSelectedStyle(selectedStylePredicates, availableStyles);

                if (selectedStyle != null) {
                    double width = selectedStyle.getStrokeWidth();
                    float[] pattern = selectedStyle.getStrokePattern();

                    if (pattern != null) {
                        StringBuffer patternString = new StringBuffer();

                        for (int i = 0; i < pattern.length - 1; i++) {
                            patternString.append(pattern[i] / (float)width).append("_");
                        }

                        patternString.append(pattern[pattern.length - 1] / (float)width);
                        patternStrings.add(patternString.toString());
                    }
                }

                // Same conversion again for the status style.
                NewMapControlStyle statusStyle = shape.getStatusStyle(statusStylePredicates, availableStyles);

                if (statusStyle != null) {
                    double width = statusStyle.getStrokeWidth();
                    float[] pattern = statusStyle.getStrokePattern();

                    if (pattern != null) {
                        StringBuffer patternString = new StringBuffer();

                        for (int i = 0; i < pattern.length - 1; i++) {
                            patternString.append(pattern[i] / (float)width).append("_");
                        }

                        patternString.append(pattern[pattern.length - 1] / (float)width);
                        patternStrings.add(patternString.toString());
                    }
                }
            }
        }

        return patternStrings;
    }

    /**
     * Builds the per-zoom property key. For stop 14.5, round(1450.0) gives "stop_1450_strokeWidth",
     * and stop 0 gives "stop_0_strokeWidth". The integer part holds no comma or dot, so the
     * replacements alter only a property name that contains one.
     */
    private String zoomStopProperty(float stop, String property) {
        String result = "stop_" + (int)Math.round(stop * 100.0) + "_";
        result = result.replace(",", ".").replace(".", "_") + property;

        return result;
    }

    /**
     * With onlyVisibleStops, interpolates over the map zoom with one stop per whole zoom from 0 to
     * 22. Each stop is converted by projectionProxy.toWorldZoom and reads the key for that
     * converted zoom; with NORMAL_STYLE, world zoom 3 reads "stop_300_strokeWidth". Without the
     * flag it returns the single key path for world zoom 0.
     */
    public MapExpression getStrokeWidthExpression(boolean onlyVisibleStops, ProjectionProxy projectionProxy) {
        List<Float> stops = null;

        if (onlyVisibleStops) {
            stops = ArrayUtils.newList(new Float[] { 0f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f,
                    13f, 14f, 15f, 16f, 17f, 18f, 19f, 20f, 21f, 22f });
        }

        MapExpression expression = null;

        // The stops list is non-empty whenever onlyVisibleStops is true, so the branch chosen
        // depends only on that flag.
        if (stops != null && stops.size() > 0) {
            List<MapExpression.Stop> expressionStops = new ArrayList<MapExpression.Stop>();

            for (float stop : new ArrayList<Float>(stops)) {
                expressionStops.add(MapExpression.stop(projectionProxy.toWorldZoom(stop), MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(stop),
                        propertyDictionary.strokeWidth()))));
            }

            expression = MapExpression.forInterpolate(MapExpression.forZoom(), expressionStops);
        } else {
            expression = MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0f), propertyDictionary.strokeWidth()));
        }

        return expression;
    }

    /**
     * Builds the same 23-stop interpolation as getStrokeWidthExpression, but every stop reads the
     * key for world zoom 0, so each stop reads the same colour property; without onlyVisibleStops
     * it returns that single key path.
     */
    public MapExpression getStrokeColorExpression(boolean onlyVisibleStops, ProjectionProxy projectionProxy) {
        List<Float> stops = null;

        if (onlyVisibleStops) {
            stops = ArrayUtils.newList(new Float[] { 0f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f,
                    13f, 14f, 15f, 16f, 17f, 18f, 19f, 20f, 21f, 22f });
        }

        MapExpression expression = null;

        if (stops != null && stops.size() > 0) {
            List<MapExpression.Stop> expressionStops = new ArrayList<MapExpression.Stop>();

            for (float stop : new ArrayList<Float>(stops)) {
                expressionStops.add(MapExpression.stop(projectionProxy.toWorldZoom(stop), MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0f),
                        propertyDictionary.strokeColor()))));
            }

            expression = MapExpression.forInterpolate(MapExpression.forZoom(), expressionStops);
        } else {
            expression = MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0f), propertyDictionary.strokeColor()));
        }

        return expression;
    }

    /**
     * Unlike the fill getters, the key is built from zoom 0 directly without the projection proxy,
     * giving "stop_0_" plus the dictionary's pattern name.
     */
    public MapExpression getStrokePatternExpression() {
        return MapExpression.forKeyPath(zoomStopProperty(0f, propertyDictionary.strokePattern()));
    }

    /**
     * Reads only the key for world zoom 0, so this expression does not change with zoom.
     */
    public MapExpression getFillColorExpression(ProjectionProxy projectionProxy) {
        return MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0f), propertyDictionary.fillColor()));
    }

    /**
     * Same single key as the fill colour, built from world zoom 0.
     */
    public MapExpression getFillOpacityExpression(ProjectionProxy projectionProxy) {
        return MapExpression.forKeyPath(zoomStopProperty(projectionProxy.toWorldZoom(0f), propertyDictionary.fillOpacity()));
    }

    /**
     * The label getters read fixed, unprefixed property names, so labels use the same properties
     * whichever dictionary the layer uses; each returns null when labelVisible is false.
     */
    public MapExpression getLabelExpression() {
        if (labelVisible)
            return MapExpression.forKeyPath("label");
        else
            return null;
    }

    public MapExpression getLabelColorExpression() {
        if (labelVisible)
            return MapExpression.forKeyPath("labelColor");
        else
            return null;
    }

    public MapExpression getLabelTextSizeExpression() {
        if (labelVisible)
            return MapExpression.forKeyPath("labelTextSize");
        else
            return null;
    }

    public MapExpression getLabelTextOffsetArrayExpression() {
        if (labelVisible)
            return MapExpression.forKeyPath("labelTextOffsetArray");
        else
            return null;
    }

    public MapExpression getLabelTextOutlineColor() {
        if (labelVisible)
            return MapExpression.forKeyPath("labelTextOutlineColor");
        else
            return null;
    }

    public MapExpression getLabelTextOutlineWidth() {
        if (labelVisible)
            return MapExpression.forKeyPath("labelTextOutlineWidth");
        else
            return null;
    }

    public MapExpression getTextAnchor() {
        if (labelVisible)
            return MapExpression.forKeyPath("textAnchor");
        else
            return null;
    }

    /**
     * Returned whatever labelVisible is, unlike the label getters.
     */
    public MapExpression getSymbolStyleExpression() {
        return MapExpression.forKeyPath("symbolStyle");
    }

    /**
     * Raw dictionary names, without the stop prefix that the expression getters add.
     */
    public String getStrokePatternProperty() {
        return propertyDictionary.strokePattern();
    }

    public String getFillColorProperty() {
        return propertyDictionary.fillColor();
    }

    @Override
    protected List<NewMapControlStyle> retrieveActiveStyles() {
        return null;
    }

    public boolean isLabelVisible() {
        return labelVisible;
    }
}
