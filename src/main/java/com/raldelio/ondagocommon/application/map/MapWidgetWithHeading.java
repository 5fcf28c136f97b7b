/*
 * A map widget that can also show a heading, together with the GPS accuracy of that heading in
 * degrees.
 */
package com.raldelio.ondagocommon.application.map;

public interface MapWidgetWithHeading extends MapWidget
{
	void setHeading(double heading, double gpsAccuracyInDegrees);
}
