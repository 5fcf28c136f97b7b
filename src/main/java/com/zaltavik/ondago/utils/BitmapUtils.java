/*
 * Decodes, recolours, crops, rotates and down-samples Android bitmaps through static helpers that
 * share no state. The sampled decoders and handleSamplingAndRotationBitmap each make two decoder
 * passes. A bounds-only pass fills outWidth and outHeight, calculateInSampleSize turns those into
 * a sample factor, and a second pass decodes the pixels. generateLowResBitmapFromFile runs that
 * path on an AsyncTask and hands the result to a GeneratedBitmapListener. Rotation comes either
 * from an EXIF orientation the caller supplies or, in handleSamplingAndRotationBitmap, from the
 * file's own EXIF tag.
 */
package com.zaltavik.ondago.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Callback for generateLowResBitmapFromFile; it runs on the main thread and only receives a
     * non-null bitmap, so a failed decode produces no call at all.
     */
    public interface GeneratedBitmapListener {
        public void handleBitmapGenerated(Bitmap bitmap);
    }

    /**
     * Accepts raw Base64 or a PNG data URI; only the exact "data:image/png;base64," prefix is
     * stripped. A null input yields a 1x1 ARGB_8888 placeholder, malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, and bytes that are not an image make
     * decodeByteArray return null.
     */
    public static Bitmap generateBitmapFromBase64(String base64) {
        Bitmap bitmap;

        if (base64 != null) {
            base64 = base64.startsWith("data:image/png;base64,") ? base64.replace("data:image/png;base64,", "") : base64 ;
            byte[] imageAsBytes = Base64.decode(base64, 0);
            bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }

    /**
     * bitmapIn must be non-null. The matrix below sets every colour channel to 1.3333 times the
     * sum R+G+B, clamped to 255, and copies alpha, so bright pixels turn white: (64, 64, 64) gives
     * 1.3333 × 192 ≈ 256, which clamps to white, while (30, 30, 30) gives 120.
     */
    public static Bitmap toWhiteImage(Bitmap bitmapIn) {
        Bitmap bmpMonochrome = Bitmap.createBitmap(bitmapIn.getWidth(), bitmapIn.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpMonochrome);
        Paint paint = new Paint();
        ColorMatrix ma = new ColorMatrix(new float[] {1.3333f, 1.3333f, 1.3333f, 0.0f, 0.0f,
                1.3333f, 1.3333f, 1.3333f, 0.0f, 0.0f,
                1.3333f, 1.3333f, 1.3333f, 0.0f, 0.0f,
                0.0f,			 0.0f,			  0.0f,				1.0f, 0.0f});
        paint.setColorFilter(new ColorMatrixColorFilter(ma));
        canvas.drawBitmap(bitmapIn, 0, 0, paint);

        return bmpMonochrome;
    }

    /**
     * Writes 0.3R + 0.59G + 0.11B to all three channels and keeps alpha; the weights add up to 1,
     * so white stays white and (200, 100, 50) becomes about 124. A null input returns a 1x1
     * placeholder instead of null, so a failed decode passed straight in still yields a bitmap.
     */
    public static Bitmap toGrayScale(Bitmap bitmapIn) {
        if (bitmapIn != null) {
            Bitmap bmpMonochrome = Bitmap.createBitmap(bitmapIn.getWidth(), bitmapIn.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpMonochrome);
            Paint paint = new Paint();
            ColorMatrix ma = new ColorMatrix(new float[]{
                    0.3f, 0.59f, 0.11f, 0, 0,
                    0.3f, 0.59f, 0.11f, 0, 0,
                    0.3f, 0.59f, 0.11f, 0, 0,
                    0, 0, 0, 1.0f, 0});
            paint.setColorFilter(new ColorMatrixColorFilter(ma));
            canvas.drawBitmap(bitmapIn, 0, 0, paint);

            return bmpMonochrome;
        } else {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The first pass with inJustDecodeBounds only fills outWidth and outHeight and returns no
     * pixels; the flag must be cleared before the second pass or no bitmap comes back.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Same two-pass scheme for a file path; if the file cannot be decoded, the second pass returns
     * null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * This method does apply async sub-sampling in order to generate a low res bitmap of the given image.
     *
     * @param listener listener which is called once the bitmap is sub-sampled
     */
    public static void generateLowResBitmapFromFile(final String filename, final int maxWidth, final int maxHeight, final GeneratedBitmapListener listener) {
        // The decode runs in doInBackground off the main thread, and onPostExecute delivers the
        // result back on the main thread.
        final AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filename, options);

                // The longer side is pinned to its limit and the other is scaled to keep the
                // aspect ratio. A 4000x3000 file with a 1000x1000 limit becomes a 1000x750 target,
                // for which calculateInSampleSize gives 4, decoding about 1000x750. Images already
                // within both limits are decoded at full size.
                if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
                    int ratio = options.outWidth / options.outHeight;
                    int newWidth, newHeight;
                    if (options.outWidth > options.outHeight) {
                        newWidth = maxWidth;
                        newHeight = options.outHeight * maxWidth / options.outWidth;
                    } else {
                        newHeight = maxHeight;
                        newWidth = options.outWidth * maxHeight / options.outHeight;

                    }
                    bitmap = BitmapUtils.decodeSampledBitmapFromFile(filename, newWidth, newHeight);
                } else {
                    bitmap = BitmapFactory.decodeFile(filename);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap resultBitmap) {
                super.onPostExecute(resultBitmap);

                // The listener is skipped when it is null or when decoding failed.
                if (listener != null && resultBitmap != null) {
                    listener.handleBitmapGenerated(resultBitmap);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Returns the same original instance unless it is strictly larger than both rectangles in
     * width and height; otherwise it copies a region into a new ARGB_8888 bitmap.
     */
    public static Bitmap cropBitmapWithSafeRect(Bitmap original, Rect safeRect, Rect targetRect) {
        Bitmap result = original;

        if (original.getWidth() > targetRect.width() && original.getHeight() > targetRect.height()
                && original.getWidth() > safeRect.width() && original.getHeight() > safeRect.height()) {
            int newWidth;
            int newHeight;
            int newLeft;
            int newTop;
            // When the safe area is wider than the target, the crop starts at the top-left corner
            // with the target's width and a height scaled by the safe-to-target width ratio. A
            // 400x300 safe area with a 200x100 target gives ratio 2 and a 200x600 crop at (0, 0).
            if (safeRect.width() > targetRect.width()) {
                float bitmapRatio = (float) safeRect.width() / targetRect.width();
                newLeft = 0;
                newTop = 0;
                newWidth = targetRect.width();
                newHeight = Math.round((float)safeRect.height() * bitmapRatio);

            } else if (safeRect.height() > targetRect.height()) {
                float bitmapRatio = (float) safeRect.height() / targetRect.height();
                newWidth = Math.round((float)safeRect.width() * bitmapRatio);
                newHeight = targetRect.height();
                newLeft = 0;
                newTop = 0;

            } else {
                // Integer division happens before Math.round, so odd differences round down: (300
                // - 201) / 2 is 49.
                int centeredXOffset = Math.round((targetRect.width() - safeRect.width()) / 2);
                int centeredYOffset = Math.round((targetRect.height() - safeRect.height()) / 2);
                newWidth = targetRect.width();
                newHeight = targetRect.height();
                // The target-sized window is centred on the safe area, then pushed left or up if
                // it runs past the right or bottom edge. With a 1000-wide original, a 300-wide
                // target and a 200-wide safe area at left 780, newLeft starts at 730, would reach
                // 1030, and is moved back to 700.
                newLeft = safeRect.left - centeredXOffset;
                newTop = safeRect.top - centeredYOffset;

                if (newLeft + newWidth > original.getWidth()) {
                    newLeft -= (newLeft + newWidth) - original.getWidth();
                }
                if (newTop + newHeight > original.getHeight()) {
                    newTop -= (newTop + newHeight) - original.getHeight();
                }
                if (newWidth > original.getWidth()) {
                    newWidth = original.getWidth();
                }
                if (newHeight > original.getHeight()) {
                    newHeight = original.getHeight();
                }
            }

            Bitmap clip = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(clip);
            Rect crop = new Rect(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
            Rect dest = new Rect(0, 0, newWidth, newHeight);
            // A null paint and crop and dest rects of the same size give an unscaled pixel copy.
            canvas.drawBitmap(original, crop, dest, null);
            result = clip;
        }

        return result;
    }

    /**
     * Needs the bounds already stored in options, so a bounds-only decode must run first, and
     * returns 1 for images within both limits. For 4000x3000 against 2048x2048 the ratios round to
     * 2 and 1, and the smaller gives 1. 12,000,000 pixels still exceed the 8,388,608 cap, so the
     * loop below raises the factor to 2, leaving 3,000,000.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio >= widthRatio ? widthRatio : heightRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive in sampling down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Raises the factor one step at a time until the sampled pixel count is no more than
            // twice the requested area.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }

        }
        return inSampleSize;
    }

    /**
     * Only the three pure-rotation EXIF values produce a rotation; normal, flipped or transposed
     * orientations keep an identity matrix. Unlike rotateImage, the original bitmap is not
     * recycled, and filtering smooths the resampled pixels.
     */
    public static Bitmap adjustPictureOrientation(int orientation, Bitmap original) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }

        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }


        /**
         * This method is responsible for solving the rotation issue if exist. Also scale the images to
         * 2048x2048 resolution
         *
         * @param context           The current context
         * @param selectedImagePath The image file path
         * @return Bitmap image results
         * @throws IOException
         */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, String selectedImagePath) throws IOException {
        // These limits go to calculateInSampleSize, so the sampled pixel count stays at most twice
        // 2048x2048 rather than either side being fixed to 2048.
        int MAX_HEIGHT = 2048;
        int MAX_WIDTH = 2048;

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds-only pass consumes it; decoding the pixels
        // needs a fresh stream read from the start.
        InputStream imageStream = new FileInputStream(selectedImagePath);
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        imageStream = new FileInputStream(selectedImagePath);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        // Orientation is read from the file's EXIF data, not from the decoded bitmap, so the path
        // is passed along.
        img = rotateImageIfRequired(img, selectedImagePath);
        return img;
    }


        /**
         * A missing orientation tag counts as normal and returns the same bitmap; for 90, 180 or
         * 270 the input is replaced by a rotated copy and recycled.
         */
        private static Bitmap rotateImageIfRequired(Bitmap img, String selectedImagePath) throws IOException {
            ExifInterface ei = new ExifInterface(selectedImagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(img, 90);

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(img, 180);

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(img, 270);

                default:
                    return img;
            }
    }

    /**
     * Recycles the input after copying, so callers must use only the returned bitmap; for 90 and
     * 270 degrees the width and height swap.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

}
