/*
 * Converts a waypoint's id, label, multi-value name, location and name-from-location flag between
 * a JSON map and a Waypoint.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Waypoint;

public class V2WaypointConverter extends BaseConverter<Waypoint>
{

    public static final String FIELD_ID = "id";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_NAME_FROM_LOCATION = "nameFromLocation";

    @Override
    public Waypoint convert(JSONMap json)
    {
        Waypoint waypoint = new Waypoint();

        waypoint.setId(getString(json,FIELD_ID,null));
        waypoint.setLabel(getString(json,FIELD_LABEL,null));
        // Name and location are nested values read by base-class helpers; on write they are turned
        // back into maps by their own toJSONMap methods.
        waypoint.setName(getStringMultiValue(json,FIELD_NAME,null));
        waypoint.setLocation(getLocation(json,FIELD_LOCATION,null));
        // Defaults to true when absent, unlike the false default used for booleans in the other
        // converters here.
        waypoint.setNameFromLocation(getBoolean(json,FIELD_NAME_FROM_LOCATION,true));

        return waypoint;
    }

    @Override
    public JSONMap convert(Waypoint waypoint)
    {
        JSONMap json = new SimpleJSONMap();

        if (waypoint.getId() != null)
            json.put(FIELD_ID,waypoint.getId());

        if (waypoint.getLabel() != null)
            json.put(FIELD_LABEL,waypoint.getLabel());

        if (waypoint.getName() != null)
            json.put(FIELD_NAME,waypoint.getName().toJSONMap());

        if (waypoint.getLocation() != null)
            json.put(FIELD_LOCATION,waypoint.getLocation().toJSONMap());

        // Written unconditionally, so every output map carries this flag even when the other
        // fields are null and skipped.
        json.put(FIELD_NAME_FROM_LOCATION,waypoint.isNameFromLocation());

        return json;
    }

}
