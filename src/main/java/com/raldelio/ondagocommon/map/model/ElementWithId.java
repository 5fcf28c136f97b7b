/*
 * A single-method contract for objects that expose a String id.
 */
package com.raldelio.ondagocommon.map.model;

public interface ElementWithId {
    public String getId();
}
