package com.zaltavik.ondago.engine.model.gps;

import com.raldelio.ondagocommon.model.gps.GPSDocument;
import com.raldelio.ondagocommon.model.gps.GPSTrack;
import com.urizev.gpx.beans.GPX;
import com.urizev.gpx.beans.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a parsed GPX document, copying its tracks into GPSTrack wrappers once at construction.
 */
public class GPSDocumentImpl implements GPSDocument
{
    private GPX gpx;
    private final List<GPSTrack> tracks;

    public GPSDocumentImpl(GPX gpx)
    {
        this.gpx = gpx;
        this.tracks = new ArrayList<GPSTrack>();

        // A null document, or one without tracks, gives an empty list.
        if (gpx != null && gpx.getTracks() != null)
        {
            for (Track track : gpx.getTracks())
            {
                this.tracks.add(new GPSTrackImpl(track));
            }
        }
    }

    @Override
    public List<GPSTrack> getTracks() {
        return this.tracks;
    }
}
