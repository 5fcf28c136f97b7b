/*
 * Sets up a WebView for UTF-8 content with JavaScript and file access, and loads remote pages,
 * local files or generated HTML into it. The constructor installs a TundraWebViewClient, which
 * setTarget later changes, and a chrome client that logs console messages. Local paths are read as
 * text and loaded with their folder as base URL so relative links resolve. Plain text and HTML
 * fragments are wrapped by htmlStart and htmlEnd, whose look depends on a background color set
 * beforehand.
 */
package com.zaltavik.shared.mobile.ui.control

import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zaltavik.models.error.OndagoError
import com.zaltavik.shared.mobile.activity.tundra.TundraWebViewClient
import com.zaltavik.shared.mobile.utils.FileUtils
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.system.Engine

class WebControl(private var webView: WebView?) : NativeControl(webView) {

    private var webClient: TundraWebViewClient? = null
    /**
     * Read only when HTML is wrapped, so changing it does not restyle content already loaded.
     */
    private var backgroundColor: String? = null


    /**
     * Passed to the web client; the constructor starts it at Inside.
     */
    enum class Target {
        Inside,
        InternalBrowser,
        ExternalBrowser
    }

    fun setBackgroundColor(hexColor: String?) {
        backgroundColor = hexColor
    }

    init {
        webView?.setBackgroundColor(Color.TRANSPARENT)
        webView?.settings?.defaultTextEncodingName = "utf-8"
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.allowFileAccess = true


        val networkManager: NetworkManager? = Engine.instance()?.networkManager
        networkManager?.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkManager.NetworkQualityCallback {
                override fun handleSuccess(quality: NetworkManager.NetworkConnectionQuality, latency: Long) {
                    // The cache is cleared only after a successful check that finds some
                    // connection, so cached content stays when quality is NONE or the check fails.
                    if (quality!= NetworkManager.NetworkConnectionQuality.NONE) {
                        webView?.clearCache(true)
                    }
                }

                override fun handleFailure(error: OndagoError) {

                }
            })

        val webViewClient = TundraWebViewClient(webView?.context)
        webViewClient.setTarget(Target.Inside)
        webClient = webViewClient
        webView?.webViewClient = webViewClient
        webView?.webChromeClient = object : WebChromeClient() {

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(
                    "WebControlImpl", "${consoleMessage.message()} -- From line " +
                            "${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}"
                )
                // Returning true marks the message as handled once it is logged.
                return true
            }
        }
    }
    fun setTarget(target: Target) {
        webClient?.setTarget(target)
    }

    fun setUrl(url: String, basePathToAssetsFolder: Boolean) {
        if (url.startsWith("/")) {
            val html = FileUtils.readTextFile(url)
            val baseFolderUrl = "file://"+url.substring(0, url.lastIndexOf("/") + 1)
            webView?.loadDataWithBaseURL(baseFolderUrl, html, "text/html", "utf-8", null)
        } else if(url.startsWith("file:///")){
            val html = FileUtils.readTextFile(url)
            val baseFolderUrl = url.substring(0, url.lastIndexOf("/") + 1)
            webView?.loadDataWithBaseURL(baseFolderUrl, html, "text/html", "utf-8", null)
        }else {
            webView?.loadUrl(url)
        }
    }

    fun setHTML(html: String) {
        webView?.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    fun setPartialHTML(partialHtml: String?) {
        partialHtml?.let { setHTML(htmlStart() + it + htmlEnd()) }
    }

    fun setPlainText(plainText: String?) {
        // Text is HTML-escaped so characters like < show literally inside a left-aligned
        // paragraph.
        plainText?.let { setHTML(htmlStart() + "<p style=\"font-family: sans-serif; text-align: left;\">" + TextUtils.htmlEncode(it) + "</p>" + htmlEnd()) }
    }

    private fun htmlStart(): String {
        // With a color set, the content div also gets 10px padding and that background; otherwise
        // it is a bare div.
        return if (backgroundColor != null) {
            "<html><body style=\"font-size: 14px; font-family: sans-serif; margin: 0px; padding: 0px;\"><div style=\"padding: 10px; background-color: ${backgroundColor};\">"
        } else {
            "<html><body style=\"font-size: 14px; font-family: sans-serif; margin: 0px; padding: 0px;\"><div>"
        }
    }

    private fun htmlEnd():String {
        return "</div></body></html>"
    }
}
