package com.zaltavik.shared.mobile.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.os.AsyncTask
import android.util.Base64

import com.zaltavik.shared.mobile.engine.EngineMobile

import java.io.FileInputStream
import java.io.IOException

object BitmapUtils {

    interface GeneratedBitmapListener {
        fun handleBitmapGenerated(bitmap: Bitmap)
    }

    /**
     * A leading PNG data-URI prefix is stripped before decoding. A null input yields a blank 1x1
     * ARGB bitmap instead of null.
     */
    fun generateBitmapFromBase64(base64Image: String?): Bitmap {
        return if (base64Image != null) {
            val decodedString: ByteArray = if (base64Image.startsWith("data:image/png;base64,")) {
                Base64.decode(base64Image.replace("data:image/png;base64,", ""), Base64.DEFAULT)
            } else {
                Base64.decode(base64Image, Base64.DEFAULT)
            }

            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        } else {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Each colour channel becomes 1.3333 × (R+G+B), so a grey of 64 per channel gives about 256
     * and is clamped to 255 (white). Alpha is copied unchanged.
     */
    fun toWhiteImage(colorBitmap: Bitmap) : Bitmap {
        val greyscaleBitmap = Bitmap.createBitmap(colorBitmap.width, colorBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(greyscaleBitmap)
        val paint = Paint()
        val colorMatrix = ColorMatrix(floatArrayOf(
                1.3333f, 1.3333f, 1.3333f, 0f, 0f,
                1.3333f, 1.3333f, 1.3333f, 0f, 0f,
                1.3333f, 1.3333f, 1.3333f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f))
        val colorFilter = ColorMatrixColorFilter(colorMatrix)
        paint.colorFilter = colorFilter
        canvas.drawBitmap(colorBitmap, 0f, 0f, paint)
        return greyscaleBitmap
    }

    fun toGrayScale(colorBitmap: Bitmap?): Bitmap {
        return if (colorBitmap != null) {
            val greyscaleBitmap = Bitmap.createBitmap(colorBitmap.width, colorBitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(greyscaleBitmap)
            val paint = Paint()
            // The luminance weights 0.3, 0.59 and 0.11 sum to 1, so white stays white. Alpha
            // passes through unchanged.
            val colorMatrix = ColorMatrix(floatArrayOf(
                    0.3f, 0.59f, 0.11f, 0f, 0f,
                    0.3f, 0.59f, 0.11f, 0f, 0f,
                    0.3f, 0.59f, 0.11f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f))
            val colorFilter = ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = colorFilter
            canvas.drawBitmap(colorBitmap, 0f, 0f, paint)
            greyscaleBitmap
        } else {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    fun decodeSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            // The first pass only fills outWidth/outHeight without allocating pixels.
            // inJustDecodeBounds must be reset to false before the second decode, or no pixels are
            // returned.
            inJustDecodeBounds = true
            BitmapFactory.decodeResource(res, resId, this)

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false
            BitmapFactory.decodeResource(res, resId, this)
        }
    }

    fun decodeSampledBitmapFromFile(fileName: String, reqWidth: Int, reqHeight: Int): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            // Same two-pass scheme as the resource variant: read bounds first, then decode with
            // the computed sample size.
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(fileName, this)

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false
            BitmapFactory.decodeFile(fileName, this)
        }
    }

    fun getDrawableFromRes(resId : Int, reqWidth: Int = 0, reqHeight: Int = 0): Drawable? {
        var bitmap = BitmapFactory.decodeResource(EngineMobile.context.resources, resId)

        // Scaling happens when either requested dimension is non-zero. When both are given they are
        // passed to createScaledBitmap as given; otherwise the missing one follows the aspect ratio.
        if (reqWidth != 0 || reqHeight != 0) {
            val size = if (reqWidth != 0 && reqHeight != 0) Pair(reqWidth, reqHeight) else calculateResizeDimension(reqWidth, reqHeight, bitmap.width, bitmap.height) ?: Pair(reqWidth, reqHeight)
            bitmap = Bitmap.createScaledBitmap(bitmap, size.first, size.second, false)
        }

        return BitmapDrawable(EngineMobile.context.resources, bitmap)
    }

    /**
     * Generate a downsized version of the original bitmap at the targeted maximum dimensions
     */
    fun generateLowResBitmapFromFile(fileName: String, maxWidth: Int, maxHeight: Int, listener : GeneratedBitmapListener?) {
        // Decoding runs off the main thread. The listener is called from onPostExecute, and only
        // when a bitmap was produced.
        val task = object : AsyncTask<Void, Void, Bitmap?>() {

            override fun doInBackground(vararg params: Void?): Bitmap? {
                // Get the dimensions of the bitmap
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }

                BitmapFactory.decodeFile(fileName, options)
                var bitmap: Bitmap? = null

                // Example: a 4000x3000 file with a 1024x1024 maximum targets 1024 x
                // (3000*1024/4000) = 768. Integer math truncates.
                if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
                    var smallerWidth = 0
                    var smallerHeight = 0
                    var ratio: Int
                    if (options.outWidth > options.outHeight) {
                        ratio = options.outWidth / options.outHeight
                        smallerWidth = maxWidth
                        smallerHeight = options.outHeight * maxWidth / options.outWidth
                    } else {
                        ratio = options.outWidth / options.outHeight
                        smallerWidth = options.outWidth * maxHeight / options.outHeight
                        smallerHeight = maxHeight
                    }

                    // These targets only drive the sample size, so the decoded bitmap need not
                    // match the maximum exactly.
                    bitmap = BitmapUtils.decodeSampledBitmapFromFile(fileName, smallerWidth, smallerHeight)
                } else {
                    bitmap = BitmapFactory.decodeFile(fileName)
                }

                return bitmap
            }

            override fun onPostExecute(bitmap: Bitmap?) {
                super.onPostExecute(bitmap)

                if (listener != null && bitmap != null) {
                    listener.handleBitmapGenerated(bitmap)
                }
            }
        }
        task.execute()

    }

