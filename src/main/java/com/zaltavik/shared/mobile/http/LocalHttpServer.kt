/*
 * Keeps one process-wide server, built for a given listening port by createInstance and read back
 * through instance. Routes tie a path string to a LocalHttpServerCallback, which is handed the
 * path, a parameter map and a LocalHttpServerResponse for replying with a content type and raw
 * bytes.
 */
package com.zaltavik.shared.mobile.http

class LocalHttpServer private constructor(listeningPort: Int) {
    val listeningPort: Int
        get() = TODO("Not yet implemented")

    interface LocalHttpServerResponse {
        fun send(contentType: String, data: ByteArray)
    }

    interface LocalHttpServerCallback {
        fun handleCall(path: String, params: Map<String, String>, response: LocalHttpServerResponse)
    }

    fun addRoute(route: String, callback: LocalHttpServerCallback) {
        TODO("Not yet implemented")
    }

    fun removeRoute(route: String) {
        TODO("Not yet implemented")
    }

    companion object {
        var instance: LocalHttpServer? = null
            private set

        /**
         * Each call replaces any earlier instance; until the first call, instance stays null.
         */
        fun createInstance(listeningPort: Int) {
            instance = LocalHttpServer(listeningPort)
        }
    }
}
