/*
 * Converts a friend's uid, email, display name, photo URL and location-sharing flag between a JSON
 * map and a UserFriend. Strings default to null on read and are skipped on write when null.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.user.UserFriend;

public class V2UserFriendConverter extends BaseConverter<UserFriend>
{
    public static final String FIELD_UID = "uid";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_USER_DISPLAY_NAME = "userDisplayName";
    public static final String FIELD_PHOTO_URL = "photoUrl";
    public static final String FIELD_SHARING_LOCATION_WITH = "sharingLocationWith";

    @Override
    public UserFriend convert(JSONMap json)
    {
        UserFriend userFriend = new UserFriend();

        userFriend.setUid(getString(json,FIELD_UID,null));
        userFriend.setEmail(getString(json,FIELD_EMAIL,null));
        userFriend.setUserDisplayName(getString(json,FIELD_USER_DISPLAY_NAME,null));
        userFriend.setPhotoUrl(getString(json,FIELD_PHOTO_URL,null));
        // A missing sharing flag reads as false.
        userFriend.setSharingLocationWith(getBoolean(json,FIELD_SHARING_LOCATION_WITH,false));

        return userFriend;
    }

    @Override
    public JSONMap convert(UserFriend userFriend)
    {
        JSONMap json = new SimpleJSONMap();

        if (userFriend.getUID() != null)
            json.put(FIELD_UID,userFriend.getUID());

        if (userFriend.getEmail() != null)
            json.put(FIELD_EMAIL,userFriend.getEmail());

        if (userFriend.getUserDisplayName() != null)
            json.put(FIELD_USER_DISPLAY_NAME,userFriend.getUserDisplayName());

        if (userFriend.getPhotoUrl() != null)
            json.put(FIELD_PHOTO_URL,userFriend.getPhotoUrl());

        // The flag is written only when getSharingLocationWith returns non-null, and the stored
        // value comes from isSharingLocationWith.
        if (userFriend.getSharingLocationWith() != null)
            json.put(FIELD_SHARING_LOCATION_WITH,userFriend.isSharingLocationWith());

        return json;
    }
}
