// Stand-in for com.amazonaws.mobile.content.ContentItem of the AWS Mobile Hub helper code (never published
// to a registry): one file of the content store (see ContentManager) and its place in the local copy.
package com.amazonaws.mobile.content;

import java.io.File;

public class ContentItem {

    private final String filePath;
    private final long size;
    private final File file;

    ContentItem(String filePath, long size, File file) {
        this.filePath = filePath;
        this.size = size;
        this.file = file;
    }

    /** Size in bytes. */
    public long getSize() {
        return size;
    }

    /** Path relative to the bucket, e.g. "maps/area.zip". */
    public String getFilePath() {
        return filePath;
    }

    /** The local copy (which, for a listed item, may not be downloaded yet). */
    public File getFile() {
        return file;
    }
}
