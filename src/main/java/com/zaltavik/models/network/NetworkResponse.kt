package com.zaltavik.models.network

import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.JSONParser

import kotlin.text.Charsets

/**
 * With a null parser, both decode methods always return null.
 */
abstract class NetworkResponse(private val jsonParser: JSONParser?) {

    /**
     * Data returned by the response, may be `null`.
     */
    abstract fun getData(): ByteArray?

    abstract fun getFileInfo(): Any?

    /**
     * The path of the file holding the response, if any.
     */
    abstract fun getFilePath(): String?

    /**
     * Status code of the response, `-1` until set.
     */
    open var statusCode: Int = -1

    abstract fun getHeaders(): Map<String, String>?

    abstract fun setFilePath(filePath: String?)

    /**
     * Returns null when there is no data or no parser. The bytes are read as UTF-8 text.
     */
    open fun decodeJSONMap(): JSONMap? {
        val data = getData()
        return if (data == null) {
            null
        } else {
            jsonParser?.parseObject(data.toString(Charsets.UTF_8))
        }
    }

    /**
     * Returns null when there is no data or no parser. The bytes are read as UTF-8 text.
     */
    open fun decodeJSONList(): JSONList? {
        val data = getData()
        return if (data == null) {
            null
        } else {
            jsonParser?.parseArray(data.toString(Charsets.UTF_8))
        }
    }
}
