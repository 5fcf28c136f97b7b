package com.zaltavik.shared.network

import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkUrl
import com.zaltavik.shared.system.Engine

/**
 * This class is responsible for resolving URLs and URLs tokens defined in the system.
 */
object UrlResolver {

    /**
     * Each token includes its leading '$'; the escape stops Kotlin from reading it as a string
     * template.
     */
    const val TOKEN_MAIN_REPOSITORY = "\$MAIN_REPOSITORY"
    const val TOKEN_FILE_STORAGE_REMOTE_URL = "\$FILE_STORAGE_REMOTE_URL"
    const val TOKEN_FORMAT_VERSION = "\$FORMAT_VERSION"
    const val TOKEN_OPERATING_SYSTEM = "\$OPERATING_SYSTEM"
    const val TOKEN_DEPLOYMENT_PLATFORM = "\$DEPLOYMENT_PLATFORM"
    const val TOKEN_MOBILE_SERVER_URL = "\$ONDAGO_SERVER_URL"
    const val TOKEN_APPLICATION_LANGUAGE = "\$APPLICATION_LANGUAGE"
    const val TOKEN_CONTENT_LANGUAGE = "\$CONTENT_LANGUAGE"
    const val TOKEN_DISPLAY_LANGUAGE = "\$DISPLAY_LANGUAGE"
    const val TOKEN_API_VERSION = "\$API_VERSION"
    const val TOKEN_STATIC_ASSETS_URL = "\$STATIC_ASSETS_URL"

    /**
     * Resolves a URL to a URL string ready to be used by the system.
     * @param networkUrl the URL to resolve
     * @return a URL string with values resolved and ready to use.
     */
    fun resolveUrl(networkUrl: NetworkUrl?): String? {
        return networkUrl?.let { resolve(it.urlString) }
    }

    /**
     * Resolves a URL to a URL string ready to be used by the system.
     * @param url the URL to resolve
     * @return a URL string with values resolved and ready to use.
     */
    fun resolve(url: String?): String? {
        // A null URL skips every step and null is returned.
        var resolvedUrl: String? = url

        if (resolvedUrl != null) {
            // Tokens are substituted in this fixed order. A substituted value that contains a
            // token later in the sequence is substituted again, while one that contains an earlier
            // token stays literal.
            resolvedUrl = replaceMainRepositoryToken(resolvedUrl)
            resolvedUrl = replaceFileStorageRemoteUrlToken(resolvedUrl)
            resolvedUrl = replaceFormatVersionToken(resolvedUrl)
            resolvedUrl = replaceOperatingSystemToken(resolvedUrl)
            resolvedUrl = replaceDeploymentPlatformToken(resolvedUrl)
            resolvedUrl = replaceMobileServerUrl(resolvedUrl)
            resolvedUrl = replaceApplicationLanguageToken(resolvedUrl)
            resolvedUrl = replaceContentLanguageToken(resolvedUrl)
            resolvedUrl = replaceDisplayLanguageToken(resolvedUrl)
            resolvedUrl = replaceAPIVersion(resolvedUrl)
            resolvedUrl = replaceStaticAssetsUrl(resolvedUrl)
            resolvedUrl = resolvedUrl.replace("(?<!:)//".toRegex(), "/")
            // Runs last, so the engine's text resolver only sees what the system tokens left
            // behind.
            val tokenResolvedUrl = Engine.instance().tokenResolverImpl.resolveTextTokens(null, resolvedUrl, true)

            // Keep the URL with its system tokens replaced when text token resolution yields nothing
            if (tokenResolvedUrl != null && tokenResolvedUrl != "") {
                resolvedUrl = tokenResolvedUrl
            }
        }

        return resolvedUrl
    }

    /**
     * Will return true if the given URL is from the preset main repository.
     * @param networkUrl The URL to validate.
     * @return true if the given URL is from the preset main repository.
     */
    fun isUrlForMainRepository(networkUrl: NetworkUrl): Boolean {
        val resolvedUrl = resolveUrl(networkUrl)
        return resolvedUrl != null && resolvedUrl.startsWith("s3://")
    }

    /**
     * Gets whether the URL for the specified request is from the preset main repository or a download on the preset main repository.
     * @param networkRequest The network request to validate.
     * @return true if either the URL of the given request is from the main repository, or the request is for a download from the main repository.
     */
    fun isForMainRepository(networkRequest: NetworkRequest): Boolean {
        return isUrlForMainRepository(networkRequest.url) ||
               NetworkRequest.Method.DOWNLOAD_FROM_MAIN_REPOSITORY == networkRequest.getMethod()
    }

    private fun replaceMainRepositoryToken(url: String): String {
        return replaceToken(url, TOKEN_MAIN_REPOSITORY, Engine.instance().awsMobileManager.mainRepositoryUrlPrefix)
    }

    private fun replaceFileStorageRemoteUrlToken(url: String): String {
        return replaceToken(url, TOKEN_FILE_STORAGE_REMOTE_URL, Engine.instance().environment.fileStorageRemoteUrl())
    }

    private fun replaceFormatVersionToken(url: String): String {
        return replaceToken(url, TOKEN_FORMAT_VERSION, Engine.instance().environment.supportedFormat.toString())
    }

    private fun replaceOperatingSystemToken(url: String): String {
        return replaceToken(url, TOKEN_OPERATING_SYSTEM, Engine.instance().environment.operatingSystem.toString())
    }

    private fun replaceDeploymentPlatformToken(url: String): String {
        return replaceToken(url, TOKEN_DEPLOYMENT_PLATFORM, Engine.instance().environment.deploymentPlatform())
    }

    private fun replaceMobileServerUrl(url: String): String {
        return replaceToken(url, TOKEN_MOBILE_SERVER_URL, Engine.instance().environment.mobileServerBaseUrl)
    }

    private fun replaceApplicationLanguageToken(url: String): String {
        return replaceToken(url, TOKEN_APPLICATION_LANGUAGE, Engine.instance().settingsManager.applicationLanguage)
    }

    private fun replaceContentLanguageToken(url: String): String {
        return replaceToken(url, TOKEN_CONTENT_LANGUAGE, Engine.instance().settingsManager.getContentLanguage())
    }

    private fun replaceDisplayLanguageToken(url: String): String {
        return replaceToken(url, TOKEN_DISPLAY_LANGUAGE, Engine.instance().settingsManager.getContentDisplayLanguage())
    }

    private fun replaceAPIVersion(url: String): String {
        return replaceToken(url, TOKEN_API_VERSION, Engine.instance().environment.apiVersion)
    }

    private fun replaceStaticAssetsUrl(url: String): String {
        return replaceToken(url, TOKEN_STATIC_ASSETS_URL, Engine.instance().environment.staticAssetsUrl())
    }

    private fun replaceToken(url: String, token: String, replacement: String?): String {
        // A null setting leaves the token text in the URL rather than removing it. String.replace
        // swaps every occurrence literally, not as a regex.
        return if (replacement != null) url.replace(token, replacement) else url
    }
}
