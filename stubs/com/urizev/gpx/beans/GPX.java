// Stand-in for the GPX parser com.urizev.gpx (no published coordinates found):
// a parsed GPX document: its tracks, in document order.
package com.urizev.gpx.beans;

import java.util.ArrayList;
import java.util.List;

public class GPX {

    private final List<Track> tracks = new ArrayList<>();

    public List<Track> getTracks() {
        return tracks;
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }
}
