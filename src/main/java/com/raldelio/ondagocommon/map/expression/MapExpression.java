package com.raldelio.ondagocommon.map.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An expression of a map layer style property, independent of the map engine: a constant, the value
 * of a feature property, the zoom level, or a step or interpolation over stops. The map engine
 * translates it into its own expressions.
 */
public abstract class MapExpression {

    /**
     * The value of the expression at or above a given stop of its input.
     */
    public static class Stop {
        private final float stop;
        private final MapExpression value;

        public Stop(float stop, MapExpression value) {
            this.stop = stop;
            this.value = value;
        }

        public float getStop() {
            return stop;
        }

        public MapExpression getValue() {
            return value;
        }
    }

    public static class ForConstantValueExpression extends MapExpression {
        private final Object value;

        public ForConstantValueExpression(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * The value of the feature property of the given key.
     */
    public static class ForKeyPathExpression extends MapExpression {
        private final String keyPath;

        public ForKeyPathExpression(String keyPath) {
            this.keyPath = keyPath;
        }

        public String getKeyPath() {
            return keyPath;
        }
    }

    /**
     * The current zoom level of the map.
     */
    public static class Zoom extends MapExpression {
    }

    /**
     * The value of the last stop at or below the input, or the default value below the first stop.
     */
    public static class Step extends MapExpression {
        private final MapExpression input;
        private final MapExpression defaultValue;
        private final List<Stop> stops;

        public Step(MapExpression input, MapExpression defaultValue, List<Stop> stops) {
            this.input = input;
            this.defaultValue = defaultValue;
            this.stops = stops != null ? Collections.unmodifiableList(new ArrayList<>(stops)) : Collections.<Stop>emptyList();
        }

        public MapExpression getInput() {
            return input;
        }

        public MapExpression getDefaultValue() {
            return defaultValue;
        }

        public List<Stop> getStops() {
            return stops;
        }
    }

    /**
     * The linear interpolation of the values of the stops around the input.
     */
    public static class Interpolate extends MapExpression {
        private final MapExpression input;
        private final List<Stop> stops;

        public Interpolate(MapExpression input, List<Stop> stops) {
            this.input = input;
            this.stops = stops != null ? Collections.unmodifiableList(new ArrayList<>(stops)) : Collections.<Stop>emptyList();
        }

        public MapExpression getInput() {
            return input;
        }

        public List<Stop> getStops() {
            return stops;
        }
    }

    public static MapExpression forConstantValue(Object value) {
        return new ForConstantValueExpression(value);
    }

    public static MapExpression forKeyPath(String keyPath) {
        return new ForKeyPathExpression(keyPath);
    }

    public static MapExpression forZoom() {
        return new Zoom();
    }

    public static Stop stop(float stop, MapExpression value) {
        return new Stop(stop, value);
    }

    public static MapExpression forStep(MapExpression input, MapExpression defaultValue, List<Stop> stops) {
        return new Step(input, defaultValue, stops);
    }

    public static MapExpression forInterpolate(MapExpression input, List<Stop> stops) {
        return new Interpolate(input, stops);
    }
}
