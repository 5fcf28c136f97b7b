/*
 * Lists the permissions a user can hold. Each constant carries a lowercase string value, and the
 * enum converts between a constant and that string in both directions.
 */
package com.raldelio.ondagocommon.security;

public enum Permission {

    MANAGE_USERS("manage_users"), 
    EDIT_PUBLISHER_INFO("edit_publisher_info"), 
    EDIT_MAP_BUNDLE("edit_map_bundle"),
    EDIT_MAP("edit_map"),
    SEND_NOTIFICATIONS_TO_USERS("send_notifications_to_users"),
    MANAGE_STATUS("manage_status"),
    SEE_MEMBERS_LOCATIONS("see_members_locations"),
    SEE_PRIVATE_OBJECTS("see_private_objects"),
    SEE_PRIVATE_MAPS("see_private_maps"),
    SEE_TERRAIN_REPORT("see_terrain_report"),
    EDIT_TERRAIN_REPORT("edit_terrain_report"),
    SEE_EMERGENCY_REPORT("see_emergency_report"),
    EDIT_EMERGENCY_REPORT("edit_emergency_report");

    private final String value;

    private Permission(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against the string value, not the constant name, and is case-sensitive; null gives
     * false.
     */
    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : value.equals(otherName);
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Scans the constants in declaration order, comparing string values. So "edit_map" gives
     * EDIT_MAP, while "EDIT_MAP", an unknown string or null gives null instead of throwing.
     */
    public static Permission fromString(String value) {
        for (Permission permission: values()) {
            if (permission.toString().equals(value)) {
                return permission;
            }
        }
        
        return null;
    }
}
