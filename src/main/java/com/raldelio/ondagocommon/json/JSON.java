/*
 * Common interface that tells a JSON list from a map and renders compact text.
 */
package com.raldelio.ondagocommon.json;

@Deprecated
public interface JSON {

    boolean isList();

    boolean isMap();

    String toCompactString();

    boolean isEmpty();
}
