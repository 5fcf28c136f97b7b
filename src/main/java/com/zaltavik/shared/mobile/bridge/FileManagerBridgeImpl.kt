/*
 * Bridges korlibs Props and java.util.Properties files: loading reads a file into Properties and
 * copies each string entry into a new Props, and saving copies Props entries into Properties
 * before storing them.
 */
package com.zaltavik.shared.mobile.bridge

import com.zaltavik.shared.bridge.FileManagerBridge

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

import korlibs.io.util.Props

class FileManagerBridgeImpl : FileManagerBridge {

    override fun loadPropertiesFile(filePath: String): Props? {
        try {
            val file = File(filePath)
            // A missing file, or any IOException while opening or reading it, ends in the same
            // null result, so callers cannot tell the two apart.
            if (file.exists()) {
                val properties = Properties()
                FileInputStream(file).use { inputStream ->
                    properties.load(inputStream)
                }

                val props = Props()
                properties.stringPropertyNames().forEach { key ->
                    props[key] = properties.getProperty(key)
                }

                return props
            }
        } catch (e: IOException) {
        }
        return null
    }

    override fun savePropertiesFile(filePath: String, content: Props): Boolean {
        val properties = Properties()
        for (item in content) {
            properties[item.key] = item.value
        }

        try {
            // Opening creates or truncates the file, and any IOException while opening or writing
            // makes the method return false instead of throwing.
            FileOutputStream(filePath).use { out ->
                properties.store(out, null)
            }
        } catch (e: IOException) {
            return false
        }

        return true
    }
}
