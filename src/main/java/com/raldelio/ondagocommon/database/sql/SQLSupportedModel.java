/*
 * Requires implementing models to supply a string identifier through getId.
 */
package com.raldelio.ondagocommon.database.sql;

public interface SQLSupportedModel {

    String getId();

}
