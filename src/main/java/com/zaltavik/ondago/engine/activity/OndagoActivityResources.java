/*
 * Holds the English and French titles for the alerts OndagoActivity shows when camera or gallery
 * permission is denied, each a TextResource built from language-code and text pairs.
 */
package com.zaltavik.ondago.engine.activity;

import com.raldelio.ondagocommon.resource.TextResource;

public class OndagoActivityResources {
    public static final TextResource GRANT_GALLERY_PERMISSIONS_TITLE = new TextResource(
            "en", "Please grant permission to use gallery",
            "fr", "Veuillez autoriser l'utilisation de la galerie."
    );

    public static final TextResource GRANT_CAMERA_PERMISSIONS_TITLE = new TextResource(
            "en", "Please grant permission to use camera",
            "fr", "Veuillez autoriser l'utilisation de la caméra."
    );
}
