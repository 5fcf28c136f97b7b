/*
 * Builds a string key for a request or URL by adding the hash of its base URL to the hashes of its
 * query parameters. User id, location and access-code parameters are skipped, so requests that
 * differ only in those get the same key.
 */
package com.zaltavik.shared.asset

import com.zaltavik.models.network.NetworkRequest

class AssetManagerRequestIdGenerator {

    companion object {

        fun generateId(request: NetworkRequest): String {
            var urlString = request.url.urlString
            // Add parameters
            val params = mutableListOf<String>()
            // Query pairs in the URL join params and the URL is cut at the '?', so URL 'a?x=1' and
            // URL 'a' with parameter x=1 give the same key.
            if (urlString.contains("?")) {
                val urlDivision = urlString.split("?")
                urlDivision[1].split("&").forEach { param ->
                    params.add(param)
                }
                urlString = urlDivision[0]
            }
            if (request.parameters.isNotEmpty()) {
                request.parameters.forEach { param ->
                    params.add(param.key + "=" + param.value)
                }
            }
            // Generate key
            return generateIdFromParts(urlString, params)
        }

        fun generateId(url: String): String {
            val urlDivision = url.split("?")
            // With more than one '?', the split has over two parts and no parameters are hashed.
            return generateIdFromParts(urlDivision[0], if (urlDivision.size == 2) urlDivision[1].split("&") else null)
        }

        private fun generateIdFromParts(url: String, params: List<String>?): String {
            var key = url.hashCode()

            // Add the parameters
            params?.forEach { param ->
                // These parameters are ignored because they are not necessary to define the file
                if (!param.contains("userid") &&
                    !param.contains("userlatitude") &&
                    !param.contains("userlongitude") &&
                    !param.contains("accesscodes")
                ) {
                    // Summing hashes makes the key independent of parameter order, and Int
                    // overflow wraps around.
                    key += param.hashCode()
                }
            }
            return key.toString()
        }
    }
}
