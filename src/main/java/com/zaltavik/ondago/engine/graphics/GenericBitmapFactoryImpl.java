/*
 * Builds GenericBitmap objects for the shared graphics layer on Android. Some wrap drawable
 * resources, decoded bytes or files; others are painted on a fresh ARGB_8888 Canvas, such as
 * avatars, bib images, shapes, waypoint and map-object icons and text labels. Most sizes arrive in
 * dp and are multiplied by the display density from the application's Resources, so the same call
 * gives larger bitmaps on denser screens. The render and overlay methods copy a base bitmap into a
 * new one and draw on the copy. Overlays wait on asyncLoadBitmap callbacks for both images before
 * internalApplyOverlay merges them, and getInstance hands out one shared factory.
 */
package com.zaltavik.ondago.engine.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatDrawableManager;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapElementSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectSearchableObject;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.resource.ImageResource;
import com.raldelio.ondagocommon.ui.tile.Tile;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.utils.BitmapUtils;
import com.zaltavik.ondago.utils.GraphicsUtils;
import com.zaltavik.ondago.utils.MapObjectUtils;
import com.zaltavik.shared.mobile.engine.EngineMobile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Implements the shared GenericBitmapFactory contract on Android. Non-null results are
 * GenericBitmapImpl objects that wrap a Bitmap, a Drawable, a drawable resource id or an
 * AsyncDrawable.
 */
public class GenericBitmapFactoryImpl implements GenericBitmapFactory {

    /**
     * Filled lazily by getInstance. Because the constructor is private, that method is the only
     * way to get a factory from outside the class.
     */
    private static GenericBitmapFactoryImpl instance = null;

    //------------------------------------------------------------------------------------------
    private GenericBitmapFactoryImpl() {
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createAvatarFromString(String avatarName, int diameter, Color color) {
        // Draws a filled circle of the given colour, with the diameter converted from dp to
        // pixels. When a name is given, white bold text sized to nearly span the circle is centred
        // on it. For example, diameter 40 at density 2.5 gives a 100-pixel square bitmap with a
        // 50-pixel radius.
        Resources resources = OndagoApplication.sharedInstance().getResources();
        float scale = resources.getDisplayMetrics().density;
        int size = Math.round(diameter * scale);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GraphicsUtils.toIntColor(color));

        Canvas canvas = new Canvas(bitmap);
        // size / 2 is integer division, so an odd pixel size gives a radius that is half a pixel
        // short, e.g. 101 gives 50.
        float radius = size / 2;
        canvas.drawCircle(radius, radius, radius, paint);

        if (avatarName != null && !avatarName.isEmpty()) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Rect bounds = new Rect();

            int fontSize = 1;
            // The gap left beside the text shrinks as the text gets longer. With size 100, one
            // character leaves 50 pixels of padding and four characters leave round(12.5) = 13, so
            // longer strings may use more of the width.
            int padding = Math.round(size * (0.5f / avatarName.length()));

            // Grows the font one dp step at a time until the measured text is at least size -
            // padding wide. bounds starts empty, so the loop runs at least once. On exit, fontSize
            // is one step above the size that was measured last.
            while (bounds.width() < (size - padding)) {
                paint.setTextSize(fontSize * scale);
                paint.getTextBounds(avatarName, 0, avatarName.length(), bounds);
                fontSize += 1;
            }
            // fontSize already sits one step above the size that reached the target. Subtracting
            // one for a single character settles on exactly that size, while longer strings end
            // two steps above it.
            fontSize = (avatarName.length() == 1) ? fontSize - 1 : fontSize + 1;
            paint.setTextSize(fontSize * scale);
            paint.getTextBounds(avatarName, 0, avatarName.length(), bounds);

            // drawText takes the baseline, so adding half the measured text height moves the
            // glyphs down to centre them on the circle's centre. Paint.Align.CENTER handles the
            // horizontal centring on radius.
            canvas.drawText(avatarName, radius, radius + bounds.height() / 2, paint);
        }

        // No id is attached to the generated avatar.
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public GenericBitmap createAthleteBibImage(String bibText, int width) {
        // Draws the bib drawable, scaled down only when the requested width (converted from dp to
        // pixels) is positive and smaller than the drawable's minimum width. In every other case,
        // including zero or negative widths, the drawable keeps its minimum size and the width is
        // ignored.
        Resources resources = OndagoApplication.sharedInstance().getResources();
        float scale = resources.getDisplayMetrics().density;

        int squareWidth = Math.round(width * scale);
        Drawable defaultBibIcon = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_bib_icon);

        int targetSquareWidth = squareWidth;
        int targetSquareHeight = squareWidth;
        float bibIconScale = 1;
        if (squareWidth > 0 && squareWidth < defaultBibIcon.getMinimumWidth()) {
            // The height uses the same ratio so the drawable keeps its aspect. For example, a
            // minimum of 200 x 160 with a target of 100 pixels gives scale 0.5 and height 80.
            bibIconScale = squareWidth / (float)defaultBibIcon.getMinimumWidth();
            targetSquareWidth = squareWidth;
            targetSquareHeight = Math.round(bibIconScale * defaultBibIcon.getMinimumHeight());
        } else {
            targetSquareWidth = defaultBibIcon.getMinimumWidth();
            targetSquareHeight = defaultBibIcon.getMinimumHeight();
        }

