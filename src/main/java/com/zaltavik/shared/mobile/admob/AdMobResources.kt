/*
 * Holds the shared image keys and the English and French label used when showing native ads.
 */
package com.zaltavik.shared.mobile.admob

import com.zaltavik.models.resource.ImageResource
import com.zaltavik.models.resource.TextResource

object AdMobResources {
    val IMAGE_AD_BADGE = ImageResource("ad_badge")
    val IMAGE_STAR_RATING = ImageResource ("star_rating")

    val SPONSORED_TEXT: TextResource = TextResource("en", "Sponsored", "fr", "Sponsorisé")
}
