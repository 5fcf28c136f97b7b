/*
 * Holds one English and French text whose %s the caller fills with the amount of available trails.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.resource.TextResource;

@SuppressWarnings("SpellCheckingInspection")
public class MapLayerListResources {

    public static final TextResource NB_KMS_AVAILABLE_TRAILS = new TextResource("en", "Today, we have %s of available trails.", "fr", "Aujourd'hui, nous avons %s de sentiers disponibles.");

}
