/*
 * Checks two OSRM helpers: PolylineEncoding decodes route geometry into locations and encodes them
 * back to the identical string, and OSRMUtils reads route totals from the first entry of a
 * result's routes list, giving zero for an empty list or a null result.
 */
package com.raldelio.ondagocommon.osrm;

import static org.junit.Assert.assertEquals;

import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class OSRMRouteTest {

    @Test
    public void routeGeometryDecodesAndEncodesBack() {
        String encoded = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
        List<Location> path = PolylineEncoding.decode(encoded);

        assertEquals(3, path.size());
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], path.get(i).getLatitude(), 1e-6);
            assertEquals(expected[i][1], path.get(i).getLongitude(), 1e-6);
        }
        // The round trip must reproduce the input string exactly, character for character.
        assertEquals(encoded, PolylineEncoding.encode(path));
    }

    @Test
    public void totalsComeFromTheFirstRouteOnly() {
        SimpleJSONMap result = new SimpleJSONMap("routes", new SimpleJSONList(
                new SimpleJSONMap("distance", 1234.5, "duration", 179.6),
                new SimpleJSONMap("distance", 99.0, "duration", 6000.0)));

        assertEquals(1234.5, OSRMUtils.extractTotalDistance(result), 1e-9);
        // The second route would give 99.0 and a far larger duration, so these values show only
        // the first route is read; its 179.6 comes back as 3.
        assertEquals(3L, OSRMUtils.extractTotalDuration(result));
        assertEquals(0.0, OSRMUtils.extractTotalDistance(new SimpleJSONMap("routes", new SimpleJSONList())), 0);
        assertEquals(0L, OSRMUtils.extractTotalDuration(null));
    }
}
