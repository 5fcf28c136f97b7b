// Stand-in for com.amazonaws.mobile.content.ContentDownloadPolicy of the AWS Mobile Hub helper code (never
// published to a registry): when ContentManager.getContent downloads instead of using the local copy.
package com.amazonaws.mobile.content;

public enum ContentDownloadPolicy {
    /** Download when the store has a newer version than the local copy (or there is no local copy). */
    DOWNLOAD_IF_NEWER_EXIST,
    /** Always download. */
    DOWNLOAD_ALWAYS,
    /** Only use the local copy; fail when there is none. */
    DOWNLOAD_NEVER,
    /** Use the local copy when there is one, else download. */
    DOWNLOAD_IF_NOT_CACHED
}
