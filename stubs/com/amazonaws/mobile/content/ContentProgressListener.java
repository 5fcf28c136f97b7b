// Stand-in for com.amazonaws.mobile.content.ContentProgressListener of the AWS Mobile Hub helper code
// (never published to a registry).
package com.amazonaws.mobile.content;

public interface ContentProgressListener {

    void onSuccess(ContentItem contentItem);

    void onProgressUpdate(String filePath, boolean isWaiting, long bytesCurrent, long bytesTotal);

    void onError(String filePath, Exception ex);
}
