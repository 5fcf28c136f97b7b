/*
 * Integer codes for three measurement systems: metric, imperial and nautical miles.
 */
package com.raldelio.ondagocommon.settings;

@Deprecated
public class MeasurementUnit {
    public static final Integer METRIC = 0;
    public static final Integer IMPERIAL = 1;
    public static final Integer NAUTICAL_MILES = 2;
}