    fun cropBitmapWithSafeRect(bitmap: Bitmap, safeRect: Rect, destinationRect : Rect) : Bitmap {
        var croppedBitmap = bitmap

        // If the source image is smaller than the destination (for some reason) then we stop here and return original source
        if (bitmap.width <= destinationRect.width() || bitmap.height <= destinationRect.height() || bitmap.width <= safeRect.width() || bitmap.height <= safeRect.height()) {
            return croppedBitmap
        }


        var x = 0
        var y = 0
        var width = 0
        var height = 0

        // If the safeRect image is bigger than the destination then we scale down accordingly
        if (safeRect.width() > destinationRect.width()) {
            val scaleRatio: Float = safeRect.width().toFloat() / destinationRect.width()
            width = destinationRect.width()
            height = Math.round(safeRect.height() * scaleRatio)
        } // If the source height is bigger than destination height, we crop the picture according to the desired ratio
        else if (safeRect.height() > destinationRect.height()) {
            val scaleRatio: Float = safeRect.height().toFloat() / destinationRect.height()
            height = destinationRect.height()
            width = Math.round(safeRect.width() * scaleRatio)
        } // Else if the source is smaller than desired, but its inner safe-rect doesn't match its dimensions, then we center the inner safeRect within the destination
        else {
            // Calculate the delta between the two rect to center the image correctly
            val dx = Math.round(((destinationRect.width() - safeRect.width()).div(2)).toFloat())
            val dy = Math.round(((destinationRect.height() - safeRect.height()).div(2)).toFloat())

            x = safeRect.left - dx
            y = safeRect.top - dy

            width = destinationRect.width()
            height = destinationRect.height()


            // Shifts the window left or up so that it ends at the bitmap edge instead of past it.
            if ((x + width) > bitmap.width) {
                x -= (x + width) - bitmap.width
            }

            if ((y + height) > bitmap.height) {
                y -= (y + height) - bitmap.height
            }

            if (width > bitmap.width) {
                width = bitmap.width
            }

            if (height > bitmap.height) {
                height = bitmap.height
            }
        }

        croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(croppedBitmap)

        val rectSrc = Rect(x, y, x + width, y + height)

        val rectDest = Rect(0,0, width, height)
        // The source and destination rects have the same size, so pixels are copied 1:1 without
        // scaling.
        canvas.drawBitmap(bitmap, rectSrc, rectDest, null)

        return croppedBitmap
    }

