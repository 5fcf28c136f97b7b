/*
 * Maps a security role to and from a JSON map: an id, a multi-value name, a visibility level and a
 * list of permissions. Permissions travel as strings. They are parsed with Permission.fromString
 * on read and written with toString, so the two must agree for a role to survive a round trip.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.security.Role;
import com.raldelio.ondagocommon.security.Permission;

import java.util.ArrayList;
import java.util.List;

public class V2RoleConverter extends BaseConverter<Role> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_VISIBILITY_LEVEL = "visibilityLevel";
    public static final String FIELD_PERMISSIONS = "permissions";

    @Override
    public Role convert(JSONMap sourceObject) {
        Role role = new Role();
        role.setId(getString(sourceObject, FIELD_ID, null));
        // The name is read as a multi-value string, the same type that toJSONMap serializes on
        // write.
        role.setName(getStringMultiValue(sourceObject, FIELD_NAME, null));
        role.setVisibilityLevel(getInt(sourceObject, FIELD_VISIBILITY_LEVEL, 0));

        // A missing permissions key gives an empty list, so the loop simply runs zero times.
        List<String> permissionsString = getStringList(sourceObject, FIELD_PERMISSIONS, new ArrayList<String>());
        List<Permission> permissions = new ArrayList<>();
        for (String permissionStr : permissionsString) {
            // Any string for which fromString returns null is dropped, so unrecognised permissions
            // disappear without an error.
            Permission permission = Permission.fromString(permissionStr);
            if (permission != null)
                permissions.add(permission);
        }
        // The role always gets a non-null list, which may be empty.
        role.setPermissions(permissions);

        return role;
    }

    @Override
    public JSONMap convert(Role targetObject) {
        JSONMap jsonMap = new SimpleJSONMap();
        if (targetObject.getId() != null)
            jsonMap.put(FIELD_ID, targetObject.getId());
        // The name is written only when it is non-null and non-empty; it is nested as its own JSON
        // map.
        if (targetObject.getName() != null && !targetObject.getName().isEmpty())
            jsonMap.put(FIELD_NAME, targetObject.getName().toJSONMap());

        List<Permission> permissions = targetObject.getPermissions();
        if (permissions != null && !permissions.isEmpty()) {
            JSONList permissionsJson = new SimpleJSONList();
            for (Permission permission : permissions) {
                // Each permission is stored as its toString form, and the read side must be able
                // to parse that form with fromString.
                permissionsJson.add(permission.toString());
            }
            jsonMap.put(FIELD_PERMISSIONS, permissionsJson);
        }
        // The visibility level is always written, even when 0.
        jsonMap.put(FIELD_VISIBILITY_LEVEL, targetObject.getVisibilityLevel());
        return jsonMap;
    }
}
