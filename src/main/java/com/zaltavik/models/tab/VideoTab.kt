package com.zaltavik.models.tab

/**
 * A tab displaying videos.
 */
class VideoTab : Tab() {
    /**
     * Callers can edit the list's contents but never replace the list.
     */
    var videoFilePaths = ArrayList<String>()
        private set
}