    fun adjustPictureOrientation(orientation : Int, originalImage : Bitmap) : Bitmap {
        var matrix = Matrix()

        // These are EXIF orientation codes: 6 means rotate 90, 3 means 180, and 8 means 270. Any
        // other value leaves the identity matrix.
        when (orientation) {
            6 -> {
                matrix.postRotate(90F)
            }
            3 -> {
                matrix.postRotate(180F)
            }
            8 -> {
                matrix.postRotate(270F)
            }
        }

        return Bitmap.createBitmap(originalImage, 0, 0, originalImage.width, originalImage.height, matrix, true)
    }


    @Throws(IOException::class)
    fun handleSamplingAndRotationBitmap(context: Context?, imageFilePath: String) : Bitmap? {
        // Each side is capped at 2048 through sampling. The sampled image is then rotated
        // according to its EXIF orientation. The result is null if decoding fails.
        val MAX_HEIGHT = 2048
        val MAX_WIDTH = 2048

        var img : Bitmap? = null

        // Loads ony the dimensions
        return BitmapFactory.Options().run {
            inJustDecodeBounds = true
            var fis = FileInputStream(imageFilePath)
            BitmapFactory.decodeStream(fis, null, this)
            fis.close()

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, MAX_WIDTH, MAX_HEIGHT)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false
            // A new stream is opened because the bounds pass consumed the first one.
            fis = FileInputStream(imageFilePath)
            img = BitmapFactory.decodeStream(fis, null, this)
            fis.close()
            img?.let {
                // When a rotation is applied, the unrotated bitmap is recycled, so only the
                // reassigned img may be used afterwards.
                img = rotateImageIfRequired(it, imageFilePath)
            }

            img
        }
    }

    /**
     * Width takes precedence. The other side follows the aspect ratio, e.g. 1000x500 with newWidth
     * 200 gives 200x100. The result is null when neither value is positive.
     */
    fun calculateResizeDimension(newWidth: Int?, newHeight: Int?, originalWidth: Int, originalHeight: Int): Pair<Int, Int>? {
        if (newWidth != null && newWidth > 0) {
            val newHeightRes = (originalHeight.toFloat() * (newWidth / originalWidth.toFloat())).toInt()
            return Pair(newWidth, newHeightRes)
        }

        if (newHeight != null && newHeight > 0) {
            val newWidthRes = (originalWidth.toFloat() * (newHeight / originalHeight.toFloat())).toInt()
            return Pair(newWidthRes, newHeight)
        }

        return null
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options,
                                      reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        // The result is 1 when the image already fits. Example: 4000x3000 against 2048x2048 gives
        // ratios 2 and 1, so 1 is picked. Since 12,000,000 pixels exceed the cap of 8,388,608, the
        // loop raises the value to 2 (3,000,000 ≤ cap).
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive with sample down the image (=larger inSampleSize).

            val totalPixels = (width * height).toFloat()

            // Anything more than 2x the requested pixels we'll sample down further
            val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()

            // If rounding produced 0 (one side far below its request), the division gives
            // infinity, so the loop lifts the value to at least 1.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++
            }
        }
        return inSampleSize
    }

    /**
     *
     * @param img
     * @param imageFilePath
     * @return reads the exif info and sets the orientation of the image
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun rotateImageIfRequired(img: Bitmap, imageFilePath: String): Bitmap {
        val exif = ExifInterface(imageFilePath)
        return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
            else -> img
        }
    }

    /**
     * The input bitmap is recycled, so callers must use only the returned one.
     */
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotatedImg: Bitmap = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        img.recycle()
        return rotatedImg
    }
}
