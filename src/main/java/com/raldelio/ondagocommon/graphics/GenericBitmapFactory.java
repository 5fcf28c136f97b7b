/*
 * Declares a platform-neutral factory that creates and transforms GenericBitmap images. Images can
 * be built from bytes, base64, files, URLs, resources, text and drawn shapes. It also makes icons
 * for map objects, waypoints and searchable objects, and edits images by grayscale, resizing,
 * borders, rectangles and combining. Overlay operations return nothing and deliver their result
 * through ApplyOverlayCompletedCallback, so callers continue from that callback. The remaining
 * methods return fixed button, badge and state images.
 */
package com.raldelio.ondagocommon.graphics;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.resource.ImageResource;
import com.raldelio.ondagocommon.ui.tile.Tile;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.util.List;

public interface GenericBitmapFactory {

    /**
     * These are the only colors accepted by createMapIconForMapObject.
     */
    enum DrawableColor {BLUE, ORANGE}

    enum ImageSet {

        MAP_OBJECT_PINS;

        /**
         * Conversion is delegated entirely to EnumUtils, so its handling of unknown or null
         * strings is that helper's.
         */
        public static ImageSet fromString(String input) {
            return EnumUtils.getEnumFromString(ImageSet.class, input);
        }
    }

    /**
     * This receives the image produced by applyOverlay or applyOndagoLogoOverlay.
     */
    interface ApplyOverlayCompletedCallback {
        void handleCompleted(GenericBitmap newImage);
    }

    // Creation

    GenericBitmap createFromBytes(byte[] data, float pixelScaling);
    GenericBitmap createFromBase64String(String encodedData);
    GenericBitmap createFromLocalFile(String filePath, boolean noScaling);
    /**
     * The two createFromUrl overloads differ only by the redraw flag inserted after
     * placeholderHeight. Because the boolean parameters sit side by side, their order needs care
     * at each call site.
     */
    GenericBitmap createFromUrl(String url, int placeholderWidth, int placeholderHeight, boolean useRoundedBitmap, boolean requiresLocalCopy, GenericBitmap placeholder);
    GenericBitmap createFromUrl(String url, int placeholderWidth, int placeholderHeight, boolean redraw, boolean useRoundedBitmap, boolean requiresLocalCopy, GenericBitmap placeholder);
    GenericBitmap createFromResource(ImageResource resource);
    GenericBitmap createRectangle(Color color, int width, int height);
    /**
     * createCircle and createSquare share the same padding, background, border and line-width
     * parameters, differing only in diameter versus side.
     */
    GenericBitmap createCircle(int diameter, int padding, Color backgroundColor, Color borderColor, float lineWidth);
    GenericBitmap createAvatarFromString(String text, int fontSize, Color foregroundColor);
    GenericBitmap createFromTrueTypeFront(String text, String fontString, int fontSize, Color color);
    GenericBitmap createSquare(int side, int padding, Color backgroundColor, Color borderColor, float lineWidth);
    /**
     * The triangle, star, ellipse and chip builders each take a float scale in addition to their
     * size.
     */
    GenericBitmap createTriangle(int side, Color backgroundColor, float scale);
    GenericBitmap createStar(int side, Color color, float scale);
    GenericBitmap createEllipse(int width, int height, Color color, float scale);

    GenericBitmap createChip(int diameter, Color color, float scale);

    GenericBitmap createAthleteBibImage(String athleteNumber, int size);

    GenericBitmap createIconForMapObject(MapObject mapObject);
    GenericBitmap createIconForSearchableObject(SearchableObject searchableObject);

    GenericBitmap createDistanceMarker(Color foregroundColor, Color backgroundColor);

    GenericBitmap createMapIconForWaypoint(String mapIconId);
    GenericBitmap createMapActionButtonFromLocalFile(String localFileId);

    GenericBitmap createMapIconForMapObject(DrawableColor mapObjectColor);
    GenericBitmap createMapIconFromLocalFile(String localFileId, Size iconSize);
    GenericBitmap createMapObjectMapIconFromId(String mapObjectId);

    GenericBitmap createIconForWaypoint(String label, Color labelTextColor, Color borderColor, Color backgroundColor);
    GenericBitmap createTrailLegendIcon(Color backgroundColor, float[] dashArray, int size);
    GenericBitmap createEvoualaLogo();

    // Modification

    GenericBitmap toGrayScale(GenericBitmap original);
    GenericBitmap renderRectOnImage(GenericBitmap original, Rect rect, Color color);

    GenericBitmap renderTileToBitmap(Tile tile);

    /**
     * A list of images is returned for a set, and MAP_OBJECT_PINS is currently the only set
     * defined.
     */
    List<GenericBitmap> loadImageSet(ImageSet imageSet);

    /**
     * A single int bound is given rather than a width and height.
     */
    GenericBitmap resizeImage(GenericBitmap bitmap, int maxSize);

    /**
     * Renders an border edge of a certain color to the image.
     * @param bitmap the ondago bitmap to apply on.
     * @param color the color of the edge.
     * @param width the thickness of the edge.
     */
    GenericBitmap renderBorderOnImage(GenericBitmap bitmap, Color color, int width);
    /**
     * Each image gets its own Rect, so the two can be placed and sized independently.
     */
    GenericBitmap renderImageOnImage(GenericBitmap image1, GenericBitmap image2, Rect borders1, Rect borders2);
    /**
     * The overlay is positioned by overlayOrigin. The combined image comes back only through the
     * callback.
     */
    void applyOverlay(GenericBitmap sourceBitmap, GenericBitmap overlayBitmap, Point overlayOrigin, ApplyOverlayCompletedCallback applyOverlayCompletedCallback);

    void applyOndagoLogoOverlay(GenericBitmap bitmap, ApplyOverlayCompletedCallback applyOverlayCompletedCallback);

    // Static bitmaps

    GenericBitmap genericActionButton();
    GenericBitmap settingsButton();
    GenericBitmap settingsIcon();
    GenericBitmap startAudioRecordButton();
    GenericBitmap stopAudioRecordButton();
    GenericBitmap pauseAudioButton();
    GenericBitmap playAudioButton();
    GenericBitmap disabledAudioButton();
    GenericBitmap additionButton();
    GenericBitmap proceedButton();
    GenericBitmap imagePreviewButton();
    GenericBitmap addButton();
    GenericBitmap deleteAudioButton();
    GenericBitmap playButton();
    GenericBitmap pauseButton();
    GenericBitmap availableOfflineBadge();
    GenericBitmap syncAllButton();
    GenericBitmap downloadButton();
    /**
     * These three images go together: none, heading and tracking variants of the
     * center-on-user-location control.
     */
    GenericBitmap centerOnUserLocationNone();
    GenericBitmap centerOnUserLocationHeading();
    GenericBitmap centerOnUserLocationTracking();
    /**
     * This pair gives the active and inactive drive-mode images.
     */
    GenericBitmap driveModeActive();
    GenericBitmap driveModeInactive();
    /**
     * These four images cover recording and the started, ended and paused states of a recorded
     * activity segment.
     */
    GenericBitmap recordedActivityRecordIcon();
    GenericBitmap recordedActivitySegmentStarted();
    GenericBitmap recordedActivitySegmentEnded();
    GenericBitmap recordedActivitySegmentPaused();
}
