/*
 * Text resources in English and French for the tileset build progress messages, with %s taking the
 * percentage.
 */
package com.raldelio.ondagocommon.operation;

import com.raldelio.ondagocommon.resource.TextResource;

public class BuildTilesetFromUrlOperationResources {

   public final static TextResource CREATING_TILESET = new TextResource("en", "Creating tileset...", "fr", "Création du fond de carte...");

   public final static TextResource DOWNLOADING_DATA = new TextResource("en", "Downloading map data... %s", "fr", "Téléchargement du fond de carte... %s");

}
