/*
 * Blocking file access over korlibs LocalVfs, where every relative path is first resolved by the
 * subclass's getAbsolutePath before the disk is touched. Platform subclasses supply the path
 * roots, the settings, app-state and geofence files, and the free space figure. The shared methods
 * read and write bytes, text, JSON and bitmaps. Writers first ensure the parent directory exists
 * and return false if it cannot be made. The concrete I/O methods wrap their work in runBlocking,
 * so they hold the calling thread until the disk work ends.
 */
package com.zaltavik.shared.system

import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.JSONParser
import com.zaltavik.models.map.MapBundle
import com.zaltavik.shared.bridge.FileManagerBridge
import korlibs.image.bitmap.Bitmap
import korlibs.image.format.readBitmap
import korlibs.io.file.std.LocalVfs
import korlibs.io.file.VfsOpenMode
import korlibs.io.file.baseNameWithoutExtension
import korlibs.io.file.modifiedDate
import korlibs.io.stream.readAll
import korlibs.io.stream.writeString
import korlibs.io.util.Props
import korlibs.time.DateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * jsonParser is used only by the JSON loaders, and fileManagerBridge only by the properties-file
 * methods.
 */
abstract class FileManager(private val jsonParser: JSONParser, private val fileManagerBridge: FileManagerBridge) {

    abstract fun loadSettingsFile(): Props?

    abstract fun saveSettingsFile(settings: Props)

    abstract fun loadAppStateFile(): Props?

    abstract fun saveAppStateFile(appState: Props)

    abstract fun loadLastUpdatesFile(): Props?

    abstract fun saveLastUpdatesFile(lastUpdates: Props)

    abstract fun loadRegisteredGeofencesFile(): JSONList?

    abstract fun saveRegisterdGeofencesFile(json: JSONList)

    abstract val freeSpaceInMB: Long

    // Makes sure the parent directory of the given file exists
    private suspend fun createPathToFileIfNeeded(absolutePathToFile: String): Boolean {
        // Keeps everything before the last slash, so "/a/b/c.txt" yields the directory "/a/b"; the
        // path is expected to contain a slash.
        val filePathPosition = absolutePathToFile.lastIndexOf("/")
        val pathToFile = absolutePathToFile.substring(0, filePathPosition)
        val directory = LocalVfs[pathToFile]
        // An existing directory short-circuits to true; otherwise the result of mkdirs decides
        // whether the caller may write.
        return if (directory.exists() && directory.isDirectory()) {
            true
        } else {
            directory.mkdirs()
        }
    }

    fun setFileContent(filePath: String, content: ByteArray) = runBlocking {
        val absolutePath = getAbsolutePath(filePath)
        val file = LocalVfs[absolutePath]
        if(createPathToFileIfNeeded(absolutePath)) {
            // CREATE_OR_TRUNCATE replaces any earlier content instead of appending, and the stream
            // is closed inside apply before true is returned.
            file.open(VfsOpenMode.CREATE_OR_TRUNCATE).apply {
                write(content)
                close()
            }
            true
        } else {
            false
        }
    }

    fun setTextContent(filePath: String, content: String): Boolean {
        return runBlocking {
            val absolutePath = getAbsolutePath(filePath)
            val file = LocalVfs[absolutePath]
            if(createPathToFileIfNeeded(absolutePath)) {
                file.open(VfsOpenMode.CREATE_OR_TRUNCATE).apply {
                    writeString(content)
                    close()
                }
                true
            } else {
                false
            }
        }
    }

    fun getFileContent(filePath: String): ByteArray? = runBlocking {
        val file = LocalVfs[getAbsolutePath(filePath)]
        if (!file.exists()) null
        else file.open(VfsOpenMode.READ).run {
            // An existing but empty file returns null, the same as a missing file, whereas
            // getTextContent returns an empty string for it.
            if (eof()) {
                close()
                return@runBlocking null
            }
            val data = readAll()
            close()
            data
        }
    }

    fun getTextContent(filePath: String): String? = runBlocking {
        val file = LocalVfs[getAbsolutePath(filePath)]
        if (!file.exists()) null
        else file.open(VfsOpenMode.READ).run {
            val data = readAll()
            close()
            // decodeToString reads the bytes as UTF-8.
            data.decodeToString()
        }
    }

    fun deleteFile(filePath: String): Boolean = runBlocking {
        val file = LocalVfs[getAbsolutePath(filePath)]
        file.delete()
    }

    fun savePropertiesFile(filePath: String, properties: Props): Boolean = runBlocking {
        val absolutePath = getAbsolutePath(filePath)
        // The && short-circuits, so the bridge is never called when the directory cannot be
        // created; the bridge receives the relative path, not the resolved one.
        createPathToFileIfNeeded(absolutePath) && fileManagerBridge.savePropertiesFile(filePath, properties)
    }

