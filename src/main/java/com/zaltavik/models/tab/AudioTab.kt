package com.zaltavik.models.tab

/**
 * A tab displaying audios.
 */
class AudioTab : Tab() {
    /**
     * Callers can edit the list's contents but never replace the list.
     */
    var audioFilePaths = ArrayList<String>()
        private set
}
