/*
 * Chooses an icon drawable for a tab from an ExternalResource. A type of -1 selects a bundled icon
 * by the tab's class, while a filename resource is decoded from disk for the current locale
 * language and turned grayscale. Any resulting bitmap drawable narrower than 50 pixels is then
 * stretched to 50x50. A null resource, an unmatched tab class or a resource that is neither type
 * -1 nor a filename yields null.
 */
package com.zaltavik.ondago.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.model.tab.PhotoTab;
import com.raldelio.ondagocommon.model.tab.PlainTextTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.engine.EngineMobile;

public class ExternalResourceUtils {

    public static Drawable loadForTab(ExternalResource externalResource, Tab tab, Context context) {
        Drawable drawable = null;

        if (externalResource != null) {
            if (externalResource.getType() == -1) {
                int iconResourceId = -1;
                if (tab instanceof PhotoTab) {
                    iconResourceId = R.drawable.ic_photo;
                } else if (tab instanceof PlainTextTab || tab instanceof DynamicViewTab){
                    iconResourceId = R.drawable.ic_detail;
                }

                if (iconResourceId != -1) {
                    drawable = context.getResources().getDrawable(iconResourceId);
                }
            } else if (externalResource.isFilename()){
                // The path is the base path joined with the value stored under the locale
                // language. If nothing decodes, toGrayScale returns a 1x1 placeholder, which the
                // check below then scales up to 50x50.
                Bitmap bitmap = BitmapFactory.decodeFile(externalResource.getBasePath() + externalResource.getValue().get(EngineMobile.INSTANCE.getEnvironment().getLocaleLanguage()));
                Bitmap grayscaleBitmap = BitmapUtils.toGrayScale(bitmap);
                drawable = new BitmapDrawable(context.getResources(), grayscaleBitmap);
            }
        }

        // Width is compared in intrinsic pixels, and only BitmapDrawable instances are rescaled;
        // filtering is off, so small icons are enlarged without smoothing.
        if (drawable != null && drawable.getIntrinsicWidth() < 50 && drawable instanceof BitmapDrawable) {
            Bitmap soureceBitmap = ((BitmapDrawable) drawable).getBitmap();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(soureceBitmap, 50, 50, false);
            drawable = new BitmapDrawable(context.getResources(), scaledBitmap);
        }

        return drawable;
    }
}
