/*
 * Marker interface in the tile package; it declares no methods.
 */
package com.raldelio.ondagocommon.ui.tile;

public interface FileProvider {
}
