/*
 * Holds the version-string templates as a language code followed by text, with identical English
 * and French text. Each has four %s slots that Environment fills, or trims to three when there is
 * no bundle version.
 */
package com.zaltavik.shared.platform

import com.zaltavik.models.resource.TextResource

object EnvironmentResources {
    val COMPLETE_VERSION_DETAIL = TextResource(
        "en",
        "Version %s%s - Build %s.%s",
        "fr",
        "Version %s%s - Build %s.%s"
    )

    val COMPACT_VERSION_DETAIL = TextResource(
        "en",
        "v%s%s - b%s.%s",
        "fr",
        "v%s%s - b%s.%s"
    )

    val URL_COMPATIBLE_VERSION_DETAIL = TextResource(
        "en",
        "%s%s-b%s.%s",
        "fr",
        "%s%s-b%s.%s"
    )
}
