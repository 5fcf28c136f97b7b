// Stand-in for com.amazonaws.mobile.content.ContentListHandler of the AWS Mobile Hub helper code (never
// published to a registry).
package com.amazonaws.mobile.content;

import java.util.List;

public interface ContentListHandler {

    /** Returns whether further pages are wanted; the local store lists everything in one page. */
    boolean onContentReceived(int startIndex, List<ContentItem> partialResults, boolean hasMoreResults);

    void onError(Exception ex);
}
