// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), whose API no registry here serves:
// the view showing the main image of a native ad's media content.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {

    private final ImageView imageView;
    private MediaContent mediaContent;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
        imageView.setImageDrawable(mediaContent != null ? mediaContent.getMainImage() : null);
    }
}
