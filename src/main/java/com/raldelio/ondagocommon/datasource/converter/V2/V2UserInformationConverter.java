/*
 * Converts a user profile between a JSON map and a UserInformation, including two nested maps. One
 * is a per-object boolean map of already-seen videos; the other is a three-level map of visits
 * keyed by app id, map object id and visit id. Scalar strings default to null and are written only
 * when set, and the login timestamp uses -1 as its absent value. Each visit leaf goes to a
 * V2MapObjectVisitConverter created once in the constructor and reused for both reading and
 * writing.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.user.MapObjectVisit;
import com.raldelio.ondagocommon.model.user.UserInformation;

import java.util.Map;

public class V2UserInformationConverter extends BaseConverter<UserInformation>
{
    public static final String FIELD_UID = "uid";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_FIRST_NAME = "firstName";
    public static final String FIELD_LAST_NAME = "lastName";
    public static final String FIELD_DISPLAY_NAME = "displayName";
    public static final String FIELD_PHOTO_URL = "photoUrl";
    public static final String FIELD_LAST_LOGIN_TIMESTAMP_IN_SECONDS = "lastLoginTimestampInSeconds";
    public static final String FIELD_ALREADY_SEEN_VIDEO_MAP = "alreadySeenVideoMap";
    public static final String FIELD_VISITED_MAP_OBJECTS = "visitedMapObjects";

    /**
     * One visit converter per instance, used by both convert methods for every visit leaf.
     */
    private V2MapObjectVisitConverter visitConverter;

    public V2UserInformationConverter()
    {
        visitConverter = new V2MapObjectVisitConverter();
    }

    @Override
    public UserInformation convert(JSONMap json)
    {
        UserInformation userInformation = new UserInformation();

        userInformation.setUid(getString(json,FIELD_UID,null));
        userInformation.setEmail(getString(json,FIELD_EMAIL,null));
        userInformation.setFirstName(getString(json,FIELD_FIRST_NAME,null));
        userInformation.setLastName(getString(json,FIELD_LAST_NAME,null));
        userInformation.setDisplayName(getString(json,FIELD_DISPLAY_NAME,null));
        userInformation.setPhotoUrl(getString(json,FIELD_PHOTO_URL,null));
        // -1 marks a missing timestamp. The writer skips negatives, so -1 round-trips to no key,
        // while 0 is kept and written.
        userInformation.setLastLoginTimestampInSeconds(getLong(json,
            FIELD_LAST_LOGIN_TIMESTAMP_IN_SECONDS,-1L));

        // Each key is a trackable object id and each value the boolean stored under it; with no
        // map present, nothing is set.
        JSONMap alreadySeenVideoMapJSON = json.getMap(FIELD_ALREADY_SEEN_VIDEO_MAP);
        if (alreadySeenVideoMapJSON != null)
        {
            for (String trackableObjectId : alreadySeenVideoMapJSON.keySet())
            {
                userInformation.setAlreadySeenVideoMap(trackableObjectId,
                    alreadySeenVideoMapJSON.getBoolean(trackableObjectId));
            }
        }

        // Visits are nested by app id, then map object id, then visit id
        JSONMap visitedMapObjectsMapJSON = json.getMap(FIELD_VISITED_MAP_OBJECTS);
        if (visitedMapObjectsMapJSON != null)
        {
            for (String appId : visitedMapObjectsMapJSON.keySet())
            {
                JSONMap innerMapJSON = visitedMapObjectsMapJSON.getMap(appId);
                for (String mapObjectId : innerMapJSON.keySet())
                {
                    JSONMap anotherInnerMapJSON = innerMapJSON.getMap(mapObjectId);
                    // Every leaf becomes one setMapObjectVisit call. For {"app1": {"obj7": {"v1":
                    // {...}}}}, the map under v1 is converted and stored at app1, obj7, v1.
                    for (String visitId : anotherInnerMapJSON.keySet())
                    {
                        JSONMap mapObjectVisitJSON = anotherInnerMapJSON.getMap(visitId);
                        MapObjectVisit mapObjectVisit = visitConverter.convert(mapObjectVisitJSON);
                        userInformation.setMapObjectVisit(appId,mapObjectId,visitId,mapObjectVisit);
                    }
                }
            }
        }

        return userInformation;
    }

    @Override
    public JSONMap convert(UserInformation userInformation)
    {
        JSONMap json = new SimpleJSONMap();

        if (userInformation.getUid() != null)
            json.put(FIELD_UID,userInformation.getUid());

        if (userInformation.getEmail() != null)
            json.put(FIELD_EMAIL,userInformation.getEmail());

        if (userInformation.getFirstName() != null)
            json.put(FIELD_FIRST_NAME,userInformation.getFirstName());

        if (userInformation.getLastName() != null)
            json.put(FIELD_LAST_NAME,userInformation.getLastName());

        if (userInformation.getDisplayName() != null)
            json.put(FIELD_DISPLAY_NAME,userInformation.getDisplayName());

        if (userInformation.getPhotoUrl() != null)
            json.put(FIELD_PHOTO_URL,userInformation.getPhotoUrl());

        // Mirrors the -1 default on read: only non-negative timestamps are written.
        if (userInformation.getLastLoginTimestampInSeconds() >= 0)
            json.put(FIELD_LAST_LOGIN_TIMESTAMP_IN_SECONDS,
                userInformation.getLastLoginTimestampInSeconds());

        // The nested map is added to the output only when the user has seen-video entries, and is
        // then filled key by key.
        if (userInformation.hasMapAlreadySeenVideo())
        {
            JSONMap alreadySeenVideoMapJSON = new SimpleJSONMap();
            json.put(FIELD_ALREADY_SEEN_VIDEO_MAP,alreadySeenVideoMapJSON);

            Map<String,Boolean> alreadySeenVideoMap = userInformation.getMapAlreadySeenVideo();
            for (String trackableObjectId : alreadySeenVideoMap.keySet())
            {
                // Each Boolean is unboxed into a primitive before being put.
                boolean alreadySeenVideos = alreadySeenVideoMap.get(trackableObjectId);
                alreadySeenVideoMapJSON.put(trackableObjectId,alreadySeenVideos);
            }
        }

        // Writes the same three levels the reader walks: an app map per app id, an object map per
        // trackable object id, and one converted visit per visit id.
        if (userInformation.hasMapObjectVisits())
        {
            JSONMap objectVisitMapJSON = new SimpleJSONMap();
            json.put(FIELD_VISITED_MAP_OBJECTS,objectVisitMapJSON);

            Map<String,Map<String,Map<String,MapObjectVisit>>> objectVisitMap =
                userInformation.getVisitedMapObjects();
            for (String appId : objectVisitMap.keySet())
            {
                Map<String,Map<String,MapObjectVisit>> appMap = objectVisitMap.get(appId);

                JSONMap appMapJSON = new SimpleJSONMap();
                objectVisitMapJSON.put(appId,appMapJSON);

                for (String trackableObjectId : appMap.keySet())
                {
                    Map<String,MapObjectVisit> mapObjectVisitMap = appMap.get(trackableObjectId);

                    JSONMap trackableObjectMapJSON = new SimpleJSONMap();
                    appMapJSON.put(trackableObjectId,trackableObjectMapJSON);

                    for (String visitId : mapObjectVisitMap.keySet())
                    {
                        MapObjectVisit mapObjectVisit = mapObjectVisitMap.get(visitId);
                        // Each visit goes through the shared visitConverter, the inverse of the
                        // call in the reader.
                        JSONMap mapObjectVisitJSON = visitConverter.convert(mapObjectVisit);
                        trackableObjectMapJSON.put(visitId,mapObjectVisitJSON);
                    }
                }
            }
        }

        return json;
    }

}
