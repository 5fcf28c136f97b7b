/*
 * Fills grid cells for the items of a map bundle, each cell showing the item's name in the content
 * display language plus a banner and an icon decoded from Base64 text. A gray outline frame is set
 * only once, when a cell view is first inflated. The name, banner and icon are cleared and bound
 * again on every call, because cell views can be reused for other items. For each image, the
 * language-keyed dictionary takes priority over the language-neutral one, and only the "2x" entry
 * of either is ever decoded.
 */
package com.zaltavik.ondago.activity.bundlelist.selectmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MultiValue;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.utils.BitmapUtils;

import java.util.List;

@Deprecated
public class MapBundleItemArrayAdapter extends ArrayAdapter<MapBundleItem> {
    public MapBundleItemArrayAdapter(Context context, List<MapBundleItem> objects) {
        // Resource id 0 is passed because getView always inflates its own layout, so the adapter's
        // default single-TextView row is never created.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapBundleItem item = this.getItem(position);
        // A fresh engine is obtained for every row and is used only to read the content display
        // language.
        OndagoEngine ondagoEngine = OndagoEngine.newInstance(getContext());

        // Only new views need the outline; a reused view already carries it in its background.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_map_bundle_item, parent, false);

            RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.mapBundleItemFrame);
            ShapeDrawable rect = new ShapeDrawable();
            Paint paint = rect.getPaint();
            paint.setColor(Color.GRAY);
            // STROKE with width 1 draws just a thin gray border and leaves the cell's inside
            // unpainted.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            relativeLayout.setBackgroundDrawable(rect);
        }

        TextView mapNameLabel = (TextView) convertView.findViewById(R.id.mapNameLabel);
        mapNameLabel.setText(item.getName().get(ondagoEngine.settingsManager().getContentDisplayLanguage()));


        ((ImageView) convertView.findViewById(R.id.mapBannerImageView)).setImageDrawable(null);

        // The banner was cleared just above, so a reused cell never shows the previous item's
        // banner when this item has none or its data fails to decode.
        if (item.getMapBannerI18N() != null) {
            ImageView mapBannerImageView = (ImageView) convertView.findViewById(R.id.mapBannerImageView);

            // When the language-keyed map exists but has no entry for the current language, the
            // else-if below is skipped, so the banner stays empty rather than falling back to the
            // language-neutral data.
            MultiValue<String> bannerDictionnary = item.getMapBannerI18N().get(ondagoEngine.settingsManager().getContentDisplayLanguage());
            if (bannerDictionnary != null) {
                // Only the "2x" variant is decoded. If decoding gives null, the image view is left
                // empty.
                Bitmap bitmap = BitmapUtils.generateBitmapFromBase64(bannerDictionnary.get("2x"));
                if (bitmap != null) {
                    mapBannerImageView.setImageBitmap(bitmap);
                }
            }
        } else if (item.getMapBannerBase64() != null) {

            ImageView mapBannerImageView = (ImageView) convertView.findViewById(R.id.mapBannerImageView);
            // Reached only when the item has no language-keyed banner map at all.
            Bitmap bitmap = BitmapUtils.generateBitmapFromBase64(item.getMapBannerBase64().get("2x"));
            if (bitmap != null) {
                mapBannerImageView.setImageBitmap(bitmap);
            }
        }

        ((ImageView) convertView.findViewById(R.id.mapIconImageView)).setImageDrawable(null);

        // Same clear-then-bind order and priority as the banner: a present language-keyed icon map
        // wins even when it lacks the current language.
        if (item.getMapIconI18N() != null) {

            ImageView mapIconImageView = (ImageView) convertView.findViewById(R.id.mapIconImageView);
            MultiValue<String> iconsDictionnary = item.getMapIconI18N().get(ondagoEngine.settingsManager().getContentDisplayLanguage());
            if (iconsDictionnary != null) {

                Bitmap bitmap = BitmapUtils.generateBitmapFromBase64(iconsDictionnary.get("2x"));

                if (bitmap != null) {
                    mapIconImageView.setImageBitmap(bitmap);
                }
            }

        } else if (item.getMapIconBase64() != null) {

            ImageView mapIconImageView = (ImageView) convertView.findViewById(R.id.mapIconImageView);
            Bitmap bitmap = BitmapUtils.generateBitmapFromBase64(item.getMapIconBase64().get("2x"));

            if (bitmap != null) {
                mapIconImageView.setImageBitmap(bitmap);
            }
        }


        return convertView;
    }
}
