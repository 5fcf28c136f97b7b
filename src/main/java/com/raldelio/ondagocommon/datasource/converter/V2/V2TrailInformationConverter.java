/*
 * Converts trail details between a JSON map and a TrailInformation in both directions. Numbers are
 * read with 0.0 or 0 defaults and written only when non-zero, so an absent field and a zero value
 * look the same after a round trip. Elevation samples travel as a list of maps, and the two
 * private point helpers build or read each one. Difficulty, direction and type are held as
 * MapEnumeration entries: reading matches the stored string against the lists given to the
 * constructor, and writing stores the entry's value string.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapEnumeration;
import com.raldelio.ondagocommon.model.TrailInformation;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class V2TrailInformationConverter extends BaseConverter<TrailInformation>
{
    public static final String FIELD_ELEVATION_DATA = "elevationData";
    public static final String FIELD_ELEVATION_DATA_LOCATION = "location";
    public static final String FIELD_ELEVATION_DATA_LATITUDE = "lat";
    public static final String FIELD_ELEVATION_DATA_LONGITUDE = "lng";
    public static final String FIELD_ELEVATION_DATA_ELEVATION = "elevation";
    public static final String FIELD_ELEVATION_GAIN = "elevationGain";
    public static final String FIELD_ELEVATION_LOSS = "elevationLoss";
    public static final String FIELD_DIFFICULTY = "difficulty";
    public static final String FIELD_DIRECTION = "direction";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_LENGTH = "length";
    public static final String FIELD_DURATION = "duration";

    /**
     * Lookup tables for the difficulty, direction and type fields. A null list makes reading skip
     * that field entirely, leaving it unset even when the JSON carries a value.
     */
    private List<MapEnumeration> difficulties;
    private List<MapEnumeration> directions;
    private List<MapEnumeration> types;

    /**
     * Keeps the given lists as they are; they are only read, by convert and
     * findEnumerationByValue.
     */
    public V2TrailInformationConverter(List<MapEnumeration> difficulties, List<MapEnumeration> directions,
                                       List<MapEnumeration> types)
    {
        this.difficulties = difficulties;
        this.directions = directions;
        this.types = types;
    }

    @Override
    public TrailInformation convert(JSONMap json)
    {
        TrailInformation trailInformation = new TrailInformation();

        // A missing gain or loss becomes 0.0, the same value the writer treats as absent.
        trailInformation.setElevationGain(getDouble(json,FIELD_ELEVATION_GAIN,0.0));
        trailInformation.setElevationLoss(getDouble(json,FIELD_ELEVATION_LOSS,0.0));
        // Length below also defaults to 0.0, and a missing duration to 0; a stored duration of 90
        // becomes 5,400,000 milliseconds.
        trailInformation.setLength(getDouble(json,FIELD_LENGTH,0.0));
        // Duration is stored in minutes, kept in milliseconds
        trailInformation.setDuration(getInt(json,FIELD_DURATION,0) * 60000);

        JSONList jsonElevationData = json.getList(FIELD_ELEVATION_DATA);
        // Without the key, elevation data stays unset rather than becoming an empty list; an empty
        // JSON list gives an empty list.
        if (jsonElevationData != null)
        {
            List<GeoPoint> elevationData = new ArrayList<GeoPoint>();

            for (int i = 0; i < jsonElevationData.size(); i++)
            {
                // Each element is read as a map, and list order is kept.
                elevationData.add(convertToGeoPoint(jsonElevationData.getMap(i)));
            }

            trailInformation.setElevationData(elevationData);
        }

        if (difficulties != null)
        {
            String value = getString(json,FIELD_DIFFICULTY,null);
            if (value != null)
            {
                // An unknown value makes findEnumerationByValue return null, so the difficulty is
                // set to null; the same holds for direction and type below.
                trailInformation.setDifficulty(findEnumerationByValue(value,difficulties));
            }
        }

        if (directions != null)
        {
            String value = getString(json,FIELD_DIRECTION,null);
            if (value != null)
            {
                trailInformation.setDirection(findEnumerationByValue(value,directions));
            }
        }

        if (types != null)
        {
            String value = getString(json,FIELD_TYPE,null);
            if (value != null)
            {
                trailInformation.setType(findEnumerationByValue(value,types));
            }
        }

        return trailInformation;
    }

    @Override
    public JSONMap convert(TrailInformation styledMapObject)
    {
        JSONMap json = new SimpleJSONMap();

        // Null elevation data writes no key, while an empty list writes an empty JSON list,
        // mirroring the reader.
        if (styledMapObject.getElevationData() != null)
        {
            JSONList jsonElevationData = new SimpleJSONList();

            for (GeoPoint elevationPoint : styledMapObject.getElevationData())
            {
                jsonElevationData.add(convertToJSONElevationPoint(elevationPoint));
            }

            json.put(FIELD_ELEVATION_DATA,jsonElevationData);
        }

        // Zero counts as absent: a trail with no gain writes no key, and reading it back gives 0.0
        // again.
        if (styledMapObject.getElevationGain() != 0.0)
            json.put(FIELD_ELEVATION_GAIN,styledMapObject.getElevationGain());

        if (styledMapObject.getElevationLoss() != 0.0)
            json.put(FIELD_ELEVATION_LOSS,styledMapObject.getElevationLoss());

        // Duration below is divided by 60000 and truncated. So 119,999 ms is stored as 1 minute,
        // and 30,000 ms is written as 0, because only the millisecond value is tested against 0.
        if (styledMapObject.getLength() != 0.0)
            json.put(FIELD_LENGTH,styledMapObject.getLength());

        // Duration is kept in milliseconds, stored in minutes
        if (styledMapObject.getDuration() != 0)
            json.put(FIELD_DURATION,(int) (styledMapObject.getDuration() / 60000));

        // Only the enumeration's value string is stored; the reader needs the same list to turn it
        // back into an entry.
        if (styledMapObject.getDifficulty() != null)
            json.put(FIELD_DIFFICULTY,styledMapObject.getDifficulty().getValue());

        if (styledMapObject.getDirection() != null)
            json.put(FIELD_DIRECTION,styledMapObject.getDirection().getValue());

        if (styledMapObject.getType() != null)
            json.put(FIELD_TYPE,styledMapObject.getType().getValue());

        return json;
    }

    /**
     * Builds one elevation sample from {"elevation": e, "location": {"lat": .., "lng": ..}}.
     * Without a location map the point's location stays unset, and a missing lat, lng or elevation
     * reads as 0.0.
     */
    private GeoPoint convertToGeoPoint(JSONMap json)
    {
        GeoPoint geoPoint = new GeoPoint();

        JSONMap jsonLocation = json.getMap(FIELD_ELEVATION_DATA_LOCATION);

        if (jsonLocation != null)
        {
            double lat = getDouble(jsonLocation,FIELD_ELEVATION_DATA_LATITUDE,0.0);
            double lng = getDouble(jsonLocation,FIELD_ELEVATION_DATA_LONGITUDE,0.0);
            Location location = new Location(lat,lng);
            geoPoint.setLocation(location);
        }

        double elevation = getDouble(json,FIELD_ELEVATION_DATA_ELEVATION,0.0);
        geoPoint.setAltitude(elevation);

        return geoPoint;
    }

    /**
     * Inverse of convertToGeoPoint. Elevation is always written, even when 0.0, while location is
     * nested in only when present.
     */
    private JSONMap convertToJSONElevationPoint(GeoPoint geoPoint)
    {
        JSONMap json = new SimpleJSONMap();

        json.put(FIELD_ELEVATION_DATA_ELEVATION,geoPoint.getAltitude());

        Location location = geoPoint.getLocation();
        if (location != null)
        {
            JSONMap jsonLocation = new SimpleJSONMap();
            jsonLocation.put(FIELD_ELEVATION_DATA_LATITUDE,location.getLatitude());
            jsonLocation.put(FIELD_ELEVATION_DATA_LONGITUDE,location.getLongitude());
            json.put(FIELD_ELEVATION_DATA_LOCATION,jsonLocation);
        }

        return json;
    }

    /**
     * Scans the list in order, comparing the string with each entry's value through
     * ObjectUtils.areValuesEqual. The first match wins, so duplicate values resolve to the
     * earliest entry, and null is returned when none matches.
     */
    private MapEnumeration findEnumerationByValue(String value, List<MapEnumeration> enumerations)
    {
        for (MapEnumeration enumeration : enumerations)
        {
            if (ObjectUtils.areValuesEqual(value,enumeration.getValue()))
            {
                return enumeration;
            }
        }

        return null;
    }
}
