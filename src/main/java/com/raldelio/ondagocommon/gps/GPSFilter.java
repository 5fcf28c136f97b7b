/*
 * Decides whether a location fix, given its accuracy and age, is accepted.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.Location;

public interface GPSFilter {

    boolean isValid(Location location, double accuracy, long age);

}
