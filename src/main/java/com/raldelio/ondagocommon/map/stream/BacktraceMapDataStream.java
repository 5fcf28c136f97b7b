/*
 * Draws a trail of dots behind the live GPS position as a map data stream. A listener registered
 * with LocalGPSTracker at construction and on each reload receives every fix and keeps the full
 * fix history. It adds a small circle annotation whenever the trail has moved more than 10 m from
 * the last dot. A running length of the dotted trail is kept, and the oldest dots are dropped
 * while it exceeds the tracker's back trace dot length. A null fix, a zero dot length or a stopped
 * session clears the trail, and unloading also detaches the listener.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.GenericAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.GenericMapElement;
import com.raldelio.ondagocommon.map.model.implementation.GenericNewMapControlStyle;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BacktraceMapDataStream extends LiveMapDataStream<MapElement> {
    private static final double BACKTRACE_DOT_MINIMUM_DISTANCE_IN_METERS = 10;

    public static final String BACKTRACE_SESSION_ID = "backtraceSession";

    private final LocalGPSTracker localGPSTracker;
    private final GeoJSONFeatureFactory featureFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final ProjectionProxy projectionProxy;
    private final GenericBitmapFactory bitmapFactory;
    private LocalGPSTracker.LocalGPSTrackerSessionListener localGPSTrackerSessionListener;
    /**
     * Every stored fix of the current session, oldest first. It is cleared only when the session
     * stops or the stream unloads.
     */
    private final List<Location> locations;
    /**
     * Sum in meters of the gaps between consecutive entries of locationsToDisplay. It is reset to
     * 0 whenever the trail is cleared.
     */
    private double length;
    /**
     * When a fix arrives, these hold the second-to-last and last stored fixes from before it, plus
     * the position of the most recent dot.
     */
    Location lastLocation = null;
    Location currentLocation = null;
    Location lastLocationToDisplay = null;
    /**
     * Positions of the trail, oldest first, starting with a seed position that has no dot of its
     * own. Trimming removes entries from the front.
     */
    private final List<Location> locationsToDisplay;

    public BacktraceMapDataStream(final String name,
                                  final boolean selectable,
                                  final boolean visible,
                                  final LocalGPSTracker localGPSTracker,
                                  final GeoJSONFeatureFactory featureFactory,
                                  final GenericBitmapRepository bitmapRepository,
                                  final ProjectionProxy projectionProxy,
                                  GenericBitmapFactory bitmapFactory,
                                  final Integer priority,
                                  final AsyncManager asyncManager) {
        super(name, selectable, visible, priority, asyncManager);
        this.localGPSTracker = localGPSTracker;
        this.featureFactory = featureFactory;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;
        this.bitmapFactory = bitmapFactory;
        this.locations = new ArrayList<Location>();
        this.locationsToDisplay = new ArrayList<Location>();
        this.length = 0;

        // The stream starts listening to the tracker as soon as it is built.
        load();
    }

    @Override
    protected void internalUnload() {
        // Clears the dots, the history and the length, then detaches the listener, so no further
        // fixes reach this stream until load runs again.
        super.internalUnload();
        this.length = 0;
        removeAll();
        locations.clear();
        locationsToDisplay.clear();
        if (localGPSTrackerSessionListener != null) {
            localGPSTracker.removeTrackerSessionListener(localGPSTrackerSessionListener);
        }
    }

    @Override
    public Promise<Void> reload() {
        super.reload();
        load();
        // Returns an already resolved promise without waiting on the one returned by super.reload.
        return Promise.resolve(null);
    }

    private void load() {
        this.length = 0;
        // Each call creates a new listener and replaces the stored reference, which internalUnload
        // later uses to deregister it.
        this.localGPSTrackerSessionListener = new LocalGPSTracker.LocalGPSTrackerSessionListener() {
            @Override
            public void handleSessionStarted() {

            }

            @Override
            public void handleNewLocation(final Location location) {
                // A null fix, or a back trace dot length of 0, wipes the trail through the else
                // branch below instead of extending it.
                if (location != null && localGPSTracker.getBackTraceDotLength() != 0) {
                    // Nothing happens here until three fixes are stored. For example, after A, B
                    // and C, the fourth fix D sets lastLocation to B and currentLocation to C
                    // before D is appended.
                    if(locations.size()>2) {
                        lastLocation = locations.get(locations.size() - 2);
                        currentLocation = locations.get(locations.size() - 1);

                        // Only on the first pass after a reset does the older fix seed the trail
                        // as its starting point, and no dot is drawn for it.
                        if (locationsToDisplay.isEmpty()){
                            lastLocationToDisplay = lastLocation;
                            locationsToDisplay.add(lastLocation);
                        }
                    }
                    locations.add(location);

                    // With nothing displayed yet, no dot is added and the distance is never
                    // computed because of short-circuit evaluation. Otherwise a dot is added only
                    // when the latest stored fix is more than 10 m from the last dot.
                    if (locationsToDisplay.size()!=0 && GPSUtils.getDistanceInMeters(currentLocation, lastLocationToDisplay)>BACKTRACE_DOT_MINIMUM_DISTANCE_IN_METERS) {

                        // The dot is placed at lastLocation, one fix behind the currentLocation
                        // that passed the distance test.
                        locationsToDisplay.add(lastLocation);

                        final GenericMapElement newMapElement =
                                new GenericAnnotation(UUID.randomUUID().toString(),
                                                      featureFactory, bitmapRepository,
                                                      projectionProxy);
                        newMapElement.setLocation(lastLocation);
                        newMapElement.setVisible(true);
                        newMapElement.setSelectable(false);
                        final GenericNewMapControlStyle newMapControlStyle = new GenericNewMapControlStyle();
                        newMapControlStyle.setId(UUID.randomUUID().toString());
                        newMapControlStyle.setStrokeColor(Color.WHITE);
                        newMapControlStyle.setFillColor(Color.BLUE);
                        newMapControlStyle.setStrokeWidth(2);
                        newMapControlStyle.setRadius(5);
                        // The circle bitmap reuses the radius of 5 and the stroke width of 2 set
                        // above, rounded to an int, so changing those values also changes the
                        // icon.
                        newMapControlStyle.setIcon(bitmapFactory.createCircle(
                                newMapControlStyle.getRadius(),
                                (int)Math.round(newMapControlStyle.getStrokeWidth()),
                                newMapControlStyle.getStrokeColor(),
                                newMapControlStyle.getFillColor(),
                                0.5f));
                        newMapElement.setNormalMapStyle(newMapControlStyle.convertToMapStyle());
                        add(newMapElement, newMapControlStyle);

                        if (lastLocationToDisplay != null) {
                            // This adds the gap from the previous dot to the entry just appended.
                            // In the A, B, C, D example both are B, so the first dot adds 0 m.
                            length += GPSUtils.getDistanceInMeters(lastLocationToDisplay, locationsToDisplay.get(locationsToDisplay.size() - 1));

                            // Drop the oldest dots until the trace fits the configured length
                            while (length > localGPSTracker.getBackTraceDotLength()) {
                                if (locationsToDisplay.size()>1) {
                                    // For example, with a dot length of 100, a length of 104 and a
                                    // first gap of 12 m, the length drops to 92 and the loop
                                    // stops.
                                    length -= GPSUtils.getDistanceInMeters(locationsToDisplay.get(0), locationsToDisplay.get(1));

                                    locationsToDisplay.remove(0);
                                    remove(getAvailableElements().get(0));
                                } else {
                                    // With one position left, removing gaps can reduce the length
                                    // no further, so the trail is emptied. This ends the loop for
                                    // any dot length that is not negative.
                                    length=0;
                                    locationsToDisplay.clear();
                                    removeAll();
                                }
                            }
                        }
                        // This is advanced only when a dot is added, so the 10 m test always
                        // measures from the latest dot.
                        lastLocationToDisplay=lastLocation;
                    }
                } else {
                    // This resets only the displayed trail. The fix history in locations is kept,
                    // so dots can resume at once.
                    length=0;
                    locationsToDisplay.clear();
                    removeAll();
                }
            }

            @Override
            public void handleSessionStopped() {
                // Stopping also clears the history, so the next session again needs three fixes
                // before any dot appears.
                length=0;
                locationsToDisplay.clear();
                locations.clear();
                removeAll();
            }
        };
        localGPSTracker.addTrackerSessionListener(BACKTRACE_SESSION_ID, localGPSTrackerSessionListener, localGPSTracker.backTraceConfig(), false);
    }

    /**
     * Length in meters of the current dotted trail, as kept by the listener. It is 0 after any
     * reset.
     */
    public double getLength() {
        return length;
    }

    /**
     * Stays true from the start of each session until the fourth fix seeds the trail, and again
     * after any reset.
     */
    public boolean locationsToDisplayIsEmpty(){
        return locationsToDisplay.isEmpty();
    }
}
