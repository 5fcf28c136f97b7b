/*
 * Returns the second ":"-separated part of a record id, so "a:ds7:b" gives "ds7"; null ids or ids
 * without ":" give null.
 */
package com.raldelio.ondagocommon.service.evouala.module;

public class EvoualaRestAPIUtils {
    public static String getDatasourceIdFromRecordId(String recordId) {
        if (recordId != null) {
            String split[] = recordId.split(":");
            if (split.length >= 2) {
                return split[1];
            }
        }
        return null;
    }
}
