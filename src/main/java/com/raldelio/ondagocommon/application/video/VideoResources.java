/*
 * Bilingual English and French texts for the video screen; VideoController uses the title and text
 * pair in its back-button alert.
 */
package com.raldelio.ondagocommon.application.video;

import com.raldelio.ondagocommon.resource.TextResource;

public class VideoResources {
    /**
     * Shown as the body of that alert under the title below.
     */
    public static final TextResource PLEASE_SEE_THIS_VIDEO_TEXT = new TextResource("en", "It will be presented to you only once.", "fr", "Elle ne vous sera présenté qu'une seule fois.");
    public static final TextResource PLEASE_SEE_THIS_VIDEO_TITLE = new TextResource("en", "Please view this video until the end.", "fr", "Veuillez regarder cette vidéo jusqu'à la fin.");
    public static final TextResource FILE_DOESNT_EXIST_TITLE = new TextResource("en", "The video cannot be loaded.", "fr", "La vidéo ne peut pas être chargée.");
}
