package com.zaltavik.shared.bridge

import korlibs.io.util.Props

/**
 * The bridge for the FileManager. Allows for platform specific logic to be implemented
 */
interface FileManagerBridge {
    /**
     * Load a .properties file to a Map of key/value
     * @param filePath The path of the file to be loaded
     * @return Map of the key/value of the .properties file.
     */
    fun loadPropertiesFile(filePath: String): Props?

    /**
     * Save a Map of key/value to a .properties file
     * @param filePath The location for the file to be written
     * @param content The key/value content to be written
     * @return true if the save process is successful, otherwise false
     */
    fun savePropertiesFile(filePath: String, content: Props): Boolean
}
