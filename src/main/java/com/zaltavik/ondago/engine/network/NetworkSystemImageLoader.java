package com.zaltavik.ondago.engine.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * The app's Volley ImageLoader: loads images through the shared request queue and keeps decoded
 * bitmaps in the given memory cache.
 */
public class NetworkSystemImageLoader extends ImageLoader {

    public NetworkSystemImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
