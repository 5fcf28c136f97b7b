/*
 * Checks GPXService's export of a recorded activity: one track, one segment per recorded segment,
 * escaped name, coordinate and elevation formatting, timestamps, and the output for a null
 * activity.
 */
package com.raldelio.ondagocommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;
import com.raldelio.ondagocommon.platform.DateFormatter;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class GPXServiceTest {

    private static int count(String text, String part) {
        // split takes a regex, so the text is quoted, and limit -1 keeps trailing empty pieces so
        // an occurrence at the very end still counts. For example, "a<trk>b<trk>" splits into
        // three pieces, giving 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void recordedActivityIsExportedAsOneTrackWithOneSegmentPerRecordedSegment() {
        long time = 1700000000123L;
        RecordedActivitySegment first = new RecordedActivitySegment();
        first.setGeoPoints(Arrays.asList(new GeoPoint(new Location(45.1234567, 6.5), 1200.26, time),
                new GeoPoint(null, 5, time)));
        RecordedActivitySegment second = new RecordedActivitySegment();
        second.setGeoPoints(Collections.singletonList(new GeoPoint(new Location(-0.5, -73.25), 10, 0)));
        RecordedActivity activity = new RecordedActivity();
        activity.setName("Ride & <Hike>");
        activity.setSegments(Arrays.asList(first, second));

        String gpx = new GPXService(DateFormatter.getInstance()).generateGPXDocumentForRecordedActivity(activity);

        assertEquals(1, count(gpx, "<trk>"));
        assertEquals(2, count(gpx, "<trkseg>"));
        assertEquals(2, count(gpx, "<trkpt "));
        assertTrue(gpx.contains("<name>Ride &amp; &lt;Hike&gt;</name>"));
        // Coordinates are written with seven decimals and elevation with one, so 1200.26 becomes
        // 1200.3.
        assertTrue(gpx.contains("<trkpt lat=\"45.1234567\" lon=\"6.5000000\">\n        <ele>1200.3</ele>"));
        // This point's time is 0 and its trkpt closes right after ele, so no time element is
        // written for it.
        assertTrue(gpx.contains("<trkpt lat=\"-0.5000000\" lon=\"-73.2500000\">\n        <ele>10.0</ele>\n      </trkpt>"));
        Matcher timeMatcher = Pattern.compile("<time>([^<]+)</time>").matcher(gpx);
        assertTrue(timeMatcher.find());
        // The first time element parses back to the exact epoch milliseconds, so the 123 ms
        // fraction is kept.
        assertEquals(time, OffsetDateTime.parse(timeMatcher.group(1)).toInstant().toEpochMilli());
        assertFalse(gpx.contains("<desc>"));

        assertFalse(new GPXService(DateFormatter.getInstance()).generateGPXDocumentForRecordedActivity(null).contains("<trk>"));
    }
}
