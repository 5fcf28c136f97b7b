// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview:library), which no registry here serves:
// one medium of the gallery and the loader that draws it.
package com.veinhorn.scrollgalleryview;

import com.veinhorn.scrollgalleryview.loader.MediaLoader;

public class MediaInfo {

    private final MediaLoader loader;

    private MediaInfo(MediaLoader loader) {
        this.loader = loader;
    }

    public static MediaInfo mediaLoader(MediaLoader mediaLoader) {
        return new MediaInfo(mediaLoader);
    }

    public MediaLoader getLoader() {
        return loader;
    }
}
