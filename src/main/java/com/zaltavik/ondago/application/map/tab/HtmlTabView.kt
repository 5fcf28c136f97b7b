/*
 * Shows one full-size WebView and loads whatever urlOrPathToOpen is set to: a file read from under
 * the app's root path, a file URL for an absolute path, any other URL as given, or a blank page
 * for null. navigateToDefaultBrowser sets the target that the TundraWebViewClient uses for
 * navigation.
 */
package com.zaltavik.ondago.application.map.tab

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.raldelio.ondagocommon.ui.control.WebControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.activity.tundra.TundraWebViewClient
import com.zaltavik.ondago.utils.FileUtils

class HtmlTabView(context: Context) : FrameLayout(context) {

    private val webView : WebView
    private val webClient : TundraWebViewClient

    var urlOrPathToOpen: String? = null
        set(value) {
            field = value
        if (value != null) {
            if (value.startsWith("content://")) {
                // Read the file below the app's root directory and load it with its folder as base URL
                val basePath = OndagoApplication.sharedInstance().engine.fileLocator().rootFilePath()
                val relativePathToOpen = value.substring(value.indexOf("./") + 1)
                val pathToOpen = "file:///" + basePath + relativePathToOpen
                val data = FileUtils.readTextFile(pathToOpen)
                // Keeps everything up to and including the last slash, so relative links in the
                // page resolve against the file's folder.
                val loadingUrl = pathToOpen.substring(0, pathToOpen.lastIndexOf("/") + 1)
                webView.loadDataWithBaseURL(loadingUrl, data, "text/html", "utf-8", null)
            } else if (value.startsWith("/")) {
                webView.loadUrl("file://$value")
            } else {
                webView.loadUrl(value)
            }
        } else {
            webView.loadUrl("about:blank")
        }
    }

    var navigateToDefaultBrowser = true
    set(value) {
        field = value
        // True maps to InternalBrowser and false to Inside. The initial true never runs this
        // setter, so webClient.target keeps its own starting value until the property is assigned.
        webClient.target = if (navigateToDefaultBrowser) WebControl.Target.InternalBrowser else WebControl.Target.Inside
    }
    
    init {
        webClient = TundraWebViewClient(context)
        webView = WebView(context).apply { 
            settings.javaScriptEnabled = true

            // File and content URIs may be loaded, but script on a file-URL page cannot read other
            // file or cross-origin URLs.
            settings.allowUniversalAccessFromFileURLs = false
            settings.allowFileAccessFromFileURLs = false
            settings.loadsImagesAutomatically = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webView.webViewClient = webClient
        webView.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(webView)
    }
}
