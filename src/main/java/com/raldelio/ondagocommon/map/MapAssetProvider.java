/*
 * An empty public class that declares no fields or methods.
 */
package com.raldelio.ondagocommon.map;

public class MapAssetProvider {

}
