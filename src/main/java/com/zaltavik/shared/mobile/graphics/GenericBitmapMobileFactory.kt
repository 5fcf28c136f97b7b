/*
 * Builds Android GenericBitmapImpl objects for the shared factory from three sources. Raw bytes
 * are decoded and scaled at once. Named image resources are mapped to drawable ids that are
 * decoded later. For a url, an AsyncDrawable is created that starts from an optional fallback
 * bitmap.
 */
package com.zaltavik.shared.mobile.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.resource.ImageResource
import com.zaltavik.shared.graphics.GenericBitmapFactory
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.application.ApplicationEx

class GenericBitmapMobileFactory: GenericBitmapFactory() {
    /**
     * Returns null for null bytes or data BitmapFactory cannot decode. A scale of exactly 1 skips
     * both scaling and the size cap.
     */
    override fun createFromBytes(bytes: ByteArray?, scale: Float): GenericBitmap? {
        var bmp: GenericBitmap? = null
        if (bytes != null) {

            // decode bitmap
            var scaledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // apply the screen scale
            if (scale != 1F && scaledBitmap != null) {
                // scale the bitmap
                var newWidth = Math.round(scaledBitmap.width * scale)
                var newHeight = Math.round(scaledBitmap.height * scale)

                // do not allow big image to exhaust the memory
                if (newWidth > 3072 || newHeight > 3072) {
                    if (newWidth >= newHeight) {
                        // The float division keeps the fractional ratio, which integer division
                        // would truncate to 0.
                        newHeight = Math.round(3072 * (newHeight/newWidth.toFloat()))
                        newWidth = 3072
                    } else {
                        newWidth = Math.round(3072 * (newWidth/newHeight.toFloat()))
                        newHeight = 3072
                    }
                }

                // create a scaled bitmap
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, newWidth, newHeight, false)
            }
            // create the final bitmap
            bmp = scaledBitmap?.let { GenericBitmapImpl(null, it) }
        }
        return bmp
    }

    /**
     * A null resource or an unlisted id leaves drawableId at 0 and returns null. Two different ids
     * map to the same splash logo drawable.
     */
    override fun createFromResource(resource: ImageResource?): GenericBitmap? {
        var drawableId = 0
        if (resource?.id == "OndagoFullLogo") {
            drawableId = R.drawable.app_icon_splashscreen_logo
        } else if (resource?.id == "TwitterLogoWhite") {
            drawableId = R.drawable.twitter_logo_white
        } else if (resource?.id == "FacebookLogoWhite") {
            drawableId = R.drawable.facebook_logo_white
        } else if (resource?.id == "OpeningTutorialBackground") {
            drawableId = R.drawable.opening_tutorial_background
        } else if (resource?.id == "OpeningTutorialWelcomePageStepImage") {
            drawableId = R.drawable.map_white
        } else if (resource?.id == "OpeningTutorialWorksOfflineStepImage") {
            drawableId = R.drawable.no_wifi_white
        } else if (resource?.id == "OpeningTutorialOndagoPlusStepImage") {
            drawableId = R.drawable.pin_transparent_white
        } else if (resource?.id == "splashscreen_logo") {
            drawableId = R.drawable.app_icon_splashscreen_logo
        } else if (resource?.id == "tutorialBackground") {
            drawableId = R.drawable.tutorial_background
        } else if (resource?.id == "shareLocationIcon") {
            drawableId = R.drawable.ic_action_share_location
        } else if (resource?.id == "recordedActivityIcon") {
            drawableId = R.drawable.ic_activity_icon
        } else if (resource?.id == "suggestionButtonEdit") {
            drawableId = R.drawable.suggestion_button_edit
        } else if (resource?.id == "suggestionButtonClose") {
            drawableId = R.drawable.suggestion_button_close
        } else if (resource?.id == "ad_badge") {
            drawableId = R.drawable.ad_badge
        } else if (resource?.id == "star_rating") {
            drawableId = R.drawable.star_rating
        }

        // Android resource ids are never 0, so 0 works as the not-found marker. The resource
        // constructor sets the id to the drawable id's decimal text and decodes only when a bitmap
        // is requested.
        return if (drawableId != 0) GenericBitmapImpl(drawableId) else null
    }

    override fun createFromUrl(
        url: String?,
        width: Int?,
        height: Int?,
        roundMask: Boolean,
        keepLocalCopy: Boolean,
        fallbackBitmap: GenericBitmap?
    ): GenericBitmap? {
        var bitmap: Bitmap? = null

        // use the fallback bitmap until the url is loaded
        if (fallbackBitmap is GenericBitmapImpl) {
            // A fallback of any other GenericBitmap type is ignored. For this type, getBitmap may
            // decode or render synchronously here.
            bitmap = fallbackBitmap.getBitmap()
        }
        // the screen density is read but not used
        ApplicationEx.sharedInstance()?.resources?.displayMetrics?.density
        // create an async drawable to retrieve data
        val drawable = AsyncDrawable(
            url,
            width,
            height,
            roundMask,
            keepLocalCopy,
            bitmap
        )

        // return the bitmap based on the async drawable
        return GenericBitmapImpl(url?:"id", drawable)
    }
}