        defaultBibIcon.setBounds(0, 0, targetSquareWidth, targetSquareHeight);
        Bitmap bitmap = Bitmap.createBitmap(targetSquareWidth, targetSquareHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        defaultBibIcon.draw(canvas);

        if (bibText != null && !bibText.isEmpty()) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff000000);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Rect bounds = new Rect();
            int fontSize = 30;
            int baseBibTextMargin = 40;
            // The text margin is 80 pixels at full size and shrinks with the bib. At scale 0.5 it
            // is 40, so in the example above the text must fit within 60 x 40 pixels.
            int bibTextMargin = Math.round(bibIconScale * 2 * baseBibTextMargin);
            int textMaximumWidth = targetSquareWidth - bibTextMargin;
            int textMaximumHeight = targetSquareHeight - bibTextMargin;
            // Shrink the font until the text fits inside the bib
            do {
                paint.setTextSize(fontSize * scale);
                paint.getTextBounds(bibText, 0, bibText.length(), bounds);
                fontSize -= 1;
            } while ((bounds.width() > textMaximumWidth || bounds.height() > textMaximumHeight) && fontSize > 0);
            // The text is drawn one step smaller than the last measured size. bounds still holds
            // that last measurement and is used for the vertical placement.
            paint.setTextSize(fontSize * scale);
            // Integer halves of the bitmap size give the centre. Lowering the baseline by half the
            // measured height centres the text vertically on the bib.
            canvas.drawText(bibText, targetSquareWidth / 2, targetSquareHeight / 2 + bounds.height() / 2, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    @Override
    public GenericBitmap createFromUrl(String url, int width, int height, boolean offlineFirst, boolean isPrivate, GenericBitmap currentBitmap) {
        // Same as the full overload, with checkExpiration set to false.
        return createFromUrl(url, width, height, offlineFirst, isPrivate, false, currentBitmap);
    }

    @Override
    public GenericBitmap createFromUrl(String url, int width, int height, boolean offlineFirst, boolean isPrivate, boolean checkExpiration, GenericBitmap currentBitmap) {

        // The previous bitmap is reused only when it is a GenericBitmapImpl. Any other
        // GenericBitmap type passes null to the AsyncDrawable.
        final Bitmap existingBitmap = currentBitmap instanceof GenericBitmapImpl ? ((GenericBitmapImpl) currentBitmap).getBitmap() : null;
        Resources resources = OndagoApplication.sharedInstance().getResources();
        float scale = resources.getDisplayMetrics().density;

        // This method does no file or network work itself. The AsyncDrawable receives the url, the
        // requested size, the offline, private and expiration flags and the prior bitmap, and the
        // returned wrapper holds that drawable rather than decoded pixels.
        AsyncDrawable asyncDrawable = new AsyncDrawable(url, width, height, offlineFirst, isPrivate, checkExpiration, existingBitmap);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, asyncDrawable);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    public static GenericBitmapFactoryImpl getInstance() {

        // Creates the factory on the first call and returns the same object on later calls.
        if (instance == null) {
            instance = new GenericBitmapFactoryImpl();
        }

        return instance;
    }


    //------------------------------------------------------------------------------------------
    public GenericBitmap createFromBase64String(String base64Image) {

        // BitmapUtils does the decoding, and the result is wrapped with no id.
        Bitmap bitmap = BitmapUtils.generateBitmapFromBase64(base64Image);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createFromBytes(byte[] bytes, float scale) {

        Bitmap bitmap;
        // Caps the longer side of a rescaled image at 3072 pixels while keeping its aspect ratio.
        int MAX_SIZE = 3072;

        if (bytes != null) {
            // Decodes at native size. Scaling happens afterwards, and only when scale differs from
            // 1.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            if (scale != 1) {
                int scaledWidth = Math.round(bitmap.getWidth() * scale);
                int scaledHeight = Math.round(bitmap.getHeight() * scale);
                if (scaledWidth > MAX_SIZE || scaledHeight > MAX_SIZE) {
                    // Example: a 2000 x 1000 image at scale 2 becomes 4000 x 2000. The wider side
                    // is clamped to 3072 and the height to round(3072 * 0.5) = 1536.
                    if (scaledWidth >= scaledHeight) {
                        scaledHeight = Math.round(MAX_SIZE * (scaledHeight / (float) scaledWidth));
                        scaledWidth = MAX_SIZE;
                    } else {
                        scaledWidth = Math.round(MAX_SIZE * (scaledWidth / (float) scaledHeight));
                        scaledHeight = MAX_SIZE;
                    }
                }
                // filter is false, so the resample skips bilinear filtering.
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            }
        } else {
            // Null input yields a blank 1 x 1 ARGB_8888 bitmap instead of null, so callers always
            // get a wrapper back.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap toGrayScale(GenericBitmap genericBitmap) {

        // Passes the input through toByteArray and BitmapFactory, so any GenericBitmap
        // implementation can be processed. It then redraws the decoded pixels into a same-size
        // copy.
        Bitmap bitmapImage = BitmapFactory.decodeByteArray(genericBitmap.toByteArray(), 0, genericBitmap.toByteArray().length);
        int width, height;
        height = bitmapImage.getHeight();
        width = bitmapImage.getWidth();

        // The copy takes the source's config. A ColorMatrix with saturation 0 maps each colour to
        // a weighted gray and leaves alpha as it was.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, bitmapImage.getConfig());
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(cf);
        c.drawBitmap(bitmapImage, 0, 0, paint);
        return new GenericBitmapImpl(null, bmpGrayscale);
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createFromLocalFile(String filePath, boolean noScaledVersion) {
        // Returns null for a null path, a path with no dot before an extension, a path for which
        // no candidate file exists, or a read failure.
        if (filePath == null)
            return null;

        try {
            Resources resources = OndagoApplication.sharedInstance().getResources();
            float scale = resources.getDisplayMetrics().density;

            int dotPosition = filePath.lastIndexOf(".");

            if (dotPosition < 0)
                return null;

            List<String> listOfFiles = new ArrayList<>();

            if (!noScaledVersion) {
                if (scale >= 3) {
                    listOfFiles.add(filePath.substring(0, dotPosition) + "@3x" + filePath.substring(dotPosition));
                }

                if (scale >= 2) {
                    listOfFiles.add(filePath.substring(0, dotPosition) + "@2x" + filePath.substring(dotPosition));
                }
            }
            listOfFiles.add(filePath);

            // distFromLast starts at the candidate count and drops by one for each missing file,
            // and it is passed to createFromBytes as the scale. With three candidates, finding @3x
            // gives 3, @2x gives 2 and the base file gives 1, which means no rescaling. With
            // noScaledVersion set the only candidate gets 1.
            float distFromLast = listOfFiles.size();

            for (String filepath : listOfFiles) {
                File file = new File(filepath);
                if (file.exists()) {
                    byte[] bytes = FileUtils.readFileToByteArray(file);
                    // The first existing candidate wins, and later candidates are not checked.
                    return createFromBytes(bytes, distFromLast);
                }
                distFromLast--;
            }

            return null;
        } catch (IOException e) {
            return null;
        }
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createMapIconFromLocalFile(String filePath, Size size) {
        Log.d("GenericBitmapFactory", "filePath: " + filePath);
        if (filePath.endsWith("connector-top.png")){
            Log.d("GenericBitmapFactory", "here");
        }

        GenericBitmapImpl bitmap = null;
        // Candidates come densest first from findAvailableFilePathForScales. They are taken from
        // the front of the list until one file exists.
        List<String> listOfFiles = findAvailableFilePathForScales(filePath);

        while (bitmap == null && listOfFiles.size() > 0) {
            File file = new File(listOfFiles.remove(0));
            if (file.exists()) {
                Bitmap mapIcon = BitmapFactory.decodeFile(file.getAbsolutePath());
                int width;
                int height;
                // Without a requested size, the icon keeps its file's pixel size. With one, the
                // size is read as dp and converted with the density, e.g. 24 x 24 at density 3
                // gives 72 x 72 whichever variant file was loaded.
                if (size == null) {
                    width = mapIcon.getWidth();
                    height = mapIcon.getHeight();
                } else {
                    Resources resources = OndagoApplication.sharedInstance().getResources();
                    float scale = resources.getDisplayMetrics().density;
                    width = Math.round(size.width * scale);
                    height = Math.round(size.height * scale);
                }
                // filter is true, so the resample is smoothed.
                Bitmap scaledMapIcon = Bitmap.createScaledBitmap(mapIcon, width, height, true);
                bitmap = new GenericBitmapImpl(null, scaledMapIcon);
            }
        }

        // Stays null when no candidate file exists.
        return bitmap;
    }

    //------------------------------------------------------------------------------------------
    private List<String> findAvailableFilePathForScales(String fileName) {
        Resources resources = OndagoApplication.sharedInstance().getResources();

        float scale = resources.getDisplayMetrics().density;
        int dotPosition = fileName.lastIndexOf(".");
        List<String> listOfFiles = new ArrayList<>();

        if (scale >= 3) { // Add @3x icon
            listOfFiles.add(fileName.substring(0, dotPosition) + "@3x" + fileName.substring(dotPosition));
        }
        if (scale >= 2) { // Add @2x icon
            listOfFiles.add(fileName.substring(0, dotPosition) + "@2x" + fileName.substring(dotPosition));
        }

        listOfFiles.add(fileName); // Add original icon
        return listOfFiles;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createFromResource(ImageResource resource) {

        // Maps a fixed set of string ids to drawable resources, comparing case-sensitively. An id
        // not in the chain leaves resourceId at 0, and the method then returns null. Two of the
        // ids map to the same splash logo drawable.
        int resourceId = 0;

        if (resource.getId().equals("OndagoFullLogo")) {
            resourceId = R.drawable.app_icon_splashscreen_logo;
        } else if (resource.getId().equals("TwitterLogoWhite")) {
            resourceId = R.drawable.twitter_logo_white;
        } else if (resource.getId().equals("FacebookLogoWhite")) {
            resourceId = R.drawable.facebook_logo_white;
        } else if (resource.getId().equals("OpeningTutorialBackground")) {
            resourceId = R.drawable.opening_tutorial_background;
        } else if (resource.getId().equals("OpeningTutorialWelcomePageStepImage")) {
            resourceId = R.drawable.map_white;
        } else if (resource.getId().equals("OpeningTutorialWorksOfflineStepImage")) {
            resourceId = R.drawable.no_wifi_white;
        } else if (resource.getId().equals("OpeningTutorialOndagoPlusStepImage")) {
            resourceId = R.drawable.pin_transparent_white;
        } else if (resource.getId().equals("splashscreen_logo")) {
            resourceId = R.drawable.app_icon_splashscreen_logo;
        } else if (resource.getId().equals("tutorialBackground")) {
            resourceId = R.drawable.tutorial_background;
        } else if (resource.getId().equals("shareLocationIcon")) {
            resourceId = R.drawable.ic_action_share_location;
        } else if (resource.getId().equals("recordedActivityIcon")) {
            resourceId = R.drawable.ic_activity_icon;
        } else if (resource.getId().equals("suggestionButtonEdit")) {
            resourceId = R.drawable.suggestion_button_edit;
        } else if (resource.getId().equals("suggestionButtonClose")) {
            resourceId = R.drawable.suggestion_button_close;
        }

        // 0 is not a valid Android resource id, so here it marks "not found".
        if (resourceId != 0) {
            GenericBitmapImpl genericBitmap = new GenericBitmapImpl(resourceId);
            return genericBitmap;
        }

        return null;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createEvoualaLogo() {
        // Wraps the drawable resource id directly, with nothing decoded here.
        GenericBitmap genericBitmap = new GenericBitmapImpl(R.drawable.evoualaicon);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createIconForMapObject(MapObject mapObject) {
        // Uses the current activity as the Context when one exists, otherwise the application's
        // base context. Only the non-editable branch passes it on.
        Context context = null;

        if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
            context = OndagoApplication.sharedInstance().getCurrentActivity();
        } else {
            context = OndagoApplication.sharedInstance().getBaseContext();
        }

        // Every editable object gets the same blue new-point drawable. Other objects get their
        // icon from MapObjectUtils, and the method returns null when that yields none.
        if (mapObject.isEditable()) {
            Drawable pointDrawable = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_new_point_map_icon_blue);
            GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, pointDrawable);

            return genericBitmap;
        } else {
            Drawable mapObjectIcon = MapObjectUtils.getMapObjectIcon(mapObject, context);
            if (mapObjectIcon != null) {
                GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, mapObjectIcon);
                return genericBitmap;
            }
        }

        return null;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createIconForSearchableObject(SearchableObject searchableObject) {
        // Unwraps the two searchable wrappers that hold a MapObject and delegates to
        // createIconForMapObject. A map element that is not a MapObjectMapElement, or any other
        // searchable type, gives null.
        if (searchableObject instanceof MapObjectSearchableObject) {
            return createIconForMapObject(((MapObjectSearchableObject) searchableObject).getMapObject());
        } else if (searchableObject instanceof MapElementSearchableObject) {
            MapElement mapElement = ((MapElementSearchableObject) searchableObject).getMapElement();
            if (mapElement instanceof MapObjectMapElement) {
                return createIconForMapObject(((MapObjectMapElement) mapElement).getMapObject());
            }
        }
        return null;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createIconForWaypoint(String waypointLabelIdentifier, Color labelIdentifierColor, Color iconFillColor, Color iconStrokeColor) {

        // Uses a fixed 70-pixel canvas that is not scaled by density. The circle radius is 35 - 10
        // = 25, which leaves room for the 5-pixel stroke; the stroke straddles the path and
        // reaches 2.5 pixels beyond it.
        int size = 70;
        float fontSize = size * 0.5f;
        int borderSize = 5;
        float strokeWidth = 5;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(GraphicsUtils.toIntColor(iconFillColor));
        fillPaint.setAntiAlias(true);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(GraphicsUtils.toIntColor(iconStrokeColor));
        strokePaint.setAntiAlias(true);

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(GraphicsUtils.toIntColor(labelIdentifierColor));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setAntiAlias(true);

        float x = size / 2f;
        float y = x;

        float radius = size / 2f;

        Canvas canvas = new Canvas(bitmap);

        // Fill and stroke use the same circle, so the outline sits exactly on the filled edge.
        canvas.drawCircle(x, y, radius - borderSize * 2, fillPaint);
        canvas.drawCircle(x, y, radius - borderSize * 2, strokePaint);

        // The text size is 35 pixels. Lowering the baseline by a third of it, about 11.7 pixels,
        // roughly centres the label vertically about y = 35.
        canvas.drawText(waypointLabelIdentifier, x, y + fontSize / 3f, textPaint);

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createMapIconForWaypoint(String waypointLabelIdentifier) {

        // Image
        Drawable iconDrawable = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_waypoint_map_icon);
        // The bitmap takes the drawable's intrinsic size, and the drawable is stretched to fill it
        // exactly.
        Bitmap mutableBitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        iconDrawable.draw(canvas);

        // Only null skips the label. An empty string still reaches drawText and draws nothing
        // visible.
        if (waypointLabelIdentifier != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(Color.BLACK));
            paint.setTextAlign(Paint.Align.CENTER);
            // The text height is 40% of the icon's intrinsic height.
            paint.setTextSize(iconDrawable.getIntrinsicHeight() * 0.4f);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            paint.setAntiAlias(true);

            // The baseline is at the vertical centre, so the glyphs sit in the upper half of the
            // icon. The x coordinate uses integer division.
            canvas.drawText(waypointLabelIdentifier, iconDrawable.getIntrinsicWidth() / 2, iconDrawable.getIntrinsicHeight() / 2, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, mutableBitmap);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createMapIconForMapObject(DrawableColor drawableColor) {

        // Density is rounded to an integer and capped at 2. The icon is 36 x 45 at a rounded
        // density of 1 and 72 x 90 at 2 or above; density 3.5, for example, rounds to 4 and is
        // capped to 2.
        int scale = Math.round(OndagoApplication.sharedInstance().getResources().getDisplayMetrics().density);
        scale = Math.min(2, scale);

        int width = 36 * scale;
        int height = 45 * scale;

        // Image
        Drawable iconDrawable;
        // Only ORANGE selects the orange drawable. Every other value, including null, gets the
        // blue one.
        if (drawableColor == DrawableColor.ORANGE) {
            iconDrawable = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_new_point_map_icon_orange);
        } else {
            iconDrawable = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_new_point_map_icon_blue);
        }

        // The top bound is 2, so the drawable is drawn 2 pixels lower and 2 pixels shorter than
        // the bitmap.
        iconDrawable.setBounds(0, 2, width, height);

        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // save and restore bracket the draw with no transform applied between them.
        canvas.save();
        iconDrawable.draw(canvas);
        canvas.restore();

        GenericBitmapImpl bitmap = new GenericBitmapImpl(null, mutableBitmap);
        // The origin offset is the anchor in bitmap pixels, at half the width and three quarters
        // of the height. For a 72 x 90 icon that is (36, 67) after integer division.
        bitmap.setOriginOffset(new com.raldelio.ondagocommon.model.Point(mutableBitmap.getWidth() / 2, (mutableBitmap.getHeight() * 3) / 4));
        return bitmap;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap createTrailLegendIcon(Color color, float[] dashes, int strokeWidth) {

        // Draws a horizontal line across the middle of a 30-pixel square. The stroke width is used
        // as given, in pixels, without density scaling.
        int size = 30;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(GraphicsUtils.toIntColor(color));

        if (dashes != null && dashes.length > 0) {
            float scale = OndagoApplication.sharedInstance().getResources().getDisplayMetrics().density;
            float[] adjustedIntervals = new float[dashes.length];

            // Dash intervals are converted from dp to pixels and then cut to a quarter, so at
            // density 2 the pattern {8, 4} becomes {4, 2}.
            for (int i = 0; i < adjustedIntervals.length; i++) {
                adjustedIntervals[i] = dashes[i] * scale;
            }

            for (int i = 0; i < adjustedIntervals.length; i++) {
                adjustedIntervals[i] = adjustedIntervals[i] * 0.25f;
            }

            strokePaint.setPathEffect(new DashPathEffect(adjustedIntervals, 0));
        } else {
            // A null or empty array gives a solid line.
            strokePaint.setPathEffect(null);
        }

        Canvas canvas = new Canvas(bitmap);
        canvas.drawLine(0, (float) size / 2, size, (float) size / 2, strokePaint);

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void applyOndagoLogoOverlay(final GenericBitmap baseBitmap, final ApplyOverlayCompletedCallback callback) {
        // Decodes the app logo resource and redraws it at a quarter of its width and height. The
        // logo is then placed 10 units in from the bottom-right corner, using the base's reported
        // size. Example: a 1000 x 800 base and a 400 x 200 logo give a 100 x 50 logo at (890,
        // 740).
        Bitmap logo = BitmapFactory.decodeResource(OndagoApplication.sharedInstance().getApplicationContext().getResources(), R.drawable.app_icon_splashscreen_logo);
        Bitmap finalLogo = Bitmap.createBitmap(Math.round(logo.getWidth() * 0.25f), Math.round(logo.getHeight() * 0.25f), logo.getConfig());
        Canvas canvas = new Canvas(finalLogo);
        canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()), new Rect(0, 0, finalLogo.getWidth(), finalLogo.getHeight()), null);

        Point position = new Point(baseBitmap.getSize().getWidth() - finalLogo.getWidth() - 10.0f, baseBitmap.getSize().getHeight() - finalLogo.getHeight() - 10.0f);
        applyOverlay(baseBitmap, new GenericBitmapImpl(null, finalLogo), position, callback);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void applyOverlay(final GenericBitmap baseBitmap, final GenericBitmap overlayToApply, final Point overlayPosition, final ApplyOverlayCompletedCallback callback) {
        // Waits for the base pixels, then for the overlay pixels, before composing. The callback
        // runs only after both loads complete, from inside the overlay's completion handler. A
        // base that is not a GenericBitmapImpl produces no callback. An overlay that is not a
        // GenericBitmapImpl returns the loaded base wrapped as it is.
        if (baseBitmap instanceof GenericBitmapImpl) {
            ((GenericBitmapImpl) baseBitmap).asyncLoadBitmap(new GenericBitmapImpl.LoadCompletedCallback() {
                @Override
                public void handleCompleted(final Bitmap loadedOriginalImage) {
                    if (overlayToApply instanceof GenericBitmapImpl) {
                        ((GenericBitmapImpl) overlayToApply).asyncLoadBitmap(new GenericBitmapImpl.LoadCompletedCallback() {
                            @Override
                            public void handleCompleted(final Bitmap overlayImage) {
                                // internalApplyOverlay draws into a new bitmap, so
                                // loadedOriginalImage itself is not painted on.
                                Bitmap result = internalApplyOverlay(loadedOriginalImage, overlayImage, overlayPosition);
                                if (callback != null) {
                                    callback.handleCompleted(new GenericBitmapImpl(null, result));
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.handleCompleted(new GenericBitmapImpl(null, loadedOriginalImage));
                        }
                    }
                }
            });
        }
    }

    @Override
    public GenericBitmap settingsIcon() {

        // This getter and the button and badge getters after it each wrap one drawable loaded
        // through AppCompatDrawableManager, with no id and no resizing.
        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_settings_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap settingsButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_settings_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;

    }

    @Override
    public GenericBitmap addButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_action_add_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap centerOnUserLocationNone() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_user_location_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap centerOnUserLocationTracking() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_user_location_locked_action_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap centerOnUserLocationHeading() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_user_location_heading_locked_action_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap driveModeActive() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.drive_mode_activated);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap driveModeInactive() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.drive_mode);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap imagePreviewButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_preview_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap genericActionButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_generic_button_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }


    @Override
    public GenericBitmap availableOfflineBadge() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.already_downloaded);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }


    @Override
    public GenericBitmap proceedButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.proceed_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap downloadButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.download_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap additionButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.addition_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap syncAllButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.sync_all_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap playButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_action_play);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap pauseButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_action_pause);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap recordedActivityRecordIcon() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.record_icon);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap recordedActivitySegmentStarted() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_recordedactivitystarted);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap recordedActivitySegmentPaused() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_recordedactivitypaused);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap recordedActivitySegmentEnded() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_recordedactivityended);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap startAudioRecordButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_record_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap stopAudioRecordButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.stop_recording);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap playAudioButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_play_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap disabledAudioButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_play_button_diabled);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap pauseAudioButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_pause_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    @Override
    public GenericBitmap deleteAudioButton() {

        Drawable i = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_delete_button);
        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, i);

        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public GenericBitmap createMapObjectMapIconFromId(String mapObjectMapIconId) {
        // Looks up a fixed table of pin ids, such as the plain, checked, in-progress and
        // exclamation variants plus the emergency and terrain-report pins. Each match is rendered
        // through createGenericBitmapForEmbeddedDrawable, which also stamps the id on the result.
        // Matching is exact and case-sensitive, and "x".equals(null) is false, so a null id passes
        // through every branch.
        if ("redPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin);
        } else if ("greenPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_greenpin);
        } else if ("bluePin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_bluepin);
        } else if ("yellowPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_yellowpin);
        } else if ("darkBluePin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_darkbluepin);
        } else if ("orangePin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_orangepin);
        } else if ("blackPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_blackpin);
        } else if ("grayPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_graypin);
        } else if ("magentaPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_magentapin);
        } else if ("cyanPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_cyanpin);
        } else if ("redPinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin_checked);
        } else if ("greenPinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_greenpin_checked);
        } else if ("bluePinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_bluepin_checked);
        } else if ("yellowPinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_yellowpin_checked);
        } else if ("darkBluePinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_darkbluepin_checked);
        } else if ("orangePinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_orangepin_checked);
        } else if ("blackPinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_blackpin_checked);
        } else if ("grayPinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_graypin_checked);
        } else if ("cyanPinChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_cyanpin_checked);
        } else if ("redPinExclamation".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin_exclamation);
        } else if ("redPinExclamationChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin_exclamation_checked);
        } else if ("redPinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin_inprogress);
        } else if ("greenPinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_greenpin_inprogress);
        } else if ("bluePinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_bluepin_inprogress);
        } else if ("yellowPinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_yellowpin_inprogress);
        } else if ("darkBluePinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_darkbluepin_inprogress);
        } else if ("orangePinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_orangepin_inprogress);
        } else if ("blackPinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_blackpin_inprogress);
        } else if ("grayPinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_graypin_inprogress);
        } else if ("cyanPinInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_cyanpin_inprogress);
        } else if ("redPinExclamation".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin_exclamation);
        } else if ("redPinExclamationChecked".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin_exclamation_checked);
        } else if ("redPinExclamationInProgress".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_redpin_exclamation_inprogress);
        } else if ("emergencyPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_emergency_pin);
        } else if ("terrainReportPin".equals(mapObjectMapIconId)) {
            return createGenericBitmapForEmbeddedDrawable(mapObjectMapIconId, R.drawable.ic_terrain_report_pin);
        }
        // Unknown or null ids return null.
        return null;
    }

    @Override
    public GenericBitmap createCircle(int radius, int lineWeight, Color strokeColor, Color fillColor, float alpha) {
        // radius and lineWeight are in dp, and the bitmap side is 2 * (radius + lineWeight) dp in
        // pixels, so a stroke centred on the circle's edge still fits. Example: radius 10,
        // lineWeight 2 at density 2 gives a 48-pixel square, a 20-pixel drawn radius and a 4-pixel
        // stroke reaching 22 pixels from the centre.
        final Resources resources = OndagoApplication.sharedInstance().getResources();
        final float scale = resources.getDisplayMetrics().density;

        int sizeInDp = 2 * radius + 2 * lineWeight;
        // Works back to the radius: (2 * radius + 2 * lineWeight - 2 * lineWeight) / 2 equals
        // radius for any ints, because the numerator is even.
        int radiusInDp = (sizeInDp - 2 * lineWeight) / 2;
        float radiusInDpScaled = radiusInDp * scale;

        // alpha is a 0 to 1 fraction truncated to 0..255, e.g. 0.5 gives 127. Calling setAlpha
        // after setColor replaces the colour's own alpha.
        int alphaInt = (int) (alpha * 255f);

        // Forces the side to at least 1 dp. The drawn radius was computed beforehand and is not
        // changed by this.
        if (sizeInDp <= 0) {
            sizeInDp = 1;
        }

        float sizeInDpScaled = sizeInDp * scale;
        float squareWidth = sizeInDpScaled;
        // Half the side, which is the bitmap's centre on both axes.
        float squareMargin = squareWidth / 2;

        Bitmap bitmap = Bitmap.createBitmap((int) squareWidth, (int) squareWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            paint.setAlpha(alphaInt);
            canvas.drawCircle(squareMargin, squareMargin, radiusInDpScaled, paint);
        }

        // The stroke is drawn after the fill, so it covers the fill's edge.
        if (strokeColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(GraphicsUtils.toIntColor(strokeColor));
            paint.setStrokeWidth(lineWeight * scale);
            paint.setAlpha(alphaInt);
            canvas.drawCircle(squareMargin, squareMargin, radiusInDpScaled, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    @Override
    public GenericBitmap createSquare(int width, int lineWeight, Color strokeColor, Color fillColor, float alpha) {
        // The bitmap side is four times the dp width in pixels, e.g. width 10 at density 2 gives
        // an 80-pixel square. Both the fill and the outline cover the whole bitmap, so only the
        // inner half of the centred stroke falls inside it.
        int sizeInDp = width;

        if (sizeInDp <= 0) {
            sizeInDp = 1;
        }

        final Resources resources = OndagoApplication.sharedInstance().getResources();
        final float scale = resources.getDisplayMetrics().density;

        int alphaInt = (int) (alpha * 255f);
        float sizeInDpScaled = sizeInDp * scale * 4;
        float squareWidth = sizeInDpScaled;

        Bitmap bitmap = Bitmap.createBitmap((int) sizeInDpScaled, (int) sizeInDpScaled, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            paint.setAlpha(alphaInt);
            canvas.drawRect(0, 0, squareWidth, squareWidth, paint);
        }

        if (strokeColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(GraphicsUtils.toIntColor(strokeColor));
            paint.setStrokeWidth(lineWeight * scale);
            paint.setAlpha(alphaInt);
            canvas.drawRect(0, 0, squareWidth, squareWidth, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    @Override
    public GenericBitmap createRectangle(Color fillColor, int width, int height) {
        int widthInDp = width;
        int heightInDp = height;

        if (widthInDp <= 0) {
            widthInDp = 1;
        }
        if (heightInDp <= 0) {
            heightInDp = 1;
        }

        final Resources resources = OndagoApplication.sharedInstance().getResources();
        final float scale = resources.getDisplayMetrics().density;

        // Both sides are doubled after dp conversion and truncated toward zero, e.g. 30 x 10 at
        // density 1.5 gives 90 x 30 pixels. No alpha is applied beyond the colour's own.
        int bitmapWidth = (int) (widthInDp * scale * 2);
        int bitmapHeight = (int) (heightInDp * scale * 2);

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    @Override
    public GenericBitmap createTriangle(int width, Color fillColor, float alpha) {
        int sizeInDp = width;

        if (sizeInDp <= 0) {
            sizeInDp = 1;
        }

        final Resources resources = OndagoApplication.sharedInstance().getResources();
        final float scale = resources.getDisplayMetrics().density;

        // The triangle spans three times the dp width in pixels, while the bitmap spans four
        // times, so the triangle fills the top-left part and the rest stays transparent. Example:
        // width 10 at density 2 gives a 60-pixel triangle in an 80-pixel bitmap.
        float sizeInDpScaled = sizeInDp * scale;
        float pathWidth = sizeInDpScaled * 3;

        int alphaInt = (int) (alpha * 255f);
        int squareWidth = (int) (sizeInDpScaled * 4);

        Bitmap bitmap = Bitmap.createBitmap(squareWidth, squareWidth, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // Without a fill colour, the bitmap is returned blank.
        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            paint.setAlpha(alphaInt);

            Path trianglePath = new Path();
            // The vertices run bottom-left, apex at the top centre, bottom-right and back again.
            // This gives an upward-pointing isosceles triangle whose base equals its height.
            trianglePath.moveTo(0, pathWidth);
            trianglePath.lineTo(pathWidth / 2, 0);
            trianglePath.lineTo(pathWidth, pathWidth);
            trianglePath.lineTo(0, pathWidth);

            canvas.drawPath(trianglePath, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    @Override
    public GenericBitmap createStar(int width, Color fillColor, float alpha) {
        int sizeInDp = width;

        if (sizeInDp <= 0) {
            sizeInDp = 1;
        }

        final Resources resources = OndagoApplication.sharedInstance().getResources();
        final float scale = resources.getDisplayMetrics().density;

        // Here the bitmap side equals the path width, three times the dp width in pixels. The
        // outer radius chamfer is half the side and the inner radius notch a sixth, so inner is a
        // third of outer; width 10 at density 2 gives side 60, outer 30 and inner 10.
        float sizeInDpScaled = sizeInDp * scale;
        float pathWidth = sizeInDpScaled * 3;

        int alphaInt = (int) (alpha * 255f);
        int squareWidth = (int) (pathWidth);

        Bitmap bitmap = Bitmap.createBitmap(squareWidth, squareWidth, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            paint.setAlpha(alphaInt);

            float chamfer = pathWidth / 2;
            float notch = pathWidth / 6;

            Path starPath = new Path();
            float angle = (float) (Math.PI / 5);

            // The path starts at the outer point straight below the center (angle π/2). Each
            // following vertex steps a further 36° and alternates between the inner and outer
            // radius.
            starPath.moveTo(chamfer, chamfer + chamfer); // Path Start
            // Odd steps use notch and even steps use chamfer. Nine lineTo calls after the start
            // give ten vertices, five outer and five inner, before close joins the last one back
            // to the start.
            for (int i = 1; i < 10; i++) {
                float distance = (i % 2 == 0) ? chamfer : notch;
                float x = (float) (chamfer + distance * Math.cos(angle * i + (float) (Math.PI / 2)));
                float y = (float) (chamfer + distance * Math.sin(angle * i + (float) (Math.PI / 2)));
                starPath.lineTo(x, y);
            }
            starPath.close();

            // The turn of 180 degrees about the centre flips the star vertically. It must be
            // applied before drawPath to affect it.
            canvas.rotate(180, chamfer, chamfer);
            canvas.drawPath(starPath, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    @Override
    public GenericBitmap createEllipse(int width, int height, Color fillColor, float alpha) {
        int widthInDp = width;
        int heightInDp = height;

        if (widthInDp <= 0) {
            widthInDp = 1;
        }
        if (heightInDp <= 0) {
            heightInDp = 1;
        }

        final Resources resources = OndagoApplication.sharedInstance().getResources();
        final float scale = resources.getDisplayMetrics().density;

        // The bitmap is twice the dp size in pixels, while the oval's bounding box starts at (0,
        // 0) and spans half-size times the multiplier, i.e. 1.5 times the dp size. Example: 20 x
        // 10 at density 2 gives an 80 x 40 bitmap with a 60 x 30 oval box in its top-left corner.
        float halfWidthInDpScaled = ((float) widthInDp / 2) * scale;
        float halfHeightInDpScaled = ((float) heightInDp / 2) * scale;

        float multiplier = 3f;

        int alphaInt = (int) (alpha * 255f);

        int elipseWidth = (int) (widthInDp * scale * 2);
        int elipseHeight = (int) (heightInDp * scale * 2);

        Bitmap bitmap = Bitmap.createBitmap(elipseWidth, elipseHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            paint.setAlpha(alphaInt);

            float left = 0;
            float top = 0;
            float right = left + halfWidthInDpScaled * multiplier;
            float bottom = top + halfHeightInDpScaled * multiplier;
            canvas.drawOval(left, top, right, bottom, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    //------------------------------------------------------------------------------------------
    public GenericBitmap renderBorderOnImage(GenericBitmap genericBitmap, Color color, int size) {
        // The cast requires a GenericBitmapImpl, and its Bitmap is read synchronously. The image
        // is copied into a new bitmap, and a rectangle is stroked along its outer edge; the stroke
        // is centred on the edge, so only half of size shows inside. A null colour returns a plain
        // copy, and the input's id is kept.
        GenericBitmapImpl bitmapImpl = (GenericBitmapImpl) genericBitmap;
        Bitmap bitmap = bitmapImpl.getBitmap();

        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(finalBitmap);
        // Drawing the original first lets the border paint over its outermost pixels.
        canvas.drawBitmap(bitmap, 0, 0, null);

        if (color != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(GraphicsUtils.toIntColor(color));
            paint.setStrokeWidth(size);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        }

        return new GenericBitmapImpl(genericBitmap.getId(), finalBitmap);
    }

    @Override
    public GenericBitmap renderImageOnImage(GenericBitmap genericBitmap, GenericBitmap imageToRender, com.raldelio.ondagocommon.model.Rect sourceRect, com.raldelio.ondagocommon.model.Rect destinationRect) {
        // Both inputs must be GenericBitmapImpl objects. The source rectangle of imageToRender is
        // scaled into the destination rectangle on a copy of the base, float coordinates are
        // truncated to ints, and the base's id is kept.
        Bitmap baseBitmap = ((GenericBitmapImpl) genericBitmap).getBitmap();
        Bitmap imageRenderedBitmap = ((GenericBitmapImpl) imageToRender).getBitmap();

        Bitmap finalBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        canvas.drawBitmap(imageRenderedBitmap,
                new android.graphics.Rect((int) sourceRect.getLeft(), (int) sourceRect.getTop(), (int) sourceRect.getRight(), (int) sourceRect.getBottom()),
                new android.graphics.Rect((int) destinationRect.getLeft(), (int) destinationRect.getTop(), (int) destinationRect.getRight(), (int) destinationRect.getBottom()),
                null);

        return new GenericBitmapImpl(genericBitmap.getId(), finalBitmap);
    }

    @Override
    public GenericBitmap renderRectOnImage(GenericBitmap genericBitmap, com.raldelio.ondagocommon.model.Rect rectToRender, Color fillColor) {
        // Uses the same copy-then-draw pattern: the rectangle is filled over a copy of the base in
        // fillColor, at that colour's own alpha, with its coordinates truncated to ints.
        Bitmap baseBitmap = ((GenericBitmapImpl) genericBitmap).getBitmap();

        Bitmap finalBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(baseBitmap, 0, 0, null);

        android.graphics.Rect rect = new android.graphics.Rect(
                (int)rectToRender.getLeft(),
                (int)rectToRender.getTop(),
                (int)rectToRender.getRight(),
                (int)rectToRender.getBottom());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GraphicsUtils.toIntColor(fillColor));
        canvas.drawRect(rect, paint);

        return new GenericBitmapImpl(genericBitmap.getId(), finalBitmap);
    }

    @Override
    public GenericBitmap resizeImage(GenericBitmap genericBitmap, int width) {
        Bitmap bitmap = ((GenericBitmapImpl) genericBitmap).getBitmap();
        // The height keeps the aspect ratio using int arithmetic: height * width is divided by the
        // old width before Math.round sees it, so the value is already truncated. For example, 300
        // x 200 resized to width 100 gives 20000 / 300 = 66. The scaling is unfiltered.
        Bitmap finalBitmap = Bitmap.createScaledBitmap(bitmap, width, Math.round(bitmap.getHeight() * width / bitmap.getWidth()), false);

        return new GenericBitmapImpl(genericBitmap.getId(), finalBitmap);
    }

    @Override
    public GenericBitmap createChip(int width, Color fillColor, float alpha) {
        // width is read as a radius in dp. The large circle has that radius, the small one half of
        // it, and the bitmap side is three times it. Example: width 10 at density 2 gives a
        // 60-pixel bitmap, a 20-pixel large radius and a 10-pixel small radius.
        int borderSize = width;

        final Resources resources = OndagoApplication.sharedInstance().getResources();
        final float scale = resources.getDisplayMetrics().density;

        float radiusInDpScaled = borderSize * scale;
        float smallRadiusInDpScaled = ((float) borderSize / 2) * scale;

        int alphaInt = (int) (alpha * 255f);

        int sizeInDp = borderSize * 2 + borderSize;

        if (sizeInDp <= 0) {
            sizeInDp = 1;
        }

        float sizeInDpScaled = sizeInDp * scale;
        float squareWidth = sizeInDpScaled;
        float squareMargin = squareWidth / 2;

        Bitmap bitmap = Bitmap.createBitmap((int) squareWidth, (int) squareWidth, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(0xffffffff);
        // setAlpha(1) replaces the opaque white with an alpha of 1 out of 255, so the large circle
        // is nearly invisible.
        whitePaint.setAlpha(1);
        canvas.drawCircle(squareMargin, squareMargin, radiusInDpScaled, whitePaint);

        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            paint.setAlpha(alphaInt);

            // The small circle is centred on the large circle's edge at 45 degrees toward the
            // top-right. y is subtracted because canvas y grows downward. In the example the
            // offset is 20 * cos 45°, about 14.1, which puts the centre near (44.1, 15.9).
            double radian = Math.PI / 4;

            float x = (float) (radiusInDpScaled * Math.cos(radian));
            float y = (float) (radiusInDpScaled * Math.sin(radian));

            canvas.drawCircle(x + squareMargin, squareMargin - y, smallRadiusInDpScaled, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;

    }

    @Override
    public GenericBitmap createDistanceMarker(Color strokeColor, Color fillColor) {

        final Resources resources = OndagoApplication.sharedInstance().getResources();
        // Density is rounded to an integer multiplier. At 2 the bitmap is 80 pixels, the border
        // inset is 40 * 25 / 100 = 10, the stroke is 4 and the fill inset is 6.
        final int scale = Math.round(resources.getDisplayMetrics().density);

        int sizeInDp = 20 * 2 * scale;
        int borderSizeInDp = (sizeInDp / 2) * 25 / 100;
        int strokeSize = scale * 2;
        int fillSize = borderSizeInDp - strokeSize;

        Bitmap bitmap = Bitmap.createBitmap(sizeInDp, sizeInDp, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (fillColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtils.toIntColor(fillColor));
            // The fill rectangle is inset less than the stroked one. In the example it starts at
            // 6, 2 pixels beyond the outer edge of the 4-pixel stroke centred at 10. The corner
            // radii are 10 and 8 scaled pixels.
            canvas.drawRoundRect(fillSize, fillSize, sizeInDp - fillSize, sizeInDp - fillSize, 10 * scale, 10 * scale, paint);
        }

        if (strokeColor != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(GraphicsUtils.toIntColor(strokeColor));
            paint.setStrokeWidth(strokeSize);
            canvas.drawRoundRect(borderSizeInDp, borderSizeInDp, sizeInDp - borderSizeInDp, sizeInDp - borderSizeInDp, 8 * scale, 8 * scale, paint);
        }

        GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, bitmap);
        return genericBitmap;
    }

    @Override
    public GenericBitmap createMapActionButtonFromLocalFile(String localFilePath) {
        // Loads the icon through createFromLocalFile with density variants, and returns null when
        // no file is found.
        GenericBitmapImpl resourceBitmap = (GenericBitmapImpl) createFromLocalFile(localFilePath, false);

        if (resourceBitmap != null) {
            Bitmap resourceBitmapImpl = resourceBitmap.getBitmap();

            final Resources resources = OndagoApplication.sharedInstance().getResources();
            final int scale = Math.round(resources.getDisplayMetrics().density);
            // The button is 38 dp square at the rounded density, with a dark circle inset 4 dp
            // from its edge. At 3 that is a 114-pixel bitmap with a circle radius of 57 - 12 = 45.
            int finalSize = scale * (3 + 18 + 17);
            int finalMargin = scale * 4;
            int iconSize = scale * 20;

            Bitmap finalBitmap = Bitmap.createBitmap(finalSize, finalSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);

            Paint paint = new Paint();
            paint.setColor(GraphicsUtils.toIntColor(new Color("#224460")));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(finalSize / 2, finalSize / 2, finalSize / 2 - finalMargin, paint);

            float iconWidth = resourceBitmapImpl.getWidth();
            float iconHeight = resourceBitmapImpl.getHeight();

            // The icon may take the button size minus 20 dp, which is 54 pixels at scale 3. If its
            // width reaches that limit, the width is set to it and the height is scaled to match.
            // Otherwise, if its height reaches the limit, the height is set and the width is
            // scaled. Smaller icons keep their pixel size.
            float insetIconSize = finalSize - iconSize;
            if (iconWidth >= insetIconSize) {
                iconHeight = insetIconSize * iconHeight / iconWidth;
                iconWidth = insetIconSize;
            } else if (iconHeight >= insetIconSize) {
                iconWidth = insetIconSize * iconWidth / iconHeight;
                iconHeight = insetIconSize;
            }

            // These margins centre the fitted icon in the button. finalSize / 2 is integer
            // division.
            float iconTopMargin = (finalSize / 2) - (iconHeight / 2);
            float iconLeftMargin = (finalSize / 2) - (iconWidth / 2);

            Paint iconPaint = new Paint();
            // SRC_ATOP with opaque white turns every non-transparent icon pixel white and keeps
            // the icon's alpha, so the icon shows as a white silhouette on the dark circle.
            iconPaint.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(resourceBitmapImpl,
                    new android.graphics.Rect(0, 0, resourceBitmapImpl.getWidth(), resourceBitmapImpl.getHeight()),
                    new android.graphics.Rect((int) iconLeftMargin, (int) iconTopMargin, (int) (iconLeftMargin + iconWidth), (int) (iconTopMargin + iconHeight)),
                    iconPaint);

            GenericBitmapImpl genericBitmap = new GenericBitmapImpl(null, finalBitmap);
            return genericBitmap;
        }

        return null;
    }

    @Override
    public List<GenericBitmap> loadImageSet(ImageSet imageSet) {
        // Only MAP_OBJECT_PINS is handled. It returns eleven pins in a fixed order, the ten plain
        // colours followed by the red exclamation pin; any other set returns null.
        if (ImageSet.MAP_OBJECT_PINS.equals(imageSet)) {
            return ArrayUtils.newList(
                    createMapObjectMapIconFromId("redPin"),
                    createMapObjectMapIconFromId("greenPin"),
                    createMapObjectMapIconFromId("bluePin"),
                    createMapObjectMapIconFromId("yellowPin"),
                    createMapObjectMapIconFromId("darkBluePin"),
                    createMapObjectMapIconFromId("orangePin"),
                    createMapObjectMapIconFromId("blackPin"),
                    createMapObjectMapIconFromId("grayPin"),
                    createMapObjectMapIconFromId("magentaPin"),
                    createMapObjectMapIconFromId("cyanPin"),
                    createMapObjectMapIconFromId("redPinExclamation")
            );
        }
        return null;
    }

    //------------------------------------------------------------------------------------------
    // Internal
    private GenericBitmap createGenericBitmapForEmbeddedDrawable(String id, int drawableId) {
        // Renders the drawable into a square of 50 dp times the rounded density, e.g. 150 pixels
        // at density 3, and tags it with the given id.
        Resources resources = OndagoApplication.sharedInstance().getResources();
        int screenScale = Math.round(resources.getDisplayMetrics().density);
        int width = 50;
        int drawableWidth = width * screenScale;

        Drawable defaultDrawable = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), drawableId);

        defaultDrawable.setBounds(0, 0, drawableWidth, drawableWidth);
        Bitmap mutableBitmap = Bitmap.createBitmap(drawableWidth, drawableWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.save();
        defaultDrawable.draw(canvas);
        canvas.restore();
        GenericBitmapImpl bitmap = new GenericBitmapImpl(id, mutableBitmap);

        // Reports the size back in dp. Dividing the pixel width by the same rounded scale gives
        // 50, so callers see 50 x 50 at any density.
        width = drawableWidth / screenScale;
        bitmap.setSize(new Size(width, width));
        // The origin offset (25, 50) is the middle of the bottom edge in the reported units.
        bitmap.setOriginOffset(new com.raldelio.ondagocommon.model.Point(width / 2, width));
        return bitmap;
    }

    /**
     * Copies the base into a new bitmap of the same size and config, then draws the overlay
     * unscaled at the given position, clipped to the base. A null overlay returns a plain copy.
     */
    private Bitmap internalApplyOverlay(Bitmap baseImage, Bitmap overlayToApply, Point overlayPosition) {
        Bitmap finalBitmap = Bitmap.createBitmap(baseImage.getWidth(), baseImage.getHeight(), baseImage.getConfig());
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(baseImage, 0, 0, null);
        if (overlayToApply != null) {
            canvas.drawBitmap(overlayToApply, (float) overlayPosition.x, (float) overlayPosition.y, null);
        }
        return finalBitmap;
    }

    @Override
    public GenericBitmap createFromTrueTypeFront(String label, String fontFilename, int fontSize, Color color) {
        // Loads a font from the app assets and sets the text size to twice the dp size in pixels,
        // e.g. fontSize 12 at density 2 gives 48-pixel text.
        float scale = OndagoApplication.sharedInstance().getResources().getDisplayMetrics().density;
        Typeface font = Typeface.createFromAsset(EngineMobile.INSTANCE.getContext().getAssets(), fontFilename);

        Paint paint = new Paint();
        paint.setTypeface(font);
        paint.setTextSize(fontSize * scale * 2);
        paint.setColor(GraphicsUtils.toIntColor(color));

        Paint.FontMetrics metrics = paint.getFontMetrics();

        // The width is the measured advance plus 10 pixels, and the height is descent minus ascent
        // plus 10 pixels. Ascent is negative, so descent - ascent is the full line height.
        int width = (int) paint.measureText(label) + 10; /* 10 == margin */
        int height = (int) (metrics.descent - metrics.ascent + 10); /* 10 == margin */

        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        float padding = 3;
        // The baseline sits padding - ascent from the top, so the ascent line is 3 pixels down and
        // 7 pixels remain below the descent. x is 0, so all of the horizontal margin falls on the
        // right.
        canvas.drawText(label, 0, padding - metrics.ascent, paint);

        GenericBitmapImpl genericBitmap;

        genericBitmap = new GenericBitmapImpl(null, mutableBitmap);

        return genericBitmap;
    }

    public GenericBitmap renderTileToBitmap(Tile mapTile) {
        return null;
    }

}
