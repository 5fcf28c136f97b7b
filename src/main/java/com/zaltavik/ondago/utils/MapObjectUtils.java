/*
 * Resolves the icon drawable for a MapObject, trying in order an icon URL loaded asynchronously, a
 * per-language icon filename on disk, and an in-memory bitmap wrapper. Language-keyed values are
 * read with the engine's content display language. The bundled default map-object icon is used
 * when the object is null, when it has neither a filename nor a bitmap, and when its file names
 * the default icon or fails to decode.
 */
package com.zaltavik.ondago.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.raldelio.ondagocommon.model.MapObject;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.graphics.AsyncDrawable;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;

import java.io.File;

public class MapObjectUtils {

    public static Drawable getMapObjectIcon(MapObject mapObject, Context context) {
        Drawable icon = null;

        // This guard does not check the URL, so the URL branch is only reached when a filename or
        // bitmap is also present.
        if (mapObject != null && (mapObject.getIconFilename() != null || mapObject.getIconBitmap() != null)) {
            OndagoEngine ondagoEngine = OndagoEngine.newInstance(context);

            if (mapObject.getIconUrl() != null) {
                String language = ondagoEngine.settingsManager().getContentDisplayLanguage();
                icon = new AsyncDrawable(mapObject.getIconUrl().get(language), 100, 100, false, true, false,  null);
            } else if (mapObject.getIconFilename() != null) {
                String language = ondagoEngine.settingsManager().getContentDisplayLanguage();
                String filename = mapObject.getIconFilename().get(language);
                // A filename ending in "default_icon" is not read from disk; the bundled default
                // is used instead.
                if (filename.endsWith("default_icon")) {
                    icon = context.getResources().getDrawable(R.drawable.ic_map_object_default_icon);
                } else {
                    // On denser screens a higher-resolution variant of the file is used when one
                    // exists.
                    filename = forgeCorrectResolutionFilename(filename, context);
                    Bitmap bitmap = BitmapFactory.decodeFile(filename);

                    if (bitmap == null) {
                        icon = context.getResources().getDrawable(R.drawable.ic_map_object_default_icon);
                    } else {
                        icon = new BitmapDrawable(context.getResources(), bitmap);
                    }
                }
            } else if (mapObject.getIconBitmap() != null) {
                // getIconBitmap must return a GenericBitmapImpl or the cast throws; its bitmap is
                // used when present, with its drawable as the fallback.
                if (((GenericBitmapImpl)mapObject.getIconBitmap()).getBitmap() != null) {
                    icon = new BitmapDrawable(((GenericBitmapImpl)mapObject.getIconBitmap()).getBitmap());
                } else {
                    icon = ((GenericBitmapImpl)mapObject.getIconBitmap()).getDrawable();
                }
            }
        } else {
            icon = context.getResources().getDrawable(R.drawable.ic_map_object_default_icon);
        }

        return icon;
    }

    private static String forgeCorrectResolutionFilename(String pFilename, Context pContext) {
        String forgedFilename = pFilename;

        if ((!pFilename.contains("@2x") && !pFilename.contains("@3x"))) {
            int resolutionPosition = pFilename.lastIndexOf(".");
            float density = pContext.getResources().getDisplayMetrics().density;
            if (density > 2.0f) {
                forgedFilename = pFilename.substring(0, resolutionPosition) + "@3x" + pFilename.substring(resolutionPosition);
                if (isFileExisting(forgedFilename)) {
                    return forgedFilename;
                }
            }

            if (density > 1.0f) {
                forgedFilename = pFilename.substring(0, resolutionPosition) + "@2x" + pFilename.substring(resolutionPosition);
                if (isFileExisting(forgedFilename)) {
                    return forgedFilename;
                }
            }
        }

        return pFilename;
    }


    private static boolean isFileExisting(String pFilename) {
        File f = new File(pFilename);
        return f.exists();
    }
}
