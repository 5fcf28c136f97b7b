/*
 * Lets an object supply a value that JSON containers can hold.
 */
package com.raldelio.ondagocommon.json;

@Deprecated
public interface JSONable {

    Object toJSONCompatibleValue();
}