    fun loadPropertiesFile(filePath: String): Props? = runBlocking {
        val file = LocalVfs[getAbsolutePath(filePath)]
        if (file.exists()) {
            // The existence check uses the resolved path, but the bridge is handed the original
            // relative path.
            fileManagerBridge.loadPropertiesFile(filePath)
        } else null
    }

    fun exist(filePath: String): Boolean {
        return runBlocking {
            val file = LocalVfs[getAbsolutePath(filePath)]
            file.exists()
        }
    }

    @Throws(InterruptedException::class)
    fun expired(filePath: String, expirationIsSeconds: Long): Boolean {
        val file = LocalVfs[getAbsolutePath(filePath)]
        return runBlocking {
            val lastUpdate = if (file.exists()) {
                file.stat().modifiedDate
            } else null
            // True when the file is missing or its age is at least the limit: with 60 seconds, a
            // file modified 30 s ago gives 30000 < 60000, so it is not expired, while one modified
            // 60 s ago gives 60000, which is not below the limit, so it is expired.
            !(lastUpdate != null && DateTime.now().unixMillisLong - lastUpdate.unixMillisLong < expirationIsSeconds * 1000)
        }
    }

    fun saveJSONFile(filePath: String, content: JSONList) = setTextContent(filePath, content.toString())

    fun saveJSONFile(filePath: String, content: JSONMap) = setTextContent(filePath, content.toString())

    /**
     * A missing file yields null without calling the parser.
     */
    fun loadJSONListFile(filePath: String): JSONList? = getTextContent(filePath)?.let(jsonParser::parseArray)

    fun loadJSONMapFile(filePath: String): JSONMap? = getTextContent(filePath)?.let(jsonParser::parseObject)

    @Throws(InterruptedException::class)
    fun getFileLastUpdate(filePath: String): Long? {
        return runBlocking {
            val file = LocalVfs[getAbsolutePath(filePath)]
            // Returns the modification time in epoch milliseconds, or null for a missing file.
            if (!file.exists()) null else file.stat().modifiedTime.unixMillis.toLong()
        }
    }

    @Throws(InterruptedException::class)
    fun listFilesInFolder(folderPath: String): MutableList<String> {
        // Collects only regular files directly inside the folder, with no recursion into
        // subfolders; a missing path or a non-directory yields an empty list.
        return runBlocking(Dispatchers.Default) {
            val result = mutableListOf<String>()
            val folder = LocalVfs[getAbsolutePath(folderPath)]
            if (folder.isDirectory()) {
                folder.list().collect {
                    if (it.isFile()) {
                        result.add(it.path)
                    }
                }
            }
            return@runBlocking result
        }
    }

    abstract fun getAbsolutePath(filePath: String): String

    abstract fun getLocalAssetAbsolutePath(): String

    abstract fun bundlesInstallationPath(): String

    abstract fun getMapBundleInstallationPath(mapBundle: MapBundle): String

    fun getBitmapFromBundle(filePath: String): Bitmap? {
        return runBlocking {
            val file = LocalVfs[getAbsolutePath(filePath)]
            // The bitmap is named after the file without its extension, so "icon.png" becomes
            // "icon".
            if (!file.exists()) null else file.readBitmap().apply { this.bitmapName = file.baseNameWithoutExtension }
        }
    }

    abstract fun loadApplicationConfigurationFile(): JSONMap?

    abstract fun loadHomeScrollablePageConfig(): JSONMap?

    companion object {

        fun concatenatePaths(originFilePath: String, endFilePath: String): String {
            return when {
                // Avoids doubled or missing separators: "a/" with "/b" gives "a/b", "a" with "/b"
                // gives "a/b", and "a" with "b" gives "a/b".
                originFilePath.endsWith("/") && endFilePath.startsWith("/") -> originFilePath + endFilePath.subSequence(1, endFilePath.length)
                endFilePath.startsWith("/") -> originFilePath + endFilePath
                originFilePath.endsWith("/") -> originFilePath + endFilePath
                else -> "$originFilePath/$endFilePath"
            }
        }

        // Encodes slashes, colons and spaces so the URL can be used as a file name
        fun transformUrlToFilePath(url: String): String {
            return url
                    .replace("/".toRegex(), "!S!")
                    .replace(":".toRegex(), "!C!")
                    .replace(" ".toRegex(), "!SP!")
        }

        // Reverses transformUrlToFilePath by turning each marker back into its character.
        fun transformFilePathToUrl(filePath: String): String {
            return filePath
                    .replace("!S!".toRegex(), "/")
                    .replace("!C!".toRegex(), ":")
                    .replace("!SP!".toRegex(), " ")
        }
    }
}
